// Stand-in for the Umeng social share SDK (com.umeng.socialize.media.TencentWbShareContent).
package com.umeng.socialize.media;

import com.umeng.socialize.bean.SHARE_MEDIA;

public class TencentWbShareContent extends BaseShareContent {
	public TencentWbShareContent() {
		super(SHARE_MEDIA.TENCENT);
	}
}
