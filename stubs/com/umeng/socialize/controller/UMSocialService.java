// Stand-in for the Umeng social share SDK (com.umeng.socialize.controller.UMSocialService). Nothing
// leaves the device: directShare reports onStart, then onComplete(media, 200, entity) on the main looper,
// and keeps what was shared in lastShareMedia / lastShareContent.
package com.umeng.socialize.controller;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.umeng.socialize.bean.RequestType;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.bean.SocializeConfig;
import com.umeng.socialize.bean.SocializeEntity;
import com.umeng.socialize.controller.listener.SocializeListeners.SnsPostListener;
import com.umeng.socialize.media.BaseShareContent;
import com.umeng.socialize.media.UMImage;

import java.util.EnumMap;
import java.util.Map;

public class UMSocialService {
	public static volatile SHARE_MEDIA lastShareMedia;
	/** The text shared last: the platform's own content if one was set, else the default text. */
	public static volatile String lastShareContent;

	private final SocializeEntity entity;
	private final Map<SHARE_MEDIA, BaseShareContent> medias = new EnumMap<SHARE_MEDIA, BaseShareContent>(SHARE_MEDIA.class);
	private String shareContent;
	private UMImage shareImage;

	UMSocialService(String descriptor, RequestType type) {
		entity = new SocializeEntity(descriptor, type);
	}

	public void setShareContent(String content) {
		shareContent = content;
	}

	public void setShareImage(UMImage image) {
		shareImage = image;
	}

	public void setShareMedia(BaseShareContent media) {
		medias.put(media.platform, media);
	}

	public SocializeConfig getConfig() {
		return SocializeConfig.getSocializeConfig();
	}

	public void directShare(Activity activity, final SHARE_MEDIA media, final SnsPostListener listener) {
		listener.onStart();
		BaseShareContent c = medias.get(media);
		lastShareMedia = media;
		lastShareContent = c != null && c.shareContent != null ? c.shareContent : shareContent;
		Log.d("UMSocialService", "share to " + media + ": " + lastShareContent);
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				listener.onComplete(media, 200, entity);
			}
		});
	}
}
