/*
 * Loads two stored levels and the echo flag into two seek bars and a check box when the screen is
 * created. It writes all three back only when the save button is pressed, then closes; leaving any
 * other way discards the changes.
 */
package com.ixrozo.voip;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.SeekBar;

import com.ixrozo.voip.api.SipConfigManager;

/**
 * Speaker and microphone levels and echo cancellation; saved in the SIP settings.
 */
public class CallMediaControl extends Activity implements View.OnClickListener {

	/** Seek bar steps per level unit: the bars (0..100) cover the levels 0.0 to 2.0. */
	private static final float STEPS_PER_LEVEL = 50f;

	private SeekBar speakerLevel, microLevel;
	private CheckBox echoCancellation;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_call_media);
		speakerLevel = findViewById(R.id.speaker_level);
		microLevel = findViewById(R.id.micro_level);
		echoCancellation = findViewById(R.id.echo_cancellation);

		// Stored level times 50 gives the progress: the default 1.0 shows as 50, and 1.5 as 75.
		speakerLevel.setProgress(Math.round(STEPS_PER_LEVEL
				* SipConfigManager.getPreferenceFloatValue(this, SipConfigManager.SND_SPEAKER_LEVEL, 1f)));
		microLevel.setProgress(Math.round(STEPS_PER_LEVEL
				* SipConfigManager.getPreferenceFloatValue(this, SipConfigManager.SND_MIC_LEVEL, 1f)));
		echoCancellation.setChecked(
				SipConfigManager.getPreferenceBooleanValue(this, SipConfigManager.ECHO_CANCELLATION, true));
		findViewById(R.id.save_bt).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.save_bt) {
			// Progress divided by 50 gives the level again, e.g. 75 back to 1.5. Each setter
			// commits synchronously, so the values are saved before finish.
			SipConfigManager.setPreferenceFloatValue(this, SipConfigManager.SND_SPEAKER_LEVEL,
					speakerLevel.getProgress() / STEPS_PER_LEVEL);
			SipConfigManager.setPreferenceFloatValue(this, SipConfigManager.SND_MIC_LEVEL,
					microLevel.getProgress() / STEPS_PER_LEVEL);
			SipConfigManager.setPreferenceBooleanValue(this, SipConfigManager.ECHO_CANCELLATION,
					echoCancellation.isChecked());
			finish();
		}
	}
}
