// Stand-in for PhotoView's PhotoViewAttacher (uk.co.senab.photoview): watches an ImageView's
// touches; a single tap on the drawn picture goes to onPhotoTap with its place as fractions of the
// picture's width and height, a tap beside it to onOutsidePhotoTap.
package uk.co.senab.photoview;

import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

/**
 * Maps only confirmed single taps to the listener. The library's attacher also zooms by pinch and
 * double tap and switches the view to matrix scaling; here a double tap reports nothing.
 */
public class PhotoViewAttacher implements View.OnTouchListener {
    private final ImageView imageView;
    private final GestureDetector detector;
    private OnPhotoTapListener listener;

    public PhotoViewAttacher(ImageView imageView) {
        this.imageView = imageView;
        detector = new GestureDetector(imageView.getContext(), new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                return true;
            }

            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                return onTap(e.getX(), e.getY());
            }
        });
        imageView.setOnTouchListener(this);
    }

    public void setOnPhotoTapListener(OnPhotoTapListener listener) {
        this.listener = listener;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        return detector.onTouchEvent(event);
    }

    private boolean onTap(float x, float y) {
        if (listener == null) return false;
        Drawable d = imageView.getDrawable();
        if (d != null) {
            RectF rect = new RectF(d.getBounds());
            imageView.getImageMatrix().mapRect(rect);
            rect.offset(imageView.getPaddingLeft(), imageView.getPaddingTop());
            if (rect.contains(x, y)) {
                listener.onPhotoTap(imageView, (x - rect.left) / rect.width(), (y - rect.top) / rect.height());
                return true;
            }
        }
        listener.onOutsidePhotoTap();
        return true;
    }

    public interface OnPhotoTapListener {
        void onPhotoTap(View view, float x, float y);

        void onOutsidePhotoTap();
    }
}
