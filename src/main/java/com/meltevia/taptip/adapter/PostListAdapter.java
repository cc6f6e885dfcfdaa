/*
 * Keeps a public posts list that setPosts and the JSON methods replace or extend, and draws each
 * entry as a card in a RecyclerView. buildViewHolder makes each card once and attaches a row tap
 * handler and a like handler to it. bindPost then fills the card for one position. It stores the
 * post id on the username view for the row tap and writes a "postId:isGood:position" tag on the
 * like button for the like handler. Post images and avatars are loaded with Glide from
 * ApiClient.IMAGE_BASE_URL followed by the stored path. Every bind of the last row asks the
 * fragment for another page.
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
import com.meltevia.taptip.fragments.DiscoverSubFragment;
import com.meltevia.taptip.service.ApiClient;
import com.meltevia.taptip.service.PostService;
import com.meltevia.taptip.util.ActivityNavigator;
import com.meltevia.taptip.util.CircleTransform;

import java.util.ArrayList;
import java.util.List;

/**
 * Same card layout as PostAdapter. Here a tap on a card opens TapActivityNew, and paging goes to
 * DiscoverSubFragment, so the fragment must be that type.
 */
public class PostListAdapter extends RecyclerView.Adapter {
    interface OnResultCallback {
        void onResult(Object result);
    }

    /**
     * Provides a reference to the views for each data item
     * Complex data items may need more than one view per item, and
     * you provide access to all the views for a data item in a view holder
     */
    static class PostListViewHolder extends RecyclerView.ViewHolder {

        public ImageView headIcon;
        public TextView  usernameView;
        public TextView  fromView;
        public TextView  titleView;
        public TextView  typeView;
        public TextView  contentView;

        public ImageView hotIcon;
        public ImageView noImageIcon;
        public ImageView goodButton;

        public TextView goodCountView;
        public TextView viewCountView;
        public TextView commentCountView;
        public TextView imageCountView;

        public ViewPager picPager;

        public PostListViewHolder(View v) {
            super(v);

            // The views are looked up once per holder, so binding a recycled card again needs no
            // view searches.
            headIcon = (ImageView) v.findViewById(R.id.post_item_head_icon);
            usernameView = (TextView) v.findViewById(R.id.post_username);
            fromView = (TextView) v.findViewById(R.id.post_from);
            titleView = (TextView) v.findViewById(R.id.post_title);
            typeView = (TextView) v.findViewById(R.id.post_type);
            contentView = (TextView) v.findViewById(R.id.post_content);

            hotIcon = (ImageView) v.findViewById(R.id.post_hot);
            goodCountView = (TextView) v.findViewById(R.id.post_goods);
            viewCountView = (TextView) v.findViewById(R.id.post_viewtimes);
            commentCountView = (TextView) v.findViewById(R.id.post_comments);
            noImageIcon = (ImageView) v.findViewById(R.id.imgnothing01);
            imageCountView = (TextView) v.findViewById(R.id.post_imgSize);
            goodButton = (ImageView) v.findViewById(R.id.ivClicked);
            picPager = (ViewPager) v.findViewById(R.id.picPager);
        }
    }
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int i) {
        // The cast holds because buildViewHolder creates every holder this adapter returns.
        bindPost((PostListViewHolder) holder, i);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        return buildViewHolder(viewGroup,i);
    }

    /**
     * Set only by the two-argument constructor.
     */
    private String pendingTag;
    /**
     * Public and mutable. The like handler indexes it with the row position taken from the button
     * tag, so its order must match the rows on screen.
     */
    public List<Post> posts = new ArrayList<>();
    /**
     * Used for inflating, for Glide requests and for starting activities. It is also cast to
     * DiscoverSubFragment for paging.
     */
    private Fragment fragment;

    public PostListAdapter(Fragment f, String pendingTag) {
        this.fragment = f;
        this.pendingTag = pendingTag;
    }
    public PostListAdapter(Fragment f) {
        this.fragment = f;
    }

    /**
     * Keeps the caller's list itself, so later clear or addAll calls in this adapter change that
     * list.
     */
    public void setPosts(List<Post> posts) {
        this.posts = posts;
        notifyDataSetChanged();
    }

    /**
     * Clears the held list in place, which also empties a list given to setPosts. It then holds
     * the new list that fastjson parses from the array's JSON text. A null array throws at
     * toJSONString.
     */
    public void replacePostsFromJson(JSONArray postsJson) {
        this.posts.clear();
        posts = null;
        posts = new ArrayList<>();
        posts = JSONArray.parseArray(postsJson.toJSONString(), Post.class);
        notifyDataSetChanged();
    }

    /**
     * Null and non-JSONArray input return with no change and no redraw. Parsed posts go after the
     * existing ones.
     */
    public void appendPostsFromJson(Object postsJson) {
        if (postsJson == null) {
            return;
        }
        if (postsJson instanceof JSONArray) {
            JSONArray jsonArray = (JSONArray) postsJson;
            this.posts.addAll(JSONArray.parseArray(jsonArray.toJSONString(), Post.class));
            notifyDataSetChanged();
        }
    }

    public PostListViewHolder buildViewHolder(ViewGroup parent, int viewType) {

        // Inflated from the fragment's activity with no parent view.
        View view = View.inflate(fragment.getActivity(), R.layout.layout_post_item, null);

        final PostListViewHolder viewHolder = new PostListViewHolder(view);
        viewHolder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The post id comes from the username view's tag, which bindPost sets on every
                // bind, so a tap opens the post currently shown. The id is passed as the "postId"
                // extra.
                ActivityNavigator.startActivityWithExtraOptionalFinish(fragment.getActivity(), TapActivityNew.class, false, "postId", viewHolder.usernameView.getTag().toString());
            }
        });

        // Created once per holder. It finds its post only through the tag that bindPost wrote
        // last.
        viewHolder.goodButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // tag format: postId:isGood:position
                String id = v.getTag().toString().split(":")[0];
                String liked = v.getTag().toString().split(":")[1];
                String rowPosition = v.getTag().toString().split(":")[2];
                // Example: tag "42:false:5" takes the else branch. It marks row 5 as liked, turns
                // a count of "9" into "10" and sends likePost for "42".
                if ("true".equals(liked)) {
                    // The local Post changes before the request goes out. goodTimes must parse as
                    // an integer, or Integer.valueOf throws.
                    posts.get(Integer.parseInt(rowPosition)).setIsGood("false");
                    int goodTimes = Integer.valueOf(posts.get(Integer.parseInt(rowPosition)).getGoodTimes());
                    posts.get(Integer.parseInt(rowPosition)).setGoodTimes((goodTimes - 1) + "");
                    new PostService().unlikePost(id, new ApiClient.ResultCallback() {
                        @Override
                        public void onStart() {
                        }

                        @Override
                        public void onSuccess(JSONObject responseJson) {
                            // Runs only after a successful response. It sets the background
                            // drawable rather than the image resource chosen in bindPost.
                            viewHolder.goodButton.setBackgroundResource(R.drawable.nice);
                        }

                        @Override
                        public void onError(String err) {

                        }
                    });
                } else {
                    posts.get(Integer.parseInt(rowPosition)).setIsGood("true");
                    int goodTimes = Integer.valueOf(posts.get(Integer.parseInt(rowPosition)).getGoodTimes());
                    posts.get(Integer.parseInt(rowPosition)).setGoodTimes((goodTimes + 1) + "");
                    new PostService().likePost(id, new ApiClient.ResultCallback() {
                        @Override
                        public void onStart() {
                        }

                        @Override
                        public void onSuccess(JSONObject responseJson) {
                            viewHolder.goodButton.setBackgroundResource(R.drawable.nice_hover);
                        }

                        @Override
                        public void onError(String err) {
                        }
                    });
                }
                // Binding all rows again refreshes the count and icon and rewrites the tag with
                // the flipped isGood, so the next tap takes the other branch.
                notifyDataSetChanged();
            }
        });

        return viewHolder;
    }

    /**
     * Sets or hides every view on each call, because holders are recycled across posts.
     */
    public void bindPost(PostListViewHolder holder, int position) {
        // last item: request the next page
        if (position == getItemCount() - 1) {
            ((DiscoverSubFragment) fragment).loadPostsGlobal((posts.size() / 20) + 1);
        }

        // The page number comes from the current size: with 35 posts the last bind asks for page
        // 2, and with 40 for page 3. This runs whenever the last position is bound, including
        // after notifyDataSetChanged binds it again.
        final Post post = posts.get(position);
        // A recycled row is hidden first, so a type "2" post without images shows no earlier
        // pictures.
        holder.picPager.setVisibility(View.GONE);
        if ("2".equals(post.getPostType())) {
            if (!TextUtils.isEmpty(post.getImages())) {
                String urlStr = post.getImages();
                holder.picPager.setVisibility(View.VISIBLE);
                // With a '#', each piece becomes a page. Without one, the whole string is a single
                // image path on one page.
                if(urlStr.contains("#")){
                    final String[] imageUrls = urlStr.split("#");
                    // A new PagerAdapter is set on every bind, so the pager never keeps pages of
                    // the post this holder showed before.
                    holder.picPager.setAdapter(new PagerAdapter() {
                        @Override
                        public int getCount() {
                            return imageUrls.length;
                        }

                        @Override
                        public boolean isViewFromObject(View view, Object o) {
                            // instantiateItem returns the page view as its own key, so the
                            // identity test matches and destroyItem can remove it directly.
                            return view == o;
                        }

                        @Override
                        public Object instantiateItem(ViewGroup container, int position) {
                            ImageView item = (ImageView) View.inflate(container.getContext(), R.layout.layout_top_img, null);
                            // Glide.with on the activity ties the load to that activity's
                            // lifecycle. The launcher icon shows while loading and when the load
                            // fails.
                            com.bumptech.glide.Glide.with(fragment.getActivity())
                                    .load(ApiClient.IMAGE_BASE_URL + imageUrls[position])
                                    .placeholder(R.mipmap.ic_launcher).error(R.mipmap.ic_launcher)
                                    .centerCrop()
                                    .into(item);
                            container.addView(item);
                            return item;
                        }

                        @Override
                        public void destroyItem(ViewGroup container, int position, Object object) {
                            container.removeView((View) object);
                        }
                    });
                } else {
                    holder.picPager.setAdapter(new PagerAdapter() {
                        @Override
                        public int getCount() {
                            return 1;
                        }

                        @Override
                        public boolean isViewFromObject(View view, Object o) {
                            return view == o;
                        }

                        @Override
                        public Object instantiateItem(ViewGroup container, int position) {
                            ImageView image = new ImageView(container.getContext());
                            image.setScaleType(ImageView.ScaleType.CENTER_CROP);
                            // The single image is loaded as a bitmap, with the load drawable shown
                            // until it arrives.
                            com.bumptech.glide.Glide.with(container.getContext())
                                    .load(ApiClient.IMAGE_BASE_URL + post.getImages())
                                    .asBitmap()
                                    .placeholder(R.drawable.load)
                                    .into(image);
                            container.addView(image);
                            return image;
                        }

                        @Override
                        public void destroyItem(ViewGroup container, int position, Object object) {
                            container.removeView((View) object);
                        }
                    });
                }

            }
        } else {
            holder.picPager.setVisibility(View.GONE);
        }

        // Every card here shows the nickname and the loaded avatar. Unlike PostAdapter, there is
        // no anonymity branch.
        holder.usernameView.setText(post.getNickName());
        // The row tap handler from buildViewHolder reads this tag to open the post.
        holder.usernameView.setTag(post.getId());
        // The school is used when it is non-empty; otherwise the home province follows the prefix.
        holder.fromView.setText("来自: " + (TextUtils.isEmpty(post.getFromSchool()) ?
                post.getHomeProvince() : post.getFromSchool()));

        // Net effect: the title shows only for type "1" posts with a non-empty title, because the
        // empty check below wins.
        if ("1".equals(post.getPostType())) {
            holder.titleView.setVisibility(View.VISIBLE);
            holder.titleView.setText(post.getTitle());
        } else {
            holder.titleView.setVisibility(View.GONE);
        }
        if (TextUtils.isEmpty(post.getTitle())) {
            holder.titleView.setVisibility(View.GONE);
        }

        if (!"true".equals(post.getIsHot())) {
            holder.hotIcon.setVisibility(View.GONE);
        } else {
            holder.hotIcon.setVisibility(View.VISIBLE);
        }

        if (TextUtils.isEmpty(post.getContent())) {
            holder.contentView.setVisibility(View.GONE);
        } else {
            holder.contentView.setVisibility(View.VISIBLE);
            holder.contentView.setText(post.getContent());
        }

        holder.goodCountView.setText(post.getGoodTimes());
        holder.viewCountView.setText(post.getViewTimes());
        holder.commentCountView.setText(post.getCommentTimes());

        // "0" maps to TAP, "1" to TIP, and any other value, null included, to TOP.
        String postType = "0".equals(post.getPostType()) ?"TAP" : "1".equals(post.getPostType()) ? "TIP" : "TOP";
        holder.typeView.setText(postType);


        // Glide.with on the fragment binds the avatar request to the fragment's lifecycle.
        // CircleTransform crops the image to a circle, and icon_anoy shows until it loads.
        com.bumptech.glide.Glide.with(fragment)
                .load(ApiClient.IMAGE_BASE_URL + post.getAvatar())
                .asBitmap()
                .placeholder(R.drawable.icon_anoy)
                .transform(new com.bumptech.glide.load.resource.bitmap.BitmapTransformation[]{new CircleTransform(fragment.getActivity())})
                .into(holder.headIcon);

        if (TextUtils.isEmpty(post.getImages())) {
            holder.noImageIcon.setVisibility(View.GONE);
            holder.imageCountView.setVisibility(View.GONE);
        } else {
            // split drops trailing empty pieces, so "a.jpg#b.jpg" counts 2 and "a.jpg#" counts 1.
            String imgStr[] = post.getImages().split("#");
            holder.imageCountView.setText(imgStr.length + "");
            holder.noImageIcon.setVisibility(View.VISIBLE);
            holder.imageCountView.setVisibility(View.VISIBLE);
        }

        // Only the exact string "true" counts as liked. Null or any other value shows the unliked
        // icon.
        if ("true".equals(post.getIsGood())) {
            holder.goodButton.setImageResource(R.drawable.nice_hover);
        } else {
            holder.goodButton.setImageResource(R.drawable.nice);
        }
        // Example: id "42", isGood "false" and position 5 give "42:false:5". The position is the
        // adapter index at bind time, and the like handler uses it to index posts.
        String tag = post.getId() + ":" + post.getIsGood() + ":" + position;
        holder.goodButton.setTag(tag);
    }

    @Override
    public int getItemCount() {
        return posts.size();
    }


}
