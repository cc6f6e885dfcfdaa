/*
 * Lets the user pick at most three hobbies from a three-column grid built from the R.array.hs
 * string array. Each hobby's normal and selected images are asset files named after the MD5 of its
 * label. Selection lives in two static fields that the adapter and click listener share: the
 * HobbyItem list with per-item flags, and selectedHobbies, a '#'-joined label string first loaded
 * from the locally stored User. Posting joins the selected labels and sends them through
 * updateUserInfo. On success, handleResponse writes the string back into the local User row and
 * closes the screen.
 */
package com.meltevia.taptip.activities;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSONObject;
import com.bumptech.glide.Glide;
import com.meltevia.taptip.R;
import com.meltevia.taptip.domain.User;
import com.meltevia.taptip.service.AccountService2;
import com.meltevia.taptip.service.ApiClient;
import com.meltevia.taptip.service.PostService;
import com.meltevia.taptip.util.DbHelper;
import com.meltevia.taptip.util.LogUtils;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.xutils.common.util.MD5;
import org.xutils.ex.DbException;
import org.xutils.view.annotation.ViewInject;
import org.xutils.x;

public class HobbyActivity extends BaseActivity implements View.OnClickListener {

    @ViewInject(R.id.hobbyList)
    RecyclerView hobbyList;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_hobby);
        x.view().inject(HobbyActivity.this);
        registerEventBus();
        // Three columns per row; each cell is one HobbyItem.
        hobbyList.setLayoutManager(new GridLayoutManager(this,3));

        String []hobbys = x.app().getApplicationContext().getResources().getStringArray(R.array.hs);

        // The list is static and outlives this activity, so it is emptied before refilling, or a
        // second visit would double every hobby.
        hobbyItems.clear();
        try {
            // Loads the stored '#'-joined labels of the current user. Any failure, including a
            // missing row, is swallowed, and the static value from the previous visit (initially
            // "") is kept.
            selectedHobbies = x.getDb(DbHelper.daoConfig).findById(User.class, PostService.getUserId(this.getApplicationContext())).getHobbyLabels();
        } catch (Exception e) {}
        for(String hobby : hobbys){
            // The MD5 hex of the label names both asset images: <md5>.png for normal and
            // <md5>_s.png for selected.
            String name = MD5.md5(hobby);
            HobbyItem item = new HobbyItem(name+".png", name+"_s.png",hobby);
            // Preselection is a substring test on the stored string, not an exact match against
            // split labels.
            if(selectedHobbies.contains(item.hobbyName)){
                item.selected = true;
            }
            hobbyItems.add(item);
        }
        hobbyList.setAdapter(new HobbyAdapter());
        findViewById(R.id.btnPost).setOnClickListener(this);
    }

    /**
     * Shared by the activity, adapter and click listener; static so the static nested adapter can
     * reach it.
     */
    static List<HobbyItem> hobbyItems = new ArrayList<>();
    /**
     * Selected labels joined by '#', e.g. "A#B"; the click listener may leave a leading '#' after
     * the first selection, which it strips on the next click.
     */
    static String selectedHobbies = "";

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.btnPost:
                // Rebuilt from the item flags, not from selectedHobbies, so the flags decide what
                // is sent.
                StringBuffer sb = new StringBuffer();
                    for(HobbyItem item : hobbyItems){
                        if(item.selected) {
                            sb.append("#"+item.hobbyName);
                        }
                    }
                try{
                    if(sb.toString().length()>0){
                        // Drops the leading '#', e.g. A and C selected gives "#A#C" and then
                        // "A#C"; with nothing selected an empty string is sent.
                        selectedHobbies = sb.toString().substring(1, sb.toString().length());
                    }else{
                        selectedHobbies = sb.toString();
                    }

                    // 爱好
                    AccountService2 accountService = new AccountService2();
                    // Sends the string as the "hobbyLabels" field; the local database is updated
                    // only on success, in handleResponse.
                    accountService.updateUserInfo(this.getApplicationContext(), "hobbyLabels", selectedHobbies, new ApiClient.ResultCallback() {
                        @Override
                        public void onStart() {

                        }

                        @Override
                        public void onSuccess(JSONObject jsonObject) {
                            handleResponse(jsonObject);
                            finish();
                        }

                        @Override
                        public void onError(String msg) {
                            // On error the toast is shown and the screen stays open, so the user
                            // can post again.
                            showToast(msg);
                        }
                    });

                }catch (Exception e){
                    // Any exception while building or sending the request closes the screen
                    // without saving.
                    finish();
                }
                break;
        }
    }

    static class HobbyItem {
        public HobbyItem(String imageName, String selectedImageName,String title) {
            // Both paths point into the app's assets/images folder, which Glide loads by file URI.
            resourceId = "file:///android_asset/images/"+imageName;
            hobbyName = title;
            selectedResourceId = "file:///android_asset/images/"+selectedImageName;
        }
        String resourceId;
        String hobbyName;
        String selectedResourceId;
        public boolean selected;

        @Override
        public String toString() {
            return "HobbyItem{" +
                    "resourceId='" + resourceId + '\'' +
                    ", hobbyName='" + hobbyName + '\'' +
                    ", selectedResourceId='" + selectedResourceId + '\'' +
                    '}';
        }
    }


    static class HobbyViewHolder extends RecyclerView.ViewHolder {
        ImageView imageView;
        TextView textView;
        Context context;

        /**
         * Used by newViewHolder because the one-argument constructor, which finds the views, does
         * not take a context.
         */
        public void setContext(Context context) {
            this.context = context;
        }

        public HobbyViewHolder(final View itemView, Context context) {
            super(itemView);
            this.context = context;
        }

        public HobbyViewHolder(View view) {
            super(view);
            imageView = (ImageView) view.findViewById(R.id.hobby_item_img);
            textView = (TextView) view.findViewById(R.id.hobby_item_text);
        }
    }

    static class HobbyAdapter extends RecyclerView.Adapter {

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            bindItem((HobbyViewHolder) holder, position);
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return newViewHolder(parent, viewType);
        }

        @Override
        public int getItemCount() {
            return hobbyItems.size();
        }

        public HobbyViewHolder newViewHolder(final ViewGroup parent, int viewType) {
            View view = View.inflate(parent.getContext(), R.layout.layout_hobby_item, null);
            final HobbyViewHolder holder = new HobbyViewHolder(view);
            holder.setContext(parent.getContext());
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A first selection made from an empty string leaves "#A", so the leading '#'
                    // is removed before counting.
                    if(selectedHobbies.startsWith("#")){
                        selectedHobbies = selectedHobbies.substring(1, selectedHobbies.length());
                    }
                    // Counts stored labels by splitting on '#'. In Java "".split("#") has length
                    // 1, which is why the empty case is reset to 0 below.
                    int count = selectedHobbies.split("#").length;
                    LogUtils.debug("onClick   "+selectedHobbies+"  "+selectedHobbies.split("#").length);
                    // Adds items that are flagged selected but not found in the string; with
                    // preselection and toggling both keeping the two in step, this usually adds
                    // nothing.
                    for(HobbyItem hobbyItem : hobbyItems){
                        if(!selectedHobbies.contains(hobbyItem.hobbyName)){
                            if(hobbyItem.selected) {
                                count++;
                            }
                        }
                    }

                    if(TextUtils.isEmpty(selectedHobbies)){
                        count = 0;
                    }
                    LogUtils.debug("rycle:   "+count);
                    // The tag holds the adapter position written by bindItem, as a string, so the
                    // click maps back to the right HobbyItem.
                    int index = Integer.valueOf(holder.textView.getTag().toString());
                    LogUtils.debug(selectedHobbies);

                    if(hobbyItems.get(index).selected){
                        //  移除已经被选中的项目
                        LogUtils.debug("isChecked step 1  "+selectedHobbies+"  count:"+count);
                        hobbyItems.get(index).selected = false;
                        // Removal prefixes '#', deletes "#name", then strips a leading '#'. For
                        // example, removing B from "A#B#C" goes "#A#B#C", then "#A#C", then "A#C";
                        // removing A from "A#B" goes "#A#B", "#B", "B".
                        selectedHobbies = "#"+selectedHobbies;
                        String name = hobbyItems.get(index).hobbyName;
                        selectedHobbies = selectedHobbies.replace("#"+name,"");
                        if(selectedHobbies.startsWith("#")){
                            selectedHobbies =  selectedHobbies.substring(1, selectedHobbies.length());
                        }
                        // Redraws only this cell so bindItem switches it to the normal image.
                        notifyItemChanged(index);
                        LogUtils.debug("isChecked  step 2  "+selectedHobbies+"  count:"+count);
                    }else{
                        LogUtils.debug("非选中状态  count: "+count);
                        /**
                         * 非选中状态
                         * 点击后  选中状态
                         */
                        if(count<3){
                            hobbyItems.get(index).selected = true;
                            // Appends with a '#' separator, so an empty string becomes "#A", which
                            // the next click normalises.
                            selectedHobbies = selectedHobbies+"#"+hobbyItems.get(index).hobbyName;
                            notifyItemChanged(index);
                            LogUtils.debug("  count<3  "+selectedHobbies+"  count:"+count);
                        }else{
                            LogUtils.debug("count > 3 "+selectedHobbies+"  count:"+count);
                            Toast.makeText(parent.getContext(),"爱好最多选择3个",Toast.LENGTH_SHORT).show();
                        }
                    }
                    LogUtils.debug("after onclick: "+selectedHobbies+" count: "+count);
                }
            });
            return holder;
        }

        public void bindItem(HobbyViewHolder item, int index) {

            // The selected image is shown when the flag is set or the label appears in the string,
            // so preselected hobbies render as selected.
            if (hobbyItems.get(index).selected || selectedHobbies.contains(hobbyItems.get(index).hobbyName)) {
                Glide.with(item.context)
                        .load(hobbyItems.get(index).selectedResourceId)
                        .asBitmap()
                        .into(item.imageView);
            } else {
                Glide.with(item.context)
                        .load(hobbyItems.get(index).resourceId)
                        .asBitmap()
                        .into(item.imageView);
            }
            item.textView.setText(hobbyItems.get(index).hobbyName);
            // Stores the position for the click listener, which reads it back with
            // Integer.valueOf.
            item.textView.setTag("" + index);
        }
    }

    @Override
    protected void handleResponse(Object content) {
        showToast("更新成功");

        if(!TextUtils.isEmpty(selectedHobbies)){
            try {
                User dbUser = x.getDb(DbHelper.daoConfig).findById(User.class,PostService.getUserId(getApplicationContext()));

                // Non-empty case: the row gets the '#'-joined labels exactly as sent to the
                // server.
                dbUser.setHobbyLabels(selectedHobbies);
                x.getDb(DbHelper.daoConfig).saveOrUpdate(dbUser);

            } catch (DbException e) {
                e.printStackTrace();
            }
        }else{
            try {
                User dbUser = x.getDb(DbHelper.daoConfig).findById(User.class,PostService.getUserId(getApplicationContext()));
                // Empty case: the row is cleared to "" so no hobby is preselected next time.
                dbUser.setHobbyLabels("");
                x.getDb(DbHelper.daoConfig).saveOrUpdate(dbUser);

            } catch (DbException e) {
                e.printStackTrace();
            }
        }
        // Closes the screen after saving.
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterEventBus();
    }

    @Override
    protected void registerEventBus() {
        // The check keeps a second registration from reaching EventBus, which rejects registering
        // the same subscriber twice.
        if (!EventBus.getDefault().isRegistered(this)){
            EventBus.getDefault().register(this);
        }
    }

    @Override
    protected void unregisterEventBus() {
        // Unregisters only if registered, pairing with registerEventBus in onCreate.
        if (EventBus.getDefault().isRegistered(this)){
            EventBus.getDefault().unregister(this);
        }
    }

}
