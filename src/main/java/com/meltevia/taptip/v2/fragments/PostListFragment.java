/*
 * Shows a swipe-to-refresh list of the newest posts, fetched through PostApi in pages of 20. Once
 * the view exists, initList sets up the RecyclerView with a FeedAdapter and a divider, then loads
 * page 0. Each reply goes through showPosts, which queues its UI work on the view. A
 * pull-to-refresh reply replaces the adapter data, while any other reply is appended. The
 * adapter's entity is saved in the instance state when it holds posts, and put back when the view
 * state is restored.
 */
package com.meltevia.taptip.v2.fragments;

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
import com.meltevia.taptip.util.ScreenUtils;
import com.meltevia.taptip.v2.api2.PostApi;
import com.meltevia.taptip.v2.domain.PostEntity;
import com.meltevia.taptip.v2.post.FeedAdapter;
import com.meltevia.taptip.views.DividerItemDecoration;

import callback.RequestCallback;

import org.xutils.view.annotation.ViewInject;
import org.xutils.x;

public class PostListFragment extends Fragment {

    @ViewInject(R.id.refreshLayout)
    SwipeRefreshLayout refreshLayout;

    @ViewInject(R.id.postList)
    RecyclerView postList;

    FeedAdapter adapter;

    Bundle savedState;

    private int dividerHeight;

    /**
     * True while a pull-to-refresh load is pending. The refresh listener sets it, and a shown
     * reply or an error clears it; showPosts uses it to choose replace over append.
     */
    private boolean refreshing = false;

    public SwipeRefreshLayout getRefreshLayout() {
        return refreshLayout;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        savedState = savedInstanceState;

        // The divider is 1.4% of the screen width; a screen 1080 px wide gives (int) 15.12 = 15
        // px.
        dividerHeight = (int) (ScreenUtils.getScreenWidth(getActivity()) * 0.014f);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_index, container, false);
        x.view().inject(this, view);
        return view;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        initList();
    }

    private void initList(){
        // A recreated view has a fresh RecyclerView with no adapter, so it gets a new adapter,
        // layout manager and divider; an intact list keeps its setup and gets no second divider.
        if(adapter == null || postList.getAdapter() == null){
            adapter = new FeedAdapter(this);
            postList.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false));

            postList.addItemDecoration(new DividerItemDecoration(getActivity(), DividerItemDecoration.VERTICAL, dividerHeight, 0xffe0e0e0));

            postList.setAdapter(adapter);
        }

        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                //刷新
                refreshing = true;
                refresh();
            }
        });
        // The adapter is always set by this point, so each view creation starts a load of page 0.
        if(adapter != null) {
            refresh();
        }
    }

    private void refresh(){
        loadPosts(0);
    }

    private void showPosts(final PostEntity entity) {
        // A reply that comes after the view is gone has nowhere to show.
        if (getView() == null) {
            return;
        }
        clearAdapter();
        // Posted to the same view after the clear that clearAdapter queued, so it runs after that
        // reset.
        getView().post(new Runnable() {
            @Override
            public void run() {

                //延时200毫秒关闭刷新效果
                refreshLayout.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (refreshLayout.isRefreshing())
                            refreshLayout.setRefreshing(false);
                    }
                }, 200);

                //添加数据
                if (refreshing) {
                    refreshing = false;
                    adapter.setEntity(entity);
                } else {
                    adapter.appendEntity(entity);
                }

            }
        });
    }

    private void clearAdapter() {
        getView().post(new Runnable() {
            @Override
            public void run() {
                if (adapter != null)
                    adapter.setEntity(new PostEntity());
            }
        });
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Only a list holding at least one post is saved, under the key "datas".
        if (adapter != null && adapter.entity != null && adapter.entity.getData().size() > 0) {
            outState.putParcelable("datas", adapter.entity);
        }
    }

    @Override
    public void onViewStateRestored(@Nullable Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);

        if (savedInstanceState != null && savedInstanceState.containsKey("datas")) {
            adapter.setEntity((PostEntity) savedInstanceState.getParcelable("datas"));
            // Empties the bundle after use so the same saved posts are not applied again from it.
            savedInstanceState.clear();//截断
        }
    }

    public void loadPosts(final int page){
        // Sends the type POSTS_NEW, empty strings for the other text arguments, the page number as
        // text and a page size of "20".
        PostApi.fetchPosts("POSTS_NEW", "", page + "", "20", "", new RequestCallback() {
            @Override
            public void onSuccess(Object response) {
                handleResponse((PostEntity) response);
            }

            @Override
            public void onError(Throwable e) {
                // Nothing is shown on error; the flag and the spinner are reset so the next pull
                // starts over.
                refreshing = false;
                refreshLayout.setRefreshing(false);
            }

            @Override
            public void onFinished() {

            }

            public void handleResponse(PostEntity response) {
                showPosts(response);
            }
        });
    }
}
