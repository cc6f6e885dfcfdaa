/*
 * Shows a swipe-refreshable list of users, either someone's followers or the people they follow,
 * chosen by the "title" extra. The "userId" extra says whose list is shown. Loading sends a
 * request whose handle goes into the inherited pendingRequests list. The parsed result comes back
 * through BaseActivity's event dispatch into handleResponse, which hands the items to the adapter
 * on the UI thread. Each row can follow the shown user or open their profile.
 */
package com.meltevia.taptip.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.meltevia.taptip.R;
import com.meltevia.taptip.domain.AttentionItem;
import com.meltevia.taptip.domain.ResponseEntity;
import com.meltevia.taptip.service.AccountService2;
import com.meltevia.taptip.util.LogUtils;
import com.meltevia.taptip.image.ImageHelper;
import com.meltevia.taptip.views.DividerItemDecoration;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.xutils.view.annotation.ViewInject;
import org.xutils.x;

public class AttentionListActivity extends BaseActivity {
    /**
     * Created once in onCreate. Each load replaces its contents rather than appending.
     */
    FansAdapter adapter;

    @ViewInject(R.id.refreshLayout)
    SwipeRefreshLayout refreshLayout;

    @ViewInject(R.id.attentionList)
    RecyclerView attentionListView;

    @Override
    protected void registerEventBus() {
        // EventBus rejects registering the same subscriber twice. BaseActivity also calls this on
        // every resume, so the guard is required.
        if (!EventBus.getDefault().isRegistered(this)){
            EventBus.getDefault().register(this);
        }
    }

    @Override
    protected void unregisterEventBus() {
        if(EventBus.getDefault().isRegistered(this)){
            EventBus.getDefault().unregister(this);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_attention_list);
        x.view().inject(this);
        registerEventBus();

        // The title is both the header text and the selector in loadAttentions. A missing extra
        // makes the string switch throw a NullPointerException.
        final String title = getIntent().getStringExtra("title");
        adapter = new FansAdapter(AttentionListActivity.this);
        attentionListView.setLayoutManager(new LinearLayoutManager(AttentionListActivity.this,LinearLayoutManager.VERTICAL,false));
        attentionListView.setAdapter(adapter);
        attentionListView.addItemDecoration(new DividerItemDecoration(AttentionListActivity.this,LinearLayoutManager.VERTICAL, 10, 0XFFE0E0E0));

        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                loadAttentions(title);
            }
        });

        // The spinner is turned on before the first load and cleared only when handleResponse
        // receives an array.
        refreshLayout.setRefreshing(true);
        ((TextView)findViewById(R.id.titleText)).setText(title);
        loadAttentions(title);

    }

    private void loadAttentions(String title)
    {
        // Only these two titles trigger a request; any other title loads nothing. Paging is fixed
        // at page "1" with size "20", so at most the first page is shown. Storing the handle lets
        // BaseActivity cancel it in onStop.
        switch (title)
        {
            case "全部粉丝":
                pendingRequests.add(new AccountService2().listFans("1","20",this.getApplicationContext(),this.getIntent().getStringExtra("userId")));
                break;
            case "全部关注":
                pendingRequests.add(new AccountService2().listFollows("1","20",this.getApplicationContext(),this.getIntent().getStringExtra("userId")));
                break;
        }

    }

    @Override
    protected void handleResponse(Object o) {
        // This runs on an EventBus background thread, which is why the UI updates below are posted
        // to the view. If data is missing or is not a JSON array, nothing is updated and the
        // spinner stays on.
        ResponseEntity entity = JSON.parseObject(o.toString(), ResponseEntity.class);
        LogUtils.debug( o.toString());
        if (entity.data != null && entity.data instanceof JSONArray)
        {
        final List<AttentionItem> attentions = JSON.parseArray(entity.data.toString(), AttentionItem.class);
        attentionListView.post(new Runnable() {
            @Override
            public void run() {
                refreshLayout.setRefreshing(false);
                adapter.setItems(attentions);
            }
        });
        }
    }
    static class FansAdapter extends RecyclerView.Adapter{
        private Context context;
        List<AttentionItem> items = new ArrayList<>();


        public FansAdapter(){

        }

        public FansAdapter(Context context) {
            this.context = context;
        }

        public void setItems(List<AttentionItem> items) {
            this.items = items;
            notifyDataSetChanged();
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return createFansHolder(parent,viewType);
        }

        /**
         * Row clicks read the tags at click time: the button's tag holds the user id and
         * homeView's tag holds the adapter position, both set in bindFansItem. This keeps recycled
         * holders pointing at their current item.
         */
        public FansViewHolder createFansHolder(final ViewGroup parent, int viewType) {
            final View view = View.inflate(parent.getContext(), R.layout.layout_fans_item, null);
            final FansViewHolder holder = new FansViewHolder(view);
            holder.attentionButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The id must parse as a decimal int, or Integer.valueOf throws a
                    // NumberFormatException. For example, id "42" gives the task tag
                    // "taskAttention:42".
                    new AccountService2().followUser(parent.getContext(),holder.attentionButton.getTag().toString(),"taskAttention:"+Integer.valueOf(holder.attentionButton.getTag().toString()));
                }
            });
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(parent.getContext(), FansInformationActivity.class);
                    // The clicked item is looked up by the position stored in homeView's tag and
                    // passed alongside its id.
                    intent.putExtra("userInfo", items.get(Integer.valueOf(holder.homeView.getTag().toString())));
                    intent.putExtra("userId", holder.attentionButton.getTag().toString());
                    parent.getContext().startActivity(intent);
                }
            });
            return holder;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            bindFansItem((FansViewHolder) holder,position);
        }

        public void bindFansItem(FansViewHolder holder, int position) {
            AttentionItem item  = items.get(position);
            ImageHelper.loadAvatar(item.getAvatar(), holder.itemView.getContext(), holder.avatarView);
            holder.nameView.setText(item.getNickName());
            holder.homeView.setText("家乡 " + item.getHomeProvince());
            holder.homeView.setTag(position);
            holder.schoolView.setText("学校 " + item.getSchool());
            holder.attentionButton.setTag(item.getId());
            // isSex() true selects the woman icon and false selects the man icon.
            if (item.isSex()) {
                ImageHelper.loadResImage(R.drawable.woman, holder.itemView.getContext(), holder.sexView);
            } else {
                ImageHelper.loadResImage(R.drawable.man, holder.itemView.getContext(), holder.sexView);
            }

        }

        @Override
        public int getItemCount() {
            return items.size();
        }

    }

    static class FansViewHolder extends RecyclerView.ViewHolder {
        TextView nameView;
        ImageView avatarView;
        TextView homeView;
        TextView schoolView;
        ImageView sexView;
        Button attentionButton;

        public FansViewHolder(View itemView) {
            super(itemView);
            avatarView = (ImageView) itemView.findViewById(R.id.ivFansIcon);
            nameView = (TextView) itemView.findViewById(R.id.tvFansName);
            homeView = (TextView) itemView.findViewById(R.id.tvFansHome);
            schoolView = (TextView) itemView.findViewById(R.id.tvSchool);
            attentionButton = (Button) itemView.findViewById(R.id.fansBtnAttention);
            sexView=(ImageView)itemView.findViewById(R.id.lfi_sex);

        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // BaseActivity's onPause has usually unregistered already; the isRegistered guard makes
        // this second call do nothing then.
        unregisterEventBus();

    }
}
