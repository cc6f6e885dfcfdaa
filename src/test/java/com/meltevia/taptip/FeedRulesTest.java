package com.meltevia.taptip;

import android.support.design.widget.TabLayout;
import android.support.v7.widget.RecyclerView;

import com.alibaba.fastjson.JSONObject;
import com.meltevia.taptip.activities.MainActivity;
import com.meltevia.taptip.activities.TapActivityNew;
import com.meltevia.taptip.fragments.HotListFragment;
import com.meltevia.taptip.fragments.ZoneFragment;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLog;

import static org.junit.Assert.assertEquals;

/** The paging rules the feeds and the detail rest on. */
public class FeedRulesTest extends FeedTestBase {

    /**
     * A post published after page 1 was shown pushes page 1's last post onto page 2: the page
     * must still add its new posts (both the follow feed's and the collected list's adapter).
     */
    @Test
    public void pageHoldingAShownPostStillAddsItsNewPosts() throws Exception {
        // Only me is signed in on the device; star is a second server user whose posts reach me
        // through the follow below.
        JSONObject me = signIn(newUser("翻页的"));
        JSONObject star = newUser("常发的");
        as(me, "follow/follow.co", "fansId", me.getString("id"), "followId", star.getString("id"));
        // Each of the 21 posts is also collected by me, so the follow feed and the collected list
        // hold the same 21 posts and each shows 20 on page 1.
        for (int i = 1; i <= 21; i++) {
            as(me, "post/collect.co", "postId", publish(star, "0", "", "帖子 " + i, "", false));
        }
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().visible().get();
        final RecyclerView zone = list(fragment(main, ZoneFragment.class), R.id.friendPostList);
        // Opens Discover; its second tab is the collected list, so both lists load side by side.
        main.findViewById(R.id.state_2).performClick();
        ((TabLayout) main.findViewById(R.id.disTabs)).getTabAt(1).select();
        final RecyclerView collected = list(fragment(main, HotListFragment.class), R.id.hotList);
        waitFor(() -> count(zone) == 20 && count(collected) == 20);

        // With 22 posts, newest first, page 2 now holds posts 2 and 1, and post 2 is already row
        // 19 of page 1. Only post 1 is new, so each list should reach 21 rows, not 22.
        as(me, "post/collect.co", "postId", publish(star, "0", "", "帖子 22", "", false));
        scrollToEnd(zone);
        scrollToEnd(collected);
        waitFor(() -> count(zone) == 21 && count(collected) == 21);
        // Row 20 is post 1, which shows that post 2 was not added a second time and that post 1
        // was not dropped.
        assertEquals("帖子 1", text(row(zone, 20), R.id.post_content));
        assertEquals("帖子 1", text(row(collected, 20), R.id.post_content));
    }

    /**
     * The detail asks for comment page 1; its list asks for page 2 when page 1 is full, once, and
     * an empty page 2 (exactly 20 comments) is asked for once too.
     */
    @Test
    public void commentsPageOnFromAFullFirstPage() throws Exception {
        JSONObject me = signIn(newUser("看评论的"));
        String id = publish(me, "0", "", "热闹的帖子", "", false);
        // Twenty-one distinct commenters fill page 1 with 20 comments and leave one for page 2.
        for (int i = 1; i <= 21; i++) {
            as(newUser("评论" + i), "comment/comment.co", "postId", id, "content", "第" + i + "条", "isAnonymous", "0");
        }
        TapActivityNew detail = PostDetailTest.detail(id).get();
        final RecyclerView comments = (RecyclerView) detail.findViewById(R.id.tapCommentList);
        waitFor(() -> count(comments) == 20);
        scrollToEnd(comments);
        // A second scroll binds the last row again; the count check just below shows it did not
        // append page 2 twice.
        scrollToEnd(comments);
        waitFor(() -> count(comments) == 21);
        idle();
        assertEquals(21, count(comments));
        assertEquals("第21条", text(row(comments, 20), R.id.itemContent));

        // Exactly 20 comments fill page 1, so the list asks for page 2, which comes back empty.
        String twenty = publish(me, "0", "", "二十条评论", "", false);
        JSONObject talker = newUser("话多的");
        for (int i = 1; i <= 20; i++) {
            as(talker, "comment/comment.co", "postId", twenty, "content", "第" + i + "条", "isAnonymous", "0");
        }
        // Clearing the log leaves only this detail's page requests to count.
        ShadowLog.clear();
        final RecyclerView full = (RecyclerView) PostDetailTest.detail(twenty).get().findViewById(R.id.tapCommentList);
        waitFor(() -> count(full) == 20);
        scrollToEnd(full);
        // Gives any further page request time to be sent and answered before counting.
        for (int i = 0; i < 5; i++) {
            Thread.sleep(100);
            idle();
        }
        assertEquals(20, count(full));
        assertEquals("page 2 asked for once", 1, ShadowLog.getLogsForTag("TapTip").stream()
                .filter(log -> "加载更多: 2".equals(log.msg)).count());
    }
}
