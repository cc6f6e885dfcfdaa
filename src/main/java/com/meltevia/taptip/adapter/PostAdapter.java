/*
 * Feeds a RecyclerView with post cards built from Post objects, kept in the public posts list that
 * setPosts, replacePosts and the two JSON methods replace or extend. buildViewHolder inflates
 * layout_post_item and wires the like button once per holder. bindPost then fills the card for one
 * position and writes a "postId:isGood:position" tag onto that button, which the click handler
 * parses to find and update the row. A like or unlike changes the local Post first, then calls
 * PostService, and notifyDataSetChanged redraws the list. Binding the last row of a list that
 * holds a whole number of 20-post pages asks the owning HotListFragment for the next page.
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
import com.meltevia.taptip.domain.Post;
import com.meltevia.taptip.fragments.HotListFragment;
import com.meltevia.taptip.service.ApiClient;
import com.meltevia.taptip.service.PostService;
import com.meltevia.taptip.util.ImageUtils;

import java.util.ArrayList;
import java.util.List;

public class PostAdapter extends RecyclerView.Adapter {
    interface OnResultCallback {
        void onResult(Object result);
    }

    private String pendingTag;
    /**
     * Public and mutable. The like handler indexes it with the position stored in the button tag,
     * so its order must match the rows on screen.
     */
    public List<Post> posts = new ArrayList<>();
    /**
     * Supplies the activity used for inflating. It must be a HotListFragment, because bindPost
     * casts it to request more pages.
     */
    private Fragment fragment;


    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int i) {
        // The cast holds because buildViewHolder creates every holder this adapter returns.
        bindPost((PostViewHolder) holder, i);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        return buildViewHolder(viewGroup,i);
    }

    /**
     * Provides a reference to the views for each data item
     * Complex data items may need more than one view per item, and
     * you provide access to all the views for a data item in a view holder
     */
    static class PostViewHolder extends RecyclerView.ViewHolder {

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

        public PostViewHolder(View v) {
            super(v);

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

    /**
     * A null list is ignored and the current posts stay. Otherwise the entries are copied into the
     * held list, so the caller's list is not kept.
     */
    public void replacePosts(List<Post> posts) {
        if (null != posts) {
            this.posts.clear();
            this.posts.addAll(posts);
            notifyDataSetChanged();
        }

    }

    public PostAdapter(Fragment f) {
        fragment = f;
    }

    /**
     * Keeps the caller's list itself, so later clear or addAll calls in this adapter act on that
     * list.
     */
    public void setPosts(List<Post> posts) {
        this.posts = posts;
        notifyDataSetChanged();
    }

    /**
     * Clears the held list in place, which also empties a list given to setPosts. It then holds
     * the new list that fastjson parses from the array's JSON text, one Post per element. A null
     * array throws at toJSONString.
     */
    public void replacePostsFromJson(JSONArray postsJson) {
        this.posts.clear();
        posts = null;
        posts = new ArrayList<>();
        posts = JSONArray.parseArray(postsJson.toJSONString(), Post.class);
        notifyDataSetChanged();
    }

    /**
     * Accepts any object but acts only on a JSONArray. Null and other types return with no change
     * and no redraw. Parsed posts are added after the existing rows.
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

    public PostViewHolder buildViewHolder(ViewGroup parent, int viewType) {

        // Inflated from the fragment's activity with no parent view.
        View view = View.inflate(fragment.getActivity(), R.layout.layout_post_item, null);

        final PostViewHolder holder = new PostViewHolder(view);
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });

        // Created once per holder. It finds the post it acts on only through the tag that bindPost
        // wrote last.
        holder.goodButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // tag format: postId:isGood:position
                String id = v.getTag().toString().split(":")[0];
                String liked = v.getTag().toString().split(":")[1];
                String rowPosition = v.getTag().toString().split(":")[2];
                // Example: tag "42:true:3" gives id "42", liked "true" and row 3. A good count of
                // "7" on that row becomes "6", and unlikePost is sent for "42".
                if ("true".equals(liked)) {
                    // The Post's isGood and goodTimes strings change before the request goes out.
                    // goodTimes must parse as an integer, or Integer.valueOf throws.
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
                            // drawable, which is separate from the image resource that bindPost
                            // chooses.
                            holder.goodButton.setBackgroundResource(R.drawable.nice);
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
                            holder.goodButton.setBackgroundResource(R.drawable.nice_hover);
                        }

                        @Override
                        public void onError(String err) {
                        }
                    });
                }
                // Binding every row again draws the new count and icon and rewrites the tag with
                // the flipped isGood. The next tap on the same button therefore takes the other
                // branch.
                notifyDataSetChanged();
            }
        });

        return holder;
    }

    /**
     * Sets or hides every view on each call, because holders are recycled between posts. Paging
     * example: with 40 posts, binding position 39 asks for page 40/20+1 = 3. With 35 posts nothing
     * is asked, since 35 is not a multiple of 20.
     */
    public void bindPost(PostViewHolder holder, int position) {
        // last item of a full page: request the next page
        if (position == getItemCount() - 1 && posts.size() != 0 && posts.size() % 20 == 0) {
            ((HotListFragment) fragment).onPositionChanged((posts.size() / 20) + 1);
        }

        // Final so the single-image pager's instantiateItem can read this post's image path.
        final Post post = posts.get(position);
        // Only type "2" shows the pager. Images are '#'-separated: "a.jpg#b.jpg" gives two pages.
        // A recycled row is hidden first, so a type "2" post without images shows no earlier
        // pictures.
        holder.picPager.setVisibility(View.GONE);
        if ("2".equals(post.getPostType())) {
            if (!TextUtils.isEmpty(post.getImages())) {
                String urlStr = post.getImages();
                holder.picPager.setVisibility(View.VISIBLE);
                // With a '#', each piece becomes its own page. Without one, the whole string is
                // used as a single URL in a one-page pager.
                if(urlStr.contains("#")){
                    final String[] imageUrls = urlStr.split("#");
                    // A new PagerAdapter is set on every bind, so the pager never keeps pages from
                    // the post this holder showed before.
                    holder.picPager.setAdapter(new PagerAdapter() {
                        @Override
                        public int getCount() {
                            return imageUrls.length;
                        }

                        @Override
                        public boolean isViewFromObject(View view, Object o) {

                            // instantiateItem returns the page view itself as its key. The
                            // identity test therefore matches key and view, and destroyItem can
                            // remove it by casting back.
                            return view == o;
                        }

                        @Override
                        public Object instantiateItem(ViewGroup container, int position) {
                            // The cast requires the root of layout_top_img to be an ImageView.
                            ImageView item = (ImageView) View.inflate(container.getContext(), R.layout.layout_top_img, null);
                            ImageUtils.loadImage(imageUrls[position], container.getContext(), item);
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
                            // The single page is built in code and cropped to fill the pager.
                            ImageView image = new ImageView(container.getContext());
                            image.setScaleType(ImageView.ScaleType.CENTER_CROP);
                            ImageUtils.loadImage(post.getImages(), container.getContext(), image);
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

        holder.usernameView.setTag(post.getId());
        // The school is used when it is non-empty; otherwise the home province follows the prefix.
        holder.fromView.setText("来自: " + (TextUtils.isEmpty(post.getFromSchool()) ?
                post.getHomeProvince() : post.getFromSchool()));

        // Net effect: the title shows only for type "1" posts with a non-empty title, because the
        // empty check below overrides this branch.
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

        // The counts are strings in Post and go into the views unchanged.
        holder.goodCountView.setText(post.getGoodTimes());
        holder.viewCountView.setText(post.getViewTimes());
        holder.commentCountView.setText(post.getCommentTimes());

        // "0" maps to TAP, "1" to TIP, and any other value, null included, to TOP.
        String postType = "0".equals(post.getPostType()) ?"TAP" : "1".equals(post.getPostType()) ? "TIP" : "TOP";
        holder.typeView.setText(postType);

        // 是否匿名
        if("true".equals(post.getIsAnonymous())){
            // Anonymous posts show a fixed label and the icon_anoy drawable. Other posts get the
            // nickname and a circular avatar loaded through ImageUtils.
            holder.usernameView.setText("匿名用户");
            ImageUtils.loadImage(R.drawable.icon_anoy,holder.headIcon.getContext(),holder.headIcon);
        }else{
            holder.usernameView.setText(post.getNickName());
            ImageUtils.loadCircleImage(post.getAvatar(), holder.headIcon.getContext(), true, holder.headIcon);
        }

        // split drops trailing empty pieces, so "a.jpg#b.jpg" shows 2 and "a.jpg#" shows 1.
        if (TextUtils.isEmpty(post.getImages())) {
            holder.noImageIcon.setVisibility(View.GONE);
            holder.imageCountView.setVisibility(View.GONE);
        } else {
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
        // Example: post id "42", isGood "true" and position 3 give "42:true:3". The position is
        // the adapter index at bind time, and the click handler uses it to index posts.
        String tag = post.getId() + ":" + post.getIsGood() + ":" + position;
        holder.goodButton.setTag(tag);
    }

    @Override
    public int getItemCount() {
        return posts.size();
    }

}
