// Stand-in for the Umeng social share SDK (com.umeng.socialize.bean.SocializeEntity): the entity a share is made under.
package com.umeng.socialize.bean;

public class SocializeEntity {
	public final String descriptor;
	public final RequestType requestType;

	public SocializeEntity(String descriptor, RequestType requestType) {
		this.descriptor = descriptor;
		this.requestType = requestType;
	}
}
