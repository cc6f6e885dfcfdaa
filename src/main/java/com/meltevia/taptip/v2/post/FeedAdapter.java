/*
 * Turns a list of posts into RecyclerView rows of several layouts, choosing each layout from the
 * post's numeric type and treating posts whose type does not parse as ads. The posts live in the
 * shared entity field: setEntity replaces them, appendEntity extends them while dropping ids
 * already shown, and both redraw the whole list. onCreateViewHolder inflates a row and attaches
 * click handlers that read view tags, and onBindViewHolder fills the row and writes those tags, so
 * a click acts on the row's latest bind. Binding the last non-ad row asks the owning IndexFragment
 * for the next page of 20.
 */
package com.meltevia.taptip.v2.post;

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

import com.meltevia.taptip.R;
import com.meltevia.taptip.activities.FansInformationActivity;
import com.meltevia.taptip.activities.TapActivityNew;
import com.meltevia.taptip.fragments.IndexFragment;
import com.meltevia.taptip.util.ActivityNavigator;
import com.meltevia.taptip.util.ImageUtils;
import com.meltevia.taptip.util.LogUtils;
import com.meltevia.taptip.v2.actvities.PrivateFileActivity;
import com.meltevia.taptip.v2.domain.PostEntity;
import com.meltevia.taptip.image.ImageHelper;

import java.util.List;

public class FeedAdapter extends RecyclerView.Adapter<FeedAdapter.FeedViewHolder> {

    /**
     * Single store for all rows. setEntity and appendEntity change its data list in place rather
     * than swapping the object, and every adapter position indexes into that list.
     */
    public PostEntity entity = new PostEntity();

    /**
     * View type given to posts whose type does not parse as an integer. It sits far from 0, 1 and
     * 2, so it cannot collide with a real post type.
     */
    static final int AD_VIEW_TYPE    = 10000;

    /**
     * Host fragment. It supplies the activity for row clicks, and it must be an IndexFragment
     * because binding the last row casts it to one.
     */
    private Fragment fragment;

    public FeedAdapter(Fragment fragment) {
        this.fragment = fragment;
    }

    /**
     * Before appending, each post already shown removes the first incoming post with the same id,
     * so only new posts are added. For shown ids [a, b] and incoming [b, c], the feed becomes [a,
     * b, c]. An id repeated within the incoming list itself is kept, and an existing post with a
     * null id makes equals throw.
     */
    public void appendEntity(PostEntity entity) {
        List<PostEntity.DataBean> target = entity.getData();
        for ( int i = 0 ; i < this.entity.getData().size(); i++)
            for ( int j = 0 ; j < target.size() ; j++)
                if (this.entity.getData().get(i).getId().equals(target.get(j).getId())) {
                    target.remove(j);
                    break;
                }
        this.entity.getData().addAll(entity.getData());
        notifyDataSetChanged();
    }

    /**
     * Copies the posts into the adapter's own list instead of keeping the given one, so later
     * changes to the argument's list do not reach the rows.
     */
    public void setEntity(PostEntity entity) {
        this.entity.getData().clear();
        this.entity.getData().addAll(entity.getData());
        notifyDataSetChanged();
    }

    @Override
    public int getItemViewType(int position) {
        // Parses the post type on every call, and onBindViewHolder calls this twice per row. "2"
        // gives 2, while null or "x" makes the parse throw and leaves AD_VIEW_TYPE.
        PostEntity.DataBean bean = entity.getData().get(position);
        // posts without a numeric type are shown as ads
        int type = AD_VIEW_TYPE;
        try {
            type = Integer.valueOf(bean.getPostType());
        } catch (Exception e) {}
        return type;
    }

    @Override
    public FeedViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = null;
        FeedViewHolder holder = null;
        // Only 0, 1, 2 and AD_VIEW_TYPE are handled. Any other parsed type, such as 3, leaves
        // itemView and holder null, and the calls below throw. Layouts are inflated without a
        // parent, so the layout parameters on their root views are not applied.
        switch (viewType) {
            case 0:
                itemView = View.inflate(parent.getContext(), R.layout.layout_post_tap_item, null);
                holder = new TapViewHolder(itemView);
                break;
            case 1:
                itemView = View.inflate(parent.getContext(), R.layout.layout_post_tip_item, null);
                holder = new TitleViewHolder(itemView);
                break;
            case 2:
                itemView = View.inflate(parent.getContext(), R.layout.layout_post_top_item, null);
                holder = new PictureViewHolder(itemView);
                break;
            case AD_VIEW_TYPE:
                itemView = View.inflate(parent.getContext(), R.layout.layout_ad, null);
                holder = new AdViewHolder(itemView);
                break;
        }
        // Every row type, ads included, gets the click that opens the post's detail screen, keyed
        // by the id stored in the item view's tag.
        bindClickListener(itemView, holder);

        // Final copy so the anonymous listener can reach the holder, which the switch reassigns.
        final FeedViewHolder viewHolder = holder;
        holder.headIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The position comes from the username tag written at the end of onBindViewHolder,
                // not from a captured value, so a recycled holder opens the author of its current
                // row.
                int index = Integer.valueOf(viewHolder.username.getTag().toString());
                // Opens the author's profile only when isAnonymous is exactly "false"; "true",
                // null or any other text does nothing.
                if ("false".equals(entity.getData().get(index).getIsAnonymous())) {
                    Intent intent = new Intent(v.getContext(), FansInformationActivity.class);
                    intent.putExtra("userId", "" + entity.getData().get(index).getUserId());
                    v.getContext().startActivity(intent);
                }
            }
        });

        return holder;
    }

    /**
     * The tag is read when the click happens. onBindViewHolder sets it to the post id before
     * anything else, so the detail screen gets the id of the post currently shown.
     */
    private void bindClickListener(View itemView, final RecyclerView.ViewHolder holder) {
        itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ActivityNavigator.startActivityWithExtraOptionalFinish(fragment.getActivity(), TapActivityNew.class, false, "postId", holder.itemView.getTag().toString());
            }
        });
    }

    @Override
    public void onBindViewHolder(FeedViewHolder holder, int position) {
        PostEntity.DataBean bean = entity.getData().get(position);
        // Set before the type switch so that ad rows, which return early, still carry their post
        // id for the row click.
        holder.itemView.setTag(bean.getId());
        switch (getItemViewType(position)) {
            case 0:
                // Tap rows have no views of their own and use only the shared fields bound below.
                TapViewHolder vHolder = (TapViewHolder) holder;
                break;
            case 1:
                TitleViewHolder titleHolder = (TitleViewHolder) holder;
                titleHolder.title.setText(bean.getTitle());
                break;
            case 2:
                PictureViewHolder pictureHolder = (PictureViewHolder) holder;
                // Picture posts show a pager only when the images string is non-empty. A string
                // containing "#" holds several URLs, so "a#b#c" gives three pages, and a string
                // without it gives one page.
                if (TextUtils.isEmpty(bean.getImages()))
                    pictureHolder.picPager.setVisibility(View.GONE);
                else {
                    pictureHolder.picPager.setVisibility(View.VISIBLE);
                    String img = bean.getImages();
                    if (img.contains("#")) {
                        final String[] pictures = img.split("#");
                        // A fresh pager adapter is set on each bind, replacing the pages left from
                        // the post this holder showed before. Each page view is its own key
                        // object, which is why isViewFromObject compares identity and destroyItem
                        // removes that same view.
                        pictureHolder.picPager.setAdapter(new PagerAdapter() {
                            @Override
                            public int getCount() {
                                return pictures.length;
                            }

                            @Override
                            public boolean isViewFromObject(View view, Object object) {
                                return view == object;
                            }

                            @Override
                            public Object instantiateItem(ViewGroup container, int position) {
                                ImageView child = (ImageView) View.inflate(container.getContext(), R.layout.layout_top_img, null);
                                ImageUtils.loadImage(pictures[position], container.getContext(), child);
                                container.addView(child);
                                return child;
                            }

                            @Override
                            public void destroyItem(ViewGroup container, int position, Object object) {
                                container.removeView((View) object);
                            }
                        });
                    } else {
                        if (img.length() != 0) {
                            pictureHolder.picPager.setAdapter(new PagerAdapter() {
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
                                    // The single-image page is built in code with centre cropping,
                                    // instead of the inflated layout used when there are several
                                    // images.
                                    ImageView child = new ImageView(container.getContext());
                                    child.setScaleType(ImageView.ScaleType.CENTER_CROP);
                                    ImageUtils.loadImage(bean.getImages(), container.getContext(), child);
                                    container.addView(child);
                                    return child;
                                }

                                @Override
                                public void destroyItem(ViewGroup container, int position, Object object) {
                                    container.removeView((View) object);
                                }
                            });
                        } else {
                            pictureHolder.picPager.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            case AD_VIEW_TYPE:
                // Ad rows get a click on the image that opens PrivateFileActivity with this bind's
                // ad URL; any exception while setting it up is swallowed. The branch then returns,
                // skipping the paging check and the shared post fields below.
                final AdViewHolder adHolder = (AdViewHolder) holder;
                try {
                    final Context context = adHolder.adImage.getContext();
                    adHolder.adImage.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent intent = new Intent(context, PrivateFileActivity.class);
                            intent.putExtra("url", bean.getAdUrl());
                            intent.putExtra("intent", "推广");
                            context.startActivity(intent);
                        }
                    });
                } catch (Exception e) {}
                ImageUtils.loadImage(bean.getAdImage(), adHolder.itemView.getContext(), adHolder.adImage);
                return;
        }

        // Reaching the last row passes 1 + size / 20 with integer division, so both 40 and 45
        // posts ask for page 3. This runs on every bind of the last row, because loading is only
        // logged and does not stop repeat requests. A last row that is an ad never gets here.
        if (position == (getItemCount() - 1)) {
            LogUtils.debug("加载更多 : " + loading);
            ((IndexFragment) fragment).onPositionChanged(1 + (entity.getData().size() / 20));
        }

        // set data
        holder.fromText.setText("来自: " + (TextUtils.isEmpty(bean.getFromSchool()) ? bean.getHomeProvince() : bean.getFromSchool()));

        // Only the exact text "true" shows the hot badge; null counts as not hot.
        if (!"true".equals(bean.getIsHot())) {
            holder.hotIcon.setVisibility(View.GONE);
        } else {
            holder.hotIcon.setVisibility(View.VISIBLE);
        }

        if (TextUtils.isEmpty(bean.getContent())) {
            holder.content.setVisibility(View.GONE);
        } else {
            holder.content.setVisibility(View.VISIBLE);
            holder.content.setText(bean.getContent());
        }

        holder.goodTimes.setText(bean.getGoodTimes());
        holder.viewTimes.setText(bean.getViewTimes());
        holder.commentTimes.setText(bean.getCommentTimes());
        // Anonymous posts get a fixed name and icon instead of the author's, and the profile click
        // in onCreateViewHolder does nothing for them.
        if ("true".equals(bean.getIsAnonymous())) {
            holder.username.setText("匿名用户");
            holder.headIcon.setImageResource(R.drawable.icon_nan);
        } else {
            // set head
            holder.username.setText(bean.getNickName());
            ImageHelper.loadGenderAvatar(bean.getSex(), bean.getAvatar(), holder.headIcon.getContext(), holder.headIcon);
        }

        // The picture type hides the image badge because its pager already shows the pictures.
        // Other types show the count of "#"-separated URLs, so "a#b" shows 2. Exceptions here are
        // swallowed so the like button and tags below are still set.
        try {
            switch (getItemViewType(position)) {
                case 2:
                    holder.imageIcon.setVisibility(View.GONE);
                    break;
                default:
                    if (TextUtils.isEmpty(bean.getImages())) {
                        holder.imageIcon.setVisibility(View.GONE);
                        holder.imageCount.setVisibility(View.GONE);
                    } else {
                        String[] imgs = bean.getImages().split("#");
                        holder.imageCount.setText("" + imgs.length);
                        holder.imageIcon.setVisibility(View.VISIBLE);
                        holder.imageCount.setVisibility(View.VISIBLE);
                    }
                    break;
            }
        } catch (Exception e) { }

        if ("true".equals(bean.getIsGood())) {
            holder.likeButton.setImageResource(R.drawable.nice_hover);
        } else {
            holder.likeButton.setImageResource(R.drawable.nice);
        }

        // tag format: postId:isGood:position
        String tag = bean.getId() + ":" + bean.getIsGood() + ":" + position;
        holder.likeButton.setTag(tag);

        // Stored as an Integer; the head-icon click turns it back into an index. Ads return before
        // this line, so their username tag is never written here.
        holder.username.setTag(position);
    }

    /**
     * Read only by the paging log message; nothing in this class assigns it.
     */
    boolean loading = false;

    @Override
    public int getItemCount() {
        // Counts every post, ads included, since ads are entries of the same list.
        return entity.getData().size();
    }


     /**
      * Tap rows add no views to the shared set.
      */
     static class TapViewHolder extends FeedViewHolder {
        public TapViewHolder(View itemView) {
            super(itemView);

        }
    }

     /**
      * Picture rows add the pager that the type 2 branch fills.
      */
     static class PictureViewHolder extends FeedViewHolder {

        public ViewPager picPager;

        public PictureViewHolder(View itemView) {
            super(itemView);

            picPager = (ViewPager) itemView.findViewById(R.id.picPager);
        }
    }

     /**
      * Title rows add the title text that the type 1 branch sets.
      */
     static class TitleViewHolder extends FeedViewHolder {

        public TextView title;

        public TitleViewHolder(View itemView) {
            super(itemView);

            title = (TextView) itemView.findViewById(R.id.post_title);
        }
    }

     /**
      * Ad rows add the banner image that shows the ad image and opens its URL. They still look up
      * the shared post views by id through the base constructor.
      */
     static class AdViewHolder extends FeedViewHolder {

        public ImageView adImage;

        public AdViewHolder(View itemView) {
            super(itemView);

            adImage = (ImageView) itemView.findViewById(R.id.layout_ad_img);
        }
    }


    /**
     * Base holder for every row type. The shared post views are looked up once by id, and
     * findViewById returns null for any id the inflated layout lacks.
     */
    static class FeedViewHolder extends RecyclerView.ViewHolder {

        public ImageView headIcon;
        public TextView username;
        public TextView fromText;
        public TextView content;
        public ImageView hotIcon;
        public TextView goodTimes;
        public TextView viewTimes;
        public TextView commentTimes;
        public ImageView imageIcon;
        public TextView imageCount;
        public ImageView likeButton;

        public FeedViewHolder(View view) {
            super(view);

            headIcon = (ImageView) view.findViewById(R.id.post_item_head_icon);
            username = (TextView) view.findViewById(R.id.post_username);
            fromText = (TextView) view.findViewById(R.id.post_from);
            content = (TextView) view.findViewById(R.id.post_content);
            hotIcon = (ImageView) view.findViewById(R.id.post_hot);
            goodTimes = (TextView) view.findViewById(R.id.post_goods);
            viewTimes = (TextView) view.findViewById(R.id.post_viewtimes);
            commentTimes = (TextView) view.findViewById(R.id.post_comments);
            imageIcon = (ImageView) view.findViewById(R.id.imgnothing01);
            imageCount = (TextView) view.findViewById(R.id.post_imgSize);
            likeButton = (ImageView) view.findViewById(R.id.ivClicked);
        }
    }

    /**
     * Holds, for a single layout, the shared post views plus the title, type label and picture
     * pager that the typed holders split between them.
     */
    static class LegacyPostViewHolder extends RecyclerView.ViewHolder {
        public ImageView headIcon;
        public TextView username;
        public TextView fromText;
        public TextView title;
        public TextView typeLabel;
        public TextView content;
        public ImageView hotIcon;
        public TextView goodTimes;
        public TextView viewTimes;
        public TextView commentTimes;
        public ImageView imageIcon;
        public TextView imageCount;
        public ImageView likeButton;
        public ViewPager picPager;

        public LegacyPostViewHolder(View itemView) {
            super(itemView);

            headIcon = (ImageView) itemView.findViewById(R.id.post_item_head_icon);
            username = (TextView) itemView.findViewById(R.id.post_username);
            fromText = (TextView) itemView.findViewById(R.id.post_from);
            title = (TextView) itemView.findViewById(R.id.post_title);
            typeLabel = (TextView) itemView.findViewById(R.id.post_type);
            content = (TextView) itemView.findViewById(R.id.post_content);
            hotIcon = (ImageView) itemView.findViewById(R.id.post_hot);
            goodTimes = (TextView) itemView.findViewById(R.id.post_goods);
            viewTimes = (TextView) itemView.findViewById(R.id.post_viewtimes);
            commentTimes = (TextView) itemView.findViewById(R.id.post_comments);
            imageIcon = (ImageView) itemView.findViewById(R.id.imgnothing01);
            imageCount = (TextView) itemView.findViewById(R.id.post_imgSize);
            likeButton = (ImageView) itemView.findViewById(R.id.ivClicked);
            picPager = (ViewPager) itemView.findViewById(R.id.picPager);
        }
    }

    interface Consumer {
        void accept(Object value);
    }
}
