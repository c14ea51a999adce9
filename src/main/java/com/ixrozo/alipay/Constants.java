/*
 * These are process-wide static slots that stay null until assigned at runtime.
 */
package com.ixrozo.alipay;

/**
 * Alipay merchant settings; RechargeWayActivity fills them from the server's pay data.
 */
public class Constants {

	public static String PARTNER;
	public static String SELLER;
	public static String RSA_PRIVATE;
	public static String RSA_PUBLIC;
}
