/*
 * Feeds a RecyclerView with Post rows for a fragment that must be a PagedListFragment, because
 * binding the last row of a full 20-post page casts it and calls loadPage for the next page.
 * setPosts, appendPosts, replacePosts and appendJsonPosts each change the backing list in a
 * different way, described at each method. Binding writes a "postId:isGood:position" tag on each
 * like icon. The click listener, set once per holder, reads that tag, flips the post's like state
 * and count locally, refreshes the list and then calls PostService. Tapping a row opens
 * TapActivityNew with the post id kept in the username view's tag.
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
import com.meltevia.taptip.fragments.PagedListFragment;
import com.meltevia.taptip.service.ApiClient;
import com.meltevia.taptip.service.PostService;
import com.meltevia.taptip.util.ActivityNavigator;
import com.meltevia.taptip.util.ImageUtils;

import java.util.ArrayList;
import java.util.List;

public class PagedPostAdapter extends RecyclerView.Adapter<PagedPostAdapter.PagedPostViewHolder> {
    /**
     * Host fragment; its activity is the inflation context and navigation source, and it is cast
     * to PagedListFragment for paging.
     */
    private Fragment fragment;
    /**
     * Backing list read by position; it is public, so outside code can change it, and a change
     * shows only after notifyDataSetChanged.
     */
    public List<Post> posts = new ArrayList<>();

    /**
     * Copies the given posts into the existing list instead of taking the reference, so the list
     * object stays the same; a null argument leaves the rows untouched.
     */
    public void setPosts(List<Post> posts) {
        if (posts != null) {
            this.posts.clear();
            this.posts.addAll(posts);
            notifyDataSetChanged();
        }
    }

    public PagedPostAdapter(Fragment fragment) {
        this.fragment = fragment;
    }
    /**
     * Makes the caller's list the backing list itself, neither adding to nor copying the current
     * one, so later edits the caller makes to that list show after the next refresh.
     */
    public void appendPosts(List<Post> posts) {
        this.posts = posts;
        notifyDataSetChanged();
    }
    /**
     * Empties the old list first, which also empties it for any other holder of that reference. It
     * then round-trips the array through its JSON text so fastjson builds a Post from each
     * element.
     */
    public void replacePosts(JSONArray data) {
        posts.clear();
        posts = null;
        posts = new ArrayList<>();
        posts = JSONArray.parseArray(data.toJSONString(),Post.class);
        notifyDataSetChanged();

    }
    /**
     * Only a JSONArray result is used; null or any other type is ignored with no refresh, and each
     * element becomes a Post added after the current rows.
     */
    public void appendJsonPosts(Object result) {
        if (result == null)
            return;
        if (result instanceof  JSONArray) {
            JSONArray data = (JSONArray) result;
            posts.addAll(JSONArray.parseArray(data.toJSONString(), Post.class));
            notifyDataSetChanged();
        }
    }
    @Override
    public PagedPostViewHolder onCreateViewHolder(final ViewGroup parent, int viewType) {
        View view = View.inflate(fragment.getActivity(), R.layout.layout_post_item,null);
        final PagedPostViewHolder holder = new PagedPostViewHolder(view);
        // Listeners are set once per holder and find their post through the tag written at bind
        // time, since a recycled holder shows different positions over its life.
        holder.likeIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tag format is "postId:isGood:position", e.g. "42:true:3" gives post 42, flag
                // true, row 3.
                String postId = v.getTag().toString().split(":")[0];
                String flag = v.getTag().toString().split(":")[1];
                String position = v.getTag().toString().split(":")[2];
                // A "true" flag means the post is liked, so this branch unlikes it; any other
                // flag, including "null" from concatenating an unset value, takes the like branch.
                if ("true".equals(flag)) {
                    // Local state changes before the server answers: with goodTimes "10", row 3
                    // becomes isGood "false" and goodTimes "9". goodTimes must hold a decimal
                    // integer or Integer.valueOf throws.
                    posts.get(Integer.parseInt(position)).setIsGood("false");
                    int likeTimes = Integer.valueOf(posts.get(Integer.parseInt(position)).getGoodTimes());
                    posts.get(Integer.parseInt(position)).setGoodTimes("" + (likeTimes - 1));
                    new PostService().unlikePost(postId, new ApiClient.ResultCallback() {
                        @Override
                        public void onStart() {

                        }

                        // Success sets the icon's background drawable, not the image resource that
                        // onBindViewHolder picks.
                        @Override
                        public void onSuccess(JSONObject json) {
                            holder.likeIcon.setBackgroundResource(R.drawable.nice);
                        }

                        // An error is dropped, so the flag and count changed above stay as they
                        // are.
                        @Override
                        public void onError(String error) {

                        }
                    });
                } else {
                    // Mirrors the branch above: goodTimes "10" becomes "11" and isGood becomes
                    // "true" before likePost is sent.
                    posts.get(Integer.parseInt(position)).setIsGood("true");
                    int likeTimes = Integer.valueOf(posts.get(Integer.parseInt(position)).getGoodTimes());
                    posts.get(Integer.parseInt(position)).setGoodTimes("" + (likeTimes + 1));
                    new PostService().likePost(postId, new ApiClient.ResultCallback() {
                        @Override
                        public void onStart() {

                        }

                        @Override
                        public void onSuccess(JSONObject json) {
                            holder.likeIcon.setBackgroundResource(R.drawable.nice_hover);
                        }

                        @Override
                        public void onError(String error) {

                        }
                    });
                }
                // Rebinding redraws this row with the new flag and count and writes a fresh tag,
                // so the next tap sees the flipped state.
                notifyDataSetChanged();
            }
        });
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The username view's tag holds the post id written during binding, sent as the
                // "postId" extra.
                ActivityNavigator.startActivityWithExtraOptionalFinish(fragment.getActivity(), TapActivityNew.class, false, "postId", holder.username.getTag().toString());
            }
        });
        return holder;
    }

    /**
     * With 40 posts, binding position 39 requests page 3; a size that is not a multiple of 20
     * triggers no request, and an empty list binds no row at all.
     */
    @Override
    public void onBindViewHolder(final PagedPostViewHolder holder, final int position) {
        // on reaching the last item of a full page, ask the fragment for the next page
        if (position == getItemCount() - 1 && posts.size() % 20 == 0) {
            ((PagedListFragment) fragment).loadPage(posts.size() / 20 + 1);
        }

        // Post for this row; the steps below set each view's visibility or content from it, so a
        // recycled holder keeps nothing from its former post.
        final Post post = posts.get(position);
        // Only type "2" posts with images show the pager. '#' separates image names. A recycled
        // row is hidden first, so a type "2" post without images shows no earlier pictures.
        holder.picPager.setVisibility(View.GONE);
        if ("2".equals(post.getPostType())) {
            if (!TextUtils.isEmpty(post.getImages())) {
                String images = post.getImages();
                holder.picPager.setVisibility(View.VISIBLE);
                // With '#' the string becomes one page per name, e.g. "a.jpg#b.jpg" gives two
                // pages; without it the whole string is one image.
                if (images.contains("#")) {
                    final String[] pics = images.split("#");
                    holder.picPager.setAdapter(new PagerAdapter() {
                        @Override
                        public int getCount() {
                            return pics.length;
                        }

                        @Override
                        public boolean isViewFromObject(View view, Object object) {
                            return view == object;
                        }

                        @Override
                        public Object instantiateItem(ViewGroup container, int position) {
                            // layout_top_img's root must be an ImageView for this cast. The page
                            // is added to the container and returned as its own key, which
                            // isViewFromObject compares by identity.
                            ImageView imageView = (ImageView) View.inflate(container.getContext(), R.layout.layout_top_img, null);
                            ImageUtils.loadImage(pics[position], container.getContext(), imageView);
                            container.addView(imageView);
                            return imageView;
                        }

                        @Override
                        public void destroyItem(ViewGroup container, int position, Object object) {
                            // Removing the page view lets the pager recreate it through
                            // instantiateItem when it comes back into range.
                            container.removeView((View) object);
                        }
                    });
                } else {

                    // The single-image pager builds its ImageView in code with CENTER_CROP instead
                    // of inflating the layout.
                    holder.picPager.setAdapter(new PagerAdapter() {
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
                            ImageView imageView = new ImageView(container.getContext());
                            imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                            ImageUtils.loadImage(post.getImages(), container.getContext(), imageView);
                            container.addView(imageView);
                            return imageView;
                        }

                        @Override
                        public void destroyItem(ViewGroup container, int position, Object object) {
                            container.removeView((View) object);
                        }
                    });
                }
            }

        }else
        {
            holder.picPager.setVisibility(View.GONE);
        }

        // The row click listener reads this post id back from the username view.
        holder.username.setTag(post.getId());
        // Shows the school when present, else the home province.
        holder.fromText.setText("来自: "+ (TextUtils.isEmpty(post.getFromSchool()) ? post.getHomeProvince():post.getFromSchool()));
        // The title shows only for type "1" posts with a non-empty title; the check below hides it
        // again when the title is empty.
        if ("1".equals(post.getPostType())) {
            holder.titleText.setVisibility(View.VISIBLE);
            holder.titleText.setText(post.getTitle());
        } else {
            holder.titleText.setVisibility(View.GONE);
        }
        if (TextUtils.isEmpty(post.getTitle())){
            holder.titleText.setVisibility(View.GONE);
        }
        // The hot badge shows only for the exact string "true".
        if (!"true".equals(post.getIsHot())) {
            holder.hotIcon.setVisibility(View.GONE);
        } else {
            holder.hotIcon.setVisibility(View.VISIBLE);
        }

        if (TextUtils.isEmpty(post.getContent())){
            holder.contentText.setVisibility(View.GONE);
        }else {
            holder.contentText.setVisibility(View.VISIBLE);
            holder.contentText.setText(post.getContent());
        }
        holder.goodsText.setText(post.getGoodTimes());
        holder.viewTimesText.setText(post.getViewTimes());
        holder.commentsText.setText(post.getCommentTimes());
        // Type "0" shows TAP, "1" shows TIP, and anything else, including "2" or null, shows TOP.
        holder.typeText.setText("0".equals(post.getPostType())?"TAP":("1".equals(post.getPostType()))?"TIP":"TOP");
        // Anonymous posts get a fixed name and the bundled icon instead of the author's nickname
        // and avatar.
        if ("true".equals(post.getIsAnonymous())) {
            holder.username.setText("匿名用户");

            ImageUtils.loadImage(R.drawable.icon_anoy,holder.headIcon.getContext(),holder.headIcon);
        } else {
            holder.username.setText(post.getNickName());
            //加载圆角头像
            ImageUtils.loadCircleImage(post.getAvatar(),holder.headIcon.getContext(),true,holder.headIcon);
        }
        // The count is the number of '#'-separated names, so "a#b#c" shows 3, for any post type
        // and not only type "2".
        if (TextUtils.isEmpty(post.getImages())) {
            holder.noImageIcon.setVisibility(View.GONE);
            holder.imageCountText.setVisibility(View.GONE);
        } else {
            String[] ss = post.getImages().split("#");
            holder.imageCountText.setText(""+ss.length);
            holder.noImageIcon.setVisibility(View.VISIBLE);
            holder.imageCountText.setVisibility(View.VISIBLE);
        }

        // The icon follows the current isGood value, so after a tap and refresh it matches the
        // flipped state.
        if ("true".equals(post.getIsGood())) {
            holder.likeIcon.setImageResource(R.drawable.nice_hover);
        } else {
            holder.likeIcon.setImageResource(R.drawable.nice);
        }
        // Builds the tag the like listener splits; the position is the adapter position at bind
        // time.
        String postId = post.getId() + ":" + post.getIsGood() + ":" + position;
        holder.likeIcon.setTag(postId);
    }


    @Override
    public int getItemCount() {
        return posts.size();
    }

    /**
     * 返回值的监听
     */
    interface DataListener{
        void onResult(Object result);
    }
    /**
     * Looks up each child view of layout_post_item once per holder, so binding only reads these
     * fields.
     */
    static class PagedPostViewHolder extends RecyclerView.ViewHolder {
        public ViewPager picPager;
        public ImageView headIcon;
        public TextView username;
        public TextView fromText;
        public TextView titleText;
        public TextView typeText;
        public TextView contentText;
        public ImageView hotIcon;
        public TextView goodsText;
        public TextView viewTimesText;
        public TextView commentsText;
        public ImageView noImageIcon;
        public TextView imageCountText;
        public ImageView likeIcon;

        public PagedPostViewHolder(View convertView){
            super(convertView);
            headIcon = (ImageView) convertView.findViewById(R.id.post_item_head_icon);
            username = (TextView) convertView.findViewById(R.id.post_username);
            fromText = (TextView) convertView.findViewById(R.id.post_from);
            titleText = (TextView) convertView.findViewById(R.id.post_title);
            typeText = (TextView) convertView.findViewById(R.id.post_type);
            contentText = (TextView) convertView.findViewById(R.id.post_content);
            hotIcon = (ImageView) convertView.findViewById(R.id.post_hot);
            goodsText = (TextView) convertView.findViewById(R.id.post_goods);
            viewTimesText = (TextView) convertView.findViewById(R.id.post_viewtimes);
            commentsText = (TextView) convertView.findViewById(R.id.post_comments);
            noImageIcon = (ImageView) convertView.findViewById(R.id.imgnothing01);
            imageCountText = (TextView) convertView.findViewById(R.id.post_imgSize);
            likeIcon = (ImageView) convertView.findViewById(R.id.ivClicked);
            picPager = (ViewPager) convertView.findViewById(R.id.picPager);
        }
    }
}
