/*
 * Forwards screen-on and screen-off broadcasts to the application's message handler as two
 * distinct empty messages, and logs any other action as an error. The receiver keeps the
 * application passed at construction and posts immediately with sendEmptyMessage, so the actual
 * handling runs on that handler's thread.
 */
package com.calderex.leadscanner;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

class ScreenStateReceiver extends BroadcastReceiver {
    final BaseApplication application;

    ScreenStateReceiver(BaseApplication application) {
        this.application = application;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        Utils.logInfo("BaseBroadcastReceiver", "BaseBroadcastReceiver action: " + action);
        if (action.equals(Intent.ACTION_SCREEN_ON)) {
            application.messageHandler.sendEmptyMessage(60);
        } else if (action.equals(Intent.ACTION_SCREEN_OFF)) {
            application.messageHandler.sendEmptyMessage(61);
        } else {
            Log.e("BaseBroadcastReceiver", "Unhandled action '" + action + "'");
        }
    }
}
