/*
 * Feeds a RecyclerView with posts in four layouts chosen from each post's postType: 0 plain, 1
 * with a title, 2 with a swipeable image pager, and ads for anything that does not parse as an
 * integer. createHolder inflates a layout and wires its click listeners once per holder.
 * bindHolder fills the holder and writes the post id into the item view's tag and the position
 * into the user name view's tag; the listeners read these tags back at tap time to find their
 * post. Binding the last row when the list size is a multiple of 20 asks the owning fragment,
 * which must be a PagedFragment, for the next page. Setting a PostClickListener puts non-ad rows
 * into delete mode.
 */
package com.meltevia.taptip.adapter;

import android.content.Context;
import android.content.Intent;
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
import com.meltevia.taptip.R;
import com.meltevia.taptip.activities.App;
import com.meltevia.taptip.activities.FansInformationActivity;
import com.meltevia.taptip.activities.MainActivity;
import com.meltevia.taptip.activities.TapActivityNew;
import com.meltevia.taptip.domain.Post;
import com.meltevia.taptip.util.ActivityNavigator;
import com.meltevia.taptip.util.ImageUtils;
import com.meltevia.taptip.util.LogUtils;
import com.meltevia.taptip.v2.actvities.GalleyActivity;
import com.meltevia.taptip.v2.actvities.PrivateFileActivity;
import com.meltevia.taptip.v2.fragments.PagedFragment;
import com.meltevia.taptip.image.ImageHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * Post list + Top view Page
 */
public class PostAdapter3 extends RecyclerView.Adapter {

    /**
     * 广告类型
     */
    static final int AD_TYPE = 10000;

    /**
     * When non-null, every non-ad row bound afterwards shows the delete icon and hides the hot
     * badge, and delete taps are reported here.
     */
    private PostClickListener clickListener;

    /**
     * A post's hot badge shows only when this is true, the post's isHot is "true" and no click
     * listener is set.
     */
    private boolean showHot = true;

    boolean loading = false;

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {

        // Every holder this adapter creates extends BaseViewHolder, so the cast holds.
        bindHolder((BaseViewHolder) viewHolder, position);

    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createHolder(parent, viewType);
    }

    /**
     * Positions stored in view tags index into this list, so they stay valid only until the list
     * changes and the rows are rebound.
     */
    public List<Post> posts = new ArrayList<>();

    private Fragment fragment;

    public PostAdapter3(Fragment fragment) {
        this.fragment = fragment;
    }

    public void setShowHot(boolean showHot) {
        this.showHot = showHot;
    }

    /**
     * Called once a page request has answered.
     */
    public void stopLoading() {
        loading = false;
    }

    /**
     * Drops the post at position (after it was deleted on the server) and rebinds the rows.
     */
    public void removeItem(int position) {
        // Later posts shift down by one; notifyDataSetChanged rebinds all rows, so their position
        // tags are rewritten to match.
        posts.remove(position);
        notifyDataSetChanged();
    }

    public void setPosts(List<Post> posts) {
        // The given list itself becomes the backing list.
        this.posts = posts;
        this.notifyDataSetChanged();
    }

    /**
     * Clears the old list, then builds a fresh list of Post objects by turning the array into JSON
     * text and parsing it back with fastjson, and rebinds every row.
     */
    public void setPostsFromJson(JSONArray json) {
        this.posts.clear();
        this.posts = null;
        this.posts = new ArrayList<>();
        this.posts = JSONArray.parseArray(json.toJSONString(), Post.class);
        this.notifyDataSetChanged();

    }


    /**
     * 添加新的帖子
     *
     * @param item 帖子数据
     */
    public void appendPosts(Object item) {
        // Anything other than a non-null JSONArray is ignored.
        if (item != null && item instanceof JSONArray) {
            final List<Post> list = JSONArray.parseArray(((JSONArray) item).toJSONString(), Post.class);

            // For each post already shown, at most one incoming post with the same id is dropped,
            // e.g. with ids 1 and 2 shown and 2 and 3 received, only post 3 is appended.
            for (int i = 0; i < posts.size(); i++) {
                Post post = posts.get(i);
                for (int j = 0; j < list.size(); j++) {
                    if (post.getId().equals(list.get(j).getId())) {
                        // 去重
                        list.remove(j);
                        break;
                    }
                }
            }
            posts.addAll(list);

            this.notifyDataSetChanged();
        }
    }

    public void replacePosts(List<Post> list) {
        if (list != null) {
            this.posts.clear();
            this.posts.addAll(list);
            this.notifyDataSetChanged();
        }
    }

    // Multi View Type at PostAdapter
    @Override
    public int getItemViewType(int position) {
        // A postType that is null or not an integer makes the parse throw, which leaves the type
        // at AD_TYPE, e.g. "1" gives 1 and "x" gives 10000.
        Post post = posts.get(position);
        int type = AD_TYPE;
        try {
            type = Integer.valueOf(post.getPostType());
        } catch (Exception e) {
        }

        return type;
    }

    // 创建不同类型的ViewHolder,这样的好处是减轻xml的大小
    public BaseViewHolder createHolder(ViewGroup parent, final int viewType) {
        View view = null;
        BaseViewHolder holder = null;
        switch (viewType) {
            // 点击
            case 0:
                view = View.inflate(parent.getContext(), R.layout.layout_post_tap_item, null);
                holder = new TapViewHolder(view);
                break;
            // 内容
            case 1:
                view = View.inflate(parent.getContext(), R.layout.layout_post_tip_item, null);
                holder = new TipViewHolder(view);

                break;
            // 图片
            case 2:
                view = View.inflate(parent.getContext(), R.layout.layout_post_top_item, null);
                holder = new PagerViewHolder(view);
                break;
            case AD_TYPE:
                view = View.inflate(parent.getContext(), R.layout.layout_ad, null);
                holder = new AdViewHolder(view);
                break;
            default:

        }
        // Ads get no row listener; their taps are handled by the ad image instead.
        if (viewType != 10000) {
            // 除了广告以外的样式,设置跳转到TapActivity
            setTapClickListener(view, holder);
        }


        final BaseViewHolder finalHolder = holder;
        // The tag check ignores taps before the first bind and on ad rows, because bindHolder
        // returns before it writes their position tag.
        holder.avatarView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (finalHolder != null
                        && finalHolder.userNameView != null
                        && finalHolder.userNameView.getTag() != null && viewType != AD_TYPE) {
                    int pos = Integer.valueOf(finalHolder.userNameView.getTag().toString());
                    // Only posts whose isAnonymous is exactly "false" open a profile. Tapping your
                    // own avatar switches to the personal tab instead of opening the fans page;
                    // outside MainActivity (one's own page) it does nothing.
                    if ("false".equals(posts.get(pos).getIsAnonymous())) {
                        if (App.UserSession.getUserId().equals(posts.get(pos).getUserId())) {
                            if (fragment.getActivity() instanceof MainActivity) {
                                ((MainActivity) fragment.getActivity()).showPersonalTab();
                            }
                        } else {
                            Intent intent = new Intent(v.getContext(), FansInformationActivity.class);
                            intent.putExtra("userId", "" + posts.get(pos).getUserId());
                            v.getContext().startActivity(intent);
                        }
                    }
                }
            }
        });

        // Only layouts that contain a delete icon get this listener; a tap reaches the host only
        // while a listener is set, with the post and its current position.
        if (holder.deleteView != null) {
            holder.deleteView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (clickListener != null) {
                        int pos = Integer.valueOf(finalHolder.userNameView.getTag().toString());
                        clickListener.onDeleteClick(posts.get(pos), pos);

                    }
                }
            });
        }

        return holder;
    }

    /**
     * 点击事件: 跳转到帖子详情
     *
     * @param view
     * @param holder
     */
    private void setTapClickListener(View view, final RecyclerView.ViewHolder holder) {
        if (view != null) {
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The post id comes from the item view's tag, which bindHolder sets at the
                    // start of every bind.
                    ActivityNavigator.startActivityWithExtraOptionalFinish(fragment.getActivity(), TapActivityNew.class, false, "postId", holder.itemView.getTag().toString());
                }
            });
        }
    }

    // 加载holder的数据
    public void bindHolder(BaseViewHolder holder, int position) {

        // Type-specific views are filled first, then the views that all non-ad layouts share. The
        // post id is tagged before anything else so the row listener can find it.
        Post post = posts.get(position);

        // 将帖子id作为标签
        holder.itemView.setTag(post.getId());

        // Handle item by type
        switch (getItemViewType(position)) {
            // Tap view layout
            case 0:
                TapViewHolder tapHolder = (TapViewHolder) holder; // no resources required
                break;

            // Tip view
            case 1:
                TipViewHolder tipViewHolder = (TipViewHolder) holder;
                // An empty or null title hides the title view, so the layout collapses.
                if (!TextUtils.isEmpty(post.getTitle())) {
                    tipViewHolder.titleView.setVisibility(View.VISIBLE);
                    tipViewHolder.titleView.setText(post.getTitle());
                } else {
                    tipViewHolder.titleView.setVisibility(View.GONE);
                }
                break;

            case 2:
                PagerViewHolder pagerViewHolder = (PagerViewHolder) holder; // ViewPager Load Image
                // A pager post with no images hides the pager.
                if (!TextUtils.isEmpty(post.getImages())) {
                    pagerViewHolder.picPager.setVisibility(View.VISIBLE);
                    String imgStr = post.getImages();
                    final ArrayList<String> imageList = new ArrayList<String>();
                    // Image URLs are joined by '#', e.g. "a.jpg#b.jpg" gives two pager pages, and
                    // a string without '#' gives one.
                    if (imgStr.contains("#")) {
                        String[] imgs = imgStr.split("#");
                        imageList.clear();
                        for (String i : imgs) {
                            imageList.add(i);
                        }
                    } else {
                        imageList.clear();
                        imageList.add(imgStr);
                    }
                    // A new PagerAdapter is set on every bind, so a reused holder shows only the
                    // current post's images.
                    pagerViewHolder.picPager.setAdapter(new PagerAdapter() {
                        @Override
                        public int getCount() {
                            return imageList.size();
                        }

                        @Override
                        public boolean isViewFromObject(View view, Object object) {
                            return view == object;
                        }

                        @Override
                        public Object instantiateItem(ViewGroup container, int position) {
                            // Each page inflates its own ImageView and adds it to the container;
                            // destroyItem removes that same view, and isViewFromObject matches
                            // pages by identity.
                            ImageView view = (ImageView) View.inflate(container.getContext(), R.layout.layout_top_img, null);

                            ImageUtils.loadImage(imageList.get(position),
                                    container.getContext(), view);
                            container.addView(view);

                            view.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    try {
                                        // Tapping any page opens the gallery with all of the
                                        // post's URLs as a string array under "pictures".
                                        Intent intent = new Intent(view.getContext(), GalleyActivity.class);
                                        String[] imgArray = new String[imageList.size()];
                                        for (int i = 0; i < imageList.size(); i++) {
                                            imgArray[i] = imageList.get(i);
                                        }
                                        intent.putExtra("pictures", imgArray);
                                        view.getContext().startActivity(intent);
                                    } catch (Exception e) {

                                    }
                                }
                            });

                            return view;
                        }

                        @Override
                        public void destroyItem(ViewGroup container, int position, Object object) {
                            container.removeView((View) object);
                        }
                    });
                } else {
                    LogUtils.debug("top 加載圖片 44444");
                    pagerViewHolder.picPager.setVisibility(View.GONE);
                }
                break;
            case AD_TYPE:
                AdViewHolder adHolder = (AdViewHolder) holder;
                try {
                    // The ad image opens the ad URL in PrivateFileActivity, using the post's
                    // content as the title.
                    final Context context = adHolder.adImageView.getContext();
                    adHolder.adImageView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent intent = new Intent(context, PrivateFileActivity.class);
                            intent.putExtra("url", post.getAdUrl());
                            intent.putExtra("title", post.getContent());
                            context.startActivity(intent);
                        }
                    });
                } catch (Exception e) {

                }


                // An ad puts the company name in the user-name slot and shows its own title,
                // avatar and image. The return below skips the shared fields, the load-more check
                // and the position tag.
                adHolder.userNameView.setText(posts.get(position).getAdCompanyName());
                adHolder.adTitleView.setText(posts.get(position).getAdContent());
                ImageHelper.loadAvatar(post.getAdAvatar(), ((AdViewHolder) (holder)).itemView.getContext(), holder.avatarView);
                ImageUtils.loadImage(post.getAdImage(), ((AdViewHolder) (holder)).itemView.getContext(), adHolder.adImageView);
                // 广告只显示广告内容
                return;
        }
        // Sex "1" shows the male icon; anything else, null included, shows the female one.
        if (holder.sexView != null) {
            if (!"1".equals(posts.get(position).getSex())) {
                holder.sexView.setImageResource(R.drawable.woman);
            } else {
                holder.sexView.setImageResource(R.drawable.man);
            }
        }

        // load more
        if (position == getItemCount() - 1) {
            LogUtils.debug("加载更多 : size: " + posts.size() + "  needLoad: " + (posts.size() % 20 == 0)
                    + " pageNo: " + (int) Math.floor((posts.size() / 20) + 1));
            // Pages hold 20 posts, and a full last page means more may exist. The next page number
            // is size / 20 + 1, e.g. 40 posts ask for page 3, while 35 posts ask for nothing.
            if (posts.size() > 0 && posts.size() % 20 == 0) {
                ((PagedFragment) fragment).onPositionChanged(
                        (int) Math.floor((posts.size() / 20) + 1)
                );
            }
        }

        // 渲染ViewHolder内容, 与具体的viewType没有关系
        if ("true".equals(post.getIsInternal())) {
            // Internal posts show the author's home province; all others show the school.
            holder.fromView.setText("来自: " + post.getHomeProvinceStr());
        } else {
            holder.fromView.setText("来自: " + post.getFromSchoolStr());
        }


        if (showHot) {
            if (!"true".equals(post.getIsHot())) {
                holder.hotView.setVisibility(View.GONE);
            } else {
                holder.hotView.setVisibility(View.VISIBLE);
            }
        } else {
            holder.hotView.setVisibility(View.GONE);
        }

        // Delete mode hides the hot badge even when showHot allows it.
        if (clickListener != null) {
            holder.deleteView.setVisibility(View.VISIBLE);
            holder.hotView.setVisibility(View.GONE);
        } else {
            holder.deleteView.setVisibility(View.GONE);
        }

        // An empty or null content hides the content view.
        if (TextUtils.isEmpty(post.getContent())) {
            holder.contentView.setVisibility(View.GONE);
        } else {
            holder.contentView.setVisibility(View.VISIBLE);
            holder.contentView.setText(post.getContent());
        }

        // The counts are strings and go straight to setText.
        holder.goodTimesView.setText(post.getGoodTimes());
        holder.viewTimesView.setText(post.getViewTimes());
        holder.commentTimesView.setText(post.getCommentTimes());

        // 是否匿名
        if ("true".equals(post.getIsAnonymous())) {
            // Only "true" hides the author here, while the avatar listener opens a profile only
            // for exactly "false", so any other value shows the name but opens nothing.
            holder.userNameView.setText("匿名用户");
            ImageUtils.loadImage(R.drawable.icon_anoy, holder.avatarView.getContext(), holder.avatarView);
        } else {

            holder.userNameView.setText(post.getNickName());

            ImageHelper.loadGenderAvatar(post.getSex(), post.getAvatar(), holder.avatarView.getContext(), holder.avatarView);
        }

        // 不是top type
        try {
            // Non-pager rows show an image icon and a count instead of the images, e.g. "a#b#c"
            // shows 3; pager rows hide the icon. Any exception here is swallowed, so the rest of
            // the bind still runs.
            if (getItemViewType(position) != 2) {
                if (TextUtils.isEmpty(post.getImages())) {
                    holder.imageIconView.setVisibility(View.GONE);
                    holder.imageCountView.setVisibility(View.GONE);
                } else {
                    String[] imgStr = post.getImages().split("#");
                    holder.imageCountView.setText("" + imgStr.length);
                    holder.imageIconView.setVisibility(View.VISIBLE);
                    holder.imageCountView.setVisibility(View.VISIBLE);
                }
            } else {
                holder.imageIconView.setVisibility(View.GONE);
            }
        } catch (Exception e) {

        }


        // Here isGood is compared with "true".
        if ("true".equals(post.getIsGood())) {
            holder.likeView.setImageResource(R.drawable.nice_hover);
        } else {
            holder.likeView.setImageResource(R.drawable.nice);
        }

        // 将一些参数添加到标签中
        String tag = post.getId() + ":" + post.getIsGood() + ":" + position;
        // The like icon's tag packs the post id, the like state and the position, e.g.
        // "42:true:3".
        holder.likeView.setTag(tag);

        // The avatar and delete listeners read this position tag.
        holder.userNameView.setTag(position);
    }

    @Override
    public int getItemCount() {
        return posts.size();
    }

    /**
     * Holds only the shared views, for plain posts.
     */
    static class TapViewHolder extends BaseViewHolder {
        public TapViewHolder(View view) {
            super(view);
        }
    }

    /**
     * Adds the title view for posts of type 1.
     */
    static class TipViewHolder extends BaseViewHolder {
        /**
         * 帖子标题
         */
        public TextView titleView;


        public TipViewHolder(View view) {
            super(view);
            titleView = (TextView) view.findViewById(R.id.post_title);
        }
    }

    /**
     * Adds the image pager for posts of type 2.
     */
    static class PagerViewHolder extends BaseViewHolder {
        public ViewPager picPager;

        public PagerViewHolder(View view) {
            super(view);
            picPager = (ViewPager) view.findViewById(R.id.picPager);
        }
    }

    /**
     * Adds the ad image and title; the base's user-name and avatar views show the advertiser.
     */
    static class AdViewHolder extends BaseViewHolder {
        public ImageView adImageView;
        /**
         * 广告标题
         */
        public TextView adTitleView;

        public AdViewHolder(View view) {
            super(view);
            adImageView = (ImageView) view.findViewById(R.id.layout_ad_img);
            adTitleView = (TextView) view.findViewById(R.id.adTitle);
        }
    }

    /**
     * Looks up the views that post layouts share. findViewById returns null for an id the inflated
     * layout lacks, which is why sexView and deleteView are null-checked in places.
     */
    static class BaseViewHolder extends RecyclerView.ViewHolder {
        /**
         * 用户头像
         */
        public ImageView avatarView;
        /**
         * 用户名称
         */
        public TextView userNameView;
        /**
         * 来自: ?
         */
        public TextView fromView;
        /**
         * 内容截图
         */
        public TextView contentView;
        /**
         * 热门
         */
        public ImageView hotView;
        /**
         * 删除
         */
        public ImageView deleteView;

        //======================================

        /**
         * 赞同的数量
         */
        public TextView goodTimesView;
        /**
         * 查看的数量
         */
        public TextView viewTimesView;

        /**
         * 评论数量
         */
        public TextView commentTimesView;

        //======================================
        /**
         * 带有数字的图片
         */
        public ImageView imageIconView;
        public TextView imageCountView;


        public ImageView likeView;

        /**
         * 性别
         */
        public ImageView sexView;

        public BaseViewHolder(View view) {
            super(view);

            avatarView = (ImageView) view.findViewById(R.id.post_item_head_icon);
            userNameView = (TextView) view.findViewById(R.id.post_username);
            fromView = (TextView) view.findViewById(R.id.post_from);
            contentView = (TextView) view.findViewById(R.id.post_content);
            hotView = (ImageView) view.findViewById(R.id.post_hot);
            deleteView = (ImageView) view.findViewById(R.id.del);
            goodTimesView = (TextView) view.findViewById(R.id.post_goods);
            viewTimesView = (TextView) view.findViewById(R.id.post_viewtimes);
            commentTimesView = (TextView) view.findViewById(R.id.post_comments);
            imageIconView = (ImageView) view.findViewById(R.id.imgnothing01);
            imageCountView = (TextView) view.findViewById(R.id.post_imgSize);
            likeView = (ImageView) view.findViewById(R.id.ivClicked);
            sexView = (ImageView) view.findViewById(R.id.lfi_sex);
        }
    }

    public PostClickListener getClickListener() {
        return clickListener;
    }

    /**
     * A listener set here affects delete mode only in rows bound afterwards; rows already shown
     * change on their next rebind.
     */
    public void setClickListener(PostClickListener clickListener) {
        this.clickListener = clickListener;
    }

    /**
     * Implemented by a host that lets the user delete posts. It gets the tapped post and its
     * position, which removeItem takes once the post is gone.
     */
    public interface PostClickListener {
        void onDeleteClick(Post post, int position);
    }

    interface ValueCallback {
        void onValue(Object value);
    }

    /**
     * Detail View holder
     */

    static class DetailViewHolder extends RecyclerView.ViewHolder {
        /**
         * 用户头像
         */
        public ImageView avatarView;
        /**
         * 用户名称
         */
        public TextView userNameView;

        /**
         * 帖子标题
         */
        public TextView titleView;

        /**
         * 来自: ?
         */
        public TextView fromView;
        /**
         * 帖子类型
         */
        public TextView typeView;

        /**
         * 内容截图
         */
        public TextView contentView;
        /**
         * 热门
         */
        public ImageView hotView;
        /**
         * 删除
         */
        public ImageView deleteView;

        //======================================

        /**
         * 赞同的数量
         */
        public TextView goodTimesView;
        /**
         * 查看的数量
         */
        public TextView viewTimesView;

        /**
         * 评论数量
         */
        public TextView commentTimesView;

        //======================================
        /**
         * 带有数字的图片
         */
        public ImageView imageIconView;
        public TextView imageCountView;

        public ImageView likeView;

        public ViewPager picPager;

        /**
         * Looks up the ids shared with BaseViewHolder plus the title, the type label and the image
         * pager, all in one holder.
         */
        public DetailViewHolder(View view) {
            super(view);

            avatarView = (ImageView) view.findViewById(R.id.post_item_head_icon);
            userNameView = (TextView) view.findViewById(R.id.post_username);
            fromView = (TextView) view.findViewById(R.id.post_from);
            titleView = (TextView) view.findViewById(R.id.post_title);
            typeView = (TextView) view.findViewById(R.id.post_type);
            contentView = (TextView) view.findViewById(R.id.post_content);
            hotView = (ImageView) view.findViewById(R.id.post_hot);
            deleteView = (ImageView) view.findViewById(R.id.del);
            goodTimesView = (TextView) view.findViewById(R.id.post_goods);
            viewTimesView = (TextView) view.findViewById(R.id.post_viewtimes);
            commentTimesView = (TextView) view.findViewById(R.id.post_comments);
            imageIconView = (ImageView) view.findViewById(R.id.imgnothing01);
            imageCountView = (TextView) view.findViewById(R.id.post_imgSize);
            likeView = (ImageView) view.findViewById(R.id.ivClicked);
            picPager = (ViewPager) view.findViewById(R.id.picPager);
        }
    }
}
