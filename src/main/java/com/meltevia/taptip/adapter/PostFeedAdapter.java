/*
 * Turns fastjson arrays of posts into a RecyclerView feed and draws each post into a reusable row.
 * The posts list is the single source for item count, binding and the like listener, and
 * replacePosts, refreshPosts, appendNewPosts and reloadPosts each change it and then ask for a
 * full redraw. During binding, bindPostViewHolder leaves state in view tags: the post id on the
 * nickname view and an id:isGood:position string on the like button. The click listeners set up in
 * createPostViewHolder read those tags, so a row has to be bound before it is clicked. Binding the
 * last row asks PostService for the next page of 20, and the fetched posts reach the list outside
 * this class.
 */
package com.meltevia.taptip.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.meltevia.taptip.R;
import com.meltevia.taptip.activities.TapActivityNew;
import com.meltevia.taptip.domain.Post;
import com.meltevia.taptip.service.ApiClient;
import com.meltevia.taptip.service.PostService;
import com.meltevia.taptip.util.ActivityNavigator;
import com.meltevia.taptip.util.ImageUtils;
import com.meltevia.taptip.util.LogUtils;
import com.meltevia.taptip.image.ImageHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * Single view type: every holder is a PostFeedViewHolder, and onBindViewHolder casts to it without
 * checking.
 */
public class PostFeedAdapter extends RecyclerView.Adapter {
    /**
     * Looks up the subviews of layout_post_item once for each inflated row, so that rebinding a
     * recycled row only sets values.
     */
    static class PostFeedViewHolder extends RecyclerView.ViewHolder {
        public ImageView headIcon;
        public TextView nicknameText;
        public TextView fromText;
        public TextView titleText;
        public TextView typeText;
        public TextView contentText;
        public ImageView hotIcon;
        public TextView goodCountText;
        public TextView viewCountText;
        public TextView commentCountText;
        public ImageView noImageIcon;
        public TextView imageCountText;
        public ImageView goodButton;
        public ViewPager imagePager;

        public PostFeedViewHolder(View itemView) {
            super(itemView);
            // 头像
            headIcon = (ImageView) itemView.findViewById(R.id.post_item_head_icon);
            // 用户名
            nicknameText = (TextView) itemView.findViewById(R.id.post_username);
            // 来自哪里
            fromText = (TextView) itemView.findViewById(R.id.post_from);
            // post标题
            titleText = (TextView) itemView.findViewById(R.id.post_title);
            // tap / tip / top
            typeText = (TextView) itemView.findViewById(R.id.post_type);
            // 文章内容
            contentText = (TextView) itemView.findViewById(R.id.post_content);
            // 是否是hot post
            hotIcon = (ImageView) itemView.findViewById(R.id.post_hot);

            // 赞文章次数
            goodCountText = (TextView) itemView.findViewById(R.id.post_goods);
            // 看本文章次数
            viewCountText = (TextView) itemView.findViewById(R.id.post_viewtimes);
            // 评论文章次数
            commentCountText = (TextView) itemView.findViewById(R.id.post_comments);
            // 图片标识
            noImageIcon = (ImageView) itemView.findViewById(R.id.imgnothing01);
            // Shows how many '#'-separated image paths a post has, next to noImageIcon.
            imageCountText = (TextView) itemView.findViewById(R.id.post_imgSize);
            // Like toggle whose tag, written at the end of binding, carries the state its listener
            // parses.
            goodButton = (ImageView) itemView.findViewById(R.id.ivClicked);

            // Receives a fresh PagerAdapter each time an image post with paths is bound into this
            // row.
            imagePager = (ViewPager) itemView.findViewById(R.id.picPager);
        }
    }

    /**
     * Public and swapped by reference in replacePosts and refreshPosts, while appendNewPosts and
     * reloadPosts change whichever list object is current in place.
     */
    public List<Post> posts = new ArrayList<Post>();
    private String category;
    /**
     * Supplies the Activity used to inflate rows and start the detail screen, so it must be
     * attached whenever rows are created or clicked.
     */
    private Fragment fragment;

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        this.bindPostViewHolder((PostFeedViewHolder) holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType){
        return this.createPostViewHolder(parent, viewType);
    }

    public PostFeedAdapter(Fragment fragment, String category) {
        this.fragment = fragment;
        this.category = category;
    }
    /**
     * category stays null here, and loadNewPosts then receives null.
     */
    public PostFeedAdapter(Fragment fragment) {
        this.fragment = fragment;
    }

    /**
     * Keeps the caller's list object itself, so later appends or reloads also change that caller's
     * list.
     */
    public void replacePosts(List<Post> posts) {
        this.posts = posts;
        this.notifyDataSetChanged();
    }

    /**
     * Clears the current list, which also empties any list installed through replacePosts. It then
     * installs a new list parsed by serialising the array and reading it back as Post objects.
     */
    public void refreshPosts(JSONArray posts) {
        this.posts.clear();
        this.posts = null;
        this.posts = new ArrayList<>();
        this.posts = JSONArray.parseArray(posts.toJSONString(), Post.class);
        this.notifyDataSetChanged();
    }

    /**
     * Any payload that is not a fastjson JSONArray, null included, returns early and leaves the
     * list and views unchanged.
     */
    public void appendNewPosts(Object posts) {
        if (posts == null) {
            return;
        }
        if (!(posts instanceof JSONArray)) {
            return;
        }
        JSONArray jsonPosts = (JSONArray) posts;
        List<Post> newPosts = JSONArray.parseArray(jsonPosts.toJSONString(), Post.class);

        // 已有相同id的文章时不追加
        for (int i = 0; i < this.posts.size(); i++) {
            for (int j = 0; j < newPosts.size(); j++) {
                if (this.posts.get(i).getId().equals(newPosts.get(j).getId())) {
                    newPosts.remove(j);
                    break;
                }
            }
        }
        this.posts.addAll(newPosts);
        this.notifyDataSetChanged();
    }

    /**
     * Null is ignored. Otherwise the same list object is cleared and refilled, so its reference
     * does not change.
     */
    public void reloadPosts(List<Post> reloaded) {
        if (reloaded == null) {
            return;
        }
        this.posts.clear();
        this.posts.addAll(reloaded);
        this.notifyDataSetChanged();
    }

    /**
     * Both listeners are attached once per holder and read the bound post from tags rather than
     * capturing it. This keeps them correct after the holder is rebound to another position.
     */
    public PostFeedViewHolder createPostViewHolder(ViewGroup parent, int viewType) {
        LogUtils.debug("PostAdapter onCreateViewHolder " + category);
        View view = View.inflate(fragment.getActivity(), R.layout.layout_post_item, null);

        final PostFeedViewHolder holder = new PostFeedViewHolder(view);
        // 点击显示详情
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The post id comes from the nickname view's tag, which is set on each bind.
                ActivityNavigator.startActivityWithExtraOptionalFinish(fragment.getActivity(),
                        TapActivityNew.class, false, "postId", holder.nicknameText.getTag().toString());
            }
        });
        // 点赞
        holder.goodButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The tag is written as id:isGood:position. For example, '42:true:3' means post 42
                // at index 3 is liked now.
                String[] str = ((v.getTag().toString()).split(":"));

                final String id = str[0];
                String liked = str[1];
                String position = str[2];
                // The local post changes before the request is sent: isGood flips and the count
                // drops by one, so '10' becomes '9'. A count that is not numeric makes
                // Integer.valueOf throw.
                if ("true".equals(liked)) {
                    posts.get(Integer.parseInt(position)).setIsGood("false");
                    int goodTimes = Integer.valueOf(posts.get(Integer.parseInt(position)).getGoodTimes());
                    posts.get(Integer.parseInt(position)).setGoodTimes("" + (goodTimes - 1));
                    PostService postService = new PostService();
                    // onSuccess only sets the button background and onError does nothing, so the
                    // local change above stays whatever the server replies.
                    postService.unlikePost(id, new ApiClient.ResultCallback() {
                        @Override
                        public void onStart() {

                        }

                        @Override
                        public void onSuccess(JSONObject data) {
                            holder.goodButton.setBackgroundResource(R.drawable.nice);
                        }

                        @Override
                        public void onError(String errorMessage) {

                        }
                    });
                } else {
                    // Like branch, the mirror of the one above: isGood becomes 'true' and a count
                    // of '10' becomes '11'.
                    posts.get(Integer.parseInt(position)).setIsGood("true");
                    int goodTimes = Integer.valueOf(posts.get(Integer.parseInt(position)).getGoodTimes());
                    posts.get(Integer.parseInt(position)).setGoodTimes("" + (goodTimes + 1));
                    PostService postService = new PostService();
                    postService.likePost(id, new ApiClient.ResultCallback() {
                        @Override
                        public void onStart() {
                            
                        }

                        @Override
                        public void onSuccess(JSONObject data) {
                            holder.goodButton.setBackgroundResource(R.drawable.nice_hover);
                        }

                        @Override
                        public void onError(String errorMessage) {

                        }
                    });
                }
                // Rebinding all rows redraws the count and button image from the changed post and
                // rewrites the tag, so the next click reads the new isGood value.
                notifyDataSetChanged();
            }
        });
        return holder;
    }

    /**
     * Draws one post into a possibly recycled row. Each optional view gets its visibility set here
     * so nothing carries over from the row's previous post.
     */
    public void bindPostViewHolder(PostFeedViewHolder holder, int position) {
        // 滑到最后一项时加载下一页
        if (position == this.getItemCount() - 1) {
            new PostService().loadNewPosts(this.posts.size()/20 + 1, holder.commentCountText.getContext().getApplicationContext(), category);
        }

        final Post post = this.posts.get(position);

        // Only type '2' posts can show the image pager.
        boolean isImagePost = "2".equals(post.getPostType());
        // A recycled row is hidden first, so a type "2" post without images shows no earlier
        // pictures.
        holder.imagePager.setVisibility(View.GONE);
        if (isImagePost) {
            if (!TextUtils.isEmpty(post.getImages())) {

                final String images = post.getImages();
                holder.imagePager.setVisibility(View.VISIBLE);
                // With '#', each pager page inflates layout_top_img for one path, and destroyItem
                // removes pages that are no longer needed.
                if (images.contains("#")) {
                    final String imagesPath[] = images.split("#");
                    holder.imagePager.setAdapter(new PagerAdapter() {
                        @Override
                        public int getCount() {
                            return imagesPath.length;
                        }

                        @Override
                        public boolean isViewFromObject(View view, Object object) {
                            return view == object;
                        }

                        @Override
                        public Object instantiateItem(ViewGroup container, int position) {
                            ImageView tvName = (ImageView) View.inflate(container.getContext(), R.layout.layout_top_img, null);
                            ImageUtils.loadImage(imagesPath[position], container.getContext(), tvName);
                            container.addView(tvName);
                            return tvName;
                        }

                        @Override
                        public void destroyItem(ViewGroup container, int position, Object object) {
                            container.removeView((View) object);
                        }
                    });
                } else {
                    // A single path gets a one-page adapter holding a centre-cropped ImageView
                    // built in code.
                    holder.imagePager.setAdapter(new PagerAdapter() {
                        @Override
                        public int getCount() {
                            return 1;
                        }

                        @Override
                        public boolean isViewFromObject(View view, Object object) {
                            return view == object;
                        }

                        @Override
                        public Object instantiateItem(ViewGroup container, int position) {
                            ImageView tvName = new ImageView(container.getContext());
                            tvName.setScaleType(ImageView.ScaleType.CENTER_CROP);
                            ImageUtils.loadImage(post.getImages(), container.getContext(), tvName);
                            container.addView(tvName);
                            return tvName;
                        }

                        @Override
                        public void destroyItem(ViewGroup container, int position, Object object) {
                            container.removeView((View) object);
                        }
                    });
                }
            }
        } else {
            holder.imagePager.setVisibility(View.GONE);
        }
        // 用户名
        holder.nicknameText.setTag(post.getId());
        // 来自哪里
        String from = post.getFromSchool();
        // Falls back to the home province when the school is null or empty, so an empty school
        // with province P shows '来自: P'.
        String where = TextUtils.isEmpty(from) ? post.getHomeProvince() : from;

        holder.fromText.setText("来自: " + where);

        // The title shows only for type '1' posts with a non-empty title, and every other type
        // hides it.
        if ("1".equals(post.getPostType())) {
            holder.titleText.setVisibility(View.VISIBLE);
            holder.titleText.setText(post.getTitle());

        } else {
            holder.titleText.setVisibility(View.GONE);
        }

        if (TextUtils.isEmpty(post.getTitle())) {
            holder.titleText.setVisibility(View.GONE);
        }

        // The hot marker appears only for the exact string 'true'.
        if (!"true".equals(post.getIsHot())) {
            holder.hotIcon.setVisibility(View.GONE);
        } else {
            holder.hotIcon.setVisibility(View.VISIBLE);
        }
        // 文章内容
        if (TextUtils.isEmpty(post.getContent())) {
            holder.contentText.setVisibility(View.GONE);
        } else {
            holder.contentText.setVisibility(View.VISIBLE);
            holder.contentText.setText(post.getContent());
        }
        // 赞文章次数
        holder.goodCountText.setText(post.getGoodTimes());

        // 看文章次数
        holder.viewCountText.setText(post.getViewTimes());
        // 评论文章次数
        holder.commentCountText.setText(post.getCommentTimes());
        // tap / tip / top
        holder.typeText.setText("0".equals(post.getPostType()) ? "TAP" : "1".equals(post.getPostType()) ? "TIP" : "TOP");
        // 匿名用户显示默认头像

        if ("true".equals(post.getIsAnonymous())) {
            // Anonymous posts show a fixed name and the bundled anonymous icon instead of the
            // author's nickname and avatar.
            holder.nicknameText.setText("匿名用户");
            ImageUtils.loadImage(R.drawable.icon_anoy, holder.headIcon.getContext(), holder.headIcon);
        } else {
            // 用户名
            holder.nicknameText.setText(post.getNickName());
            // A named author's avatar is chosen by ImageHelper from the post's sex and avatar
            // values.
            ImageHelper.loadGenderAvatar(post.getSex(), post.getAvatar(), holder.headIcon.getContext(), holder.headIcon);
        }



        // Counts paths for any post type, not only type '2'. 'a#b#c' shows 3, and because
        // String.split drops trailing empty parts, 'a#b#' shows 2.
        if (TextUtils.isEmpty(post.getImages())) {
            holder.noImageIcon.setVisibility(View.GONE);
            holder.imageCountText.setVisibility(View.GONE);
        } else {
            String[] images = post.getImages().split("#");
            holder.imageCountText.setText(images.length + "");
            holder.noImageIcon.setVisibility(View.VISIBLE);
            holder.imageCountText.setVisibility(View.VISIBLE);

        }

        // Setting the image from isGood on every bind is how the listener's local flip becomes
        // visible after notifyDataSetChanged.
        if ("true".equals(post.getIsGood())) {
            holder.goodButton.setImageResource(R.drawable.nice_hover);
        } else {
            holder.goodButton.setImageResource(R.drawable.nice);
        }

        // Stores the index at bind time, and the like listener uses it to find the post in posts.
        String tag = post.getId() + ":" + post.getIsGood() + ":" + position;
        holder.goodButton.setTag(tag);

    }


    @Override
    public int getItemCount() {
        // The last-row check in bindPostViewHolder compares against this count.
        return posts.size();
    }

    /**
     * One-method callback with an untyped payload, the same shape as the Object parameter of
     * appendNewPosts.
     */
    interface FeedDataConsumer {
        public void accept(Object data);
    }
}
