package com.meltevia.taptip.fragments;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.OrientationHelper;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.meltevia.taptip.R;
import com.meltevia.taptip.adapter.PostAdapter3;
import com.meltevia.taptip.service.ApiClient;
import com.meltevia.taptip.service.PostService;
import com.meltevia.taptip.util.LogUtils;
import com.meltevia.taptip.util.ScreenUtils;
import com.meltevia.taptip.v2.fragments.ViewReadyFragment;
import com.meltevia.taptip.views.DividerItemDecoration;

import org.xutils.common.Callback;
import org.xutils.http.RequestParams;
import org.xutils.view.annotation.ViewInject;
import org.xutils.x;

/**
 * 粉丝帖子 Fragment
 */
public class DiscoverPostFragment extends ViewReadyFragment {

    @ViewInject(R.id.refreshLayout)
    SwipeRefreshLayout refreshLayout;

    @ViewInject(R.id.hotList)
    RecyclerView postList;

    PostAdapter3 adapter;
    Callback.Cancelable request;

    private String searchUserId;
    private int itemSpacing;

    private boolean refreshing = false;

    public void setSearchUserId(String userId) {
        this.searchUserId = userId;
    }

    public DiscoverPostFragment() {

    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        itemSpacing = (int)(ScreenUtils.getScreenWidth(getActivity()) * 0.014f);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_dis_sub_item, container, false);
        x.view().inject(this, view);
        return view;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setupList();
        setUserVisibleHint(true);

    }

    private void setupList() {
        // The adapter outlives the view; a recreated view gets the list set up again.
        if(adapter == null) {
            adapter = new PostAdapter3(this);
        }
        postList.setLayoutManager(new LinearLayoutManager(getActivity(), OrientationHelper.VERTICAL, false));
        postList.addItemDecoration(new DividerItemDecoration(getActivity(), OrientationHelper.VERTICAL, itemSpacing, 0xffe0e0e0));
        postList.setAdapter(adapter);
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                refreshing = true;
                onPositionChanged(1);
            }
        });

    }

    @Override
    public void onPositionChanged(int position) {
        LogUtils.debug("获取粉丝帖子: " + position);
        requestPosts("" + position);
    }

    private void requestPosts(String page) {
        RequestParams params = new RequestParams(ApiClient.BASE_URL + "post/list.co");
        params.addBodyParameter("condition", "POSTS_SEND_BY_USERID");
        params.addBodyParameter("pageNo", page);
        params.addBodyParameter("pageSize", "20");
        params.addBodyParameter("ticket", PostService.getTicket(getContext()));
        params.addBodyParameter("userId", PostService.getUserId(getContext()));
        params.addBodyParameter("searchUserId", searchUserId); // 设置获取的用户id

        request = x.http().post(params, new Callback.CommonCallback<String>() {
            @Override
            public void onSuccess(String res) {
                JSONObject json = JSON.parseObject(res);
                handleResponse(json);
            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                refreshing = false;
                refreshLayout.setRefreshing(false);
            }

            @Override
            public void onCancelled(Callback.CancelledException cex) {

            }

            @Override
            public void onFinished() {

            }
        });
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if(!isVisibleToUser) {
            if(request != null && !request.isCancelled()) {
                request.cancel();
            }
        } else {
            if(viewReady && adapter != null && adapter.posts != null && adapter.posts.size() == 0) {
                getView().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        refreshLayout.setRefreshing(true);
                    }
                }, 10);
                onPositionChanged(1);
            }
        }

    }

    private void handleResponse(JSONObject json) {
        // A reply that comes after the view is gone has nowhere to show.
        if (getView() == null) {
            return;
        }
        getView().postDelayed(new Runnable() {
            @Override
            public void run() {
                if(refreshLayout != null && refreshLayout.isRefreshing()) refreshLayout.setRefreshing(false);
            }
        }, 100);
        if(json.containsKey("data")) {
            final JSONArray datas = json.getJSONArray("data");
            getView().post(new Runnable() {
                @Override
                public void run() {
                    refreshLayout.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if(refreshLayout.isRefreshing()) refreshLayout.setRefreshing(false);
                        }
                    }, 10);

                    if(refreshing) {
                        refreshing = false;
                        adapter.setPostsFromJson(datas);
                    } else {
                        adapter.appendPosts(datas);
                    }

                }
            });

        }
    }



}
