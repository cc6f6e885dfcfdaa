/*
 * Backs a RecyclerView with Post rows and loads further pages itself. When the last row of a full
 * 20-post page is bound, onBindViewHolder posts a list request through xUtils with the condition
 * POSTS_SEND_BY_USERID and the stored searchUserId, then appends the parsed posts on the UI
 * thread. The like listener set in onCreateViewHolder reads the "postId:isGood:position" tag that
 * onBindViewHolder writes; the row listener reads the post id kept in the username view's tag.
 * Pictures and the avatar load with Glide from paths appended to ApiClient.IMAGE_BASE_URL.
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

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.bumptech.glide.Glide;
import com.meltevia.taptip.R;
import com.meltevia.taptip.activities.TapActivityNew;
import com.meltevia.taptip.domain.Post;
import com.meltevia.taptip.service.ApiClient;
import com.meltevia.taptip.service.PostService;
import com.meltevia.taptip.util.ActivityNavigator;
import com.meltevia.taptip.util.CircleTransform;

import java.util.ArrayList;
import java.util.List;

import org.xutils.common.Callback;
import org.xutils.http.RequestParams;
import org.xutils.x;

/**
 * Lists posts in a RecyclerView for one fragment. Tapping a row opens TapActivityNew with the post
 * id. The heart icon toggles the like locally and then tells the server.
 */
public class UserPostAdapter extends RecyclerView.Adapter<UserPostAdapter.PostViewHolder> {
    /**
     * Host fragment; supplies the activity for inflation, navigation and Glide.
     */
    private Fragment fragment;
    /**
     * Set only by the two-argument constructor; page requests send the user id from PostService
     * instead.
     */
    private String userId;
    public List<Post> posts = new ArrayList<>();

    /**
     * Sent as the "searchUserId" body parameter of each page request; it stays null until
     * setSearchUserId runs.
     */
    private String searchUserId;

    public void setSearchUserId(String searchUserId) {
        this.searchUserId = searchUserId;
    }

    public UserPostAdapter(Fragment fragment, String userId) {
        this.fragment = fragment;
        this.userId = userId;
    }
    public UserPostAdapter(Fragment fragment) {
        this.fragment = fragment;
    }

    /**
     * Takes the caller's list as the backing list without copying; a null list counts as empty,
     * since getItemCount checks for null.
     */
    public void setPosts(List<Post> posts) {
        this.posts = posts;
        notifyDataSetChanged();
    }
    /**
     * Empties the old list, which also empties it for any other holder of that reference, then
     * round-trips the array through its JSON text so fastjson builds Post objects.
     */
    public void replacePosts(JSONArray data) {
        posts.clear();
        posts = null;
        posts = new ArrayList<>();
        posts = JSONArray.parseArray(data.toJSONString(),Post.class);
        notifyDataSetChanged();

    }
    /**
     * Only a JSONArray result adds rows; null or other types are ignored with no refresh.
     */
    public void appendPosts(Object result) {
        if (result == null)
            return;
        if (result instanceof  JSONArray) {
            JSONArray data = (JSONArray) result;
            posts.addAll(JSONArray.parseArray(data.toJSONString(), Post.class));
            notifyDataSetChanged();
        }
    }
    @Override
    public PostViewHolder onCreateViewHolder(final ViewGroup parent, int viewType) {
        View view = View.inflate(fragment.getActivity(), R.layout.layout_post_item,null);
        final PostViewHolder holder = new PostViewHolder(view);
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The username view's tag holds the post id written during binding, sent as the
                // "postId" extra.
                ActivityNavigator.startActivityWithExtraOptionalFinish(fragment.getActivity(), TapActivityNew.class, false, "postId", holder.username.getTag().toString());
            }
        });
        // Set once per holder; the post is found through the tag written at bind time, since a
        // recycled holder shows different positions.
        holder.likeIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tag format is "postId:isGood:position", e.g. "7:false:0" gives post 7, not
                // liked, row 0.
                String postId = v.getTag().toString().split(":")[0];
                String flag = v.getTag().toString().split(":")[1];
                String position = v.getTag().toString().split(":")[2];
                // "true" means liked, so this branch unlikes; any other flag, including "null"
                // from an unset value, takes the like branch.
                if ("true".equals(flag)) {
                    // Local state changes before the server answers: goodTimes "5" becomes "4".
                    // The count must be a decimal integer or Integer.valueOf throws.
                    posts.get(Integer.parseInt(position)).setIsGood("false");
                    int likeTimes = Integer.valueOf(posts.get(Integer.parseInt(position)).getGoodTimes());
                    posts.get(Integer.parseInt(position)).setGoodTimes("" + (likeTimes - 1));
                    new PostService().unlikePost(postId, new ApiClient.ResultCallback() {
                        @Override
                        public void onStart() {

                        }

                        // Success sets the icon's background drawable, separate from the image
                        // resource chosen at bind time.
                        @Override
                        public void onSuccess(JSONObject json) {
                            holder.likeIcon.setBackgroundResource(R.drawable.nice);
                        }

                        // An error is dropped, leaving the local flag and count as changed above.
                        @Override
                        public void onError(String error) {

                        }
                    });
                } else {
                    // Mirrors the unlike branch: goodTimes "5" becomes "6" and isGood becomes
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
                // Rebinding redraws the row and rewrites its tag, so the next tap reads the
                // flipped flag.
                notifyDataSetChanged();
            }
        });
        return holder;
    }

    /**
     * With 20 posts, binding position 19 sends pageNo "2" with pageSize "20"; 25 posts trigger
     * nothing, and an empty list binds no row.
     */
    @Override
    public void onBindViewHolder(final PostViewHolder holder, final int position) {
        // on reaching the last item of a full page, request the next page of this user's posts
        if (position == getItemCount()-1 && posts.size() % 20 == 0) {
            // The request is a form POST to BASE_URL plus "post/list.co", with the next page
            // number derived from the current size.
            RequestParams params = new RequestParams(ApiClient.BASE_URL + "post/list.co");
            params.addBodyParameter("condition","POSTS_SEND_BY_USERID");
            params.addBodyParameter("pageNo",""+((posts.size()/20)+1));
            params.addBodyParameter("pageSize","20");
            // Ticket and user id come from PostService using the row's context.
            params.addBodyParameter("ticket",PostService.getTicket(holder.noImageIcon.getContext()));
            params.addBodyParameter("userId",PostService.getUserId(holder.noImageIcon.getContext()));
            params.addBodyParameter("searchUserId",searchUserId);
            x.http().post(params, new Callback.CommonCallback<String>() {
                @Override
                public void onSuccess(String result) {
                    // The response is read as a JSON object whose "data" field is parsed into a
                    // list of Post objects.
                    JSONObject res = JSON.parseObject(result);
                    final  List<Post> morePosts = JSON.parseArray(res.getString("data"),Post.class);

                    // View.post defers the append to the UI thread's message queue instead of
                    // running it inside the callback.
                    holder.noImageIcon.post(new Runnable() {
                        @Override
                        public void run() {

                            // The fetched page goes after the posts already shown.
                            posts.addAll(morePosts);
                            notifyDataSetChanged();
                        }
                    });

                }

                // Errors, cancellation and completion are ignored, so a failed page adds nothing
                // and is asked for again only when the last row binds again.
                @Override
                public void onError(Throwable ex, boolean isOnCallback) {

                }

                @Override
                public void onCancelled(Callback.CancelledException cex) {

                }

                @Override
                public void onFinished() {

                }
            });
        }

        // Post for this row; the steps below set each view from it, so a recycled holder keeps
        // nothing from its former post.
        final Post post = posts.get(position);
        //加载图片
        // 切换图片
        // A recycled row is hidden first, so a type "2" post without images shows no earlier
        // pictures.
        holder.picPager.setVisibility(View.GONE);
        if("2".equals(post.getPostType())) {
            if (!TextUtils.isEmpty(post.getImages())) {
                String images = post.getImages();
                holder.picPager.setVisibility(View.VISIBLE);
                // With '#' each name gets its own page, e.g. "a.jpg#b.jpg" gives two; without it
                // the whole string is one image.
                if (images.contains("#")) {
                    final String[] ss = images.split("#");
                    holder.picPager.setAdapter(new PagerAdapter() {
                        @Override
                        public int getCount() {
                            return ss.length;
                        }

                        @Override
                        public boolean isViewFromObject(View view, Object object) {
                            return view == object;
                        }

                        @Override
                        public Object instantiateItem(ViewGroup container, int position) {
                            // layout_top_img's root must be an ImageView. Glide loads
                            // IMAGE_BASE_URL plus the name, center-cropped, with the launcher icon
                            // as placeholder and error image.
                            ImageView imageView = (ImageView) View.inflate(container.getContext(), R.layout.layout_top_img, null);
                            Glide.with(fragment.getActivity()).load(ApiClient.IMAGE_BASE_URL + ss[position]).placeholder(R.mipmap.ic_launcher).error(R.mipmap.ic_launcher).centerCrop().into(imageView);
                            container.addView(imageView);
                            return imageView;
                        }

                        @Override
                        public void destroyItem(ViewGroup container, int position, Object object) {
                            // Removing the page view lets instantiateItem rebuild it when the
                            // pager returns to that page.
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
                        public boolean isViewFromObject(View view, Object object) {
                            return view == object;
                        }

                        @Override
                        public Object instantiateItem(ViewGroup container, int position) {
                            // The single image is built in code with CENTER_CROP and loaded as a
                            // bitmap from the whole images string, with the load drawable as
                            // placeholder.
                            ImageView imageView = new ImageView(container.getContext());
                            imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                            Glide.with(container.getContext()).load(ApiClient.IMAGE_BASE_URL + post.getImages()).asBitmap().placeholder(R.drawable.load).into(imageView);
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
        // The nickname is set for every post; there is no anonymous branch in this adapter.
        holder.username.setText(post.getNickName());
        holder.username.setTag(post.getId());
        // Shows the school when present, else the home province.
        holder.fromText.setText("来自: "+ (TextUtils.isEmpty(post.getFromSchool()) ? post.getHomeProvince():post.getFromSchool()));
        // The title shows only for type "1" posts with a non-empty title; the next check hides it
        // when the title is empty.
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
        // Type "0" shows TAP, "1" shows TIP, and anything else, including null, shows TOP.
        holder.typeText.setText("0".equals(post.getPostType())?"TAP":("1".equals(post.getPostType()))?"TIP":"TOP");
        // The avatar path is appended to IMAGE_BASE_URL and passed through CircleTransform, with
        // icon_anoy shown while it loads.
        Glide.with(fragment).load(ApiClient.IMAGE_BASE_URL+post.getAvatar()).asBitmap().placeholder(R.drawable.icon_anoy).transform(new CircleTransform(fragment.getActivity())).into(holder.headIcon);
        // The count is the number of '#'-separated names: "a#b#c" shows 3, for any post type.
        if (TextUtils.isEmpty(post.getImages())) {
            holder.noImageIcon.setVisibility(View.GONE);
            holder.imageCountText.setVisibility(View.GONE);
        } else {
            String[] ss = post.getImages().split("#");
            holder.imageCountText.setText(""+ss.length);
            holder.noImageIcon.setVisibility(View.VISIBLE);
            holder.imageCountText.setVisibility(View.VISIBLE);
        }

        // The icon follows isGood, so after a tap and refresh it matches the flipped state.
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
        // A null list, possible after setPosts(null), counts as zero rows.
        return posts == null ? 0 : posts.size() ;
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
    static class PostViewHolder extends RecyclerView.ViewHolder {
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

        public PostViewHolder(View convertView){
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
