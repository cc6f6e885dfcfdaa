/*
 * Shows a pull-to-refresh list of users for the user id in the launching intent, picking the fans
 * or the following request by the intent's "title" extra. onCreate connects the RecyclerView to
 * FansAdapter and calls loadList, and each refresh gesture calls it again. Every successful reply
 * replaces the adapter's whole list. The adapter stores each row's position and item as view tags
 * during binding. Its click handlers read those tags back to toggle following on the server or to
 * open a profile screen for the tapped row.
 */
package com.meltevia.taptip.v2.actvities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.meltevia.taptip.R;
import com.meltevia.taptip.activities.FansInformationActivity;
import com.meltevia.taptip.domain.AttentionItem;
import com.meltevia.taptip.image.ImageHelper;
import com.meltevia.taptip.v2.api2.UserApi;
import com.meltevia.taptip.v2.domain.BaseResponseEntity;
import com.meltevia.taptip.v2.domain.FansListEntity;
import com.meltevia.taptip.views.DividerItemDecoration;

import callback.RequestCallback;

import java.util.ArrayList;
import java.util.List;

import org.xutils.view.annotation.ViewInject;
import org.xutils.x;

public class AttentionListActivity extends BaseActivity {
    @ViewInject(R.id.attentionList)
    RecyclerView attentionList;
    @ViewInject(R.id.refreshLayout)
    SwipeRefreshLayout refreshLayout;

    FansAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_attention_list);
        x.view().inject(this);
        // The same extra is both the header text and the key loadList switches on, so only a title
        // matching one of its two case labels ever loads data.
        final String title = getIntent().getStringExtra("title");
        adapter =  new FansAdapter(this);
        this.attentionList.
                setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
        this.attentionList.setAdapter(adapter);
        // The last argument is an ARGB colour literal for the divider drawn between rows.
        this.attentionList.addItemDecoration(new DividerItemDecoration(this,
                DividerItemDecoration.VERTICAL, 10, 0xffe0e0e0));
        // A refresh reruns the request for the same title; the result replaces the list instead of
        // being added to it.
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                loadList(title);
            }
        });
        ((TextView)findViewById(R.id.titleText)).setText(title);
        loadList(title);
    }

    private void loadList(String title){
        // Only "全部粉丝" and "全部关注" start a request; any other title leaves the adapter empty and the
        // spinner off.
        switch (title){
            case "全部粉丝":
                showRefreshing();
                // The callback is untyped, so onSuccess casts the result to FansListEntity before
                // passing it on.
                new UserApi().fetchFans(getIntent().getStringExtra("userId"), new RequestCallback() {
                    @Override
                    public void onSuccess(Object result) {
                        onFansLoaded((FansListEntity) result);
                    }

                    @Override
                    public void onFinished() {

                    }

                    @Override
                    public void onError(Throwable cause) {
                        // On a transport error the exception message is shown and the spinner
                        // stopped; the rows already on screen stay as they were.
                        showToast(cause.getMessage());
                        refreshLayout.setRefreshing(false);
                    }

                    public void onFansLoaded(FansListEntity response){
                        refreshLayout.setRefreshing(false);
                        // If getData returns null, setItems ignores it and the previous rows
                        // remain.
                        adapter.setItems(response.getData());
                    }
                });
                return;
            case "全部关注":
                // Following is fetched through the static UserApi call and handled the same way as
                // the fans branch.
                UserApi.fetchFollowing(getIntent().getStringExtra("userId"), new RequestCallback() {
                    @Override
                    public void onSuccess(Object result) {
                        onFansLoaded((FansListEntity) result);
                    }

                    @Override
                    public void onFinished() {

                    }

                    @Override
                    public void onError(Throwable cause) {
                        showToast(cause.getMessage());
                        refreshLayout.setRefreshing(false);
                    }

                    public void onFansLoaded(FansListEntity response){
                        refreshLayout.setRefreshing(false);
                        adapter.setItems(response.getData());
                    }
                });
                return;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    private void showRefreshing(){
        // The spinner is switched on through a 10 ms delayed post to the layout's message queue,
        // not directly during onCreate.
        refreshLayout.postDelayed(new Runnable() {
            @Override
            public void run() {
                refreshLayout.setRefreshing(true);
            }
        }, 10);
    }

    /**
     * Looks up the row's child views once per inflated row, so rebinding only sets their contents.
     */
    static class FansViewHolder extends RecyclerView.ViewHolder{
        ImageView avatarView;
        TextView nameView;
        TextView homeView;
        TextView schoolView;
        Button followButton;
        public FansViewHolder(View itemView) {
            super(itemView);
            this.avatarView = (ImageView) itemView.findViewById(R.id.ivFansIcon);
            this.nameView = (TextView) itemView.findViewById(R.id.tvFansName);
            this.homeView = (TextView) itemView.findViewById(R.id.tvFansHome);
            this.schoolView = (TextView) itemView.findViewById(R.id.tvSchool);
            this.followButton = (Button) itemView.findViewById(R.id.fansBtnAttention);
        }
    }

    /**
     * Keeps the rows and the context used for avatar loading; rows are bound from items by
     * position.
     */
    static class FansAdapter extends RecyclerView.Adapter<FansViewHolder>{
        /**
         * The list starts empty, so getItemCount returns 0 until the first reply. setItems keeps
         * the caller's list itself and does not copy it.
         */
        List<AttentionItem> items = new ArrayList<>();

        private Context context;

        public FansAdapter(){}
        public FansAdapter(Context context){
            this.context = context;
        }
        public void setItems(List<AttentionItem> items){
            // A null list is skipped, so no redraw happens and the old rows stay.
            if (items != null){
                this.items = items;
                notifyDataSetChanged();
            }
        }

        @Override
        public FansViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return createFansHolder(parent, viewType);
        }

        public FansViewHolder createFansHolder(final ViewGroup parent, int viewType) {
            final View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_fans_item, parent, false);
            final FansViewHolder holder = new FansViewHolder(view);
            // One listener per holder serves every rebind. It reads the current item from the
            // button's tag at click time instead of capturing one here, because the holder may
            // later show another position.
            holder.followButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    final AttentionItem tag = (AttentionItem) v.getTag();
                    // The request follows the item's current flag: a followed user gets an
                    // unfollow call, otherwise a follow call, with the numeric id sent as a
                    // string.
                    if (tag.isIsFollow()){
                        UserApi.unfollowUser(tag.getId() + "", new RequestCallback<BaseResponseEntity>() {
                            @Override
                            public void onSuccess(BaseResponseEntity result) {
                                onResponse(result);
                            }

                            @Override
                            public void onFinished() {

                            }

                            @Override
                            public void onError(Throwable cause) {

                            }

                            public void onResponse(BaseResponseEntity response){
                                // The flag is flipped on the same AttentionItem object held in
                                // items, then the row at the position kept in itemView's tag is
                                // rebound. That redraws the button text and background from the
                                // new flag.
                                tag.setIsFollow(false);
                                notifyItemChanged(Integer.valueOf(holder.itemView.getTag()
                                        .toString()));
                            }
                        });
                    } else {
                        UserApi.followUser(tag.getId() + "", new RequestCallback<BaseResponseEntity>() {
                            @Override
                            public void onSuccess(BaseResponseEntity result) {
                                onResponse(result);
                            }

                            @Override
                            public void onFinished() {

                            }

                            @Override
                            public void onError(Throwable cause) {

                            }

                            public void onResponse(BaseResponseEntity response) {
                                tag.setIsFollow(true);
                                notifyItemChanged(Integer.valueOf(holder.itemView.getTag().toString()));
                            }
                        });
                    }

                }
            });
            // A row tap opens the profile screen. It passes the whole item taken from items at the
            // position in homeView's tag, plus that item's id as a string; bindFansHolder sets
            // both tags.
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(parent.getContext(), FansInformationActivity.class);
                    intent.putExtra("userInfo", items.get(Integer.valueOf(holder.homeView
                            .getTag().toString())));
                    intent.putExtra("userId", "" + ((AttentionItem )holder.followButton.getTag()).getId());
                    parent.getContext().startActivity(intent);
                }
            });
            return holder;
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        @Override
        public void onBindViewHolder(FansViewHolder holder, int position) {
            bindFansHolder(holder, position);
        }
        public void bindFansHolder(FansViewHolder holder, int position){
            // the click listeners read the position and item back from these tags
            holder.itemView.setTag(position);
            AttentionItem item = items.get(position);
            // The sex value is turned into a string by concatenation before being handed to the
            // avatar loader together with the context from the constructor.
            ImageHelper.loadGenderAvatar(item.isSex() + "", item.getAvatar(), context, holder.avatarView);
            holder.nameView.setText(item.getNickName());
            holder.homeView.setText("家乡 " + item.getHomeProvince());
            holder.homeView.setTag(position);
            holder.schoolView.setText("学校 " + item.getSchool());
            holder.followButton.setTag(item);
            // Text and background are chosen from the flag on every bind, so a row redrawn by
            // notifyItemChanged shows the toggled state.
            if (item.isIsFollow()){
                holder.followButton.setText("取消关注");
                holder.followButton.setBackgroundResource(R.drawable.btn_un_attention_bg);
            } else {
                holder.followButton.setText("关注");
                holder.followButton.setBackgroundResource(R.drawable.btn_attention_bg);
            }
        }
    }
}
