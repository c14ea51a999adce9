/*
 * Lets the user set a local area code, prefilled from the "localcode" preference, else
 * "phonecode", else empty. A code that passes the format check is saved and returned as the
 * result.
 */
package com.ixrozo.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.ixrozo.R;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class LocalCodeActivity extends BaseActivity implements View.OnClickListener {
    private EditText etCode;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_localcode);
        init();
    }

    private void init() {
        setCustomTitle(R.string.localcode_title, true);
        etCode = (EditText) findViewById(R.id.et_loclocode);
        etCode.setText(getDefaultPreferences().getString(
                "localcode",
                getDefaultPreferences().getString("phonecode", "")));
        // Places the cursor at the end of the prefilled code.
        etCode.setSelection(etCode.length());
        findViewById(R.id.btn_ok).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.btn_ok:
            String code = etCode.getText().toString();
            // An empty field gets its own error before the format check.
            if (etCode.length() == 0) {
                etCode.setError("请输入区号");
            } else {
                // matches() needs the whole input to fit a 0 followed by two or three digits. So
                // "010" and "0755" pass, while "01" and "07551" fail.
                Pattern p = Pattern.compile("^0\\d{2,3}");
                Matcher m = p.matcher(code);
                if (m.matches()) {
                    getDefaultPreferences().edit().putString("localcode", code).commit();
                    Intent intent = new Intent();
                    // Result code 1; the "localcode" extra is put on the same Intent object
                    // already handed to setResult.
                    setResult(1, intent);
                    intent.putExtra("localcode", code);
                    showToast("设置成功");
                    finish();
                } else {
                    etCode.setError("不是一个有效的区号");
                }
            }
            break;

        default:
            break;
        }
    }
}
