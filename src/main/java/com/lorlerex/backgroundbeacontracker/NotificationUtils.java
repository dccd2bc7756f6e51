package com.lorlerex.backgroundbeacontracker;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.Color;
import android.os.Build;

import androidx.annotation.RequiresApi;

/**
 * The NotificationUtils class is used as a mechanism to manage and deliver notifications within the application.
 */
public class NotificationUtils extends ContextWrapper {

    public static final String ALERT_CHANNEL_NAME = "Tethered beacon has left the area";
    public static final String ALERT_CHANNEL_ID = "com.lorlerex.backgroundbeacontracker.ALERT";

    public static final String EXPIRING_CHANNEL_NAME = "Beacon tether will expire soon";
    public static final String EXPIRING_CHANNEL_ID = "com.lorlerex.backgroundbeacontracker.EXPIRING";

    public final NotificationManager mManager;

    public NotificationUtils(Context base) {
        super(base);
        mManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification channels exist only on Android 8+. Recreating an existing channel id does
        // not change its importance, lights or vibration for existing installs.
        if(BackgroundBeaconManager.isUsingAndroid8Plus()) {
            createChannels();
        }
    }

    /**
     * Creates the notification channels for the alert and the expiring notification types.
     */
    @RequiresApi(Build.VERSION_CODES.O)
    private void createChannels() {

        // creating Alert notifications channel for event that tether is leaving area
        NotificationChannel alertChannel = new NotificationChannel(ALERT_CHANNEL_ID, ALERT_CHANNEL_NAME, NotificationManager.IMPORTANCE_HIGH);
        alertChannel.enableLights(true);
        alertChannel.enableVibration(true);
        alertChannel.setLightColor(Color.GREEN);
        // Alert content shows on the lock screen, while the expiring channel below keeps its
        // content hidden there.
        alertChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);

        mManager.createNotificationChannel(alertChannel);


        // creating Expiring notifications channel for event that the tether is about to expire
        NotificationChannel expiringChannel = new NotificationChannel(
                EXPIRING_CHANNEL_ID, EXPIRING_CHANNEL_NAME, NotificationManager.IMPORTANCE_DEFAULT);
        expiringChannel.enableLights(true);
        expiringChannel.enableVibration(true);
        expiringChannel.setLightColor(Color.GREEN);
        expiringChannel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);

        mManager.createNotificationChannel(expiringChannel);
    }

}
