/*
 * An EditText that adds no behaviour; the constructor only passes context and attributes on, for
 * XML inflation.
 */
package com.ixrozo.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;

/** The password field of the rebind screen; only its text is read. */
public class ClearEditText extends EditText {

	public ClearEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
