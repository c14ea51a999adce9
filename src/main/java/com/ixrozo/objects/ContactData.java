/*
 * Holds one contact's name, pinyin forms and phone numbers, and matches them against search
 * patterns. Each match call records the matched text per field and the first matching number. A
 * per-contact default number is kept in one SharedPreferences file keyed by _id, and the favorite
 * flag in another keyed by "F" plus contact_id. getSearchPhoneData returns the number from the
 * last match call, or else the default.
 */
package com.ixrozo.objects;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ContactData implements Serializable {

	public static final int FAVORITE_MAX_COUNT = 4;
	
	public String name;
	public String matchName;
	public String phone;
	public List<PhoneData> phones = new ArrayList<PhoneData>();
	public String pinyin;
	public String PY;
	public String matchPinyin;
	public String matchPY;
	/**
	 * Cleared at the start of each match call and set to the first number that matched.
	 */
	private PhoneData searchPhoneData;
	public String matchPhone;
	
	public String alpha;
	public byte[] headimg;
	
	public int _id;
	public int contact_id;
	
	public boolean recommend;
	
	public boolean isEnglishName;
	
	public int position;

	public int index;
	
	/**
	 * Appends when the new _id is at least the last one, otherwise inserts at the front; e.g. ids
	 * 5, 7 then 3 give [3, 5, 7].
	 */
	public void add(PhoneData p){
		int count = phones.size();
		if (count == 0 || p._id >= phones.get(count - 1)._id) {
			phones.add(p);
		} else {
			phones.add(0, p);
		}
	}

	public String getAreaByPhone(String phone) {
		for (PhoneData p : phones) {
			if (p.getPhone().equals(phone)) {
				return p.getArea();
			}
		}
		// Returns a single space, not null, when no stored number equals the argument.
		return " ";
	}

	private PhoneData defaultPhoneData;
	
	/**
	 * Cached after the first call. It falls back to the first number when nothing is stored under
	 * _id or the stored number is no longer in phones.
	 */
	public PhoneData getDefaultPhoneData(Context context) {
		if (phones.isEmpty()) {
			return null;
		}
		if (defaultPhoneData == null) {
			defaultPhoneData = phones.get(0);
			String defaultPhone = getPreferences(context).getString(_id + "", null);
			if (defaultPhone != null) {
				for (PhoneData pd : phones) {
					if (defaultPhone.equals(pd.getPhone())) {
						defaultPhoneData = pd;
						break;
					}
				}
			}
		}
		return defaultPhoneData;
	}
	
	public PhoneData getSearchPhoneData(Context context) {
		if (searchPhoneData != null) {
			return searchPhoneData;
		}
		return getDefaultPhoneData(context);
	}

	public int getFavoriteCount(Context context) {
		// Counts every key in the favorites file, which equals the number of favorites because
		// unsetting removes the key.
		return getFavoritePreferences(context).getAll().size();
	}
	

	public boolean getFavorite(Context context) {
		return getFavoritePreferences(context).getBoolean("F" + contact_id,
				false);
	}

	public void setFavorite(Context context, boolean value) {
		if (value) {
			getFavoritePreferences(context).edit().putBoolean("F" + contact_id, true).commit();
		} else {
			// The key is removed instead of storing false so that getFavoriteCount stays accurate.
			getFavoritePreferences(context).edit().remove("F" + contact_id).commit();
		}

	}
	private SharedPreferences getFavoritePreferences(Context context) {
		return context.getSharedPreferences("com.bobo.favorite", Context.MODE_PRIVATE);

	}
	/**
	 * Name and PY are matched with patternNumber and pinyin with pattern. All three are checked,
	 * then the numbers until the first hit, which also overwrites the phone field. A null name,
	 * pinyin or PY throws inside matcher().
	 */
	public boolean isMatch(Pattern patternNumber, Pattern pattern) {
		searchPhoneData = null;
		boolean match = false;
		Matcher matcherName = patternNumber.matcher(name);
		Matcher matcherPinyin = pattern.matcher(pinyin);
		Matcher matcherPY = patternNumber.matcher(PY);

		matchPhone = null;
		matchPinyin = null;
		matchPY = null;
		matchName = null;
		if (matcherName.find()) {

			this.matchName = matcherName.group();

			match = true;
		}

		if (matcherPY.find()) {
			this.matchPY = matcherPY.group();

			match = true;
		}

		if (matcherPinyin.find()) {

			this.matchPinyin = matcherPinyin.group();

			match = true;
		}

		for (PhoneData s : phones) {
			Matcher matcherPhone = patternNumber.matcher(s.getPhone());
			if (matcherPhone.find()) {
				matchPhone = matcherPhone.group();
				phone = s.getPhone();
				match = true;
				searchPhoneData = s;
				break;
			}
		}

		return match;
	}

	public boolean matchContact(Pattern patternNumber, Pattern pattern) {
		searchPhoneData = null;
		boolean match = false;
		Matcher matcherName = patternNumber.matcher(name);
		// Pinyin is upper-cased before matching, and the match length then cuts from index 0 of
		// the original pinyin; e.g. "zhangsan" matched as "ZHANG" gives "zhang".
		Matcher matcherPinyin = pattern.matcher(pinyin.toUpperCase());
		Matcher matcherPY = patternNumber.matcher(PY);

		matchPhone = null;
		matchPinyin = null;
		matchPY = null;
		matchName = null;
		if (matcherName.find()) {
			this.matchName = matcherName.group();
			match = true;
		}

		// Pinyin is tried only when PY does not match, unlike isMatch, which checks both.
		if (matcherPY.find()) {
			this.matchPY = matcherPY.group();
			match = true;
		} else if (matcherPinyin.find()) {
			String str = matcherPinyin.group();
			this.matchPinyin = pinyin.substring(0, str.length());
			match = true;
		}
		
		for (PhoneData s : phones) {
			Matcher matcherPhone = patternNumber.matcher(s.getPhone());
			if (matcherPhone.find()) {
				matchPhone = matcherPhone.group();
				phone = s.getPhone();
				match = true;
				searchPhoneData = s;
				break;
			}
		}

		return match;
	}
	
	/**
	 * Updates the cache and persists the choice under _id so later instances pick the same number.
	 */
	public void setDefaultPhone(Context context, PhoneData pd) {
		defaultPhoneData = pd;
		getPreferences(context).edit().putString(_id + "", pd.getPhone()).commit();
	}

	
	public SharedPreferences getPreferences(Context context) {
		return context.getSharedPreferences("com.okboo.defaultphone", Context.MODE_PRIVATE);
	}
	
	public Bitmap getHeadImage() {
		Bitmap icon = null;
		// A null or empty image gives null without decoding.
		if (headimg != null && headimg.length > 0) {
			icon = BitmapFactory.decodeByteArray(headimg, 0, headimg.length);
		}
		return icon;
	}
	
	/**
	 * True as soon as any number is classified as mobile.
	 */
	public boolean hadMobileNumber() {
		boolean hadMobile = false;
		for (PhoneData pd : phones) {
			if (pd.getTone() == PhoneData.TONE_MOBILE) {
				hadMobile = true;
				break;
			}
		}
		return hadMobile;
	}

}
