/*
 * Robolectric tests that drive the invite, invite-ranking, share, gift/rebate/recommend record,
 * family-number and help screens against the stub backend, asserting on rendered text and on the
 * server's stored state. Each test except help first calls login, which starts the server, logs in
 * and loads two contacts into ContactUtil. Screens are then opened with Host.launch or reached
 * through clicks and Host.next, and asynchronous replies are awaited with Host.waitUntil or
 * Host.idle before asserting. The helpers press, find and row reach dialog buttons by label and
 * list rows by position, and invite runs the whole SMS invite flow so other tests can build on a
 * recorded invite.
 */
package com.ixrozo.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.telephony.SmsManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.ixrozo.R;
import com.ixrozo.host.Host;
import com.ixrozo.stub.ContactsStubProvider;
import com.ixrozo.stub.server.BackendServer;
import com.ixrozo.stub.server.BackendState;
import com.ixrozo.utils.ContactUtil;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.controller.UMSocialService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

/** Invites, invite ranking, share, gift/rebate/invite records, family number and help (issue 9). */
@RunWith(RobolectricTestRunner.class)
public class InviteJobsTest {
	/**
	 * Stub backend of the current test, set only by login, so help, which never logs in, runs with
	 * it null.
	 */
	private BackendServer server;
	/**
	 * Account id returned by the login; invite records must carry it as inviter, and it is the key
	 * for server.getAccount.
	 */
	private String kcid;

	/** A logged-in user with two contacts (李四 sorts first; his landline gives no invite row). */
	private void login() {
		// The server must be up before loggedIn, which logs in against it.
		server = Host.up();
		kcid = Host.loggedIn(server, "13900000001", "123456");
		ContactsStubProvider.addContact(Host.app(), "张三", "zhang san", "13800000001");
		ContactsStubProvider.addContact(Host.app(), "李四", "li si", "13800000002", "01088886666");
		// The contact cache is read again from the provider here; contacts added later in a test
		// need another initContacts call, as records and familyNumberPickerOk make.
		ContactUtil.getInstance().initContacts(Host.app());
	}

	/**
	 * Clicks the shown button with exactly this label anywhere in the dialog's view tree, then
	 * idles so posted work such as the server reply and the next dialog has run before the caller
	 * asserts. If no button matches, find returns null and the click throws, failing the test.
	 */
	private static void press(Dialog d, String label) {
		find(d.getWindow().getDecorView(), label).performClick();
		Host.idle();
	}

	/**
	 * Depth-first search in child order: a view matches only if it is a Button, is shown and its
	 * text equals label exactly, so a hidden button with the same label is passed over; the first
	 * match wins and null means none was found.
	 */
	private static Button find(View v, String label) {
		if (v instanceof Button && v.isShown() && label.equals(((Button) v).getText().toString()))
			return (Button) v;
		// The instanceof test sits in the loop condition, so a leaf view that is not a match skips
		// the loop and returns null.
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			Button b = find(((ViewGroup) v).getChildAt(i), label);
			if (b != null)
				return b;
		}
		return null;
	}

	/** The view of list position i, after laying the list out. */
	private static View row(ListView lv, int i) {
		// Idling first lets adapter changes posted by asynchronous loads land before the list is
		// measured.
		Host.idle();
		// A ListView builds child views only for rows it has laid out, so a fixed 640 by 2000 pass
		// is forced to make the wanted rows exist.
		lv.measure(View.MeasureSpec.makeMeasureSpec(640, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
		lv.layout(0, 0, 640, 2000);
		// Children are indexed from the first visible position: with it at 0, position 10 is child
		// 10. A position outside the laid-out range gives null.
		return lv.getChildAt(i - lv.getFirstVisiblePosition());
	}

	/**
	 * The texts of the view with this id, as Host.texts gathers them; the assertions show each
	 * text ending in a newline.
	 */
	private static String texts(android.app.Activity a, int id) {
		return Host.texts(a.findViewById(id));
	}

	/** Invites one number (preselected by the "phone" extra) through the invite screen; returns the screen. */
	private InviteActivity invite(String phone) {
		// The "phone" extra preselects one contact, so a click on the count view opens the message
		// dialog at once with that one recipient.
		InviteActivity a = Host.launch(InviteActivity.class,
				new Intent(Host.app(), InviteActivity.class).putExtra("phone", phone));
		a.findViewById(R.id.tv_invitecount).performClick();
		press(Host.dialog(), "马上邀请");
		// The success dialog follows the press, so callers may count on the server having recorded
		// the invite.
		assertTrue(Host.texts(Host.dialog()).contains("邀请短信发送成功"));
		return a;
	}

	@Test
	public void inviteFriendsBySms() {
		login();
		InviteActivity a = Host.launch(InviteActivity.class,
				new Intent(Host.app(), InviteActivity.class).putExtra("phone", "13800000001"));
		// Rows give name then number; 李四 comes first and his landline has no row, and the
		// preselected number makes the count start at one.
		assertEquals("李四\n13800000002\n张三\n13800000001\n", texts(a, R.id.all_contact_list));
		TextView count = (TextView) a.findViewById(R.id.tv_invitecount);
		assertEquals("已选择1人", count.getText().toString());
		// Row 0 is 李四's mobile, which becomes the second selection.
		row((ListView) a.findViewById(R.id.all_contact_list), 0).performClick();
		assertEquals("已选择2人", count.getText().toString());
		count.performClick();
		Dialog d = Host.dialog();
		TextView msg = (TextView) d.findViewById(R.id.et_msg);
		assertTrue(msg.getText().toString().startsWith("我在用这个电话软件打电话"));
		// The edited text has spaces, and the sent SMS parts are expected without them.
		msg.setText("快来 注册 吧");
		press(d, "马上邀请");
		assertTrue(Host.texts(Host.dialog()).contains("邀请短信发送成功"));
		// Both selected numbers reach the server as invites from this account; their order is not
		// fixed, hence the pattern match.
		assertEquals(2, server.getInvites().size());
		for (BackendState.Invite i : server.getInvites())
			assertTrue(i.inviter.equals(kcid) && i.phone.matches("1380000000[12]"));
		// Only the last multipart SMS is checked, so 张三's message is the one sent last.
		ShadowSmsManager.TextMultipartParams sms = shadowOf(SmsManager.getDefault()).getLastSentMultipartTextMessageParams();
		assertEquals("13800000001", sms.getDestinationAddress());
		assertEquals("快来注册吧", String.join("", sms.getParts()));
	}

	@Test
	public void inviteRanking() throws Exception {
		login();
		InviteActivity a = invite("13800000001");
		// Registering the invited number is what makes the invite count in the ranking.
		server.createAccount("13800000001", "111111");
		a.findViewById(R.id.tv_inviterank).performClick();
		InviteRankActivity r = (InviteRankActivity) Host.next(a);
		// The ranking loads asynchronously; the list having its single row marks the reply as
		// shown.
		Host.waitUntil(() -> ((ListView) r.findViewById(R.id.lvcharts)).getCount() == 1);
		// Own rank, invite count and gift minutes come from three views and are joined to one
		// string, each text ending in a newline.
		assertEquals("1↑\n1\n" + BackendState.INVITE_GIFT_MINUTES + "\n", texts(r, R.id.tv_myrank) + texts(r, R.id.tv_mycount)
				+ texts(r, R.id.tv_myamount));
		// The single leaderboard row shows rank, this account's kcid, count 1 and 10.
		assertEquals("1↑\n" + kcid + "\n1\n10\n", Host.texts(row((ListView) r.findViewById(R.id.lvcharts), 0)));
		// a second visit shows the cached ranking and refreshes it
		invite("13800000002");
		server.createAccount("13800000002", "111111");
		// A fresh launch first shows the ranking cached under "invite.rank"; the count reaching 2
		// proves it was fetched again, and the cache now holds the new reply.
		InviteRankActivity r2 = Host.launch(InviteRankActivity.class, null);
		Host.waitUntil(() -> texts(r2, R.id.tv_mycount).equals("2\n"));
		assertTrue(r2.getUserPreferences().getString("invite.rank", "").contains("\"count\":2"));
		// a cached reply without the rank list is refreshed too
		r2.getUserPreferences().edit().putString("invite.rank", "{\"result\":0}").commit();
		InviteRankActivity r3 = Host.launch(InviteRankActivity.class, null);
		Host.waitUntil(() -> ((ListView) r3.findViewById(R.id.lvcharts)).getCount() == 1);
	}

	@Test
	public void shareRewardedOnce() throws Exception {
		login();
		// lastShareMedia is static on the share stub; clearing it keeps a value left by an earlier
		// test from passing the check below.
		UMSocialService.lastShareMedia = null;
		server.setShareContent(-100, "今天分享的文字");
		UserCenterActivity uc = Host.launch(UserCenterActivity.class, null);
		uc.findViewById(R.id.btn_sns).performClick();
		ShareActivity s = (ShareActivity) Host.next(uc);
		TextView et = (TextView) s.findViewById(R.id.et_message);
		Host.waitUntil(() -> et.getText().toString().equals("今天分享的文字"));
		// The counter shows characters left: 140 minus the 7 of the loaded text gives 133.
		assertEquals("" + (140 - 7), texts(s, R.id.tv_count).trim());
		s.findViewById(R.id.iv_sina).performClick();
		assertTrue(Host.texts(Host.dialog()).contains("分享成功，获得" + BackendState.SHARE_GIFT_MINUTES + "分钟"));
		assertEquals(SHARE_MEDIA.SINA, UMSocialService.lastShareMedia);
		// Index 1 because the account holds one gift before sharing, as the count of two in
		// secondShareSameDay also shows.
		assertEquals("分享奖励", server.getAccount(kcid).gifts.get(1).get("type"));
	}

	@Test
	public void secondShareSameDay() throws Exception {
		login();
		// already rewarded today on another device: the server refuses, the app keeps asking
		server.getAccount(kcid).lastShareDay = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
		ShareActivity s = Host.launch(ShareActivity.class, null);
		s.findViewById(R.id.iv_tencent).performClick();
		Dialog d = Host.dialog();
		assertTrue(Host.texts(d).contains("今天已经领取过分享奖励"));
		press(d, "确定");
		// Clearing the day lets the next share be rewarded, which brings the gifts to two.
		server.getAccount(kcid).lastShareDay = null;
		s.findViewById(R.id.iv_qzone).performClick();
		press(Host.dialog(), "确定");
		assertEquals(2, server.getAccount(kcid).gifts.size());
		// later shares today are not reported: a plain note for Weibo, nothing for QQ
		s.findViewById(R.id.iv_sina).performClick();
		Dialog d2 = Host.dialog();
		assertTrue(Host.texts(d2).contains("\n分享成功\n") && !Host.texts(d2).contains("获得"));
		press(d2, "确定");
		s.findViewById(R.id.iv_qq).performClick();
		// Idling gives any dialog time to appear; the latest one is the dismissed confirmation, so
		// this share opened none.
		Host.idle();
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		assertEquals(2, server.getAccount(kcid).gifts.size());
	}

	@Test
	public void records() throws Exception {
		login();
		// The day digit cycles 1 to 9 through i % 9 + 1, so each gift gets a well-formed
		// single-digit day.
		for (int i = 0; i < 11; i++) {
			Map<String, Object> g = new LinkedHashMap<String, Object>();
			g.put("giveTime", "2024-01-0" + (i % 9 + 1) + " 10:00:00");
			g.put("type", "活动赠送");
			g.put("timeCount", "" + i);
			server.getAccount(kcid).gifts.add(g);
		}
		server.addRebate(kcid, "充值返还", 20, "包月套餐");
		server.addRebate(kcid, "充值返还", 30, "包月套餐");
		// The first rebate gets a fixed time so its row can be compared field by field.
		server.getAccount(kcid).rebates.get(0).put("timeRange", "2024-02-03 08:09:10");
		UserCenterActivity uc = Host.launch(UserCenterActivity.class, null);
		uc.findViewById(R.id.tv_giff_record).performClick();
		GiveRecordAct g = (GiveRecordAct) Host.next(uc);
		ListView glv = (ListView) g.findViewById(R.id.lvcharts);
		// Eleven rows: the first page of ten records plus the "查看更多" footer at position 10.
		Host.waitUntil(() -> glv.getCount() == 11);
		assertTrue(Host.texts(row(glv, 10)).contains("查看更多"));
		// Clicking the footer loads the next page; 13 rows with no footer means all records are
		// in.
		glv.performItemClick(row(glv, 10), 10, 10);
		Host.waitUntil(() -> glv.getCount() == 13);
		// replaceFirst drops the row's first line, its date, and compares type and minutes.
		assertEquals("注册赠送\n" + BackendState.REG_GIFT_MINUTES + "分钟\n", Host.texts(row(glv, 11)).replaceFirst("^.*\n", ""));
		assertFalse(Host.texts(row(glv, 12)).contains("查看更多"));

		uc.findViewById(R.id.tv_return_record).performClick();
		ReturnRecordActivity r = (ReturnRecordActivity) Host.next(uc);
		ListView rlv = (ListView) r.findViewById(R.id.lvcharts);
		// Three rows for two rebates; the one added with the current time comes first, starting
		// with this month, and the rewritten one second, split into month, day and time.
		Host.waitUntil(() -> rlv.getCount() == 3);
		String month = new SimpleDateFormat("yyyy-MM").format(new Date());
		assertTrue(Host.texts(row(rlv, 0)).startsWith(month + "\n"));
		assertEquals("2024-02\n03日\n08:09:10\n充值返还\n包月套餐\n20分钟\n客服\n", Host.texts(row(rlv, 1)));
		// A row's call button starts a dial intent for the service_phone string, read back from
		// the started activities.
		row(rlv, 1).findViewById(R.id.call_server).performClick();
		Intent dial = shadowOf(r).getNextStartedActivity();
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		assertEquals("tel:" + r.getString(R.string.service_phone), dial.getDataString());

		ContactsStubProvider.addContact(Host.app(), "王五", "wang wu", "13800100001"); // a Beijing number
		ContactUtil.getInstance().initContacts(Host.app());
		invite("13800100001");
		RecommendRecordAct rec = Host.launch(RecommendRecordAct.class, null);
		// The recommend list turns visible once the reply with the one invite has arrived.
		Host.waitUntil(() -> rec.findViewById(R.id.lvRecomList).isShown());
		assertEquals("1\n", texts(rec, R.id.tvrecomListTotal));
		String day = new SimpleDateFormat("yyyy年MM月dd日").format(new Date());
		// The row shows name, the region of the number, the number and today's date in 年月日 form.
		assertEquals("王五\n北京\n13800100001\n" + day + "\n", Host.texts(row((ListView) rec.findViewById(R.id.lvRecomList), 0)));
	}

	@Test
	public void emptyRecordLists() throws Exception {
		login();
		server.getAccount(kcid).gifts.clear();
		GiveRecordAct g = Host.launch(GiveRecordAct.class, null);
		// With no gifts the tvcharts view is shown and the lincharts list panel stays hidden.
		Host.waitUntil(() -> g.findViewById(R.id.tvcharts).isShown());
		assertFalse(g.findViewById(R.id.lincharts).isShown());
		ReturnRecordActivity r = Host.launch(ReturnRecordActivity.class, null);
		Host.waitUntil(() -> r.findViewById(R.id.tvcharts).isShown());
		RecommendRecordAct rec = Host.launch(RecommendRecordAct.class, null);
		// With no invites the linNoRecord panel appears, while lvcharts still holds ten rows.
		Host.waitUntil(() -> rec.findViewById(R.id.linNoRecord).isShown());
		assertEquals(10, ((ListView) rec.findViewById(R.id.lvcharts)).getCount());
		// The recommend-now button ends this screen.
		rec.findViewById(R.id.btnRecomNow).performClick();
		assertTrue(rec.isFinishing());
	}

	@Test
	public void familyNumberByPickedContact() throws Exception {
		login();
		FamilyPhoneActivity f = Host.launch(FamilyPhoneActivity.class, null);
		// The binding panel shows once the server reports no family number yet.
		Host.waitUntil(() -> f.findViewById(R.id.ll_binding).isShown());
		f.findViewById(R.id.bt_addphone).performClick();
		InviteActivity pick = (InviteActivity) Host.next(f);
		// Opened as a picker, the invite screen hides rlyt_invite.
		assertFalse(pick.findViewById(R.id.rlyt_invite).isShown());
		row((ListView) pick.findViewById(R.id.all_contact_list), 0).performClick();
		pick.findViewById(R.id.tv_invitecount).performClick();
		// With a contact picked, the count view works as OK and finishes the picker with a result.
		assertTrue(pick.isFinishing());
		// Robolectric does not deliver results by itself, so the picker's code and intent are
		// handed to the family screen here.
		shadowOf(f).receiveResult(pick.getIntent(), shadowOf(pick).getResultCode(), shadowOf(pick).getResultIntent());
		assertEquals("13800000002", ((TextView) f.findViewById(R.id.et_phone)).getText().toString());
		f.findViewById(R.id.btn_ok).performClick();
		Dialog d = Host.dialog();
		// The confirmation names the picked contact and number together.
		assertTrue(Host.texts(d).contains("李四(13800000002)"));
		press(d, "确定");
		// After the binding, the info panel replaces the binding panel.
		Host.waitUntil(() -> f.findViewById(R.id.ll_info).isShown());
		assertEquals("13800000002\n李四\n", texts(f, R.id.tv_phone) + texts(f, R.id.tv_name));
		assertFalse(ShadowDialog.getLatestDialog().isShowing()); // the query's progress dialog is gone
		assertEquals("13800000002", server.getAccount(kcid).familyNumber);
		// not open yet: the server's note and the recharge button
		server.getAccount(kcid).familyStatus = 1;
		server.getAccount(kcid).familyMsg = "<b>亲情号</b>即将开通";
		FamilyPhoneActivity f2 = Host.launch(FamilyPhoneActivity.class, null);
		Host.waitUntil(() -> f2.findViewById(R.id.ll_will_begin).isShown());
		// The <b> tags are stripped: tv_msg shows plain text only.
		assertEquals("亲情号即将开通\n", texts(f2, R.id.tv_msg));
		f2.findViewById(R.id.btn_charge).performClick();
		assertEquals(MainTabActivity.class.getName(), shadowOf(f2).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void familyNumberPickerOk() throws Exception {
		login();
		FamilyPhoneActivity f = Host.launch(FamilyPhoneActivity.class, null);
		f.findViewById(R.id.bt_addphone).performClick();
		InviteActivity pick = (InviteActivity) Host.next(f);
		pick.findViewById(R.id.tv_invitecount).performClick(); // nothing picked yet: stays open
		assertFalse(pick.isFinishing());
		// the picker preselects the number it is given: the label stays OK, a new pick replaces it
		ContactsStubProvider.addContact(Host.app(), "王五", "wang wu", "13000000000");
		ContactUtil.getInstance().initContacts(Host.app());
		f.findViewById(R.id.bt_addphone).performClick();
		InviteActivity pick2 = (InviteActivity) Host.next(f);
		TextView ok = (TextView) pick2.findViewById(R.id.tv_invitecount);
		assertEquals("确定", ok.getText().toString());
		ListView lv = (ListView) pick2.findViewById(R.id.all_contact_list);
		// Row 0 is still 李四; picking him clears the preselected row 1, so one number is returned.
		row(lv, 0).performClick();
		assertFalse(((CheckBox) row(lv, 1).findViewById(R.id.cb_contact)).isChecked());
		ok.performClick();
		assertEquals("13800000002", shadowOf(pick2).getResultIntent().getStringExtra("phone"));
	}

	@Test
	public void invalidFamilyNumber() throws Exception {
		login();
		FamilyPhoneActivity f = Host.launch(FamilyPhoneActivity.class, null);
		Host.waitUntil(() -> f.findViewById(R.id.ll_binding).isShown());
		((TextView) f.findViewById(R.id.et_phone)).setText("1380000");
		f.findViewById(R.id.btn_ok).performClick();
		assertEquals("请输入一个正确的手机号码!", ShadowToast.getTextOfLatestToast());
		assertNull(ShadowDialog.getLatestDialog());
		// a valid number the server no longer takes: its reason, the panel stays
		server.getAccount(kcid).familyStatus = 5;
		((TextView) f.findViewById(R.id.et_phone)).setText("13800000001");
		f.findViewById(R.id.btn_ok).performClick();
		press(Host.dialog(), "确定");
		assertTrue(Host.texts(Host.dialog()).contains("当前不能绑定亲情号"));
		assertTrue(f.findViewById(R.id.ll_binding).isShown());
		assertEquals("", server.getAccount(kcid).familyNumber);
	}

	@Test
	public void help() {
		HelpActivity h = Host.launch(HelpActivity.class, null);
		int[] answers = { R.id.tvfree1, R.id.tvfree2, R.id.tvfree3, R.id.tvfree4 };
		// Opening another answer closes the one shown, so after free2 then free1 only the first
		// answer is visible.
		h.findViewById(R.id.free2).performClick();
		h.findViewById(R.id.free1).performClick();
		for (int i = 0; i < 4; i++)
			assertEquals(i == 0, h.findViewById(answers[i]).isShown());
		// A second click on the same question hides its answer again.
		h.findViewById(R.id.free1).performClick();
		assertFalse(h.findViewById(R.id.tvfree1).isShown());
		// HelpChildActivity shows the text of the string resource whose id comes in the "resid"
		// extra.
		HelpChildActivity c = Host.launch(HelpChildActivity.class,
				new Intent(Host.app(), HelpChildActivity.class).putExtra("resid", R.string.share_title));
		assertEquals("分享", ((TextView) c.findViewById(R.id.tvContent)).getText().toString());
	}
}
