/*
 * Robolectric tests that fix the behaviour of shared helpers and custom views by driving them
 * directly. They cover BaseDialog's button indexes and dismissal, the Tools number, date, JSON and
 * span helpers, PlaceUtil and PhoneData lookups, ColorTextView highlighting, and AlphaView's
 * touch-to-letter mapping. Each test builds its own objects; only placeLookups waits for data that
 * loads at application start.
 */
package com.ixrozo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Color;
import android.os.SystemClock;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.MotionEvent;
import android.view.View;

import com.ixrozo.host.Host;
import com.ixrozo.objects.PhoneData;
import com.ixrozo.utils.ContactUtil;
import com.ixrozo.utils.PlaceUtil;
import com.ixrozo.utils.Tools;
import com.ixrozo.view.AlphaView;
import com.ixrozo.view.BaseDialog;
import com.ixrozo.widget.ColorTextView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/** Issue 3: the rules of the added utils, views and widgets that the screens rest on. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {

	@Test
	public void baseDialogButtonIndexesAndDismissal() {
		Activity a = Robolectric.buildActivity(Activity.class).setup().get();
		final List<Integer> clicks = new ArrayList<Integer>();
		// Every click appends the index the dialog reports, so one list records the order across
		// all the dialogs and is checked once at the end.
		BaseDialog.ActionListener record = (d, i) -> clicks.add(i);
		BaseDialog d = new BaseDialog(a);
		d.setMessage("m");
		d.setOtherButtons(new String[] { "a", "b" });
		d.setCancelButton("x");
		d.show();
		d.setListener(record); // callers often set it after show()
		// The cancel click must report index 0 and dismiss, even though the listener was attached
		// after show().
		d.findViewById(R.id.btn_cancel).performClick();
		assertFalse(d.isShowing());
		d.show();
		// The second of the two other buttons, reported as 2.
		clickText(d, "b");
		assertFalse(d.isShowing());
		// no cancel button: the first other button is still 1
		BaseDialog only = new BaseDialog(a);
		only.setOtherButtons(new String[] { "login" });
		only.setListener(record);
		only.show();
		assertEquals(View.GONE, only.findViewById(R.id.btn_cancel).getVisibility());
		clickText(only, "login");
		assertFalse(only.isShowing());
		// 0 from cancel, 2 from "b", 1 from "login": the other buttons are numbered from 1 whether
		// or not a cancel button exists.
		assertEquals("[0, 2, 1]", clicks.toString());
		// a middle view is there before show()
		BaseDialog mid = new BaseDialog(a);
		mid.setmidconView(R.layout.dialog_edittext);
		assertNotNull(mid.findViewById(R.id.et_msg));
	}

	/**
	 * Finds the button by its label in the dialog's window and insists the label is unique, so the
	 * click cannot land on the wrong view.
	 */
	private static void clickText(BaseDialog d, String text) {
		ArrayList<View> found = new ArrayList<View>();
		d.getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
		assertEquals(1, found.size());
		found.get(0).performClick();
	}

	@Test
	public void toolsNumberDateAndReasonRules() throws Exception {
		// Eleven digits count as a mobile number; dropping one digit makes the check fail.
		assertTrue(Tools.isMobileNumber("13800138000"));
		assertFalse(Tools.isMobileNumber("1380013800"));
		// The +86 prefix, spaces and dashes are dropped, and null becomes an empty string.
		assertEquals("13800138000", Tools.getCallPhone("+86 138-0013-8000"));
		assertEquals("", Tools.getCallPhone(null));

		String p = "yyyy-MM-dd HH:mm:ss";
		// dateParse returns null for empty or unparseable input instead of throwing, and
		// Date2String turns null into an empty string.
		assertNull(Tools.dateParse("", p));
		assertNull(Tools.dateParse("soon", p));
		assertEquals("2024-03-05 08:09:10", Tools.Date2String(Tools.dateParse("2024-03-05 08:09:10", p), p));
		assertEquals("", Tools.Date2String(null, "yyyyMMdd"));
		// Setting the clock to 00:01 today puts a time two minutes earlier at 23:59 on the
		// previous day, so one calendar covers both the today and yesterday branches.
		Calendar c = Calendar.getInstance();
		c.set(Calendar.HOUR_OF_DAY, 0);
		c.set(Calendar.MINUTE, 1);
		assertEquals("00:01", Tools.prettyDateFormat(c.getTimeInMillis(), true).toString());
		// The previous day shows its label with the time when the flag is true and the label alone
		// when it is false.
		assertEquals("昨天 23:59", Tools.prettyDateFormat(c.getTimeInMillis() - 2 * 60000, true).toString());
		assertEquals("昨天", Tools.prettyDateFormat(c.getTimeInMillis() - 2 * 60000, false).toString());
		// Two years back is outside the relative labels, so the full yyyy-MM-dd date is expected.
		c.add(Calendar.YEAR, -2);
		assertEquals(Tools.Date2String(c.getTime(), "yyyy-MM-dd"), Tools.prettyDateFormat(c.getTimeInMillis(), false).toString());

		// When msg is present it wins over reason; without msg, reason is used; a null object
		// still yields a non-empty message.
		assertEquals("m", Tools.getJsonReason(new JSONObject("{\"result\":\"1\",\"msg\":\"m\",\"reason\":\"r\"}")));
		assertEquals("r", Tools.getJsonReason(new JSONObject("{\"result\":\"1\",\"reason\":\"r\"}")));
		assertFalse(Tools.getJsonReason(null).isEmpty());

		// the keypad's call-log menu: coloured span, plain toString for its indexOf matching
		CharSequence item = Tools.colorTextView("推荐13800138000使用", 2, 13, Color.RED);
		assertEquals("推荐13800138000使用", item.toString());
		ForegroundColorSpan[] spans = ((Spanned) item).getSpans(0, item.length(), ForegroundColorSpan.class);
		assertEquals(1, spans.length);
		assertEquals(2, ((Spanned) item).getSpanStart(spans[0]));
		assertEquals(13, ((Spanned) item).getSpanEnd(spans[0]));
	}

	@Test
	public void placeLookups() {
		// Blocks until PlaceUtil reports its lookup data ready, since every assertion below reads
		// from that data.
		Host.waitUntil(PlaceUtil::hasInit); // started by the application
		PhoneData mobile = new PhoneData("13800138000", 2, 1);
		assertEquals(PhoneData.TONE_MOBILE, mobile.getTone());
		assertEquals("北京", mobile.getArea());
		// Mobile numbers are grouped 3-4-4; the landline below keeps its area code as its own
		// group.
		assertEquals("138 0013 8000", mobile.getDisplayPhone());
		assertEquals("010", PlaceUtil.queryTelecomCode(PlaceUtil.queryMobile("13800138000")));

		PhoneData land = new PhoneData("075512345678", 1, 2);
		assertEquals(PhoneData.TONE_TELPHONE, land.getTone());
		assertEquals("深圳", land.getArea());
		assertEquals("0755 12345678", land.getDisplayPhone());
		assertEquals("北京", new PhoneData("01012345678", 1, 3).getArea());
		// Eight digits without an area code do not count as a telecom number; with 010 in front
		// they do.
		assertFalse(PlaceUtil.isTelecomNumber("87654321")); // local: the caller adds the area code
		assertTrue(PlaceUtil.isTelecomNumber("01087654321"));

		PhoneData hk = new PhoneData("+85291234567", 2, 4);
		assertEquals(PhoneData.TONE_INTERNATIONAL, hk.getTone());
		assertEquals("中国香港", hk.getArea());
		assertEquals("+852 91234567", hk.getDisplayPhone());
		// getInterNumber extracts the international prefix that was dialled, and gives null for an
		// unknown country code or a domestic mobile number.
		assertEquals("001", PlaceUtil.getInterNumber("0016502530000"));
		assertEquals("美国/加拿大", new PhoneData("0016502530000", 2, 5).getArea());

		assertNull(new PhoneData("13312345678", 2, 6).getArea()); // mobile, prefix not in the data
		assertNull(new PhoneData("09991234567", 1, 7).getArea()); // landline, area code not in the data
		assertNull(PlaceUtil.getInterNumber("+999123456"));
		assertNull(PlaceUtil.getInterNumber("13800138000"));
		// Five digits match no pattern: tone NONE, no area, and the number is displayed unchanged.
		PhoneData other = new PhoneData("12345", 2, 8);
		assertEquals(PhoneData.TONE_NONE, other.getTone());
		assertNull(other.getArea());
		assertEquals("12345", other.getDisplayPhone());
	}

	@Test
	public void colorTextViewHighlights() {
		ColorTextView v = new ColorTextView(Host.app(), null);
		// Initials pass: Z at 0 is a capital, the lowercase h of Zhang is skipped, and H at 5 is
		// taken.
		v.setShortText("ZhangHua", "zh"); // pinyin initials, not the h of Zhang
		assertEquals("[0, 5]", starts(v).toString());
		// Chinese characters are not upper case, so the initials pass fails and the any-character
		// pass finds indices 1 and 2.
		v.setShortText("张三丰", "三丰"); // the same span of the name
		assertEquals("[1, 2]", starts(v).toString());
		// The first case-insensitive match of "san" starts at 5, and its span ends at 8, just past
		// the three letters.
		v.setText("ZhangSanFeng", "san");
		assertEquals("[5]", starts(v).toString());
		assertEquals(8, ((Spanned) v.getText()).getSpanEnd(((Spanned) v.getText()).getSpans(0, 12, Object.class)[0]));
		// The cast selects the two-argument overload; with a null highlight the view holds plain
		// text, so no span starts are found.
		v.setText("13800138000", (String) null);
		assertEquals("13800138000", v.getText().toString());
		assertEquals("[]", starts(v).toString());
		try {
			// There is no x in the text, so both passes fail and setShortText throws.
			v.setShortText("Zhang", "x");
			throw new AssertionError("no exception");
		} catch (IllegalArgumentException expected) {
		}
	}

	private static List<Integer> starts(ColorTextView v) {
		List<Integer> l = new ArrayList<Integer>();
		// Text set without spans need not be Spanned, and then the list stays empty.
		if (v.getText() instanceof Spanned) {
			Spanned s = (Spanned) v.getText();
			for (ForegroundColorSpan span : s.getSpans(0, s.length(), ForegroundColorSpan.class))
				l.add(s.getSpanStart(span));
		}
		// Sorted so the assertions do not depend on the order in which getSpans returns spans.
		java.util.Collections.sort(l);
		return l;
	}

	@Test
	public void alphaViewLetters() {
		AlphaView v = new AlphaView(Host.app(), null);
		v.measure(View.MeasureSpec.makeMeasureSpec(20, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(280, View.MeasureSpec.EXACTLY));
		v.layout(0, 0, 20, 280); // 28 letters, 10 px each
		final StringBuilder seen = new StringBuilder();
		v.setOnRulerChangedListener(new AlphaView.OnAlphaChangedListener() {
			public void onActionChanged(boolean down) {
				seen.append(down ? "(" : ")");
			}

			public void onSearchPressed() {
			}

			public void onTextChanged(char text) {
				seen.append(text);
			}
		});
		// With 10 px per letter, each y lands on index y / 10: 5 gives 0 (KEY_START), 15 and 18
		// give 1 (A), 265 gives 26 (Z), 275 gives 27 (KEY_POUND), and 125 later gives 12 (L).
		touch(v, MotionEvent.ACTION_DOWN, 5);
		touch(v, MotionEvent.ACTION_MOVE, 15);
		touch(v, MotionEvent.ACTION_MOVE, 18); // same letter: not repeated
		touch(v, MotionEvent.ACTION_MOVE, 265);
		touch(v, MotionEvent.ACTION_MOVE, 275);
		touch(v, MotionEvent.ACTION_MOVE, 400); // below the view: still the last letter
		touch(v, MotionEvent.ACTION_UP, 400);
		// "(" is written on the press and ")" on the release, with each distinct letter between
		// them once, in the order touched.
		assertEquals("(" + ContactUtil.KEY_START + "AZ" + ContactUtil.KEY_POUND + ")", seen.toString());
		seen.setLength(0);
		// A new press starts a new gesture, so its letter is reported even though no move follows.
		touch(v, MotionEvent.ACTION_DOWN, 125);
		touch(v, MotionEvent.ACTION_UP, 125);
		assertEquals("(L)", seen.toString());
	}

	private static void touch(View v, int action, float y) {
		long t = SystemClock.uptimeMillis();
		// x = 10 keeps every event inside the 20 px width, so only y chooses the letter.
		MotionEvent e = MotionEvent.obtain(t, t, action, 10, y, 0);
		v.dispatchTouchEvent(e);
		e.recycle();
	}
}
