/*
 * Shows the stored messages of one category for the current user and keeps their read state,
 * notifications and the news list in step with it. Opening the page, or a new intent, marks
 * messages read, counts the category, loads the first page and sends the "cn.wjt.notice.center"
 * broadcast, which the news page listens for to refresh its unread badges. A notifyId extra
 * narrows everything to that one message. Item taps route by the category or by the message's
 * action string, and a long press deletes one message and reloads the same way.
 */
package com.ixrozo.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.ixrozo.R;
import com.ixrozo.adapter.MessageAdapter;
import com.ixrozo.data.MessageData;
import com.ixrozo.helper.MessageHelper;
import com.ixrozo.helper.NotifiManager;
import com.ixrozo.view.BaseDialog;

import java.util.List;

/**
 * 消息页面
 */
public class MessageActivity extends BaseActivity implements View.OnClickListener, AdapterView.OnItemClickListener,
		AdapterView.OnItemLongClickListener {
	/** 更新界面 */
	private static final String ACTION_UPDATE = "UpdateActivity";

	/**
	 * Page size: the list starts at this many rows and the "more" button adds this many each time.
	 */
	private static final int LIMIT_STEP = 20;
	private static final String THIS_FILE = "MessageActivity";

	private View tipsView;
	private View toolView;
	private ListView listView;
	private List<MessageData> list;
	private MessageAdapter adapter;
	/**
	 * Total messages in the category, compared with the current limit to decide whether the "more"
	 * toolbar is still needed.
	 */
	private int limitMax;
	private int limitCurrent = LIMIT_STEP;
	private String category;
	private String kcid;
	/**
	 * -1 means no single message was targeted, so the whole category is loaded and marked read.
	 */
	private int notifyId;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_message);
		notifyId = getIntent().getIntExtra("notifyId", -1);
		init();
	}

	private void init() {
		kcid = getDefaultPreferences().getString("username", null);
		toolView = findViewById(R.id.toolbar);
		tipsView = findViewById(R.id.none_tips);
		findViewById(R.id.btn_more).setOnClickListener(this);

		listView = (ListView) findViewById(R.id.lv_list);
		listView.setOnItemLongClickListener(this);
		adapter = new MessageAdapter(this);
		listView.setAdapter(adapter);

		category = getIntent().getStringExtra("category");
		setCustomTitle(category);

		listView.setOnItemClickListener(this);
		// The intent must carry a "category" extra, since a null here fails on equals; the "优惠活动"
		// category makes the adapter use its special item layout and item taps open a detail page.
		if (category.equals("优惠活动")) {
			adapter.setFreeAction(true);
		} else {
			adapter.setFreeAction(false);
		}

		findViewById(R.id.iv_title_back).setOnClickListener(this);
		reloadData();
	}

	/**
	 * Marking read happens before the count and load so the rows and the broadcast already reflect
	 * the read state.
	 */
	private void reloadData() {
		if (notifyId != -1) {
			MessageHelper.getInstance().updateState(notifyId, "1");
		} else {
			MessageHelper.getInstance().updateState(kcid, category, "1");
		}
		limitMax = MessageHelper.getInstance().queryCount(kcid, category);
		// limitCurrent is kept, so a reload after paging still shows as many rows as before.
		initData(limitCurrent);

		// Tells the news page to rebuild its rows and unread counts.
		Intent intent = new Intent("cn.wjt.notice.center");
		sendBroadcast(intent);
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		notifyId = intent.getIntExtra("notifyId", -1);
		// kcid and the adapter's special-category flag were set once in init and are not
		// recomputed here.
		category = intent.getStringExtra("category");
		setCustomTitle(category);
		reloadData();
	}

	/**
	 * Rows come from the single targeted message when notifyId is set, otherwise from the category
	 * with at most limit rows.
	 */
	private void initData(int limit) {
		if (notifyId != -1) {
			list = MessageHelper.getInstance().queryWithId(notifyId);
		} else {
			list = MessageHelper.getInstance().queryWithLimit(kcid, category, "center", limit);
		}
		adapter.setList(list);
		adapter.notifyDataSetChanged();
		boolean hasList = list.size() > 0;
		tipsView.setVisibility(hasList ? View.GONE : View.VISIBLE);
		listView.setVisibility(hasList ? View.VISIBLE : View.GONE);
		// For example with 45 messages: limit 20 and 40 keep the toolbar shown, the second "more"
		// tap makes limit 60, and 45 <= 60 hides it.
		toolView.setVisibility(limitMax <= limit ? View.GONE : View.VISIBLE);

		// Any system notification for a message now on screen is removed.
		for (MessageData md : list) {
			NotifiManager.cancel(this, md.getId());
		}
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.btn_more) {
			limitCurrent += LIMIT_STEP;
			initData(limitCurrent);
		} else if (v.getId() == R.id.iv_title_back) {
			finish();
		}
	}

	/**
	 * If every row is already selected all are cleared, otherwise all are selected; an empty
	 * adapter leaves isAllSelected true and changes nothing.
	 */
	private void chooseAction() {
		boolean isAllSelected = true;
		for (int i = 0; i < adapter.getCount(); i++) {
			MessageData message = adapter.getItem(i);
			if (!message.isSelected()) {
				isAllSelected = false;
				break;
			}
		}

		for (int i = 0; i < adapter.getCount(); i++) {
			MessageData message = adapter.getItem(i);
			message.setSelected(!isAllSelected);
		}
		adapter.notifyDataSetChanged();
	}

	private void deleteAction() {
		// Walks backwards so removing index i does not shift the rows not yet visited; it relies
		// on adapter positions matching list indices.
		for (int i = adapter.getCount() - 1; i >= 0; i--) {
			MessageData message = adapter.getItem(i);
			if (message.isSelected()) {
				list.remove(i);
				MessageHelper.getInstance().deleteById(message.getROWID());
			}
		}
		adapter.setList(list);
		adapter.notifyDataSetChanged();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		MessageData message = list.get(position);
		if (category.equals("优惠活动")) {
			Intent intent = new Intent(this, FreeDetailActivity.class);
			intent.putExtra("data", message);
			startActivity(intent);
		} else {
			String action = message.getAction();
			if (action != null) {
				// The pipe is escaped because split takes a regex; only the first field is used,
				// so an action such as "Foo|bar" navigates by "Foo".
				String[] actions = action.split("\\|");
				try {
					if (!TextUtils.isEmpty(actions[0])) {
						// An empty first field, or one naming this page, leaves the tap with no
						// effect.
						if (!"MessageActivity".equals(actions[0])) {
							if (ACTION_UPDATE.equals(actions[0])) {
								updateAction(this);
							} else {
								slideActivity(this, actions[0]);
								finish();
							}
						}
					}
				} catch (Exception e) {
					// A failure while navigating is only logged and the page stays open.
					Log.e(THIS_FILE, "onItemClick error:" + e.toString());
				}
			}
		}
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
		final MessageData message = list.get(position);
		BaseDialog dialog = showDialog("是否删除此条消息", "取消", new String[] { "确定" });
		dialog.setListener(new BaseDialog.ActionListener() {

			@Override
			public void onClick(BaseDialog dialog, int buttonIndex) {
				// Only button index 1 deletes; any other index does nothing here.
				if (buttonIndex == 1) {
					MessageHelper.getInstance().deleteById(message.getROWID());
					// The count is read again after the delete so the "more" toolbar is hidden if
					// the remaining rows now fit.
					limitMax = MessageHelper.getInstance().queryCount(kcid, category);
					initData(limitCurrent);

					Intent intent = new Intent("cn.wjt.notice.center");
					sendBroadcast(intent);
				}
			}
		});
		// Returning true consumes the long press, so the item click does not also fire.
		return true;
	}
}
