// Stand-in for the Umeng social share SDK (com.umeng.socialize.controller.UMSocialService). Nothing
// leaves the device: directShare reports onStart, then onComplete(media, 200, entity) on the main looper,
// and keeps the platform in lastShareMedia.
package com.umeng.socialize.controller;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.bean.SocializeConfig;
import com.umeng.socialize.bean.SocializeEntity;
import com.umeng.socialize.controller.listener.SocializeListeners.SnsPostListener;
import com.umeng.socialize.media.BaseShareContent;
import com.umeng.socialize.media.UMImage;

public class UMSocialService {
	/** For tests: the platform shared to last. */
	public static SHARE_MEDIA lastShareMedia;

	private final SocializeEntity entity = new SocializeEntity();

	UMSocialService() {
	}

	/**
	 * Ignored by this stub, unlike the real service, which keeps the text as the content of later
	 * shares.
	 */
	public void setShareContent(String content) {
	}

	public void setShareImage(UMImage image) {
	}

	public void setShareMedia(BaseShareContent media) {
	}

	public SocializeConfig getConfig() {
		return SocializeConfig.getSocializeConfig();
	}

	public void directShare(Activity activity, final SHARE_MEDIA media, final SnsPostListener listener) {
		listener.onStart();
		lastShareMedia = media;
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				listener.onComplete(media, 200, entity);
			}
		});
	}
}
