/*
 * Robolectric tests for a post's detail screen: its post and comments, likes, commenting, the
 * home-province prompt, and full-screen pictures. Each test seeds users, posts and comments
 * through server calls. It then opens TapActivityNew through detail, waits for the loaded content,
 * and checks both the views and the server's record. The comment helper drives PostCommentActivity
 * end to end and requires that it finishes with a success toast while the detail stays open.
 */
package com.meltevia.taptip;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.meltevia.taptip.activities.FansInformationActivity;
import com.meltevia.taptip.activities.MyProfileActivity;
import com.meltevia.taptip.activities.PostCommentActivity;
import com.meltevia.taptip.activities.TapActivityNew;
import com.meltevia.taptip.v2.actvities.GalleyActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 11, 12 and 14: a post's detail with its comments, commenting, pictures full screen. */
public class PostDetailTest extends FeedTestBase {

    /** Job 11: the post and its comments; like both, a second tap takes it back; the author's page, the comment screen. */
    @Test
    public void detailShowsPostAndCommentsAndLikesThem() throws Exception {
        final JSONObject me = signIn(newUser("读者"));
        JSONObject author = newUser("作者");
        final String id = publish(author, "1", "详情标题", "详情正文", "", false);
        // The author comments on his own post, which is why the comment's origin line ends with
        // "楼主".
        as(author, "comment/comment.co", "postId", id, "content", "楼主来了", "isAnonymous", "0");

        final TapActivityNew detail = detail(id).get();
        final RecyclerView comments = (RecyclerView) detail.findViewById(R.id.tapCommentList);
        waitFor(() -> "详情正文".equals(text(detail, R.id.tapContent)) && count(comments) == 1);
        assertEquals("详情标题", text(detail, R.id.tapTitle));
        assertEquals("作者", text(detail, R.id.tapUserName));
        assertEquals("楼主来了", text(row(comments, 0), R.id.itemContent));
        assertTrue(text(row(comments, 0), R.id.itemFrom).endsWith("楼主"));
        assertEquals("a row spans the list", comments.getWidth(), row(comments, 0).getWidth());

        // Pass one likes both the post and the comment, so the counts become "1". Pass two taps
        // again and takes both likes back to "0". Each pass checks the views first and then waits
        // for the server.
        for (final String likes : new String[]{"1", "0"}) {
            detail.findViewById(R.id.tapLike).performClick();
            row(comments, 0).findViewById(R.id.ivIsGood).performClick();
            idle();
            assertEquals(likes, text(detail, R.id.tapGoods));
            assertEquals(likes, text(row(comments, 0), R.id.itemNumbers));
            waitFor(() -> likes.equals(as(me, "post/get.co", "postId", id).getJSONObject("data").getString("goodTimes"))
                    && likes.equals(comments(me, id).getJSONObject(0).getString("goodTimes")));
        }

        detail.findViewById(R.id.tapHeadIcon).performClick();
        Intent page = shadowOf(detail).getNextStartedActivity();
        assertEquals(FansInformationActivity.class.getName(), page.getComponent().getClassName());
        assertEquals(author.getString("id"), page.getStringExtra("userId"));
        // The comment button passes the post id and the author's id on to PostCommentActivity.
        detail.findViewById(R.id.tapBtnComment).performClick();
        Intent comment = shadowOf(detail).getNextStartedActivity();
        assertEquals(PostCommentActivity.class.getName(), comment.getComponent().getClassName());
        assertEquals(id, comment.getStringExtra("id"));
        assertEquals(author.getString("id"), comment.getStringExtra("userId"));
    }

    /** Job 12: comment on someone's post, then anonymously, and see both in the detail. */
    @Test
    public void commentsOpenlyAndAnonymouslyShowInDetail() throws Exception {
        JSONObject me = signIn(newUser("评论者"));
        String id = publish(newUser("发帖人"), "0", "", "有人吗", "", false);
        ActivityController<TapActivityNew> controller = detail(id);
        final TapActivityNew detail = controller.get();
        waitFor(() -> "有人吗".equals(text(detail, R.id.tapContent)));

        comment(detail, "我来了", false);
        comment(detail, "悄悄说", true);
        // Pausing and resuming makes the detail reload its comments, so both new ones appear.
        controller.pause().resume();
        final RecyclerView comments = (RecyclerView) detail.findViewById(R.id.tapCommentList);
        waitFor(() -> count(comments) == 2);
        assertEquals("评论者", text(row(comments, 0), R.id.itemName1));
        assertEquals("我来了", text(row(comments, 0), R.id.itemContent));
        assertEquals("匿名用户", text(row(comments, 1), R.id.itemName1));
        assertEquals("悄悄说", text(row(comments, 1), R.id.itemContent));
        // Comments come back oldest first, so index 1 is the anonymous one.
        assertEquals("true", comments(me, id).getJSONObject(1).getString("isAnonymous"));
        assertEquals("2", text(detail, R.id.tapCommentTimes));
    }

    /** Job 12's rule: a domestic user without a home province is sent to the profile first. */
    @Test
    public void commentWithoutAHomeProvinceOffersTheProfile() throws Exception {
        // A user created by plain registration has no home province, which brings up the prompt.
        signIn(register(newPhone(), "secret1"));
        String id = publish(newUser("发帖人"), "0", "", "无家乡", "", false);
        final TapActivityNew detail = detail(id).get();
        waitFor(() -> "无家乡".equals(text(detail, R.id.tapContent)));
        detail.findViewById(R.id.tapBtnComment).performClick();
        Activity screen = open(shadowOf(detail).getNextStartedActivity());
        // The prompt is shown on the comment screen. Its positive button "去绑定" must lead to
        // MyProfileActivity.
        AlertDialog prompt = (AlertDialog) ShadowDialog.getLatestDialog();
        Button bind = prompt.getButton(AlertDialog.BUTTON_POSITIVE);
        assertEquals(View.VISIBLE, bind.getVisibility());
        assertEquals("去绑定", bind.getText().toString());
        assertEquals(View.VISIBLE, prompt.getButton(AlertDialog.BUTTON_NEGATIVE).getVisibility());
        bind.performClick();
        idle();
        assertEquals(MyProfileActivity.class.getName(), started(screen));
    }

    /** Job 14: a post's pictures and a user's avatar full screen; a tap closes the gallery. */
    @Test
    public void picturesOfPostAndAvatarOpenFullScreen() throws Exception {
        signIn(newUser("看图的"));
        JSONObject author = newUser("晒图的");
        // The author gets an avatar so the avatar check below has a picture to open.
        as(author, "user/edit.co", "avatar", "face.png");
        String id = publish(author, "2", "", "两张图", "p1.png#p2.png", false);
        final TapActivityNew detail = detail(id).get();
        final ViewGroup images = (ViewGroup) detail.findViewById(R.id.tapImages);
        waitFor(() -> images.getChildCount() == 2);

        // Tapping the second picture still passes the full array of pictures.
        images.getChildAt(1).performClick();
        Intent pictures = shadowOf(detail).getNextStartedActivity();
        assertArrayEquals(new String[]{"p1.png", "p2.png"}, pictures.getStringArrayExtra("pictures"));
        Activity gallery = open(pictures);
        ViewGroup pager = (ViewGroup) gallery.findViewById(R.id.gallery);
        assertEquals(2, ((android.support.v4.view.ViewPager) pager).getAdapter().getCount());
        // A tap on a gallery page closes the gallery.
        pager.getChildAt(0).performClick();
        assertTrue(gallery.isFinishing());

        detail.findViewById(R.id.tapHeadIcon).performClick();
        final Activity page = open(shadowOf(detail).getNextStartedActivity());
        waitFor(() -> "晒图的".equals(text(page, R.id.userName)));
        page.findViewById(R.id.userIcon).performClick();
        Intent avatar = shadowOf(page).getNextStartedActivity();
        assertEquals(GalleyActivity.class.getName(), avatar.getComponent().getClassName());
        assertArrayEquals(new String[]{"face.png"}, avatar.getStringArrayExtra("pictures"));
    }

    /**
     * The controller is returned, not just the activity, so tests can pause and resume the screen.
     */
    static ActivityController<TapActivityNew> detail(String postId) {
        return Robolectric.buildActivity(TapActivityNew.class,
                new Intent(app(), TapActivityNew.class).putExtra("postId", postId)).setup().visible();
    }

    static JSONArray comments(JSONObject user, String postId) throws Exception {
        // Reads the first page of up to 20 comments, in the order the server returns them.
        return as(user, "comment/list.co", "postId", postId, "pageNo", "1", "pageSize", "20").getJSONArray("data");
    }

    /** Opens the comment screen from the detail, types, ticks anonymous on its bar if asked, sends. */
    private static void comment(TapActivityNew detail, String content, boolean anonymous) throws Exception {
        detail.findViewById(R.id.tapBtnComment).performClick();
        final Activity screen = open(shadowOf(detail).getNextStartedActivity());
        ((EditText) screen.findViewById(R.id.commentContent)).setText(content);
        if (anonymous) {
            // the bar rides above the soft keyboard, which Robolectric never shows
            Field bar = PostCommentActivity.class.getDeclaredField("bottomView");
            bar.setAccessible(true);
            ((View) bar.get(screen)).findViewById(R.id.btnNiMing).performClick();
        }
        screen.findViewById(R.id.btnSubmit).performClick();
        // The comment screen finishes only after the send has succeeded, and the detail must stay
        // open.
        waitFor(screen::isFinishing);
        assertEquals("回复成功!", ShadowToast.getTextOfLatestToast());
        assertFalse(detail.isFinishing());
    }
}
