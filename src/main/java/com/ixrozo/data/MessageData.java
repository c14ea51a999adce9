/*
 * Data holder for one message, passed between the database, the list screens and the dialog queue.
 * Besides getters and setters, it derives display text and validity from the stored times and
 * converts itself to ContentValues.
 */
package com.ixrozo.data;

import android.content.ContentValues;
import android.text.TextUtils;

import com.ixrozo.utils.Tools;

import java.io.Serializable;
import java.util.Date;

/**
 * One news/notice message, a row of table message3. data1 and data2 hold the start and end of
 * the activity period in milliseconds (0 when not set), data3 the description and data4 the
 * button text.
 */
public class MessageData implements Serializable {

	/**
	 * The version id is fixed so that serialized copies are not rejected just because the class
	 * was recompiled.
	 */
	private static final long serialVersionUID = 1L;

	/** Kept in the dialog queue across MessageHelper.addToDialog calls. */
	public boolean temp;
	/** Dialog queue order, ascending. */
	public int order;

	/**
	 * Holds -1 until set from a stored row; toValues leaves it out.
	 */
	private int ROWID = -1;
	private int id;
	private String account;
	private String category;
	private String title;
	private String content;
	private long time;
	private String action;
	private String actionName;
	private String state;
	private String type;
	private String data;
	private long data1;
	private long data2;
	private String data3;
	private String data4;
	private boolean cancel = true;
	private boolean selected;

	public MessageData() {
	}

	public int getROWID() {
		return ROWID;
	}

	public void setROWID(int ROWID) {
		this.ROWID = ROWID;
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getAccount() {
		return account;
	}

	public void setAccount(String account) {
		this.account = account;
	}

	public String getCategory() {
		return category;
	}

	public void setCategory(String category) {
		this.category = category;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public String getAction() {
		return action;
	}

	public void setAction(String action) {
		this.action = action;
	}

	public String getActionName() {
		return actionName;
	}

	public void setActionName(String actionName) {
		this.actionName = actionName;
	}

	public String getData() {
		return data;
	}

	public void setData(String data) {
		this.data = data;
	}

	public long getData2() {
		return data2;
	}

	public void setData2(long data2) {
		this.data2 = data2;
	}

	public String getData3() {
		return data3;
	}

	public void setData3(String data3) {
		this.data3 = data3;
	}

	public String getData4() {
		return data4;
	}

	public void setData4(String data4) {
		this.data4 = data4;
	}

	public boolean isCancel() {
		return cancel;
	}

	public void setCancel(boolean cancel) {
		this.cancel = cancel;
	}

	public boolean isSelected() {
		return selected;
	}

	public void setSelected(boolean selected) {
		this.selected = selected;
	}

	public void setTime(long time) {
		this.time = time;
	}

	/** "0" unread, "1" read. */
	public void setState(String state) {
		this.state = state;
	}

	/** "pop", "center" or "push". */
	public void setType(String type) {
		this.type = type;
	}

	public void setData1(long data1) {
		this.data1 = data1;
	}

	/** The receive time for list rows, "" when not set. */
	public String getTimeString() {
		// Uses prettyDateFormat with the time appended. A message from today shows as "HH:mm", and
		// an older one as "昨天 HH:mm" or as a date plus time.
		return time > 0 ? Tools.prettyDateFormat(time, true).toString() : "";
	}

	/** The activity period, e.g. "2014-05-01 至 2014-05-31". */
	public String getPeriodText() {
		// If only one end is set, the other side stays empty; for example, only data1 gives
		// "yyyy-MM-dd 至 ".
		if (data1 <= 0 && data2 <= 0) {
			return "长期有效";
		}
		String start = data1 > 0 ? Tools.Date2String(new Date(data1), "yyyy-MM-dd") : "";
		String end = data2 > 0 ? Tools.Date2String(new Date(data2), "yyyy-MM-dd") : "";
		return start + " 至 " + end;
	}

	/** 0 when the activity period has ended, otherwise 1. */
	public int getPeriodState() {
		// Only the end time matters here. A data2 of 0 means no end, so a message with only a
		// start time counts as running, even if that start is in the future.
		return data2 > 0 && data2 < System.currentTimeMillis() ? 0 : 1;
	}

	/** Whether the detail screen offers the action button: an action while the period lasts. */
	public boolean canAction() {
		// A message without data2 passes as long as its action is non-empty.
		return !TextUtils.isEmpty(action) && getPeriodState() == 1;
	}

	/**
	 * Writes only the stored columns; ROWID, actionName, cancel, selected, temp and order are not
	 * included.
	 */
	public ContentValues toValues() {
		ContentValues values = new ContentValues();
		values.put("category", category);
		values.put("title", title);
		values.put("content", content);
		values.put("time", time);
		values.put("action", action);
		values.put("account", account);
		values.put("state", state);
		values.put("type", type);
		values.put("data", data);
		values.put("data1", data1);
		values.put("data2", data2);
		values.put("data3", data3);
		values.put("data4", data4);
		values.put("id", id);
		return values;
	}
}
