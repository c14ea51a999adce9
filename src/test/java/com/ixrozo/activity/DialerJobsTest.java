/*
 * Drives the app's dialer screens end to end under Robolectric against a stub backend from Host,
 * with call-log rows and contacts put into stub providers before each test. Tests open
 * MainTabActivity through openMain, act by clicks, key presses and broadcasts, then check views,
 * toasts, started intents and the backend's recorded state. Activities the app starts are only
 * queued: started() takes the newest intent and run() turns it into a live activity. setUp resets
 * static flags that tests share (PhoneReceiver.inCallback, AnsweringTelecom.answered) and fills
 * the shared call log and contact cache.
 */
package com.ixrozo.activity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.SystemClock;
import android.provider.CallLog.Calls;
import android.provider.ContactsContract;
import android.telecom.TelecomManager;
import android.telephony.TelephonyManager;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.ixrozo.R;
import com.ixrozo.core.AutoAnswerIntentService;
import com.ixrozo.core.PhoneReceiver;
import com.ixrozo.data.UserData;
import com.ixrozo.helper.MessageHelper;
import com.ixrozo.host.Host;
import com.ixrozo.objects.CallData;
import com.ixrozo.objects.ContactData;
import com.ixrozo.stub.ContactsStubProvider;
import com.ixrozo.stub.server.BackendServer;
import com.ixrozo.stub.server.BackendState;
import com.ixrozo.service.WjtService;
import com.ixrozo.utils.CallLogUtil;
import com.ixrozo.utils.ContactUtil;
import com.ixrozo.utils.Tools;
import com.ixrozo.view.AlphaView;
import com.ixrozo.view.BaseDialog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowTelecomManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowToneGenerator;

/** Issue 5: main screen, keypad, callback calls, call log, contacts, caller-ID display. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = DialerJobsTest.AnsweringTelecom.class, qualifiers = "w360dp-h800dp")
public class DialerJobsTest {
	/** The device answers a ringing call when asked (Robolectric's TelecomManager does nothing). */
	@Implements(TelecomManager.class)
	public static class AnsweringTelecom extends ShadowTelecomManager {
		/**
		 * Counts acceptRingingCall calls; it is static because the shadow instance is not
		 * reachable from the test, so setUp sets it back to 0 before each test.
		 */
		static int answered;

		@Implementation
		protected void acceptRingingCall() {
			answered++;
		}
	}

	/**
	 * Numbers used as contacts and call-log entries: LI and LI_HOME belong to one contact, MISSED
	 * is in no contact and only appears in the call log.
	 */
	private static final String ZHANG = "13911112222", LI = "13901012222", LI_HOME = "02088886666", BOB = "13955556666",
			MISSED = "13977778888";
	/**
	 * Keypad button ids in the order of the string "1234567890", so key() finds a digit's button
	 * by its index in that string.
	 */
	private static final int[] KEYS = { R.id.rlyt_key1, R.id.rlyt_key2, R.id.rlyt_key3, R.id.rlyt_key4, R.id.rlyt_key5,
			R.id.rlyt_key6, R.id.rlyt_key7, R.id.rlyt_key8, R.id.rlyt_key9, R.id.rlyt_key0 };
	private BackendServer server;
	/**
	 * Account id returned by Host.loggedIn; used to look up the account and calls recorded by the
	 * server.
	 */
	private String kcid;
	private ActivityController<MainTabActivity> mc;
	private MainTabActivity main;
	/**
	 * The keypad tab's activity, taken from the tab host's LocalActivityManager rather than built
	 * separately.
	 */
	private KeypadActivity keypad;

	@Before
	public void setUp() {
		// Statics are reset here because they survive from one test to the next and later waits
		// depend on them starting false or zero.
		server = Host.up();
		kcid = Host.loggedIn(server, "13800000001", "123456");
		UserData.getInstance().isSplash = true;
		PhoneReceiver.inCallback = false;
		AnsweringTelecom.answered = 0;
		ContactsStubProvider.addContact(Host.app(), "张三", "zhang 张 san 三", ZHANG);
		ContactsStubProvider.addContact(Host.app(), "李四", "li 李 si 四", LI, LI_HOME);
		ContactsStubProvider.addContact(Host.app(), "Bob", "Bob", BOB);
		// Dates are now minus the given milliseconds, so newest first the log reads ZHANG:2
		// MISSED:3 ZHANG:1 (outgoing 2, missed 3, incoming 1), which the callLog() assertions
		// below start from.
		log(ZHANG, "张三", Calls.INCOMING_TYPE, 3000);
		log(MISSED, null, Calls.MISSED_TYPE, 2000);
		log(ZHANG, "张三", Calls.OUTGOING_TYPE, 1000);
		// what the login's data loading does (WjtApplication.initData), here on the test's thread
		prefs().edit().putString("phonecode", "010").commit();
		// The call-log and contact caches are filled synchronously, so the keypad's lists already
		// hold these rows when openMain() runs.
		CallLogUtil.getInstance().init(Host.app());
		ContactUtil.getInstance().initContacts(Host.app(), Tools.getCustomContacts(Host.app()), true);
	}

	/**
	 * Inserts one call-log row through the content resolver; a null name is stored as a null
	 * cached name.
	 */
	private static void log(String number, String name, int type, long ago) {
		ContentValues cv = new ContentValues();
		cv.put(Calls.NUMBER, number);
		cv.put(Calls.CACHED_NAME, name);
		cv.put(Calls.TYPE, type);
		cv.put(Calls.DATE, System.currentTimeMillis() - ago);
		Host.app().getContentResolver().insert(Calls.CONTENT_URI, cv);
	}

	/** The call log rows "number:type", newest first. */
	private static String callLog() {
		StringBuilder sb = new StringBuilder();
		// Sorted by date descending, so the string matches the order of the log() calls above; an
		// empty log gives an empty string after trim.
		try (Cursor c = Host.app().getContentResolver().query(Calls.CONTENT_URI, null, null, null, "date DESC")) {
			while (c.moveToNext())
				sb.append(c.getString(c.getColumnIndex(Calls.NUMBER))).append(':')
						.append(c.getInt(c.getColumnIndex(Calls.TYPE))).append(' ');
		}
		return sb.toString().trim();
	}

	private void openMain() {
		// setup() drives the activity through create, start and resume; the keypad tab is only
		// looked up after Host.idle() so that tab content exists.
		mc = Robolectric.buildActivity(MainTabActivity.class).setup();
		main = mc.get();
		Host.idle();
		keypad = (KeypadActivity) tab("KeypadActivity");
	}

	private Activity tab(String tag) {
		return main.getLocalActivityManager().getActivity(tag);
	}

	private static void key(Activity a, String digits) {
		// Digit c presses KEYS["1234567890".indexOf(c)]: "1" presses the first key and "0" the
		// last; a non-digit gives index -1 and throws.
		for (char c : digits.toCharArray())
			a.findViewById(KEYS["1234567890".indexOf(c)]).performClick();
		Host.idle();
	}

	private static void click(View v) {
		v.performClick();
		Host.idle();
	}

	/** The activity started last (earlier ones are dropped), or null. */
	private static Intent started() {
		Intent last = null;
		// Drains the whole queue of started activities, so a later call sees only activities
		// started after this one.
		for (Intent i; (i = shadowOf(Host.app()).getNextStartedActivity()) != null;)
			last = i;
		return last;
	}

	private static <T extends Activity> T run(Class<T> cls) {
		Intent i = started();
		// Fails if the newest started activity is not cls, then builds cls with that same intent
		// so its extras reach the activity.
		assertEquals(cls.getName(), i.getComponent().getClassName());
		T a = Robolectric.buildActivity(cls, i).setup().get();
		Host.idle();
		return a;
	}

	private static boolean serviceStarted(Class<?> cls) {
		// Drains the queue of started services too, so each call answers only for services started
		// since the previous call.
		boolean found = false;
		for (Intent i; (i = shadowOf(Host.app()).getNextStartedService()) != null;)
			found |= i.getComponent() != null && i.getComponent().getClassName().equals(cls.getName());
		return found;
	}

	private static BaseDialog dialog() {
		// Casts the newest dialog of any kind; callers use it only after a BaseDialog is known to
		// be showing.
		return (BaseDialog) ShadowDialog.getLatestDialog();
	}

	/** Presses button index of the latest dialog (0 = cancel, 1 = the first other button). */
	private static void press(int index) {
		// Any index other than 0 presses btn_ok, so press(1) confirms.
		click(dialog().findViewById(index == 0 ? R.id.btn_cancel : R.id.btn_ok));
	}

	/** Picks the item containing text in the latest list dialog. */
	private static void choose(String text) {
		ListView lv = dialog().findViewById(R.id.lvContent);
		for (int i = 0; i < lv.getCount(); i++)
			if (lv.getItemAtPosition(i).toString().contains(text)) {
				// Clicks with a null view; the listener gets only the position and id, both set to
				// the matched index.
				lv.performItemClick(null, i, i);
				Host.idle();
				return;
			}
		fail("no item " + text);
	}

	private static void waitDialog(String text) {
		// Waits until the newest dialog is a showing BaseDialog whose text contains the given
		// words, since the dialog appears after a backend reply.
		Host.waitUntil(() -> ShadowDialog.getLatestDialog() instanceof BaseDialog && dialog().isShowing()
				&& Host.texts(dialog()).contains(text));
	}

	/** The highlighted characters of a text view. */
	private static String marked(TextView tv) {
		StringBuilder sb = new StringBuilder();
		CharSequence t = tv.getText();
		// Only ForegroundColorSpan ranges count, joined in the order getSpans returns them; plain
		// text gives "".
		if (t instanceof Spanned)
			for (ForegroundColorSpan s : ((Spanned) t).getSpans(0, t.length(), ForegroundColorSpan.class))
				sb.append(t.subSequence(((Spanned) t).getSpanStart(s), ((Spanned) t).getSpanEnd(s)));
		return sb.toString();
	}

	private static SharedPreferences prefs() {
		return Host.app().getSharedPreferences(Host.DEFAULTS, Context.MODE_PRIVATE);
	}

	private static String text(View v) {
		return ((TextView) v).getText().toString();
	}

	private ListView calls() {
		return keypad.findViewById(R.id.call_list);
	}

	/** Opens the call-log type menu and picks one. */
	private void filter(int id) {
		click(keypad.findViewById(R.id.calllog_title));
		// The menu is a PopupWindow; after the pick it must be closed, so later lookups of the
		// latest popup do not find it.
		PopupWindow pop = shadowOf(Host.app()).getLatestPopupWindow();
		assertTrue(pop.isShowing());
		click(pop.getContentView().findViewById(id));
		assertFalse(pop.isShowing());
	}

	private static CallingActivity calling(String phone) {
		// Opens the calling screen straight with a "phone" extra, skipping the keypad, for the
		// error cases below.
		Intent i = new Intent(Host.app(), CallingActivity.class).putExtra("phone", phone);
		return Robolectric.buildActivity(CallingActivity.class, i).setup().get();
	}

	private static void ring() {
		// Simulates an incoming call ringing from 02066668888; whether PhoneReceiver starts
		// auto-answer depends on PhoneReceiver.inCallback.
		Intent ring = new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED);
		ring.putExtra(TelephonyManager.EXTRA_STATE, TelephonyManager.EXTRA_STATE_RINGING);
		ring.putExtra(TelephonyManager.EXTRA_INCOMING_NUMBER, "02066668888");
		Host.app().sendBroadcast(ring);
		Host.idle();
	}

	@Test
	public void mainScreenSwitchesTabsAndShowsUnreadBadge() {
		openMain();
		assertEquals("KeypadActivity", main.getTabHost().getCurrentTabTag());
		// The loop ends on button1, so the keypad tab is current when the toggling below starts.
		int[] buttons = { R.id.button2, R.id.button3, R.id.button4, R.id.button5, R.id.button1 };
		String[] tags = { "ContactsActivity", "RechargeActivity", "EarnActivity", "UserCenterActivity", "KeypadActivity" };
		for (int i = 0; i < buttons.length; i++) {
			click(main.findViewById(buttons[i]));
			assertEquals(tags[i], main.getTabHost().getCurrentTabTag());
			Activity t = tab(tags[i]);
			assertEquals(tags[i], t.getClass().getSimpleName());
			assertEquals(t.getWindow().getDecorView(), main.getTabHost().getCurrentView());
			assertTrue(main.findViewById(buttons[i]).isSelected());
		}
		// button 1 again hides the keypad, and once more shows it
		View pad = keypad.findViewById(R.id.dialpad);
		// Pressing button1 while its tab is already shown toggles the dial pad; idleFor(1000) lets
		// the hide and show finish before visibility is read.
		click(main.findViewById(R.id.button1));
		Host.idleFor(1000);
		assertEquals(View.GONE, pad.getVisibility());
		assertEquals(View.VISIBLE, main.findViewById(R.id.tab_dial_imb_new).getVisibility());
		click(main.findViewById(R.id.button1));
		Host.idleFor(1000);
		assertEquals(View.VISIBLE, pad.getVisibility());

		// The tab switch also works from a broadcast carrying a "tab" extra and from a new intent
		// to the running activity.
		Host.app().sendBroadcast(new Intent("cn.wjt.slide.tab").putExtra("tab", "EarnActivity"));
		Host.idle();
		assertEquals("EarnActivity", main.getTabHost().getCurrentTabTag());
		assertTrue(main.findViewById(R.id.button4).isSelected());
		mc.newIntent(new Intent(Host.app(), MainTabActivity.class).putExtra("tab", "ContactsActivity"));
		Host.idle();
		assertEquals("ContactsActivity", main.getTabHost().getCurrentTabTag());
		assertTrue(main.findViewById(R.id.button2).isSelected());

		// a new message-centre item shows the unread count on the "find" button
		TextView badge = main.findViewById(R.id.tv_message_count);
		assertEquals(View.GONE, badge.getVisibility());
		// Unread count taken before the news is added, so the badge must show exactly one more.
		int unread = MessageHelper.getInstance().queryUnreadCount(kcid, "center");
		server.addNews(kcid, "系统通知", "center", "新消息", "内容", "");
		// The notice query service is started by hand with its action; the badge updates later, so
		// the test waits for it.
		Robolectric.buildService(WjtService.class, new Intent("cn.wjt.notice.query")).create().startCommand(0, 1);
		Host.waitUntil(() -> badge.getVisibility() == View.VISIBLE);
		assertEquals(String.valueOf(unread + 1), text(badge));
	}

	@Test
	public void keypadSearchesContactsByT9WithToneAndDeletes() {
		openMain();
		// With openKeyVoice on, each digit plays one tone, so the two digits "97" give two tones.
		keypad.getDefaultPreferences().edit().putBoolean("openKeyVoice", true).commit();
		ShadowToneGenerator.reset();
		ListView found = keypad.findViewById(R.id.cotnact_list);
		key(keypad, "97"); // pinyin initials Z S
		assertEquals(2, ShadowToneGenerator.getPlayedTones().size());
		assertEquals(View.VISIBLE, found.getVisibility());
		assertEquals(1, found.getCount());
		View row = found.getChildAt(0);
		assertEquals("张三", text(row.findViewById(R.id.contact_name)));
		assertEquals("ZS", marked(row.findViewById(R.id.contact_pinyin)));
		// Delete removes the last digit: "97" becomes "9".
		click(keypad.findViewById(R.id.rlyt_keydel));
		assertEquals("9", text(keypad.findViewById(R.id.et_call_num)));
		key(keypad, "4"); // name letters: "Zh"
		assertEquals(1, found.getCount());
		assertEquals("Zh", marked(found.getChildAt(0).findViewById(R.id.contact_pinyin)));
		// A long press on delete clears the whole number, and the call list shows again in place
		// of the search results.
		keypad.findViewById(R.id.rlyt_keydel).performLongClick();
		Host.idle();
		assertEquals("", text(keypad.findViewById(R.id.et_call_num)));
		assertEquals(View.VISIBLE, keypad.findViewById(R.id.call_list).getVisibility());
		key(keypad, "5555"); // number
		assertEquals(1, found.getCount());
		// Spaces are removed because the number is shown in groups such as "139 5555 6666", so the
		// marked run may be split by spaces.
		assertEquals("5555", marked(found.getChildAt(0).findViewById(R.id.contact_sign)).replace(" ", ""));
		key(keypad, "0"); // nothing matches: add the number as a contact
		assertEquals(View.VISIBLE, keypad.findViewById(R.id.tv_add_contact).getVisibility());
		click(keypad.findViewById(R.id.tv_add_contact));
		// Typed so far is "5555" plus "0", so the insert intent carries "55550".
		Intent add = started();
		assertEquals(ContactsContract.Intents.Insert.ACTION, add.getAction());
		assertEquals("55550", add.getStringExtra(ContactsContract.Intents.Insert.PHONE));
	}

	@Test
	public void keypadFiltersCallLogAndTogglesDisplay() {
		// 25 days in milliseconds is 2,160,000,000, which is past Integer.MAX_VALUE; the 1000L
		// makes the product a long so it does not overflow.
		server.getAccount(kcid).displayUntil = System.currentTimeMillis() + 25 * 24 * 3600 * 1000L;
		openMain();
		ListView calls = keypad.findViewById(R.id.call_list);
		// The three setUp log rows show as two rows, one for ZHANG and one for MISSED.
		assertEquals(2, calls.getCount());
		int[] ids = { R.id.tvMis, R.id.tvOut, R.id.tvIn, R.id.tvAll };
		// Expected numbers per filter: missed gives MISSED, outgoing gives ZHANG, incoming gives
		// no rows, and all gives both rows.
		String[] shown = { MISSED, ZHANG, "", ZHANG + MISSED };
		for (int i = 0; i < ids.length; i++) {
			filter(ids[i]);
			StringBuilder sb = new StringBuilder();
			for (int r = 0; r < calls.getCount(); r++)
				sb.append(((CallData) calls.getItemAtPosition(r)).getPhone());
			assertEquals(shown[i], sb.toString());
		}

		// caller-ID display, which the account has bought: the balance query brings its days, then it
		// can be switched off (without it: displayPurchaseAndAutoRenew)
		click(keypad.findViewById(R.id.keypad_balance));
		// The balance reply is seen by its "cn.wjt.balance.update" broadcast; idle afterwards lets
		// the receivers act before displayTime is read.
		Host.waitUntil(() -> shadowOf(Host.app()).getBroadcastIntents().stream()
				.anyMatch(i -> "cn.wjt.balance.update".equals(i.getAction())));
		Host.idle();
		// 25 days left from the account above is shown as "25天".
		assertEquals("25天", UserData.getInstance().displayTime);
		View display = keypad.findViewById(R.id.iv_display_call);
		assertTrue(display.isSelected());
		click(display);
		assertFalse(keypad.getUserPreferences().getBoolean("call.display", true));
		assertEquals("去电显示已经关闭", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void callbackCallIsRequestedLoggedAndAnswered() {
		openMain();
		key(keypad, LI);
		// Typing a full number raises a popup whose call item starts the callback.
		click(shadowOf(Host.app()).getLatestPopupWindow().getContentView().findViewById(R.id.llyt_call));
		CallingActivity calling = run(CallingActivity.class);
		Host.waitUntil(() -> PhoneReceiver.inCallback);
		// The backend keeps the callback request, so the caller's account and the called number
		// can be checked.
		BackendState.Call call = server.getCalls().get(0);
		assertEquals(kcid, call.kcid);
		assertEquals(LI, call.calledNumber);
		assertTrue(Host.texts(calling).contains("北京"));
		// The cache holds one more row once the callback is logged, and the newest log row is LI
		// with type 2 (outgoing).
		Host.waitUntil(() -> CallLogUtil.getInstance().getList().size() == 3);
		assertTrue(callLog().startsWith(LI + ":2"));
		assertEquals("", text(keypad.findViewById(R.id.et_call_num)));
		// Draining first ensures the check after ring() sees only the service started by that
		// ring.
		assertFalse(serviceStarted(AutoAnswerIntentService.class));
		ring();
		assertTrue(serviceStarted(AutoAnswerIntentService.class));
		// The queued service is run by hand; it answers through TelecomManager, so
		// AnsweringTelecom counts one answer.
		Robolectric.buildService(AutoAnswerIntentService.class).create().startCommand(0, 1);
		Host.waitUntil(() -> AnsweringTelecom.answered == 1);
		ring(); // only the one callback call is answered
		// After one answer the callback flag is off, so the second ring starts no auto-answer
		// service.
		assertFalse(serviceStarted(AutoAnswerIntentService.class));

		// the same call from a call-log row, a search result and a contact
		click(calls().getChildAt(0).findViewById(R.id.callItem));
		// The newest call-log row is now LI from the callback above.
		assertEquals(LI, started().getStringExtra("phone"));
		key(keypad, "555");
		click(((ListView) keypad.findViewById(R.id.cotnact_list)).getChildAt(0).findViewById(R.id.callItem));
		assertEquals(BOB, started().getStringExtra("phone"));
		click(main.findViewById(R.id.button2));
		ListView contacts = tab("ContactsActivity").findViewById(R.id.all_contact_list);
		// In the contacts list, row 0 is the service contact and rows 1 to 3 are Bob, LI and
		// ZHANG, so row 3 calls ZHANG.
		click(contacts.getChildAt(3).findViewById(R.id.callItem));
		assertEquals(ZHANG, started().getStringExtra("phone"));
	}

	@Test
	public void callbackCallErrors() {
		// a local number gets the stored area code
		calling("88886666");
		Host.waitUntil(() -> PhoneReceiver.inCallback);
		// The stored area code "010" from setUp is put in front of the local number "88886666".
		assertEquals("01088886666", server.getCalls().get(0).calledNumber);
		// none stored: asks for it, nothing is called
		prefs().edit().remove("phonecode").commit();
		// Without an area code the activity finishes during setup and shows the phone_area toast.
		assertTrue(calling("88886666").isFinishing());
		assertEquals(Host.app().getString(R.string.phone_area), ShadowToast.getTextOfLatestToast());
		// the callback window closes after 20 s: a later ring is not answered
		PhoneReceiver.inCallback = false;
		ActivityController<CallingActivity> c = Robolectric.buildActivity(CallingActivity.class,
				new Intent(Host.app(), CallingActivity.class).putExtra("phone", BOB)).setup();
		Host.waitUntil(() -> PhoneReceiver.inCallback);
		// After 20000 ms the calling screen has finished itself, and a ring after that is not
		// auto-answered.
		Host.idleFor(20000);
		assertTrue(c.get().isFinishing());
		c.pause().stop().destroy();
		assertFalse(serviceStarted(AutoAnswerIntentService.class));
		ring();
		assertFalse(serviceStarted(AutoAnswerIntentService.class));
		// the server refuses: its reason is shown, nothing is logged
		BackendState.Account a = server.getAccount(kcid);
		// With dbacktime and balance at zero the server refuses; the refusal text appears in a
		// dialog, and cancelling it closes the screen.
		a.dbacktime = 0;
		a.balanceCents = 0;
		String before = callLog();
		CallingActivity refused = calling(MISSED);
		waitDialog("您的话费不足，请先充值");
		press(0);
		assertTrue(refused.isFinishing());
		// The call log is unchanged because a refused call is not logged.
		assertEquals(before, callLog());
		// logged out: sent to login
		prefs().edit().remove("username").remove("password").commit();
		// With no username or password stored, the screen finishes, shows calling_nologin and
		// starts LoginActivity.
		CallingActivity out = calling(MISSED);
		Host.waitUntil(out::isFinishing);
		assertEquals(Host.app().getString(R.string.calling_nologin), ShadowToast.getTextOfLatestToast());
		assertEquals(LoginActivity.class.getName(), started().getComponent().getClassName());
		// brought back from saved state (process restored): it closes at once and is destroyed cleanly
		ActivityController<CallingActivity> restored = Robolectric.buildActivity(CallingActivity.class,
				new Intent(Host.app(), CallingActivity.class).putExtra("phone", BOB)).setup(new Bundle());
		// Passing a saved-state bundle to setup makes the activity finish at once; destroying it
		// afterwards must not throw.
		assertTrue(restored.get().isFinishing());
		restored.pause().stop().destroy();
	}

	@Test
	public void withoutNetworkKeypadCallsBack() {
		openMain();
		// no Wi-Fi and no mobile data: direct calls can't be chosen, and one chosen before falls back to a callback
		shadowOf((ConnectivityManager) Host.app().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		View callway = keypad.findViewById(R.id.rlyt_callway);
		click(callway);
		assertFalse(callway.isSelected());
		assertEquals("请在WIFI或3G网络下使用直拨", ShadowToast.getTextOfLatestToast());
		// Sets the direct-call choice in preferences, since the click above did not turn it on;
		// with no network the call still goes to CallingActivity.
		keypad.getUserPreferences().edit().putBoolean("call.sip", true).commit();
		key(keypad, LI);
		click(shadowOf(Host.app()).getLatestPopupWindow().getContentView().findViewById(R.id.llyt_call));
		assertEquals(CallingActivity.class.getName(), started().getComponent().getClassName());
	}

	@Test
	public void callLogDetailCallsAndDeletesRecords() {
		openMain();
		// Row 0 is ZHANG, whose two log rows (outgoing newer, incoming older) fill the detail
		// list.
		calls().performItemClick(calls().getChildAt(0), 0, 0);
		CallogDetailAct detail = run(CallogDetailAct.class);
		LinearLayout rows = detail.findViewById(R.id.linCallogDetail);
		assertEquals(2, rows.getChildCount());
		assertEquals("张三", text(detail.findViewById(R.id.tvDetailName)));
		click(rows.getChildAt(0).findViewById(R.id.lincallogitem));
		assertEquals(ZHANG, started().getStringExtra("phone"));
		// delete the pressed (older, incoming) record only; the long press is handled, so no click (dial) follows
		assertTrue(rows.getChildAt(1).findViewById(R.id.lincallogitem).performLongClick());
		choose("删除此条记录");
		// Deleting the older incoming ZHANG row leaves ZHANG:2 and MISSED:3.
		assertEquals(ZHANG + ":2 " + MISSED + ":3", callLog());
		assertEquals(1, rows.getChildCount());
		rows.getChildAt(0).findViewById(R.id.lincallogitem).performLongClick();
		choose("删除该号码全部记录");
		// Deleting all of ZHANG's rows leaves only MISSED, and the empty detail screen finishes.
		assertEquals(MISSED + ":3", callLog());
		assertTrue(detail.isFinishing());
	}

	@Test
	public void keypadCallLogMenuRecommendsAddsAndDeletes() {
		// The extra missed call is 5000 ms old, the oldest row, so keypad rows read ZHANG, MISSED,
		// 13966667777.
		log("13966667777", null, Calls.MISSED_TYPE, 5000);
		openMain();
		// The list refills after the extra row, so the test waits for three rows before pressing
		// them.
		Host.waitUntil(() -> calls().getCount() == 3);
		calls().getChildAt(0).performLongClick();
		choose("推荐张三使用网络电话");
		assertEquals(ZHANG, run(InviteActivity.class).getIntent().getStringExtra("phone"));
		calls().getChildAt(1).performLongClick();
		choose("添加" + MISSED + "到通讯录");
		assertEquals(MISSED, started().getStringExtra(ContactsContract.Intents.Insert.PHONE));
		calls().getChildAt(1).performLongClick();
		choose("删除此条记录");
		Host.waitUntil(() -> calls().getCount() == 2);
		// Deleting keypad row 1 removed only MISSED's log row.
		assertEquals(ZHANG + ":2 " + ZHANG + ":1 13966667777:3", callLog());
		// by type: the missed calls
		filter(R.id.tvMis);
		calls().getChildAt(0).performLongClick();
		choose("清空未接记录");
		// Clearing missed calls removes the one left missed row, 13966667777:3.
		assertEquals(ZHANG + ":2 " + ZHANG + ":1", callLog());
		// all, after confirming
		filter(R.id.tvAll);
		calls().getChildAt(0).performLongClick();
		choose("清空所有通话记录");
		// press(0) cancels the confirm dialog, so the log stays the same; press(1) confirms and
		// empties it.
		press(0);
		assertEquals(ZHANG + ":2 " + ZHANG + ":1", callLog());
		calls().getChildAt(0).performLongClick();
		choose("清空所有通话记录");
		press(1);
		assertEquals("", callLog());
		Host.waitUntil(() -> calls().getCount() == 0);
		// With no rows left the empty-log view is shown.
		assertEquals(View.VISIBLE, keypad.findViewById(R.id.ll_none_call).getVisibility());
	}

	@Test
	public void contactsTabListsIndexesSearchesAndExits() {
		openMain();
		click(main.findViewById(R.id.button2));
		ContactsActivity contacts = (ContactsActivity) tab("ContactsActivity");
		ListView list = contacts.findViewById(R.id.all_contact_list);
		// Sorted by letter under section headers, with the service contact first under the star;
		// LI's first number also shows its location.
		assertEquals("★\n电联客服\n4008001234\nB\nBob\n139 5555 6666\nL\n李四\n139 0101 2222\n北京\nZ\n张三\n139 1111 2222\n",
				Host.texts(list));
		EditText search = contacts.findViewById(R.id.input_search_edittext_activity);
		TextView total = contacts.findViewById(R.id.total);
		// "zs" matches ZHANG by initials, "lis" matches LI by pinyin, and "0" matches two contacts
		// by number; the total field shows the count.
		String[] keys = { "zs", "lis", "0" };
		String[] names = { "张三", "李四", "电联客服李四" };
		int[] counts = { 1, 1, 2 };
		for (int i = 0; i < keys.length; i++) {
			search.setText(keys[i]);
			Host.idle();
			StringBuilder sb = new StringBuilder();
			for (int r = 0; r < list.getCount(); r++)
				sb.append(((ContactData) list.getItemAtPosition(r)).name);
			assertEquals(keys[i], names[i], sb.toString());
			assertEquals(String.valueOf(counts[i]), total.getText().toString());
		}
		search.setText("xyz");
		Host.idle();
		assertEquals(View.GONE, list.getVisibility());
		click(contacts.findViewById(R.id.filter_addContact));
		assertEquals("xyz", started().getStringExtra(ContactsContract.Intents.Insert.NAME));
		search.setText("");
		Host.idle();
		click(contacts.findViewById(R.id.bt_addcontact));
		assertEquals(ContactsContract.Intents.Insert.ACTION, started().getAction());

		// the letter index scrolls the list to the letter
		for (int i = 10; i < 30; i++)
			ContactsStubProvider.addContact(Host.app(), "Carl" + i, "Carl" + i, "137000000" + i);
		// Twenty more contacts, Carl10 to Carl29, added to the four listed, give 24 rows.
		Host.waitUntil(() -> list.getCount() == 24);
		AlphaView index = contacts.findViewById(R.id.aazz);
		// The middle of the fourth of 28 equal slices of the index height: 3.5 / 28 of the height.
		float y = index.getHeight() * 3.5f / 28; // "C"
		index.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, y, 0));
		index.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 5, y, 0));
		Host.idle();
		assertEquals("Carl10", ((ContactData) list.getItemAtPosition(list.getFirstVisiblePosition())).name);

		// back twice within 2.3 s closes the app
		long t = SystemClock.uptimeMillis() + 100000;
		// Both key events carry explicit times, the second 1000 ms after the first; the first only
		// shows the toast and the second finishes both the tab and the main activity.
		contacts.dispatchKeyEvent(new KeyEvent(t, t, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK, 0));
		assertEquals("再按一次退出", ShadowToast.getTextOfLatestToast());
		assertFalse(main.isFinishing());
		contacts.dispatchKeyEvent(new KeyEvent(t, t + 1000, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK, 0));
		assertTrue(main.isFinishing());
		assertTrue(contacts.isFinishing());
	}

	@Test
	public void namelessContactIsListedWithTheOthers() {
		// A contact with an empty name still counts, making five rows, and is shown by its grouped
		// number.
		ContactsStubProvider.addContact(Host.app(), "", "13700001111", "13700001111");
		openMain();
		click(main.findViewById(R.id.button2));
		ListView list = tab("ContactsActivity").findViewById(R.id.all_contact_list);
		assertEquals(5, list.getCount());
		assertTrue(Host.texts(list), Host.texts(list).contains("137 0000 1111"));
	}

	@Test
	public void contactDetailAndServiceContact() {
		openMain();
		click(main.findViewById(R.id.button2));
		ListView list = tab("ContactsActivity").findViewById(R.id.all_contact_list);
		// Row 2 is LI, whose detail shows both numbers: the mobile with its location and the home
		// number grouped after its area code.
		list.performItemClick(list.getChildAt(2), 2, 2);
		ContactDetailAct detail = run(ContactDetailAct.class);
		LinearLayout numbers = detail.findViewById(R.id.linContactDetail);
		assertEquals(2, numbers.getChildCount());
		assertEquals("李四\n", Host.texts(detail.findViewById(R.id.tvDetailName)));
		assertTrue(Host.texts(numbers.getChildAt(0)).contains("139 0101 2222\n北京"));
		assertTrue(Host.texts(numbers.getChildAt(1)).contains("020 88886666"));
		click(numbers.getChildAt(0).findViewById(R.id.callItem));
		assertEquals(LI, started().getStringExtra("phone"));
		click(detail.findViewById(R.id.iv_edit));
		assertEquals(Intent.ACTION_EDIT, started().getAction());
		View invite = numbers.getChildAt(0).findViewById(R.id.tv_invite);
		assertEquals(View.VISIBLE, invite.getVisibility());
		// The invite link is visible on the mobile number and hidden on the home number.
		assertEquals(View.GONE, numbers.getChildAt(1).findViewById(R.id.tv_invite).getVisibility());
		click(invite);
		assertEquals(LI, run(InviteActivity.class).getIntent().getStringExtra("phone"));

		// Row 0 is the service contact, which opens KFActivity; its call button uses ACTION_DIAL
		// with the service_phone string, not a callback.
		list.performItemClick(list.getChildAt(0), 0, 0);
		KFActivity kf = run(KFActivity.class);
		click(kf.findViewById(R.id.btn_call));
		Intent dial = started();
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		assertEquals("tel:" + Host.app().getString(R.string.service_phone), dial.getDataString());
	}

	@Test
	public void displayPurchaseAndAutoRenew() {
		// An empty displayTime makes the display icon open a purchase prompt; press(1) goes on to
		// DisplayActivity.
		UserData.getInstance().displayTime = "";
		openMain();
		click(keypad.findViewById(R.id.iv_display_call));
		press(1);
		DisplayActivity display = run(DisplayActivity.class);
		BackendState.Account a = server.getAccount(kcid);
		a.balanceCents = 1000;
		click(display.findViewById(R.id.btn_buy));
		press(1);
		waitDialog("恭喜！续费成功!");
		// Buying from 1000 cents leaves 200, so one purchase costs 800 cents; it adds more than 29
		// days and turns call.display on.
		assertEquals(200, a.balanceCents);
		assertTrue(a.displayUntil > System.currentTimeMillis() + 29 * 24 * 3600 * 1000L);
		assertTrue(display.getUserPreferences().getBoolean("call.display", false));
		Host.waitUntil(() -> "30天".equals(UserData.getInstance().displayTime));

		// Turning on auto-renew waits for the stored preference, then checks the server account; a
		// new DisplayActivity reads the checked state back.
		click(display.findViewById(R.id.cb_autopay));
		Host.waitUntil(() -> display.getUserPreferences().getBoolean("display.auto.tag", false));
		assertTrue(a.displayAuto);
		DisplayActivity again = Robolectric.buildActivity(DisplayActivity.class).setup().get();
		assertTrue(((CheckBox) again.findViewById(R.id.cb_autopay)).isChecked());
		click(again.findViewById(R.id.llyt_autopay));
		Host.waitUntil(() -> !again.getUserPreferences().getBoolean("display.auto.tag", true));
		assertFalse(a.displayAuto);

		// too little left: 43 leads to recharge
		started();
		// The pending activity starts are drained first, so started() after the dialog returns
		// only the recharge step.
		click(again.findViewById(R.id.btn_buy));
		press(1);
		waitDialog("您的话费不足, 建议您先充值");
		// With 200 cents left the purchase is refused and the balance stays; confirming sends the
		// user to MainTabActivity on the recharge tab.
		assertEquals(200, a.balanceCents);
		press(1);
		assertEquals(MainTabActivity.class.getName(), started().getComponent().getClassName());
		assertEquals("RechargeActivity", main.getTabHost().getCurrentTabTag());
	}
}
