/*
 * Robolectric tests for the Me tab, the profile editor, other users' pages, the fans and follows
 * lists, messages, settings and push delivery. Each test first seeds data through server calls
 * made as a signed-in user. It then drives the real screens by clicks, dialog items and activity
 * results. Because loading is asynchronous, it polls with waitFor until both the views and the
 * server's stored record agree. The private helpers share the work: row and rows count list rows
 * after any header, info and stored read a user record back from the server, pick and expect chain
 * a dialog choice to that wait, and newAvatar runs the gallery-to-uCrop round trip.
 */
package com.meltevia.taptip;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.design.widget.TabLayout;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.fourmob.datetimepicker.date.DatePickerDialog;
import com.meltevia.taptip.activities.App;
import com.meltevia.taptip.activities.FansInformationActivity;
import com.meltevia.taptip.activities.HobbyActivity;
import com.meltevia.taptip.activities.LoginActivity;
import com.meltevia.taptip.activities.MainActivity;
import com.meltevia.taptip.activities.MyMessageActivity;
import com.meltevia.taptip.activities.MyProfileActivity;
import com.meltevia.taptip.activities.TapActivityNew;
import com.meltevia.taptip.domain.Country;
import com.meltevia.taptip.domain.User;
import com.meltevia.taptip.fragments.DiscoverPostFragment;
import com.meltevia.taptip.fragments.MeFragment2;
import com.meltevia.taptip.fragments.PersonalInfoFragment;
import com.meltevia.taptip.service.MyPushIntentService;
import com.meltevia.taptip.ui.view.MyListView;
import com.meltevia.taptip.util.DbHelper;
import com.meltevia.taptip.util.PrefsUtils;
import com.meltevia.taptip.v2.actvities.ModifyPhoneActivity;
import com.meltevia.taptip.v2.actvities.PrivateFileActivity;
import com.meltevia.taptip.v2.actvities.UpdatePasswordActivity;
import com.yalantis.ucrop.UCropActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.xutils.x;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileWriter;
import java.util.Calendar;

import javax.imageio.ImageIO;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 15-21: the Me tab, my profile, other users, follows, messages, settings and push. */
public class MeJobsTest extends FeedTestBase {

    /** Job 15: my posts page by page, my replies, deleting a post. */
    @Test
    public void meTabPagesPostsAndRepliesAndDeletes() throws Exception {
        JSONObject me = signIn(newUser("小我"));
        // The bound is inclusive, so 21 posts are made: one more than the 20-row first page the
        // list waits for, which leaves exactly one post for page 2.
        for (int i = 0; i <= 20; i++) {
            publish(me, "0", "", "我的帖子 " + i, "", false);
        }
        // The other user's post id from publish is passed straight into the comment, so the
        // replies tab later holds exactly one row.
        as(me, "comment/comment.co", "postId", publish(newUser("小他"), "1", "标题", "他的帖子", "", false), "content", "回一句");
        View meTab = meTab(openMain()).getView();
        MyListView list = (MyListView) meTab.findViewById(R.id.listView);
        // rows excludes header views, so 20 means the first page has arrived.
        waitFor(() -> rows(list) == 20);
        list.getListener().onReachBottom();
        // The second request comes while page 2 is still loading. If it triggered another load,
        // the same page would be appended twice and the count would pass 21.
        list.getListener().onReachBottom(); // a second fling before page 2 has come
        waitFor(() -> rows(list) == 21);
        // Flushing pending work here means a late duplicate page would already be in the list when
        // the count is checked.
        idle();
        assertEquals(21, rows(list));
        // The list is newest first: post 20 sits at row 0 and post 0 is last, at row 20.
        assertEquals("我的帖子 0", text(row(list, 20), R.id.post_content));

        // Deleting row 0 removes the newest post. The confirmation dialog must be accepted before
        // anything is sent.
        row(list, 0).findViewById(R.id.del).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> rows(list) == 20);
        assertEquals("我的帖子 19", text(row(list, 0), R.id.post_content));
        // The server must agree: 21 posts minus the deleted one leaves 20.
        assertEquals(20, as(me, "post/list.co", "condition", "POSTS_SEND_BY_USERID").getJSONArray("data").size());

        TabLayout tabs = (TabLayout) meTab.findViewById(R.id.meTabs);
        tabs.getTabAt(1).select();
        waitFor(() -> rows(list) == 1);
        assertEquals("他的帖子", text(row(list, 0), R.id.post_content));
        tabs.getTabAt(0).select();
        // There is no wait here, so switching back to tab 0 must show the 20 posts at once.
        assertEquals(20, rows(list));
    }

    /** My posts: a fling that ends at the bottom asks for the next page, whichever row it started on. */
    @Test
    public void aFlingToTheBottomOfMyPostsLoadsTheNextPage() throws Exception {
        JSONObject me = signIn(newUser("小我"));
        for (int i = 0; i <= 20; i++) {
            publish(me, "0", "", "我的帖子 " + i, "", false);
        }
        MyListView list = (MyListView) meTab(openMain()).getView().findViewById(R.id.listView);
        waitFor(() -> rows(list) == 20);
        // Scrolling by the header's height minus 10 pixels starts the second fling with the header
        // still partly visible, so the bottom check cannot depend on the first visible row.
        int header = list.getChildAt(0).getHeight();
        fling(list, () -> list.scrollListBy(header - 10)); // the header almost out of sight
        // Only the final fling reaches the last row; that fling alone should request page 2.
        fling(list, () -> list.setSelection(list.getCount() - 1)); // on to the last row
        waitFor(() -> rows(list) == 21);
    }

    /** My TOP post's pictures: paging through them keeps only the pages next to the one shown. */
    @Test
    public void myTopPostsPicturesPageWithoutPilingUp() throws Exception {
        JSONObject me = signIn(newUser("小图"));
        // Type "2" posts carry pictures joined by '#', so this post has three.
        publish(me, "2", "", "三张图", "a.png#b.png#c.png", false);
        MyListView list = (MyListView) meTab(openMain()).getView().findViewById(R.id.listView);
        waitFor(() -> rows(list) == 1);
        ViewPager pictures = (ViewPager) list.getChildAt(list.getHeaderViewsCount()).findViewById(R.id.picPager);
        // Without animation, jumping to the last page and back leaves the pager on page 0. With
        // ViewPager's default offscreen limit of one, only pages 0 and 1 should remain as
        // children. Three children would mean page 2 was never removed.
        pictures.setCurrentItem(2, false);
        pictures.setCurrentItem(0, false);
        idle();
        assertEquals(2, pictures.getChildCount());
    }

    /**
     * Job 15: a new avatar from the gallery, cropped by uCrop, uploaded and stored in my profile;
     * stored too when I leave the screen before the upload ends, and when the main screen was
     * re-created (a rotation) before I picked it.
     */
    @Test
    @Config(shadows = PublishTest.SelfSetMatrix.class)
    public void avatarFromGalleryIsCroppedUploadedAndStored() throws Exception {
        JSONObject me = signIn(newUser("小我"));
        newAvatar(openMain());
        // The stored avatar path starts with "avatar/", then digits, then a dash and the crop's
        // file name.
        waitFor(() -> stored(me).getString("avatar").matches("avatar/\\d+-SampleCropImage.*"));

        String first = stored(me).getString("avatar");
        // A second, separate main screen starts the avatar flow and is then destroyed at once. The
        // upload must still reach the server, which is detected by the stored value moving away
        // from the first one.
        ActivityController<MainActivity> left = Robolectric.buildActivity(MainActivity.class).setup().visible();
        newAvatar(left.get());
        left.pause().stop().destroy();
        waitFor(() -> !first.equals(stored(me).getString("avatar")));

        String second = stored(me).getString("avatar");
        // recreate() runs before the picture is picked, so the crop result reaches a re-created
        // activity.
        newAvatar(Robolectric.buildActivity(MainActivity.class).setup().visible().recreate().get());
        waitFor(() -> !second.equals(stored(me).getString("avatar")));
    }

    /** Job 16: each profile row is stored on the server and shown back; hobbies through HobbyActivity. */
    @Test
    public void profileEditsAreStoredAndShownBack() throws Exception {
        // The user is edited on the server to carry a country and city id before signing in, and
        // the edited record is what gets signed in.
        JSONObject me = signIn(as(newUser("旧名"), "user/edit.co", "inCountryId", "1", "inCityId", "101").getJSONObject("data"));
        // try-with-resources closes the writer, so the config file is complete before the profile
        // screen is built.
        try (FileWriter config = new FileWriter(App.configPath)) {
            config.write(call("common/config.co").getString("data"));
        }
        ActivityController<MyProfileActivity> screen = Robolectric.buildActivity(MyProfileActivity.class).setup().visible();
        MyProfileActivity profile = screen.get();

        profile.findViewById(R.id.btnNickName).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.user_score_edit)).setText("新名");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // For the nickname, the stored value and the shown value are the same text.
        expect(me, profile, R.id.btnNickName, "nickName", "新名", "新名");
        pick(me, profile, R.id.btnInSchool, 1, "school", "清华大学");
        pick(me, profile, R.id.btnHomeLand, 2, "homeProvince", "上海");
        pick(me, profile, R.id.btnLove, 1, "affectiveState", "恋爱");
        // Item 0 of the entry-year list is expected to be the current year, so this value is
        // computed when the test runs rather than fixed.
        pick(me, profile, R.id.btnInYear, 0, "enterSchoolTime", "" + Calendar.getInstance().get(Calendar.YEAR));

        profile.findViewById(R.id.btnBirthday).performClick();
        idle();
        // The date picker is a fragment found by its "birthday" tag; the idle above lets the
        // fragment transaction commit first.
        DatePickerDialog picker = (DatePickerDialog) profile.getSupportFragmentManager().findFragmentByTag("birthday");
        // The month is zero-based, so 2 means March. That gives the "2000-03-07" checked below.
        picker.onDayOfMonthSelected(2000, 2, 7);
        picker.getView().findViewById(com.fourmob.datetimepicker.R.id.done).performClick();
        // The server stores a full date-time, while the row shows only the date part.
        expect(me, profile, R.id.btnBirthday, "birthday", "2000-03-07 00:00:00", "2000-03-07");
        // A freshly built screen must show the stored birthday, not just the one kept in memory by
        // the first screen.
        MyProfileActivity reopened = Robolectric.buildActivity(MyProfileActivity.class).setup().visible().get();
        assertEquals("2000-03-07", right(reopened.findViewById(R.id.btnBirthday)));

        profile.findViewById(R.id.btnHobby).performClick();
        HobbyActivity hobbies = (HobbyActivity) open(shadowOf(profile).getNextStartedActivity());
        RecyclerView grid = (RecyclerView) hobbies.findViewById(R.id.hobbyList);
        // The first three grid items are selected; that is the limit checked in the next test.
        for (int i = 0; i < 3; i++) {
            row(grid, i).performClick();
        }
        hobbies.findViewById(R.id.btnPost).performClick();
        waitFor(hobbies::isFinishing);
        // The server stores the hobbies joined by '#', while the profile row shows them joined by
        // spaces.
        assertEquals("音乐#电影#旅行", stored(me).getString("hobbyLabels"));
        // Pausing and resuming the first screen makes it show the hobbies saved by HobbyActivity.
        screen.pause().resume();
        assertEquals("音乐 电影 旅行", right(profile.findViewById(R.id.btnHobby)));
    }

    /** The hobby limit counts the stored hobbies: a fourth is refused until one is dropped. */
    @Test
    public void hobbyLimitCountsStoredHobbies() throws Exception {
        // The user already has two stored hobbies, so one more is allowed. Row 2 makes three, and
        // row 3 must be refused with the limit toast.
        JSONObject me = signIn(as(newUser("小我"), "user/edit.co", "hobbyLabels", "音乐#电影").getJSONObject("data"));
        HobbyActivity hobbies = (HobbyActivity) open(new Intent(app(), HobbyActivity.class));
        RecyclerView grid = (RecyclerView) hobbies.findViewById(R.id.hobbyList);
        row(grid, 2).performClick();
        row(grid, 3).performClick();
        assertEquals("爱好最多选择3个", ShadowToast.getTextOfLatestToast());
        // Row 0 is deselected, which takes the count back to two, so the second tap on row 3 is
        // accepted. That gives 电影#旅行#美食.
        row(grid, 0).performClick();
        row(grid, 3).performClick();
        hobbies.findViewById(R.id.btnPost).performClick();
        waitFor(hobbies::isFinishing);
        assertEquals("电影#旅行#美食", stored(me).getString("hobbyLabels"));
    }

    /** Job 17: another user's posts and profile, then follow and unfollow; my own page refuses to follow me. */
    @Test
    public void otherUsersPageShowsPostsProfileAndFollows() throws Exception {
        JSONObject me = signIn(newUser("小我"));
        publish(me, "0", "", "我的TAP", "", false);
        FansInformationActivity mine = (FansInformationActivity) open(userPage(me));
        waitFor(() -> "小我".equals(text(mine, R.id.userName)));
        // On my own page the follow button only shows a toast, and its label stays "关注".
        mine.findViewById(R.id.meBtnEdit1).performClick();
        assertEquals("您不能关注自己", ShadowToast.getTextOfLatestToast());
        assertEquals("关注", text(mine, R.id.meBtnEdit1));
        RecyclerView myPosts = list(fragment(mine, DiscoverPostFragment.class), R.id.hotList);
        waitFor(() -> count(myPosts) == 1);
        // Tapping my own avatar on this page must not finish it.
        row(myPosts, 0).findViewById(R.id.post_item_head_icon).performClick(); // my own avatar, outside MainActivity
        assertFalse(mine.isFinishing());

        JSONObject him = as(newUser("小他"), "user/edit.co", "hobbyLabels", "音乐#电影",
                "birthday", "2001-3-7 00:00:00").getJSONObject("data");
        publish(him, "0", "", "他的TAP", "", false);
        // The anonymous post must not appear on his page, so the list settles at one row.
        publish(him, "0", "", "他的匿名TAP", "", true);
        FansInformationActivity page = (FansInformationActivity) open(userPage(him));
        waitFor(() -> "小他".equals(text(page, R.id.userName)));
        RecyclerView posts = list(fragment(page, DiscoverPostFragment.class), R.id.hotList);
        waitFor(() -> count(posts) == 1);
        assertEquals("他的TAP", text(row(posts, 0), R.id.post_content));
        PersonalInfoFragment infoTab = fragment(page, PersonalInfoFragment.class);
        // The info fragment's view is null until it is created, so the null check comes before any
        // lookup.
        waitFor(() -> infoTab.getView() != null && "音乐#电影".equals(right(infoTab.getView().findViewById(R.id.hobby))));
        View info = infoTab.getView();
        assertEquals("北京", right(info.findViewById(R.id.homeTown)));
        assertEquals("2001-03-07", right(info.findViewById(R.id.birthday)));

        // Each tap flips both the button label and the server's isFollow, as seen by me.
        page.findViewById(R.id.meBtnEdit1).performClick();
        waitFor(() -> "取消关注".equals(text(page, R.id.meBtnEdit1)));
        assertTrue(info(me, him).getBooleanValue("isFollow"));
        page.findViewById(R.id.meBtnEdit1).performClick();
        waitFor(() -> "关注".equals(text(page, R.id.meBtnEdit1)));
        assertFalse(info(me, him).getBooleanValue("isFollow"));
    }

    /** Job 18: my fans list with its follow button, and the follows list from another user's page. */
    @Test
    public void fansAndFollowsListsWithFollowButton() throws Exception {
        JSONObject me = signIn(newUser("小我"));
        JSONObject fan = newUser("小粉");
        // The fan follows me before the main screen opens, so the fans list has one row on first
        // load.
        as(fan, "follow/follow.co", "followId", me.getString("id"));
        MainActivity main = openMain();
        meTab(main);
        main.findViewById(R.id.layoutFans).performClick();
        RecyclerView fans = (RecyclerView) open(shadowOf(main).getNextStartedActivity()).findViewById(R.id.attentionList);
        waitFor(() -> count(fans) == 1);
        assertEquals("小粉", text(row(fans, 0), R.id.tvFansName));
        assertEquals("关注", text(row(fans, 0), R.id.fansBtnAttention));
        // A row must be as wide as the list.
        assertEquals("a row spans the list", fans.getWidth(), row(fans, 0).getWidth());
        // Following the fan back from the fans list turns the button to "取消关注" and sets isFollow
        // on the server.
        row(fans, 0).findViewById(R.id.fansBtnAttention).performClick();
        waitFor(() -> "取消关注".equals(text(row(fans, 0), R.id.fansBtnAttention)));
        assertTrue(info(me, fan).getBooleanValue("isFollow"));

        FansInformationActivity page = (FansInformationActivity) open(userPage(fan));
        page.findViewById(R.id.layoutAttention).performClick();
        Intent follows = shadowOf(page).getNextStartedActivity();
        // The follows screen is started with the title "全部关注" and lists whom the fan follows: just
        // me.
        assertEquals("全部关注", follows.getStringExtra("title"));
        RecyclerView his = (RecyclerView) open(follows).findViewById(R.id.attentionList);
        waitFor(() -> count(his) == 1);
        assertEquals("小我", text(row(his, 0), R.id.tvFansName));
    }

    /** Job 19: a comment, a like and a follow show up; opening one goes to its post or user and stays read. */
    @Test
    public void messagesShowOpenTheirSubjectAndStayRead() throws Exception {
        JSONObject me = signIn(newUser("小我"));
        String post = publish(me, "0", "", "我的帖子", "", false);
        JSONObject fan = newUser("小粉");
        // These three actions produce three messages: a comment, a like and a follow.
        as(fan, "comment/comment.co", "postId", post, "content", "写得好");
        as(fan, "post/good.co", "postId", post);
        as(fan, "follow/follow.co", "followId", me.getString("id"));
        MyMessageActivity messages = messages();
        RecyclerView list = (RecyclerView) messages.findViewById(R.id.messageList);
        assertEquals(3, count(list));
        // A follow message has no post, so its title view is hidden.
        assertEquals(View.GONE, message(list, "关注了你").findViewById(R.id.message_title).getVisibility());
        assertEquals("我的帖子", text(message(list, "赞了你的帖子"), R.id.message_title));
        assertEquals("我的帖子", text(message(list, "写得好"), R.id.message_title));
        assertEquals("小粉", text(message(list, "写得好"), R.id.message_user));

        message(list, "关注了你").performClick();
        Intent user = shadowOf(messages).getNextStartedActivity();
        assertEquals(FansInformationActivity.class.getName(), user.getComponent().getClassName());
        // Tapping the follow message opens the fan's page; tapping the comment message opens the
        // post's detail.
        assertEquals(fan.getString("id"), user.getStringExtra("userId"));
        message(list, "写得好").performClick();
        Intent detail = shadowOf(messages).getNextStartedActivity();
        assertEquals(TapActivityNew.class.getName(), detail.getComponent().getClassName());
        assertEquals(post, detail.getStringExtra("postId"));

        // A new message screen is opened, so the read state must outlast the first one. The two
        // tapped messages are greyed, and the untapped like message is not.
        RecyclerView again = (RecyclerView) messages().findViewById(R.id.messageList);
        int read = ContextCompat.getColor(app(), R.color.colorccc);
        assertEquals(read, color(message(again, "关注了你")));
        assertNotEquals(read, color(message(again, "赞了你的帖子")));
        assertEquals(read, color(message(again, "写得好")));
    }

    /** Message trimming: the cache keeps the newest fifty, new messages first. */
    @Test
    public void messageCacheKeepsTheNewestFifty() throws Exception {
        JSONObject me = signIn(newUser("小我"));
        StringBuilder cached = new StringBuilder("[");
        // The cache is written from old50 down to old1, so it holds 50 messages, newest first.
        for (int i = 50; i >= 1; i--) {
            // Only the first entry, old50, has no leading comma.
            cached.append(i == 50 ? "" : ",").append("{\"id\":\"old").append(i).append("\",\"messageType\":\"0\",\"content\":\"旧")
                    .append(i).append("\"}");
        }
        PrefsUtils.putString(app(), "messageList", cached.append("]").toString());
        // One new follow message makes 51 in total. Trimming keeps the new one first, then old50
        // down to old2, and drops old1.
        as(newUser("小粉"), "follow/follow.co", "followId", me.getString("id"));
        RecyclerView list = (RecyclerView) messages().findViewById(R.id.messageList);
        assertEquals(50, count(list));
        assertEquals("关注了你", text(row(list, 0), R.id.message_content));
        assertEquals("旧50", text(row(list, 1), R.id.message_content));
        assertEquals("旧2", text(row(list, 49), R.id.message_content));
    }

    /** Job 20: the settings rows reach their screens; feedback is sent; log out. */
    @Test
    public void settingsReachTheirScreensAndLogOut() throws Exception {
        signIn(newUser("小我"));
        MainActivity main = openMain();
        meTab(main);
        main.findViewById(R.id.btnSetting).performClick();
        Activity settings = open(shadowOf(main).getNextStartedActivity());
        assertEquals(ModifyPhoneActivity.class.getName(), tap(settings, R.id.settingPhone).getComponent().getClassName());
        Intent terms = tap(settings, R.id.settingPrivacy);
        assertEquals(PrivateFileActivity.class.getName(), terms.getComponent().getClassName());
        // The terms page URL is built from the test server's base URL.
        assertEquals(server.baseUrl() + "use_licence.html", terms.getStringExtra("url"));
        assertEquals(UpdatePasswordActivity.class.getName(), tap(settings, R.id.settingPassword).getComponent().getClassName());

        Activity feedback = open(tap(settings, R.id.settingFeedback));
        ((EditText) feedback.findViewById(R.id.etFeedBack)).setText("很好用");
        feedback.findViewById(R.id.btnSubmit).performClick();
        waitFor(feedback::isFinishing);
        assertEquals("反馈成功!", ShadowToast.getTextOfLatestToast());

        // Logging out starts LoginActivity with CLEAR_TASK, empties the stored userId and removes
        // the cached User from the local database.
        Intent login = tap(settings, R.id.settingLogout);
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        assertTrue((login.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
        assertEquals("", PrefsUtils.getPreferences(app()).getString("userId", ""));
        assertNull(x.getDb(DbHelper.daoConfig).findFirst(User.class));
    }

    /** Changing the password, or binding a phone to a WeChat account, without a network says so. */
    @Test
    public void passwordChangeAndPhoneBindingWithoutANetworkSaySo() throws Exception {
        // The account is created by a WeChat sign-in, and a fresh phone number makes its code
        // unique.
        signIn(call("common/login/weixin.co", "code", "wx-" + newPhone()).getJSONObject("data"));
        Activity update = open(new Intent(app(), UpdatePasswordActivity.class));
        ((EditText) update.findViewById(R.id.upt_et_old)).setText("secret1");
        ((EditText) update.findViewById(R.id.upt_et_new)).setText("secret2");
        Activity bind = open(new Intent(app(), ModifyPhoneActivity.class));
        Country china = new Country();
        china.setId(1);
        bind.findViewById(R.id.mp_btnLocation).performClick();
        // The country comes back as the result of the location picker the bind screen started, as
        // a Country with id 1.
        shadowOf(bind).receiveResult(shadowOf(bind).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().putExtra("country", china));
        ((EditText) bind.findViewById(R.id.mp_etPhone)).setText(newPhone());
        ((EditText) bind.findViewById(R.id.mp_etCode)).setText("123456");
        ((EditText) bind.findViewById(R.id.pass)).setText("secret1");
        // Both screens are filled in before the server goes down. Each click must then show
        // exactly one toast, counted as 1 and then 2.
        withServerDown(() -> {
            update.findViewById(R.id.btnUpd).performClick();
            waitFor(() -> ShadowToast.shownToastCount() == 1);
            bind.findViewById(R.id.mp_btnLogin).performClick();
            waitFor(() -> ShadowToast.shownToastCount() == 2);
        });
    }

    /** Job 21: a pushed message opens the user (fansId); a clicked push notification opens the post (postId). */
    @Test
    public void pushOpensTheUserOrThePost() throws Exception {
        signIn(newUser("小我"));
        // A "custom" push carries its text and a fansId extra. The service shows that text as a
        // toast and opens FansInformationActivity with the extra as userId.
        push("{\"display_type\":\"custom\",\"custom\":\"小粉关注了你\",\"extra\":{\"fansId\":\"7\"}}");
        Intent user = shadowOf((Application) app()).getNextStartedActivity();
        assertEquals(FansInformationActivity.class.getName(), user.getComponent().getClassName());
        assertEquals("7", user.getStringExtra("userId"));
        assertEquals("小粉关注了你", ShadowToast.getTextOfLatestToast());

        // A "notification" push posts a notification. Sending its content intent must open the
        // post detail with the postId extra.
        push("{\"display_type\":\"notification\",\"builder_id\":1,\"title\":\"新评论\",\"text\":\"写得好\","
                + "\"after_open\":\"go_custom\",\"extra\":{\"postId\":\"9\"}}");
        NotificationManager notifications = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
        shadowOf(notifications).getAllNotifications().get(0).contentIntent.send();
        idle();
        Intent post = shadowOf((Application) app()).getNextStartedActivity();
        assertEquals(TapActivityNew.class.getName(), post.getComponent().getClassName());
        assertEquals("9", post.getStringExtra("postId"));
    }

    // ---- helpers ----

    /** Picks a picture for my avatar from the gallery, crops it in uCrop and hands the crop back. */
    private static void newAvatar(MainActivity main) throws Exception {
        // The Me tab must be shown first, because userIcon lives in it.
        meTab(main);
        // Granting read access first keeps a permission request from holding up the gallery pick.
        shadowOf(main.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        main.findViewById(R.id.userIcon).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 1, 1);
        ShadowActivity shadow = shadowOf(main);
        ShadowActivity.IntentForResult picker = shadow.getNextStartedActivityForResult();
        File jpeg = new File(main.getCacheDir(), "face.jpg");
        // A real 64×48 JPEG is written so that uCrop has an image it can decode. Its file URI is
        // returned as the gallery's result.
        ImageIO.write(new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB), "jpg", jpeg);
        shadow.receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(jpeg)));

        // The picked image then makes the main screen start uCrop for a result.
        ShadowActivity.IntentForResult crop = shadow.getNextStartedActivityForResult();
        UCropActivity ucrop = Robolectric.buildActivity(UCropActivity.class, crop.intent).setup().get();
        ImageView image = (ImageView) ucrop.findViewById(com.yalantis.ucrop.R.id.image_view_crop);
        // The crop menu is used only after the crop view has loaded the image.
        waitFor(() -> image.getDrawable() != null);
        shadowOf(ucrop).clickMenuItem(com.yalantis.ucrop.R.id.menu_crop);
        waitFor(ucrop::isFinishing);
        // uCrop's own result code and intent are handed back to the main screen, closing the round
        // trip.
        shadow.receiveResult(crop.intent, shadowOf(ucrop).getResultCode(), shadowOf(ucrop).getResultIntent());
    }

    private static MainActivity openMain() {
        return Robolectric.buildActivity(MainActivity.class).setup().visible().get();
    }

    private static MeFragment2 meTab(MainActivity main) {
        // state_5 is the bottom-bar button for the Me tab. Idling lets the fragment attach before
        // it is looked up.
        main.findViewById(R.id.state_5).performClick();
        idle();
        return fragment(main, MeFragment2.class);
    }

    /** A fling as the list reports it to its scroll listener: moving, the move, then idle. */
    private static void fling(MyListView list, Runnable move) {
        // The order matters: the fling state, then the move, then settling, and last the idle
        // state. The list's bottom check is expected to run on that idle state.
        list.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_FLING);
        move.run();
        idle();
        list.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
    }

    private static int rows(ListView list) {
        // Header views count in getCount, so they are subtracted. For example, 21 items with 1
        // header gives 20 rows.
        return list.getCount() - list.getHeaderViewsCount();
    }

    /** The row's view as the list builds it (position counted after the header). */
    private static View row(ListView list, int position) {
        // The position is shifted past the headers. A null convertView makes the adapter build a
        // fresh view instead of reusing one.
        return list.getAdapter().getView(position + list.getHeaderViewsCount(), null, list);
    }

    private static MyMessageActivity messages() throws Exception {
        MyMessageActivity messages = (MyMessageActivity) open(new Intent(app(), MyMessageActivity.class));
        SwipeRefreshLayout spinner = (SwipeRefreshLayout) messages.findViewById(R.id.refreshLayout);
        RecyclerView list = (RecyclerView) messages.findViewById(R.id.messageList);
        // The screen is ready only once at least one row exists and the refresh spinner has
        // stopped.
        waitFor(() -> count(list) > 0 && !spinner.isRefreshing());
        return messages;
    }

    /** The message row showing content. */
    private static View message(RecyclerView list, String content) {
        // Returns the first row whose content matches, and fails with that content when none does.
        for (int i = 0; i < count(list); i++) {
            if (content.equals(text(row(list, i), R.id.message_content))) {
                return row(list, i);
            }
        }
        throw new AssertionError(content);
    }

    private static int color(View message) {
        // The content's current text color is how a row's read state is checked.
        return ((TextView) message.findViewById(R.id.message_content)).getCurrentTextColor();
    }

    private static Intent userPage(JSONObject user) {
        return new Intent(app(), FansInformationActivity.class).putExtra("userId", user.getString("id"));
    }

    /** The user as the server stores it. */
    private static JSONObject stored(JSONObject user) throws Exception {
        // Viewing oneself gives the stored record of that user.
        return info(user, user);
    }

    private static JSONObject info(JSONObject viewer, JSONObject user) throws Exception {
        // The followId parameter names the user being looked up, and the returned isFollow is
        // relative to viewer.
        return as(viewer, "user/info.co", "followId", user.getString("id")).getJSONObject("data");
    }

    /** Picks the item at index in the row's list dialog; waits until the server and the row hold value. */
    private static void pick(JSONObject user, Activity activity, int item, int index, String key, String value)
            throws Exception {
        idle(); // the last dialog's dismissal, which lets the row open the next one
        activity.findViewById(item).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, index, index);
        expect(user, activity, item, key, value, value);
    }

    /** Waits until the server holds value under key and the profile row shows shown. */
    private static void expect(JSONObject user, Activity activity, int item, String key, String value, String shown)
            throws Exception {
        // Each poll re-reads the server, so the wait ends only when the stored value and the row
        // both match.
        waitFor(() -> value.equals(stored(user).getString(key)) && shown.equals(right(activity.findViewById(item))));
    }

    /** The value shown by a MyProfileItem. */
    private static String right(View item) {
        return text(item, R.id.text_profile_right);
    }

    private static Intent tap(Activity activity, int id) {
        // Clicks the view and returns the intent that the click started, or null if it started
        // none.
        activity.findViewById(id).performClick();
        return shadowOf(activity).getNextStartedActivity();
    }

    /** Delivers a message through the push stand-in as its SDK service does. */
    private static void push(String body) {
        Robolectric.buildIntentService(MyPushIntentService.class,
                new Intent(app(), MyPushIntentService.class).putExtra("body", body)).create().handleIntent();
        idle();
    }
}
