/*
 * Inflates two popup layouts and routes every clickable item to one listener, which must tell
 * clicks apart by view id. Both methods only build the PopupWindow; showing, positioning and
 * dismissing it are left to the caller.
 */
package com.ixrozo.view;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

import com.ixrozo.R;

/** The keypad screen's popups. Their views send clicks to the given listener. */
public class PopView {

	/**
	 * The call / add contact / hide keypad bar shown at the bottom while a number is typed. It
	 * takes no focus and lets touches outside it through, so the keypad stays usable.
	 */
	public static PopupWindow createAddContactPop(Activity activity, View.OnClickListener listener) {
		View view = activity.getLayoutInflater().inflate(R.layout.include_dial_call, null);
		view.findViewById(R.id.llyt_call).setOnClickListener(listener);
		view.findViewById(R.id.bt_dial_add).setOnClickListener(listener);
		view.findViewById(R.id.bt_dial_gone).setOnClickListener(listener);
		// Full width and only as tall as its content. With focusable false, key input stays with
		// the activity.
		return new PopupWindow(view, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, false);
	}

	/** The call log filter menu (all, in, out, missed); a touch outside dismisses it. */
	public static PopupWindow createChooseTypePop(Activity activity, View.OnClickListener listener) {
		// Inflated with a null parent, so layout parameters in the root of the layout are not
		// applied.
		View view = activity.getLayoutInflater().inflate(R.layout.pop_choose_type, null);
		view.findViewById(R.id.tvAll).setOnClickListener(listener);
		view.findViewById(R.id.tvIn).setOnClickListener(listener);
		view.findViewById(R.id.tvOut).setOnClickListener(listener);
		view.findViewById(R.id.tvMis).setOnClickListener(listener);
		// Focusable so the popup receives a back press. A background drawable is set because older
		// platform versions only dismiss on an outside touch when one is present.
		PopupWindow pop = new PopupWindow(view, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
		pop.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		pop.setOutsideTouchable(true);
		return pop;
	}
}
