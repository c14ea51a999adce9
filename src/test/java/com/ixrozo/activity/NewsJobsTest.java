/*
 * Robolectric tests for the background news service and what it feeds: stored messages,
 * notifications, queued pop dialogs, the news tab, the message screens, upgrade downloads and ads.
 * setUp starts the stub server, logs in and sets isSplash on the shared UserData. runService
 * starts WjtService with an action intent and waits until the account's "msgid" preference reaches
 * a given server message id, so the poll has gone past that item before anything is checked. The
 * tests then read MessageHelper, the shadow notification and download managers and the rendered
 * screens, and helpers ago and contents build relative dates and order-free content lists.
 */
package com.ixrozo.activity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DownloadManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.StateListDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ViewFlipper;

import com.ixrozo.R;
import com.ixrozo.data.MessageData;
import com.ixrozo.data.UserData;
import com.ixrozo.helper.MessageHelper;
import com.ixrozo.host.Host;
import com.ixrozo.service.WjtService;
import com.ixrozo.stub.server.BackendServer;
import com.ixrozo.stub.server.BackendState;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

/** Issue 8: news service, news tab, message dialogs, upgrade and ads. */
@RunWith(RobolectricTestRunner.class)
public class NewsJobsTest {
	private static final String PHONE = "13800000001";
	private BackendServer server;
	private String kcid;

	@Before
	public void setUp() {
		server = Host.up();
		kcid = Host.loggedIn(server, PHONE, "123456");
		// Set on the shared UserData singleton before any screen or service runs.
		UserData.getInstance().isSplash = true;
	}

	private void runService(Intent command, int msgId) {
		// create then startCommand(0, 1) runs the service's onStartCommand with the given intent
		// and start id 1.
		Robolectric.buildService(WjtService.class, command).create().startCommand(0, 1);
		// The service stores the last handled message id under "msgid"; passing the id of the last
		// expected item ends the wait once that item has been processed.
		Host.waitUntil(() -> msgid() == msgId);
		Host.idle();
	}

	private int msgid() {
		// Per-account preferences named DEFAULTS plus "." plus kcid; 0 when nothing is stored yet.
		return Host.app().getSharedPreferences(Host.DEFAULTS + "." + kcid, Context.MODE_PRIVATE).getInt("msgid", 0);
	}

	/**
	 * Scans the news tab's rows for the first whose text contains the category and fails with an
	 * AssertionError when none does.
	 */
	private static View row(Activity a, String category) {
		ViewGroup rows = a.findViewById(R.id.llyt_news);
		for (int i = 0; i < rows.getChildCount(); i++)
			if (Host.texts(rows.getChildAt(i)).contains(category))
				return rows.getChildAt(i);
		throw new AssertionError("no row " + category);
	}

	/**
	 * Looks up the request by the id DownloadUtil recorded, to read the address it downloads.
	 */
	private static org.robolectric.shadows.ShadowDownloadManager.ShadowRequest download() {
		DownloadManager dm = Host.app().getSystemService(DownloadManager.class);
		return shadowOf(shadowOf(dm).getRequest(com.ixrozo.utils.DownloadUtil.getInstance().getDownloadId(Host.app())));
	}

	@Test
	public void serviceAtLoginStoresNotifiesQueuesAndOffersUpgrade() throws Exception {
		// Version code 2 is above the installed code, so the service queues an upgrade offer.
		server.setUpgrade("2.0", 2, "更快更稳", server.baseUrl() + "apk/app.apk", false);
		server.addNews(null, "优惠活动", "center", "充值送话费", "充100送20", "RechargeActivity");
		BackendState.News push = server.addNews(kcid, "系统通知", "push", "推送标题", "推送内容", "VipActivity");
		// The login action with first=1 and a msg queues a welcome dialog holding that text.
		runService(new Intent("cn.wjt.login").putExtra("first", "1").putExtra("msg", "欢迎使用"), push.msgId);
		// welcome and upgrade offer queued, each followed by its broadcast
		Host.waitUntil(() -> shadowOf(Host.app()).getBroadcastIntents().stream()
				.filter(i -> "cn.wjt.notice.pop".equals(i.getAction())).count() == 2);

		// Only the center item was stored under its category, with its content.
		List<MessageData> center = MessageHelper.getInstance().queryWithLimit(kcid, "优惠活动", 10);
		assertEquals(1, center.size());
		assertEquals("充100送20", center.get(0).getContent());
		// Processing the poll leaves a "key" value in the account's preferences.
		assertNotNull(Host.app().getSharedPreferences(Host.DEFAULTS + "." + kcid, 0).getString("key", null));
		// Each item's banner is saved as a file named news_ plus its newsId.
		assertTrue(Host.app().getFileStreamPath("news_" + push.newsId).exists());

		// Push items raise a notification whose id is the item's newsId.
		Notification n = shadowOf(Host.app().getSystemService(NotificationManager.class)).getNotification(push.newsId);
		assertEquals("推送标题", shadowOf(n).getContentTitle().toString());
		Intent open = shadowOf(n.contentIntent).getSavedIntent();
		assertEquals(FreeDetailActivity.class.getName(), open.getComponent().getClassName());
		// The pending intent is replayed to check the detail screen it opens and its action
		// button.
		Activity detail = Robolectric.buildActivity(FreeDetailActivity.class, open).setup().get();
		String t = Host.texts(detail);
		assertTrue(t, t.contains("推送标题") && t.contains("推送内容") && t.contains("查看详情"));
		detail.findViewById(R.id.bt_action).performClick();
		assertEquals(VipActivity.class.getName(), shadowOf(detail).getNextStartedActivity().getComponent().getClassName());

		Activity main = Robolectric.buildActivity(Activity.class).setup().get();
		// showDialog shows the next queued dialog: the upgrade offer first, then, on the second
		// call, the welcome.
		MessageHelper.getInstance().showDialog(main);
		Dialog d = Host.dialog();
		assertTrue(Host.texts(d), Host.texts(d).contains("更新提示") && Host.texts(d).contains("马上更新"));
		d.findViewById(R.id.btn_ok).performClick();
		// Confirming the upgrade enqueues a download of the offered apk address.
		assertEquals(server.baseUrl() + "apk/app.apk", download().getUri().toString());
		MessageHelper.getInstance().showDialog(main);
		d = Host.dialog();
		assertTrue(Host.texts(d), Host.texts(d).contains("注册成功") && Host.texts(d).contains("欢迎使用"));
	}

	@Test
	public void newsTabListsCategoriesAndMessageScreenReadsDeletesAndActs() throws Exception {
		server.addNews(kcid, "优惠活动", "center", "充值送话费", "充100送20", "FreeActionActivity");
		BackendState.News n = null;
		for (int i = 0; i < 21; i++) {
			n = server.addNews(kcid, "系统通知", "center", "通知" + i, "内容" + i, i == 20 ? "UpdateActivity" : i == 19 ? "NewsActivity|去看看" : "");
			// ago(21 - i) dates item 0 twenty-one minutes back and item 20 one minute back, so
			// 通知20 is newest and listed first; item 19's action gives a target and a button label
			// after the bar.
			n.date = ago(21 - i);
		}
		BackendState.News last = n;
		runService(new Intent("cn.wjt.notice.query"), last.msgId);
		Host.waitUntil(() -> Host.app().getFileStreamPath("news_" + last.newsId).exists()); // banners come in order
		EarnActivity earn = Host.launch(EarnActivity.class, null);
		Host.waitUntil(() -> earn.findViewById(R.id.adsView).getVisibility() == View.VISIBLE);
		// Two categories, two rows.
		assertEquals(2, ((ViewGroup) earn.findViewById(R.id.llyt_news)).getChildCount());
		assertTrue(Host.texts(row(earn, "优惠活动")).contains("充100送20"));
		// The message count is visible on 系统通知, whose items are still unread.
		assertEquals(View.VISIBLE, row(earn, "系统通知").findViewById(R.id.tv_message_count).getVisibility());
		// The category icon is a StateListDrawable, a drawable that changes with the view's state.
		assertTrue(((ImageView) row(earn, "优惠活动").findViewById(R.id.iv_icon)).getDrawable() instanceof StateListDrawable);

		row(earn, "系统通知").performClick();
		MessageActivity msgs = (MessageActivity) Host.next(earn);
		Host.idle();
		ListView lv = msgs.findViewById(R.id.lv_list);
		// The first page holds 20 of the 21 notices; btn_more loads the rest.
		assertEquals(20, lv.getAdapter().getCount());
		assertEquals(View.GONE, row(earn, "系统通知").findViewById(R.id.tv_message_count).getVisibility()); // read, tab refreshed
		msgs.findViewById(R.id.btn_more).performClick();
		assertEquals(21, lv.getAdapter().getCount());
		// A long press returns true and asks to delete; confirming removes the row from the list
		// and the store.
		assertTrue(lv.getOnItemLongClickListener().onItemLongClick(lv, null, 2, 2));
		Dialog d = Host.dialog();
		assertTrue(Host.texts(d), Host.texts(d).contains("是否删除此条消息"));
		d.findViewById(R.id.btn_ok).performClick();
		assertEquals(20, lv.getAdapter().getCount());
		assertEquals(20, MessageHelper.getInstance().queryCount(kcid, "系统通知"));
		lv.performItemClick(null, 0, 0); // 通知20, action UpdateActivity: the upgrade check
		d = Host.dialog();
		assertTrue(Host.texts(d), Host.texts(d).contains("当前已是最新版本"));
		d.dismiss();
		lv.performItemClick(null, 1, 1); // 通知19, action NewsActivity|去看看
		// The NewsActivity action finishes the message screen before opening the news screen.
		assertTrue(msgs.isFinishing());
		Activity news = Host.next(msgs);
		assertEquals(NewsActivity.class, news.getClass());
		String t = Host.texts(news);
		assertTrue(t, t.contains("系统通知") && t.contains("优惠活动"));

		row(earn, "优惠活动").performClick();
		msgs = (MessageActivity) Host.next(earn);
		lv = msgs.findViewById(R.id.lv_list);
		// Promotion rows show a period joined with " 至 ".
		assertTrue(Host.texts(lv).contains(" 至 "));
		lv.performItemClick(null, 0, 0);
		Activity detail = Host.next(msgs);
		assertNotNull(((ImageView) detail.findViewById(R.id.iv_msg)).getDrawable());
		detail.findViewById(R.id.bt_action).performClick();
		Activity action = Host.next(detail);
		// FreeActionActivity shows its empty text here, and its recharge button goes to the main
		// tabs.
		assertTrue(Host.texts(action).contains("暂无优惠信息"));
		action.findViewById(R.id.btn_recharge).performClick();
		assertEquals(MainTabActivity.class.getName(), shadowOf(action).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void popMessagesShowOneAtATimeOnTheMainScreen() throws Exception {
		Activity main = Host.launch(MainTabActivity.class, null);
		BackendState.News older = server.addNews(kcid, "系统通知", "pop", "旧弹框", "旧内容", "VipActivity");
		BackendState.News newer = server.addNews(kcid, "系统通知", "pop", "新弹框", "新内容", "");
		// ago(-1) dates the newer pop one minute ahead, so it is shown first.
		newer.date = ago(-1);
		runService(new Intent("cn.wjt.notice.query"), newer.msgId);
		Dialog d = Host.dialog();
		assertTrue(Host.texts(d), Host.texts(d).contains("新弹框") && Host.texts(d).contains("新内容"));
		// A pop with no action hides its action button; dismissing it brings up the next queued
		// pop.
		assertEquals(View.GONE, d.findViewById(R.id.btn_ok).getVisibility());
		d.findViewById(R.id.btn_cancel).performClick(); // 知道了
		Dialog d2 = Host.dialog();
		assertNotSame(d, d2);
		assertTrue(Host.texts(d2), Host.texts(d2).contains("旧弹框") && Host.texts(d2).contains("知道了"));
		d2.findViewById(R.id.btn_ok).performClick(); // the action button
		assertEquals(VipActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
		// Both pops were marked read and the queue is empty.
		assertEquals(0, MessageHelper.getInstance().queryUnreadCount(kcid, "pop"));
		assertFalse(MessageHelper.getInstance().canShowDialog());
	}

	@Test
	public void settingsUpgradeDownloadsAndOffersInstall() throws Exception {
		server.setUpgrade("2.0", 2, "更快更稳", server.baseUrl() + "apk/app-2.0.apk", false);
		Activity main = Host.launch(MainTabActivity.class, null);
		Activity set = Host.launch(SettingActivity.class, null);
		set.findViewById(R.id.setuprage).performClick();
		Dialog d = Host.dialog();
		assertTrue(Host.texts(d), Host.texts(d).contains("发现新版本 2.0") && Host.texts(d).contains("更快更稳"));
		((AlertDialog) d).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Host.idle();
		assertEquals(server.baseUrl() + "apk/app-2.0.apk", download().getUri().toString());

		long id = com.ixrozo.utils.DownloadUtil.getInstance().getDownloadId(Host.app());
		// A completion broadcast carrying the stored id makes the app open a screen over the main
		// screen with the action com.ixrozo.downloaded.
		Host.app().sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
		Host.idle();
		Activity done = Host.next(main);
		assertEquals("com.ixrozo.downloaded", done.getIntent().getAction());
		assertTrue(Host.texts(done), Host.texts(done).contains("app-2.0.apk已下载完成"));
		done.findViewById(R.id.btnOk).performClick();
		// Its OK button starts ACTION_VIEW for the package archive and finishes the screen.
		Intent install = shadowOf(Host.app()).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals("application/vnd.android.package-archive", install.getType());
		assertTrue(done.isFinishing());
	}

	@Test
	public void alreadyLatestUpgradeShowsReason() throws Exception {
		Activity set = Host.launch(SettingActivity.class, null);
		set.findViewById(R.id.setuprage).performClick(); // server: same version, result 1 + reason
		Dialog d = Host.dialog();
		assertTrue(Host.texts(d), Host.texts(d).contains("当前已是最新版本"));
		d.dismiss();
		server.setUpgrade("0.9", 0, "", "", false); // another version, but not a higher code
		set.findViewById(R.id.setuprage).performClick();
		d = Host.dialog();
		assertTrue(Host.texts(d), Host.texts(d).contains("已是最新版本 1.0"));
		// Neither check enqueued a download.
		assertEquals(0, shadowOf(Host.app().getSystemService(DownloadManager.class)).getRequestCount());
	}

	@Test
	public void adsShowCachedImagesAndTextsAndGoWhereTheyPoint() throws Exception {
		server.addAd("VipActivity", "VipActivity", "", "http://127.0.0.1:20111/vip", "ffcc00");
		Activity vip = Host.launch(VipActivity.class, null);
		Host.waitUntil(() -> vip.findViewById(R.id.adsView).getVisibility() == View.VISIBLE);
		ViewFlipper vf = vip.findViewById(R.id.vffree);
		// Two flipper children, with the default ad image gone; the second child opens the ad's
		// address.
		assertEquals(2, vf.getChildCount());
		assertEquals(View.GONE, vip.findViewById(R.id.iv_ads_default).getVisibility());
		vf.getChildAt(1).performClick();
		Intent web = shadowOf(vip).getNextStartedActivity();
		assertEquals("http://127.0.0.1:20111/vip", web.getDataString());

		// another screen shows the stored ads at once
		Activity again = Robolectric.buildActivity(VipActivity.class).setup().get();
		Host.idle();
		assertEquals(2, ((ViewFlipper) again.findViewById(R.id.vffree)).getChildCount());

		server.addAd("RechargeWord", "RechargeWord", "充值送VIP", "VipActivity", "999999");
		Activity recharge = Host.launch(RechargeActivity.class, null);
		// The looper clock is moved on 2100 ms before waiting for the text ad to appear.
		Host.idleFor(2100);
		Host.waitUntil(() -> Host.texts(recharge).contains("充值送VIP"));
		ViewGroup words = recharge.findViewById(R.id.llyt_ads_text_view);
		// Two text ads are shown; the second opens VipActivity.
		assertEquals(2, words.getChildCount());
		words.getChildAt(1).performClick();
		assertEquals(VipActivity.class.getName(), shadowOf(recharge).getNextStartedActivity().getComponent().getClassName());

		UserData.getInstance().isLogin = false; // logged out: the register screen asks as user 10000
		UserData.getInstance().kcid = null;
		UserData.getInstance().password = null;
		Activity reg = Host.launch(RegisterActivity.class, null);
		// The register screen still shows ads with no one logged in.
		Host.waitUntil(() -> reg.findViewById(R.id.adsView).getVisibility() == View.VISIBLE);
	}

	@Test
	public void badDateAbortsTheRestOfThePollAndOldPopsStayQuiet() throws Exception {
		BackendState.News old = server.addNews(kcid, "系统通知", "pop", "昨天的弹框", "旧", "");
		// 1441 minutes old, more than a day: the pop is stored but never queued for display.
		old.date = ago(24 * 60 + 1);
		server.addNews(kcid, "系统通知", "center", "好的一条", "内容一", "");
		BackendState.News bad = server.addNews(kcid, "系统通知", "center", "坏日期", "内容二", "");
		// An unparseable date ends the poll at this item, so "后一条" is not stored and msgid stops
		// at the bad one.
		bad.date = "明天下午";
		BackendState.News after = server.addNews(kcid, "系统通知", "center", "后一条", "内容三", "");
		runService(new Intent("cn.wjt.notice.query"), bad.msgId);
		// contents sorts the texts, so this order is not message time order.
		assertEquals("[内容一, 旧]", contents("系统通知"));
		assertFalse(MessageHelper.getInstance().canShowDialog());
		runService(new Intent("cn.wjt.notice.query"), after.msgId); // the next poll starts after the bad one
		assertEquals("[内容一, 内容三, 旧]", contents("系统通知"));
	}

	@Test
	public void repeatedNewsItemReplacesItsRowAndNotification() throws Exception {
		BackendState.News first = server.addNews(kcid, "系统通知", "push", "活动", "第一版", "");
		// A fixed newsId lets the second item reuse it; the center version replaces the stored
		// push row and its notification is cancelled.
		first.newsId = 500;
		runService(new Intent("cn.wjt.notice.query"), first.msgId);
		NotificationManager nm = Host.app().getSystemService(NotificationManager.class);
		assertNotNull(shadowOf(nm).getNotification(first.newsId));
		BackendState.News again = server.addNews(kcid, "系统通知", "center", "活动", "第二版", "");
		again.newsId = first.newsId;
		runService(new Intent("cn.wjt.notice.query"), again.msgId);
		assertEquals("[第二版]", contents("系统通知"));
		assertNull(shadowOf(nm).getNotification(first.newsId));
	}

	@Test
	public void messageCenterListsOnlyCenterMessages() throws Exception {
		server.addNews(kcid, "系统通知", "center", "中心", "中心内容", "");
		server.addNews(kcid, "系统通知", "push", "推送", "推送内容", "");
		BackendState.News last = server.addNews(kcid, "推送活动", "push", "活动", "活动内容", "");
		runService(new Intent("cn.wjt.notice.query"), last.msgId);
		EarnActivity earn = Host.launch(EarnActivity.class, null);
		// Only the category with a center item gets a row; push-only categories stay off the tab.
		assertEquals(1, ((ViewGroup) earn.findViewById(R.id.llyt_news)).getChildCount());
		row(earn, "系统通知").performClick();
		MessageActivity msgs = (MessageActivity) Host.next(earn);
		Host.idle();
		ListView lv = msgs.findViewById(R.id.lv_list);
		assertEquals(1, lv.getAdapter().getCount());
		assertTrue(Host.texts(lv).contains("中心内容"));
	}

	@Test
	public void storedUpdateMessageDownloadsFromItsAddress() throws Exception {
		// A pop message with the upgrade action is stored directly, with the apk address as its
		// data.
		MessageData md = new MessageData();
		md.setAccount(kcid);
		md.setCategory("系统通知");
		md.setType("pop");
		md.setState("0");
		md.setTime(System.currentTimeMillis());
		md.setTitle("更新提示");
		md.setContent("新版本");
		md.setAction("UpdateActivity");
		md.setData(server.baseUrl() + "apk/app.apk");
		MessageHelper.getInstance().insert(md);
		// addToDialog queues the account's unread pops, so the main screen shows this one on
		// launch.
		MessageHelper.getInstance().addToDialog(kcid);
		Host.launch(MainTabActivity.class, null);
		Dialog d = Host.dialog();
		assertTrue(Host.texts(d), Host.texts(d).contains("新版本"));
		// OK downloads from the message's own data address.
		d.findViewById(R.id.btn_ok).performClick();
		assertEquals(server.baseUrl() + "apk/app.apk", download().getUri().toString());
	}

	@Test
	public void messageAndNoticeScreensShowWhatTheirIntentAsks() throws Exception {
		server.addNews(kcid, "系统通知", "center", "通知一", "内容一", "");
		BackendState.News last = server.addNews(kcid, "系统通知", "center", "通知二", "内容二", "");
		runService(new Intent("cn.wjt.notice.query"), last.msgId);
		Intent open = new Intent(Host.app(), MessageActivity.class).putExtra("category", "系统通知");
		// The first row returned is used as notifyId; with it the screen lists that single
		// message.
		int rowId = MessageHelper.getInstance().queryWithLimit(kcid, "系统通知", 10).get(0).getROWID();
		org.robolectric.android.controller.ActivityController<MessageActivity> c = Robolectric
				.buildActivity(MessageActivity.class, new Intent(open).putExtra("notifyId", rowId)).setup();
		ListView lv = c.get().findViewById(R.id.lv_list);
		assertEquals(1, lv.getAdapter().getCount());
		// A new intent without notifyId makes the same screen list the whole category.
		c.newIntent(open); // reopened for the category: its whole list
		assertEquals(2, lv.getAdapter().getCount());

		Activity notice = Host.launch(NoticeActivity.class, new Intent(Host.app(), NoticeActivity.class)
				.putExtra("title", "公告").putExtra("content", "今晚停机维护"));
		assertTrue(Host.texts(notice).contains("今晚停机维护"));
		assertEquals(View.GONE, notice.findViewById(R.id.btn_recharge).getVisibility()); // no action, no button
	}

	private String contents(String category) {
		// A TreeSet sorts the texts and drops duplicates, so comparisons do not depend on query
		// order; at most 100 rows are read.
		java.util.TreeSet<String> set = new java.util.TreeSet<String>();
		for (MessageData md : MessageHelper.getInstance().queryWithLimit(kcid, category, 100))
			set.add(md.getContent());
		return set.toString();
	}

	private static String ago(int minutes) {
		// minutes * 60000L is long arithmetic, so large spans cannot overflow int; a negative
		// count gives a time in the future, formatted in the default time zone.
		return new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new java.util.Date(System.currentTimeMillis() - minutes * 60000L));
	}
}
