/*
 * Shows a list of ConfigInfo messages in a RecyclerView, one item_message row per entry.
 * onCreateViewHolder and onBindViewHolder only hand off to buildViewHolder and bindMessage, which
 * fill a MessageViewHolder's cached views from the message at that position. The message list is
 * shared state: addMessages appends to it, setMessages replaces it, and both call
 * notifyDataSetChanged so every visible row is bound again. Tapping a row passes its message to
 * the owning MyMessageActivity through openMessage.
 */
package com.meltevia.taptip.adapter;

import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.meltevia.taptip.R;
import com.meltevia.taptip.activities.MyMessageActivity;
import com.meltevia.taptip.model.ConfigInfo;
import com.meltevia.taptip.image.ImageHelper;

import java.util.ArrayList;
import java.util.List;

import org.xutils.x;

public class MessageAdapter extends RecyclerView.Adapter {
    /**
     * Receives row taps; the click listener that bindMessage sets calls openMessage on it.
     */
    private MyMessageActivity activity;
    /**
     * Holds the list the constructor was given, with no copy, until setMessages swaps in a new
     * ArrayList.
     */
    private List<ConfigInfo> messages;

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int i) {
        // The cast holds because buildViewHolder creates every holder this adapter returns, and
        // each one is a MessageViewHolder.
        bindMessage((MessageViewHolder) holder, i);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        return buildViewHolder(viewGroup,i);
    }

    static class MessageViewHolder extends RecyclerView.ViewHolder {
        public ImageView avatarView;
        public ImageView sexIcon;
        public TextView userView;
        public TextView fromView;
        public TextView timeView;
        public TextView contentView;
        public TextView titleView;


        public MessageViewHolder(View view) {
            super(view);
            // The views are looked up once per holder, so binding a recycled row again needs no
            // view searches.
            avatarView = (ImageView) view.findViewById(R.id.message_head);
            sexIcon = (ImageView) view.findViewById(R.id.message_sex);
            userView = (TextView) view.findViewById(R.id.message_user);
            fromView = (TextView) view.findViewById(R.id.message_from);
            timeView = (TextView) view.findViewById(R.id.message_time);
            contentView = (TextView) view.findViewById(R.id.message_content);
            titleView = (TextView) view.findViewById(R.id.message_title);
        }

        /**
         * messageType must not be null. FLAG_OFF hides the title; any other value shows it.
         */
        private void updateTitleVisibility(String messageType) {
            if (messageType.equals(ConfigInfo.FLAG_OFF)) {
                titleView.setVisibility(View.GONE);
            } else {
                titleView.setVisibility(View.VISIBLE);
            }
        }

        /**
         * A prompt of 0 gives each view its normal darker shade. Any other value paints all five
         * texts the same light colour, which is how read messages are shown. Colours are resolved
         * through the xUtils application context, so no activity is needed here.
         */
        private void setTextColorForType(int prompt) {
            if (prompt == 0) {
                userView.setTextColor(ContextCompat.getColor(x.app(), R.color.color666));
                fromView.setTextColor(ContextCompat.getColor(x.app(), R.color.color999));
                timeView.setTextColor(ContextCompat.getColor(x.app(), R.color.color999));
                contentView.setTextColor(ContextCompat.getColor(x.app(), R.color.color333));
                titleView.setTextColor(ContextCompat.getColor(x.app(), R.color.color666));
            } else {
                userView.setTextColor(ContextCompat.getColor(x.app(), R.color.colorccc));
                fromView.setTextColor(ContextCompat.getColor(x.app(), R.color.colorccc));
                timeView.setTextColor(ContextCompat.getColor(x.app(), R.color.colorccc));
                contentView.setTextColor(ContextCompat.getColor(x.app(), R.color.colorccc));
                titleView.setTextColor(ContextCompat.getColor(x.app(), R.color.colorccc));
            }
        }
    }

    public MessageAdapter(MyMessageActivity activity, List<ConfigInfo> messages) {
        this.messages = messages;
        this.activity = activity;
    }

    /**
     * Appends to the held list in place. While that is still the list passed to the constructor,
     * the caller's list grows as well.
     */
    public void addMessages (List<ConfigInfo> messages) {
        this.messages.addAll(messages);
        notifyDataSetChanged();
    }
    /**
     * The held list is cleared in place before a new ArrayList replaces it, so a list given to the
     * constructor ends up empty. Passing the held list itself leaves the adapter with no rows.
     * After that, the copy keeps later changes to the argument out of the adapter.
     */
    public void setMessages(List<ConfigInfo> messages) {
        this.messages.clear();
        this.messages = null;
        this.messages = new ArrayList<>();
        this.messages.addAll(messages);
        notifyDataSetChanged();
    }

    public MessageViewHolder buildViewHolder(ViewGroup parent, int viewType) {
        // Inflating against the parent with attach set to false gives the row root the parent's
        // layout params and leaves attaching to RecyclerView.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_message, parent, false);
        MessageViewHolder holder = new MessageViewHolder(view);
        return holder;
    }

    /**
     * getSex, getRead, getMessageType and getHide must not be null, because equals is called
     * on each of them. A sex of "false" picks the woman icon; anything else picks the man
     * icon. A read of "1" dims the row.
     */
    public void bindMessage(MessageViewHolder holder, int position) {
        final ConfigInfo message = messages.get(position);

        if (message.getSex().equals("false")) {
            holder.sexIcon.setImageResource(R.drawable.woman);
        } else {
            holder.sexIcon.setImageResource(R.drawable.man);
        }
        holder.updateTitleVisibility(message.getMessageType());
        // Any value other than "1" restores the normal colours. This matters because a recycled
        // row may still carry the dimmed colours of the message it showed before.
        if (message.getRead().equals("1")) {
            holder.setTextColorForType(1);
        } else {
            holder.setTextColorForType(0);
        }
        if (message.getMessageType().equals(ConfigInfo.FLAG_OFF)) {
            holder.titleView.setVisibility(View.GONE);
        } else {
            holder.titleView.setVisibility(View.VISIBLE);
        }

        // The listener is replaced on every bind, so a recycled row opens the message it shows
        // now, which the final local captures.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.openMessage(message);
            }
        });


        // A hidden sender gets the fixed icon_nan image and a fixed label instead of an avatar and
        // nickname. Otherwise the avatar is chosen through ImageHelper from the sex string and the
        // avatar value.
        if (message.getHide().equals("true")) {
            holder.avatarView.setImageResource(R.drawable.icon_nan);
            holder.userView.setText("匿名用户");
        } else {
            ImageHelper.loadGenderAvatar(message.getSex(), message.getAvatar(), x.app(), holder.avatarView);
            holder.userView.setText(message.getNickName());
        }

        // Content, date and title come ready-made from ConfigInfo. The title text is set even when
        // the title view was hidden above.
        holder.contentView.setText(message.getVisibleContent());
        holder.timeView.setText(message.getFormattedDate());
        holder.titleView.setText(message.getVisibleTitle());
    }

    @Override
    public int getItemCount() {
        return messages.size();
    }
}
