// Stand-in for the Umeng social share SDK (com.umeng.socialize.media.BaseShareContent): the common
// supertype of the per-platform share contents. Nothing is shared anywhere, so nothing is kept.
package com.umeng.socialize.media;

public abstract class BaseShareContent {
	public void setShareContent(String content) {
	}

	public void setTitle(String title) {
	}

	public void setShareImage(UMImage image) {
	}

	public void setTargetUrl(String url) {
	}
}
