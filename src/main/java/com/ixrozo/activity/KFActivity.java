/*
 * Shows the service contact channels and hides each channel block whose string resource is empty.
 * Taps call the service, copy the service phone string to the clipboard, or open the tapped link
 * text in a browser.
 */
package com.ixrozo.activity;

import android.content.Context;
import android.os.Bundle;
import android.text.ClipboardManager;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.ixrozo.R;
import com.ixrozo.utils.Tools;

public class KFActivity extends BaseActivity implements View.OnClickListener {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_kf_detail);
        init();
    }

    private void init() {
        setCustomTitle(R.string.service_name, true);

        findViewById(R.id.btn_call).setOnClickListener(this);
        findViewById(R.id.btn_copy).setOnClickListener(this);
        findViewById(R.id.tv_weibo_tencent).setOnClickListener(this);
        findViewById(R.id.tv_weibo_sina).setOnClickListener(this);
        findViewById(R.id.tv_wap).setOnClickListener(this);
        findViewById(R.id.tv_web).setOnClickListener(this);

        // Each check reads the resource through sForR. TextUtils.isEmpty treats null and "" alike,
        // so either one hides the block.
        String qq = sForR(R.string.service_qq);
        if (TextUtils.isEmpty(qq)) {
            findViewById(R.id.llyt_qq).setVisibility(View.GONE);
        }

        String sina = sForR(R.string.service_sina);
        if (TextUtils.isEmpty(sina)) {
            findViewById(R.id.llyt_sina).setVisibility(View.GONE);
        }

        String tencent = sForR(R.string.service_tencent);
        if (TextUtils.isEmpty(tencent)) {
            findViewById(R.id.llyt_tencent).setVisibility(View.GONE);
        }

        String wap = sForR(R.string.service_wap);
        if (TextUtils.isEmpty(wap)) {
            findViewById(R.id.llyt_wap).setVisibility(View.GONE);
        }

        String web = sForR(R.string.service_web);
        if (TextUtils.isEmpty(web)) {
            findViewById(R.id.llyt_web).setVisibility(View.GONE);
        }
        
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.btn_call:
            Tools.callServer(this);
            break;
        case R.id.btn_copy:
            // The toast is shown before the copy. The copied value is the service_phone resource,
            // placed through the older text-only ClipboardManager.
            showToast("已复制到您的剪切板中");
            ClipboardManager cmb = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
            cmb.setText(sForR(R.string.service_phone));
            break;
        case R.id.tv_weibo_sina:
        case R.id.tv_weibo_tencent:
        case R.id.tv_wap:
        case R.id.tv_web:
            // The address is the tapped view's displayed text, so what the view shows is exactly
            // what Tools.browseWeb is asked to open.
            TextView tv = (TextView) v;
            String url = tv.getText().toString();
            Tools.browseWeb(this, url);
            break;

        default:
            break;
        }
    }
}
