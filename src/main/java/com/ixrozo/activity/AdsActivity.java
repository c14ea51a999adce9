/*
 * Base activity that fills an ad area in image or text mode. initAdsView finds that mode's views,
 * returning silently if the layout lacks them, hides the ad container and asks UpdateADS to load
 * ads for this page. UpdateADS is given mHandler, and message 3 builds the views from its results.
 * Image mode puts scaled bitmaps into a ViewFlipper with a dot per ad, and rotates them every 3
 * seconds when there is more than one. Clicking an ad opens the action held in the view's tag and
 * records an "ads" event.
 */
package com.ixrozo.activity;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.ixrozo.R;
import com.ixrozo.helper.UpdateADS;
import com.ixrozo.utils.Tools;

import java.util.ArrayList;
import java.util.List;

public class AdsActivity extends BaseActivity {

	private static final String THIS_FILE = "AdsActivity";
	private ViewFlipper vffree;
	private LinearLayout dotView;
	private UpdateADS ua;
	private View defaultAdsImageView;
	private View adsView;
	private LinearLayout adsTextView;
	private View defaultAdsTextView;
	public static final int ADS_MODE_IMAGE = 1;
	public static final int ADS_MODE_TEXT = 2;
	/**
	 * Simple name of the runtime subclass, so each subclass loads its own ads; it also labels the
	 * click event.
	 */
	private String page = this.getClass().getSimpleName();// 广告所在页面

	/**
	 * dots and ivs run parallel to the list of shown ads and share the index kept in currIndex.
	 */
	private ImageView[] dots;
	private ImageView[] ivs;
	private int currIndex = 0;
	private int adsMode = ADS_MODE_IMAGE;

	/**
	 * One shown ad: action goes into the view tag, bitmap is used in image mode and title in text
	 * mode.
	 */
	private class AdsData {
		String action;
		Bitmap bitmap;
		String title;
	}

	protected void initAdsView() {
		initAdsView(ADS_MODE_IMAGE);
	}

	protected void initAdsView(int type) {
		adsMode = type;
		if (type == ADS_MODE_IMAGE) {
			initImageView();
		} else if (type == ADS_MODE_TEXT) {
			initTextView();
		}
	}

	private void initImageView() {

		defaultAdsImageView = findViewById(R.id.iv_ads_default);
		adsView = findViewById(R.id.adsView);
		// If the layout lacks these views, ua stays unset, and updateAds needs ua, which only gets
		// set past this check.
		if (defaultAdsImageView == null || adsView == null) {
			return;
		}
		adsView.setVisibility(View.GONE);
		vffree = (ViewFlipper) findViewById(R.id.vffree);
		dotView = (LinearLayout) findViewById(R.id.dotView);

		ua = new UpdateADS(this, mHandler, page);

		ua.updateADS();
	}

	/**
	 * Needs a prior initAdsView that created ua; it reloads with the same page key, and results
	 * again arrive as message 3.
	 */
	protected void updateAds() {
		ua.updateADS();
	}

	private void initTextView() {

		defaultAdsTextView = findViewById(R.id.iv_ads_text_default);
		adsTextView = (LinearLayout) findViewById(R.id.llyt_ads_text_view);
		if (defaultAdsTextView == null || adsTextView == null) {
			return;
		}
		adsTextView.setVisibility(View.GONE);

		String pge = page;
		// RechargeActivity asks for its text ads under the separate key "RechargeWord".
		if (page.equals("RechargeActivity")) {
			pge = "RechargeWord";
		}

		ua = new UpdateADS(this, mHandler, pge);
		ua.updateADS();
	}

	/**
	 * Posts itself again first so the cycle keeps running every 3000 ms. currIndex wraps like
	 * showNext: with 3 ads it goes 0, 1, 2, 0. The current ad's dot is disabled and the others
	 * enabled.
	 */
	Runnable runnable = new Runnable() {
		public void run() {
			mHandler.postDelayed(this, 3000);
			currIndex = (currIndex + 1) % ivs.length;
			vffree.showNext();
			for (int i = 0; i < dots.length; i++) {
				dots[i].setEnabled(currIndex == i ? false : true);
			}
		}
	};

	/**
	 * Created while the activity is constructed, so the no-argument Handler binds to that thread's
	 * looper, and both the ad results and the rotation run there.
	 */
	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			// Only message 3 is handled; adsMode at arrival time picks which builder runs.
			case 3:
				if (adsMode == ADS_MODE_IMAGE) {
					showAdsImageView();
				} else if (adsMode == ADS_MODE_TEXT) {
					showAdsTextView();
				}

				break;
			}
		}
	};

	private View.OnClickListener adsListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {

			// Both builders store the ad's action string as the tag.
			String action = (String) v.getTag();

			slideActivity(AdsActivity.this, action);

			createUEvent("ads", page);
			commitUEvent("0");
		}
	};

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Stops the rotation so the runnable no longer posts itself after the activity is
		// destroyed.
		mHandler.removeCallbacks(runnable);
	}

	private void showAdsTextView() {
		List<AdsData> list = new ArrayList<AdsData>();

		// Ads with an empty title are skipped; the action is copied as is, even if empty.
		for (int i = 0; i < ua.getAdsCount(); i++) {
			String title = ua.getTitle(i);
			String action = ua.getAction(i);
			if (TextUtils.isEmpty(title)) {
				continue;
			}

			AdsData ad = new AdsData();
			ad.title = title;
			ad.action = action;

			list.add(ad);
		}

		// 无可显示的广告
		if (list.size() == 0) {
			// With nothing to show, the default view stays visible and the ad container stays
			// hidden.
			return;
		}

		defaultAdsTextView.setVisibility(View.GONE);
		adsTextView.setVisibility(View.VISIBLE);

		// Cleared so that a repeated update replaces the rows instead of appending to them.
		adsTextView.removeAllViews();

		for (int i = 0; i < list.size(); i++) {

			AdsData ad = list.get(i);
			
			View view = LinearLayout.inflate(this, R.layout.include_special_view, null);
			TextView titleText = (TextView) view.findViewById(R.id.tv_title);
			titleText.setText(ad.title);
			Tools.underlineTextView(titleText);
			view.setTag(ad.action);
			
			view.setOnClickListener(adsListener);
			adsTextView.addView(view);
			
		}

	}

	private void showAdsImageView() {
		// 获取所有有效广告
		List<AdsData> list = new ArrayList<AdsData>();
		// Ads whose bitmap is null are dropped, so a list index can differ from the UpdateADS
		// index it came from.
		for (int i = 0; i < ua.getAdsCount(); i++) {
			AdsData ad = new AdsData();
			ad.bitmap = zoomImg(ua.getBitmap(i));
			ad.action = ua.getAction(i);
			if (ad.bitmap != null) {
				list.add(ad);
			}
		}

		// 无可显示的广告
		if (list.size() == 0) {
			return;
		}

		defaultAdsImageView.setVisibility(View.GONE);
		adsView.setVisibility(View.VISIBLE);

		View lin = findViewById(R.id.linfliper);
		// These are the same two Tools.getWindowsWidth values zoomImg scales to, so the container
		// matches the bitmaps.
		int winW = Tools.getWindowsWidth(1);
		int bannerHeight = Tools.getWindowsWidth(0.25);
		lin.setLayoutParams(new LinearLayout.LayoutParams(winW, bannerHeight));

		vffree.removeAllViews();
		dotView.removeAllViews();

		// Stops any running rotation before rebuilding, so a second update does not leave two
		// cycles posting.
		mHandler.removeCallbacks(runnable);

		ivs = new ImageView[list.size()];
		dots = new ImageView[list.size()];
		float maxRate = 0;

		for (int i = 0; i < ivs.length; i++) {
			AdsData ad = list.get(i);
			ivs[i] = new ImageView(this);
			ivs[i].setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
			ivs[i].setImageBitmap(ad.bitmap);
			ivs[i].setScaleType(ImageView.ScaleType.CENTER_CROP);
			ivs[i].setTag(ad.action);
			vffree.addView(ivs[i]);
			ivs[i].setOnClickListener(adsListener);

			dots[i] = new ImageView(this);
			dots[i].setImageResource(R.drawable.index_select);
			dots[i].setPadding(5, 5, 5, 5);
			dotView.addView(dots[i]);

			float w = ad.bitmap.getWidth();
			float h = ad.bitmap.getHeight();
			maxRate = Math.max(maxRate, h / w);

		}

		dots[0].setEnabled(false);

		findViewById(R.id.adsView).setVisibility(View.VISIBLE);// 显示

		// With a single ad there is no rotation and its dot is hidden.
		if (list.size() > 1) {
			// The first advance runs after 100 ms, then the runnable reposts itself every 3000 ms.
			mHandler.postDelayed(runnable, 100);
		} else {
			for (int i = 0; i < dots.length; i++) {
				dots[i].setVisibility(View.GONE);
			}
		}

	}

	/**
	 * Returns null for null input. Otherwise it scales each axis separately to the banner size, so
	 * the aspect ratio is not kept. For example, a 600x300 bitmap with a 1080x270 target gets
	 * scaleWidth 1080/600 = 1.8 and scaleHeight 270/300 = 0.9.
	 */
	public Bitmap zoomImg(Bitmap bm) {
		if (bm == null) {
			return null;
		}
		// 获得图片的宽高
		int newWidth = Tools.getWindowsWidth(1);
		int newHeight = Tools.getWindowsWidth(0.25);
		int width = bm.getWidth();
		int height = bm.getHeight();
		// 计算缩放比例
		float scaleWidth = ((float) newWidth) / width;
		float scaleHeight = ((float) newHeight) / height;
		// 取得想要缩放的matrix参数
		Matrix matrix = new Matrix();
		matrix.postScale(scaleWidth, scaleHeight);
		// 得到新的图片
		return Bitmap.createBitmap(bm, 0, 0, width, height, matrix, false);
	}

}
