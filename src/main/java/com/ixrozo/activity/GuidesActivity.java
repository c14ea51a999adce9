/*
 * Runs a paged intro guide held in a ScrollLayout, with a row of indicator dots. Tapping a dot
 * snaps to that page. Each page change repaints the dots and records whether the last page is
 * showing. On the last page, a leftward swipe of more than 10 pixels or a tap on the end button
 * leaves the guide through gotoAct. That opens the main tab screen for a logged-in user and the
 * register screen otherwise.
 */
package com.ixrozo.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.ixrozo.R;
import com.ixrozo.data.UserData;
import com.ixrozo.view.OnViewChangeListener;
import com.ixrozo.view.ScrollLayout;

public class GuidesActivity extends BaseActivity implements OnViewChangeListener,
		View.OnClickListener {

	private ScrollLayout scrollLayout;
	/**
	 * One dot per child of layPoint. Dot i stands for page i, and the dot's tag holds i.
	 */
	private ImageView[] ivs;

	/**
	 * Set by OnViewChange. dispatchTouchEvent only checks for the exit swipe while this is true.
	 */
	private boolean onLastPage;
	private float startX;// 记录滑动时的初始位置

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_guides);
		init();
	}

	private void init() {
		scrollLayout = (ScrollLayout) findViewById(R.id.scrollLayout);
		scrollLayout.SetOnViewChangeListener(this);
		LinearLayout layPoint = (LinearLayout) findViewById(R.id.layPoint);
		ivs = new ImageView[layPoint.getChildCount()];
		int size = layPoint.getChildCount();
		for (int i = 0; i < size; i++) {
			ivs[i] = (ImageView) layPoint.getChildAt(i);
			ivs[i].setOnClickListener(this);
			// The tag stores the index that onClick parses back to choose the page to snap to.
			ivs[i].setTag(i);
		}
		findViewById(R.id.btn_user_guides_end).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						gotoAct();
					}
				});
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// Every event still reaches the super call, so on the last page the swipe check only
		// watches touches and normal paging goes on.
		if (!onLastPage) {
			return super.dispatchTouchEvent(ev);
		}

		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			startX = ev.getX();
			break;
		case MotionEvent.ACTION_UP:
			// Example: down at x=300 and up at x=250 gives -50, which is below -10, so the guide
			// exits. Up at x=295 gives -5, so the guide stays. Any rightward move breaks out
			// first.
			if (ev.getX() > startX) {
				break;
			} else if ((ev.getX() - startX) < -10) {// 左滑超过10个点
				gotoAct();
			}
			break;
		}
		return super.dispatchTouchEvent(ev);
	}

	private void gotoAct() {
		this.closeAllActivity();
		// A logged-in user goes to MainTabActivity with this activity's "first" extra passed on.
		// Otherwise RegisterActivity opens with canLogin set to true.
		if (UserData.getInstance().isLogin) {
			Intent intent = new Intent(this, MainTabActivity.class);
			intent.putExtra("first", getIntent().getStringExtra("first"));
			this.startActivity(intent);
			overridePendingTransition(R.anim.fling_in_right2left,
					R.anim.fling_out_right2left);
		} else {
			Intent intent = new Intent(this, RegisterActivity.class);
			intent.putExtra("canLogin", true);
			gotoActivity(intent);
		}
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		// Returning false for the menu, back and home key-ups skips super.onKeyUp, so those keys
		// take no action here.
		if (keyCode == KeyEvent.KEYCODE_MENU || keyCode == KeyEvent.KEYCODE_BACK
				|| keyCode == KeyEvent.KEYCODE_HOME) {
			return false;
		}
		return super.onKeyUp(keyCode, event);
	}

	@Override
	public void OnViewChange(int page) {
		// With 3 pages, page 2 sets onLastPage to true. The loop then lights only the dot whose
		// index equals the page.
		onLastPage = page == (scrollLayout.getChildCount() - 1);
		int size = ivs.length;
		for (int i=0;i<size;i++) {
			if(page==i){
				ivs[i].setImageResource(R.drawable.bg_dialback_pointlinght);
			}else{
				ivs[i].setImageResource(R.drawable.bg_dialback_point);
			}
		}
	}

	@Override
	public void onClick(View v) {
		scrollLayout.snapToScreen(Integer.parseInt(v.getTag().toString()));
	}


}
