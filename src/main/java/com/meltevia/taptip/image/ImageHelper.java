package com.meltevia.taptip.image;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.widget.ImageView;

import com.bumptech.glide.DrawableRequestBuilder;
import com.bumptech.glide.Glide;
import com.meltevia.taptip.R;
import com.meltevia.taptip.util.CircleTransform;
import com.meltevia.taptip.util.ImageUtils;

import org.xutils.x;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * 头像加载, 拍照, 图片压缩
 */
public class ImageHelper {

    // Not 1 (BaseActivity's gallery pick) nor UCrop's 69: the callers know the camera's answer by it.
    public static final int REQUEST_TAKE_PHOTO = 2;
    // 压缩后最长边
    private static final int MAX_SIDE = 1280;

    public interface CompressCallback {
        void onSuccess(File file);

        void onFailure();
    }

    // 圆形头像, 加载中或没有头像时显示匿名头像
    public static void loadAvatar(String avatar, Context context, ImageView imageView) {
        Glide.with(context).load(ImageUtils.imageUrl(avatar)).placeholder(R.drawable.icon_anoy)
                .error(R.drawable.icon_anoy).transform(new CircleTransform(context)).into(imageView);
    }

    // 圆形头像; sex "1" / "true" 是男: 加载中或没有头像时显示 man, 否则 woman
    public static void loadGenderAvatar(String sex, String avatar, Context context, ImageView imageView) {
        int defaultImage = "1".equals(sex) || "true".equals(sex) ? R.drawable.man : R.drawable.woman;
        Glide.with(context).load(ImageUtils.imageUrl(avatar)).placeholder(defaultImage)
                .error(defaultImage).transform(new CircleTransform(context)).into(imageView);
    }

    public static void loadResImage(int resId, Context context, ImageView imageView) {
        Glide.with(context).load(resId).into(imageView);
    }

    public static void loadFileImage(File file, Context context, boolean circle, ImageView imageView) {
        DrawableRequestBuilder<File> request = Glide.with(context).load(file);
        if (circle) {
            request = request.transform(new CircleTransform(context));
        }
        request.into(imageView);
    }

    /**
     * Starts the camera (result code REQUEST_TAKE_PHOTO) writing to a new file in the app's cache
     * folder, shared through the FileProvider of the manifest, and returns that file's Uri.
     */
    public static Uri takePhoto(Activity activity) {
        try {
            File file = File.createTempFile("photo_", ".jpg", activity.getCacheDir());
            Uri uri = FileProvider.getUriForFile(activity, activity.getPackageName() + ".fileprovider", file);
            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
            intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            activity.startActivityForResult(intent, REQUEST_TAKE_PHOTO);
            return uri;
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Compresses the image at uri (see compressImageFile) on the calling thread, then calls back:
     * onFailure when uri is null or holds no image (a cancelled photo leaves an empty file).
     */
    public static void compressImage(Uri uri, CompressCallback callback) {
        File file = null;
        if (uri != null) {
            try {
                ContentResolver resolver = x.app().getContentResolver();
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inJustDecodeBounds = true;
                InputStream in = resolver.openInputStream(uri);
                BitmapFactory.decodeStream(in, null, options);
                in.close();
                options.inSampleSize = sampleSize(options);
                options.inJustDecodeBounds = false;
                in = resolver.openInputStream(uri);
                file = saveScaled(BitmapFactory.decodeStream(in, null, options));
                in.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        if (file != null) {
            callback.onSuccess(file);
        } else {
            callback.onFailure();
        }
    }

    /**
     * Scales the image down to at most MAX_SIDE pixels on its longer side and writes it as a JPEG
     * (quality 80) to a new file in the cache folder. When the path holds no image, the original
     * file is returned.
     */
    public static File compressImageFile(String path) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        options.inSampleSize = sampleSize(options);
        options.inJustDecodeBounds = false;
        File file = saveScaled(BitmapFactory.decodeFile(path, options));
        return file != null ? file : new File(path);
    }

    // 先按 2 的倍数缩小解码, 省内存
    private static int sampleSize(BitmapFactory.Options options) {
        int sampleSize = 1;
        while (Math.max(options.outWidth, options.outHeight) / (sampleSize * 2) >= MAX_SIDE) {
            sampleSize *= 2;
        }
        return sampleSize;
    }

    private static File saveScaled(Bitmap bitmap) {
        if (bitmap == null) {
            return null;
        }
        float scale = (float) MAX_SIDE / Math.max(bitmap.getWidth(), bitmap.getHeight());
        if (scale < 1) {
            bitmap = Bitmap.createScaledBitmap(bitmap, Math.round(bitmap.getWidth() * scale),
                    Math.round(bitmap.getHeight() * scale), true);
        }
        try {
            File file = File.createTempFile("img_", ".jpg", x.app().getCacheDir());
            FileOutputStream out = new FileOutputStream(file);
            bitmap.compress(Bitmap.CompressFormat.JPEG, 80, out);
            out.close();
            return file;
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }
}
