package com.meltevia.taptip.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.OrientationHelper;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.meltevia.taptip.R;
import com.meltevia.taptip.activities.LoginActivity;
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
 * 首页tab
 */
public class IndexTabFragment extends ViewReadyFragment {

    @ViewInject(R.id.refreshLayout)
    SwipeRefreshLayout refreshLayout;

    @ViewInject(R.id.postList)
    RecyclerView postList;

    Bundle savedState;

    PostAdapter3 adapter;

    Callback.Cancelable request;

    private String tabId;
    private int itemSpacing;

    private boolean refreshing = false;

    public IndexTabFragment(String tabId) {
        this.tabId = tabId;
    }

    // For the FragmentManager, which re-creates the tab (tabId from the saved state) after a restart.
    public IndexTabFragment() {
    }

    public SwipeRefreshLayout getRefreshLayout() {
        return refreshLayout;
    }

    public String getTabId() {
        return tabId;
    }

    public void setTabId(String tabId) {
        this.tabId = tabId;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        savedState = savedInstanceState;
        if (savedInstanceState != null) tabId = savedInstanceState.getString("tabId");
        itemSpacing = (int)(ScreenUtils.getScreenWidth(getActivity()) * 0.014f);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_index_tab, container, false);
        x.view().inject(this, view);
        setupList();
        return view;
    }


    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setUserVisibleHint(true);

    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

    }

    private void setupList() {
        if(adapter == null || postList.getAdapter() == null) {
            adapter = new PostAdapter3(this);
            postList.setLayoutManager(new LinearLayoutManager(getActivity(), OrientationHelper.VERTICAL, false));
            postList.addItemDecoration(new DividerItemDecoration(getActivity(), OrientationHelper.VERTICAL, itemSpacing, 0xffe0e0e0));
            postList.setAdapter(adapter);
        }

        refreshLayout.post(new Runnable() {
            @Override
            public void run() {
                refreshLayout.setRefreshing(true);
                refreshing = true;
                fetchFirstPage();
            }
        });
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                refreshLayout.post(new Runnable() {
                    @Override
                    public void run() {
                        refreshLayout.setRefreshing(true);
                        refreshing = true;
                        fetchFirstPage();
                    }
                });
            }
        });

    }

    private void fetchFirstPage() {
        request = new PostService().loadPostsByType(tabId, 1, getActivity().getApplicationContext(), new ApiClient.ResultCallback() {
            @Override
            public void onStart() {}

            @Override
            public void onSuccess(JSONObject response) {
                String status = response.getString("status");
                if("USER_INVALID".equals(status)) {
                    Intent intent = new Intent(x.app().getApplicationContext(), LoginActivity.class);
                    //下面两行代码是在非Activity中跳转Activity所必需的
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK |Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    x.app().startActivity(intent);

                }
                handleResponse(response);
            }

            @Override
            public void onError(String error) {
                stopRefreshing();
            }
        });
    }

    private void handleResponse(JSONObject json) {
        stopRefreshing();

        if(json.containsKey("data")) {
            final JSONArray datas = json.getJSONArray("data");

            refreshLayout.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if(refreshing) {
                        refreshing = false;
                        adapter.setPostsFromJson(datas);
                    } else {
                        adapter.appendPosts(datas);
                    }
                }
            }, 200);

        }
    }

    /**
     * 停止刷新
     */
    private void stopRefreshing() {
        refreshLayout.post(new Runnable() {
            @Override
            public void run() {
                if(refreshLayout != null && refreshLayout.isRefreshing()) {
                    refreshLayout.setRefreshing(false);
                }
                if(adapter != null) {
                    adapter.stopLoading();
                }
            }
        });
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("tabId", tabId);
        if(adapter != null && adapter.posts != null && adapter.posts.size() > 0) {
            outState.putParcelableArrayList("datas", (ArrayList) adapter.posts);
        }
    }

    @Override
    public void onViewStateRestored(@Nullable Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);

        if(savedInstanceState != null && savedInstanceState.containsKey("datas")) {
            adapter.replacePosts(savedInstanceState.getParcelableArrayList("datas"));
            savedInstanceState.clear();
        }
    }

    @Override
    public void onPositionChanged(int position) {
        request = new PostService().loadPostsByType(tabId, position, getActivity().getApplicationContext(), new ApiClient.ResultCallback() {
            @Override
            public void onStart() {}

            @Override
            public void onSuccess(JSONObject response) {
                handleResponse(response);
            }

            @Override
            public void onError(String error) {
                stopRefreshing();
            }
        });
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
    }


}
