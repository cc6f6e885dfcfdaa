/*
 * Pull-to-refresh post list filled page by page through PostService.loadCollectedPosts, with page
 * numbers passed as strings. A refresh sets replaceOnLoad so the next response with data replaces
 * the list, while other responses append to it. Becoming visible with an empty list loads page
 * "1", onPositionChanged loads the page it is given, and becoming hidden cancels the latest
 * request. Every list and spinner change in the success path is posted to the view's queue.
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

public class HotListFragment extends ViewReadyFragment {
    @ViewInject(R.id.refreshLayout)
    SwipeRefreshLayout refreshLayout;
    @ViewInject(R.id.hotList)
    RecyclerView hotList;
    PostAdapter3 adapter;
    private int listPadding;
    /**
     * Holds only the latest loadPage request; earlier ones are no longer referenced and cannot be
     * cancelled through it.
     */
    Callback.Cancelable request;
    /**
     * Set by pull-to-refresh and cleared only when a response with data is applied, so an error
     * leaves it set and the next successful load of any page replaces the list.
     */
    private boolean replaceOnLoad = false;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Screen width times 0.014, truncated to an int; for example, 1080 px gives 15.12, so 15
        // px, which is passed to the divider decoration.
        listPadding = (int) (ScreenUtils.getScreenWidth(getActivity()) * 0.014f);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_dis_sub_item, container, false);
        x.view().inject(this, view);
        return view;
    }

    /**
     * A response without "data" leaves the list unchanged but still ends the spinner. A response
     * that comes after the view is gone is dropped.
     */
    private void onDataLoaded(JSONObject result) {
        if (getView() == null) {
            return;
        }
        // The spinner is stopped even for a response without data.
        stopRefreshing();
        if (result.containsKey("data")) {

            final JSONArray data = result.getJSONArray("data");
            getView().post(new Runnable() {
                @Override
                public void run() {
                    // The first data after a refresh replaces the list and clears the flag; every
                    // other response appends to the current posts.
                    if (replaceOnLoad) {
                        replaceOnLoad = false;
                        adapter.setPostsFromJson(data);
                    } else {
                        adapter.appendPosts(data);
                    }
                }
            });

        }
    }

    private void stopRefreshing() {
        if (getView() == null) {
            return;
        }
        getView().post(new Runnable() {
            @Override
            public void run() {
                // The spinner and the adapter's loading state are switched off 500 ms after the
                // post runs, not at once.
                refreshLayout.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (refreshLayout.isRefreshing()) {
                            refreshLayout.setRefreshing(false);
                        }
                        if (adapter != null) {
                            adapter.stopLoading();
                        }
                    }
                }, 500);
            }
        });
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setupList();
    }

    private void setupList() {
        // The adapter outlives the view; a recreated view gets the list set up again.
        if (adapter == null) {
            // A new adapter is made only the first time, so posts already loaded carry over to a
            // recreated view.
            adapter = new PostAdapter3(this);
        }
        hotList.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false));
        hotList.addItemDecoration(new DividerItemDecoration(getActivity(), DividerItemDecoration.VERTICAL, listPadding, 0xffe0e0e0));
        hotList.setAdapter(adapter);

        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // The flag is set before the request, so the response for page "1" replaces the
                // list rather than appending to it.
                replaceOnLoad = true;
                startRefreshing();
                loadPage("1");
            }
        });
    }

    private void loadPage(String position) {
        PostService postService = new PostService();
        // Each call overwrites request, so a later hide cancels only this newest request.
        request = postService.loadCollectedPosts(position, new ApiClient.ResultCallback() {
            @Override
            public void onStart() {

            }

            @Override
            public void onSuccess(JSONObject result) {
                onDataLoaded(result);
            }

            @Override
            public void onError(String message) {
                // An error only stops the spinner; the list and replaceOnLoad stay as they were.
                stopRefreshing();
            }
        });

    }


    private void startRefreshing() {
        // Turns the spinner on after 10 ms; a live view is required or this throws.
        getView().postDelayed(new Runnable() {
            @Override
            public void run() {
                refreshLayout.setRefreshing(true);
            }
        }, 10);
    }

    @Override
    public void onPositionChanged(int index) {
        // The int page is sent as text, e.g. index 3 becomes "3".
        loadPage(index + "");
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (!isVisibleToUser) {

            // Hiding cancels the pending request, unless it has already been cancelled.
            if (request != null) {
                if (!request.isCancelled()) {
                    request.cancel();
                }
            }
        } else {
            // Visible: loads page "1" only when the view is ready and the adapter exists with an
            // empty list.
            if (viewReady && adapter != null && adapter.posts != null && adapter.posts.size() == 0) {
                // Needs a live view; the spinner is turned on after 10 ms while the request starts
                // at once.
                getView().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        refreshLayout.setRefreshing(true);
                    }
                }, 10);
                loadPage("1");
            }
        }
    }
}
