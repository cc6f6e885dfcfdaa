/*
 * Pull-to-refresh post list backed by PostService.loadHotPosts with int pages. A refresh loads
 * page 1 on a new thread and replaces the list, onPositionChanged loads further pages that append,
 * and becoming visible with an empty list loads page 1. onSaveInstanceState and
 * onViewStateRestored carry the adapter's posts across recreation under the "datas" key. Hiding
 * cancels the latest request, and a failed load clears replaceOnLoad.
 */
package com.meltevia.taptip.fragments;

import android.os.Bundle;
import android.os.Parcelable;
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

import java.util.ArrayList;

import org.xutils.common.Callback;
import org.xutils.view.annotation.ViewInject;
import org.xutils.x;

/**
 * Hot-posts list with the hot badge off. Pages are ints, a refresh loads page 1, and posts survive
 * instance-state saving.
 */
public class PagedListFragment extends ViewReadyFragment {
    @ViewInject(R.id.refreshLayout)
    SwipeRefreshLayout refreshLayout;
    @ViewInject(R.id.hotList)
    RecyclerView hotList;
    PostAdapter3 adapter;
    private int listPadding;
    Bundle savedState;
    /**
     * Holds only the latest loadPage request, which is the one setUserVisibleHint(false) cancels.
     */
    Callback.Cancelable request;
    /**
     * Set by pull-to-refresh; cleared when data is applied or when a load fails.
     */
    private boolean replaceOnLoad;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        savedState = savedInstanceState;
        // Screen width times 0.014, truncated; for example, 720 px gives 10.08, so 10 px of
        // divider padding.
        listPadding = (int) (ScreenUtils.getScreenWidth(getActivity()) * 0.014f);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_dis_sub_item, container, false);
        x.view().inject(this, view);
        return view;
    }

    /**
     * The spinner stop and adapter stopLoading are posted for every response, even one without
     * "data". A reply that comes after the view is gone has nowhere to show.
     */
    private void onDataLoaded(JSONObject result) {
        if (getView() == null) {
            return;
        }
        // The spinner stop is posted before the data is even looked at, so it runs for every
        // successful reply.
        getView().post(new Runnable() {
            @Override
            public void run() {
                if (refreshLayout.isRefreshing()) {
                    refreshLayout.setRefreshing(false);
                }
                if (adapter != null) {
                    adapter.stopLoading();
                }
            }
        });

        if (result.containsKey("data")) {

            final JSONArray data = result.getJSONArray("data");
            getView().post(new Runnable() {
                @Override
                public void run() {
                    // A second stop runs 500 ms later, turning the spinner off again if it was
                    // switched on after the first stop.
                    refreshLayout.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (refreshLayout.isRefreshing()) {
                                refreshLayout.setRefreshing(false);
                            }
                        }
                    }, 500);

                    // Only the first data after a refresh replaces the list; every other reply
                    // appends.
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

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setupList();
        // Runs the visible branch once the list is set up, so an empty list loads page 1 if
        // viewReady is already set.
        setUserVisibleHint(true);
    }

    private void setupList() {
        // The adapter outlives the view; a recreated view gets the list set up again.
        if (adapter == null) {
            adapter = new PostAdapter3(this);
            // The hot badge is turned off once when the adapter is made; a reused adapter keeps
            // that setting.
            adapter.setShowHot(false);
        }
        hotList.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false));
        hotList.addItemDecoration(new DividerItemDecoration(getActivity(), DividerItemDecoration.VERTICAL, listPadding, 0xffe0e0e0));
        hotList.setAdapter(adapter);

        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                replaceOnLoad = true;
                // The request for page 1 is made from a new thread; its result is still applied
                // through getView().post in onDataLoaded.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        loadPage(1);
                    }
                }).start();

            }
        });
    }


    public void loadPage(int position) {
        PostService postService = new PostService();
        // Each call overwrites request, so only the newest load can be cancelled by hiding.
        request = postService.loadHotPosts(position, new ApiClient.ResultCallback() {
            @Override
            public void onStart() {

            }

            @Override
            public void onSuccess(JSONObject result) {
                onDataLoaded(result);
            }

            @Override
            public void onError(String message) {
                // Clearing the flag keeps a failed refresh from making the next page load replace
                // the list. Here the spinner and loading state are changed directly, without
                // posting to the view.
                replaceOnLoad = false;
                refreshLayout.setRefreshing(false);
                adapter.stopLoading();
            }
        });
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saved only when there are posts; the cast needs adapter.posts to be an ArrayList of
        // Parcelable items, or a ClassCastException is thrown.
        if (adapter != null && adapter.posts != null && adapter.posts.size() > 0) {
            outState.putParcelableArrayList("datas", (ArrayList<? extends Parcelable>) adapter.posts);
        }

    }

    @Override
    public void onViewStateRestored(@Nullable Bundle savedInstanceState) {
        // This runs after onViewCreated, so setupList has already created the adapter used below.
        super.onViewStateRestored(savedInstanceState);
        if (savedInstanceState != null) {
            if (savedInstanceState.containsKey("datas")) {
                adapter.replacePosts(savedInstanceState.getParcelableArrayList("datas"));
                // Clearing removes "datas" from this bundle, so the same bundle cannot restore the
                // posts a second time.
                savedInstanceState.clear();
            }
        }
    }

    @Override
    public void onPositionChanged(int page) {
        loadPage(page);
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
            // Visible: loads page 1 only when the view is ready and the adapter exists with an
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
                loadPage(1);
            }
        }
    }
}
