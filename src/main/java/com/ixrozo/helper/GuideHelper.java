/*
 * Shows a one-button dialog over the given activity. Nothing is remembered, so each call opens a
 * new dialog.
 */
package com.ixrozo.helper;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;

import com.ixrozo.R;

/**
 * The new-user guide dialog: a short text about the registration gift and an OK button.
 */
public class GuideHelper {

	/**
	 * Shows the free-call guide over activity; cancelable chooses whether back or an outside
	 * touch closes it (the OK button always does).
	 */
	public static void showFreeGuideDialog(Activity activity, boolean cancelable) {
		// This is final so the OK button's listener can dismiss this same instance.
		final Dialog dialog = new Dialog(activity, R.style.guideDialog);
		dialog.setContentView(R.layout.dialog_new_user);
		dialog.setCancelable(cancelable);
		dialog.findViewById(R.id.btn_blance).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		dialog.show();
	}
}
