/*
 * Turns a list of Post objects into list rows, picking one of four layouts per post from its
 * numeric post type: tap, tip (with a title), top (with a swipeable image pager) and ad. getView
 * first inflates or recycles a row with its holder, then fills the views for that type and calls
 * bindCommonViews for author, origin, counters, like state and the delete button the typed holders
 * share. The post list is held by reference and is read again by click handlers when a click
 * happens, so it should be changed through setPosts or replacePosts so the rows refresh. Clicks
 * open the post, the poster's profile, an image gallery or an ad page from the hosting Activity.
 */
package com.meltevia.taptip.adapter;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.meltevia.taptip.R;
import com.meltevia.taptip.activities.App;
import com.meltevia.taptip.activities.FansInformationActivity;
import com.meltevia.taptip.activities.MainActivity;
import com.meltevia.taptip.activities.TapActivityNew;
import com.meltevia.taptip.domain.Post;
import com.meltevia.taptip.util.ActivityNavigator;
import com.meltevia.taptip.util.ImageUtils;
import com.meltevia.taptip.v2.actvities.GalleyActivity;
import com.meltevia.taptip.v2.actvities.PrivateFileActivity;
import com.meltevia.taptip.image.ImageHelper;

import java.util.ArrayList;
import java.util.List;

import org.xutils.x;

/**
 * POST 适配器
 *
 */
public class PostAdapter2 extends BaseAdapter {

    /**
     * Post type that marks an ad row; getPostViewType also falls back to it when the type string
     * can't be parsed as an integer.
     */
    static final int AD_TYPE = 10000;
    /**
     * Held by reference, not copied; getView and the click handlers index into it by row position,
     * so it must stay in step with what the list shows.
     */
    private List<Post> posts;
    private Activity activity;
    /**
     * When false, bindCommonViews hides the hot badge on every row; when true it follows each
     * post's isHot flag.
     */
    private boolean showHot = true;
    /**
     * Null means no delete button; once set, each bound row shows the delete icon and hides the
     * hot badge.
     */
    private ItemActionListener listener;

    /**
     * Keeps the activity for starting screens and loading images; posts must be non-null because
     * getCount reads its size.
     */
    public PostAdapter2(Activity activity, List<Post> posts) {
        this.posts = posts;
        this.activity = activity;
    }

    /**
     * Only affects rows bound after the change; visible rows keep their badge until
     * notifyDataSetChanged or setPosts rebinds them.
     */
    public void setShowHot(boolean showHot) {
        this.showHot = showHot;
    }

    /**
     * Keeps newPosts by reference rather than copying it. The list held until now is left as it
     * is: MeFragment2 hands in its own lists (each tab's cache, or the same list after a load-more).
     */
    public void setPosts(final List<Post> newPosts) {
        posts = newPosts;
        notifyDataSetChanged();
    }

    /**
     * Empties the list object held until now, unless it is newPosts itself, then keeps newPosts by
     * reference.
     */
    public void replacePosts(final List<Post> newPosts) {
        // removeAll on itself clears the old list object, so any other holder of that same list
        // sees it empty too; the identity check keeps a list passed back in from being emptied
        // before it is kept.
        if (posts != newPosts) posts.removeAll(posts);
        posts = newPosts;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return posts.size();
    }

    @Override
    public Object getItem(int position) {
        return posts.size();
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public int getViewTypeCount() {
        // Four recycling buckets matching getItemViewType: 0 tap, 1 tip, 2 top, and 3 for
        // everything else.
        return 4;

    }

    @Override
    public int getItemViewType(int position) {
        Post post = posts.get(position);
        // For example, post type "2" gives 2, while "10000", "-1" or an unparsable string all give
        // 3.
        int type = this.getPostViewType(post);
        // 视图类型必须小于 getViewTypeCount()，广告及其他类型统一使用 3
        return type >= 0 && type < 3 ? type : 3;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Exactly one holder is non-null for the tap, tip, top and ad types; the others are set to
        // null so every final local is definitely assigned on each path.
        final TapViewHolder tapHolder;
        final TitleViewHolder titleHolder;
        final TopViewHolder topHolder;
        final AdViewHolder adHolder;
        final Post post = posts.get(position);
        View view;
        if (convertView == null) {
            // Fresh row: inflate the layout for this type and store its holder as the view tag so
            // later recycles can get it back.
            switch (getPostViewType(post)) {
                case 0:
                    //tap
                    view = LayoutInflater.from(x.app()).inflate(R.layout.layout_post_tap_item, null);
                    tapHolder = new TapViewHolder(view);
                    titleHolder = null;
                    topHolder = null;
                    adHolder = null;
                    view.setTag(tapHolder);
                    break;
                case 1:
                    //tip
                    view = LayoutInflater.from(x.app()).inflate(R.layout.layout_post_tip_item, null);
                    titleHolder = new TitleViewHolder(view);
                    tapHolder = null;
                    topHolder = null;
                    adHolder = null;
                    view.setTag(titleHolder);
                    break;
                case 2:
                    //top 图片内容
                    view = LayoutInflater.from(x.app()).inflate(R.layout.layout_post_top_item, null);
                    topHolder = new TopViewHolder(view);
                    tapHolder = null;
                    titleHolder = null;
                    adHolder = null;
                    view.setTag(topHolder);
                    break;
                case AD_TYPE:
                    //广告 AD_TYPE = 10000
                    view = LayoutInflater.from(x.app()).inflate(R.layout.layout_ad, null);
                    adHolder = new AdViewHolder(view);
                    titleHolder = null;
                    tapHolder = null;
                    topHolder = null;
                    view.setTag(adHolder);
                    break;
                default:
                    // Other types share the ad rows' recycling bucket, so they get an unbound ad
                    // row that an ad can reuse.
                    view = LayoutInflater.from(x.app()).inflate(R.layout.layout_ad, null);
                    adHolder = null;
                    titleHolder = null;
                    tapHolder = null;
                    topHolder = null;
                    view.setTag(new AdViewHolder(view));
                    break;
            }
        } else {
            view = convertView;
            // Recycled row: the ListView only hands back a view from the same getItemViewType
            // bucket, so the tag cast matches the type; every view in bucket 3 carries an
            // AdViewHolder tag.
            switch (getPostViewType(post)) {
                case 0:
                    tapHolder = (TapViewHolder) view.getTag();
                    titleHolder = null;
                    topHolder = null;
                    adHolder = null;
                    break;
                case 1:
                    titleHolder = (TitleViewHolder) view.getTag();
                    tapHolder = null;
                    topHolder = null;
                    adHolder = null;
                    break;
                case 2:
                    topHolder = (TopViewHolder) view.getTag();
                    titleHolder = null;
                    tapHolder = null;
                    adHolder = null;
                    break;
                case AD_TYPE:
                    adHolder = (AdViewHolder) view.getTag();
                    topHolder = null;
                    titleHolder = null;
                    tapHolder = null;
                    break;
                default:
                    // Unknown types get no holder, so the binding switch below leaves the recycled
                    // row as it is.
                    adHolder = null;
                    tapHolder = null;
                    titleHolder = null;
                    topHolder = null;
                    break;
            }
        }


        // Second pass fills the row; each typed case ends with bindCommonViews, and every case
        // except ads also makes the whole row open the post.
        switch (getPostViewType(post)) {
            case 0:
                if (TextUtils.isEmpty(post.getImages())) {
                    tapHolder.emptyImage.setVisibility(View.GONE);
                    tapHolder.imgSize.setVisibility(View.GONE);
                } else {
                    // Images are one '#'-separated string, so "a.jpg#b.jpg#c.jpg" shows a count of
                    // 3; String.split drops trailing empty pieces, so "a#b#" counts 2.
                    String[] imgs = post.getImages().split("#");
                    tapHolder.imgSize.setText(imgs.length + "");
                    tapHolder.emptyImage.setVisibility(View.VISIBLE);
                    tapHolder.imgSize.setVisibility(View.VISIBLE);
                }
                bindCommonViews(tapHolder, post, position);
                bindOpenPost(view, post.getId());
                break;
            case 1:
                if (TextUtils.isEmpty(post.getImages())) {
                    titleHolder.emptyImage.setVisibility(View.GONE);
                    titleHolder.imgSize.setVisibility(View.GONE);
                } else {
                    String[] imgs = post.getImages().split("#");
                    titleHolder.imgSize.setText(imgs.length + "");
                    titleHolder.emptyImage.setVisibility(View.VISIBLE);
                    titleHolder.imgSize.setVisibility(View.VISIBLE);
                }
                // Tip rows show the title line only when a title exists and collapse it otherwise.
                if (!TextUtils.isEmpty(post.getTitle())) {
                    titleHolder.title.setVisibility(View.VISIBLE);
                    titleHolder.title.setText(post.getTitle());
                } else {
                    titleHolder.title.setVisibility(View.GONE);
                }
                bindCommonViews(titleHolder, post, position);
                bindOpenPost(view, post.getId());
                break;
            case 2:
                // Top rows show every image in a swipeable pager instead of a count; with no
                // images the pager is hidden.
                if (!TextUtils.isEmpty(post.getImages())) {
                    topHolder.picPager.setVisibility(View.VISIBLE);
                    String topResource = post.getImages();
                    final ArrayList<String> imageList = new ArrayList<>();
                    // A string without '#' becomes a one-item list holding the whole string.
                    if (topResource.contains("#")) {
                        String[] imgs = topResource.split("#");
                        imageList.clear();
                        for (int i = 0; i < imgs.length; i++) {
                            imageList.add(imgs[i]);
                        }
                    } else {
                        imageList.clear();
                        imageList.add(topResource);
                    }
                    //设置适配器
                    topHolder.picPager.setAdapter(new PagerAdapter() {
                        @Override
                        public int getCount() {
                            return imageList.size();
                        }

                        @Override
                        public boolean isViewFromObject(View view, Object object) {
                            return view == object;
                        }

                        @Override
                        public Object instantiateItem(ViewGroup container, final int position) {

                            // Each page is an ImageView added to the container and returned as the
                            // page object; destroyItem removes that same object, which is what
                            // isViewFromObject compares against.
                            ImageView view = (ImageView) View.inflate(container.getContext(), R.layout.layout_top_img, null);
                            ImageUtils.loadImage(imageList.get(position), container.getContext(), view);

                            view.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    try {
                                        // Tapping any page opens GalleyActivity with all of this
                                        // post's image URLs as the "pictures" string array, not
                                        // just the tapped one.
                                        Intent intent = new Intent(activity, GalleyActivity.class);
                                        String[] pictures = new String[imageList.size()];
                                        for (int i = 0; i < imageList.size(); i++) {
                                            pictures[i] = imageList.get(i);
                                        }
                                        intent.putExtra("pictures", pictures);
                                        activity.startActivity(intent);
                                    } catch (Exception e) {
                                    }
                                }
                            });
                            container.addView(view);
                            return view;
                        }

                        @Override
                        public void destroyItem(ViewGroup container, int position, Object object) {
                            container.removeView((View) object);
                        }
                    });
                } else {
                    topHolder.picPager.setVisibility(View.GONE);
                }
                bindCommonViews(topHolder, post, position);
                bindOpenPost(view, post.getId());
                break;
            case AD_TYPE:
                try {
                    adHolder.adImage.getContext();
                    // Tapping the ad image opens PrivateFileActivity with the ad URL and the post
                    // content as title; ad rows get no row click that opens a post.
                    adHolder.adImage.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent intent = new Intent(activity, PrivateFileActivity.class);
                            intent.putExtra("url", post.getAdUrl());
                            intent.putExtra("title", post.getContent());
                            activity.startActivity(intent);
                        }
                    });
                } catch (Exception e) {
                }
                // The ad's company name goes in the username slot and its ad text in the ad title.
                adHolder.username.setText(posts.get(position).getAdCompanyName());
                adHolder.adTitle.setText(posts.get(position).getAdContent());
                ImageHelper.loadAvatar(post.getAdAvatar(), activity, adHolder.headIcon);
                ImageUtils.loadImage(post.getAdImage(), activity, adHolder.adImage);
                // Ad rows also get the common bindings; their head-icon click returns early
                // because the type is AD_TYPE.
                bindCommonViews(adHolder, post, position);
                break;
            default:
                break;
        }

        return view;
    }

    /**
     * Binds the views every holder shares and sets the tags that click handlers read back;
     * position must be a valid index into posts because it is used both here and inside the delete
     * listener.
     */
    public void bindCommonViews(final PostViewHolder holder, final Post post, final int position) {
        holder.headIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The row position is read from the username tag at click time rather than
                // captured, so a recycled row opens the post it currently shows; the tag is set at
                // the end of this method.
                if (holder == null || holder.username == null || holder.username.getTag() == null) {
                    return;
                }
                if (getPostViewType(post) != AD_TYPE) {
                    int i = Integer.valueOf(holder.username.getTag().toString());
                    // Only posts whose isAnonymous is exactly "false" lead anywhere; for the
                    // user's own post the cast needs the host activity to be a MainActivity,
                    // otherwise the poster's profile opens with the user id as the "userId" extra.
                    if ("false".equals(posts.get(i).getIsAnonymous())) {
                        if (App.UserSession.getUserId().equals(posts.get(i).getUserId())) {
                            ((MainActivity) activity).showPersonalTab();
                        } else {
                            Intent intent = new Intent(v.getContext(), FansInformationActivity.class);
                            intent.putExtra("userId", "" + posts.get(i).getUserId());
                            activity.startActivity(intent);
                        }
                    }
                }
            }
        });

        // Some layouts have no sex icon, so findViewById left it null; sex "1" shows the man icon,
        // any other value including null shows the woman icon.
        if (holder.sexIcon != null) {
            if (!"1".equals(posts.get(position).getSex())) {
                holder.sexIcon.setImageResource(R.drawable.woman);
            } else {
                holder.sexIcon.setImageResource(R.drawable.man);
            }
        }
        // Origin line shows the home province for posts with isInternal "true" and the school
        // otherwise.
        if ("true".equals(post.getIsInternal())) {
            holder.fromText.setText("来自: " + post.getHomeProvinceStr());
        } else {
            holder.fromText.setText("来自: " + post.getFromSchoolStr());
        }
        if (showHot) {
            if (!"true".equals(post.getIsHot())) {
                holder.hotIcon.setVisibility(View.GONE);
            } else {
                holder.hotIcon.setVisibility(View.VISIBLE);
            }
        } else {
            holder.hotIcon.setVisibility(View.GONE);
        }

        //如果有删除接口，则显示删除按钮
        if (listener != null) {
            holder.deleteIcon.setVisibility(View.VISIBLE);
            // This runs after the hot block, so a set listener hides the hot badge even when
            // showHot is true.
            holder.hotIcon.setVisibility(View.GONE);
            holder.deleteIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Passes the position from bind time, unlike the head icon, which reads its
                    // tag when clicked.
                    listener.onPostDelete(post, position);
                }
            });
        } else {
            holder.deleteIcon.setVisibility(View.GONE);
        }

        if (TextUtils.isEmpty(post.getContent())) {
            holder.contentText.setVisibility(View.GONE);
        } else {
            holder.contentText.setVisibility(View.VISIBLE);
            holder.contentText.setText(post.getContent());
        }
        holder.goodTimes.setText(post.getGoodTimes());
        holder.viewTimes.setText(post.getViewTimes());
        holder.commentTimes.setText(post.getCommentTimes());
        // Anonymous posts replace name and avatar with a fixed label and icon; other posts load an
        // avatar chosen by the poster's sex.
        if ("true".equals(post.getIsAnonymous())) {
            holder.username.setText("匿名用户");
            ImageUtils.loadImage(R.drawable.icon_anoy, activity, holder.headIcon);
        } else {
            holder.username.setText(post.getNickName());
            ImageHelper.loadGenderAvatar(post.getSex(), post.getAvatar(), activity, holder.headIcon);
        }

        if ("true".equals(post.getIsGood())) {
            holder.niceIcon.setImageResource(R.drawable.nice_hover);
        } else {
            holder.niceIcon.setImageResource(R.drawable.nice);
        }

        // Like-state tag in the form id:isGood:position; for example post 42, liked, at row 5
        // gives "42:true:5".
        String tag = post.getId() + ":" + post.getIsGood() + ":" + position;
        holder.niceIcon.setTag(tag);
        // Stores the position as an Integer; the head-icon click turns it back into an index with
        // toString and Integer.valueOf.
        holder.username.setTag(position);

    }


    /**
     * Makes the whole row open TapActivityNew with the post id as the "postId" extra, passing
     * false for the navigator's flag; a null view is ignored.
     */
    private void bindOpenPost(View view, final String postId) {
        if (view == null) {
            return;
        }
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ActivityNavigator.startActivityWithExtraOptionalFinish(activity, TapActivityNew.class, false, "postId", postId);
            }
        });

    }

    /**
     * Parses the post type string; any exception, such as a non-numeric or null type, leaves
     * AD_TYPE, so such posts are inflated and bound as ads.
     */
    public int getPostViewType(Post post) {
        int type = AD_TYPE;//0-tap, 1-tip, 2-top 图片，10000-广告
        try {
            type = Integer.valueOf(post.getPostType());
        } catch (Exception e) {
        }
        return type;
    }

    /**
     * Looks up by id the views every post layout shares; a view missing from a layout stays null,
     * and bindCommonViews checks only sexIcon for null before use.
     */
    class PostViewHolder {
        public ImageView headIcon;
        public TextView username;
        public TextView fromText;
        public TextView contentText;
        public ImageView hotIcon;
        public ImageView deleteIcon;
        public TextView goodTimes;
        public TextView viewTimes;
        public TextView commentTimes;
        public ImageView emptyImage;
        public TextView imgSize;
        public ImageView niceIcon;
        public ImageView  sexIcon;

        public PostViewHolder(View view) {
            headIcon = (ImageView) view.findViewById(R.id.post_item_head_icon);
            username = (TextView) view.findViewById(R.id.post_username);
            fromText = (TextView) view.findViewById(R.id.post_from);
            contentText = (TextView) view.findViewById(R.id.post_content);
            hotIcon = (ImageView) view.findViewById(R.id.post_hot);
            deleteIcon = (ImageView) view.findViewById(R.id.del);
            goodTimes = (TextView) view.findViewById(R.id.post_goods);
            viewTimes = (TextView) view.findViewById(R.id.post_viewtimes);
            commentTimes = (TextView) view.findViewById(R.id.post_comments);
            emptyImage = (ImageView) view.findViewById(R.id.imgnothing01);
            imgSize = (TextView) view.findViewById(R.id.post_imgSize);
            niceIcon = (ImageView) view.findViewById(R.id.ivClicked);
            sexIcon = (ImageView) view.findViewById(R.id.lfi_sex);

        }
    }

    class TapViewHolder extends PostViewHolder {

        public TapViewHolder(View view) {
            super(view);
        }
    }

    /**
     * Adds the title line used by tip rows.
     */
    class TitleViewHolder extends PostViewHolder {
        public TextView title;

        public TitleViewHolder(View view) {
            super(view);
            title = (TextView) view.findViewById(R.id.post_title);
        }
    }

    /**
     * Adds the image pager used by top rows.
     */
    class TopViewHolder extends PostViewHolder {
        public ViewPager picPager;

        public TopViewHolder(View view) {
            super(view);
            picPager = (ViewPager) view.findViewById(R.id.picPager);
        }
    }

    /**
     * Adds the ad image and ad text used by ad rows.
     */
    class AdViewHolder extends PostViewHolder {
        public ImageView adImage;
        public TextView adTitle;

        public AdViewHolder(View view) {
            super(view);
            adImage = (ImageView)view.findViewById(R.id.layout_ad_img);
            adTitle = (TextView)view.findViewById(R.id.adTitle);
        }
    }

    public ItemActionListener getListener() {
        return listener;
    }

    public void setListener(ItemActionListener listener) {
        this.listener = listener;
    }

    /**
     * Implemented by the host to delete a post; position is the row index at the time the row was
     * bound.
     */
    public interface ItemActionListener {
        void onPostDelete(Post post, int position);
    }
}
