package com.meltevia.taptip;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.google.gson.Gson;
import com.meltevia.taptip.domain.User;
import com.meltevia.taptip.util.DbHelper;

import org.robolectric.Robolectric;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Helpers of the feed and post-detail tests: users, posts published through the server, screens. */
abstract class FeedTestBase extends AppTestBase {

    /** A registered user with a nickname and a home province (what commenting asks a domestic user for). */
    static JSONObject newUser(String nickName) throws Exception {
        JSONObject user = register(newPhone(), "secret1");
        return call("user/edit.co", "userId", user.getString("id"), "ticket", user.getString("ticket"),
                "nickName", nickName, "homeProvince", "北京").getJSONObject("data");
    }

    /** Signs the user in on this device as a login does: the User row, then userId and ticket. */
    static JSONObject signIn(JSONObject user) throws Exception {
        DbHelper.saveUser(new Gson().fromJson(user.toJSONString(), User.class));
        storeSession(user);
        return user;
    }

    /** Publishes a post as the app's publish screens send it; returns its id. */
    static String publish(JSONObject user, String postType, String title, String content, String images,
                          boolean anonymous) throws Exception {
        return call("post/post.co", "userId", user.getString("id"), "ticket", user.getString("ticket"),
                "postType", postType, "title", title, "content", content, "images", images, "isInternal", "1",
                "homeProvince", "北京", "isAnonymous", anonymous ? "1" : "0").getJSONObject("data").getString("id");
    }

    /** Calls path as user with the given parameters. */
    static JSONObject as(JSONObject user, String path, String... keysAndValues) throws Exception {
        String[] all = new String[keysAndValues.length + 4];
        all[0] = "userId";
        all[1] = user.getString("id");
        all[2] = "ticket";
        all[3] = user.getString("ticket");
        System.arraycopy(keysAndValues, 0, all, 4, keysAndValues.length);
        return call(path, all);
    }

    /** The class name of the next activity the app started. */
    static String started(Activity from) {
        return shadowOf(from).getNextStartedActivity().getComponent().getClassName();
    }

    static Activity open(Intent intent) throws Exception {
        return Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName())
                .asSubclass(Activity.class), intent).setup().visible().get();
    }

    /** Runs the main looper (and its clock) until the condition holds, for at most ~10 s. */
    static void waitFor(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 100 && !condition.call(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(50);
        }
        assertTrue(condition.call());
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
    }

    /** The first fragment of the given class, searched through the activity and its child fragments. */
    static <T extends Fragment> T fragment(FragmentActivity activity, Class<T> type) {
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            T found = find(f, type);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private static <T extends Fragment> T find(Fragment f, Class<T> type) {
        if (type.isInstance(f)) {
            return type.cast(f);
        }
        for (Fragment child : f.getChildFragmentManager().getFragments()) {
            T found = find(child, type);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    static RecyclerView list(Fragment f, int id) {
        return (RecyclerView) f.getView().findViewById(id);
    }

    static int count(RecyclerView list) {
        return list.getAdapter() == null ? 0 : list.getAdapter().getItemCount();
    }

    /** Scrolls the list to its end, so that its last row is bound as a user's scroll binds it. */
    static void scrollToEnd(RecyclerView list) {
        list.scrollToPosition(count(list) - 1);
        idle();
    }

    /** The row at position, scrolled into view. */
    static View row(RecyclerView list, int position) {
        list.scrollToPosition(position);
        idle();
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    static SwipeRefreshLayout spinner(Fragment fragment) {
        return (SwipeRefreshLayout) fragment.getView().findViewById(R.id.refreshLayout);
    }

    /** Pulls the fragment's list down, as a user's swipe does: the spinner shows, the listener runs. */
    static void pullToRefresh(Fragment fragment) throws Exception {
        SwipeRefreshLayout refresh = spinner(fragment);
        refresh.setRefreshing(true);
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(refresh)).onRefresh();
    }

    static String text(Activity activity, int id) {
        return text(activity.getWindow().getDecorView(), id);
    }

    static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }
}
