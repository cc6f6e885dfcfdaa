/*
 * Shows posts from followed users in a pull-to-refresh list. initView sets up the list, turns the
 * spinner on and loads page "1" of 20 posts. A swipe reloads that page, and PostAdapter calls
 * onLoadMore to fetch further pages. Each response goes through ApiHelper.handleResult. On
 * success, the first page replaces the adapter's items and later pages are appended; a failure or
 * error leaves the list unchanged. stopRefresh ends the spinner whether the request succeeds or
 * fails.
 */
package com.meltevia.taptip.fragments;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.meltevia.taptip.R;
import com.meltevia.taptip.util.LogUtils;
import com.meltevia.taptip.util.ScreenUtils;
import com.meltevia.taptip.v2.api.ApiHelper;
import com.meltevia.taptip.v2.api2.PostApi;
import com.meltevia.taptip.v2.domain.PostEntity;
import com.meltevia.taptip.v2.post.PostAdapter;
import com.meltevia.taptip.views.DividerItemDecoration;

import rx.Subscriber;

import java.util.List;

import org.xutils.view.annotation.ViewInject;
import org.xutils.x;

public class ZoneFragment extends Fragment implements PostAdapter.LoadMoreListener {

    @ViewInject(R.id.refreshLayout) private SwipeRefreshLayout refreshLayout;
    @ViewInject(R.id.friendPostList) private RecyclerView postList;

    private PostAdapter postAdapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View contentView = inflater.inflate(R.layout.fragment_zone, container, false);
        x.view().inject(this, contentView);
        return contentView;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initView();
    }

    private void initView() {

        // A new adapter each time the view is created, with this fragment as its load-more
        // listener.
        postAdapter = new PostAdapter(this);

        // Shown at once, since loadPosts starts before the first frame; stopRefresh clears it.
        refreshLayout.setRefreshing(true);

        postList.setAdapter(postAdapter);
        postList.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false));
        // Divider inset of 1.4% of screen width, rounded down: a 1080 px wide screen gives 15 px.
        int padding = (int) (ScreenUtils.getScreenWidth(getActivity()) * 0.014f);
        postList.addItemDecoration(new DividerItemDecoration(getActivity(), DividerItemDecoration.VERTICAL, padding, 0xffe0e0e0));


        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                loadPosts();
            }
        });
        loadPosts();
    }

    private void loadPosts() {

        // Both the page and the page size are passed as strings: page "1", 20 posts.
        PostApi.fetchFollowingPosts("1", "20", new Subscriber() {
            @Override
            public void onNext(Object result) {
                handleResponse((PostEntity) result);
            }

            @Override
            public void onCompleted() {
                stopRefresh();
            }

            @Override
            public void onError(Throwable e) {
                stopRefresh();
            }

            public void handleResponse(final PostEntity entity) {

                // The spinner stops as soon as a result arrives, before it is checked; onCompleted
                // and onError stop it too.
                stopRefresh();

                ApiHelper.handleResult(entity, new ApiHelper.ResultCallback() {
                    @Override
                    public void onFailure(String message) {
                    }

                    @Override
                    public void onSuccess() {
                        List<PostEntity.DataBean> posts = entity.getData();
                        LogUtils.debug(posts.toString());
                        // Replaces every shown item, so a swipe refresh drops any pages loaded
                        // earlier.
                        postAdapter.setItems(posts);
                    }

                    @Override
                    public void onError(String message) {
                    }
                });
            }
        });
    }

    @Override
    public void onLoadMore(int position, int total) {

        PostApi.fetchFollowingPosts("" + position, "20", new Subscriber() {
            @Override
            public void onNext(Object result) {
                handleResponse((PostEntity) result);
            }

            @Override
            public void onCompleted() {
                stopRefresh();
            }

            @Override
            public void onError(Throwable e) {
                stopRefresh();
            }

            public void handleResponse(final PostEntity entity) {

                stopRefresh();

                // Also clears the spinner directly, on top of the posted stop.
                refreshLayout.setRefreshing(false);

                ApiHelper.handleResult(entity, new ApiHelper.ResultCallback() {
                    @Override
                    public void onFailure(String message) {
                    }

                    @Override
                    public void onSuccess() {
                        List<PostEntity.DataBean> posts = entity.getData();
                        LogUtils.debug(posts.toString());
                        // Appends after the existing items, unlike the first page, which replaces
                        // them.
                        postAdapter.addItems(posts);
                    }

                    @Override
                    public void onError(String message) {
                    }
                });
            }
        });
    }

    /**
     * Posted so it runs on the UI thread after pending work; the isRefreshing check makes the
     * repeated calls from handleResponse, onCompleted and onError do nothing once the spinner is
     * off.
     */
    private void stopRefresh() {
        refreshLayout.post(new Runnable() {
            @Override
            public void run() {
                if (refreshLayout != null && refreshLayout.isRefreshing()) {
                    refreshLayout.setRefreshing(false);
                }
            }
        });
    }
}
