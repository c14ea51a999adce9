/*
 * Process-wide holder for the current user's account fields and feature switches, reached through
 * getInstance. init must run first with the Application, because it stores the context and reads
 * the four have* flags and the payment mode from string resources. A flag is on only when its
 * resource equals YES, ignoring case. clear wipes the login-related fields, and exit also resets
 * isSplash.
 */
package com.ixrozo.data;

import android.app.Application;
import android.content.Context;
import android.text.TextUtils;

import com.ixrozo.R;

import org.json.JSONArray;

public class UserData {

	private static UserData INSTANCE;

	private Context mContext;

	public boolean haveInvite;
	public boolean haveSip;
	public boolean haveVIP;
	public boolean haveSNS;
	public boolean isLogin = false;
	public boolean isSplash = false;
	public boolean findMethod = false;
	public String kcid;
	public String validDate;
	public String vipValidTime = "0";
	public String familyValidDate;
	public String paymentMode;
	public String password;
	public String giftsum;
	public String giftbalance;
	public String rebundsum;
	public String phone;
	public String balance = null;
	public String callTime = "";
	public String displayTime = "0天";
	public String refreshDate = "还未成功更新过";

	public int totalCallTime;// 呼叫总时长
	public int sipCallTime;// 免费拨打总分钟数

	public int refreshContactDetail = -1;

	public JSONArray packagelist;

	public boolean hasNewNotice;

	public static final String OPEN = "YES";
	public static final String NEW_USER = "1";
	public static final String OLD_USER = "0";

	// 客户的类型(充值模式：普通话费or现金卡)
	public static final String PAYMENT_MODE_NORMAL = "NORMAL";
	public static final String PAYMENT_MODE_CARD = "CARD";

	/**
	 * Private, so the only instance comes from getInstance. It is created lazily on the first
	 * call, without locking.
	 */
	private UserData() {
	}

	public void init(Application context) {
		mContext = context;

		haveSip = isOpen(R.string.have_sip);
		haveInvite = isOpen(R.string.have_invite);
		haveVIP = isOpen(R.string.have_VIP);
		haveSNS = isOpen(R.string.have_SNS);

		paymentMode = sForR(R.string.payment_mode);
	}
	
	public boolean isPaymentModeCard() {
		// Ignores case, so both "card" and "CARD" match. Returns false while paymentMode is null,
		// for example before init has run.
		return PAYMENT_MODE_CARD.equalsIgnoreCase(paymentMode);
	}


	private boolean isOpen(int resid) {
		return OPEN.equalsIgnoreCase(sForR(resid));
	}

	private String sForR(int resid) {
		return mContext.getResources().getString(resid);
	}

	public static UserData getInstance() {
		if (INSTANCE == null) {
			INSTANCE = new UserData();
		}
		return INSTANCE;
	}

	/**
	 * 清除用户
	 */
	public void clear() {
		// Leaves phone, displayTime, familyValidDate, the feature flags and paymentMode untouched,
		// so the resource-derived settings survive a logout. vipValidTime becomes "" and callTime
		// becomes null, which differ from their initial values "0" and "".
		isLogin = false;
		kcid = null;
		vipValidTime = "";
		validDate = null;
		password = null;
		balance = null;
		callTime = null;
		totalCallTime = 0;
		sipCallTime = 0;
		packagelist = null;
	}

	/**
	 * 退出系统
	 */
	public void exit() {
		clear();
		isSplash = false;
	}

	/**
	 * 用户普通通话天数是否为零
	 */
	public boolean isNoneDisplay() {
		// A null or empty value counts as none, and so does exactly "0天". A string such as "00天"
		// does not.
		return TextUtils.isEmpty(displayTime) || "0天".equals(displayTime);
	}

	/**
	 * 用户亲情网通话天数是否为零
	 */
	public boolean isNoneFamily() {
		return TextUtils.isEmpty(familyValidDate)
				|| "0天".equals(familyValidDate);
	}
}
