/*
 * Wraps one phone number and classifies it in setPhone as international, mobile, landline or none,
 * using PlaceUtil. From that class it derives a lazily cached area and a spaced display form.
 * getHighlightSearchPhone maps a raw substring onto that display form.
 */
package com.ixrozo.objects;

import android.text.TextUtils;
import android.util.Log;

import com.ixrozo.utils.PlaceUtil;

import java.io.Serializable;

public class PhoneData implements Serializable {

	public static final String[] TYPE_STRING = { "自定义", "家庭", "手机", "工作", "",
			"", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "",
			"", "" };
	public static final int TONE_NONE = 0;
	public static final int TONE_MOBILE = 1;
	public static final int TONE_TELPHONE = 2;
	public static final int TONE_INTERNATIONAL = 3;
	private static final long serialVersionUID = 1L;
	private String phone;
	private String area;
	/**
	 * Filled as a side effect of getTone(String) and used for international area and display.
	 */
	private String code;
	private String displayPhone;
	public int type;
	public int _id;
	public int index;
	public boolean isQueryLocation;
	public boolean isInvite;
	public int tone = TONE_NONE;
	public long time;
	public PhoneData() {
	}
	public PhoneData(String phone, int type, int id) {

		this.type = type;
		this._id = id;

		// setPhone runs last so the tone and code are computed for the stored number.
		this.setPhone(phone);
	}

	public void setPhone(String phone) {

		this.phone = phone;

		this.tone = getTone(phone);

		// Clears the cached display form so the next getDisplayPhone rebuilds it for the new
		// number.
		this.displayPhone = null;
	}

	public String getPhone() {
		return phone;
	}
	
	public int getTone(){
		return tone;
	}

	public String getArea() {
		// The lookup runs once. isQueryLocation is set before querying, so a null area is not
		// retried. A mobile number is not marked while PlaceUtil is uninitialised, so it can be
		// looked up later.
		if (isQueryLocation || phone == null) {
			return area;
		}
		if (TextUtils.isEmpty(area)) {

			if (tone == TONE_MOBILE) {
				if (PlaceUtil.hasInit()) {
					isQueryLocation = true;

					this.area = PlaceUtil.queryMobile(phone);
				}
			} else if (tone == TONE_TELPHONE) {
				isQueryLocation = true;
				this.area = PlaceUtil.queryTelecom(phone);
			} else if (tone == TONE_INTERNATIONAL) {
				isQueryLocation = true;
				this.area = PlaceUtil.queryInternational(code);
			}

		}

		return area;
	}

	public void setArea(String area){
		this.area = area;
	}
	
	public String getDisplayPhone() {
		if (displayPhone == null) {
			if (tone == TONE_MOBILE) {
				// Splits a mobile number 3-4-4, e.g. "13812345678" becomes "138 1234 5678"; this
				// needs at least 11 characters.
				this.displayPhone = String.format("%s %s %s",
						phone.substring(0, 3), phone.substring(3, 7),
						phone.subSequence(7, 11));
			} else if (tone == TONE_TELPHONE) {
				int index = 3;
				// A second digit above '2' means a 4-digit prefix: "05711234567" becomes "0571
				// 1234567", while "01012345678" becomes "010 12345678".
				if (phone.charAt(1) > '2') {
					index = 4;
				}

				this.displayPhone = String.format("%s %s",
						phone.substring(0, index), phone.substring(index));

			} else if (tone == TONE_INTERNATIONAL) {
				this.displayPhone = String.format("%s %s", code,
						phone.substring(code.length()));
			} else {
				this.displayPhone = phone;
			}

		}
		return displayPhone;
	}

	public String getHighlightSearchPhone(String s) {

		try {
			if (s != null) {

				// If s is absent, index is -1 and the substring below throws. The catch then
				// returns s unchanged.
				int index = phone.indexOf(s);
				int indexto = index + s.length();
				if (tone == TONE_MOBILE) {

					// Shifts both ends past the inserted spaces; e.g. "1234" in "13812345678"
					// gives index 3 and end 7, which become 4 and 8, selecting "1234" from "138
					// 1234 5678".
					if (indexto > 7) {
						indexto += 2;
					} else if (indexto > 3) {
						indexto++;
					}

					if (index >= 7) {
						index += 2;
					} else if (index >= 3) {
						index++;
					}
				} else if (tone == TONE_TELPHONE) {
					int split = 3;
					if (phone.charAt(1) > '2') {
						split = 4;
					}
					if (index >= split) {
						index++;
					}
					if (indexto > split) {
						indexto++;
					}

				}

				s = getDisplayPhone().substring(index, indexto);
			}
		} catch (Exception ex) {

			Log.i("PhoneData", "phone:" + phone + " highlightText:" + s);
			Log.e("PhoneData", "getHighlightSearchPhone error:" + ex.toString());
		}

		return s;
	}

	/**
	 * The international prefix is checked first, then mobile; landline applies only to numbers of
	 * 11 or 12 characters.
	 */
	private int getTone(String phone) {
		int tone = TONE_NONE;
		if (!TextUtils.isEmpty(phone)) {
			code = PlaceUtil.getInterNumber(phone);
			if (code != null) {
				return TONE_INTERNATIONAL;
			} else if (PlaceUtil.isMobileNumber(phone)) {

				return TONE_MOBILE;
			} else if ((phone.length() == 11 || phone.length() == 12)
					&& PlaceUtil.isTelecomNumber(phone)) {
				return TONE_TELPHONE;
			}
		}

		return tone;
	}
}
