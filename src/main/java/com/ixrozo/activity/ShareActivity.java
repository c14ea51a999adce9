/*
 * Lets the user edit a promotional message and share it to one of five social platforms through a
 * social SDK controller, together with the app icon and a link built from service_wap and the
 * user's kcid. On create, the text box is filled from cached content or a default, then initShares
 * configures the controller, then queryShareContent asks the server for fresh text and caches it.
 * Each platform tap reruns initShares and calls directShare. After a successful post, the server
 * is told through commitShareStatus only on the first share of a calendar day, which is tracked as
 * a yyyyMMdd string in user preferences.
 */
package com.ixrozo.activity;

import android.content.ContentValues;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.umeng.socialize.bean.RequestType;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.bean.SocializeEntity;
import com.umeng.socialize.controller.UMServiceFactory;
import com.umeng.socialize.controller.UMSocialService;
import com.umeng.socialize.controller.listener.SocializeListeners;
import com.umeng.socialize.media.QQShareContent;
import com.umeng.socialize.media.QZoneShareContent;
import com.umeng.socialize.media.SinaShareContent;
import com.umeng.socialize.media.TencentWbShareContent;
import com.umeng.socialize.media.UMImage;
import com.umeng.socialize.sso.QZoneSsoHandler;
import com.umeng.socialize.sso.SinaSsoHandler;
import com.umeng.socialize.sso.TencentWBSsoHandler;
import com.umeng.socialize.sso.UMQQSsoHandler;
import com.umeng.socialize.sso.UMSsoHandler;
import com.umeng.socialize.weixin.controller.UMWXHandler;
import com.umeng.socialize.weixin.media.CircleShareContent;
import com.umeng.socialize.weixin.media.WeiXinShareContent;
import com.ixrozo.R;
import com.ixrozo.core.AsyncHttp;
import com.ixrozo.core.NetTools;
import com.ixrozo.data.UserData;
import com.ixrozo.utils.Tools;

import java.util.Date;

import org.json.JSONObject;

public class ShareActivity extends BaseActivity implements View.OnClickListener {

	/**
	 * One controller serves the activity's lifetime. initShares registers handlers and
	 * per-platform content on it, and onActivityResult asks it for the SSO handler that matches a
	 * request code.
	 */
	private final UMSocialService controller = UMServiceFactory
			.getUMSocialService("分享有礼", RequestType.SOCIAL);
	private static final String THIS_FILE = "ShareActivity";
	private static final String PREFS_SHARE = "share";
	/**
	 * This key is in per-user preferences and holds the date of the last reported share; the
	 * content key below is in default preferences instead.
	 */
	private static final String PREFS_SHARE_TIME = "com.wyt.share.time";
	private static final String PREFS_SHARE_CONTENT = "com.wyt.share.content";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.layout_share);

		setCustomTitle(R.string.share_title, true);

		init();

		initShares();

		queryShareContent();
	}

	private TextWatcher watcher = new TextWatcher() {

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {

		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}

		@Override
		public void afterTextChanged(Editable s) {
			// Shows the characters left out of 140; the value goes negative past the limit, so 150
			// characters show -10.
			tvCount.setText("" + (TEXT_MAX_LENGTH - s.length()));
		}
	};

	private TextView tvCount;
	private EditText etMessage;
	private final int TEXT_MAX_LENGTH = 140;
	/**
	 * Fallback text, used only while no server content has been cached under PREFS_SHARE_CONTENT.
	 */
	private String message = "打长途低至5分钱/分钟，注册就送。";

	private void init() {
		TextView tvshare = (TextView) findViewById(R.id.tv_share);
		tvshare.setText(Html.fromHtml(sForR(R.string.share_pro)));

		String defaultContent = getDefaultPreferences().getString(
				PREFS_SHARE_CONTENT, message);
		tvCount = (TextView) findViewById(R.id.tv_count);
		etMessage = (EditText) findViewById(R.id.et_message);
		// The watcher is attached before setText, so the counter also reflects the initial text;
		// the cursor is then moved to the end.
		etMessage.addTextChangedListener(watcher);
		etMessage.setText(defaultContent);
		etMessage.setSelection(defaultContent.length());

		// The WEIXIN icon is shown only when the app runs under one specific package name; the
		// other four icons keep their layout visibility.
		if (!getPackageName().equals("com.dotalk")) {
			findViewById(R.id.iv_weixin).setVisibility(View.GONE);
		} else {
			findViewById(R.id.iv_weixin).setVisibility(View.VISIBLE);
		}

		int[] ids = { R.id.iv_weixin, R.id.iv_qq, R.id.iv_qzone, R.id.iv_sina,
				R.id.iv_tencent };
		for (int idv : ids) {
			findViewById(idv).setOnClickListener(this);
		}

	}

	/**
	 * Returns true only when the stored string equals today's yyyyMMdd string. A value stored on
	 * an earlier day gives false, and so does no stored value (null).
	 */
	private boolean isTodaySharing() {
		Date date = new Date();
		String prevTime = getUserPreferences().getString(PREFS_SHARE_TIME,
				null);
		String today = Tools.Date2String(date, "yyyyMMdd");

		return today.equals(prevTime);
	}

	private void saveSharingTime() {
		// commit writes the date synchronously, so isTodaySharing already sees it for any later
		// share that day and skips the server report.
		String today = Tools.Date2String(new Date(), "yyyyMMdd");

		getUserPreferences().edit().putString(PREFS_SHARE_TIME, today)
				.commit();

	}

	private void queryShareContent() {
		AsyncHttp.Handler handler = new AsyncHttp.Handler() {

			@Override
			public Object doInBackground() {
				Intent intent = getIntent();
				Bundle bundle = intent.getExtras();
				// Without extras the sequence number sent is -100. With extras that lack the
				// DRAWPOSITION key, Bundle.getInt returns 0.
				int drawingPosition = -100;
				if (bundle != null) {
					drawingPosition = bundle.getInt("DRAWPOSITION");
				}

				ContentValues cv = new ContentValues();
				cv.put("seqNumber", drawingPosition);
				
				// The action name comes from default preferences under the key share; an empty
				// string is passed when none is stored.
				String httpAction = getDefaultPreferences().getString(PREFS_SHARE, "");
				return NetTools.getInstance()
						.requestAction(httpAction,cv);
			}

			@Override
			public void onPostExecute(Object result) {
				JSONObject json = (JSONObject) result;

				// Only a result of "0" with non-empty content replaces the text and the cached
				// copy. Any exception while reading the JSON leaves the current text as it is.
				try {
					if ("0".equals(json.getString("result"))) {
						String content = json.getString("content");
						if (!TextUtils.isEmpty(content)) {
							etMessage.setText(content);
							etMessage.setSelection(content.length());

							getDefaultPreferences().edit()
									.putString(PREFS_SHARE_CONTENT, content)
									.commit();
						}
					}
				} catch (Exception e) {
				}
			}
		};
		new AsyncHttp(this, handler).execute();
	}

	private void commitShareStatus(final String snsSt) {
		
		AsyncHttp.Handler handler = new AsyncHttp.Handler() {

			@Override
			public Object doInBackground() {
				ContentValues attr = new ContentValues();
				attr.put("shareTo", snsSt);
				return NetTools.getInstance().requestAction(
						"user_share", attr);
			}

			@Override
			public void onPostExecute(Object result) {
				
				// The progress dialog is dismissed first, whatever the outcome. Success also
				// stores today's date and shows the server's msg, or a default text when msg is
				// null.
				dismissProgressDialog();
				JSONObject json = (JSONObject) result;
				
				try{
					// The reason is read before the result check so the failure branch can show
					// it.
					String reason = Tools.getJsonReason(json);
					
					if ("0".equals(json.getString("result"))) {
						saveSharingTime();
						

						String s = json.isNull("msg") ? "分享成功" : json
								.getString("msg");
						showDialog(s);
					} else {
						showDialog(reason);
					}
				} catch(Exception e){
					showDialog("分享失败");
				}
			}
		};
		new AsyncHttp(this, handler).execute();
	}

	private void setShareListener(final SHARE_MEDIA platform) {
		// Rebuilding the share content right before sharing picks up any edits made to the text
		// box since onCreate.
		initShares();
		controller.directShare(ShareActivity.this, platform,
				new SocializeListeners.SnsPostListener() {

					@Override
					public void onStart() {
						if(platform != SHARE_MEDIA.WEIXIN && platform != SHARE_MEDIA.QQ && platform == SHARE_MEDIA.QZONE){
							
						}
					}

					@Override
					public void onComplete(SHARE_MEDIA media, int status,
							SocializeEntity entity) {
						// Status 200 counts as success. If a share was already reported today,
						// only local feedback is given; otherwise commitShareStatus reports the
						// platform's enum name and shows the server's answer.
						if (status == 200) {
							if (isTodaySharing()) {
								dismissProgressDialog();
								
								// WEIXIN, QQ and QZONE get no dialog here; SINA and TENCENT do.
								if(platform != SHARE_MEDIA.WEIXIN && platform != SHARE_MEDIA.QQ && platform != SHARE_MEDIA.QZONE){//微信 QQ QQ空间不弹窗
									showDialog("分享成功");
								}
							} else {
								commitShareStatus(platform.name());
							}
						} else {
							// Failures are not reported to the server and leave the stored date
							// unchanged, so a later success the same day can still be reported.
							dismissProgressDialog();
							
							if(platform != SHARE_MEDIA.WEIXIN && platform != SHARE_MEDIA.QQ && platform != SHARE_MEDIA.QZONE){//微信 QQ QQ空间不弹窗
								showDialog("分享失败, 请重试!");
							}
						}
					}
				});
	}

	/**
	 * Every share content copies etMessage's text at this moment. It runs in onCreate and again
	 * before each share, so the text shared is the one shown then, edited or from the server.
	 */
	private void initShares() {
		// The icon resource is decoded into a bitmap on each call, and that one image is shared by
		// all platform contents.
		UMImage image = new UMImage(this, BitmapFactory.decodeResource(
				getResources(), R.drawable.icon));
		controller.setShareImage(image);

		// 设置分享内容
		controller.setShareContent(etMessage.getText().toString());

		String appId = "YOUR_WEIXIN_APP_ID";
		String appSecret = "YOUR_WEIXIN_APP_SECRET";
		// The target link is the service_wap string with "a" and the user's kcid appended.
		String contentUrl = new StringBuilder(String.valueOf(sForR(R.string.service_wap)))
				.append("a").append(UserData.getInstance().kcid).toString();

		// 添加微信平台
		UMWXHandler wxHandler = new UMWXHandler(this, appId, appSecret);
		wxHandler.addToSocialSDK();

		
		// 添加微信朋友圈平台
		UMWXHandler wxCircleHandler = new UMWXHandler(this, appId, appSecret);
		wxCircleHandler.setToCircle(true);
		wxCircleHandler.addToSocialSDK();

		//weixin
		WeiXinShareContent weiXinShareContent = new WeiXinShareContent();
		weiXinShareContent.setShareContent(etMessage.getText().toString());
		// 设置title
		weiXinShareContent.setTitle(getResources().getString(R.string.app_name));
		// 设置分享图片和跳转URL
		weiXinShareContent.setShareImage(image);
		weiXinShareContent.setTargetUrl(contentUrl);
		controller.setShareMedia(weiXinShareContent);
		
		// 设置微信朋友圈分享内容
		CircleShareContent circleMedia = new CircleShareContent();
		circleMedia.setShareContent(etMessage.getText().toString());
		// 设置朋友圈title
		circleMedia.setTitle(getResources().getString(R.string.app_name));
		circleMedia.setShareImage(image);
		circleMedia.setTargetUrl(contentUrl);
		controller.setShareMedia(circleMedia);

		// QQ
		UMQQSsoHandler qqSsoHandler = new UMQQSsoHandler(this , "YOUR_QQ_APP_ID",
                "YOUR_QQ_APP_KEY");
		qqSsoHandler.addToSocialSDK();

		QQShareContent qqShareContent = new QQShareContent();
		qqShareContent.setShareContent(etMessage.getText().toString());
		qqShareContent.setTitle(getResources().getString(R.string.app_name));
		qqShareContent.setShareImage(image);
		qqShareContent.setTargetUrl(contentUrl);
		controller.setShareMedia(qqShareContent);
		
		//QQ空间
		QZoneSsoHandler qZoneSsoHandler = new QZoneSsoHandler(this , "YOUR_QQ_APP_ID",
                "YOUR_QQ_APP_KEY");
		qZoneSsoHandler.addToSocialSDK();
		
		// 设置QQ空间分享内容
		QZoneShareContent qZoneShareContent = new QZoneShareContent();
		qZoneShareContent.setShareContent(etMessage.getText().toString());
		qZoneShareContent.setTitle(getResources().getString(R.string.app_name));
		qZoneShareContent.setShareImage(image);
		qZoneShareContent.setTargetUrl(contentUrl);
		controller.setShareMedia(qZoneShareContent);
		
		// 新浪微博
		controller.getConfig().setSsoHandler(new SinaSsoHandler());
		
		SinaShareContent sinaShareContent = new SinaShareContent();
		sinaShareContent.setShareContent(etMessage.getText().toString());
		sinaShareContent.setTitle(getResources().getString(R.string.app_name));
		sinaShareContent.setShareImage(image);
		sinaShareContent.setTargetUrl(contentUrl);
		controller.setShareMedia(sinaShareContent);
		
		//腾讯微博
		controller.getConfig().setSsoHandler(new TencentWBSsoHandler());

		TencentWbShareContent tencentWbShareContent = new TencentWbShareContent();
		tencentWbShareContent.setShareContent(etMessage.getText().toString());
		tencentWbShareContent.setTitle(getResources().getString(R.string.app_name));
		tencentWbShareContent.setShareImage(image);
		tencentWbShareContent.setTargetUrl(contentUrl);
		controller.setShareMedia(tencentWbShareContent);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		/**
		 * 交给SSO授权回调处理
		 */
		UMSsoHandler ssoHandler = controller.getConfig().getSsoHandler(
				requestCode);
		if (ssoHandler != null) {
			ssoHandler.authorizeCallBack(requestCode, resultCode, data);
		}
	}

	@Override
	public void onClick(View v) {
		// Each icon maps to one SHARE_MEDIA constant; any other id does nothing.
		switch (v.getId()) {
		case R.id.iv_weixin:
			setShareListener(SHARE_MEDIA.WEIXIN);
			break;
		case R.id.iv_qq:
			setShareListener(SHARE_MEDIA.QQ);
			break;
		case R.id.iv_qzone:
			setShareListener(SHARE_MEDIA.QZONE);
			break;
		case R.id.iv_sina:
			setShareListener(SHARE_MEDIA.SINA);
			break;
		case R.id.iv_tencent:
			setShareListener(SHARE_MEDIA.TENCENT);
			break;
		}

	}

}
