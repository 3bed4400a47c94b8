/*
 * Receives broadcasts, hands each intent to MyIntentService.runIntentInService, then sets the
 * result code to RESULT_OK with no data or extras.
 */
package com.raltavik.MetroShare;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class MyC2dmReceiver extends BroadcastReceiver {
    /**
     * {@inheritDoc}
     */
    @Override
    public final void onReceive(Context context, Intent intent) {
        MyIntentService.runIntentInService(context, intent);
        setResult(Activity.RESULT_OK, null /* data */, null /* extra */);
    }
}
