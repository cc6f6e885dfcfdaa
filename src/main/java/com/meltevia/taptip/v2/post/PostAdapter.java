/*
 * Binds posts from one list into a single row layout, showing or hiding the title, type label,
 * picture pager and image count by post type. setItems adopts the caller's list, and addItems
 * appends to it with duplicate ids removed. Clicks read tags written during binding: the row click
 * opens the post by id, and the like button flips the like state locally, redraws the list and
 * sends the like or unlike request. Binding the last row of a full page of 20 asks the
 * LoadMoreListener for the next page.
 */
package com.meltevia.taptip.v2.post;

import android.content.Intent;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.meltevia.taptip.R;
import com.meltevia.taptip.activities.TapActivityNew;
import com.meltevia.taptip.service.ApiClient;
import com.meltevia.taptip.service.PostService;
import com.meltevia.taptip.util.ImageUtils;
import com.meltevia.taptip.v2.actvities.GalleyActivity;
import com.meltevia.taptip.v2.domain.PostEntity;
import com.meltevia.taptip.image.ImageHelper;

import java.util.ArrayList;
import java.util.List;

import org.xutils.x;

@SuppressWarnings("ALL")
public class PostAdapter extends RecyclerView.Adapter<PostAdapter.PostViewHolder> {

    /**
     * Receives paging requests. The no-argument constructor leaves it null, and onBindViewHolder
     * calls it without a check once the last row binds with a multiple of 20 items.
     */
    LoadMoreListener listener;

    /**
     * Holds the list object it was given, not a copy, so addItems and like toggles change the
     * caller's list too.
     */
    public List<PostEntity.DataBean> items = new ArrayList<>();

    /**
     * When a different list is passed, the old list is emptied before being dropped, so anyone
     * still holding it sees it cleared. Passing the same list keeps its contents and only redraws.
     */
    public void setItems(List<PostEntity.DataBean> items) {
        if (this.items != items) this.items.clear();
        this.items = null;
        this.items = items;
        notifyDataSetChanged();
    }

    /**
     * Each post already held removes the first incoming post with the same id from the argument
     * list, so the caller's list loses it. Held ids [a, b] and incoming [b, c] give [a, b, c]. An
     * id repeated inside the incoming list is kept, and a held post with a null id makes equals
     * throw.
     */
    public void addItems(List<PostEntity.DataBean> items) {
        for ( int i = 0 ; i < this.items.size(); i++)
            for ( int j = 0 ; j < items.size() ; j++)
                if (this.items.get(i).getId().equals(items.get(j).getId())) {
                    items.remove(j);
                    break;
                }
        this.items.addAll(items);
        notifyDataSetChanged();
    }

    interface Consumer {
        void accept(Object value);
    }

    /**
     * page counts from 1 and size is the page length; onBindViewHolder always passes 20.
     */
    public interface LoadMoreListener {
        void onLoadMore(int page, int size);
    }

    public PostAdapter(LoadMoreListener listener) {
        this.listener = listener;
    }

    public PostAdapter() {}

    @Override
    public PostViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflated against the parent without attaching, so the row takes its layout parameters
        // from the parent while the RecyclerView still adds the view itself.
        final View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_post_item, parent, false);
        final PostViewHolder holder = new PostViewHolder(itemView);
        // The post id is read from the username tag at click time, so a recycled holder opens the
        // post it currently shows.
        itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(parent.getContext(), TapActivityNew.class);
                intent.putExtra("postId", holder.username.getTag().toString());
                parent.getContext().startActivity(intent);
            }
        });
        holder.likeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // tag format: postId:isGood:position
                String postId = v.getTag().toString().split(":")[0];
                String isGood = v.getTag().toString().split(":")[1];
                String position = v.getTag().toString().split(":")[2];
                // The tag from onBindViewHolder is split on ":", so an id containing ":" would
                // shift the state and position fields. The bean is changed first and its count
                // moved by one, so liking a post with "5" goods stores "6", and then the request
                // goes out. A non-numeric count makes Integer.valueOf throw.
                if ("true".equals(isGood)) {
                    PostEntity.DataBean bean = items.get(Integer.parseInt(position));
                    bean.setIsGood("false");
                    int goods = Integer.valueOf(items.get(Integer.parseInt(position)).getGoodTimes());
                    bean.setGoodTimes("" + (goods - 1));
                    new PostService().unlikePost(postId, new ApiClient.ResultCallback() {
                        @Override
                        public void onStart() {

                        }

                        @Override
                        public void onSuccess(JSONObject response) {
                            // On success, the background is set separately from the image that the
                            // rebind at the end of onClick has already switched. onError leaves
                            // the local change in place.
                            holder.likeButton.setBackgroundResource(R.drawable.nice);
                        }

                        @Override
                        public void onError(String errMsg) {

                        }
                    });
                } else {
                    PostEntity.DataBean bean = items.get(Integer.parseInt(position));
                    bean.setIsGood("true");
                    int goods = Integer.valueOf(items.get(Integer.parseInt(position)).getGoodTimes());
                    bean.setGoodTimes("" + (goods + 1));
                    new PostService().likePost(postId, new ApiClient.ResultCallback() {
                        @Override
                        public void onStart() {

                        }

                        @Override
                        public void onSuccess(JSONObject response) {
                            holder.likeButton.setBackgroundResource(R.drawable.nice_hover);
                        }

                        @Override
                        public void onError(String errMsg) {

                        }
                    });
                }
                // Rebinds every row so the icon, count and tag show the new state before the
                // server replies. The new tag means the next tap reverses this one.
                notifyDataSetChanged();
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(PostViewHolder holder, int position) {
        // Paging asks for 20 posts per page and fires only when the last row binds and a whole
        // number of pages is loaded; 40 posts ask for page 40 / 20 + 1 = 3.
        if ((position == (getItemCount() - 1)) && (items.size() % 20 == 0)) {
            listener.onLoadMore(items.size() / 20 + 1, 20);
        }
        // Final so the pager page clicks can use this bind's post.
        final PostEntity.DataBean bean = items.get(position);

        // Hidden first so a recycled row from a picture post does not keep its pager; only type
        // "2" with images turns it back on.
        holder.picPager.setVisibility(View.GONE);

        if ("2".equals(bean.getPostType())) {
            if (!TextUtils.isEmpty(bean.getImages())) {
                String img = bean.getImages();
                holder.picPager.setVisibility(View.VISIBLE);
                // Several "#"-separated URLs give one page each, and tapping any page opens the
                // gallery with a copy of all of them. The intent is built on the application
                // context from x.app() but started from the clicked view's context, and any
                // exception from the start is swallowed.
                if (img.contains("#")) {
                    final String[] pictures = img.split("#");
                    holder.picPager.setAdapter(new PagerAdapter() {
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
                            child.setClickable(true);
                            child.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    try {
                                        Intent intent = new Intent(x.app(), GalleyActivity.class);
                                        String[] urls = new String[pictures.length];
                                        for (int i = 0 ; i < pictures.length ; i++) {
                                            urls[i] = pictures[i];
                                        }
                                        intent.putExtra("pictures", urls);
                                        v.getContext().startActivity(intent);
                                    } catch (Exception e) {

                                    }
                                }
                            });
                            container.addView(child);
                            return child;
                        }

                        @Override
                        public void destroyItem(ViewGroup container, int position, Object object) {
                            container.removeView((View) object);
                        }
                    });
                } else {
                        // Without "#", the whole string is one URL, shown as a single page whose
                        // tap opens the gallery with just that URL.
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
                                ImageView child = (ImageView) View.inflate(container.getContext(), R.layout.layout_top_img, null);
                                ImageUtils.loadImage(bean.getImages(), container.getContext(), child);
                                child.setClickable(true);
                                child.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        try {
                                            Intent intent = new Intent(x.app(), GalleyActivity.class);
                                            intent.putExtra("pictures", new String[]{bean.getImages()});
                                            v.getContext().startActivity(intent);
                                        } catch (Exception e) {

                                        }
                                    }
                                });
                                container.addView(child);
                                return child;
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

        // The row click in onCreateViewHolder reads the post id back from this tag.
        holder.username.setTag(bean.getId());
        // set data
        holder.fromText.setText("来自: " + (TextUtils.isEmpty(bean.getFromSchool()) ? bean.getHomeProvince() : bean.getFromSchool()));

        // The title shows only for type "1", and the check below also hides an empty title for
        // that type.
        if ("1".equals(bean.getPostType())) {
            holder.title.setVisibility(View.VISIBLE);
            holder.title.setText(bean.getTitle());
        } else {
            holder.title.setVisibility(View.GONE);
        }
        if (TextUtils.isEmpty(bean.getTitle())) {
                holder.title.setVisibility(View.GONE);
            }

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
        // "0" reads TAP, "1" reads TIP, and every other value, null included, reads TOP.
        holder.typeLabel.setText("0".equals(bean.getPostType()) ? "TAP" : "1".equals(bean.getPostType()) ? "TIP" : "TOP");
        if ("true".equals(bean.getIsAnonymous())) {
            holder.username.setText("匿名用户");
            holder.headIcon.setImageResource(R.drawable.icon_nan);
        } else {
            // set head
            holder.username.setText(bean.getNickName());
            ImageHelper.loadGenderAvatar(bean.getSex(), bean.getAvatar(), holder.headIcon.getContext(), holder.headIcon);
        }

        // Picture posts show their images in the pager, so the count badge is hidden for them.
        // Other posts count "#"-separated URLs, so "a#b#c" shows 3.
        if (TextUtils.isEmpty(bean.getImages()) || "2".equals(bean.getPostType())) {
            holder.imageIcon.setVisibility(View.GONE);
            holder.imageCount.setVisibility(View.GONE);
        } else {
            String[] imgs = bean.getImages().split("#");
            holder.imageCount.setText("" + imgs.length);
            holder.imageIcon.setVisibility(View.VISIBLE);
            holder.imageCount.setVisibility(View.VISIBLE);
        }

        if ("true".equals(bean.getIsGood())) {
            holder.likeButton.setImageResource(R.drawable.nice_hover);
        } else {
            holder.likeButton.setImageResource(R.drawable.nice);
        }

        // Format postId:isGood:position, read back by the like click. Each rebind refreshes the
        // position, and the like click triggers a rebind itself.
        String tag = bean.getId() + ":" + bean.getIsGood() + ":" + position;
        holder.likeButton.setTag(tag);

    }

    @Override
    public int getItemCount() {
        return items.size();
    }


    /**
     * One holder for the single row layout. Every field is found once by id and is null if the
     * layout lacks that id.
     */
    static class PostViewHolder extends RecyclerView.ViewHolder {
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

        public PostViewHolder(View itemView) {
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
}
