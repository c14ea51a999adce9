/*
 * Builds a dialog from the dialog_base layout and lets callers fill the title, middle and buttons
 * before showing it. Every setter that changes a button's visibility calls updateBottom, so the
 * button row disappears when no button is visible. Clicks reach onClick through the view tags set
 * in the constructor.
 */
package com.ixrozo.view;

import android.app.Dialog;
import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixrozo.R;

/**
 * The app's message dialog: a title row, a message or a custom middle view, and a row of buttons.
 * Button index 0 is the cancel button, 1.. are the other buttons in order, whether or not a cancel
 * button is set. Every button dismisses the dialog, then tells the listener.
 */
public class BaseDialog extends Dialog implements View.OnClickListener {

	public interface ActionListener {
		void onClick(BaseDialog dialog, int buttonIndex);
	}

	private TextView titleView;
	private TextView messageView;
	private LinearLayout contentView;
	private LinearLayout bottomView;
	private Button cancelButton;
	private Button[] otherButtons;
	private ActionListener listener;

	public BaseDialog(Context context) {
		super(context);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.dialog_base);
		titleView = (TextView) findViewById(R.id.dialog_title);
		contentView = (LinearLayout) findViewById(R.id.dialog_content);
		// The message view must be the content layout's first child. setmidconView removes it, so
		// a later setMessage changes a view that is no longer shown.
		messageView = (TextView) contentView.getChildAt(0);
		bottomView = (LinearLayout) findViewById(R.id.dialog_bottom);
		cancelButton = (Button) findViewById(R.id.btn_cancel);
		// The tag is the index onClick passes to the listener: cancel 0, ok 1, other 2.
		cancelButton.setTag(0);
		cancelButton.setOnClickListener(this);
		otherButtons = new Button[] { (Button) findViewById(R.id.btn_ok), (Button) findViewById(R.id.btn_other) };
		for (int i = 0; i < otherButtons.length; i++) {
			otherButtons[i].setTag(i + 1);
			otherButtons[i].setOnClickListener(this);
		}
		// The cast selects the CharSequence overload, so the title row starts hidden until a
		// non-empty title is set.
		setTitle((CharSequence) null);
	}

	@Override
	public void setTitle(CharSequence title) {
		titleView.setText(title);
		// Hides the whole parent row rather than only the text, so an empty or null title takes no
		// space.
		int visibility = TextUtils.isEmpty(title) ? View.GONE : View.VISIBLE;
		((View) titleView.getParent()).setVisibility(visibility);
	}

	@Override
	public void setTitle(int title) {
		setTitle(getContext().getString(title));
	}

	public void setMessage(String message) {
		messageView.setText(message);
		messageView.setVisibility(View.VISIBLE);
	}

	public void setMessage(int message) {
		setMessage(getContext().getString(message));
	}

	/** Puts the layout in place of the message at once, so findViewById works before show(). */
	public void setmidconView(int layout) {
		contentView.removeAllViews();
		LayoutInflater.from(getContext()).inflate(layout, contentView, true);
	}

	public void setCancelButton(String text) {
		cancelButton.setText(text);
		// Null hides the cancel button instead of showing it with no text.
		cancelButton.setVisibility(text == null ? View.GONE : View.VISIBLE);
		updateBottom();
	}

	public void setCancelButton(int text) {
		setCancelButton(getContext().getString(text));
	}

	/** Up to two buttons (the callers pass at most one). */
	public void setOtherButtons(String[] texts) {
		// Example: a one-element array shows the first button with that text and hides the second;
		// an empty array hides both.
		for (int i = 0; i < otherButtons.length; i++) {
			// Text is only set for shown buttons; a hidden button keeps its old text.
			if (i < texts.length) {
				otherButtons[i].setText(texts[i]);
			}
			otherButtons[i].setVisibility(i < texts.length ? View.VISIBLE : View.GONE);
		}
		updateBottom();
	}

	public void setOtherButtons(int[] texts) {
		String[] s = new String[texts.length];
		for (int i = 0; i < texts.length; i++) {
			// Resolves each resource id in order, so button positions match the int array.
			s[i] = getContext().getString(texts[i]);
		}
		setOtherButtons(s);
	}

	public void setListener(ActionListener listener) {
		this.listener = listener;
	}

	private void updateBottom() {
		// True if at least one of the three buttons is visible; otherwise the whole bottom row is
		// hidden.
		boolean any = cancelButton.getVisibility() == View.VISIBLE;
		for (Button b : otherButtons) {
			any |= b.getVisibility() == View.VISIBLE;
		}
		bottomView.setVisibility(any ? View.VISIBLE : View.GONE);
	}

	@Override
	public void onClick(View v) {
		// Dismissed before the listener runs, so the listener acts on an already closed dialog and
		// may show another one.
		dismiss();
		if (listener != null) {
			// The tag is unboxed from the Integer stored in the constructor.
			listener.onClick(this, (Integer) v.getTag());
		}
	}
}
