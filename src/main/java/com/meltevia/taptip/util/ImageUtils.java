/*
 * Loads server images and local resources into ImageViews with Glide; string sources pass through
 * imageUrl first, and the circle variants add CircleTransform only when circle is true.
 */
package com.meltevia.taptip.util;

import android.content.Context;
import android.text.TextUtils;
import android.widget.ImageView;

import com.bumptech.glide.DrawableRequestBuilder;
import com.bumptech.glide.Glide;
import com.meltevia.taptip.service.ApiClient;

/**
 * 图片加载 (Glide): 服务器给的是图片名, 前面补上 ApiClient.IMAGE_BASE_URL
 */
public class ImageUtils {

    // "" and null give null, which Glide shows as its error/placeholder image; http(s) stays as is.
    public static String imageUrl(String name) {
        if (TextUtils.isEmpty(name)) {
            return null;
        }
        // Any name starting with "http", https included, is kept as is; "a.jpg" becomes
        // IMAGE_BASE_URL followed directly by "a.jpg", with no slash added.
        return name.startsWith("http") ? name : ApiClient.IMAGE_BASE_URL + name;
    }

    public static void loadImage(String url, Context context, ImageView imageView) {
        Glide.with(context).load(imageUrl(url)).into(imageView);
    }

    public static void loadImage(int resId, Context context, ImageView imageView) {
        Glide.with(context).load(resId).into(imageView);
    }

    public static void loadImage(int resId, ImageView imageView) {
        // Takes the context from the view itself.
        loadImage(resId, imageView.getContext(), imageView);
    }

    public static void loadCircleImage(String url, Context context, boolean circle, ImageView imageView) {
        DrawableRequestBuilder<String> request = Glide.with(context).load(imageUrl(url));
        if (circle) {
            request = request.transform(new CircleTransform(context));
        }
        // into starts the request, so the transform has to be attached before this call.
        request.into(imageView);
    }

    public static void loadCircleImage(int resId, Context context, boolean circle, ImageView imageView) {
        // Same as the URL variant, but the resource id is loaded directly without going through
        // imageUrl.
        DrawableRequestBuilder<Integer> request = Glide.with(context).load(resId);
        if (circle) {
            request = request.transform(new CircleTransform(context));
        }
        request.into(imageView);
    }
}
