/*
 * Drives the main screen end to end: each test seeds server state through the FeedTestBase helpers
 * and signs a user in. It then builds MainActivity with Robolectric and acts on it by clicks, key
 * events and pull to refresh. It checks which activity was started, the list counts and row texts,
 * the dialogs, and the stored preferences. The tab helper at the end finds a home tab by its tab
 * id among IndexFragment's child fragments, so the tests can reach the TAP ("0") and TiP ("1")
 * lists.
 */
package com.meltevia.taptip;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;

import com.alibaba.fastjson.JSONObject;
import com.meltevia.taptip.activities.FansInformationActivity;
import com.meltevia.taptip.activities.LoginActivity;
import com.meltevia.taptip.activities.MainActivity;
import com.meltevia.taptip.activities.MyMessageActivity;
import com.meltevia.taptip.activities.TTTActivity;
import com.meltevia.taptip.activities.TapActivityNew;
import com.meltevia.taptip.domain.Country;
import com.meltevia.taptip.domain.User;
import com.meltevia.taptip.fragments.DiscoverPostFragment;
import com.meltevia.taptip.fragments.HotListFragment;
import com.meltevia.taptip.fragments.IndexFragment;
import com.meltevia.taptip.fragments.IndexTabFragment;
import com.meltevia.taptip.fragments.PagedListFragment;
import com.meltevia.taptip.fragments.ZoneFragment;
import com.meltevia.taptip.service.AccountService2;
import com.meltevia.taptip.util.DbHelper;
import com.meltevia.taptip.util.PrefsUtils;
import com.meltevia.taptip.v2.actvities.ModifyPhoneActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import server.TapTipServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 7, 8, 9, 10 and 22: the main screen, its feeds, and a session the server ended. */
public class MainScreenTest extends FeedTestBase {

    /** Job 7: the launch ad, after it the phone-binding prompt, and the tab bar. */
    @Test
    public void adThenPhonePromptThenFourTabs() throws Exception {
        // Signs in a user made by the weixin login call rather than by phone registration; the
        // test expects the phone-binding prompt for this user.
        signIn(call("common/login/weixin.co", "code", "wx-" + newPhone()).getJSONObject("data"));
        // A stored ad image url is what makes the launch ad appear when MainActivity is set up.
        PrefsUtils.putString(app(), "adimageUrl", "ad.png");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().visible().get();

        // The ad is the latest dialog at first; once it is closed, the prompt is the latest, so
        // the order of these two lookups matters.
        Dialog ad = ShadowDialog.getLatestDialog();
        ad.findViewById(R.id.tvClose).performClick();
        assertFalse(ad.isShowing());
        AlertDialog prompt = (AlertDialog) ShadowDialog.getLatestDialog();
        prompt.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(ModifyPhoneActivity.class.getName(), started(main));

        ViewPager pages = (ViewPager) main.findViewById(R.id.containers);
        // The tab ids in click order. For example, state_2 shows page 1, state_4 page 2, state_5
        // page 3 and state_1 page 0, which is what (i + 1) % 4 gives for i = 0 to 3.
        int[] tabs = {R.id.state_2, R.id.state_4, R.id.state_5, R.id.state_1};
        for (int i = 0; i < tabs.length; i++) {
            main.findViewById(tabs[i]).performClick();
            assertEquals((i + 1) % 4, pages.getCurrentItem());
            assertTrue(((ViewGroup) main.findViewById(tabs[i])).getChildAt(0).isActivated());
        }
        // state_3 is not a page of the pager; it starts TTTActivity instead.
        main.findViewById(R.id.state_3).performClick();
        assertEquals(TTTActivity.class.getName(), started(main));

        // A full back press, down then up. The first press must not finish the activity; it shows
        // a confirm dialog, whose positive button does.
        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        idle();
        assertFalse(main.isFinishing());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(main.isFinishing());
    }

    /** Job 8: the TAP and TiP tabs, paging, pull to refresh, the message dot and a row's detail. */
    @Test
    public void homeTabsPageRefreshAndShowTheMessageDot() throws Exception {
        // The edit gives the user China (id 1) as the current country; the loginWithCountry call
        // below logs in with the same id.
        JSONObject me = as(newUser("小明"), "user/edit.co", "inCountry", "中国", "inCountryId", "1").getJSONObject("data");
        String first = publish(me, "0", "", "首页TAP 1", "", false);
        // Twenty-one TAP posts make a full page 1 (posts 21 to 2) and leave post 1 for page 2; a
        // single TiP post fills the second tab.
        for (int i = 2; i <= 21; i++) {
            publish(me, "0", "", "首页TAP " + i, "", false);
        }
        publish(me, "1", "标题TiP", "正文TiP", "", false);
        // Another user's comment on my post gives me an unread message for the dot checked below.
        as(newUser("小红"), "comment/comment.co", "postId", first, "content", "赞", "isAnonymous", "0");
        Country china = new Country();
        china.setId(1);
        // Logs in through the app's own service, not through signIn, and waits until that login
        // has stored a ticket.
        new AccountService2().loginWithCountry(china, me.getString("viewPhone"), "PHONE", "secret1", null);
        waitFor(() -> !PrefsUtils.getPreferences(app()).getString("ticket", "").isEmpty());

        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup().visible();
        MainActivity main = controller.get();
        // Checked before any waiting, so the dot must already be shown when the activity is set
        // up.
        assertEquals("the unread message's dot at once", View.VISIBLE, main.findViewById(R.id.message_dian).getVisibility());
        final RecyclerView tap = list(tab(main, "0"), R.id.postList);
        final RecyclerView tip = list(tab(main, "1"), R.id.postList);
        waitFor(() -> count(tap) == 20 && count(tip) > 0);
        assertEquals("首页TAP 21", text(row(tap, 0), R.id.post_content));
        assertEquals("标题TiP", text(row(tip, 0), R.id.post_title));
        scrollToEnd(tap);
        waitFor(() -> count(tap) > 20);
        assertEquals("首页TAP 1", text(row(tap, 20), R.id.post_content));

        // The new post lies outside the loaded pages; only the refresh below can bring it to row
        // 0.
        String newest = publish(me, "0", "", "首页TAP 22", "", false);
        pullToRefresh(tab(main, "0"));
        waitFor(() -> "首页TAP 22".equals(text(row(tap, 0), R.id.post_content)));

        main.findViewById(R.id.goMessage).performClick();
        assertEquals(MyMessageActivity.class.getName(), started(main));
        // Opening the messages screen leaves the notification preference empty.
        assertEquals("", PrefsUtils.getPreferences(app()).getString("notification", ""));

        row(tap, 0).performClick();
        Intent detail = shadowOf(main).getNextStartedActivity();
        assertEquals(TapActivityNew.class.getName(), detail.getComponent().getClassName());
        assertEquals(newest, detail.getStringExtra("postId"));

        // A recreated activity must load its tab again and show the newest post first.
        final RecyclerView again = list(tab(controller.recreate().get(), "0"), R.id.postList);
        waitFor(() -> count(again) > 0 && "首页TAP 22".equals(text(row(again, 0), R.id.post_content)));
    }

    /** Job 9: hot posts, then my collected posts. */
    @Test
    public void discoverShowsHotThenCollectedPosts() throws Exception {
        JSONObject me = signIn(newUser("阿发"));
        String hot = publish(me, "0", "", "热门的帖子", "", false);
        String kept = publish(newUser("阿收"), "1", "收藏标题", "收藏的帖子", "", false);
        // A like from a third user gives this post a place in the hot list.
        as(newUser("阿赞"), "post/good.co", "postId", hot);
        as(me, "post/collect.co", "postId", kept);

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().visible().get();
        main.findViewById(R.id.state_2).performClick();
        // The hot list and the collected list both use R.id.hotList; looking them up by fragment
        // class keeps the two apart.
        final RecyclerView hotList = list(fragment(main, PagedListFragment.class), R.id.hotList);
        waitFor(() -> count(hotList) > 0);
        assertEquals("热门的帖子", text(row(hotList, 0), R.id.post_content));

        ((TabLayout) main.findViewById(R.id.disTabs)).getTabAt(1).select();
        final RecyclerView collected = list(fragment(main, HotListFragment.class), R.id.hotList);
        waitFor(() -> count(collected) == 1);
        assertEquals("收藏标题", text(row(collected, 0), R.id.post_title));
        assertEquals("收藏的帖子", text(row(collected, 0), R.id.post_content));
    }

    /** The hot list and a user's posts: a refresh without a network stops the spinner. */
    @Test
    public void refreshWithoutANetworkStopsTheSpinner() throws Exception {
        JSONObject me = signIn(newUser("阿断"));
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().visible().get();
        main.findViewById(R.id.state_2).performClick();
        Fragment hot = fragment(main, PagedListFragment.class);
        Activity page = open(new Intent(app(), FansInformationActivity.class).putExtra("userId", me.getString("id")));
        Fragment posts = fragment((FansInformationActivity) page, DiscoverPostFragment.class);
        // Waits for the first loads to end, so the check inside withServerDown sees spinners
        // stopped by the failed refresh and not by the first load.
        waitFor(() -> !spinner(hot).isRefreshing() && !spinner(posts).isRefreshing());
        idle(); // the first loads' late spinner stops
        // While the server is down, both refreshes fail; each spinner must still stop.
        withServerDown(() -> {
            pullToRefresh(hot);
            pullToRefresh(posts);
            waitFor(() -> !spinner(hot).isRefreshing() && !spinner(posts).isRefreshing());
        });
    }

    /** Job 23: collect a post from its detail, find it in Discover's 收藏, un-collect it, gone after a refresh. */
    @Test
    public void collectFromDetailShowsInDiscoverUntilUncollected() throws Exception {
        JSONObject me = signIn(newUser("阿藏"));
        String id = publish(newUser("阿写"), "0", "", "值得收藏", "", false);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().visible().get();
        // The new post is the newest, so it should be row 0 of the TAP tab.
        final RecyclerView tap = list(tab(main, "0"), R.id.postList);
        waitFor(() -> count(tap) > 0 && "值得收藏".equals(text(row(tap, 0), R.id.post_content)));
        row(tap, 0).performClick();
        final Activity detail = open(shadowOf(main).getNextStartedActivity());
        waitFor(() -> "值得收藏".equals(text(detail, R.id.tapContent)));

        detail.findViewById(R.id.tapCollect).performClick();
        // The label changes at once on click, before the server confirms; the waitFor below checks
        // the server's own isCollect as me.
        assertEquals("已收藏", text(detail, R.id.tapCollect));
        waitFor(() -> "true".equals(as(me, "post/get.co", "postId", id).getJSONObject("data").getString("isCollect")));
        main.findViewById(R.id.state_2).performClick();
        ((TabLayout) main.findViewById(R.id.disTabs)).getTabAt(1).select();
        HotListFragment kept = fragment(main, HotListFragment.class);
        final RecyclerView collected = list(kept, R.id.hotList);
        waitFor(() -> count(collected) == 1);
        assertEquals("值得收藏", text(row(collected, 0), R.id.post_content));

        // Un-collects from the same detail screen; the collected list keeps the row until it is
        // refreshed.
        detail.findViewById(R.id.tapCollect).performClick();
        assertEquals("收藏", text(detail, R.id.tapCollect));
        waitFor(() -> "false".equals(as(me, "post/get.co", "postId", id).getJSONObject("data").getString("isCollect")));
        pullToRefresh(kept);
        waitFor(() -> count(collected) == 0);
    }

    /** Job 10: the posts of the people I follow, without their anonymous ones, page by page. */
    @Test
    public void zoneShowsFollowedPeoplesPostsPageByPage() throws Exception {
        JSONObject me = signIn(newUser("粉丝"));
        JSONObject star = newUser("明星");
        as(me, "follow/follow.co", "fansId", me.getString("id"), "followId", star.getString("id"));
        for (int i = 1; i <= 21; i++) {
            publish(star, "0", "", "关注的帖子 " + i, "", false);
        }
        // The anonymous post and the stranger's post must both stay out of the zone, so page 2
        // holds only post 1 and the count stops at 21.
        publish(star, "0", "", "匿名的帖子", "", true);
        publish(newUser("路人"), "0", "", "路人的帖子", "", false);

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().visible().get();
        main.findViewById(R.id.state_4).performClick();
        final RecyclerView zone = list(fragment(main, ZoneFragment.class), R.id.friendPostList);
        waitFor(() -> count(zone) == 20);
        assertEquals("关注的帖子 21", text(row(zone, 0), R.id.post_content));
        assertEquals("明星", text(row(zone, 0), R.id.post_username));
        // Compares the widths of the first row and the list.
        assertEquals("a row spans the list", zone.getWidth(), row(zone, 0).getWidth());
        scrollToEnd(zone);
        waitFor(() -> count(zone) == 21);
        assertEquals("关注的帖子 1", text(row(zone, 20), R.id.post_content));
    }

    /** Job 22: a ticket the server no longer knows clears the login and opens the login screen. */
    @Test
    public void endedSessionReturnsToLogin() throws Exception {
        JSONObject me = signIn(newUser("过期"));
        String phone = me.getString("viewPhone");
        // Resets my password through the captcha flow; the test relies on this leaving the
        // device's stored ticket unknown to the server.
        call("common/captcha/phone.co", "phone", phone, "countryId", "1", "type", "RETRIEVE_PASSWORD");
        String[] secret = encrypt("secret2");
        call("common/reset/password.co", "phone", phone, "uuid", secret[0], "captcha", TapTipServer.captchaFor(phone),
                "password", secret[1]);

        Robolectric.buildActivity(MainActivity.class).setup().visible();
        final Intent[] started = new Intent[1];
        // getNextStartedActivity takes one started intent off the queue on each call, so the poll
        // looks at each started activity in turn until LoginActivity comes up.
        waitFor(() -> (started[0] = shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null
                && LoginActivity.class.getName().equals(started[0].getComponent().getClassName()));
        assertTrue((started[0].getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
        assertEquals("", PrefsUtils.getPreferences(app()).getString("ticket", ""));
        // Ending the session also removes the User row that signIn stored.
        assertNull(org.xutils.x.getDb(DbHelper.daoConfig).findFirst(User.class));
    }

    /**
     * Casts each child of IndexFragment to IndexTabFragment and matches its tab id; when no tab
     * matches, it throws an AssertionError so the test fails with the missing id.
     */
    private static IndexTabFragment tab(MainActivity main, String tabId) {
        for (Fragment f : fragment(main, IndexFragment.class).getChildFragmentManager().getFragments()) {
            if (tabId.equals(((IndexTabFragment) f).getTabId())) {
                return (IndexTabFragment) f;
            }
        }
        throw new AssertionError("no tab " + tabId);
    }
}
