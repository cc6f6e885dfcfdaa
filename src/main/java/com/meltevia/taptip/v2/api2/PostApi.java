package com.meltevia.taptip.v2.api2;

import com.meltevia.taptip.activities.App;
import com.meltevia.taptip.v2.domain.PostEntity;

import d.j_2;

/**
 * Extends AccountApi to reach its protected createService; the static methods never use the type
 * parameter.
 */
public class PostApi extends AccountApi<PostApi> {

    static com.meltevia.taptip.v2.api.PostApi service = null;

    /**
     * Returns the cached service when it is set, otherwise builds a new one through ApiHelper
     * without storing it.
     */
    public static com.meltevia.taptip.v2.api.PostApi getService() {
        return service == null ? (com.meltevia.taptip.v2.api.PostApi) createService(com.meltevia.taptip.v2.api.PostApi.class) : service;
    }

    /**
     * 获取我关注用户的帖子
     */
    public static void fetchFollowingPosts(String size, String page, j_2<PostEntity> callback) {


        // The list type and the "0" user id are fixed, and the other-user id is sent empty. Only
        // size and page come from the caller.
        getService()
                .getPostList(
                        "POSTS_FOLLOW_BY_USERID",
                        "0",
                        size,
                        page,
                        "",
                        App.UserSession.getTicket(),
                        App.UserSession.getUserId())
                .d(d.i.c_2.e())
                .a(d.a.b.a_2.a())
                .b(callback);

    }


    /**
     * 获取某人的帖子
     */
    public static void fetchPosts(String type, String userId, String pageSize, String page, String otherUserId, j_2<PostEntity> callback) {


        // fetchPosts and fetchHotPosts send identical requests, so the type argument alone decides
        // which list comes back.
        getService()
                .getPostList(type, userId, pageSize, page, otherUserId,
                        App.UserSession.getUserId(),
                        App.UserSession.getTicket())
                .d(d.i.c_2.e())
                .a(d.a.b.a_2.a())
                .b(callback);

    }

    /**
     * 获取推荐的帖子
     */
    public static void fetchHotPosts(String type, String userId, String pageSize, String page, String otherUserId, j_2<PostEntity> callback) {


        getService()
                .getPostList(type, userId, pageSize, page, otherUserId,
                        App.UserSession.getUserId(),
                        App.UserSession.getTicket())
                .d(d.i.c_2.e())
                .a(d.a.b.a_2.a())
                .b(callback);

    }


}
