/*
 * Shows four help entries as an accordion, where at most one entry's body text is open at a time.
 * Parallel id arrays link each clickable row to its body text, arrow icon and title view. A row
 * tap opens or closes its own entry and collapses all the others.
 */
package com.ixrozo.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixrozo.R;

public class HelpActivity extends BaseActivity {

	private TextView tvs[];
	private View tvstitle[];
	private ImageView ivs[];

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_help);
		init();
	}

	private void init() {
		setCustomTitle(R.string.sethelp, true);

		// The four arrays are parallel: index i in each names the same entry. The loop uses the
		// length of freeids for all of them.
		int freeids[] = { R.id.free1, R.id.free2, R.id.free3, R.id.free4 };
		int tvfreeidstitle[] = { R.id.tvfree1_title, R.id.tvfree2_title,
				R.id.tvfree3_title, R.id.tvfree4_title };
		int tvfreeids[] = { R.id.tvfree1, R.id.tvfree2, R.id.tvfree3,
				R.id.tvfree4 };
		int ivfreeids[] = { R.id.ivfree1, R.id.ivfree2, R.id.ivfree3,
				R.id.ivfree4 };
		tvstitle = new View[tvfreeidstitle.length];
		tvs = new TextView[tvfreeids.length];
		ivs = new ImageView[ivfreeids.length];

		int size = freeids.length;
		for (int i = 0; i < size; i++) {
			findViewById(freeids[i]).setOnClickListener(freeItemClickLis);
			tvs[i] = (TextView) findViewById(tvfreeids[i]);
			ivs[i] = (ImageView) findViewById(ivfreeids[i]);
			tvstitle[i] = findViewById(tvfreeidstitle[i]);
		}
	}

	/**
	 * Turns the clicked row id into an entry index from 0 to 3 for showOrHide.
	 */
	View.OnClickListener freeItemClickLis = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.free1:
				showOrHide(0);
				break;
			case R.id.free2:
				showOrHide(1);
				break;
			case R.id.free3:
				showOrHide(2);
				break;
			case R.id.free4:
				showOrHide(3);
				break;
			}
		}

		// Example: entry 1 is open and row 2 is tapped. Entry 1 is hidden with a right arrow.
		// Entry 2 becomes visible with a down arrow and a selected title. Tapping row 2 again
		// closes it, leaving no entry open.
		private void showOrHide(int id) {
			int size = tvs.length;
			for (int i = 0; i < size; i++) {
				if (i == id) {
					tvs[i].setVisibility(tvs[i].getVisibility() == TextView.VISIBLE ? TextView.GONE
							: TextView.VISIBLE);
					// The arrow and title selection read the visibility after the toggle, so they
					// follow the new state.
					ivs[i].setImageResource(tvs[i].getVisibility() == TextView.VISIBLE ? R.drawable.bt_arrow_down
							: R.drawable.bt_arrow_right);
					tvstitle[i]
							.setSelected(tvs[i].getVisibility() == TextView.VISIBLE);
				} else {
					tvs[i].setVisibility(TextView.GONE);
					ivs[i].setImageResource(R.drawable.bt_arrow_right);
					tvstitle[i].setSelected(false);
				}
			}
		}
	};
}
