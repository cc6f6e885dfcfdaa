/*
 * Shows a scrolling list of posts with pull-to-refresh, loaded page by page through
 * PostService.loadSentPosts. Each reply goes through handleResponse, which either replaces the
 * whole list or appends to it, depending on the refreshRequested flag. A pull-to-refresh sets that
 * flag, and a reply or an error clears it. When the page becomes hidden, the latest request is
 * cancelled. When it becomes visible with an empty list, a worker thread turns on the spinner and
 * loads page 0. Page changes reported through onPositionChanged load and append the given page.
 */
package com.meltevia.taptip.fragments;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.meltevia.taptip.R;
import com.meltevia.taptip.adapter.PostAdapter3;
import com.meltevia.taptip.domain.Post;
import com.meltevia.taptip.service.ApiClient;
import com.meltevia.taptip.service.PostService;
import com.meltevia.taptip.util.ScreenUtils;
import com.meltevia.taptip.v2.fragments.ViewReadyFragment;
import com.meltevia.taptip.views.DividerItemDecoration;

import org.xutils.common.Callback;
import org.xutils.view.annotation.ViewInject;
import org.xutils.x;

public class DiscoverSubFragment extends ViewReadyFragment {

    /**
     * Set only by pull-to-refresh, so that the next reply replaces the list instead of extending
     * it. It is cleared when that reply is applied or the request fails, so later page loads
     * append again.
     */
    private boolean refreshRequested = false;

    @ViewInject(R.id.refreshLayout)
    SwipeRefreshLayout refreshLayout;
    @ViewInject(R.id.hotList)
    RecyclerView hotList;
    PostAdapter3 adapter;
    /**
     * Holds only the most recent request; each load overwrites it, so only that one can be
     * cancelled when the page is hidden.
     */
    Callback.Cancelable pendingRequest;
    private boolean hasLoaded = false;
    private int dividerHeight;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The divider is 1.4% of the screen width, with the fraction cut off by the cast; on a
        // 1080 px wide screen that is 15.12, so 15 px. It must be set before initList builds the
        // decoration.
        dividerHeight = (int) (0.014f * ScreenUtils.getScreenWidth(getActivity()));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_dis_sub_item, container, false);
        // Fills the @ViewInject fields refreshLayout and hotList from the new view; initList needs
        // both, so this must run first.
        x.view().inject(this, view);
        return view;
    }




    private void handleResponse(final JSONObject response) {
        // A reply that comes after the view is gone has nowhere to show.
        if (getView() == null) {
            return;
        }
        // This runnable is queued first but has a 100 ms delay, so it runs after the undelayed
        // list update posted below. The spinner is stopped and the adapter notified once the new
        // rows are in.
        getView().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (refreshLayout != null && refreshLayout.isRefreshing()) {
                    refreshLayout.setRefreshing(false);
                }
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }, 100);

        // A reply without "data" leaves the list as it was; only the spinner is stopped.
        if (response.containsKey("data")) {
            final JSONArray array = response.getJSONArray("data");
            getView().post(new Runnable() {
                @Override
                public void run() {
                    // A second, later spinner stop, 500 ms after the list update.
                    refreshLayout.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (refreshLayout.isRefreshing()) {
                                refreshLayout.setRefreshing(false);
                            }
                        }
                    }, 500);

                    // A refresh replaces the rows and consumes the flag; any other reply appends
                    // to the rows already shown.
                    if (refreshRequested) {
                        refreshRequested = false;
                        adapter.setPostsFromJson(array);
                    } else {
                        adapter.appendPosts(array);
                    }
                }
            });
        }
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initList();
        // Passing true runs the first load. At this point the view exists and the adapter has just
        // been set, so an empty list triggers page 0.
        setUserVisibleHint(true);
    }

    private void initList() {
        // The adapter outlives the view; a recreated view gets the list set up again.
        if(adapter==null){
            adapter = new PostAdapter3(DiscoverSubFragment.this);
            // Deleting a post asks for confirmation first. The row at the captured position is
            // removed only after the server reports success; an error leaves the list untouched.
            adapter.setClickListener(new PostAdapter3.PostClickListener() {
                @Override
                public void onDeleteClick(final Post post, final int position) {
                    // 删帖
                    new AlertDialog.Builder(getContext())
                            .setTitle("")
                            .setPositiveButton("", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {

                                    PostService postService = new PostService();
                                    postService.removePost(post.getId(), new ApiClient.ResultCallback() {
                                        @Override
                                        public void onStart() {

                                        }

                                        @Override
                                        public void onSuccess(JSONObject response) {
                                            adapter.removeItem(position);
                                        }

                                        @Override
                                        public void onError(String msg) {

                                        }
                                    });
                                }
                            })
                            .setNegativeButton("", null).show();

                }
            });
        }
        // hotList is a fresh view each time initList runs, so it gets exactly one layout manager
        // and one divider decoration.
        hotList.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false));
        hotList.addItemDecoration(new DividerItemDecoration(getActivity(), DividerItemDecoration.VERTICAL,
                dividerHeight, 0xffe0e0e0));
        hotList.setAdapter(adapter);

        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // The flag must be set before the request starts, so that handleResponse replaces
                // the list with page 0.
                refreshRequested = true;
                loadPosts(0);
            }
        });
    }

    /**
     * Uses the activity's application context, so it needs the fragment to be attached when
     * called.
     */
    private void loadPosts(int page) {

        PostService postService = new PostService();


        pendingRequest = postService.loadSentPosts(page, getActivity().getApplicationContext(), new ApiClient.ResultCallback() {
            @Override
            public void onStart() {

            }

            @Override
            public void onSuccess(JSONObject response) {
                handleResponse(response);
            }

            @Override
            public void onError(String msg) {
                // A failed refresh must not leave the flag set, or the next page load would wipe
                // the list instead of appending.
                refreshRequested = false;
                refreshLayout.setRefreshing(false);
            }
        });
    }

    /**
     * Same as loadPosts, but it takes the context from x.app(), so it does not depend on the
     * fragment's activity. This lets the worker thread in setUserVisibleHint call it.
     */
    public void loadPostsGlobal(int page) {

        PostService postService = new PostService();


        pendingRequest = postService.loadSentPosts(page, x.app().getApplicationContext(), new ApiClient.ResultCallback() {
            @Override
            public void onStart() {

            }

            @Override
            public void onSuccess(JSONObject response) {
                handleResponse(response);
            }

            @Override
            public void onError(String msg) {
                refreshRequested = false;
                refreshLayout.setRefreshing(false);
            }
        });
    }



    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (!isVisibleToUser) {
            // Cancels the latest request only if there is one and it is not already cancelled.
            if( pendingRequest!=null&&!pendingRequest.isCancelled()){
                pendingRequest.cancel();
            }
        } else if (isVisibleToUser && getView() != null && adapter != null && adapter.posts != null
                && adapter.posts.size() == 0) {
            // The list and the view are read here, on the main thread; the thread only waits and
            // then loads through the application context.
            final View view = getView();
            // The spinner is turned on through the view's handler after 10 ms, and the thread
            // waits 500 ms before requesting page 0. refreshRequested is false here, so the reply
            // is appended to the empty list.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    view.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            refreshLayout.setRefreshing(true);
                        }
                    }, 10);
                    try {
                        Thread.sleep(500);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    loadPostsGlobal(0);
                }
            }).start();

        }
    }

    @Override
    public void onPositionChanged(int position) {
        // The position is used directly as the page number, and the results are appended.
        loadPosts(position);
    }
}
