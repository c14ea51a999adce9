// Stand-in for the Umeng social share SDK (com.umeng.socialize.media.TencentWbShareContent).
package com.umeng.socialize.media;

public class TencentWbShareContent extends BaseShareContent {
}
