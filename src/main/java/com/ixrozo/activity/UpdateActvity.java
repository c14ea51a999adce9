/*
 * An activity that only runs the base setup and sets no layout.
 */
package com.ixrozo.activity;

import android.os.Bundle;

public class UpdateActvity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
}
