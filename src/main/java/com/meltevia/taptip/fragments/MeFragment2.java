/*
 * Shows the signed-in user's profile screen: a header with avatar, name, hometown, school and
 * follow, fan and integral counts read from the local database, and below it a paged list of the
 * user's own posts or replies fetched from the server. Two tab bars, one floating above the list
 * and one inside the list header, are kept in step, and the chosen tab sets tabIndex, which the
 * reload and load-more methods branch on. Both tabs share one adapter that is handed whichever
 * cached list is current. Reaching the bottom of the list appends the next page, and reaching the
 * top reloads page 1. Tapping the avatar starts a camera capture or a gallery pick and crop, and
 * onActivityResult routes the result by pickSource and pickStep into an upload through the media
 * SDK, after which the account's avatar field is updated and the header image redrawn.
 */
package com.meltevia.taptip.fragments;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.design.widget.TabLayout;
import android.support.v4.app.ActivityCompat;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.sdk.android.AlibabaSDK;
import com.alibaba.sdk.android.callback.InitResultCallback;
import com.alibaba.sdk.android.media.MediaService;
import com.alibaba.sdk.android.media.upload.UploadListener;
import com.alibaba.sdk.android.media.upload.UploadOptions;
import com.alibaba.sdk.android.media.upload.UploadTask;
import com.alibaba.sdk.android.media.utils.FailReason;
import com.meltevia.taptip.R;
import com.meltevia.taptip.activities.App;
import com.meltevia.taptip.activities.MyProfileActivity;
import com.meltevia.taptip.activities.SettingActivity;
import com.meltevia.taptip.adapter.PostAdapter2;
import com.meltevia.taptip.domain.Post;
import com.meltevia.taptip.domain.User;
import com.meltevia.taptip.service.AccountService2;
import com.meltevia.taptip.service.ApiClient;
import com.meltevia.taptip.service.PostService;
import com.meltevia.taptip.util.ActivityNavigator;
import com.meltevia.taptip.util.CircleTransform;
import com.meltevia.taptip.util.DbHelper;
import com.meltevia.taptip.util.ImageUtils;
import com.meltevia.taptip.util.LogUtils;
import com.meltevia.taptip.v2.actvities.AttentionListActivity;
import com.meltevia.taptip.image.ImageHelper;
import com.meltevia.taptip.config.AppConfigHandler;
import com.meltevia.taptip.net.ApiService;
import com.meltevia.taptip.ui.view.MyListView;
import com.yalantis.ucrop.UCrop;
import com.zhy.android.percent.support.PercentLinearLayout;
import com.zhy.android.percent.support.PercentRelativeLayout;
import com.pelsarix.util.JsonUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.xutils.ex.DbException;
import org.xutils.http.RequestParams;
import org.xutils.view.annotation.ViewInject;
import org.xutils.x;

/**
 * The class's own onClick is empty; every click handled here goes through the anonymous listeners
 * set up in bindListeners and registerEventBus.
 */
public class MeFragment2 extends BaseFragment implements View.OnClickListener {
    private static final String TAG  = "SampleActivity";
    /**
     * Request code for the gallery chooser. onActivityResult does not compare against it; it tells
     * the gallery result from the crop result by pickStep instead.
     */
    private static final int    REQUEST_PICK_IMAGE  = 0x01;
    /**
     * Prefix for crop output file names; startCrop appends a random UUID, so each crop writes to a
     * new file.
     */
    private static final String CROP_IMAGE_PREFIX   = "SampleCropImage";
    /**
     * Custom list that reports reach-bottom, reach-top, pull-down, touch-end and scroll-direction
     * events to the listener set in registerEventBus.
     */
    @ViewInject(R.id.listView)
    private MyListView listView;
    /**
     * Floating container holding topTabs; it is shown or hidden as the scroll direction changes,
     * so the tabs stay reachable once the header scrolls away.
     */
    @ViewInject(R.id.tab)
    private RelativeLayout tabContainer;
    @ViewInject(R.id.btnSetting)
    private PercentRelativeLayout settingButton;
    /**
     * Floating tab bar. headerTabs has the same two tabs in the same order, and a selection in
     * either bar is mirrored to the other by index.
     */
    @ViewInject(R.id.meTabs)
    private TabLayout topTabs;

    private TabLayout headerTabs;

    /**
     * Shared progress bar: shown while a pull-down gesture lasts and when a page-1 reload starts.
     */
    @ViewInject(R.id.sx)
    private ProgressBar loadingBar;

    @ViewInject(R.id.userName)
    private TextView userNameView;

    /**
     * These header views are looked up by hand in registerEventBus because the header layout is
     * inflated after x.view().inject has scanned the fragment view, so injection cannot reach
     * them.
     */
    private ImageView userIconView;

    private ImageView editButton;
    private TextView homeProvinceView;
    private TextView schoolView;
    private TextView attentionNumsView;
    private TextView fansNumsView;
    private TextView integralView;
    private PercentLinearLayout attentionLayout;
    private PercentLinearLayout fansLayout;

    /**
     * Per-tab caches. A reload assigns a freshly parsed list to the field, so every handler hands
     * the current reference to the adapter through setPosts afterwards.
     */
    List<Post> posts = new ArrayList<>();
    List<Post> replies = new ArrayList<>();
    private int pageIndex = 1;

    /**
     * 0 means the posts tab and 1 the replies tab; any other value makes the reload and load-more
     * methods do nothing.
     */
    private int tabIndex = 0;
    /**
     * One adapter serves both tabs; selectTab and the response handlers swap its list and its item
     * listener.
     */
    PostAdapter2 postAdapter;

    /**
     * Index of the last page loaded for each tab. A reload resets it to 1, and load-more asks for
     * index + 1. The index rises only once a response arrives, so a request that gets no response
     * asks for the same page again.
     */
    private int postPage = 0;
    private int replyPage = 0;
    /**
     * Both end flags start true, so load-more sends nothing until a page-1 reload has returned a
     * full page of 20 and cleared the flag.
     */
    private boolean postsEnd = true;
    private boolean repliesEnd = true;
    /** True while a load-more request is on its way, so reaching the bottom again asks nothing. */
    private boolean loadingMore = false;
    boolean hasMore = true;
    Handler handler = new Handler();
    /**
     * Runs the first page-1 load of the current tab; onCreateView posts it with a 500 ms delay.
     */
    private Runnable refreshRunnable = new Runnable() {
        @Override
        public void run() {
            unregisterEventBus();
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_me_new, container, false);
        // Injection must run before registerEventBus, which reads topTabs, listView and the other
        // injected views.
        x.view().inject(this, view);
        registerEventBus();
        // The first reload happens 500 ms after the view is created, by which time tabIndex is
        // still 0 unless a tab was selected, so it normally loads the posts tab.
        handler.postDelayed(refreshRunnable, 500);
        return view;
    }

    /**
     * Despite its name, this builds both tab bars, the adapter, the list header and the scroll
     * listener, then wires the click listeners. It must run after injection and before any reload,
     * since the reloads use postAdapter and listView.
     */
    private void registerEventBus() {
        // The same labels go to both bars, so position 0 is posts and position 1 is replies in
        // each, which the mirroring in bindListeners relies on.
        String tabNames[] = {"我的帖子", "我的回复"};
        topTabs.addTab(topTabs.newTab().setText(tabNames[0]));
        topTabs.addTab(topTabs.newTab().setText(tabNames[1]));

        postAdapter = new PostAdapter2(getActivity(), posts);
        // Inflated against listView without attaching, so its layout params fit a list row;
        // addHeaderView below makes it part of the list.
        View headerView = LayoutInflater.from(getActivity()).inflate(R.layout.layout_header, listView, false);//获取ListView的头布局
        headerTabs = (TabLayout)headerView.findViewById(R.id.meTabs);
        userIconView = (ImageView) headerView.findViewById(R.id.userIcon);
        editButton = (ImageView) headerView.findViewById(R.id.meBtnEdit);
        homeProvinceView = (TextView) headerView.findViewById(R.id.homeProvince);
        schoolView = (TextView) headerView.findViewById(R.id.school);
        attentionNumsView = (TextView) headerView.findViewById(R.id.attentionNums);
        fansNumsView = (TextView) headerView.findViewById(R.id.fansNums);
        integralView = (TextView) headerView.findViewById(R.id.jifen);
        attentionLayout = (PercentLinearLayout) headerView.findViewById(R.id.layoutAttention);
        fansLayout = (PercentLinearLayout) headerView.findViewById(R.id.layoutFans);

        headerTabs.addTab(headerTabs.newTab().setText(tabNames[0]));
        headerTabs.addTab(headerTabs.newTab().setText(tabNames[1]));

        // Passing false makes the header a non-selectable row. It is added before setAdapter,
        // which older Android list views require for header views.
        listView.addHeaderView(headerView, null, false);
        listView.setAdapter(postAdapter);
        listView.setListener(new MyListView.ScrollListener() {
            @Override public void onReachBottom() {
                // loadMorePosts itself ignores the event while a request is in flight or the
                // current tab has reached its end.
                loadMorePosts();
            }

            @Override public void onReachTop() {
                // 到头加载新数据
                unregisterEventBus();
            }

            @Override public void onPullDown(float y, float dy) {
                // The bar follows the gesture only: shown while pulling, hidden when the finger
                // lifts, independent of any request.
                loadingBar.setVisibility(View.VISIBLE);
            }

            @Override public void onTouchEnd(float x, float y) {
                loadingBar.setVisibility(View.GONE);
            }

            // visible is true when the scroll direction calls for the floating tabs to show.
            @Override public void onScrollDirectionChanged(boolean visible) {
                if (visible) {
                    tabContainer.setVisibility(View.VISIBLE);
                } else {
                    tabContainer.setVisibility(View.GONE);
                }
            }
        });
        // Must come after the header views above are assigned, because bindListeners sets
        // listeners on headerTabs, editButton, attentionLayout, fansLayout and userIconView.
        bindListeners();
    }

    /**
     * Reloads page 1 of the current tab and replaces that tab's cached list. Only the posts tab
     * gets deleteListener; replies have no item action. The page size of 20 must match the "< 20"
     * end check in the response handlers.
     */
    private void unregisterEventBus() {
        if (tabIndex == 0) {
            showLoading();
            // Set again on every reload because loadMorePosts swaps in its own listener once a
            // later page arrives.
            postAdapter.setListener(deleteListener);
            ApiService api = new ApiService();
            api.get(getActivity(), ApiClient.BASE_URL + "post/list.co", new ApiService.ResponseCallback(){
                @Override
                public RequestParams prepare(RequestParams params) {
                    // The page index is reset while the request is built, before any response, so
                    // a failed reload still leaves postPage at 1 and the next load-more asks for
                    // page 2.
                    postPage = 1;
                    params.addBodyParameter("condition", "POSTS_SEND_BY_USERID");
                    params.addBodyParameter("pageNo", postPage + "");
                    params.addBodyParameter("pageSize", "20");
                    params.addBodyParameter("searchUserId", AppConfigHandler.getUserId());
                    return params;
                }

                @Override
                public void onJsonSuccess(org.json.JSONObject jsonObject) {
                    // The old list is emptied before the field takes the newly parsed list, so the
                    // posts tab never mixes pages from two reloads.
                    posts.removeAll(posts);
                    posts = JSONArray.parseArray(JsonUtils.optJSONArray(jsonObject, "data").toString(), Post.class);
                    // Example: a reply of 20 posts clears postsEnd, so the next bottom reach asks
                    // for page 2; a reply of 13 sets it, and load-more stops.
                    if (posts.size() < 20) {
                        postsEnd = true;
                    } else {
                        postsEnd = false;
                    }
                    // The adapter receives the new list object, since the field no longer points
                    // at the one it held before.
                    postAdapter.setPosts(posts);
                }

                @Override
                public void onSuccess(Object o) {
                    showToast("加载失败");
                }

                @Override
                public void onError(Object o) {
                    hideLoading();
                }
            });

        } else if (tabIndex == 1) {
            showLoading();
            // The cast picks which setListener overload receives null, so reply rows get no item
            // action.
            postAdapter.setListener((PostAdapter2.ItemActionListener) null);
            ApiService api = new ApiService();
            api.get(getActivity(), ApiClient.BASE_URL + "post/list.co", new ApiService.ResponseCallback(){
                @Override
                public RequestParams prepare(RequestParams params) {
                    // Same as the posts branch: replyPage is reset when the request is built, not
                    // when the response arrives.
                    replyPage = 1;
                    params.addBodyParameter("condition", "POSTS_REPLY_BY_USERID");
                    params.addBodyParameter("pageNo", replyPage + "");
                    params.addBodyParameter("pageSize", "20");
                    params.addBodyParameter("searchUserId", AppConfigHandler.getUserId());
                    return params;
                }

                @Override
                public void onJsonSuccess(org.json.JSONObject jsonObject) {
                    // Replies are cleared and replaced the same way as posts, keeping the two tab
                    // caches independent.
                    replies.removeAll(replies);
                    replies = JSONArray.parseArray(JsonUtils.optJSONArray(jsonObject, "data").toString(), Post.class);
                    // Example: 20 replies clears repliesEnd and enables load-more; fewer than 20
                    // marks the end.
                    if (replies.size() < 20) {
                        repliesEnd = true;
                    } else {
                        repliesEnd = false;
                    }
                    // The shared adapter now shows replies until selectTab or a reload of tab 0
                    // hands it the posts list.
                    postAdapter.setPosts(replies);
                }

                @Override
                public void onSuccess(Object o) {
                    showToast("加载失败");
                }

                @Override
                public void onError(Object o) {
                    hideLoading();
                }
            });
        }
    }

    private void showLoading() {
        loadingBar.setVisibility(View.VISIBLE);
    }

    private void hideLoading() {
        // INVISIBLE keeps the bar's layout space, while onTouchEnd uses GONE, which removes it.
        loadingBar.setVisibility(View.INVISIBLE);
    }

    /**
     * Appends the next page to the current tab's list, but only while that tab's end flag is
     * false. Example: after a reload postPage is 1, so this asks for pageNo 2, and on success
     * postPage becomes 2.
     */
    private void loadMorePosts() {
        if (tabIndex == 0) {
            if (!postsEnd && !loadingMore) {
                // Set before the request goes out, so a second bottom reach during the request
                // returns early at the check above.
                loadingMore = true;
                ApiService api = new ApiService();
                api.get(getActivity(), ApiClient.BASE_URL + "post/list.co", new ApiService.ResponseCallback(){
                    @Override
                    public RequestParams prepare(RequestParams params) {
                        params.addBodyParameter("condition", "POSTS_SEND_BY_USERID");
                        // Asks for the page after the last loaded one without changing postPage;
                        // the index moves only in onJsonSuccess.
                        params.addBodyParameter("pageNo", (postPage + 1) + "");
                        params.addBodyParameter("pageSize", "20");
                        params.addBodyParameter("searchUserId", AppConfigHandler.getUserId());
                        return params;
                    }

                    @Override
                    public void onJsonSuccess(org.json.JSONObject jsonObject) {
                        // Example: with postPage at 2 the request asked for page 3, and this
                        // brings postPage to 3, so the next load-more asks for page 4.
                        postPage++;
                        List<Post> morePosts = JSONArray.parseArray(JsonUtils.optJSONArray(jsonObject, "data").toString(), Post.class);
                        if (morePosts.size() < 20) {
                            postsEnd = true;
                        } else {
                            postsEnd = false;
                        }
                        // New posts are appended to the same list object the adapter was given,
                        // then setPosts below refreshes it.
                        posts.addAll(morePosts);
                        // From the first extra page on, this listener takes the place of
                        // deleteListener on the adapter until selectTab or a reload sets
                        // deleteListener again. After a delete it drops the post from the list
                        // and notifies the adapter, without reloading the pages.
                        postAdapter.setListener(new PostAdapter2.ItemActionListener() {
                            @Override
                            public void onPostDelete(final Post post, final int position) {
                                new android.support.v7.app.AlertDialog.Builder(MeFragment2.this.getContext())
                                        .setTitle("确认删除?")
                                        .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                PostService postService = new PostService();
                                                postService.removePost(post.getId(), new ApiClient.ResultCallback() {
                                                    @Override
                                                    public void onStart() {

                                                    }

                                                    @Override
                                                    public void onSuccess(JSONObject object) {
                                                        // Removes the first element equal to the deleted
                                                        // post and redraws, so the pages already loaded stay
                                                        // in place.
                                                        posts.remove(post);
                                                        postAdapter.notifyDataSetChanged();
                                                    }

                                                    @Override
                                                    public void onError(String message) {

                                                    }
                                                });
                                            }
                                        })
                                        .setNegativeButton("取消", null)
                                        .show();
                            }
                        });
                        // Hands the grown list back to the adapter after the listener swap above.
                        postAdapter.setPosts(posts);
                    }

                    @Override
                    public void onSuccess(Object o) {
                        showToast("加载失败");
                    }

                    @Override
                    public void onError(Object o) {
                        // Clears the in-flight flag so the next bottom reach may send a request
                        // again.
                        loadingMore = false;
                        hideLoading();
                    }
                });
            }
        } else if (tabIndex == 1) {
            if (!repliesEnd && !loadingMore) {
                // The replies branch shares the same in-flight flag as posts, so a pending request
                // on either tab blocks load-more on both.
                loadingMore = true;
                ApiService api = new ApiService();
                api.get(getActivity(), ApiClient.BASE_URL + "post/list.co", new ApiService.ResponseCallback(){
                    @Override
                    public RequestParams prepare(RequestParams params) {
                        params.addBodyParameter("condition", "POSTS_REPLY_BY_USERID");
                        params.addBodyParameter("pageNo", (replyPage + 1) + "");
                        params.addBodyParameter("pageSize", "20");
                        params.addBodyParameter("searchUserId", AppConfigHandler.getUserId());
                        return params;
                    }

                    @Override
                    public void onJsonSuccess(org.json.JSONObject jsonObject) {
                        // Example: after a reload replyPage is 1, the request asked for page 2,
                        // and this makes it 2.
                        replyPage++;
                        List<Post> morePosts = JSONArray.parseArray(JsonUtils.optJSONArray(jsonObject, "data").toString(), Post.class);
                        if (morePosts.size() < 20) {
                            repliesEnd = true;
                        } else {
                            repliesEnd = false;
                        }
                        // Appended to the cached replies; unlike the posts branch, the adapter's
                        // listener is left unchanged.
                        replies.addAll(morePosts);
                        postAdapter.setPosts(replies);
                    }

                    @Override
                    public void onSuccess(Object o) {
                        showToast("加载失败");
                    }

                    @Override
                    public void onError(Object o) {
                        loadingMore = false;
                        hideLoading();
                    }
                });
            }
        }
    }

    private void bindListeners() {
        // A tap on the floating bar first selects the same index in the header bar, then switches
        // the list content.
        topTabs.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                headerTabs.getTabAt(tab.getPosition()).select();
                // Only this listener calls selectTab, so each tab change runs selectTab once
                // whichever bar was tapped.
                selectTab(tab.getPosition());
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }
        });

        headerTabs.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                // Trace: tapping header tab 1 selects top tab 1, whose listener selects header tab
                // 1 again; that tab is already selected, so only the empty onTabReselected fires
                // and the loop stops after one selectTab(1).
                topTabs.getTabAt(tab.getPosition()).select();
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }
        });

        settingButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ActivityNavigator.startActivityOptionalFinish(getActivity(), SettingActivity.class, false);
            }
        });

        editButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getActivity(), MyProfileActivity.class);
                // The profile screen receives the user id read through PostService under the "id"
                // extra.
                intent.putExtra("id", PostService.getUserId(getContext().getApplicationContext()));
                getActivity().startActivity(intent);
            }
        });

        attentionLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getActivity(), AttentionListActivity.class);
                intent.putExtra("title", "全部关注");
                // The follow list takes the user id from AccountService2, with its title as the
                // "title" extra.
                intent.putExtra("userId", AccountService2.getUserId(getContext()));
                startActivity(intent);
            }
        });

        fansLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getActivity(), AttentionListActivity.class);
                intent.putExtra("title", "全部粉丝");
                // The fan list opens the same activity with a different title and the user id
                // taken from App.UserSession.
                intent.putExtra("userId", App.UserSession.getUserId());
                startActivity(intent);
            }
        });
        userIconView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Item 0 is the camera and item 1 the gallery; pickSource records which path
                // onActivityResult should follow.
                new android.support.v7.app.AlertDialog.Builder(MeFragment2.this.getActivity())
                        .setItems(new String[]{"相机", "图库"}, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case 0:
                                        pickSource = 0;
                                        // The Uri returned by takePhoto is kept in imageUri, where
                                        // onActivityResult later compresses and uploads the image.
                                        imageUri = ImageHelper.takePhoto(getActivity());
                                        break;
                                    case 1:
                                        pickSource = 1;
                                        // openGallery resets pickStep to 0 before launching the
                                        // picker, so the next result is read as the picked image.
                                        openGallery();
                                        break;
                                }
                            }
                        }).show();
            }
        });
    }

    /**
     * tabIndex is set first because unregisterEventBus and loadMorePosts branch on it. The chosen
     * tab's cached list goes into the shared adapter, and page 1 is fetched only when that list is
     * empty, so returning to a loaded tab makes no request.
     */
    public void selectTab(int position) {
        tabIndex = position;
        LogUtils.debug("tab 点击：" + position);
            if (position == 0) {
                // deleteListener is restored here because loading an extra page may have replaced
                // it with the list-only delete listener.
                postAdapter.setListener(deleteListener);
                postAdapter.setPosts(posts);
                // getCount is read after setPosts, so it reflects the chosen tab's cached list; an
                // empty cache triggers a page-1 load.
                if (postAdapter.getCount() == 0) {
                    unregisterEventBus();
                }
            } else if (position == 1) {
                // Reply rows get no item action, matching the reload of tab 1.
                postAdapter.setListener((PostAdapter2.ItemActionListener) null);
                postAdapter.setPosts(replies);
                if (postAdapter.getCount() == 0) {
                    unregisterEventBus();
                }
            }
    }

    /**
     * Delete action for the posts tab. After confirmation and server success it reloads page 1, so
     * the removed post disappears. A failed delete leaves the list unchanged.
     */
    PostAdapter2.ItemActionListener deleteListener = new PostAdapter2.ItemActionListener() {
        @Override public void onPostDelete(final Post post, final int position) {
              new android.support.v7.app.AlertDialog.Builder(MeFragment2.this.getContext())
               .setTitle("确认删除?")
               .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        PostService postService = new PostService();
                        postService.removePost(post.getId(), new ApiClient.ResultCallback() {
                            @Override
                            public void onStart() {

                            }

                            @Override
                            public void onSuccess(JSONObject object) {
                                // The reload resets postPage to 1 and replaces the posts list with
                                // a fresh page 1, dropping any extra pages loaded before the
                                // delete.
                                unregisterEventBus();
                                // Both notifications fire right after the reload request is sent,
                                // before its response replaces the list.
                                postAdapter.notifyDataSetInvalidated();
                                postAdapter.notifyDataSetChanged();
                            }

                            @Override
                            public void onError(String message) {

                            }
                        });
                    }
                })
               .setNegativeButton("取消", null)
               .show();
        }
    };

    @Override
    public void onClick(View view) {
    }

    /**
     * Camera output or picked gallery image. It is reset to null once an upload finishes or fails,
     * and the camera branch of onActivityResult requires it to be non-null.
     */
    Uri imageUri = null;
    /**
     * 0 means the camera was chosen, 1 the gallery.
     */
    int pickSource = 0;
    /**
     * Gallery sub-step: 0 waits for the picked image, 1 waits for the crop result. Only
     * openGallery sets it back to 0.
     */
    int pickStep = 0;
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        LogUtils.debug("pickFromGallery_requestCode: " + requestCode);
        LogUtils.debug("pickFromGallery_resultCode: " + resultCode);
        LogUtils.debug("pickFromGallery_data: " + data);
        // Gallery path. Results that are not RESULT_OK fall through both branches and are ignored.
        if (pickSource == 1 && resultCode == Activity.RESULT_OK) {
            // At step 0 any OK result is taken as the picked image, since requestCode is not
            // checked here.
            if (pickStep == 0) {
                imageUri = data.getData();
                if (imageUri != null) {
                    pickStep = 1;
                    // Moves to step 1 before starting the crop, so the crop's result goes to
                    // onCropResult instead of being read as another pick.
                    startCrop(imageUri);
                } else {
                    Toast.makeText(getActivity(), R.string.toast_cannot_retrieve_selected_image, Toast.LENGTH_SHORT).show();
                }
            } else if (requestCode == UCrop.REQUEST_CROP) {
                // Trace: choose Gallery, pickSource becomes 1, openGallery sets pickStep 0, the
                // pick returns OK and pickStep becomes 1 while the crop starts, then UCrop returns
                // REQUEST_CROP with OK and lands here.
                onCropResult(data);
            }
        } else if (pickSource == 0 && imageUri != null && resultCode == Activity.RESULT_OK) {
            ImageHelper.compressImage(imageUri, new ImageHelper.CompressCallback() {
                @Override public void onSuccess(File file) {
                    uploadAvatar(file);
                }

                @Override public void onFailure() {

                }
            });
        }
    }

    private void openGallery() {
        // On API 16 and above a missing read-storage permission routes to the rationale request
        // with request code 101, and this call returns without opening the picker.
        if (Build.VERSION.SDK_INT >= 16 && ActivityCompat.checkSelfPermission(getActivity(),
                Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            requestPermissionWithRationale(Manifest.permission.READ_EXTERNAL_STORAGE, getString(R.string.permission_read_storage_rationale),
                    101);
        } else {
            pickStep = 0;
            final Intent intent = new Intent();
            intent.setType("image/*");
            intent.setAction(Intent.ACTION_GET_CONTENT);
            // Restricts the picker to images that can be opened as a stream.
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            startActivityForResult(
                    Intent.createChooser(intent, getString(R.string.label_select_picture)),
                    REQUEST_PICK_IMAGE);
        }
    }

    @Override public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override public void onDetach() {
        super.onDetach();
    }

    /**
     * Creates an empty target file in the app's external data folder and starts cropping into it.
     *
     * @param uri - selected image URI
     */
    private void startCrop(@NonNull Uri uri) {
        // The file name has no extension, only the prefix and a random UUID.
        String fileName = CROP_IMAGE_PREFIX + UUID.randomUUID().toString();
        LogUtils.debug("Environment.getDataDirectory():  " + Environment.getExternalStorageDirectory());
        // Builds the path from the external storage root plus Android/data/ and the app package.
        String path = Environment.getExternalStorageDirectory() + File.separator + "Android" + File.separator + "data" + File.separator + "com.meltevia.taptip" + File.separator;
        File file = new File(path);
        if (!file.exists()) {
            file.mkdirs();
        }
        File cacheImage = new File(file.getAbsolutePath() + File.separator + fileName);
        try {
            // An empty target file is created first, and its file Uri becomes the crop output. An
            // IOException is printed and the crop never starts.
            cacheImage.createNewFile();
            Uri cacheImageUri = Uri.fromFile(cacheImage);
            LogUtils.debug("本地图片地址: " + cacheImageUri);
            UCrop.Options options = new UCrop.Options();
            // Output is JPEG at quality 50, and setMaxBitmapSize caps the decoded bitmap size at
            // 500.
            options.setCompressionFormat(Bitmap.CompressFormat.JPEG);
            options.setCompressionQuality(50);
            options.setMaxBitmapSize(500);
            // Started from the hosting activity, so the crop result reaches that activity's
            // onActivityResult first; this fragment's onActivityResult sees it only if the
            // activity passes it on.
            UCrop.of(uri, cacheImageUri).withOptions(options).start(getActivity());
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Path of the file the media upload reads; onCropResult and uploadAvatar each set it before
     * starting an upload.
     */
    private String avatarPath;
    /**
     * Progress dialog shared by both upload flows; each new upload replaces the reference.
     */
    ProgressDialog uploadDialog;
    /**
     * Uploads the cropped image as the new avatar.
     *
     * @param result - result intent of the crop
     */
    @Override public void onCropResult(@NonNull Intent result) {
        final Uri resultUri = UCrop.getOutput(result);
        if (resultUri != null) {
            LogUtils.debug("加载图片: " + resultUri.getEncodedPath());
            // The crop output path becomes the upload source read inside the init callback below.
            avatarPath = resultUri.getEncodedPath();
            uploadDialog = new ProgressDialog(getContext());
            uploadDialog.setCanceledOnTouchOutside(false);
            uploadDialog.setTitle("正在上传头像");
            uploadDialog.setMax(100);
            uploadDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            uploadDialog.show();
            // The media SDK is initialised asynchronously on every upload, and the upload starts
            // only from its onSuccess callback.
            AlibabaSDK.asyncInit(getContext().getApplicationContext(), new InitResultCallback() {

                @Override
                public void onSuccess() {
                    MediaService service = AlibabaSDK.getService(MediaService.class);
                    // Each upload gets a random UUID alias inside the /avatar/ folder.
                    UploadOptions options = new UploadOptions.Builder()
                            .aliases(UUID.randomUUID().toString())
                            .dir("/avatar/").build();

                    service.upload(new File(avatarPath), "YOUR_MEDIA_NAMESPACE", options, new UploadListener() {

                        @Override public void onUploading(UploadTask uploadTask) {
                            // Computed in float so the ratio does not truncate to 0 as integer
                            // division would. Example: 512 of 2048 bytes gives 0.25 * 100 = 25.
                            uploadDialog.setProgress((int) (uploadTask.getCurrent() * 1.0f / uploadTask.getTotal() * 1.0f * 100));
                        }

                        @Override public void onUploadFailed(UploadTask uploadTask, FailReason failReason) {
                            LogUtils.debug(failReason.getMessage() + "\n" + failReason.getCode());
                            // A failed upload shows the reason, lets an outside tap close the
                            // dialog, and closes it after 500 ms if the view still exists.
                            uploadDialog.setTitle("上传失败!\n" + failReason.getMessage());
                            uploadDialog.setMessage(failReason.getMessage() + "\n" + failReason.getCode());
                            uploadDialog.setCanceledOnTouchOutside(true);
                            // The user may have left the screen while the upload ran.
                            if (getView() == null) {
                                return;
                            }
                            getView().postDelayed(new Runnable() {
                                @Override public void run() {
                                    uploadDialog.dismiss();
                                    imageUri = null;
                                }
                            }, 500);
                        }

                        @Override public void onUploadComplete(UploadTask uploadTask) {
                            uploadDialog.setTitle("上传成功!\n");
                            AccountService2 accountService2 = new AccountService2();
                            // The server address of the uploaded file is stored as the account's
                            // "avatar" field.
                            accountService2.updateUserInfo(x.app(), "avatar", uploadTask.getResult().uri);
                            // With no view left, the delayed dismissal is skipped and the dialog
                            // stays until it is closed some other way.
                            if (getView() == null) {
                                return;
                            }
                            getView().postDelayed(new Runnable() {
                                @Override public void run() {
                                    if (uploadDialog != null && uploadDialog.isShowing()) {
                                        uploadDialog.dismiss();
                                    }
                                    imageUri = null;
                                }
                            }, 500);
                            // The header is redrawn from the local crop output, circle-cropped,
                            // rather than from the uploaded address.
                            com.bumptech.glide.Glide.with(MeFragment2.this.getActivity()).load(resultUri).asBitmap().transform(new CircleTransform(MeFragment2.this.getActivity())).into(userIconView);
                        }

                        @Override public void onUploadCancelled(UploadTask uploadTask) {
                        }
                    });

                }

                @Override
                public void onFailure(int code, String message) {
                    // SDK initialisation failure: the title shows the message and the dialog
                    // closes after 500 ms if the view exists.
                    uploadDialog.setTitle("上传失败!\n" + message);
                    if (getView() == null) {
                        return;
                    }
                    getView().postDelayed(new Runnable() {
                        @Override public void run() {
                            uploadDialog.dismiss();
                        }
                    }, 500);
                }
            });
        } else {
            Toast.makeText(getActivity(), R.string.toast_cannot_retrieve_cropped_image, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Camera path upload: the same flow as onCropResult, but it reads the compressed file directly
     * and redraws the header from that file.
     */
    public void uploadAvatar(final File avatar) {
        // A null or missing file shows the cropped-image toast and starts nothing.
        if (avatar != null && avatar.exists()) {
            avatarPath = avatar.getAbsolutePath();
            uploadDialog = new ProgressDialog(getContext());
            uploadDialog.setCanceledOnTouchOutside(false);
            uploadDialog.setTitle("正在上传头像");
            uploadDialog.setMax(100);
            uploadDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            uploadDialog.show();
            AlibabaSDK.asyncInit(getContext().getApplicationContext(), new InitResultCallback() {

                @Override
                public void onSuccess() {
                    MediaService service = AlibabaSDK.getService(MediaService.class);
                    UploadOptions options = new UploadOptions.Builder()
                            .aliases(UUID.randomUUID().toString())
                            .dir("/avatar/").build();

                    service.upload(new File(avatarPath), "YOUR_MEDIA_NAMESPACE", options, new UploadListener() {

                        @Override public void onUploading(UploadTask uploadTask) {
                            // Same float progress as the crop flow, e.g. 300 of 1200 bytes gives
                            // 25.
                            uploadDialog.setProgress((int) (uploadTask.getCurrent() * 1.0f / uploadTask.getTotal() * 1.0f * 100));
                        }

                        @Override public void onUploadFailed(UploadTask uploadTask, FailReason failReason) {
                            LogUtils.debug(failReason.getMessage() + "\n" + failReason.getCode());
                            uploadDialog.setTitle("上传失败!\n" + failReason.getMessage());
                            uploadDialog.setMessage(failReason.getMessage() + "\n" + failReason.getCode());
                            uploadDialog.setCanceledOnTouchOutside(true);
                            if (getView() == null) {
                                return;
                            }
                            getView().postDelayed(new Runnable() {
                                @Override public void run() {
                                    uploadDialog.dismiss();
                                    imageUri = null;
                                }
                            }, 500);
                        }

                        @Override public void onUploadComplete(UploadTask uploadTask) {
                            uploadDialog.setTitle("上传成功!\n");
                            AccountService2 accountService2 = new AccountService2();
                            // Like the crop flow, the uploaded address is saved as the account's
                            // avatar field.
                            accountService2.updateUserInfo(x.app(), "avatar", uploadTask.getResult().uri);
                            if (getView() == null) {
                                return;
                            }
                            getView().postDelayed(new Runnable() {
                                @Override public void run() {
                                    if (uploadDialog != null && uploadDialog.isShowing()) {
                                        uploadDialog.dismiss();
                                    }
                                    imageUri = null;
                                }
                            }, 500);
                            // Redraws the avatar from the local compressed file, looking the image
                            // view up in the fragment's view by its id.
                            ImageHelper.loadFileImage(avatar, getActivity(), true,
                                    (ImageView) MeFragment2.this.getView().findViewById(R.id.userIcon));
                        }

                        @Override public void onUploadCancelled(UploadTask uploadTask) {
                        }
                    });

                }

                @Override
                public void onFailure(int code, String message) {
                    uploadDialog.setTitle("上传失败!\n" + message);
                    if (getView() == null) {
                        return;
                    }
                    getView().postDelayed(new Runnable() {
                        @Override public void run() {
                            uploadDialog.dismiss();
                        }
                    }, 500);
                }
            });
        } else {
            Toast.makeText(getActivity(), R.string.toast_cannot_retrieve_cropped_image, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (isVisibleToUser) {
            refreshUserInfo();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Refreshes on every start so changes made on the profile or settings screens show when
        // the user returns.
        refreshUserInfo();
    }

    private User currentUser;
    /**
     * Reads the current user's row from the local database by id and fills the header; if no row
     * is found, the header keeps its previous values.
     */
    private void refreshUserInfo() {
        try {
            if (getView() != null) {
                getView();
                String userId = PostService.getUserId(getActivity().getApplicationContext());
                currentUser = x.getDb(DbHelper.daoConfig).findById(User.class, userId);
                if (currentUser != null) {
                    // An empty avatar address shows the default drawable; otherwise the loader
                    // receives the string form of isSex() along with the address.
                    if (!TextUtils.isEmpty(currentUser.getAvatar())) {
                        ImageHelper.loadGenderAvatar(currentUser.isSex() + "",
                                currentUser.getAvatar() , MeFragment2.this.getContext(), userIconView);
                    } else {
                        ImageUtils.loadImage(R.drawable.icon_anoy, MeFragment2.this.getActivity(), userIconView);
                    }
                    userNameView.setText(currentUser.getNickName());
                    homeProvinceView.setText("家乡 " + currentUser.getHomeProvinceStr());
                    // The school line joins the city and school names with a space after the
                    // label.
                    schoolView.setText("学校 " + currentUser.getInCityStr() + " " + currentUser.getSchoolStr());
                    attentionNumsView.setText(currentUser.getFollows() + "");
                    fansNumsView.setText(currentUser.getFans() + "");
                    integralView.setText(currentUser.getIntegral() + "");
                }
            }
        } catch (DbException e) {
            e.printStackTrace();
        }
    }
}
