/*
 * Reacts to phone-state broadcasts. When inCallback is armed and the phone rings, it stores the
 * number and ring time, starts AutoAnswerIntentService and disarms. Going off-hook soon after that
 * ring sends ACTION_PHONE_STATE_OFFHOOK, and returning to idle hands the number to CallLogUtil and
 * clears it. State is static so it survives across receiver instances.
 */
package com.ixrozo.core;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;

import com.ixrozo.utils.CallLogUtil;

public class PhoneReceiver extends BroadcastReceiver{
    private static String incomingNumber;

    public static final String ACTION_PHONE_STATE_OFFHOOK = "com.ixrozo.phone.offhook";
    /**
     * Other code must set this before a call; it is one-shot and cleared on the first ring
     * handled.
     */
    public static boolean inCallback;
    private static long ringTime;

    @Override
    public void onReceive(Context context, Intent intent) {
        String state = intent.getStringExtra(TelephonyManager.EXTRA_STATE);
        if (state == null){
            return ;
        }
        
        if (state.equals(TelephonyManager.EXTRA_STATE_RINGING)) {
            if(inCallback){
                incomingNumber = intent.getStringExtra(TelephonyManager.EXTRA_INCOMING_NUMBER);
                if(TextUtils.isEmpty(incomingNumber)){
                    // A missing number is stored as "Unknow" so the later idle and off-hook checks
                    // still see a non-empty value.
                    incomingNumber = "Unknow";
                }
                ringTime = System.currentTimeMillis();
                context.startService(new Intent(context, AutoAnswerIntentService.class));
                inCallback = false;
                Log.i("PhoneReceiver", "ringing   ------>    incoming number = " + incomingNumber);
            }
        } else if (state.equals(TelephonyManager.EXTRA_STATE_IDLE)) {
            if(!TextUtils.isEmpty(incomingNumber)){
                Log.i("PhoneReceiver", "idle   ------>    incoming number = " + incomingNumber);
                // Idle is the only state that clears the stored number.
                CallLogUtil.getInstance().incomingNumber = new String(incomingNumber);
                incomingNumber = null;
            }
        } else if (state.equals(TelephonyManager.EXTRA_STATE_OFFHOOK)) {
            if(!TextUtils.isEmpty(incomingNumber)){
                Log.i("PhoneReceiver", "offhook   ------>    incoming number = " + incomingNumber);
                // Only answers within 4000 ms of the ring are reported, e.g. off-hook 3 s after
                // ringing broadcasts, 5 s after does not.
                if(System.currentTimeMillis() - ringTime < 4000){
                    context.sendBroadcast(new Intent(ACTION_PHONE_STATE_OFFHOOK));
                }
            }
        }

    }
}
