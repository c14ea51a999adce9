/*
 * Displays a web page inside the app under a custom title bar. The title and URL both come from
 * the starting Intent, the back arrow closes the screen, and a loading view stays visible until
 * the WebView reports a finished page.
 */
package com.ixrozo.activity;

import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.ixrozo.R;

/** Shows the page of extra "url" under the title of extra "title". */
public class WebViewActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_webview);
		setCustomTitle(getIntent().getStringExtra("title"));
		findViewById(R.id.iv_title_back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		// This is final so the anonymous client can hide it; it is hidden again on every later
		// finished page.
		final View loadView = findViewById(R.id.tvLoad);
		WebView webView = (WebView) findViewById(R.id.webView);
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageFinished(WebView view, String url) {
				loadView.setVisibility(View.GONE);
			}
		});
		webView.loadUrl(getIntent().getStringExtra("url"));
	}
}
