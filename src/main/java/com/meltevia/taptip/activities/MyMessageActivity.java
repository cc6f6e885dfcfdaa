/*
 * Shows the user's messages by fetching them from the server's message/list.co endpoint and
 * merging them into a JSON list cached in the "messageList" preference. Pull-to-refresh and a
 * first load posted at start-up both call loadMessages. Its success path hands the "data" array to
 * mergeMessages, which parses the cache, prepends unseen ids, keeps the newest 50, writes the list
 * back through toJson and gives it to MessageAdapter. openMessage reads the same cached string,
 * marks one entry read, saves and shows the list, then navigates by message type. The preference
 * string is the state these methods share: toJson writes it and parseMessages reads it.
 */
package com.meltevia.taptip.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;

import com.meltevia.taptip.R;
import com.meltevia.taptip.adapter.MessageAdapter;
import com.meltevia.taptip.util.ActivityNavigator;
import com.meltevia.taptip.util.LogUtils;
import com.meltevia.taptip.util.ScreenUtils;
import com.meltevia.taptip.views.DividerItemDecoration;
import com.meltevia.taptip.config.AppConfigHandler;
import com.meltevia.taptip.model.ConfigInfo;
import com.meltevia.taptip.net.ApiService;
import com.meltevia.taptip.service.ApiClient;
import com.pelsarix.util.JsonUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xutils.http.RequestParams;
import org.xutils.view.annotation.ViewInject;
import org.xutils.x;

public class MyMessageActivity extends BaseActivity {
    @ViewInject(R.id.refreshLayout)
    SwipeRefreshLayout refreshLayout;

    @ViewInject(R.id.messageList)
    RecyclerView messageList;

    MessageAdapter adapter;
    private int dividerHeight;
    private boolean refreshing = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_message);
        x.view().inject(this);
        // The divider is 1.4% of the screen width, truncated to int; a 1080-pixel-wide screen
        // gives 15 (15.12 truncated).
        dividerHeight = (int) (ScreenUtils.getScreenWidth(this) * 0.014f);

        initViews();
    }

    private void initViews() {
        // The null check means a second call cannot add another divider decoration or replace the
        // adapter.
        if (adapter == null) {
            adapter = new MessageAdapter(this, new ArrayList<ConfigInfo>());
            messageList.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
            messageList.addItemDecoration(new DividerItemDecoration(this, DividerItemDecoration.VERTICAL, dividerHeight, 0xffe0e0e0));
            messageList.setAdapter(adapter);
        }

        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                refreshing = true;
                refreshLayout.setRefreshing(true);
                loadMessages();
            }
        });

        // Posting runs the first load from the layout's message queue after onCreate, so the
        // spinner shows and the request starts without a swipe.
        refreshLayout.post(new Runnable() {
            @Override
            public void run() {
                refreshLayout.setRefreshing(true);
                loadMessages();
            }
        });
    }

    private void loadMessages() {
        new ApiService().get(this, ApiClient.BASE_URL + "message/list.co", new ApiService.ResponseCallback() {
            @Override
            public RequestParams prepare(RequestParams params) {
                return params;
            }

            @Override
            public void onJsonSuccess(JSONObject result) {
                mergeMessages(JsonUtils.optJSONArray(result, "data"));
            }

            @Override
            public void onSuccess(Object result) {
                showToast("加载失败");
            }

            @Override
            public void onError(Object result) {
                // On error only the spinner stops; the adapter keeps whatever list it already
                // shows.
                stopRefreshing();
            }
        });
    }

    // Puts messages that are not cached yet at the front of the cached list.
    private void mergeMessages(JSONArray jsonArray) {
        List<ConfigInfo> info = this.parseMessages(jsonArray);
        List<ConfigInfo> mainList = new ArrayList<>();
        try {
            // If the stored text does not parse as a JSON array, mainList stays empty and the
            // merged result holds only the incoming batch.
            mainList = this.parseMessages(new JSONArray(AppConfigHandler.getPreference("messageList")));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Matching is by getId only. Each new entry joins mainList before the next is
        // checked, so a repeat inside the same batch is also kept once. Entries are inserted one
        // by one at index 0, so incoming [A, B] ends as [B, A, old...].
        for (int i = 0; i < info.size(); i++) {
            ConfigInfo configInfo = info.get(i);
            int number = 0;
            for (int j = 0; j < mainList.size(); j++) {
                ConfigInfo configInfo2 = mainList.get(j);
                if (configInfo.getId().equals(configInfo2.getId())) {
                    number++;
                }
            }

            if (number == 0) {
                mainList.add(0, configInfo);
            }
        }

        List<ConfigInfo> tempList = trimList(mainList, 50);
        // The cache is saved before the adapter is updated, so the screen and the stored list
        // match after each merge.
        AppConfigHandler.savePreference("messageList", toJson(tempList));

        adapter.setMessages(tempList);
    }

    // Keeps only the first (newest) trimSize entries once the list reaches that size.
    private List<ConfigInfo> trimList(List<ConfigInfo> list, int trimSize) {
        List<ConfigInfo> temp = new ArrayList<>();
        if (list.size() >= trimSize) {
            // For 60 entries this copies indices 0 to 49; exactly 50 entries are copied whole
            // into a new list.
            for (int i = 0; i <= trimSize - 1; i++) {
                temp.add(list.get(i));
            }
            return temp;
        } else
            return list;
    }


    /**
     * Builds the JSON array text by hand with fixed keys, and every value passes through quote as
     * a string. A numeric id 7 is stored as "7", and the array for an empty list is "[]". Entries
     * are written in list order, so the newest-first order survives a save and reload.
     */
    private String toJson(List<ConfigInfo> list) {
        StringBuffer buffer = new StringBuffer();
        buffer.append("[");

        for (int i = 0; i < list.size(); i++) {
            if (i != 0) {
                buffer.append(",");
            }
            ConfigInfo info = list.get(i);
            buffer.append("{");
            buffer.append("\"" + "id" + "\":" + quote(info.getId()));
            buffer.append(",\"" + "messageType" + "\":" + quote(info.getMessageType()));
            buffer.append(",\"" + "commentId" + "\":" + quote(info.getCommentId()));
            buffer.append(",\"" + "postId" + "\":" + quote(info.getPostId()));
            buffer.append(",\"" + "nickName" + "\":" + quote(info.getNickName()));
            buffer.append(",\"" + "agree" + "\":" + quote(info.getAgree()));
            buffer.append(",\"" + "avatar" + "\":" + quote(info.getAvatar()));
            buffer.append(",\"" + "sex" + "\":" + quote(info.getSex()));
            buffer.append(",\"" + "hide" + "\":" + quote(info.getHide()));
            buffer.append(",\"" + "userId" + "\":" + quote(info.getUserId()));
            buffer.append(",\"" + "title" + "\":" + quote(info.getTitle()));
            buffer.append(",\"" + "content" + "\":" + quote(info.getContent()));
            buffer.append(",\"" + "date" + "\":" + quote(info.getDate()));
            buffer.append(",\"" + "read" + "\":" + quote(info.getRead()));
            buffer.append("}");

            LogUtils.debug("anyonmous: " + info.getHide());
        }

        buffer.append("]");
        LogUtils.debug("list: " + buffer.toString());
        return buffer.toString();
    }

    // Writes a value as an escaped JSON string.
    private static String quote(Object value) {
        // String.valueOf turns a null value into the text null, so a missing field is stored as
        // the quoted string "null", not as JSON null.
        return JSONObject.quote(String.valueOf(value));
    }

    /**
     * Entries that are not objects, or for which fromJson throws JSONException, are logged and
     * skipped; the others keep their order, and an empty array gives an empty list.
     */
    private List<ConfigInfo> parseMessages(JSONArray jsonArray) {
        List<ConfigInfo> messages = new ArrayList<>();
        for (int i = 0; i < jsonArray.length(); i++) {
            try {
                JSONObject jsonObject = jsonArray.getJSONObject(i);
                messages.add(ConfigInfo.fromJson(jsonObject));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return messages;
    }

    /**
     * Posting lets this be called from a network callback, and the spinner is cleared only while
     * it is showing.
     */
    private void stopRefreshing() {
        refreshLayout.post(new Runnable() {
            @Override
            public void run() {
                if (refreshLayout.isRefreshing()) {
                    refreshLayout.setRefreshing(false);
                }
            }
        });
    }

    /**
     * Works on a fresh parse of the cache, not on the adapter's list; info supplies only the id to
     * match and the fields used for navigation. If the cache cannot be parsed, nothing is marked,
     * "[]" is saved and the adapter is given an empty list.
     */
    public void openMessage(ConfigInfo info) {
        List<ConfigInfo> list = new ArrayList<>();
        try {
            list = parseMessages(new JSONArray(AppConfigHandler.getPreference("messageList")));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Entries are matched by getId and the match is marked read; the list is written
        // back in the same order and shown again before navigating.
        for (int i = 0; i < list.size(); i++) {
            ConfigInfo info2 = list.get(i);
            if (info.getId().equals(info2.getId())) {
                list.get(i).markRead();
            }
        }

        AppConfigHandler.savePreference("messageList", toJson(list));
        adapter.setMessages(list);

        // A messageType equal to FLAG_ON opens the post given by getPostId; FLAG_OFF opens the user
        // given by getUserId; any other type only refreshes the list.
        if (info.getMessageType().equals(ConfigInfo.FLAG_ON)) {
            ActivityNavigator.startActivityWithExtraOptionalFinish(this, TapActivityNew.class, false, "postId", info.getPostId());
        } else if (info.getMessageType().equals(ConfigInfo.FLAG_OFF)) {
            Intent in = new Intent(this, FansInformationActivity.class);
            // Appending "" makes the extra a String, whatever type getUserId returns.
            in.putExtra("userId", info.getUserId() + "");
            startActivity(in);
        }

    }
}
