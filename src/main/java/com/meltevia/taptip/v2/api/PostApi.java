package com.meltevia.taptip.v2.api;

import com.meltevia.taptip.v2.domain.PostEntity;

import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.POST;
import rx.Observable;

/**
 * Retrofit calls of the post part of the backend.
 */
public interface PostApi {

    /**
     * 帖子列表. uid is not read by the server; the list owner goes in searchUserId.
     */
    @FormUrlEncoded
    @POST("post/list.co")
    Observable<PostEntity> getPostList(@Field("condition") String condition,
                                       @Field("uid") String uid,
                                       @Field("pageNo") String pageNo,
                                       @Field("pageSize") String pageSize,
                                       @Field("searchUserId") String searchUserId,
                                       @Field("ticket") String ticket,
                                       @Field("userId") String userId);
}
