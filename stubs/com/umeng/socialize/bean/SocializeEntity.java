// Stand-in for the Umeng social share SDK (com.umeng.socialize.bean.SocializeEntity): the entity a share is made under.
package com.umeng.socialize.bean;

public class SocializeEntity {
}
