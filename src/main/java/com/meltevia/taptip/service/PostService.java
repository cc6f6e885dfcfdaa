package com.meltevia.taptip.service;

import android.content.Context;
import android.text.TextUtils;
import android.text.format.Formatter;

import com.alibaba.sdk.android.AlibabaSDK;
import com.alibaba.sdk.android.callback.InitResultCallback;
import com.alibaba.sdk.android.media.upload.UploadOptions;
import com.meltevia.taptip.activities.App;
import com.meltevia.taptip.domain.ImgEntity;
import com.meltevia.taptip.domain.User;
import com.meltevia.taptip.events.AppEvent;
import com.meltevia.taptip.util.DbHelper;
import com.meltevia.taptip.util.LogUtils;
import com.meltevia.taptip.util.PrefsUtils;

import java.io.File;
import java.util.List;
import java.util.UUID;

import org.greenrobot.eventbus.EventBus;
import org.xutils.common.Callback;
import org.xutils.http.RequestParams;
import org.xutils.x;

public class PostService extends ApiClient {

    /**
     * 普通帖子
     */
    public static final String POST_TYPE_OTHER = "0";//普通帖子
    /**
     * 有内容 带标题
     */
    public static final String POST_TYPE_TEXT = "1";//有标题和内容的文本帖子
    /**
     * 有图帖子
     */
    public static final String POST_TYPE_IMAGES = "2";

    public static final String HOT_FLAG_YES = "1";

    public static final String SEARCH_FLAG_SELF = "2";


    public PostService() {
    }

    /**
     * 加载新的帖子
     */
    public Callback.Cancelable loadNewPosts(int page, final Context context, String schoolId) {
        RequestParams requestParams = new RequestParams("http://www.service.example/post/list.co");
        requestParams.d("condition", "POSTS_NEW");//加载最新的
        requestParams.d("pageNo", page + "");
        requestParams.d("pageSize", "20");
        requestParams.d("ticket", getTicket(context));
        requestParams.d("userId", getUserId(context));
        requestParams.d("searchUserId", "");

        return requestWithTag(requestParams, schoolId);
    }


    public Callback.Cancelable loadPostsByType(final String postType, int page, final Context context, final ResultCallback callback) {
        RequestParams requestParams = new RequestParams("http://www.service.example/post/list.co");
        requestParams.d("condition", "POSTS_NEW");//加载最新的
        requestParams.d("postType", postType);
        requestParams.d("pageNo", page + "");
        requestParams.d("pageSize", "20");
        requestParams.d("ticket", getTicket(context));
        requestParams.d("userId", getUserId(context));
        requestParams.d("searchUserId", "");

        return requestWithCallback(requestParams, callback);
    }

    /**
     * 热帖
     */
    public Callback.Cancelable loadHotPosts(int page, final ResultCallback callback) {
        RequestParams requestParams = new RequestParams("http://www.service.example/post/list.co");
        requestParams.d("condition", "POSTS_NEW");//加载最新的
        requestParams.d("pageNo", page + "");
        requestParams.d("pageSize", "20");
        requestParams.d("ticket", App.UserSession.getTicket());
        requestParams.d("userId", App.UserSession.getUserId());
        requestParams.d("searchUserId", "");
        requestParams.d("isHot", HOT_FLAG_YES);

        return requestWithCallback(requestParams, callback);
    }


    public static String getUserId(Context context) {
        return PrefsUtils.getPreferences(context).getString("userId", "");
    }


    public static String getTicket(Context context) {
        return PrefsUtils.getPreferences(context).getString("ticket", "");
    }


    /**
     * 加载帖子
     */
    public Callback.Cancelable getPost(String postId, ResultCallback callback) {
        RequestParams requestParams = new RequestParams("http://www.service.example/post/get.co");
        requestParams.d("postId", postId);
        requestParams.d("ticket", App.UserSession.getTicket());
        requestParams.d("userId", App.UserSession.getUserId());

        return requestWithCallback(requestParams, callback);
    }

    /**
     * 删除帖子
     */
    public Callback.Cancelable removePost(String postId, ResultCallback callback) {
        RequestParams requestParams = new RequestParams("http://www.service.example/post/remove.co");
        requestParams.d("postId", postId);
        requestParams.d("ticket", App.UserSession.getTicket());
        requestParams.d("userId", App.UserSession.getUserId());

        return requestWithCallback(requestParams, callback);
    }


    public Callback.Cancelable likePost(String postId, ResultCallback callback) {
        RequestParams requestParams = new RequestParams("http://www.service.example/post/good.co");

        requestParams.d("userId", App.UserSession.getUserId());
        requestParams.d("ticket", App.UserSession.getTicket());
        requestParams.d("postId", postId);

        return requestWithCallback(requestParams, callback);
    }

    public Callback.Cancelable unlikePost(String postId, ResultCallback callback) {
        RequestParams requestParams = new RequestParams("http://www.service.example/post/un_good.co");

        requestParams.d("userId", App.UserSession.getUserId());
        requestParams.d("ticket", App.UserSession.getTicket());
        requestParams.d("postId", postId);

        return requestWithCallback(requestParams, callback);
    }


    /**
     * 发起帖子
     * 需要 标题 + 正文
     */
    public Callback.Cancelable publishTextPost(String content, String title, int isAnonymous, ResultCallback callback) {
        Callback.Cancelable cancelable = null;
        if (TextUtils.isEmpty(content)) {
            AppEvent.post2("正文不能为空");
        } else if (TextUtils.isEmpty(title)) {
            AppEvent.post2("标题不能为空");

        } else {
            RequestParams requestParams = new RequestParams("http://www.service.example/post/post.co");
            String userId = App.UserSession.getUserId();
            User user = null;
            try {
                user = x.a(DbHelper.daoConfig).b(User.class, userId);
            } catch (org.xutils.ex.DbException e) {
                e.printStackTrace();
            }

            requestParams.d("city", user.getInCity());
            requestParams.d("cityId", user.getInCityId() + "");
            requestParams.d("content", content);
            requestParams.d("country", user.getInCountry());
            requestParams.d("countryId", user.getInCountryId() + "");
            requestParams.d("fromSchool", user.getSchool());
            if (user.getSchoolId() != null) {
                requestParams.d("fromSchoolId", user.getSchoolIdDal() + "");
            }
            requestParams.d("homeProvince", user.getHomeProvince());
            requestParams.d("isInternal", user.isInternal() ? 1 + "" : 0 + "");
            requestParams.d("postType", POST_TYPE_TEXT);
            requestParams.d("ticket", user.getTicket());
            requestParams.d("userId", userId);

            requestParams.d("title", title);
            requestParams.d("isAnonymous", isAnonymous + "");


            cancelable = requestWithCallback(requestParams, callback);
        }
        return cancelable;
    }


    /**
     * 按用户ID 加载已经发起的贴子
     */
    public Callback.Cancelable loadSentPosts(int page, final Context context, ResultCallback callback) {
        RequestParams requestParams = new RequestParams("http://www.service.example/post/list.co");
        requestParams.d("condition", "POSTS_SEND_BY_USERID");//加载已经发起的
        requestParams.d("pageNo", page + "");
        requestParams.d("pageSize", "20");
        requestParams.d("ticket", getTicket(context));
        requestParams.d("userId", getUserId(context));
        requestParams.d("searchUserId", getUserId(context));

        return requestWithCallback(requestParams, callback);

    }


    /**
     * 按用户ID 加载回复过的帖子
     */
    public Callback.Cancelable loadRepliedPosts(int page, ResultCallback callback) {
        RequestParams requestParams = new RequestParams("http://www.service.example/post/list.co");
        requestParams.d("condition", "POSTS_REPLY_BY_USERID");//加载回复过的
        requestParams.d("pageNo", page + "");
        requestParams.d("pageSize", "20");
        requestParams.d("ticket", App.UserSession.getTicket());
        requestParams.d("userId", App.UserSession.getUserId());
        requestParams.d("searchUserId", App.UserSession.getUserId());

        return requestWithCallback(requestParams, callback);

    }


    /**
     * 图片贴
     */
    public Callback.Cancelable publishImagePost(String content, String title, int isAnonymous, String images, ResultCallback callback) {
        Callback.Cancelable cancelable = null;
        if (TextUtils.isEmpty(content)) {
            AppEvent.post2("正文不能为空");
        } else {
            RequestParams requestParams = new RequestParams("http://www.service.example/post/post.co");
            String userId = App.UserSession.getUserId();
            User user = null;
            try {
                user = x.a(DbHelper.daoConfig).b(User.class, userId);
            } catch (org.xutils.ex.DbException e) {
                e.printStackTrace();
            }

            requestParams.d("city", user.getInCity());
            requestParams.d("cityId", user.getInCityId() + "");
            requestParams.d("content", content);
            requestParams.d("country", user.getInCountry());
            requestParams.d("countryId", user.getInCountryId() + "");

            if (user.getSchoolId() != null) {
                requestParams.d("fromSchool", user.getSchool());

                requestParams.d("fromSchoolId", user.getSchoolId() + "");
            }

            requestParams.d("homeProvince", user.getHomeProvince());
            requestParams.d("isInternal", user.isInternal() ? 1 + "" : 0 + "");
            requestParams.d("postType", POST_TYPE_IMAGES);
            requestParams.d("ticket", user.getTicket());
            requestParams.d("userId", userId);

            requestParams.d("title", title);
            requestParams.d("isAnonymous", isAnonymous + "");
            requestParams.d("images", images);

            cancelable = requestWithCallback(requestParams, callback);
        }

        return cancelable;
    }


    /**
     * 发表帖子  其中 postType 为常量 POST_TYPE_OTHER
     */
    public Callback.Cancelable publishPostFromContext(Context context, String content, String title, int isAnonymous, String images, ResultCallback callback) {
        Callback.Cancelable cancelable = null;
        if (TextUtils.isEmpty(content)) {
            AppEvent.post2("正文不能为空");
        } else {
            RequestParams requestParams = new RequestParams("http://www.service.example/post/post.co");
            String userId = getUserId(context);
            User user = null;
            try {
                user = x.a(DbHelper.daoConfig).b(User.class, userId);
            } catch (org.xutils.ex.DbException e) {
                e.printStackTrace();
                EventBus.getDefault().post(new AppEvent(e.getMessage(), 16));
            }

            requestParams.d("city", user.getInCity());
            requestParams.d("cityId", user.getInCityId() + "");
            requestParams.d("content", content);
            requestParams.d("country", user.getInCountry());
            requestParams.d("countryId", user.getInCountryId() + "");

            if (user.getSchoolId() != null) {
                requestParams.d("fromSchool", user.getSchool());

                requestParams.d("fromSchoolId", user.getSchoolId() + "");
            }

            requestParams.d("homeProvince", user.getHomeProvince());
            requestParams.d("isInternal", user.isInternal() ? 1 + "" : 0 + "");
            requestParams.d("postType", POST_TYPE_OTHER);
            requestParams.d("ticket", user.getTicket());
            requestParams.d("userId", userId);

            requestParams.d("title", title);
            requestParams.d("isAnonymous", isAnonymous + "");
            requestParams.d("images", images);

            cancelable = requestWithCallback(requestParams, callback);
        }

        return cancelable;
    }


    /**
     * 收藏帖子
     */

    public Callback.Cancelable collectPost(String postId, ResultCallback callback) {
        RequestParams requestParams = new RequestParams("http://www.service.example/post/collect.co");

        requestParams.d("userId", App.UserSession.getUserId());
        requestParams.d("ticket", App.UserSession.getTicket());
        requestParams.d("postId", postId);

        return requestWithCallback(requestParams, callback);
    }


    public Callback.Cancelable uncollectPost(final Context context, String postId, ResultCallback callback) {
        RequestParams requestParams = new RequestParams("http://www.service.example/post/un_collect.co");

        requestParams.d("userId", getUserId(context));
        requestParams.d("ticket", getTicket(context));
        requestParams.d("postId", postId);

        return requestWithCallback(requestParams, callback);
    }


    public void uploadImages(final Context context, final String postId, int postType, final List<ImgEntity> images) {
        if (images != null && images.size() > 0) {

            AlibabaSDK.asyncInit(context, new InitResultCallback() {
                @Override
                public void onSuccess() {
                    long totalSize = 0L;
                    for (int i = 0; i < images.size(); i++) {
                        ImgEntity entity = images.get(i);
                        if (!TextUtils.isEmpty(entity.localUrl)) {
                            UploadOptions options = new UploadOptions.Builder()
                                    .aliases(UUID.randomUUID().toString())
                                    .dir("/tap/")
                                    .build();

                            File file = new File(entity.localUrl);
                            if (file.exists()) {
                                totalSize += file.length();
                            }

                        }
                    }


                    LogUtils.debug("共有文件" + images.size() + " 个  总大小: " + Formatter.formatFileSize(context, totalSize));

                }

                @Override
                public void onFailure(int code, String message) {

                }

            });
        }

    }

    /**
     * 评论帖子
     */
    public Callback.Cancelable commentOnPost(String postId, String content, final int isAnonymous, final ResultCallback callback) {
        RequestParams requestParams = new RequestParams("http://www.service.example/comment/comment.co");
        Callback.Cancelable cancelable = null;
        try {
            User user = x.a(DbHelper.daoConfig).b(User.class, App.UserSession.getUserId());
            requestParams.d("postId", postId);
            requestParams.d("city", user.getInCity());
            requestParams.d("cityId", user.getInCityId() + "");
            requestParams.d("country", user.getInCountry());
            requestParams.d("countryId", user.getInCountryId() + "");
            requestParams.d("homeProvince", user.getHomeProvince());
            requestParams.d("isInternal", user.isInternal() ? 1 + "" : 0 + "");
            requestParams.d("fromSchool", user.getSchool());

            if (user.getSchoolId() != null) {
                requestParams.d("schoolId", user.getSchoolId() + "");
            }
            requestParams.d("ticket", App.UserSession.getTicket());
            requestParams.d("userId", App.UserSession.getUserId());

            requestParams.d("content", content);
            requestParams.d("isAnonymous", isAnonymous + "");
            cancelable = requestWithCallback(requestParams, callback);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return cancelable;
    }


    /**
     * 加载收藏的帖子
     */

    public Callback.Cancelable loadCollectedPosts(String page, final ResultCallback callback) {
        RequestParams requestParams = new RequestParams("http://www.service.example/post/list.co");
        requestParams.d("condition", "POSTS_COLLECT_BY_USERID");
        requestParams.d("pageNo", page + "");
        requestParams.d("pageSize", "20");
        requestParams.d("ticket", App.UserSession.getTicket());
        requestParams.d("userId", App.UserSession.getUserId());
        requestParams.d("searchUserId", App.UserSession.getUserId());

        return requestWithCallback(requestParams, callback);
    }


    /**
     * 加载评论
     */
    public Callback.Cancelable loadComments(final int page, final String postId, ResultCallback callback) {
        RequestParams requestParams = new RequestParams("http://www.service.example/comment/list.co");
        requestParams.d("pageNo", page + "");
        requestParams.d("pagesize", "20");
        requestParams.d("postId", postId);
        requestParams.d("ticket", App.UserSession.getTicket());
        requestParams.d("userId", App.UserSession.getUserId());
        LogUtils.debug("加载更多啊啊啊啊啊 啊啊: " + requestParams.toString());
        return requestWithCallback(requestParams, callback);
    }


    public void likeComment(final Context context, final String postId, final String commentId) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                RequestParams requestParams = new RequestParams("http://www.service.example/comment/good.co");

                requestParams.d("userId", getUserId(context));
                requestParams.d("ticket", getTicket(context));
                requestParams.d("commentId", commentId);
                requestParams.d("postId", postId);
                requestSimple(requestParams);
            }
        }).start();
    }

    public void unlikeComment(final Context context, final String postId, final String commentId) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                RequestParams requestParams = new RequestParams("http://www.service.example/comment/un_good.co");

                requestParams.d("userId", getUserId(context));
                requestParams.d("ticket", getTicket(context));
                requestParams.d("commentId", commentId);
                requestParams.d("postId", postId);

                requestSimple(requestParams);
            }
        }).start();
    }

}
