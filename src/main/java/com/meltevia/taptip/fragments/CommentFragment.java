/*
 * Shows a post's comments in a list and pages in more as the user scrolls. The host passes the
 * post id and the first page through setPostId and setComments. onViewCreated builds a
 * CommentAdapter around that list. When the adapter binds the last row of a full page, it calls
 * loadComments, which fetches the next page through PostService and appends it. requestedPage is
 * the state these steps share, so each page is asked for once. Tapping a row's like icon toggles
 * its liked state on the server and locally; tapping a named author's avatar opens
 * FansInformationActivity.
 */
package com.meltevia.taptip.fragments;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.meltevia.taptip.R;
import com.meltevia.taptip.activities.FansInformationActivity;
import com.meltevia.taptip.domain.CommentItem;
import com.meltevia.taptip.service.ApiClient;
import com.meltevia.taptip.service.PostService;
import com.meltevia.taptip.util.ImageUtils;
import com.meltevia.taptip.util.LogUtils;
import com.meltevia.taptip.image.ImageHelper;

import java.util.ArrayList;
import java.util.List;

import org.xutils.view.annotation.ViewInject;
import org.xutils.x;

/**
 * tap的评论展示列表
 */
public class CommentFragment extends Fragment {

    /**
     * Filled by xUtils in onCreateView, so it is null until then and refers to the new view after
     * each recreation.
     */
    @ViewInject(R.id.tapCommentList) RecyclerView commentList;

    /**
     * Outlives the view but is dropped in onDetach; onViewCreated makes a new one only while this
     * is null.
     */
    CommentAdapter adapter;

    /**
     * Given to the adapter for like and unlike calls and sent with each page request. Set it
     * before the view is created, because the adapter copies it only when the adapter is made.
     */
    private String postId;

    /**
     * The first page as handed in. The adapter is given this same list object, so pages it appends
     * land here too, until onViewStateRestored swaps in a restored copy.
     */
    List<CommentItem> comments = new ArrayList<>();

    /**
     * The last comment page asked for. setComments brings page 1; each later page is asked for
     * once, so an empty page or a rebind while it loads asks for it no more.
     */
    private int requestedPage = 1;

    public CommentFragment() {
    }

    /**
     * Returns this so it can be chained with setComments when the fragment is built.
     */
    public CommentFragment setPostId(String postId) {
        this.postId = postId;
        return this;
    }


    /**
     * Replaces the list and rewinds paging so page 2 can be asked for again; if the adapter
     * already exists, it shows the new list at once.
     */
    public CommentFragment setComments(List<CommentItem> comments) {
        this.comments = comments;
        requestedPage = 1;
        if (adapter != null) {
            adapter.setComments(comments);
            adapter.notifyDataSetChanged();
        }
        return this;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View contentView = inflater.inflate(R.layout.fragment_tap_comment, container, false);
        x.view().inject(this, contentView);
        return contentView;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves the shown list only when it has rows; putParcelableArrayList needs the list to be
        // an ArrayList of Parcelable items.
        if (adapter != null && adapter.comments != null && adapter.comments.size() > 0) {
            outState.putParcelableArrayList("datas", (ArrayList) adapter.comments);
        }
    }

    @Override
    public void onViewStateRestored(@Nullable Bundle savedInstanceState) {
        // Runs after onViewCreated, so the saved rows replace the list the adapter was just given;
        // an absent key or an empty saved list keeps the list set in onViewCreated.
        super.onViewStateRestored(savedInstanceState);
        if (savedInstanceState != null && savedInstanceState.containsKey("datas")) {
            ArrayList<CommentItem> comments = savedInstanceState.getParcelableArrayList("datas");
            if (adapter != null && comments != null && comments.size() > 0) {
                adapter.setComments(comments);
            }
        }
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        // The adapter is built once per attach with the post id and this fragment, which it needs
        // in order to call loadComments; setFragment also takes the activity from it.
        super.onViewCreated(view, savedInstanceState); if (adapter == null) {
            adapter = new CommentAdapter(getActivity());
            adapter.setPostId(postId);
            adapter.setFragment(this);

            adapter.setComments(comments);
        }
        // A view recreated while the adapter lives gets the list set up again.
        commentList.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false));
        commentList.setAdapter(adapter);
    }

    /**
     * Appends the "data" array of a result on the UI thread; nothing happens when the adapter is
     * gone or there is no view.
     */
    private void onCommentsLoaded(final JSONObject result) {

        if (adapter == null || adapter.comments == null) {
            return;
        }

        if (getView() != null) {
            getView().post(new Runnable() {
                @Override
                public void run() {
                    adapter.appendFromJson(result.getJSONArray("data"));
                }
            });
        }
    }

    /**
     * With requestedPage at 2, a request for page 2 returns at once, while page 3 goes out and
     * moves requestedPage to 3 before any response, so later binds of the last row don't repeat
     * it.
     */
    private void loadComments(final int page) {
        if (page <= requestedPage) {
            return;
        }
        requestedPage = page;

        LogUtils.debug("加载更多: " + page);

        new PostService().loadComments(page, postId, new ApiClient.ResultCallback() {
            @Override
            public void onStart() {

            }

            @Override
            public void onSuccess(JSONObject result) {
                // A result without "data" appends nothing, and one that arrives after onDetach is
                // dropped because the adapter field is null then.
                if (result.containsKey("data") && adapter != null) {
                    List<CommentItem> list = JSON.parseArray(result.getJSONArray("data").toJSONString(), CommentItem.class);
                    adapter.appendComments(list);
                }
            }

            @Override
            public void onError(String msg) {
                // The page may be asked for again.
                requestedPage = page - 1;
            }
        });
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Pending page results are dropped from now on, and a later onViewCreated builds a fresh
        // adapter.
        this.adapter = null;
    }

    // 内部类Adapter
    static class CommentAdapter extends RecyclerView.Adapter {

        /**
         * Sent with each like and unlike request.
         */
        String postId;

        /**
         * Must be the CommentFragment that owns this adapter, since bindViewHolder casts it to ask
         * for more pages.
         */
        Fragment fragment = null;

        List<CommentItem> comments = new ArrayList<CommentItem>();

        /**
         * Context for inflating rows, loading images and opening the profile screen.
         */
        Activity activity;

        public CommentAdapter(Activity activity) {
            this.activity = activity;
        }

        public CommentAdapter(List<CommentItem> comments, Activity activity) {
            this.comments = comments;
            this.activity = activity;
        }

        public Fragment getFragment() {
            return fragment;
        }

        /**
         * Also takes the fragment's activity in place of the one given to the constructor; that
         * activity is null if the fragment isn't attached yet.
         */
        public void setFragment(Fragment fragment) {
            this.fragment = fragment;
            this.setActivity(fragment.getActivity());
        }

        public String getPostId() {
            return postId;
        }

        public void setPostId(String postId) {
            this.postId = postId;
        }

        public Activity getActivity() {
            return activity;
        }

        public void setActivity(Activity activity) {
            this.activity = activity;
        }

        /**
         * Keeps the caller's list object rather than a copy, so later appends change the caller's
         * list too.
         */
        public void setComments(List<CommentItem> comments) {
            this.comments = comments;
            notifyDataSetChanged();
        }

        /**
         * Ignores null and anything that isn't a JSONArray; fastjson converts each element to a
         * CommentItem, and the results are appended.
         */
        public void appendFromJson(Object dataObject) {
            if (dataObject == null || !(dataObject instanceof JSONArray)) {
                return;
            }
            JSONArray data = (JSONArray) dataObject;
            List<CommentItem> list = JSONArray.parseArray(data.toJSONString(), CommentItem.class);
            this.comments.addAll(list);
            notifyDataSetChanged();
        }

        /**
         * Starts a new list when none is set, so getItemCount's null case lasts only until the
         * first append.
         */
        public void appendComments(List<CommentItem> list) {
            if (this.comments == null) {
                this.comments = new ArrayList<>();
            }
            this.comments.addAll(list);
            notifyDataSetChanged();
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            bindViewHolder((CommentViewHolder) holder, position);
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return createCommentViewHolder(parent, viewType);
        }

        /**
         * The like listener is set once per holder. It therefore reads the row's current position
         * from the numbersView tag that bindViewHolder writes, rather than keeping a position that
         * holder reuse would make stale.
         */
        public CommentViewHolder createCommentViewHolder(ViewGroup parent, int viewType) {
            // 将布局文件转化为View
            final CommentViewHolder holder = new CommentViewHolder(LayoutInflater.from(activity)
                    .inflate(R.layout.layout_tap_item, parent, false));
            holder.goodView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(holder.numbersView.getTag() != null) {
                        int position = Integer.valueOf(holder.numbersView.getTag().toString());
                        // "1" means liked: the tap unlikes, sets "0" and lowers the count by one,
                        // e.g. "5" to "4". Any other value likes, sets "1" and raises the count.
                        // Only the changed row is redrawn.
                        if ("1".equals(comments.get(position).getIsGood())) {
                            new PostService().unlikeComment(getActivity().getApplicationContext(), postId, comments.get(position).getId());
                            comments.get(position).setIsGood("0");
                            comments.get(position).setGoodTimes((Integer.valueOf(comments.get(position).getGoodTimes()) - 1) + "");
                            notifyItemChanged(position);
                        } else {
                            new PostService().likeComment(getActivity().getApplicationContext(), postId, comments.get(position).getId());
                            comments.get(position).setIsGood("1");
                            comments.get(position).setGoodTimes((Integer.valueOf(comments.get(position).getGoodTimes()) + 1) +
                                    "");
                            notifyItemChanged(position);
                        }
                    }
                }
            });

            return holder;
        }

        public void bindViewHolder(CommentViewHolder holder, final int position) {

            // Binding the last row asks for the next page only when the list holds a whole number
            // of 20-row pages. With 40 comments it asks for page 3; with 45 it asks for nothing,
            // since a short page is the end. An empty list binds no rows, so it never asks.
            if (position == comments.size() - 1) {
                if (this.comments.size() % 20 == 0) {
                    ((CommentFragment) this.fragment).loadComments(this.comments.size() / 20 + 1);
                }
            }

            final CommentItem item = comments.get(position);
            // Read back by the like listener to find this row.
            holder.numbersView.setTag(position);
            // A post order of "0" marks the thread starter and gets the 楼主 label; other rows show
            // their floor number, e.g. "3 楼".
            if ("0".equals(item.getPostOrder())) {
                // 楼主
                holder.fromView.setText("来自 " + item.getHomeProvinceOrSchool() + " | " +
                        "楼主");
            } else {
                holder.fromView.setText("来自 " + item.getHomeProvinceOrSchool() + " | " +
                        item.getPostOrder() + " 楼");
            }

            holder.contentView.setText(item.getContent());
            // 根据holder，设置评论的标签数字
            holder.numbersView.setText(item.getGoodTimes());
            if ("1".equals(item.getIsGood())) {
                holder.goodView.setBackgroundResource(R.drawable.nice_hover);
            } else {
                holder.goodView.setBackgroundResource(R.drawable.nice);
            }

            // The anonymity flag is the string "true"; anonymous rows show a fixed name and icon
            // and no profile link.
            if ("true".equals(item.getIsAnonymous())) {
                holder.nameView.setText("匿名用户");
                ImageUtils.loadCircleImage(R.drawable.icon_anoy, this.activity, true, holder.iconView);
                // 复用的holder可能还带着上一个用户的点击事件
                holder.iconView.setOnClickListener(null);
            } else {
                holder.nameView.setText(item.getNickName());
                ImageHelper.loadAvatar(item.getAvatar(), activity, holder.iconView);

                // The listener is replaced on every bind, so a tap opens the profile of the user
                // bound to this holder last.
                holder.iconView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent=new Intent(activity ,FansInformationActivity.class);
                        intent.putExtra("userId", ""+item.getUserId());
                        activity.startActivity(intent);
                    }
                });

            }

            // Sex "1" shows the man icon; any other value, null included, shows the woman icon.
            if ("1".equals(item.getSex())) {
                ImageUtils.loadImage(R.drawable.man, holder.contentView.getContext(), holder.sexView);
            } else {
                ImageUtils.loadImage(R.drawable.woman, holder.contentView.getContext(), holder.sexView);
            }
        }

        @Override
        public int getItemCount() {
            return comments == null ? 0 : comments.size();
        }
    }

    /**
     * 内部类CommentViewHolder
     * 主要是关联item的view和内部类
     */
    static class CommentViewHolder extends RecyclerView.ViewHolder {
        TextView nameView;
        TextView numbersView;
        TextView contentView;
        ImageView goodView;
        ImageView iconView;
        ImageView sexView;
        TextView fromView;
        /**
         * Looks each view up once per inflated row, so binds need no lookups; an id missing from
         * layout_tap_item leaves its field null.
         */
        public CommentViewHolder(View itemView) {
            super(itemView);
            fromView = (TextView) itemView.findViewById(R.id.itemFrom);
            nameView = (TextView) itemView.findViewById(R.id.itemName1);
            contentView = (TextView) itemView.findViewById(R.id.itemContent);
            numbersView = (TextView) itemView.findViewById(R.id.itemNumbers);
            goodView = (ImageView) itemView.findViewById(R.id.ivIsGood);
            iconView = (ImageView) itemView.findViewById(R.id.itemIcon);
            sexView = (ImageView) itemView.findViewById(R.id.itemSex);
        }
    }
}
