/*
 * Starts BackgroundBeaconService when a broadcast arrives, but only once preferences hold the API
 * URL, namespace and reporting flag. Android 8+ uses a foreground start, and older versions a
 * plain start.
 */
package com.lorlerex.backgroundbeacontracker;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class StartupBroadcastReceiver extends BroadcastReceiver {

    private SharedPreferencesUtility settings;

    @Override
    public void onReceive(Context context, Intent bootIntent)
    {
        settings = new SharedPreferencesUtility(context);
        // Without stored settings nothing is started.
        if(settings.exists()) {
            Log.d("com.lorlerex.backgroundbeacontracker", "Startup Broadcast receiver start");

            Intent intent = new Intent(context.getApplicationContext(), BackgroundBeaconService.class);
            if (BackgroundBeaconManager.isUsingAndroid8Plus()) {
                context.getApplicationContext().startForegroundService(intent);
            } else {
                context.getApplicationContext().startService(intent);
            }
        }
    }


}
