/*
 * Feeds a list of call records to a ListView, one row per CallData entry. setListData swaps in the
 * list, and nothing in this class redraws the list afterwards. getView recycles row views through
 * a ViewHolder kept as the row's tag. It fills the text from the record, picks an icon from the
 * type of the record getLastRecord returns, and looks up a contact by phone for the photo and
 * name. A tap on a row's call button reads the phone number stored as that button's tag and either
 * hands it to the hosting BaseActivity or starts CallingActivity with it.
 */
package com.ixrozo.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.provider.CallLog;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixrozo.R;
import com.ixrozo.activity.BaseActivity;
import com.ixrozo.activity.CallingActivity;
import com.ixrozo.objects.CallData;
import com.ixrozo.objects.ContactData;
import com.ixrozo.utils.ContactUtil;
import com.ixrozo.utils.Tools;

import java.util.List;

public class CallLogAdapter extends BaseAdapter {

    private Context mContext;

    /**
     * Null until setListData is called; getCount then reports zero rows, so getView is not reached
     * for an unset list.
     */
    private List<CallData> listData;

    public CallLogAdapter(Context context) {
        this.mContext = context;
    }

    /**
     * Keeps the given list by reference, so later changes to it show up the next time the list
     * view redraws.
     */
    public void setListData(List<CallData> list) {
        listData = list;
    }

    @Override
    public int getCount() {
        return listData == null ? 0 : listData.size();
    }

    @Override
    public CallData getItem(int position) {
        return listData.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * One listener is shared by every row's call button; the number comes from the tag that
     * getView sets on the button, so the listener itself holds no per-row state.
     */
    OnClickListener callListener = new OnClickListener() {

        @Override
        public void onClick(View v) {
            String phone = (String) v.getTag();
            // A BaseActivity context dials through its own callPhone; any other context starts
            // CallingActivity with the number under the "phone" extra key.
            if (mContext instanceof BaseActivity) {
                BaseActivity activity = (BaseActivity) mContext;
                activity.callPhone(phone);
            } else {
                Intent intent = new Intent();
                intent.setClass(mContext, CallingActivity.class);
                intent.putExtra("phone", phone);
                mContext.startActivity(intent);
            }
        }
    };

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // Inflation and the findViewById lookups run only for a new row; a recycled row brings its
        // holder back through getTag, so the lookups happen once per row view rather than once per
        // bind.
        if (convertView == null) {
            convertView = LayoutInflater.from(mContext)
                    .inflate(R.layout.list_item_call_log, null);
            holder = new ViewHolder();
            holder.item = convertView.findViewById(R.id.list_item_call_log);
            holder.nameTextView = (TextView) convertView
                    .findViewById(R.id.call_log_name);
            holder.countTextView = (TextView) convertView
                    .findViewById(R.id.call_log_count);
            holder.phoneTextView = (TextView) convertView
                    .findViewById(R.id.call_log_phone);
            holder.phoneArea = (TextView) convertView
                    .findViewById(R.id.call_log_area);
            holder.timeTextView = (TextView) convertView
                    .findViewById(R.id.call_log_time);
            holder.typeImageView = (ImageView) convertView
                    .findViewById(R.id.call_log_type);
            holder.headImageView = (ImageView) convertView
                    .findViewById(R.id.head_image);
            holder.callItem = convertView.findViewById(R.id.callItem);
            // The listener is attached once, when the row is created; a recycled row keeps it, and
            // only the tag set further down changes per position.
            holder.callItem.setOnClickListener(callListener);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        CallData cd = listData.get(position);

        String name = cd.name;
        String phone = cd.getDisplayPhone();
        String area = cd.getArea() != null ? cd.getArea() : "";
        // The count appears only for grouped records: a count of 0 or 1 gives a single space, and
        // a count of 3 gives "(3)".
        String count = cd.getRecordCount() <= 1 ? " " : String.format("(%d)",
                cd.getRecordCount());
        // The tag holds the raw number from getPhone, not the display form shown in the phone
        // field; callListener dials this tagged value.
        holder.callItem.setTag(cd.getPhone());
        holder.nameTextView.setText(name);
        holder.countTextView.setText(count);
        holder.phoneTextView.setText(phone);
        holder.phoneArea.setText(area);
        // Type and time both come from getLastRecord, so a group of several calls shows that one
        // record's icon and time.
        int callType = cd.getLastRecord().type;
        long calltime = cd.getLastRecord().time;

        // 1: incoming, 2: outgoing, 3: missed
        switch (callType) {
        case CallLog.Calls.INCOMING_TYPE:
            holder.typeImageView.setImageResource(R.drawable.ic_callin);
            break;
        case CallLog.Calls.OUTGOING_TYPE:
            holder.typeImageView.setImageResource(R.drawable.ic_callout);
            break;
        case CallLog.Calls.MISSED_TYPE:
            holder.typeImageView.setImageResource(R.drawable.ic_missed);
            break;
        // Any type outside the three named constants, such as the call log's voicemail or rejected
        // codes, falls back to the missed-call icon.
        default:
            holder.typeImageView.setImageResource(R.drawable.ic_missed);
            break;
        }
        holder.timeTextView.setText(Tools.prettyDateFormat(calltime, false));
        holder.nameTextView.setText(cd.name);
        Bitmap headImage = null;
        // The contact lookup goes through the ContactUtil singleton by raw phone number and runs
        // on every bind, including for recycled rows.
        ContactData contact = ContactUtil.getInstance().getContactData(
                cd.getPhone());
        if (contact != null)
            headImage = contact.getHeadImage();
        // Both branches set an image, so a recycled row never keeps the previous contact's photo.
        if (headImage != null)
            holder.headImageView.setImageBitmap(headImage);
        else
            holder.headImageView.setImageResource(R.drawable.ic_head);

        // This decides the visible name and overrides the earlier setText calls: the contact's
        // name if a contact is found and its name is non-empty, otherwise the fixed placeholder
        // text.
        if (contact != null && !TextUtils.isEmpty(contact.name))
            holder.nameTextView.setText(contact.name);
        else
            holder.nameTextView.setText("未命名");

        return convertView;
    }

    /**
     * Caches a row's child views so that reusing the row skips the findViewById lookups.
     */
    private class ViewHolder {
        View item;
        ImageView headImageView;
        ImageView typeImageView;
        TextView nameTextView;
        TextView countTextView;
        TextView phoneTextView;
        TextView phoneArea;
        TextView timeTextView;
        View callItem;
    }

}
