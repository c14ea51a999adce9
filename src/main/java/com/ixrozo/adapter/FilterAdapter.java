/*
 * Shows contact search results as rows, always in highlighted search form, using each contact's
 * search PhoneData for the number, phone highlight and area. getView recycles rows through a
 * ViewHolder kept as the row's tag. Each call button is tagged with its row's number, which the
 * shared callListener dials, either through the hosting BaseActivity or by starting
 * CallingActivity.
 */
package com.ixrozo.adapter;

import android.content.Context;
import android.content.Intent;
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
import com.ixrozo.objects.ContactData;
import com.ixrozo.objects.PhoneData;
import com.ixrozo.widget.ColorTextView;

import java.util.List;

public class FilterAdapter extends BaseAdapter {

    private Context mContext;
    /**
     * May stay null; getCount then returns 0, so no row is built.
     */
    private List<ContactData> list;

    public FilterAdapter(Context context) {
        this.mContext = context;
    }

    /**
     * Keeps the caller's list by reference rather than copying it.
     */
    public void setListData(List<ContactData> list) {
        this.list = list;
    }

    @Override
    public int getCount() {
        return list == null ? 0 : list.size();
    }

    @Override
    public ContactData getItem(int location) {
        return list.get(location);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Shared by every row; it reads the number from the clicked button's tag, which getView
     * refreshes on each bind.
     */
    OnClickListener callListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            String phone = (String) v.getTag();
            if (mContext instanceof BaseActivity) {
                BaseActivity activity = (BaseActivity) mContext;
                activity.callPhone(phone);
            } else {
                Intent intent = new Intent();
                intent.putExtra("phone", phone);
                intent.setClass(mContext, CallingActivity.class);
                mContext.startActivity(intent);
            }

        };
    };

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            convertView = LayoutInflater.from(mContext).inflate(
                    R.layout.list_item_filter, null);
            holder = new ViewHolder();
            holder.headImageView = (ImageView) convertView
                    .findViewById(R.id.head_image);
            holder.nameTextView = (ColorTextView) convertView
                    .findViewById(R.id.contact_name);
            holder.phoneTextView = (ColorTextView) convertView
                    .findViewById(R.id.contact_sign);
            holder.pinyinTextView = (ColorTextView) convertView
                    .findViewById(R.id.contact_pinyin);
            holder.areaTextView = (TextView) convertView
                    .findViewById(R.id.contact_area);
            holder.callItem = convertView.findViewById(R.id.callItem);
            // Attached once, when the row is created; recycled rows keep this listener.
            holder.callItem.setOnClickListener(callListener);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        ContactData cd = list.get(position);
        // Search phone data is used here, because every row in this adapter is a search result.
        PhoneData pd = cd.getSearchPhoneData(mContext);

        // The raw number from getPhone is what gets dialled; the display form is only shown.
        holder.callItem.setTag(pd.getPhone());

        // If the match is as long as the name, the whole name is highlighted; otherwise matchPY's
        // offset in PY is used as an offset into name. With PY "LM", a two-character name and
        // matchPY "M", i is 1 and only the second character is highlighted.
        if (cd.matchPY != null) {
            try {
                holder.pinyinTextView
                        .setShortText(cd.pinyin, cd.matchPY);
                if (cd.matchPY.length() == cd.name.length()) {
                    holder.nameTextView.setShortText(cd.name, cd.name);
                } else {
                    int i = cd.PY.indexOf(cd.matchPY);
                    holder.nameTextView.setShortText(cd.name,
                            cd.name.substring(i, i + cd.matchPY.length()));
                }
            } catch (Exception e) {
                // An offset outside the name is caught, so the rest of the list still draws; the
                // name is then shown without a highlight.
                e.printStackTrace();
                holder.nameTextView.setText(cd.name);
            }
        } else if (cd.isEnglishName) {
            holder.nameTextView.setText(cd.name, cd.matchPinyin);
        } else {// normal search type
            holder.nameTextView.setText(cd.name, cd.matchName);
            holder.pinyinTextView.setText(cd.pinyin, cd.matchPinyin);
        }
        // Set on every bind, so a recycled row that last showed an English name gets its pinyin
        // line back.
        holder.pinyinTextView.setVisibility(cd.isEnglishName ? View.GONE
                : View.VISIBLE);

        // The phone highlight comes from the row's PhoneData, using the contact's matchPhone.
        holder.phoneTextView.setText(pd.getDisplayPhone(),
                pd.getHighlightSearchPhone(cd.matchPhone));
        holder.areaTextView.setText(pd.getArea());

        return convertView;
    }

    private class ViewHolder {
        ImageView headImageView;
        ColorTextView nameTextView;
        ColorTextView phoneTextView;
        ColorTextView pinyinTextView;
        TextView areaTextView;
        View callItem;
    }
}
