/*
 * Native string functions reached through wjt; their bodies are not in Java.
 */
package com.ixrozo.jni;

public class wjtJNI {

	public final native static String sign(String data);
	
	public final native static String md5(String data);
	
	public final native static String crypt(String pwd);
}
