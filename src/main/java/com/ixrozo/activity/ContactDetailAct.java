/*
 * Shows one contact's phone numbers, each row with label, number and area, plus the name and round
 * avatar. Tapping a number dials it, tapping the edit icon opens the system contact editor and
 * records the contact id in UserData.refreshContactDetail. A receiver for
 * "com.ixrozo.contact.update" swaps in the refreshed contact with the same id, rebuilds the screen
 * through init() and resets that field to -1. The receiver is registered in onCreate and
 * unregistered in onDestroy.
 */
package com.ixrozo.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixrozo.R;
import com.ixrozo.data.UserData;
import com.ixrozo.objects.ContactData;
import com.ixrozo.objects.PhoneData;
import com.ixrozo.utils.ContactUtil;
import com.ixrozo.utils.Tools;

import java.util.List;

public class ContactDetailAct extends BaseActivity implements View.OnClickListener {
	LinearLayout linContactDetail;

	ContactData cd;

	BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals("com.ixrozo.contact.update")) {
				List<ContactData> list = ContactUtil.getInstance().getList();
				for (ContactData contact : list) {
					// If no contact in the refreshed list has the same id, cd stays as it was and
					// the screen is rebuilt from the old data.
					if (contact.contact_id == cd.contact_id) {
						cd = contact;
						break;
					}
				}
				init();
				UserData.getInstance().refreshContactDetail = -1;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_contact_detail);
		setCustomTitle(R.string.contactdetailtl, true);
		linContactDetail = (LinearLayout) findViewById(R.id.linContactDetail);
		cd = (ContactData) getIntent().getSerializableExtra("contactData");
		init();

		IntentFilter filter = new IntentFilter("com.ixrozo.contact.update");
		registerReceiver(receiver, filter);
	}

	private void init() {
		int h = (int) getResources().getDimension(R.dimen.listHeight);
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, h);
		((TextView) findViewById(R.id.tvDetailName)).setText(cd.name);
		// Cleared first because init() also runs on every update broadcast; without it rows would
		// be appended twice.
		linContactDetail.removeAllViews();
		for (PhoneData p : cd.phones) {
			View v = LayoutInflater.from(this).inflate(
					R.layout.contact_detail_item, null);
			v.setLayoutParams(lp);
			((TextView) v.findViewById(R.id.tvcontactDetaillable))
					.setText(PhoneData.TYPE_STRING[p.type]);
			TextView tvPhone = (TextView) v
					.findViewById(R.id.tvcontactDetailPhone);
			TextView tvArea = (TextView) v
					.findViewById(R.id.tvcontactDetailArea);
			TextView tvRecom = (TextView) v.findViewById(R.id.tv_invite);
			tvPhone.setText(p.getDisplayPhone());
			tvArea.setText(p.getArea());
			// The number's width is capped at the window width minus two row heights.
			tvPhone.setMaxWidth(Tools.getWindowsWidth(1.0) - h * 2);
			View item = v.findViewById(R.id.callItem);
			item.setTag(p);
			item.setOnClickListener(this);
			linContactDetail.addView(v);
			// 添加邀请按钮
			tvRecom.setVisibility(!p.isInvite && p.tone == PhoneData.TONE_MOBILE ? View.VISIBLE
					: View.GONE);
			if (!UserData.getInstance().haveInvite) {
				tvRecom.setVisibility(View.GONE);
			}
			tvRecom.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(ContactDetailAct.this,
							InviteActivity.class);
					intent.putExtra("phone", p.getPhone());
					gotoActivity(intent);
				};
			});
		}
		
		// 获取头像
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
		findViewById(R.id.iv_edit).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.callItem:
			String phone = ((PhoneData) v.getTag()).getPhone();
			// Numbers whose dialable form is shorter than 9 characters need an area code; if
			// neither "localcode" nor "phonecode" is stored, a toast is shown and no call is made.
			// For example, a 7-character local number with no stored code is refused.
			if (Tools.getCallPhone(phone).length() < 9
					&& "".equals(getDefaultPreferences().getString("localcode",
							getDefaultPreferences().getString("phonecode", "")))) {
				showToast(R.string.phone_area);
				break;
			}
			callPhone(phone);
			break;
		case R.id.iv_edit:
			Tools.editContact(this, cd.contact_id);
			// Remembers which contact is being edited; the update broadcast and onDestroy both set
			// this back to -1.
			UserData.getInstance().refreshContactDetail = cd.contact_id;
			break;

		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		unregisterReceiver(receiver);
		UserData.getInstance().refreshContactDetail = -1;
	}

}
