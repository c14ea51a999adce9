/*
 * Static wrappers that forward sign, md5 and crypt calls to the native methods of wjtJNI.
 */
package com.ixrozo.jni;

public class wjt {
	
	public static String sign(String data){
		return wjtJNI.sign(data);
	}
	public static String md5(String data) {
		return wjtJNI.md5(data);
	}

	public static String crypt(String pwd){
		return wjtJNI.crypt(pwd);
	}
}
