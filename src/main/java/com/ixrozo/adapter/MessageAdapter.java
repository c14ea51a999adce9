/*
 * Shows MessageData rows using one of two layouts, chosen by the flag that setFreeAction sets.
 * When the flag is set, the content line shows period text and a state icon is picked. When it is
 * not set, the content line shows the message body. setList keeps the list by reference, and
 * getCount reports zero rows while it is null. The flag is read when a row is first inflated, and
 * recycled rows keep the layout they were built with, so it has to be set before the list is first
 * drawn.
 */
package com.ixrozo.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixrozo.R;
import com.ixrozo.data.MessageData;

import java.util.List;

public class MessageAdapter extends BaseAdapter {

    private Context mContext;
    private List<MessageData> list;
    private boolean editMode;
    private boolean isFree;

    public MessageAdapter(Context context) {
        this.mContext = context;
    }

    /**
     * Keeps the caller's list by reference; a null list shows as empty.
     */
    public void setList(List<MessageData> list) {
        this.list = list;
    }

    public void setEditMode(boolean edit) {
        editMode = edit;
    }

    public boolean isEditMode() {
        return editMode;
    }

    /**
     * Affects which layout new rows inflate and what getView writes into each row.
     */
    public void setFreeAction(boolean isFree) {
        this.isFree = isFree;
    }

    @Override
    public int getCount() {
        return list == null ? 0 : list.size();
    }

    @Override
    public MessageData getItem(int position) {
        return list.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    private OnClickListener clickListener = new OnClickListener() {

        @Override
        public void onClick(View v) {
            ImageButton ib = (ImageButton) v;
            ib.setSelected(!ib.isSelected());
            int position = (Integer) v.getTag();
            MessageData message = list.get(position);
            message.setSelected(ib.isSelected());
        }
    };

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        ViewHolder holder;
        // Views are looked up only for a new row; recycled rows get their holder back through the
        // view tag.
        if (convertView == null) {
            convertView = LayoutInflater
                    .from(mContext).inflate(
                            isFree ? R.layout.list_item_message2
                                    : R.layout.list_item_message, null);
            holder = new ViewHolder();
            holder.titleTextView = (TextView) convertView
                    .findViewById(R.id.tv_title);
            holder.contentTextView = (TextView) convertView
                    .findViewById(R.id.tv_content);
            holder.timeTextView = (TextView) convertView
                    .findViewById(R.id.tv_time);
            holder.stateView = (ImageView) convertView
                    .findViewById(R.id.iv_state);
            holder.arrowImageView = convertView.findViewById(R.id.iv_arrow);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        // Title and time are set the same way in both modes.
        MessageData message = list.get(position);
        holder.titleTextView.setText(message.getTitle());
        holder.timeTextView.setText(message.getTimeString());

        // In this mode the content line shows getPeriodText, and the state picks an icon: 0 and 1
        // each have an icon.
        if (isFree) {
            holder.contentTextView.setText(message.getPeriodText());
            switch (message.getPeriodState()) {
            case 0:
                holder.stateView.setImageResource(R.drawable.ic_news_past);
                break;
            case 1:
                holder.stateView.setImageResource(R.drawable.ic_action);
                break;
            default:
                // Resource 0 clears the icon, so a state such as 2 shows no icon, and a recycled
                // row does not keep the previous row's icon.
                holder.stateView.setImageResource(0);
                break;
            }
        } else {
            // Outside the flagged mode the state icon is not touched here.
            holder.contentTextView.setText(message.getContent());
        }

        return convertView;
    }

    private class ViewHolder {
        TextView titleTextView;
        TextView contentTextView;
        TextView timeTextView;
        ImageView stateView;
        View arrowImageView;
    }

    private int[] dotIds = { R.drawable.dot_green, R.drawable.dot_orange,
            R.drawable.dot_red };

    // Checks whether an activity class with the given name exists
    private boolean canAction(String className) {
        boolean result = false;
        try {
            Class.forName("com.dotalk.activity." + className);
            result = true;
        } catch (ClassNotFoundException e) {
        }
        return result;
    }
}
