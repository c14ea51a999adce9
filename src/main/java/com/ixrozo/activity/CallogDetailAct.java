/*
 * Shows every record of one call-log entry passed in the intent as "calldata", one inflated row
 * per record, under a header with the matching contact's name and round avatar. Tapping a row
 * dials the entry's phone number. Long-pressing a row opens a dialog that deletes that single
 * record or all records for the number through CallLogUtil. The activity finishes once no rows
 * remain.
 */
package com.ixrozo.activity;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.provider.CallLog;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.ixrozo.R;
import com.ixrozo.data.UserData;
import com.ixrozo.objects.CallData;
import com.ixrozo.objects.ContactData;
import com.ixrozo.utils.CallLogUtil;
import com.ixrozo.utils.ContactUtil;
import com.ixrozo.utils.MD5;
import com.ixrozo.utils.Tools;
import com.ixrozo.view.BaseDialog;

import java.util.ArrayList;
import java.util.List;

public class CallogDetailAct extends BaseActivity implements
	View.OnLongClickListener,View.OnClickListener
{
	private CallData calldata;
	
	private LinearLayout linCallogDetail;
	
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_callog_detail);
        // The extra is read before init() because init() iterates its recordList and reads its
        // name and phone.
        calldata = (CallData) getIntent().getSerializableExtra("calldata");
        init();
    }

    private void init()
    {
    	setCustomTitle(R.string.callogdetailtl, true);
    	linCallogDetail = (LinearLayout) findViewById(R.id.linCallogDetail);
    	
    	for(CallData.Record p:calldata.recordList){
    		View v = LayoutInflater.from(this)
    				.inflate(R.layout.callog_detail_item, null);
    		int imgid ;
			// Incoming, outgoing and missed types get their own icons; any other call type falls
			// back to the missed icon.
			switch (p.type) {
			case CallLog.Calls.INCOMING_TYPE:
				imgid = R.drawable.icon_in;
				break;
			case CallLog.Calls.OUTGOING_TYPE:
				imgid = R.drawable.icon_out;
				break;
			case CallLog.Calls.MISSED_TYPE:
				imgid = R.drawable.icon_mis;
				break;
			default:
				imgid = R.drawable.icon_mis;
				break;
			}
			((ImageView)v.findViewById(R.id.ivCallogDetailtype)).setImageResource(imgid);
			((TextView) v.findViewById(R.id.call_log_name))
					.setText(calldata.name);
			((TextView) v.findViewById(R.id.call_log_phone))
					.setText(calldata.getDisplayPhone());
			((TextView) v.findViewById(R.id.call_log_area))
					.setText(calldata.getArea()!=null?calldata.getArea():"");
			((TextView) v.findViewById(R.id.call_log_time)).setText(
					Tools.prettyDateFormat(p.time, true));
			// Listeners and tag go on the inner lincallogitem view while the whole inflated row is
			// added to the container, so the tag keeps both the record (to delete by id) and the
			// outer row (to remove from the layout).
			View item = v.findViewById(R.id.lincallogitem);
			item.setOnLongClickListener(this);
			item.setOnClickListener(this);
			item.setTag(new Object[] { p, v });
			linCallogDetail.addView(v);
    	}
    	
    	
		TextView nameTextView = (TextView) findViewById(R.id.tvDetailName);
		nameTextView.setText(calldata.name);
		// The header first shows the call-log name, then is overwritten by the contact's name if a
		// contact matches the phone and its name is non-empty; with no matching contact a fixed
		// placeholder name and the default head icon are used.
		ContactData cd = ContactUtil.getInstance().getContactData(
				calldata.getPhone());
		if (cd != null){
			if(!TextUtils.isEmpty(cd.name)){
				nameTextView.setText(cd.name);
			}
			//获取头像
			Bitmap headImage = cd.getHeadImage();
			if (headImage != null) {
				// 截取圆半图
				Bitmap roundImage = Tools.toRoundBitmap(headImage);
				ImageView iv = (ImageView) findViewById(R.id.head_image);
				iv.setImageBitmap(roundImage);
			} else {
				((ImageView) findViewById(R.id.head_image))
						.setImageResource(R.drawable.ic_contact_head);
			}
		}else{
			nameTextView.setText("未命名");
			((ImageView) findViewById(R.id.head_image))
			.setImageResource(R.drawable.ic_contact_head);
		}
		findViewById(R.id.btn_records).setOnClickListener(this);
    }

	@Override
	public void onClick(View v) {
		// Row taps reach the default branch, since the rows carry the lincallogitem id, and dial
		// the entry's number.
		switch (v.getId()) {
		case R.id.linCallogDetail:
			callPhone(calldata.getPhone());
			break;
		case R.id.btn_records:
			String phone = UserData.getInstance().kcid;
			String password = UserData.getInstance().password;
			String md5 = MD5.md5(phone+password);
			break;
			

		default:
			callPhone(calldata.getPhone());
			break;
		}

	}

	/**
	 * The options are matched by text, not position: a choice counts as "delete one" when its
	 * label contains the del_one string, and likewise for del_group, so the cancel label matches
	 * neither branch and only dismisses.
	 */
	@Override
	public boolean onLongClick(View v) {
		BaseDialog dialog = new BaseDialog(this);
		dialog.setTitle(R.string.callogtl);
		dialog.setmidconView(R.layout.dialog_listview);
		ListView lv = (ListView) dialog.findViewById(R.id.lvContent);
		final List<String> liststr = new ArrayList<String>();
		liststr.add(sForR(R.string.callog_del_one));
		liststr.add(sForR(R.string.callog_del_group));
		liststr.add(sForR(R.string.callog_calcel));
		lv.setAdapter(new ArrayAdapter<String>(this,
				R.layout.layout_list_item, liststr));
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				String choice = liststr.get(position);
				if (choice.indexOf(sForR(R.string.del_one)) != -1) {// 删除单个
					// v is the long-pressed row view, and its tag is the {record, row} pair set in
					// init().
					Object[] o = (Object[]) v.getTag();
					
					CallLogUtil.getInstance().deleteID(((CallData.Record) o[0]).id);
					linCallogDetail.removeView((View) o[1]);
					// After removing the last row nothing is left to show, so the activity closes;
					// for example, with two records, deleting one keeps the screen and deleting
					// the second finishes it.
					if(linCallogDetail.getChildCount() ==0){
						finish();
					}
				}
				// Deleting the whole group removes every log entry for this phone, so the screen
				// finishes right away.
				if (choice.indexOf(sForR(R.string.del_group)) != -1) {// 删除全部
					CallLogUtil.getInstance().deletePhone(calldata.getPhone());
					linCallogDetail.removeAllViews();
					finish();
				}
				dialog.dismiss();
			}
		});
		dialog.show();
		return true;
	}

}
