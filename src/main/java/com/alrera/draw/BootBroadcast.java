/*
 * Writes a debug log entry for each broadcast it receives; the context and intent are not read.
 */
package com.alrera.draw;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class BootBroadcast extends BroadcastReceiver {
    public void onReceive(Context context, Intent intent) {
        Log.d("draw", "boot recieved");
    }
}
