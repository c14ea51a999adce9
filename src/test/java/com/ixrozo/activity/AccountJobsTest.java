/*
 * Robolectric tests that drive the account screens end to end. Each test starts a fresh
 * BackendServer, opens real activities through Host, types into and clicks their views, and checks
 * toasts, dialogs, started intents, saved preferences and the server's account records. The static
 * helpers at the end do the input and the waiting: every click idles the main looper so posted
 * work runs, and dialogWith polls until the expected message is shown, which covers replies from
 * background requests.
 */
package com.ixrozo.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixrozo.R;
import com.ixrozo.data.UserData;
import com.ixrozo.host.Host;
import com.ixrozo.service.WjtService;
import com.ixrozo.stub.server.BackendServer;
import com.ixrozo.stub.server.BackendState.Account;
import com.ixrozo.voip.api.SipProfile;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The account jobs (issue 4) run through the app's own screens against the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
public class AccountJobsTest {
	static final String PHONE = "13800138000", OTHER = "13900139000", NEW = "13600136000";
	/**
	 * Replaced in every setUp, so each test sees only the accounts it creates.
	 */
	BackendServer server;

	@Before
	public void setUp() {
		server = Host.up();
		UserData u = UserData.getInstance();
		// UserData outlives a single test, so clearing it and setting isSplash makes each test
		// begin from the same logged-out state.
		u.clear();
		u.phone = null;
		u.isSplash = true;
	}

	@Test
	public void guidesSwipeToTheEndThenRegisterOrMain() throws Exception {
		GuidesActivity g = Host.launch(GuidesActivity.class, null);
		// Three left swipes move from page 0 to page 3, the last one: its dot shows the
		// highlighted drawable, page 0's dot the plain one, and no screen has been started yet.
		for (int i = 0; i < 3; i++)
			swipe(g);
		assertEquals(R.drawable.bg_dialback_pointlinght, dotRes(g, 3));
		assertEquals(R.drawable.bg_dialback_point, dotRes(g, 0));
		assertNull(shadowOf(g).getNextStartedActivity());
		swipe(g); // past the last page
		// A swipe past the last page opens registration with canLogin true.
		Intent reg = shadowOf(g).getNextStartedActivity();
		assertEquals(RegisterActivity.class.getName(), reg.getComponent().getClassName());
		assertTrue(reg.getBooleanExtra("canLogin", false));

		// Relaunched with first "1"; tapping dot 3 and then dot 0 jumps between pages, so the
		// swipe below only turns to the second page.
		g = Host.launch(GuidesActivity.class, new Intent(Host.app(), GuidesActivity.class).putExtra("first", "1"));
		((View) g.findViewById(R.id.layPoint).findViewWithTag(3)).performClick();
		g.findViewById(R.id.layPoint).findViewWithTag(0).performClick();
		swipe(g); // off the last page a swipe leaves nothing
		assertNull(shadowOf(g).getNextStartedActivity());
		// With a logged-in user the end button opens the main tabs and passes on the first extra
		// this launch carried.
		UserData.getInstance().isLogin = true;
		click(g, R.id.btn_user_guides_end);
		Intent main = shadowOf(g).getNextStartedActivity();
		assertEquals(MainTabActivity.class.getName(), main.getComponent().getClassName());
		assertEquals("1", main.getStringExtra("first"));
	}

	@Test
	public void registerByPhoneLogsInAndWelcomes() throws Exception {
		RegisterActivity r = Host.launch(RegisterActivity.class, null);
		// Ten digits fail the phone check: a toast and no progress dialog, so no request was sent.
		type(r, R.id.user_register_phone, "1380013800");
		click(r, R.id.user_register);
		assertEquals(Host.app().getString(R.string.findpwdhint), ShadowToast.getTextOfLatestToast());
		assertNull(ShadowDialog.getLatestDialog()); // no request, no progress

		type(r, R.id.user_register_phone, PHONE);
		click(r, R.id.user_register);
		// Registration logs in through a background request; the server's new account carries the
		// SIM's IMSI, and its kcid and password end up in UserData and the preferences.
		Host.waitUntil(() -> UserData.getInstance().isLogin);
		Account a = server.getAccount(PHONE);
		assertEquals(Host.IMSI, a.sn);
		assertEquals(a.kcid, UserData.getInstance().kcid);
		assertEquals(a.password, r.getDefaultPreferences().getString("password", null));
		Intent main = shadowOf(r).getNextStartedActivity();
		assertEquals(MainTabActivity.class.getName(), main.getComponent().getClassName());
		Intent login = shadowOf(Host.app()).getNextStartedService();
		// Several services may have been started; the loop skips ahead to the one with the login
		// action.
		while (!"cn.wjt.login".equals(login.getAction()))
			login = shadowOf(Host.app()).getNextStartedService();
		Robolectric.buildActivity(MainTabActivity.class, main).setup();
		// Robolectric records started activities and services without running them, so the main
		// tabs and the service are built here from the recorded intents, and the service then
		// shows a dialog containing the new kcid.
		Robolectric.buildService(WjtService.class, login).create().startCommand(0, 1);
		Dialog d = dialogWith("您的账号是" + a.kcid);
		assertEquals("注册成功", ((TextView) d.findViewById(R.id.dialog_title)).getText().toString());

		UserData.getInstance().isLogin = false;
		// Registering the same phone again is refused with a dialog that asks the user to log in
		// with the account.
		r = Host.launch(RegisterActivity.class, null);
		type(r, R.id.user_register_phone, PHONE);
		click(r, R.id.user_register);
		dialogWith("您已是注册用户，请用账号登陆");
	}

	@Test
	public void loginByPhoneOrKcid() throws Exception {
		String kcid = server.createAccount(PHONE, "abc123");
		// Per-account user preferences sit in a file named after the defaults file plus the kcid;
		// call.sip true is the setting checked at the end on the SIP account.
		Host.app().getSharedPreferences(Host.DEFAULTS + "." + kcid, 0).edit().putBoolean("call.sip", true).commit();
		LoginActivity l = Host.launch(LoginActivity.class, null);
		// An empty name and then an empty password each give their own toast; a wrong password
		// gives a dialog built from the server's reply.
		click(l, R.id.user_login);
		assertEquals(Host.app().getString(R.string.loginpro1), ShadowToast.getTextOfLatestToast());
		type(l, R.id.user_login_name, kcid);
		click(l, R.id.user_login);
		assertEquals(Host.app().getString(R.string.loginpro2), ShadowToast.getTextOfLatestToast());
		type(l, R.id.user_login_pwd, "abc124");
		click(l, R.id.user_login);
		dialogWith("密码错误");
		// Logging in by phone number still stores the kcid as username, together with the password
		// and the phone.
		type(l, R.id.user_login_name, PHONE);
		type(l, R.id.user_login_pwd, "abc123");
		click(l, R.id.user_login);
		Host.waitUntil(() -> UserData.getInstance().isLogin);
		assertEquals(MainTabActivity.class.getName(), shadowOf(l).getNextStartedActivity().getComponent().getClassName());
		assertEquals(kcid, l.getDefaultPreferences().getString("username", null));
		assertEquals("abc123", l.getDefaultPreferences().getString("password", null));
		assertEquals(PHONE, l.getDefaultPreferences().getString("phone", null));
		Host.waitUntil(() -> "0.00".equals(UserData.getInstance().balance)); // search_account after login
		// the account's own choice of direct calls (user prefs) goes to the SIP account
		Cursor c = l.getContentResolver().query(SipProfile.ACCOUNT_URI, new String[] { SipProfile.FIELD_ACTIVE }, null, null, null);
		// The account's active flag reads back as 1 through SipProfile.ACCOUNT_URI because
		// call.sip was true.
		assertTrue(c.moveToFirst());
		assertEquals(1, c.getInt(0));
		c.close();
	}

	@Test
	public void balanceOnKeypadAndUserCentre() throws Exception {
		String kcid = Host.loggedIn(server, PHONE, "abc123");
		Account a = server.getAccount(kcid);
		// 1250 cents must show as "12.50"; the direct-call minutes and the package appear in the
		// user centre's summary.
		a.balanceCents = 1250;
		a.ddircttime = 20;
		a.packages.add(new String[] { "包月", "100" });
		UserCenterActivity uc = Host.launch(UserCenterActivity.class, null);
		Activity k = Host.launch(KeypadActivity.class, null);
		click(k, R.id.keypad_balance);
		// The keypad's balance text is set after a request completes, so it is polled.
		Host.waitUntil(() -> "12.50".equals(((TextView) k.findViewById(R.id.tv_balance)).getText().toString()));
		String shown = Host.texts(uc);
		for (String s : new String[] { kcid, PHONE, "12.50", a.validDate, "国内:直拨20分钟/回拨130分钟" })
			assertTrue(s + " in " + shown, shown.contains(s));
		// Each row must start the activity at the same index in the array below; the charge row
		// leads back to the main tabs.
		int[] rows = { R.id.tv_rebind, R.id.iv_set, R.id.tv_giff_record, R.id.tv_return_record, R.id.btn_vip,
				R.id.btn_invite, R.id.btn_sns, R.id.btn_charge };
		Class<?>[] to = { RebindActivity.class, SettingActivity.class, GiveRecordAct.class,
				ReturnRecordActivity.class, VipActivity.class, InviteActivity.class, ShareActivity.class,
				MainTabActivity.class };
		for (int i = 0; i < rows.length; i++) {
			click(uc, rows[i]);
			assertEquals(to[i].getName(), shadowOf(uc).getNextStartedActivity().getComponent().getClassName());
		}
		click(uc, R.id.tv_mbill);
		Intent bill = shadowOf(uc).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, bill.getAction());
		// The bill opens as a VIEW intent whose URL carries the kcid and the password as
		// parameters.
		assertTrue(bill.getDataString(), bill.getDataString().contains("act=bill&kc=" + kcid + "&pwd="));
	}

	@Test
	public void findPasswordThenSmsOffersChange() throws Exception {
		String kcid = Host.loggedIn(server, PHONE, "abc123");
		FindPasswordActivity f = Host.launch(FindPasswordActivity.class, null);
		// The SMS receiver is registered while the screen is open, so a password SMS can reach it.
		assertFalse(shadowOf(Host.app()).getReceiversForIntent(new Intent(BaseRLActivity.SMS_RECEIVED_ACTION)).isEmpty());
		type(f, R.id.user_register_phone, OTHER);
		click(f, R.id.user_register);
		dialogWith("该号码尚未注册");
		type(f, R.id.user_register_phone, PHONE);
		click(f, R.id.user_register);
		dialogWith("您的请求已经提交成功, 请留意接收短信!");
		// The server keeps the password it generated, and that password already equals the
		// account's stored password.
		String pwd = server.getLastFoundPassword();
		assertEquals(pwd, server.getAccount(kcid).password);
		f.onSmsReceiver(kcid, pwd); // the SMS as BaseRLActivity parses it
		// Cancel on the change-password prompt finishes this screen and opens PasswordSetActivity,
		// where the SMS password then serves as the old password.
		click(dialogWith("请及时修改密码"), R.id.btn_cancel);
		assertTrue(f.isFinishing());
		Activity p = Host.next(f);
		assertEquals(PasswordSetActivity.class, p.getClass());
		typePwd(p, pwd, "new789", "new789");
		dialogWith("密码修改成功");
		assertEquals("new789", server.getAccount(kcid).password);
	}

	@Test
	public void changePasswordChecksFormThenServer() throws Exception {
		Host.loggedIn(server, PHONE, "abc123");
		PasswordSetActivity p = Host.launch(PasswordSetActivity.class, null);
		// Each row holds old, new and confirm input plus the name of the string resource expected
		// as a toast; the rows walk through empty, short and mismatched input before any request
		// is sent.
		String[][] form = { { "", "", "", "pwdset2" }, { "abc", "", "", "pwdshort" }, { "abc123", "", "", "pwdset33" },
				{ "abc123", "xyz", "", "pwdshort" }, { "abc123", "xyz789", "", "pwdset7" },
				{ "abc123", "xyz789", "xyz788", "pwdrepeterror" } };
		for (String[] f : form) {
			typePwd(p, f[0], f[1], f[2]);
			// Resources are looked up by name in the com.ixrozo package, so the table can list
			// them as plain strings.
			String want = Host.app().getString(Host.app().getResources().getIdentifier(f[3], "string", "com.ixrozo"));
			assertEquals(want, ShadowToast.getTextOfLatestToast());
		}
		type(p, R.id.et_passwordsure, "xyz78#");
		// # is removed from the field as it is set and reported in a toast.
		assertEquals("xyz78", text(p, R.id.et_passwordsure));
		assertEquals("不能输入特殊字符   #", ShadowToast.getTextOfLatestToast());
		typePwd(p, "abc124", "xyz789", "xyz789");
		// A form that passes the checks goes to the server: a wrong old password fails there, and
		// the right one updates both the server and the saved password.
		dialogWith("原密码错误");
		typePwd(p, "abc123", "xyz789", "xyz789");
		dialogWith("密码修改成功");
		assertEquals("xyz789", server.getAccount(PHONE).password);
		assertEquals("xyz789", p.getDefaultPreferences().getString("password", null));
	}

	@Test
	public void rebindPhoneWithSmsCode() throws Exception {
		String kcid = Host.loggedIn(server, PHONE, "abc123");
		server.createAccount(OTHER, "x12345");
		RebindActivity r = Host.launch(RebindActivity.class, null);
		type(r, R.id.user_rebind_password, "abc12");
		click(r, R.id.btn_passwordset);
		dialogWith("请输入正确的密码");
		// A wrong password keeps the phone request area hidden; the right one shows it.
		assertEquals(View.GONE, r.findViewById(R.id.user_rebind_request_view).getVisibility());
		type(r, R.id.user_rebind_password, "abc123");
		click(r, R.id.btn_passwordset);
		assertEquals(View.VISIBLE, r.findViewById(R.id.user_rebind_request_view).getVisibility());
		type(r, R.id.user_rebind_new_phone, OTHER);
		click(r, R.id.user_rebind_request);
		// A phone that another account already owns is refused before any code is sent.
		dialogWith("该手机已经被绑定！");
		type(r, R.id.user_rebind_new_phone, NEW);
		click(r, R.id.user_rebind_request);
		dialogWith("验证码已经发送到您的手机上");
		// Once a code has been sent, the request button stays disabled.
		assertFalse(r.findViewById(R.id.user_rebind_request).isEnabled());
		String code = server.getSmsCode(kcid);
		// The code with an extra digit is refused; the same code with a trailing space is accepted
		// below.
		type(r, R.id.user_rebind_verify, code + "1");
		type(r, R.id.user_rebind_pwd, "abc123");
		click(r, R.id.user_rebind_ok);
		dialogWith("验证码输入有误!");
		type(r, R.id.user_rebind_verify, code + " "); // pasted with its trailing space: sent encoded
		click(r, R.id.user_rebind_ok);
		dialogWith("绑定成功!");
		// Success updates the saved phone, the in-memory phone after the balance query that
		// follows, and the server's record.
		assertEquals(NEW, r.getDefaultPreferences().getString("phone", null));
		Host.waitUntil(() -> UserData.getInstance().balance != null); // search_account
		assertEquals(NEW, UserData.getInstance().phone);
		assertEquals(NEW, server.getAccount(kcid).phone);
	}

	@Test
	public void settingsRowsLeadToTheirScreens() throws Exception {
		String kcid = Host.loggedIn(server, PHONE, "abc123");
		SettingActivity s = Host.launch(SettingActivity.class, null);
		// Rows and target screens pair up by index.
		int[] rows = { R.id.setrebind, R.id.findpwd, R.id.setpassword, R.id.setcomset };
		Class<?>[] to = { RebindActivity.class, FindPasswordActivity.class, PasswordSetActivity.class, ComSetActivity.class };
		for (int i = 0; i < rows.length; i++) {
			click(s, rows[i]);
			assertEquals(to[i].getName(), shadowOf(s).getNextStartedActivity().getComponent().getClassName());
		}
		click(s, R.id.setlogout);
		assertEquals(Host.app().getString(R.string.setlogout), text(Host.next(s), R.id.tv_title));
		click(s, R.id.setAbout);
		Activity about = Host.next(s);
		int[] aboutRows = { R.id.iv_call, R.id.tv_attention, R.id.tv_lis };
		// Index 0 is unused: the first about row dials the service phone, and the other two open
		// the two service URLs.
		int[] aboutUrls = { 0, R.string.service_sina, R.string.service_tencent };
		for (int i = 0; i < 3; i++) {
			click(about, aboutRows[i]);
			Intent to2 = shadowOf(about).getNextStartedActivity();
			assertEquals(i == 0 ? "tel:" + Host.app().getString(R.string.service_phone) : Host.app().getString(aboutUrls[i]),
					to2.getDataString());
		}
		click(about, R.id.tv_copy);
		ClipboardManager cm = (ClipboardManager) Host.app().getSystemService(Context.CLIPBOARD_SERVICE);
		assertEquals(Host.app().getString(R.string.service_qq), cm.getText().toString());
		String[][] pages = { { "资费说明", "explain.html" }, { "帮助说明", "help.html" } };
		int[] pageRows = { R.id.set_explain, R.id.sethelp };
		for (int i = 0; i < 2; i++) {
			click(s, pageRows[i]);
			Activity w = Host.next(s);
			assertEquals(pages[i][0], text(w, R.id.tv_title));
			WebView web = w.findViewById(R.id.webView);
			assertEquals("file:///android_asset/" + pages[i][1], shadowOf(web).getLastLoadedUrl());
			// Opening each asset proves that the page the WebView loads is packaged; a missing
			// file would throw.
			Host.app().getAssets().open(pages[i][1]).close();
		}
		click(s, R.id.setfeedback);
		assertTrue(shadowOf(s).getNextStartedActivity().getDataString().contains("feedback.uid=" + kcid));
		click(s, R.id.setwap);
		assertEquals(Host.app().getString(R.string.service_wap), shadowOf(s).getNextStartedActivity().getDataString());
		click(s, R.id.btn_exit);
		// Exit asks for confirmation: cancel leaves the settings screen open, ok finishes it.
		click(dialogWith("确认退出吗"), R.id.btn_cancel);
		assertFalse(s.isFinishing());
		click(s, R.id.btn_exit);
		click(dialogWith("确认退出吗"), R.id.btn_ok);
		assertTrue(s.isFinishing());

		KFActivity kf = Host.launch(KFActivity.class, null);
		// The customer service screen dials the service phone, copies it to the clipboard and
		// opens the service web page.
		click(kf, R.id.btn_call);
		assertEquals("tel:" + Host.app().getString(R.string.service_phone), shadowOf(kf).getNextStartedActivity().getDataString());
		click(kf, R.id.btn_copy);
		assertEquals(Host.app().getString(R.string.service_phone), cm.getText().toString());
		click(kf, R.id.tv_web);
		assertEquals(Host.app().getString(R.string.service_web), shadowOf(kf).getNextStartedActivity().getDataString());
	}

	@Test
	public void comSetTogglesStayAndLocalCodeIsChecked() throws Exception {
		Host.loggedIn(server, PHONE, "abc123");
		ComSetActivity c = Host.launch(ComSetActivity.class, null);
		click(c, R.id.cb_sound);
		click(c, R.id.cb_auto_handup);
		click(c, R.id.cb_display);
		// Relaunching reads the saved state: each toggle has flipped from its starting value, and
		// display is stored as call.display in the user preferences.
		c = Host.launch(ComSetActivity.class, null);
		assertTrue(((CheckBox) c.findViewById(R.id.cb_sound)).isChecked());
		assertFalse(((CheckBox) c.findViewById(R.id.cb_auto_handup)).isChecked());
		assertFalse(((CheckBox) c.findViewById(R.id.cb_display)).isChecked());
		assertFalse(c.getUserPreferences().getBoolean("call.display", true));
		click(c, R.id.rl_setlocalcode);
		Activity lc = Host.next(c);
		// Empty and three-digit codes are refused with an error on the field and the screen stays
		// open; 0755 is accepted with result code 1 and shows in the settings when they reopen.
		String[][] codes = { { "", "请输入区号" }, { "123", "不是一个有效的区号" } };
		for (String[] cd : codes) {
			type(lc, R.id.et_loclocode, cd[0]);
			click(lc, R.id.btn_ok);
			assertEquals(cd[1], ((TextView) lc.findViewById(R.id.et_loclocode)).getError().toString());
			assertFalse(lc.isFinishing());
		}
		type(lc, R.id.et_loclocode, "0755");
		click(lc, R.id.btn_ok);
		assertTrue(lc.isFinishing());
		assertEquals(1, shadowOf(lc).getResultCode());
		assertEquals("0755", text(Host.launch(ComSetActivity.class, null), R.id.tvlocalcode));
	}

	// ---- helpers ----

	static void click(Activity a, int id) {
		a.findViewById(id).performClick();
		// Idles the main looper so that work the click posted has run before the next assertion.
		Host.idle();
	}

	static void click(Dialog d, int id) {
		d.findViewById(id).performClick();
		Host.idle();
	}

	/**
	 * Sets the text directly, without focus or key events; the field's input filters still apply,
	 * as the # check relies on.
	 */
	static void type(Activity a, int id, String s) {
		((TextView) a.findViewById(id)).setText(s);
	}

	static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	static void typePwd(Activity p, String old, String neu, String sure) {
		type(p, R.id.et_password, old);
		type(p, R.id.et_passwordnew, neu);
		type(p, R.id.et_passwordsure, sure);
		click(p, R.id.btn_passwordset);
	}

	static int dotRes(Activity g, int i) {
		ImageView dot = g.findViewById(R.id.layPoint).findViewWithTag(i);
		// The dot's drawable is identified by the resource it was created from.
		return shadowOf(dot.getDrawable()).getCreatedFromResId();
	}

	/** A fast left swipe across the pages. */
	static void swipe(Activity a) {
		touch(a, 300, 220, 140, 60);
	}

	static void touch(Activity a, float... xs) {
		long t = android.os.SystemClock.uptimeMillis();
		for (int i = 0; i < xs.length; i++) {
			// The first point presses, the last lifts and the rest move, all at y 300, 20 ms
			// apart.
			int action = i == 0 ? MotionEvent.ACTION_DOWN : i == xs.length - 1 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
			MotionEvent e = MotionEvent.obtain(t, t + 20 * i, action, xs[i], 300, 0);
			a.dispatchTouchEvent(e);
			e.recycle();
		}
		// Five seconds of simulated time let the page scroll finish before the caller checks the
		// result.
		Host.idleFor(5000);
	}

	/** The shown dialog whose texts contain s (waits for it). */
	static Dialog dialogWith(String s) {
		// A one-element array so the lambda can store the dialog it finds.
		Dialog[] found = new Dialog[1];
		Host.waitUntil(() -> {
			// Dismissed dialogs are skipped, and the last matching shown dialog wins.
			for (Dialog d : ShadowDialog.getShownDialogs())
				if (d.isShowing() && Host.texts(d).contains(s))
					found[0] = d;
			return found[0] != null;
		});
		return found[0];
	}
}
