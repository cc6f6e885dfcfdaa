/*
 * Binds a list of comment items to recycled row views, showing each commenter's origin and floor,
 * the text, the like count and state, the name, the avatar and a gender icon. getView inflates a
 * row once, keeps its child views in a CommentViewHolder stored as the view's tag, and rebinds
 * every field for the current position. Tapping the like icon sends a like or unlike call through
 * PostService. It then flips the item's like flag and count in the shared list right away and
 * redraws. Tapping a non-anonymous avatar opens that user's fans page through the activity given
 * to the constructor.
 */
package com.meltevia.taptip.adapter;

import android.app.Activity;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.meltevia.taptip.R;
import com.meltevia.taptip.activities.FansInformationActivity;
import com.meltevia.taptip.domain.CommentItem;
import com.meltevia.taptip.service.PostService;
import com.meltevia.taptip.util.ImageUtils;
import com.meltevia.taptip.image.ImageHelper;

import java.util.ArrayList;
import java.util.List;

import org.xutils.x;

public class CommentAdapter extends BaseAdapter {

    /**
     * Backing list. The constructor and setComments replace it as a whole, and the like toggle
     * changes its items in place.
     */
    List<CommentItem> comments = new ArrayList<CommentItem>();
    /**
     * Id of the post these comments belong to, passed with every like and unlike call.
     */
    String postId;
    /**
     * Activity used to start the fans page from an avatar tap.
     */
    Activity activity;

    public CommentAdapter(Activity act, List<CommentItem> comments, String postId) {
        this.comments = comments;
        this.postId = postId;
        activity = act;
    }

    public List<CommentItem> getComments() {
        return comments;
    }

    /**
     * Swaps in the new list and signals both invalidated and changed, so the list view drops its
     * rows and rebuilds them from the new data.
     */
    public void setComments(List<CommentItem> comments) {
        this.comments = comments;
        notifyDataSetInvalidated();
        notifyDataSetChanged();
    }


    @Override
    public int getCount() {
        return comments.size();
    }

    @Override
    public Object getItem(int position) {
        return comments.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is just the position, so it does not follow an item when the list changes.
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        final CommentViewHolder viewHolder;
        if (convertView == null) {
            // Inflated from the application context with no parent, and only when there is no view
            // to reuse; the holder kept in the tag spares the view lookups on every later rebind.
            convertView = LayoutInflater.from(x.app()).inflate(R.layout.layout_tap_item, null);
            viewHolder = new CommentViewHolder(convertView);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (CommentViewHolder) convertView.getTag();
        }

        final CommentItem item = comments.get(position);


        // 加好监听
        viewHolder.likeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (viewHolder.goodTimesView.getTag() != null) {
                    // The row's position is read from the count view's tag, which each bind
                    // rewrites, rather than from a captured value, so a recycled row acts on the
                    // comment it now shows.
                    int pos = Integer.valueOf(viewHolder.goodTimesView.getTag().toString());
                    if ("1".equals(comments.get(pos).getIsGood())) {
                        // 如果已经顶过, 再次点击为取消点赞
                        new PostService().unlikeComment(x.app(), postId, comments.get(pos).getId());

                        // 更新显示
                        comments.get(pos).setIsGood("0");
                        // The count is kept as a string: it is parsed, shifted by one and turned
                        // back into text, e.g. "5" becomes "4" here and "6" in the like branch,
                        // without waiting for the server.
                        comments.get(pos).setGoodTimes((Integer.valueOf(comments.get(pos).getGoodTimes())-1)+"");
                        notifyDataSetInvalidated();
                        notifyDataSetChanged();

                    } else {
                        new PostService().likeComment(x.app(), postId, comments.get(pos).getId());

                        // 更新显示
                        comments.get(pos).setIsGood("1");
                        comments.get(pos).setGoodTimes((Integer.valueOf(comments.get(pos).getGoodTimes())+1)+"");
                        notifyDataSetInvalidated();
                        notifyDataSetChanged();
                    }
                }
            }
        });

        viewHolder.goodTimesView.setTag(position);

        // postOrder "0" marks the original poster; any other value is printed as a floor number,
        // e.g. "3" gives "3 楼".
        if ("0".equals(item.getPostOrder())) {
            viewHolder.fromView.setText("来自 " + item.getHomeProvinceOrSchool() + " | 楼主");
        } else {
            viewHolder.fromView.setText("来自 " + item.getHomeProvinceOrSchool() + " | " + item.getPostOrder() + " 楼");
        }
        viewHolder.contentView.setText(item.getContent());
        viewHolder.goodTimesView.setText(item.getGoodTimes());

        if ("1".equals(item.getIsGood())) {
            viewHolder.likeView.setBackgroundResource(R.drawable.nice_hover);
        } else {
            viewHolder.likeView.setBackgroundResource(R.drawable.nice);
        }

        // Only the exact string "true" hides the identity; any other value, null included, shows
        // the nickname and the real avatar.
        if ("true".equals(item.getIsAnonymous())) {
            viewHolder.nameView.setText("匿名用户");
            ImageUtils.loadCircleImage(R.drawable.icon_anoy, x.app(), true, viewHolder.avatarView);
            // A recycled view may still hold the listener of the user it showed before.
            viewHolder.avatarView.setOnClickListener(null);
        } else {
            viewHolder.nameView.setText(item.getNickName());
            ImageHelper.loadGenderAvatar(item.getSex(), item.getAvatar(), x.app(),viewHolder.avatarView);
            viewHolder.avatarView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(x.app(), FansInformationActivity.class);
                    intent.putExtra("userId", "" + item.getUserId());
                    activity.startActivity(intent);
                }
            });
        }

        // Sex "1" shows the male icon; every other value, null included, shows the female one.
        if ("1".equals(item.getSex())) {
            viewHolder.sexView.setImageResource(R.drawable.man);
        } else {
            viewHolder.sexView.setImageResource(R.drawable.woman);
        }

        return convertView;
    }

    /**
     * Caches the seven child views of one inflated row, so each row looks them up only once.
     */
    class CommentViewHolder {
        /** 在哪个学校 */
        TextView fromView;
        /** 用户名 */
        TextView nameView;
        /** 评论内容  */
        TextView contentView;
        /** 点赞数量  */
        TextView goodTimesView;
        /** 是否点赞  */
        ImageView likeView;
        /** 用户图标 */
        ImageView avatarView;
        /** 性别 */
        ImageView sexView;

        public CommentViewHolder(View view) {
            this.fromView = (TextView) view.findViewById(R.id.itemFrom);
            this.nameView = (TextView) view.findViewById(R.id.itemName1);
            this.contentView = (TextView) view.findViewById(R.id.itemContent);
            this.goodTimesView = (TextView) view.findViewById(R.id.itemNumbers);
            this.likeView = (ImageView) view.findViewById(R.id.ivIsGood);
            this.avatarView = (ImageView) view.findViewById(R.id.itemIcon);
            this.sexView = (ImageView) view.findViewById(R.id.itemSex);

        }
    }
}
