/*
 * Feeds a contact list to a ListView in a browsing mode and a search mode, and optionally as a
 * picker with a checkbox on each row. setListData builds alphaIndexer, which maps each alpha
 * section key to the first position that holds it; getView uses this map to show a section header
 * only on the first row of each group. setSearchText switches search mode on or off. In search
 * mode, rows show the pinyin line and highlight the matched parts of the name, pinyin and phone. A
 * non-null listener given to the constructor turns on picker mode: the call button is hidden, and
 * each checkbox is tagged with its position and ticked when contactNames holds the contact's name.
 */
package com.ixrozo.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixrozo.R;
import com.ixrozo.activity.BaseActivity;
import com.ixrozo.activity.CallingActivity;
import com.ixrozo.objects.ContactData;
import com.ixrozo.objects.PhoneData;
import com.ixrozo.widget.ColorTextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class ContactsAdapter extends BaseAdapter {

    private Context mContext;
    private List<ContactData> list;
    /**
     * Only the first index for each key is kept, so keys A, A, B at positions 0, 1, 2 give A→0 and
     * B→2.
     */
    private HashMap<String, Integer> alphaIndexer = new HashMap<String, Integer>();
    private boolean searchMode;
    /**
     * Names that start ticked in picker mode; this is read only in picker mode, so it must be set
     * through the two-argument setListData before a picker row is drawn.
     */
    private ArrayList<String> contactNames;

    private boolean isRecommend;
    public ContactsAdapter(Context context, OnClickListener listener) {
        this.mContext = context;
        // The mode is fixed at construction: a non-null listener means picker mode for the
        // adapter's whole life.
        isRecommend = listener != null;
        this.listener = listener;
    }

    /**
     * Both overloads keep the list by reference; contactNames is stored first, then the section
     * index is rebuilt for the new list.
     */
    public void setListData(List<ContactData> list, ArrayList<String> cn) {
        contactNames = cn;
        setListData(list);
    }

    /**
     * The list must be non-null, because its size is read here; getCount also reads it without a
     * null check, so this must be called before the adapter is attached.
     */
    public void setListData(List<ContactData> list) {
        this.list = list;
        // Clearing first keeps keys from an earlier list from pointing at positions in the new
        // one.
        alphaIndexer.clear();
        for (int i = 0; i < list.size(); i++) {
            ContactData cd = list.get(i);
            String key = cd.alpha;
            if (!alphaIndexer.containsKey(key)) {
                alphaIndexer.put(key, i);
            }
        }
        Log.d("ContactsAdapter", "setListData alphaIndexer size = "
                + alphaIndexer.size());
    }

    /**
     * Returns -1 for an unknown key, so callers can tell a missing section apart from one that
     * starts at position 0.
     */
    public int getAlphaIndexed(String key) {
        if (alphaIndexer != null && alphaIndexer.containsKey(key))
            return alphaIndexer.get(key);
        return -1;
    }

    /**
     * Null or empty text leaves search mode, and any other text enters it; only the flag is kept,
     * because the match data already sits on each ContactData.
     */
    public void setSearchText(String text) {
        searchMode = text != null && text.length() > 0;
    }

    @Override
    public int getCount() {
        return list.size();
    }

    @Override
    public ContactData getItem(int position) {
        return list.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    private OnClickListener callListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            String phone = (String) v.getTag();
            if (mContext instanceof BaseActivity) {
                BaseActivity activity = (BaseActivity) mContext;
                activity.callPhone(phone);
                return;
            }
            Intent intent = new Intent();
            intent.setClass(mContext, CallingActivity.class);
            intent.putExtra("phone", phone);
            mContext.startActivity(intent);
        };
    };

    /**
     * The caller's checkbox listener, null outside picker mode; it is set on each checkbox when
     * the row is created.
     */
    OnClickListener listener;
    
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            convertView = LayoutInflater.from(mContext).inflate(
                    R.layout.list_item_contact, null);
            holder = new ViewHolder();
            holder.alphaTextView = (TextView) convertView
                    .findViewById(R.id.head_text);
            holder.nameTextView = (ColorTextView) convertView
                    .findViewById(R.id.contact_name);
            holder.phoneTextView = (ColorTextView) convertView
                    .findViewById(R.id.contact_sign);
            holder.pinyinTextView = (ColorTextView) convertView
                    .findViewById(R.id.contact_pinyin);
            holder.areaTextView = (TextView) convertView
                    .findViewById(R.id.contact_area);
            holder.headimg = (ImageView) convertView
                    .findViewById(R.id.head_image);
            holder.callItem = convertView.findViewById(R.id.callItem);
            holder.callItem.setOnClickListener(callListener);
            holder.cbRecommend = (CheckBox) convertView.findViewById(R.id.cbRecommend);
            holder.cbRecommend.setOnClickListener(listener);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // The tag is refreshed on every bind, so the caller's listener reads this row's current
        // position rather than the one the recycled view first showed.
        holder.cbRecommend.setTag(position);
        
        ContactData cd = list.get(position);

        PhoneData pd = null;
        if (searchMode) {// 搜索模式使用联系人优先级
            pd = cd.getSearchPhoneData(mContext);
        } else {// 普通模式使用默认数据
            pd = cd.getDefaultPhoneData(mContext);
        }

        // A header appears when this row is its group's first index: with keys A, A, B, positions
        // 0 and 2 show headers and position 1 does not; search mode hides all headers.
        int index = alphaIndexer.get(cd.alpha);
        holder.alphaTextView.setVisibility(index == position && !searchMode ? View.VISIBLE
                : View.GONE);
        holder.alphaTextView.setText(cd.alpha);
        holder.callItem.setTag(pd.getPhone());
        if (searchMode) {
            // The pinyin is highlighted with matchPY. If the match is as long as the name, the
            // whole name is highlighted; otherwise matchPY's offset in PY is reused as an offset
            // into name. For example, with PY "ZSF", a three-character name and matchPY "SF", i is
            // 1 and the last two characters are highlighted.
            if (cd.matchPY != null) {
                try {
                    holder.pinyinTextView.setShortText(cd.pinyin,
                            cd.matchPY);
                    if (cd.matchPY.length() == cd.name.length())
                        holder.nameTextView.setShortText(cd.name,
                                cd.name);
                    else {
                        int i = cd.PY.indexOf(cd.matchPY);
                        holder.nameTextView.setShortText(cd.name,
                                cd.name.substring(i, i + cd.matchPY.length()));
                    }
                } catch (Exception e) {
                    // An out-of-range offset is caught here, so one row cannot stop the list from
                    // drawing; the name is then shown without a highlight.
                    e.printStackTrace();
                    holder.nameTextView.setText(cd.name);
                }
            } else if (cd.isEnglishName) {
                holder.nameTextView.setText(cd.name, cd.matchPinyin);
            } else {// normal search type
                holder.pinyinTextView.setText(cd.pinyin, cd.matchPinyin);
                holder.nameTextView.setText(cd.name, cd.matchName);
            }
            // The phone is highlighted in search mode only, using the PhoneData chosen for search.
            holder.phoneTextView.setText(pd.getDisplayPhone(),
                    pd.getHighlightSearchPhone(cd.matchPhone));
            holder.pinyinTextView.setVisibility(cd.isEnglishName ? View.GONE
                    : View.VISIBLE);
        } else {
            // Outside search mode, the pinyin line is hidden and the name and phone are shown
            // without highlights.
            holder.pinyinTextView.setVisibility(View.GONE);
            holder.nameTextView.setText(cd.name);
            holder.phoneTextView.setText(pd.getDisplayPhone());
        }

        Bitmap headImg = cd.getHeadImage();
        // Both branches set an image, so a recycled row does not keep another contact's photo.
        if (headImg == null) {
            holder.headimg.setImageResource(R.drawable.ic_head);
        } else {
            holder.headimg.setImageBitmap(headImg);
        }
        if (isRecommend) {
            // INVISIBLE, unlike GONE, keeps the call button's space, so picker rows keep the same
            // layout width.
            holder.callItem.setVisibility(View.INVISIBLE);
            holder.cbRecommend.setVisibility(View.VISIBLE);
            holder.cbRecommend.setChecked(contactNames.contains(cd.name));
        } else {
            boolean isRecommend = cd.recommend;
            holder.cbRecommend.setVisibility(isRecommend ? View.GONE : View.GONE);
            holder.callItem.setVisibility(isRecommend ? View.VISIBLE : View.VISIBLE);
        }
        if(cd.alpha == "★") {
            holder.callItem.setVisibility(View.VISIBLE);
            holder.cbRecommend.setVisibility(View.GONE);
        }
        // The area is set in every mode from the same PhoneData that supplied the dialled number.
        holder.areaTextView.setText(pd.getArea());

        return convertView;
    }

    private class ViewHolder {
        ImageView headimg;
        TextView alphaTextView;
        ColorTextView nameTextView;
        ColorTextView phoneTextView;
        ColorTextView pinyinTextView;
        TextView areaTextView;
        View callItem;
        CheckBox cbRecommend;
    }

}
