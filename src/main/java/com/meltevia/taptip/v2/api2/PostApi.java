/*
 * Static wrappers that fetch post lists through one service method, getPostList. Each builds the
 * request, subscribes on the IO scheduler and observes on the Android main thread. The caller's
 * Subscriber receives the PostEntity result. Every request appends the session ticket and user id
 * from App.UserSession as its last two arguments. Reading the session at call time means a request
 * made before login carries whatever the session holds then.
 */
package com.meltevia.taptip.v2.api2;

import com.meltevia.taptip.activities.App;
import com.meltevia.taptip.v2.domain.PostEntity;

import rx.Subscriber;

public class PostApi extends AccountApi<PostApi> {

    /**
     * Read by getService; the code here never assigns it.
     */
    static com.meltevia.taptip.v2.api.PostApi service = null;

    public static com.meltevia.taptip.v2.api.PostApi getService() {
        // The cached service is returned when non-null. Otherwise a new instance from
        // createService is returned without being stored in the field.
        return service == null ? (com.meltevia.taptip.v2.api.PostApi) createService(com.meltevia.taptip.v2.api.PostApi.class) : service;
    }

    /**
     * 获取我关注用户的帖子
     */
    public static void fetchFollowingPosts(String page, String size, Subscriber<PostEntity> callback) {


        // The list type and the "0" user id are fixed, and the other-user id is sent empty. Only
        // page and size come from the caller.
        getService()
                .getPostList(
                        "POSTS_FOLLOW_BY_USERID",
                        "0",
                        page,
                        size,
                        "",
                        App.UserSession.getTicket(),
                        App.UserSession.getUserId())
                .subscribeOn(rx.schedulers.Schedulers.io())
                .observeOn(rx.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(callback);

    }


    /**
     * 获取某人的帖子
     */
    public static void fetchPosts(String type, String userId, String page, String pageSize, String otherUserId, Subscriber<PostEntity> callback) {


        // All list parameters pass through unchanged, so the caller's type string decides which
        // list is fetched.
        getService()
                .getPostList(type, userId, page, pageSize, otherUserId,
                        App.UserSession.getTicket(),
                        App.UserSession.getUserId())
                .subscribeOn(rx.schedulers.Schedulers.io())
                .observeOn(rx.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(callback);

    }

    /**
     * 获取推荐的帖子
     */
    public static void fetchHotPosts(String type, String userId, String page, String pageSize, String otherUserId, Subscriber<PostEntity> callback) {


        // Same call as fetchPosts; only the type and other arguments the caller passes select
        // recommended posts.
        getService()
                .getPostList(type, userId, page, pageSize, otherUserId,
                        App.UserSession.getTicket(),
                        App.UserSession.getUserId())
                .subscribeOn(rx.schedulers.Schedulers.io())
                .observeOn(rx.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(callback);

    }


}
