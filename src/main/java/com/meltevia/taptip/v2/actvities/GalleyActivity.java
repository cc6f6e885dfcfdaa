/*
 * Shows a full-screen, swipeable set of images whose sources arrive in the "pictures" string-array
 * extra, with one zoomable PhotoView per page. Any tap on a page or on its photo calls exit.
 * Without that extra the activity shows a toast and finishes at once.
 */
package com.meltevia.taptip.v2.actvities;

import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.meltevia.taptip.R;
import com.meltevia.taptip.util.ImageUtils;
import com.zz.view.ViewPagerFixed;

import org.xutils.view.annotation.ViewInject;
import org.xutils.x;

import uk.co.senab.photoview.PhotoView;
import uk.co.senab.photoview.PhotoViewAttacher;

public class GalleyActivity extends BaseActivity {
    @ViewInject(R.id.gallery) ViewPagerFixed galleryPager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_galley);
        x.view().inject(this);
        if (getIntent().hasExtra("pictures")){
            final String[] pictures = getIntent().getStringArrayExtra("pictures");
            galleryPager.setAdapter(new PagerAdapter() {
                @Override
                public int getCount() {
                    // There is one page per array entry; an empty array gives an empty pager.
                    return pictures.length;
                }

                @Override
                public boolean isViewFromObject(View v, Object o) {
                    // Each page is identified by its root view, which instantiateItem returns and
                    // destroyItem removes.
                    return v == o;
                }

                @Override
                public Object instantiateItem(final ViewGroup container, int position) {
                    // The page is inflated without a parent and added to the container by hand, as
                    // PagerAdapter requires instantiateItem to do.
                    final View view = View.inflate(container.getContext(), R.layout.gallery_pic_item, null);
                    view.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            exit(v);
                        }
                    });
                    PhotoView photoView = (PhotoView) view.findViewById(R.id.gallery_iv_item);
                    container.addView(view);
                    // Taps on the image and taps outside its bounds both call exit, just like a
                    // click on the page root.
                    photoView.setOnPhotoTapListener(new PhotoViewAttacher.OnPhotoTapListener() {
                        @Override
                        public void onPhotoTap(View view, float x, float y) {
                            exit(view);
                        }

                        @Override
                        public void onOutsidePhotoTap() {
                            exit(view);
                        }
                    });
                    // Only the entry for this position is loaded, so images load as their pages
                    // are created.
                    ImageUtils.loadImage(pictures[position], container.getContext(), photoView);
                    return view;
                }

                @Override
                public void destroyItem(ViewGroup container, int position, Object object) {
                    container.removeView((View) object);
                }
            });
        } else {
            Toast.makeText(this, "No Pictures!", Toast.LENGTH_SHORT).show();
            finish();
        }
    }
}
