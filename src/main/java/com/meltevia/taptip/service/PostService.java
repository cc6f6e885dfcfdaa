/*
 * Builds requests for the post and comment endpoints (listing, fetching, publishing, removing,
 * liking, collecting, commenting) and sends them through the inherited ApiClient helpers, mostly
 * returning the Cancelable handle. Every request carries userId and ticket. Depending on the
 * method, these come either from SharedPreferences through getUserId/getTicket(context) or from
 * App.UserSession. Publishing and commenting also load the User from the local xUtils database by
 * that id and copy its location, school and internal flag into the form. That only works after the
 * user has been saved locally, as AccountService.login does on a complete profile. All list calls
 * share post/list.co and differ by condition, searchUserId and optional postType or isHot flags,
 * always with 20 items per page.
 */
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

    /**
     * Sent as isHot by loadHotPosts.
     */
    public static final String HOT_FLAG_YES = "1";

    public static final String SEARCH_FLAG_SELF = "2";


    public PostService() {
    }

    /**
     * 加载新的帖子
     */
    public Callback.Cancelable loadNewPosts(int page, final Context context, String schoolId) {
        // Instead of taking a callback, this passes schoolId to requestWithTag. schoolId is not
        // added to the form itself.
        RequestParams requestParams = new RequestParams(ApiClient.BASE_URL + "post/list.co");
        requestParams.addBodyParameter("condition", "POSTS_NEW");//加载最新的
        requestParams.addBodyParameter("pageNo", page + "");
        // Page size is fixed at 20 for every list call here, so page 3 asks for items 41 to 60 if
        // the server numbers pages from 1.
        requestParams.addBodyParameter("pageSize", "20");
        requestParams.addBodyParameter("ticket", getTicket(context));
        requestParams.addBodyParameter("userId", getUserId(context));
        // searchUserId is left empty here, while the per-user lists set it to the current user's
        // id.
        requestParams.addBodyParameter("searchUserId", "");

        return requestWithTag(requestParams, schoolId);
    }


    public Callback.Cancelable loadPostsByType(final String postType, int page, final Context context, final ResultCallback callback) {
        // Same form as loadNewPosts plus postType, e.g. POST_TYPE_IMAGES sends "2". The result
        // goes to the callback.
        RequestParams requestParams = new RequestParams(ApiClient.BASE_URL + "post/list.co");
        requestParams.addBodyParameter("condition", "POSTS_NEW");//加载最新的
        requestParams.addBodyParameter("postType", postType);
        requestParams.addBodyParameter("pageNo", page + "");
        requestParams.addBodyParameter("pageSize", "20");
        requestParams.addBodyParameter("ticket", getTicket(context));
        requestParams.addBodyParameter("userId", getUserId(context));
        requestParams.addBodyParameter("searchUserId", "");

        return requestWithCallback(requestParams, callback);
    }

    /**
     * 热帖
     */
    public Callback.Cancelable loadHotPosts(int page, final ResultCallback callback) {
        // Same POSTS_NEW condition plus isHot set to HOT_FLAG_YES. Credentials come from
        // App.UserSession rather than from preferences.
        RequestParams requestParams = new RequestParams(ApiClient.BASE_URL + "post/list.co");
        requestParams.addBodyParameter("condition", "POSTS_NEW");//加载最新的
        requestParams.addBodyParameter("pageNo", page + "");
        requestParams.addBodyParameter("pageSize", "20");
        requestParams.addBodyParameter("ticket", App.UserSession.getTicket());
        requestParams.addBodyParameter("userId", App.UserSession.getUserId());
        requestParams.addBodyParameter("searchUserId", "");
        requestParams.addBodyParameter("isHot", HOT_FLAG_YES);

        return requestWithCallback(requestParams, callback);
    }


    public static String getUserId(Context context) {
        // Returns "" rather than null when nothing is stored, so requests then carry an empty
        // userId.
        return PrefsUtils.getPreferences(context).getString("userId", "");
    }


    public static String getTicket(Context context) {
        // Same fallback to "" as getUserId, for the stored ticket.
        return PrefsUtils.getPreferences(context).getString("ticket", "");
    }


    /**
     * 加载帖子
     */
    public Callback.Cancelable getPost(String postId, ResultCallback callback) {
        // Fetches one post by id with the session credentials; the server's JSON goes straight to
        // the callback.
        RequestParams requestParams = new RequestParams(ApiClient.BASE_URL + "post/get.co");
        requestParams.addBodyParameter("postId", postId);
        requestParams.addBodyParameter("ticket", App.UserSession.getTicket());
        requestParams.addBodyParameter("userId", App.UserSession.getUserId());

        return requestWithCallback(requestParams, callback);
    }

    /**
     * 删除帖子
     */
    public Callback.Cancelable removePost(String postId, ResultCallback callback) {
        // Same shape as getPost, against post/remove.co.
        RequestParams requestParams = new RequestParams(ApiClient.BASE_URL + "post/remove.co");
        requestParams.addBodyParameter("postId", postId);
        requestParams.addBodyParameter("ticket", App.UserSession.getTicket());
        requestParams.addBodyParameter("userId", App.UserSession.getUserId());

        return requestWithCallback(requestParams, callback);
    }


    public Callback.Cancelable likePost(String postId, ResultCallback callback) {
        // likePost and unlikePost send identical fields and differ only in endpoint, post/good.co
        // versus post/un_good.co.
        RequestParams requestParams = new RequestParams(ApiClient.BASE_URL + "post/good.co");

        requestParams.addBodyParameter("userId", App.UserSession.getUserId());
        requestParams.addBodyParameter("ticket", App.UserSession.getTicket());
        requestParams.addBodyParameter("postId", postId);

        return requestWithCallback(requestParams, callback);
    }

    public Callback.Cancelable unlikePost(String postId, ResultCallback callback) {
        RequestParams requestParams = new RequestParams(ApiClient.BASE_URL + "post/un_good.co");

        requestParams.addBodyParameter("userId", App.UserSession.getUserId());
        requestParams.addBodyParameter("ticket", App.UserSession.getTicket());
        requestParams.addBodyParameter("postId", postId);

        return requestWithCallback(requestParams, callback);
    }


    /**
     * 发起帖子
     * 需要 标题 + 正文
     */
    public Callback.Cancelable publishTextPost(String content, String title, int isAnonymous, ResultCallback callback) {
        // Content is checked before title. A failure posts a message through AppEvent.postMessage
        // and returns null without touching the callback.
        Callback.Cancelable cancelable = null;
        if (TextUtils.isEmpty(content)) {
            AppEvent.postMessage("正文不能为空");
        } else if (TextUtils.isEmpty(title)) {
            AppEvent.postMessage("标题不能为空");

        } else {
            RequestParams requestParams = new RequestParams(ApiClient.BASE_URL + "post/post.co");
            String userId = App.UserSession.getUserId();
            User user = null;
            try {
                // Looks the author up in the local database by the session id. A DbException is
                // printed and treated like a missing user.
                user = x.getDb(DbHelper.daoConfig).findById(User.class, userId);
            } catch (org.xutils.ex.DbException e) {
                e.printStackTrace();
            }
            if (user == null) {
                callback.onError("未找到用户信息");
                // Returns null after reporting the error, so callers must handle a null handle
                // here as well as on validation failure.
                return null;
            }

            requestParams.addBodyParameter("city", user.getInCity());
            requestParams.addBodyParameter("cityId", user.getInCityId() + "");
            requestParams.addBodyParameter("content", content);
            requestParams.addBodyParameter("country", user.getInCountry());
            requestParams.addBodyParameter("countryId", user.getInCountryId() + "");
            requestParams.addBodyParameter("fromSchool", user.getSchool());
            // fromSchool is always sent, but fromSchoolId only when a school id exists, using
            // getSchoolIdOrZero.
            if (user.getSchoolId() != null) {
                requestParams.addBodyParameter("fromSchoolId", user.getSchoolIdOrZero() + "");
            }
            requestParams.addBodyParameter("homeProvince", user.getHomeProvince());
            // The boolean flag is sent as "1" or "0".
            requestParams.addBodyParameter("isInternal", user.isInternal() ? 1 + "" : 0 + "");
            requestParams.addBodyParameter("postType", POST_TYPE_TEXT);
            requestParams.addBodyParameter("ticket", user.getTicket());
            requestParams.addBodyParameter("userId", userId);

            requestParams.addBodyParameter("title", title);
            // isAnonymous is forwarded as the number the caller passed, e.g. 1 becomes "1".
            requestParams.addBodyParameter("isAnonymous", isAnonymous + "");


            cancelable = requestWithCallback(requestParams, callback);
        }
        return cancelable;
    }


    /**
     * 按用户ID 加载已经发起的贴子
     */
    public Callback.Cancelable loadSentPosts(int page, final Context context, ResultCallback callback) {
        RequestParams requestParams = new RequestParams(ApiClient.BASE_URL + "post/list.co");
        // Restricts the list to the current user's own posts by sending the same preference-stored
        // id as both userId and searchUserId.
        requestParams.addBodyParameter("condition", "POSTS_SEND_BY_USERID");//加载已经发起的
        requestParams.addBodyParameter("pageNo", page + "");
        requestParams.addBodyParameter("pageSize", "20");
        requestParams.addBodyParameter("ticket", getTicket(context));
        requestParams.addBodyParameter("userId", getUserId(context));
        requestParams.addBodyParameter("searchUserId", getUserId(context));

        return requestWithCallback(requestParams, callback);

    }


    /**
     * 按用户ID 加载回复过的帖子
     */
    public Callback.Cancelable loadRepliedPosts(int page, ResultCallback callback) {
        RequestParams requestParams = new RequestParams(ApiClient.BASE_URL + "post/list.co");
        // Same pattern as loadSentPosts with the replied-posts condition, but the ids come from
        // App.UserSession.
        requestParams.addBodyParameter("condition", "POSTS_REPLY_BY_USERID");//加载回复过的
        requestParams.addBodyParameter("pageNo", page + "");
        requestParams.addBodyParameter("pageSize", "20");
        requestParams.addBodyParameter("ticket", App.UserSession.getTicket());
        requestParams.addBodyParameter("userId", App.UserSession.getUserId());
        requestParams.addBodyParameter("searchUserId", App.UserSession.getUserId());

        return requestWithCallback(requestParams, callback);

    }


    /**
     * 图片贴
     */
    public Callback.Cancelable publishImagePost(String content, String title, int isAnonymous, String images, ResultCallback callback) {
        Callback.Cancelable cancelable = null;
        // Only content is validated here; an empty title is still sent.
        if (TextUtils.isEmpty(content)) {
            AppEvent.postMessage("正文不能为空");
        } else {
            RequestParams requestParams = new RequestParams(ApiClient.BASE_URL + "post/post.co");
            String userId = App.UserSession.getUserId();
            User user = null;
            try {
                user = x.getDb(DbHelper.daoConfig).findById(User.class, userId);
            } catch (org.xutils.ex.DbException e) {
                e.printStackTrace();
            }
            if (user == null) {
                callback.onError("未找到用户信息");
                return null;
            }

            requestParams.addBodyParameter("city", user.getInCity());
            requestParams.addBodyParameter("cityId", user.getInCityId() + "");
            requestParams.addBodyParameter("content", content);
            requestParams.addBodyParameter("country", user.getInCountry());
            requestParams.addBodyParameter("countryId", user.getInCountryId() + "");

            // Unlike publishTextPost, fromSchool and fromSchoolId are both left out when the user
            // has no school id.
            if (user.getSchoolId() != null) {
                requestParams.addBodyParameter("fromSchool", user.getSchool());

                requestParams.addBodyParameter("fromSchoolId", user.getSchoolId() + "");
            }

            requestParams.addBodyParameter("homeProvince", user.getHomeProvince());
            requestParams.addBodyParameter("isInternal", user.isInternal() ? 1 + "" : 0 + "");
            requestParams.addBodyParameter("postType", POST_TYPE_IMAGES);
            requestParams.addBodyParameter("ticket", user.getTicket());
            requestParams.addBodyParameter("userId", userId);

            requestParams.addBodyParameter("title", title);
            requestParams.addBodyParameter("isAnonymous", isAnonymous + "");
            // The images string is forwarded exactly as the caller built it.
            requestParams.addBodyParameter("images", images);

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
            AppEvent.postMessage("正文不能为空");
        } else {
            RequestParams requestParams = new RequestParams(ApiClient.BASE_URL + "post/post.co");
            // The user id comes from preferences instead of App.UserSession; otherwise the form
            // matches publishImagePost except for postType.
            String userId = getUserId(context);
            User user = null;
            try {
                user = x.getDb(DbHelper.daoConfig).findById(User.class, userId);
            } catch (org.xutils.ex.DbException e) {
                e.printStackTrace();
                // A database failure also posts a STATUS_LOGIN_REQUIRED event before falling
                // through to the user-not-found error below.
                EventBus.getDefault().post(new AppEvent(e.getMessage(), AppEvent.STATUS_LOGIN_REQUIRED));
            }
            if (user == null) {
                callback.onError("未找到用户信息");
                return null;
            }

            requestParams.addBodyParameter("city", user.getInCity());
            requestParams.addBodyParameter("cityId", user.getInCityId() + "");
            requestParams.addBodyParameter("content", content);
            requestParams.addBodyParameter("country", user.getInCountry());
            requestParams.addBodyParameter("countryId", user.getInCountryId() + "");

            if (user.getSchoolId() != null) {
                requestParams.addBodyParameter("fromSchool", user.getSchool());

                requestParams.addBodyParameter("fromSchoolId", user.getSchoolId() + "");
            }

            requestParams.addBodyParameter("homeProvince", user.getHomeProvince());
            requestParams.addBodyParameter("isInternal", user.isInternal() ? 1 + "" : 0 + "");
            // Sends postType "0" even when images are supplied.
            requestParams.addBodyParameter("postType", POST_TYPE_OTHER);
            requestParams.addBodyParameter("ticket", user.getTicket());
            requestParams.addBodyParameter("userId", userId);

            requestParams.addBodyParameter("title", title);
            requestParams.addBodyParameter("isAnonymous", isAnonymous + "");
            requestParams.addBodyParameter("images", images);

            cancelable = requestWithCallback(requestParams, callback);
        }

        return cancelable;
    }


    /**
     * 收藏帖子
     */

    public Callback.Cancelable collectPost(String postId, ResultCallback callback) {
        RequestParams requestParams = new RequestParams(ApiClient.BASE_URL + "post/collect.co");

        // collectPost takes credentials from App.UserSession, while uncollectPost below reads them
        // from preferences through the context.
        requestParams.addBodyParameter("userId", App.UserSession.getUserId());
        requestParams.addBodyParameter("ticket", App.UserSession.getTicket());
        requestParams.addBodyParameter("postId", postId);

        return requestWithCallback(requestParams, callback);
    }


    public Callback.Cancelable uncollectPost(final Context context, String postId, ResultCallback callback) {
        RequestParams requestParams = new RequestParams(ApiClient.BASE_URL + "post/un_collect.co");

        requestParams.addBodyParameter("userId", getUserId(context));
        requestParams.addBodyParameter("ticket", getTicket(context));
        requestParams.addBodyParameter("postId", postId);

        return requestWithCallback(requestParams, callback);
    }


    public void uploadImages(final Context context, final String postId, int postType, final List<ImgEntity> images) {
        // A null or empty list does nothing: the SDK is not even initialised.
        if (images != null && images.size() > 0) {

            // The image loop runs only after the SDK initialises successfully. An init failure is
            // ignored.
            AlibabaSDK.asyncInit(context, new InitResultCallback() {
                @Override
                public void onSuccess() {
                    long totalSize = 0L;
                    // Only entries with a non-empty localUrl whose file exists add to totalSize.
                    // For 3 images where one has no localUrl, the log reports 3 files but the size
                    // of two.
                    for (int i = 0; i < images.size(); i++) {
                        ImgEntity entity = images.get(i);
                        if (!TextUtils.isEmpty(entity.localUrl)) {
                            // Each qualifying image gets its own options, with a random UUID alias
                            // and the "/tap/" directory.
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


                    // Formatter.formatFileSize renders the byte total in a readable unit for the
                    // device locale.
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
        RequestParams requestParams = new RequestParams(ApiClient.BASE_URL + "comment/comment.co");
        Callback.Cancelable cancelable = null;
        try {
            // The lookup and all form building sit inside the try. If the user is not found, the
            // first getter throws NullPointerException, which is caught below. The method then
            // returns null and the callback is never called.
            User user = x.getDb(DbHelper.daoConfig).findById(User.class, App.UserSession.getUserId());
            requestParams.addBodyParameter("postId", postId);
            requestParams.addBodyParameter("city", user.getInCity());
            requestParams.addBodyParameter("cityId", user.getInCityId() + "");
            requestParams.addBodyParameter("country", user.getInCountry());
            requestParams.addBodyParameter("countryId", user.getInCountryId() + "");
            requestParams.addBodyParameter("homeProvince", user.getHomeProvince());
            requestParams.addBodyParameter("isInternal", user.isInternal() ? 1 + "" : 0 + "");
            requestParams.addBodyParameter("fromSchool", user.getSchool());

            if (user.getSchoolId() != null) {
                // The school id goes under "schoolId" here, not "fromSchoolId" as in the post
                // forms, and only when one exists.
                requestParams.addBodyParameter("schoolId", user.getSchoolId() + "");
            }
            requestParams.addBodyParameter("ticket", App.UserSession.getTicket());
            requestParams.addBodyParameter("userId", App.UserSession.getUserId());

            requestParams.addBodyParameter("content", content);
            requestParams.addBodyParameter("isAnonymous", isAnonymous + "");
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
        RequestParams requestParams = new RequestParams(ApiClient.BASE_URL + "post/list.co");
        requestParams.addBodyParameter("condition", "POSTS_COLLECT_BY_USERID");
        // page is already a String here, so concatenation leaves it unchanged, except that null
        // becomes the text "null".
        requestParams.addBodyParameter("pageNo", page + "");
        requestParams.addBodyParameter("pageSize", "20");
        requestParams.addBodyParameter("ticket", App.UserSession.getTicket());
        requestParams.addBodyParameter("userId", App.UserSession.getUserId());
        requestParams.addBodyParameter("searchUserId", App.UserSession.getUserId());

        return requestWithCallback(requestParams, callback);
    }


    /**
     * 加载评论
     */
    public Callback.Cancelable loadComments(final int page, final String postId, ResultCallback callback) {
        // Comments for one post, 20 per page, using the session credentials.
        RequestParams requestParams = new RequestParams(ApiClient.BASE_URL + "comment/list.co");
        requestParams.addBodyParameter("pageNo", page + "");
        requestParams.addBodyParameter("pageSize", "20");
        requestParams.addBodyParameter("postId", postId);
        requestParams.addBodyParameter("ticket", App.UserSession.getTicket());
        requestParams.addBodyParameter("userId", App.UserSession.getUserId());
        LogUtils.debug("加载更多啊啊啊啊啊 啊啊: " + requestParams.toString());
        return requestWithCallback(requestParams, callback);
    }


    public void likeComment(final Context context, final String postId, final String commentId) {
        // Builds and sends the request on a new thread through requestSimple. Nothing is returned
        // or reported to the caller, and credentials are read from preferences inside that thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                RequestParams requestParams = new RequestParams(ApiClient.BASE_URL + "comment/good.co");

                requestParams.addBodyParameter("userId", getUserId(context));
                requestParams.addBodyParameter("ticket", getTicket(context));
                requestParams.addBodyParameter("commentId", commentId);
                requestParams.addBodyParameter("postId", postId);
                requestSimple(requestParams);
            }
        }).start();
    }

    public void unlikeComment(final Context context, final String postId, final String commentId) {
        // Mirror of likeComment against comment/un_good.co, with the same fields and threading.
        new Thread(new Runnable() {
            @Override
            public void run() {
                RequestParams requestParams = new RequestParams(ApiClient.BASE_URL + "comment/un_good.co");

                requestParams.addBodyParameter("userId", getUserId(context));
                requestParams.addBodyParameter("ticket", getTicket(context));
                requestParams.addBodyParameter("commentId", commentId);
                requestParams.addBodyParameter("postId", postId);

                requestSimple(requestParams);
            }
        }).start();
    }

}
