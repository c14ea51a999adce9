/*
 * Shows the shared contact list in a searchable ListView with a letter ruler, and works in one of
 * two modes. When the launching intent carries a "contactNames" list it runs in recommend mode:
 * rows get checkboxes whose handler edits the passed-in name and number lists, and a done button
 * hands them back as the result. Otherwise it is a browsing screen where back clears the search
 * first and then goes through Tools.hideApp or a double-press close. Each edit of the search box
 * runs searchText, which filters contactList into fliterList on the UI thread and switches the
 * adapter data and the visibility of the empty, count and add views. A broadcast receiver reloads
 * the list on contact updates and reapplies the current search.
 */
package com.ixrozo.activity;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.ixrozo.R;
import com.ixrozo.adapter.ContactsAdapter;
import com.ixrozo.objects.ContactData;
import com.ixrozo.objects.PhoneData;
import com.ixrozo.utils.ContactUtil;
import com.ixrozo.utils.Tools;
import com.ixrozo.view.AlphaView;
import com.ixrozo.view.BaseDialog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.regex.Pattern;

/**
 * 通讯录Activity
 */
public class ContactsActivity extends BaseActivity implements View.OnClickListener {
	/**
	 * Full contact list from ContactUtil, taken in init and replaced only when the update
	 * broadcast arrives.
	 */
	private List<ContactData> contactList;
	private ListView listView;
	private EditText searchEditText;
	/**
	 * Search results; empty when there is no keyword or no match, and cbRecommendClicklis relies
	 * on that emptiness to decide which list a row position indexes.
	 */
	private List<ContactData> fliterList;
	private ImageView btnDelFilter;
	private TextView filterAddContact = null;
	private TextView filtertotal = null;
	private ContactsAdapter adapter;
	private View linlaycountTitleView = null;
	private TextView tvNullPro = null;
	private long time;// 首次点击返回键时毫秒数值
	/**
	 * True only when the intent carried "contactNames"; it picks the checkbox adapter, the back
	 * behaviour and the done button.
	 */
	private boolean isRecommed;
	private View linsearch = null;
	private static final String THIS_FILE = "ContactsActivity";
	/**
	 * Lists handed in by the caller, edited in place by chooseRecom and returned unchanged in
	 * identity by the done button.
	 */
	private ArrayList<String> contactNames;
	private ArrayList<String> contactNums;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// Read before init, because init branches on isRecommed.
		contactNames = getIntent().getStringArrayListExtra("contactNames");
		if (contactNames != null) {
			isRecommed = true;
		}
		setContentView(R.layout.layout_tab_contact);
		init();
		// Registered here and unregistered in onDestroy; the two calls must stay paired.
		IntentFilter intentFilter = new IntentFilter("com.ixrozo.contact.update");
		intentFilter.addAction("com.ixrozo.place.init.completed");
		registerReceiver(receiver, intentFilter);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		unregisterReceiver(receiver);
	}

	@Override
	public void onBackPressed() {
		if (searchEditText.length() > 0) {
			searchEditText.setText("");
		} else {
			if (isRecommed) {
				super.onBackPressed();
			} else {
				Tools.hideApp(this);
			}
		}

	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (searchEditText.length() > 0) {
				searchEditText.setText("");
				return true;
			}
			// Double press to close: a press at event time 10000 stores it and shows the toast;
			// another at 11500 gives 1500 < 2300 and closes, while one at 13000 gives 3000, so it
			// toasts again and restarts the window. In recommend mode back falls through to super.
			if (!isRecommed) {
				long timenow = event.getEventTime();
				if (timenow - time < 2300) {
					closeApp();
				} else {
					showToast("再按一次退出");
					time = timenow;
				}
				return true;
			}
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void initActionBar() {
	}

	private void init() {
		setCustomTitle(R.string.contacttl, false);
		tvNullPro = (TextView) findViewById(R.id.empty);
		String name = sForR(R.string.app_name);
		// Html.fromHtml renders the font tags and the line break; the app name fills both
		// placeholders.
		String tips = String.format("没有联系人，或某些安全软件已阻止<font color='#472650'>%s</font>读取联系人。<br>请在安全软件中允许<font color='#472650'>%s</font>访问联系人，以便更好地为您服务。", name, name);
		tvNullPro.setText(Html.fromHtml(tips));
		linsearch = findViewById(R.id.lininput_search);
		searchEditText = (EditText) findViewById(R.id.input_search_edittext_activity);
		searchEditText.addTextChangedListener(searchWacher);
		btnDelFilter = (ImageView) findViewById(R.id.delete_input_activity);
		btnDelFilter.setOnClickListener(onDelFileterClickLis);
		filtertotal = (TextView) findViewById(R.id.total);
		filterAddContact = (TextView) findViewById(R.id.filter_addContact);
		filterAddContact.setOnClickListener(this);
		linlaycountTitleView = findViewById(R.id.lin_contact_total);
		fliterList = new ArrayList<ContactData>();
		listView = (ListView) findViewById(R.id.all_contact_list);
		listView.setOnTouchListener(onTouchLis);
		listView.setOnItemClickListener(onItemClickListener);
		contactList = ContactUtil.getInstance().getList();
		findViewById(R.id.bt_addcontact).setOnClickListener(this);
		findViewById(R.id.bt_copy).setOnClickListener(this);
		// Recommend mode gives the adapter the checkbox listener and contactNames with the list,
		// shows the done button and hides the add button.
		if (isRecommed) {
			contactNums = getIntent().getStringArrayListExtra("contactNums");
			searchEditText.setHint(R.string.contact_recomhint);
			adapter = new ContactsAdapter(this, cbRecommendClicklis);
			adapter.setListData(contactList, contactNames);
			View addrecomdone = findViewById(R.id.addrecomdone);
			addrecomdone.setVisibility(View.VISIBLE);
			addrecomdone.setOnClickListener(addrecomClickLis);
			findViewById(R.id.bt_addcontact).setVisibility(View.GONE);
		} else {
			adapter = new ContactsAdapter(this, null);
			adapter.setListData(contactList);
			findViewById(R.id.bt_addcontact).setVisibility(View.VISIBLE);
			findViewById(R.id.addrecomdone).setVisibility(View.GONE);
		}
		listView.setAdapter(adapter);
		rulerView = (AlphaView) findViewById(R.id.aazz);
		rulerView.setOnRulerChangedListener(rulerListener);
		// Must run after rulerView is assigned, since update toggles it.
		update();
		clearEditTextFocus();
		// Tapping the title scrolls back to the first row.
		findViewById(R.id.tv_title).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				listView.setSelection(0);
			}
		});
	}

	/**
	 * Any touch on the list hides the keypad; returning false lets the list still scroll and
	 * receive item clicks.
	 */
	View.OnTouchListener onTouchLis = new View.OnTouchListener() {
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			Tools.hidekeypad(searchEditText);
			clearEditTextFocus();
			return false;
		}
	};

	private AlphaView rulerView;

	/**
	 * The 500 ms delay lets the current touch or ruler gesture finish before focus leaves the
	 * search box.
	 */
	private void clearEditTextFocus() {
		new Handler().postDelayed(new Runnable() {

			@Override
			public void run() {
				searchEditText.clearFocus();
			}
		}, 500);
	}

	private AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			ContactData cv = adapter.getItem(position);
			// A row whose PY equals "DLKF" opens KFActivity instead of the detail screen.
			if ("DLKF".equals(cv.PY)) {
				gotoActivity(KFActivity.class);
				return;
			}
			Intent intent = new Intent();
			intent.setClass(ContactsActivity.this, ContactDetailAct.class);
			intent.putExtra("contactData", cv);
			startActivity(intent);
		}
	};

	/**
	 * Counts the list held by ContactUtil, not the field; with 2 contacts the empty hint shows and
	 * the ruler hides, with 3 or more the reverse.
	 */
	void update() {
		if (ContactUtil.getInstance().getList().size() < 3) {
			tvNullPro.setVisibility(View.VISIBLE);
			rulerView.setVisibility(View.GONE);
		} else {
			tvNullPro.setVisibility(View.GONE);
			rulerView.setVisibility(View.VISIBLE);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	/**
	 * Ruler gestures: finishing a touch schedules focus clearing, starting one hides the keypad; a
	 * letter is looked up with getAlphaIndexed and the list only moves when the index is not -1.
	 */
	private AlphaView.OnAlphaChangedListener rulerListener = new AlphaView.OnAlphaChangedListener() {
		@Override
		public void onActionChanged(boolean up) {
			if (!up) {
				clearEditTextFocus();
			} else {
				Tools.hidekeypad(searchEditText);
			}
		}

		@Override
		public void onSearchPressed() {
		}

		@Override
		public void onTextChanged(char text) {
			if (adapter != null) {
				String key = new StringBuilder().append(text).toString();
				int selection = adapter.getAlphaIndexed(key);
				if (selection != -1)
					listView.setSelection(selection);
			}
		}
	};

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.filter_addContact:
		case R.id.bt_addcontact: {
			// The trimmed search text seeds the new contact: "12345" is passed as the number, "Ann
			// 1" as the name, and empty text passes both empty.
			String s = searchEditText.getText().toString().trim();
			if (s == null || s.length() == 0) {
				Tools.addContact(this, "", "");
			} else if (s.matches("[0-9]+")) {
				Tools.addContact(this, s, "");
			} else {
				Tools.addContact(this, "", s);
			}
		}
			break;
		}
	}

	private TextWatcher searchWacher = new TextWatcher() {

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {

		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {

		}

		@Override
		public void afterTextChanged(Editable s) {
			// The clear button shows only while there is text; every change, including clearing,
			// reruns the search.
			if (s.length() == 0) {
				btnDelFilter.setVisibility(View.GONE);
			} else {
				btnDelFilter.setVisibility(View.VISIBLE);
			}
			searchText(s.toString());
		}
	};

	private void searchText(String keyword) {
		// The keyword is quoted where the patterns are built, so a typed "+86", dot or bracket is
		// matched as the literal character.
		final String text = keyword;
		// Posted to the list so the filtering runs on the UI thread after the current event, using
		// the keyword captured at call time.
		listView.post(new Runnable() {

			@Override
			public void run() {
				fliterList.clear();
				if (text != null && text.length() > 0) {
					String regex = Pattern.quote(text.toUpperCase());
					try {
						// p finds the keyword anywhere and ps only at the start;
						// ContactData.matchContact decides how each is used.
						Pattern p = Pattern.compile(regex);
						// P开头的
						Pattern ps = Pattern.compile("^" + regex);
						for (int i = 0; i < contactList.size(); i++) {
							ContactData cd = contactList.get(i);
							if (cd.matchContact(p, ps)) {
								fliterList.add(cd);
							}
						}
					} catch (Exception e1) {
						e1.printStackTrace();
					}
					int size = fliterList.size();
					// No match hides the list, ruler and count; the add-contact shortcut appears
					// only in browsing mode.
					if (size == 0) {
						rulerView.setVisibility(View.GONE);
						filterAddContact.setVisibility(isRecommed ? View.GONE : View.VISIBLE);
						linlaycountTitleView.setVisibility(View.GONE);
						listView.setVisibility(View.GONE);
					} else {
						try {
							// Collections.sort is stable, so contacts that FilterCompare ranks
							// equal keep their contactList order.
							Collections.sort(fliterList, new FilterCompare());
						} catch (Exception e) {
							e.printStackTrace();
						}
						if (isRecommed) {
							adapter.setListData(fliterList, contactNames);
						} else {
							adapter.setListData(fliterList, contactNames);
						}
						adapter.setSearchText(text);
						filtertotal.setText(new StringBuilder().append(size).toString());
						rulerView.setVisibility(View.VISIBLE);
						listView.setVisibility(View.VISIBLE);
						linlaycountTitleView.setVisibility(isRecommed ? View.GONE : View.VISIBLE);
						filterAddContact.setVisibility(View.GONE);
					}
				} else {
					// Empty keyword restores the full list and hides the count and shortcut.
					adapter.setSearchText(text);
					if (isRecommed) {
						adapter.setListData(contactList, contactNames);
					} else {
						adapter.setListData(contactList);
					}
					linlaycountTitleView.setVisibility(View.GONE);
					filterAddContact.setVisibility(View.GONE);
					rulerView.setVisibility(View.VISIBLE);
					listView.setVisibility(View.VISIBLE);
				}
				// Reached from both branches so the adapter redraws whichever data was set.
				adapter.notifyDataSetChanged();
			}
		});
	}

	/**
	 * Ranks a match by where the first character of matchPY occurs in pinyin, earlier first:
	 * "SUNLI" with "S" gives 0 and sorts before "ZHANGSAN" with "S", which gives 5. If either
	 * matchPY is null the pair counts as equal.
	 */
	class FilterCompare implements Comparator<ContactData> {
		@Override
		public int compare(ContactData lhs, ContactData rhs) {
			int cmpVal = 0;
			if (lhs.matchPY != null && rhs.matchPY != null) {
				Integer c1 = lhs.pinyin.indexOf(lhs.matchPY.charAt(0));
				Integer c2 = rhs.pinyin.indexOf(rhs.matchPY.charAt(0));
				cmpVal = c1.compareTo(c2);
			}
			return cmpVal;
		}
	}

	View.OnClickListener onDelFileterClickLis = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			searchEditText.setText("");
		}
	};
	/**
	 * Returns both lists with RESULT_OK; the extras are put on the same Intent object after
	 * setResult and before finish.
	 */
	View.OnClickListener addrecomClickLis = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			Intent intent = new Intent();
			ContactsActivity.this.setResult(Activity.RESULT_OK, intent);
			intent.putStringArrayListExtra("contactNames", contactNames);
			intent.putStringArrayListExtra("contactNums", contactNums);
			ContactsActivity.this.finish();
		}
	};
	/**
	 * On a contact update the adapter first gets the full list, then searchText reapplies the
	 * current keyword and update refreshes the empty hint; the other action only redraws.
	 */
	BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (action.equals("com.ixrozo.contact.update")) {
				contactList = ContactUtil.getInstance().getList();
				adapter.setListData(contactList);
				adapter.notifyDataSetChanged();
				searchText(searchEditText.getText().toString());
				update();
			} else if ("com.ixrozo.place.init.completed".equals(action)) {
				adapter.notifyDataSetChanged();
			}
		}
	};
	/**
	 * Contact behind the most recent checkbox click, shared with chooseRecom and its dialog
	 * callbacks.
	 */
	ContactData cv = null;
	View.OnClickListener cbRecommendClicklis = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			final CheckBox cb = (CheckBox) v;
			// The row position is read from the checkbox tag and indexes fliterList while a search
			// has results, otherwise contactList.
			int position = Integer.parseInt(v.getTag().toString());
			if (fliterList.size() == 0) {
				cv = contactList.get(position);
			} else {
				cv = fliterList.get(position);
			}
			chooseRecom(cb);
		}
	};

	/**
	 * Checking adds at most up to 20 numbers: with 20 already chosen the toast shows and the box
	 * is unchecked. A contact with several phones gets a dialog listing those not marked isInvite,
	 * and back in that dialog unchecks the box; otherwise the default phone is used. A number
	 * already present is not added twice, nor is its name. Unchecking removes the first matching
	 * name and every number of the contact.
	 */
	private void chooseRecom(final CheckBox cb) {
		try {
			if (cb.isChecked()) {
				if (contactNums.size() < 20) {
					if (cv.phones.size() > 1) {
						final BaseDialog dialog = new BaseDialog(this);
						dialog.setTitle(R.string.addrecom);
						dialog.setmidconView(R.layout.dialog_listview);
						final ListView lv = (ListView) dialog.findViewById(R.id.lvContent);
						final List<String> liststr = new ArrayList<String>();
						for (PhoneData p : cv.phones) {
							if (!p.isInvite) {
								liststr.add(p.getPhone());
							}
						}
						lv.setAdapter(new ArrayAdapter<String>(this, R.layout.layout_list_item, liststr));
						lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
							@Override
							public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
								if (!contactNums.contains(liststr.get(position))) {
									contactNums.add(liststr.get(position));
									contactNames.add(cv.name);
								}
								dialog.dismiss();
							}
						});
						dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
							@Override
							public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
								if (keyCode == KeyEvent.KEYCODE_BACK) {
									cb.setChecked(false);
								}
								return false;
							}
						});
						dialog.show();
					} else {
						if (!contactNums.contains(cv.getDefaultPhoneData(this).getPhone())) {
							contactNums.add(cv.getDefaultPhoneData(this).getPhone());
							contactNames.add(cv.name);
						}
					}
				} else {
					showToast(R.string.recomlimit);
					cb.setChecked(false);
				}
			} else {
				if (contactNames.contains(cv.name)) {
					contactNames.remove(cv.name);
				}
				for (PhoneData p : cv.phones) {
					if (contactNums.contains(p.getPhone())) {
						contactNums.remove(p.getPhone());
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
