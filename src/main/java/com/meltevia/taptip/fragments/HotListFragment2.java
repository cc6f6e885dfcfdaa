/*
 * Shows a pull-to-refresh list of replied posts through a PostAdapter3. Loading goes through
 * onPositionChanged(pos), which asks PostService for that page and passes the result to
 * handleResponse. handleResponse replaces the list when a pull-to-refresh started the load and
 * appends to it otherwise. The first load starts from setUserVisibleHint(true), but only once
 * viewReady is set and while the adapter holds no posts. Becoming invisible cancels the last
 * request.
 */
package com.meltevia.taptip.fragments;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.meltevia.taptip.R;
import com.meltevia.taptip.adapter.PostAdapter3;
import com.meltevia.taptip.service.ApiClient;
import com.meltevia.taptip.service.PostService;
import com.meltevia.taptip.util.ScreenUtils;
import com.meltevia.taptip.v2.fragments.ViewReadyFragment;
import com.meltevia.taptip.views.DividerItemDecoration;

import org.xutils.common.Callback;
import org.xutils.view.annotation.ViewInject;
import org.xutils.x;

public class HotListFragment2 extends ViewReadyFragment {

    @ViewInject(R.id.refreshLayout)
    SwipeRefreshLayout refreshLayout;
    @ViewInject(R.id.hotList)
    RecyclerView hotList;

    PostAdapter3 adapter;

    /**
     * The last request started, kept so that hiding the fragment can cancel it.
     */
    Callback.Cancelable request;

    /**
     * Set by pull-to-refresh and read on the UI thread to choose between replacing and appending;
     * an error clears it so the next load appends.
     */
    private boolean refreshing = false;
    private int padding;

    public HotListFragment2() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Divider inset of 1.4% of screen width, rounded down: a 1080 px wide screen gives 15 px.
        padding = (int) (ScreenUtils.getScreenWidth(getActivity()) * 0.014f);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup group, Bundle savedInstanceState) {
        View contentView = inflater.inflate(R.layout.fragment_dis_sub_item, group, false);
        x.view().inject(this, contentView);
        return contentView;
    }

    /**
     * Hides the spinner 100 ms later whether or not the result has "data". A result without "data"
     * leaves the list unchanged, and one that comes after the view is gone is dropped.
     */
    private void handleResponse(JSONObject result) {
        if (getView() == null) {
            return;
        }

        getView().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (refreshLayout != null && refreshLayout.isRefreshing()) {
                    refreshLayout.setRefreshing(false);
                }
            }
        }, 100);

        if (result.containsKey("data")) {
            final JSONArray data = result.getJSONArray("data");
            getView().post(new Runnable() {
                @Override
                public void run() {

                    SwipeRefreshLayout r = refreshLayout;
                    r.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (refreshLayout.isRefreshing()) {
                                refreshLayout.setRefreshing(false);
                            }
                        }
                    }, 10);

                    // A refresh loads page 1 and replaces the list; every other load appends its
                    // page after the rows already shown.
                    if (refreshing) {
                        refreshing = false;
                        adapter.setPostsFromJson(data);
                    } else {
                        adapter.appendPosts(data);
                    }
                }
            });
        }
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setupList();
        // Triggers the first load now that the list exists, if viewReady is already set.
        setUserVisibleHint(true);
    }

    private void setupList() {
        // The adapter outlives the view; a recreated view gets the list set up again.
        if (adapter == null) {
            adapter = new PostAdapter3(this);
        }
        hotList.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false));

        // Added once per new RecyclerView, so a recreated view doesn't stack dividers.
        hotList.addItemDecoration(new DividerItemDecoration(getActivity(), DividerItemDecoration.VERTICAL, padding, 0xffe0e0e0));
        hotList.setAdapter(adapter);
        // A swipe always reloads page 1 and marks the result as a replacement.
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                refreshing = true;
                HotListFragment2.this.onPositionChanged(1);
            }
        });
    }

    @Override
    public void onPositionChanged(int pos) {
        // Each call overwrites request, so only the latest load can be cancelled.
        this.request = new PostService().loadRepliedPosts(pos, new ApiClient.ResultCallback() {
            @Override
            public void onStart() {

            }

            @Override
            public void onSuccess(JSONObject result) {
                handleResponse(result);
            }

            @Override
            public void onError(String msg) {
                // Clears the flag and the spinner so another swipe can start a new refresh.
                refreshing = false;
                refreshLayout.setRefreshing(false);
            }
        });
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (!isVisibleToUser) {
            // The isCancelled check skips a request that has already been cancelled.
            if (this.request != null && !this.request.isCancelled()) {
                this.request.cancel();
            }
        } else {
            if (!viewReady) {
                return;
            }
            // Loads only when the adapter exists and has no posts yet; becoming visible with rows
            // already shown starts nothing.
            if (adapter == null || adapter.posts == null || adapter.posts.size() > 0) {
                return;
            }

            // The spinner is turned on a moment later on the view's queue, while the request
            // starts at once.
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
