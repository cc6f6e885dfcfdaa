/*
 * Shows one post with its comments and lets the reader like, collect and comment on it. post stays
 * null until the first loadPost reply, and every click handler checks it, so taps before then do
 * nothing. Each onResume runs loadPost and loadComments, whose replies fill post and hand comment
 * page 1 to commentFragment. Like and collect change post locally and redraw through showPost
 * before their request goes out. The callback from reloadIfRefused fetches the post again, so a
 * refused change is replaced by what the server holds. showPost redraws the whole view from post
 * each time it runs.
 */
package com.meltevia.taptip.activities;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.meltevia.taptip.R;
import com.meltevia.taptip.domain.CommentItem;
import com.meltevia.taptip.domain.Post;
import com.meltevia.taptip.fragments.CommentFragment;
import com.meltevia.taptip.image.ImageHelper;
import com.meltevia.taptip.service.ApiClient;
import com.meltevia.taptip.service.PostService;
import com.meltevia.taptip.util.ImageUtils;
import com.meltevia.taptip.v2.actvities.GalleyActivity;

import org.xutils.view.annotation.ViewInject;
import org.xutils.x;

/**
 * 帖子详情: the post of the "postId" extra above its comments (CommentFragment, which pages on by
 * itself). The avatar opens the author's page, a picture the gallery, the like icon likes or
 * unlikes, 收藏 collects or un-collects, the bottom bar opens PostCommentActivity. The post and
 * the first comment page load on every resume, so a comment just written shows on return.
 */
public class TapActivityNew extends BaseActivity {

    @ViewInject(R.id.tapHeadIcon) ImageView headIcon;
    @ViewInject(R.id.tapUserName) TextView userName;
    @ViewInject(R.id.tapFrom) TextView fromText;
    @ViewInject(R.id.tapTitle) TextView titleText;
    @ViewInject(R.id.tapContent) TextView contentText;
    @ViewInject(R.id.tapImages) LinearLayout imagesLayout;
    @ViewInject(R.id.tapLike) ImageView likeView;
    @ViewInject(R.id.tapGoods) TextView goodTimesText;
    @ViewInject(R.id.tapViewTimes) TextView viewTimesText;
    @ViewInject(R.id.tapCommentTimes) TextView commentTimesText;
    @ViewInject(R.id.tapCollect) TextView collectView;

    /**
     * Taken from the "postId" extra; every request and the comment fragment use it.
     */
    private String postId;
    /**
     * Null until the first getPost reply arrives; toggleLike and toggleCollect then change it in
     * place.
     */
    private Post post;
    private CommentFragment commentFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tap_new);
        x.view().inject(this);
        postId = getIntent().getStringExtra("postId");

        // Added once here; its list is replaced from loadComments on every resume.
        commentFragment = new CommentFragment().setPostId(postId);
        getSupportFragmentManager().beginTransaction().add(R.id.tapComments, commentFragment).commit();

        headIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Anonymous posts do not open the author's page.
                if (post != null && !"true".equals(post.getIsAnonymous())) {
                    Intent intent = new Intent(TapActivityNew.this, FansInformationActivity.class);
                    intent.putExtra("userId", post.getUserId());
                    startActivity(intent);
                }
            }
        });
        likeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (post != null) {
                    toggleLike();
                }
            }
        });
        collectView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (post != null) {
                    toggleCollect();
                }
            }
        });
        findViewById(R.id.tapBtnComment).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (post != null) {
                    Intent intent = new Intent(TapActivityNew.this, PostCommentActivity.class);
                    intent.putExtra("id", postId);
                    intent.putExtra("userId", post.getUserId());
                    // The post's anonymity goes along as a boolean extra, so PostCommentActivity
                    // receives it without loading the post itself.
                    intent.putExtra("anonymous", "true".equals(post.getIsAnonymous()));
                    startActivity(intent);
                }
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // onResume also runs right after onCreate, so this is the first load as well.
        loadPost();
        loadComments();
    }

    private void loadPost() {
        new PostService().getPost(postId, new ApiClient.ResultCallback() {
            @Override
            public void onStart() {
            }

            @Override
            public void onSuccess(JSONObject result) {
                // Replaces post wholesale with the server's copy, including its like and collect
                // state.
                post = result.getObject("data", Post.class);
                showPost();
            }

            @Override
            public void onError(String error) {
                showToast(error);
            }
        });
    }

    private void loadComments() {
        new PostService().loadComments(1, postId, new ApiClient.ResultCallback() {
            @Override
            public void onStart() {
            }

            @Override
            public void onSuccess(JSONObject result) {
                // The whole first page parsed from data is handed over at once.
                commentFragment.setComments(JSON.parseArray(result.getJSONArray("data").toJSONString(), CommentItem.class));
            }

            @Override
            public void onError(String error) {
            }
        });
    }

    /**
     * The icon and count change at once; a refused request reloads the post to show what the
     * server holds.
     */
    private void toggleLike() {
        // Worked example: isGood "false" with goodTimes "12" becomes "true" and "13", and a second
        // tap gives back "false" and "12". goodTimes must be a decimal integer string, or
        // Integer.valueOf throws NumberFormatException.
        boolean liked = "true".equals(post.getIsGood());
        post.setIsGood("" + !liked);
        post.setGoodTimes("" + (Integer.valueOf(post.getGoodTimes()) + (liked ? -1 : 1)));
        showPost();
        // The request is chosen from the state before the toggle, so a post that was liked is sent
        // an unlike.
        if (liked) {
            new PostService().unlikePost(postId, reloadIfRefused());
        } else {
            new PostService().likePost(postId, reloadIfRefused());
        }
    }

    /** As toggleLike: the text changes at once, a refusal reloads the post. */
    private void toggleCollect() {
        boolean collected = "true".equals(post.getIsCollect());
        post.setIsCollect("" + !collected);
        showPost();
        if (collected) {
            // uncollectPost also takes this activity as a context; collectPost does not.
            new PostService().uncollectPost(this, postId, reloadIfRefused());
        } else {
            new PostService().collectPost(postId, reloadIfRefused());
        }
    }

    /**
     * Success needs no work, because post already shows the new state; a refusal shows a toast and
     * fetches the post again.
     */
    private ApiClient.ResultCallback reloadIfRefused() {
        return new ApiClient.ResultCallback() {
            @Override
            public void onStart() {
            }

            @Override
            public void onSuccess(JSONObject result) {
            }

            @Override
            public void onError(String error) {
                showToast(error);
                loadPost();
            }
        };
    }

    private void showPost() {
        // post must be non-null here; every caller reaches this point only after post has been
        // set.
        if ("true".equals(post.getIsAnonymous())) {
            userName.setText("匿名用户");
            ImageUtils.loadImage(R.drawable.icon_anoy, this, headIcon);
        } else {
            userName.setText(post.getNickName());
            ImageHelper.loadGenderAvatar(post.getSex(), post.getAvatar(), this, headIcon);
        }
        // Internal users show their home province, all others their school.
        fromText.setText("来自: " + ("true".equals(post.getIsInternal()) ? post.getHomeProvinceStr() : post.getFromSchoolStr()));
        // An empty or null title hides the view instead of leaving a blank line.
        titleText.setVisibility(TextUtils.isEmpty(post.getTitle()) ? View.GONE : View.VISIBLE);
        titleText.setText(post.getTitle());
        contentText.setText(post.getContent());
        goodTimesText.setText(post.getGoodTimes());
        viewTimesText.setText(post.getViewTimes());
        commentTimesText.setText(post.getCommentTimes());
        likeView.setImageResource("true".equals(post.getIsGood()) ? R.drawable.nice_hover : R.drawable.nice);
        collectView.setText("true".equals(post.getIsCollect()) ? "已收藏" : "收藏");

        // Images come as one string separated by '#'; every picture opens the gallery with all.
        imagesLayout.removeAllViews();
        // The old pictures were removed just above, because showPost runs again on every load and
        // toggle and would otherwise stack copies. For example, "a.jpg#b.jpg" gives two pictures.
        if (!TextUtils.isEmpty(post.getImages())) {
            final String[] pictures = post.getImages().split("#");
            // 100 dp converted to pixels, e.g. a density of 2.0 gives squares of 200 px.
            int size = (int) (getResources().getDisplayMetrics().density * 100);
            for (String picture : pictures) {
                ImageView image = (ImageView) View.inflate(this, R.layout.layout_top_img, null);
                ImageUtils.loadImage(picture, this, image);
                image.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(TapActivityNew.this, GalleyActivity.class);
                        // Every picture passes the whole array, not its own position in it.
                        intent.putExtra("pictures", pictures);
                        startActivity(intent);
                    }
                });
                imagesLayout.addView(image, new LinearLayout.LayoutParams(size, size));
            }
        }
    }
}
