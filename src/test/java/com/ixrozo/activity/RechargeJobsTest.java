/*
 * Drives the app's recharge flows under Robolectric against the BackendServer that Host.up starts.
 * Each test logs an account in and opens the recharge tab of MainTabActivity, or reaches it from
 * the VIP screen. It then clicks through to RechargeWayActivity or RechargeCardActivity and checks
 * dialogs, toasts, started services and the balance the server keeps. The helpers follow one
 * pattern: click, run the main looper with Host.idle or Host.waitUntil, then build the started
 * screen with Host.next. Shared state lives in the UserData singleton and the server, so setUp
 * resets both and normalMode restores the payment mode after every test.
 */
package com.ixrozo.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixrozo.R;
import com.ixrozo.core.ChargeHelper;
import com.ixrozo.core.NetTools;
import com.ixrozo.data.UserData;
import com.ixrozo.host.Host;
import com.ixrozo.stub.UnionPayStubActivity;
import com.ixrozo.stub.server.BackendServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Issue 7: the recharge tab, paying through RechargeWayActivity, the card top-up screen, VIP. */
@RunWith(RobolectricTestRunner.class)
public class RechargeJobsTest {
	/**
	 * Backend that the app's requests reach; Host.up resets it before every test, so goods, cards
	 * and accounts never carry over between tests.
	 */
	private BackendServer server;
	/**
	 * Account id the server created for the logged-in phone; tests read that account's balance on
	 * the server by this id.
	 */
	private String kcid;

	@Before
	public void setUp() {
		server = Host.up();
		// Login must follow Host.up, because loggedIn creates the account on the server that up
		// has just reset.
		kcid = Host.loggedIn(server, "13900000007", "123456");
		// UserData is a singleton that outlives each test. Clearing balance means a later wait for
		// a value such as "100.00" can pass only once the app has fetched it anew.
		UserData.getInstance().isSplash = true;
		UserData.getInstance().balance = null;
	}

	@After
	public void normalMode() {
		// cardModeTopUpRefreshesBalance switches paymentMode on the shared singleton, so the app's
		// configured mode string is put back after every test.
		UserData.getInstance().paymentMode = Host.app().getString(R.string.payment_mode);
	}

	/**
	 * A wrong id fails the test, with a NullPointerException if root lacks the view or a
	 * ClassCastException if the view is not a TextView.
	 */
	private static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	private static MainTabActivity tab(int button) {
		MainTabActivity main = Host.launch(MainTabActivity.class, null);
		// Clicks a tab button on a freshly launched MainTabActivity; the idle lets the tab host
		// start that tab's activity before callers ask LocalActivityManager for it.
		main.findViewById(button).performClick();
		Host.idle();
		return main;
	}

	private static String shown(Dialog d) {
		String t = Host.texts(d);
		// Texts are read before the dismiss, so a later Host.dialog call waits for a new dialog
		// instead of accepting this one again.
		d.dismiss();
		return t;
	}

	private static int icon(View row) {
		// Compares the resource id Robolectric recorded when the drawable was created, not its
		// pixels, so each row is checked for which drawable was set.
		return shadowOf(((ImageView) row.findViewById(R.id.iv_type)).getDrawable()).getCreatedFromResId();
	}

	private static void type(Activity a, int id, String text) {
		((EditText) a.findViewById(id)).setText(text);
	}

	/** The service start that makes WjtService watch for a payment's news, or null. */
	private static Intent noticeMode() {
		// Each call consumes the started-service intents it reads, so any before the match are
		// lost. A null result means no notice-mode start was queued.
		for (Intent i; (i = shadowOf(Host.app()).getNextStartedService()) != null;)
			if ("cn.wjt.notice.mode".equals(i.getAction()))
				return i;
		return null;
	}

	/** The recharge tab of the main screen, its header item tapped: the payment screen for it. */
	private RechargeWayActivity payScreen() throws Exception {
		MainTabActivity main = tab(R.id.button3);
		// RechargeActivity runs inside the tab through LocalActivityManager. Host.next falls back
		// to the application's queue if main recorded no start.
		RechargeActivity r = (RechargeActivity) main.getLocalActivityManager().getCurrentActivity();
		r.findViewById(R.id.rlyt_hotmeal).performClick();
		return (RechargeWayActivity) Host.next(main);
	}

	@Test
	public void rechargeTabShowsBundledThenServerGoods() throws Exception {
		// The server's goods are replaced by two: the HOT one is expected in the header row and
		// the other as the only list row.
		server.clearGoods();
		server.addGoods("充值60元", "送10元", 60, "送10元话费", 1, "HOT");
		server.addGoods("充值20元", "", 20, "", 1, "");
		MainTabActivity main = Host.launch(MainTabActivity.class, null);
		RechargeActivity r;
		ViewGroup rows;
		View hot;
		// Only bundled content may be asserted inside this block: the header shows 充值100元 and the
		// list has three rows before any server reply is applied.
		synchronized (server) { // the stand-in holds its answers: the bundled list shows first
			main.findViewById(R.id.button3).performClick();
			Host.idle();
			r = (RechargeActivity) main.getLocalActivityManager().getCurrentActivity();
			rows = (ViewGroup) r.findViewById(R.id.ll_charge_list);
			hot = r.findViewById(R.id.rlyt_hotmeal);
			assertEquals("充值100元", text(hot, R.id.tv_name));
			assertEquals(R.drawable.sl_hot, icon(hot));
			assertEquals(3, rows.getChildCount());
			assertEquals("50", text(rows.getChildAt(1), R.id.tv_money));
			assertEquals(R.drawable.sl_tehui, icon(rows.getChildAt(1)));
		}
		// Three rows become one because the header takes the first server good and the list holds
		// the rest; the row count changing marks the reply as applied.
		Host.waitUntil(() -> rows.getChildCount() == 1);
		assertEquals("60", text(hot, R.id.tv_money));
		assertEquals(R.drawable.sl_hot, icon(hot)); // "HOT": any case
		assertEquals("充值20元", text(rows.getChildAt(0), R.id.tv_name));
		// The cached list is tagged with the sequence getGoods returns now, and chargeJson keeps
		// the goods themselves for the next visit.
		int seq = NetTools.getInstance().requestAction("getGoods").getInt("showSeq");
		assertEquals(seq, r.getChargePreferences().getInt("showSeq", 0));
		assertTrue(r.getChargePreferences().getString("chargeJson", "").contains("充值20元"));
		// A new RechargeActivity opened while the lock is held can show 60 only from the
		// chargeJson cache written above.
		synchronized (server) { // the next visit starts from the cached list
			View again = Host.launch(RechargeActivity.class, null).findViewById(R.id.rlyt_hotmeal);
			assertEquals("60", text(again, R.id.tv_money));
		}
		Host.waitUntil(() -> r.findViewById(R.id.adsView).getVisibility() == View.VISIBLE);
		// Two seconds of looper time let delayed posts run before the footer text is looked for.
		Host.idleFor(2000);
		Host.waitUntil(() -> Host.texts(r).contains("充值到账后可在用户中心查看余额"));

		r.findViewById(R.id.tv_helper).performClick();
		Intent help = shadowOf((Activity) main).getNextStartedActivity();
		assertEquals(WebViewActivity.class.getName(), help.getComponent().getClassName());
		assertEquals("file:///android_asset/help.html", help.getStringExtra("url"));
		// Opening the asset proves help.html is packaged, since the intent only names its URL; a
		// missing asset throws IOException and fails the test.
		Host.app().getAssets().open("help.html").close();

		rows.getChildAt(0).performClick();
		RechargeWayActivity w = (RechargeWayActivity) Host.next(main);
		// Texts come in layout order, so this prefix pins the first labels of the screen and the
		// chosen good's name from the tapped row.
		assertTrue(Host.texts(w).startsWith("返回\n充值\n您选择的套餐\n充值20元\n"));
		for (int id : new int[] { R.id.recharge_zfb, R.id.recharge_union, R.id.recharge_yd, R.id.recharge_lt, R.id.recharge_dlcard })
			assertEquals(View.VISIBLE, w.findViewById(id).getVisibility());
	}

	@Test
	public void operatorCardPaysThroughTheStandIn() throws Exception {
		// The card has a 17-digit number and an 18-digit password worth 100. The same pair is
		// typed below, so the server is expected to credit the account.
		server.registerCard("12345678901234567", "123456789012345678", 100);
		RechargeWayActivity w = payScreen();
		w.findViewById(R.id.recharge_yd).performClick();
		type(w, R.id.CardIdEditText, "12345678901234567");
		type(w, R.id.CardPwdEditText, "123456789012345678");
		w.findViewById(R.id.PayButton).performClick();
		assertEquals("提示\n已提交，充值卡到账会有延迟，请稍后查看用户中心。\n知道了\n", shown(Host.dialog()));
		// The credit has already happened by the time the dialog shows, because Host.dialog waits
		// past the progress dialog for the answer.
		assertEquals("100.00", server.getAccount(kcid).basicbalance());
		assertEquals(1, noticeMode().getIntExtra("mode", 0)); // news polled every 2 min for the credit
		// updateBalance asks the server again; balance was cleared in setUp, so the wait ends only
		// when the fetched 100.00 arrives.
		w.getApp().updateBalance();
		Host.waitUntil(() -> "100.00".equals(UserData.getInstance().balance));
	}

	@Test
	public void cardModeTopUpRefreshesBalance() throws Exception {
		// Card mode puts bt_card_charge on the recharge tab; normalMode restores the mode after
		// the test.
		UserData.getInstance().paymentMode = UserData.PAYMENT_MODE_CARD;
		// No card number: this top-up sends only the password 87654321, worth 50.
		server.registerCard(null, "87654321", 50);
		MainTabActivity main = tab(R.id.button3);
		Activity r = main.getLocalActivityManager().getCurrentActivity();
		r.findViewById(R.id.bt_card_charge).performClick();
		RechargeCardActivity c = (RechargeCardActivity) Host.next(main);
		type(c, R.id.CardPwdEditText, "87654321");
		c.findViewById(R.id.PayButton).performClick();
		assertTrue(shown(Host.dialog()).contains("充值成功，50元已到账"));
		Host.waitUntil(() -> "50.00".equals(UserData.getInstance().balance));
	}

	@Test
	public void vipLeadsToRechargeTab() throws Exception {
		// button5 opens the tab holding btn_vip. The VIP screen's own btn_vip is expected to
		// finish it and start MainTabActivity again.
		MainTabActivity main = tab(R.id.button5);
		main.getLocalActivityManager().getCurrentActivity().findViewById(R.id.btn_vip).performClick();
		VipActivity v = (VipActivity) Host.next(main);
		Host.waitUntil(() -> v.findViewById(R.id.adsView).getVisibility() == View.VISIBLE);
		v.findViewById(R.id.btn_vip).performClick();
		Host.idle();
		assertTrue(v.isFinishing());
		assertEquals(MainTabActivity.class.getName(), shadowOf(v).getNextStartedActivity().getComponent().getClassName());
		// The started intent is not built into a new activity; the existing main is expected to
		// have switched its current tab to RechargeActivity.
		assertTrue(main.getLocalActivityManager().getCurrentActivity() instanceof RechargeActivity);
	}

	@Test
	public void wrongCardLengthsSendNothing() throws Exception {
		RechargeWayActivity w = payScreen();
		// Expected prompts are read from the app's string resources, so the test keeps passing if
		// their wording changes.
		String num = Host.app().getString(R.string.rcwaynumpro), pwd = Host.app().getString(R.string.rcwaypwdpro);
		w.findViewById(R.id.recharge_yd).performClick();
		// A 16-digit number for recharge_yd is one short of the 17 that passed in
		// operatorCardPaysThroughTheStandIn, so it gives the number prompt.
		type(w, R.id.CardIdEditText, "1234567890123456");
		type(w, R.id.CardPwdEditText, "123456789012345678");
		w.findViewById(R.id.PayButton).performClick();
		assertEquals(num, ShadowToast.getTextOfLatestToast());
		// Back leaves this card form, so the next method button can be clicked.
		w.onBackPressed();
		w.findViewById(R.id.recharge_lt).performClick();
		// recharge_lt accepts a 15-digit number, as unknownCardIsNotPaid shows, but an 18-digit
		// password gives the password prompt there.
		type(w, R.id.CardIdEditText, "123456789012345");
		type(w, R.id.CardPwdEditText, "123456789012345678");
		w.findViewById(R.id.PayButton).performClick();
		assertEquals(pwd, ShadowToast.getTextOfLatestToast());
		w.onBackPressed();
		w.findViewById(R.id.recharge_dlcard).performClick();
		// recharge_dlcard is filled through the password field only; seven characters give the
		// number prompt, not the password one.
		type(w, R.id.CardPwdEditText, "1234567");
		w.findViewById(R.id.PayButton).performClick();
		assertEquals(num, ShadowToast.getTextOfLatestToast());
		assertEquals(null, ShadowDialog.getLatestDialog()); // no progress: nothing was sent
	}

	@Test
	public void unknownCardIsNotPaid() throws Exception {
		// The registered password ends in 9 and the typed one in 0. The lengths pass the checks,
		// but the server finds no such card and credits nothing.
		server.registerCard("123456789012345", "1234567890123456789", 30);
		RechargeWayActivity w = payScreen();
		w.findViewById(R.id.recharge_lt).performClick();
		type(w, R.id.CardIdEditText, "123456789012345");
		type(w, R.id.CardPwdEditText, "1234567890123456780");
		w.findViewById(R.id.PayButton).performClick();
		assertEquals("提示\n\n充值失败！\n\n确定\n", shown(Host.dialog()));
		assertEquals("0.00", server.getAccount(kcid).basicbalance());
	}

	@Test
	public void billingServicesAnswerUnpaidOrCancelled() throws Exception {
		RechargeWayActivity w = payScreen();
		// The zfb path is expected to end in a failure dialog without starting any outside
		// activity.
		w.findViewById(R.id.recharge_zfb).performClick();
		assertTrue(shown(Host.dialog()).contains("充值失败！"));
		w.findViewById(R.id.recharge_union).performClick();
		// UnionPay goes out as an activity started for a result with request code 10. Resolving it
		// through the package manager shows UnionPayStubActivity handles that action on this
		// device.
		ShadowActivity.IntentForResult pay = shadowOf(w).getNextStartedActivityForResult();
		assertEquals(ChargeHelper.UNIONPAY_ACTION, pay.intent.getAction());
		assertEquals(10, pay.requestCode);
		assertEquals(UnionPayStubActivity.class.getName(),
				Host.app().getPackageManager().resolveActivity(pay.intent, 0).activityInfo.name);
		// Runs the plugin on a copy of the intent, then hands its result code and data back to w,
		// as Android does when the plugin finishes.
		ActivityController<UnionPayStubActivity> plugin = Robolectric.buildActivity(UnionPayStubActivity.class, new Intent(pay.intent)).setup();
		shadowOf(w).receiveResult(pay.intent, shadowOf(plugin.get()).getResultCode(), shadowOf(plugin.get()).getResultIntent());
		assertTrue(shown(Host.dialog()).contains("支付失败！"));
		w.findViewById(R.id.recharge_union).performClick();
		pay = shadowOf(w).getNextStartedActivityForResult();
		// An OK result whose pay_result is cancel must still give the cancel message, so the
		// result code alone does not decide payment.
		shadowOf(w).receiveResult(pay.intent, Activity.RESULT_OK, new Intent().putExtra("pay_result", "cancel"));
		assertTrue(shown(Host.dialog()).contains("用户取消了支付"));
		assertEquals("0.00", server.getAccount(kcid).basicbalance());
		// No notice-mode service start means neither union attempt was treated as a payment to
		// watch.
		assertEquals(null, noticeMode());
	}
}
