/*
 * Draws the 28 index characters in equal-height cells and turns touches into listener calls.
 * onTouchEvent maps the touch Y to a cell and stores it in choose and pressed. It notifies the
 * listener, then invalidates, so onDraw repaints the chosen letter red over a dim overlay while
 * the finger is down.
 */
package com.ixrozo.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * A vertical letter index ("★", A-Z, "#"). Touching it reports the letter under the finger, and
 * the start and end of the touch.
 */
public class AlphaView extends View {

	public interface OnAlphaChangedListener {
		void onActionChanged(boolean down);

		void onSearchPressed();

		void onTextChanged(char text);
	}

	private static final char[] ALPHAS = "★ABCDEFGHIJKLMNOPQRSTUVWXYZ#".toCharArray();

	private OnAlphaChangedListener listener;
	private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	/**
	 * Index of the highlighted cell, or -1 for none; comparing against it keeps a move within the
	 * same cell from reporting again.
	 */
	private int choose = -1;
	private boolean pressed;

	public AlphaView(Context context, AttributeSet attrs) {
		super(context, attrs);
		paint.setTextAlign(Paint.Align.CENTER);
	}

	public void setOnRulerChangedListener(OnAlphaChangedListener listener) {
		this.listener = listener;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (pressed) {
			canvas.drawColor(0x40000000);
		}
		// Example: a 560 px tall view gives 20 px cells. Text size is 80% of the smaller of cell
		// height and width, and each baseline sits 80% of the way down its cell.
		float cell = (float) getHeight() / ALPHAS.length;
		paint.setTextSize(Math.min(cell * 0.8f, getWidth() * 0.8f));
		for (int i = 0; i < ALPHAS.length; i++) {
			paint.setColor(i == choose ? Color.RED : Color.DKGRAY);
			canvas.drawText(String.valueOf(ALPHAS[i]), getWidth() / 2f, cell * i + cell * 0.8f, paint);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Scales Y to a cell and clamps it, so a finger above or below the view still picks the
		// first or last character; y=290 of 560 gives 14.5, truncated to 14, which is 'N'.
		int index = (int) (event.getY() / getHeight() * ALPHAS.length);
		index = Math.max(0, Math.min(ALPHAS.length - 1, index));
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			pressed = true;
			if (listener != null) {
				listener.onActionChanged(true);
			}
			// Forces the fall-through below to report the cell under the first touch even if it
			// matches the previous choice.
			choose = -1;
			// fall through: the letter under the finger is reported at once
		case MotionEvent.ACTION_MOVE:
			if (index != choose) {
				choose = index;
				if (listener != null) {
					listener.onTextChanged(ALPHAS[index]);
				}
			}
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			pressed = false;
			choose = -1;
			if (listener != null) {
				listener.onActionChanged(false);
			}
			break;
		}
		invalidate();
		// Returning true keeps the MOVE, UP and CANCEL events of this gesture coming to this view.
		return true;
	}
}
