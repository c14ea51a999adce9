/*
 * Shows one promotion message passed as a serialized MessageData extra. It marks the message as
 * read, by row id or, when the row id is -1, by account and category, and cancels its notification
 * only in the row-id case. The image is read from an app-private file named "news_" plus the
 * message id, and an action button appears when the data allows one, its tag carrying the action
 * name that onClick passes to slideActivity.
 */
package com.ixrozo.activity;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixrozo.R;
import com.ixrozo.data.MessageData;
import com.ixrozo.helper.MessageHelper;
import com.ixrozo.helper.NotifiManager;

import java.io.File;
import java.io.InputStream;

public class FreeDetailActivity extends BaseActivity implements View.OnClickListener{
	private static final String THIS_FILE = "FreeDetailActivity";
	private MessageData data;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_freedetail);
		setCustomTitle(R.string.freedetail, true);
		data = (MessageData) getIntent().getSerializableExtra("data");
		// Without data the screen closes at once; return keeps the code below from using null.
		if (data==null){
			finish();
			return;
		}
		int notifyId = data.getROWID();
		// -1 means there is no row id, so the read state is set by account and category instead.
		if (notifyId != -1){
			MessageHelper.getInstance().updateState(notifyId, "1");
			NotifiManager.cancel(this, data.getId());
		}else{
			MessageHelper.getInstance().updateState(data.getAccount(), data.getCategory(), "1");
		}
		
		ImageView ivnew = (ImageView)findViewById(R.id.iv_msg);
		TextView title = (TextView)findViewById(R.id.tvTitle);
		TextView date = (TextView)findViewById(R.id.tvDate);
		TextView content = (TextView)findViewById(R.id.tvContent);
		// A null bitmap, when the file is absent or unreadable, clears the image view.
		Bitmap bmp = getLocalBitmap("news_"+data.getId());
		ivnew.setImageBitmap(bmp);
		title.setText(data.getTitle());
		date.setText("活动时间："+data.getPeriodText());
		content.setText(data.getContent());
		// The label comes from data4 and the action name is kept as the tag for onClick.
		if (data.canAction()){
			Button btAction = (Button)findViewById(R.id.bt_action);
			btAction.setText(data.getData4());
			btAction.setTag(data.getAction());
			btAction.setVisibility(View.VISIBLE);
			btAction.setOnClickListener(this);
		}
	}
	
	
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.bt_action:
			String action = (String) v.getTag();
			slideActivity(this, action);
			break;
		}
	}



	/**
	 * Reads the whole file into a byte array sized by available() and decodes it; any exception is
	 * logged and null is returned.
	 */
	private Bitmap getLocalBitmap(String fileName) { 
        Bitmap bitmap = null;
        try {
			File file = getFileStreamPath(fileName);
	        // Checking existence first makes a missing file return null without an exception.
	        if (file.exists()){
	        	InputStream is = openFileInput(fileName);
				if (is != null) {
					byte[] imgBytes = new byte[is.available()];
					is.read(imgBytes);
					is.close();
					bitmap = BitmapFactory.decodeByteArray(imgBytes, 0, imgBytes.length);
				}
	        }
		} catch (Exception e) {
			Log.e(THIS_FILE, "getLocalBitmap ("+fileName+") Exception:"+e.getMessage());
		}
        return bitmap;
    }
}
