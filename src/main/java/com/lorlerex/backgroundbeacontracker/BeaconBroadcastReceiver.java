/*
 * Turns beacon event broadcasts into user notifications. onReceive reads the beacon extra, logs
 * and drops intents that lack an action or a beacon, and calls one of three builders by action:
 * exit and return messages, the expiration warning, or the expired notice. Each builder uses the
 * channel constructor on Android 8+, or the older builder with sound, vibration and priority. Each
 * notification is posted under an ID derived from the beacon and a base, so every beacon has its
 * own alert, expiring and expired slot. The static snooze flag suppresses exit alerts.
 */
package com.lorlerex.backgroundbeacontracker;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.TaskStackBuilder;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Icon;
import android.provider.Settings;

import com.lorlerex.backgroundbeacontracker.model.BeaconPlus;

import org.veldeza.vitalscaregiver.MainActivity;
import org.veldeza.vitalscaregiver.R;

import timber.log.Timber;

/**
 * Receives beacon event broadcasts and presents them as notifications
 */
public class BeaconBroadcastReceiver extends BroadcastReceiver {

    /**
     * Must equal BackgroundBeaconService.EXTRA_RANGING_BEACON, because the beacon is read with
     * this key.
     */
    public final static String EXTRA_RANGING_BEACON = "org.veldeza.vitalscaregiver.extra.ranging.Beacon";

    /**
     * Set as the actions of the Extend and Disable button intents, so MainActivity can tell the
     * two buttons apart by the action of the intent that launches it.
     */
    public final static String ACTION_EXTEND = "com.lorlerex.backgroundbeacontracker.EXTEND";
    public final static String ACTION_DISABLE = "com.lorlerex.backgroundbeacontracker.DISABLE";

    /**
     * IDs 2 to 4 stay clear of ID 1, which the foreground services use. The alert, expiring and
     * expired notices are posted under per-beacon IDs derived from these bases.
     */
    public static final int ALERT_NOTIFICATION_ID = 2;
    public static final int EXPIRING_NOTIFICATION_ID = 3;
    public static final int EXPIRED_NOTIFICATION_ID = 4;
    /**
     * On Android 8+ these notifications are posted to the channels with these IDs, so a channel
     * must exist under each ID for them to be shown.
     */
    private final static String EXPIRING_CHANNEL_ID = "com.lorlerex.backgroundbeacontracker.EXPIRING";
    private final static String ALERT_CHANNEL_ID = "com.lorlerex.backgroundbeacontracker.ALERT";
    /**
     * Static, so the value outlives each receiver instance and is shared across the process; while
     * it is true, exit alerts are dropped, and a tether-returned broadcast resets it to false.
     */
    public static boolean isTetherAlertSnoozed = false;
    /**
     * Vibration timings in milliseconds: a 1000 ms delay, then alternating on and off (200 on, 300
     * off, 400 on, and so on). Only the pre-Android 8 builders apply it, because there the channel
     * does not control vibration.
     */
    private static long[] pattern = new long[]{1000, 200, 300, 400, 500, 400, 300, 200, 400};

    private NotificationUtils mNotificationUtils;

    public BeaconBroadcastReceiver() {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Timber.d("Function Call: BeaconBroadcastReceiver::onReceive()");

        // construct our notification utils
        mNotificationUtils = new NotificationUtils(context);

        BeaconPlus beacon = intent.getParcelableExtra(EXTRA_RANGING_BEACON);

        // Intents that lack an action, or a parcelable beacon under the expected key, are only
        // logged.
        if (intent.getAction() != null && beacon != null) {
            Timber.d("Is Alert Snoozed?: " + (isTetherAlertSnoozed ? "YES" : "NO"));

            // some tether alert happened
            if (intent.getAction().equals(BackgroundBeaconService.ACTION_BEACON_EXIT_ALERT) && !isTetherAlertSnoozed) {
                Timber.i("tether alert received");
                beaconExitNotification(context, beacon, "It appears that " + beacon.carrierFirstname + "'s beacon has left the area.");
            } else if (intent.getAction().equals(BackgroundBeaconService.ACTION_BEACON_TETHER_EXPIRING)) {
                Timber.i("tether about to expire warning received");
                beaconExpirationWarning(context, beacon);
            } else if (intent.getAction().equals(BackgroundBeaconService.ACTION_BEACON_TETHER_EXPIRED)) {
                Timber.i("tether expired alert received");
                beaconExpiredNotification(context, beacon);
            } else if (intent.getAction().equals(BackgroundBeaconService.ACTION_BEACON_TETHER_RETURNED)) {
                Timber.i("tether returned alert received");
                isTetherAlertSnoozed = false;
                // Posted under the same per-beacon alert ID as the exit alert, so the nearby
                // message replaces the left-the-area message.
                beaconExitNotification(context, beacon, beacon.carrierFirstname + " is nearby");
            } else if (intent.getAction().equals(BackgroundBeaconService.ACTION_BEACON_ALERT_EXPIRED)) {
                Timber.i("tether alert expired, so remove alarm for tether alert received");
                // Handled the same way as an expired tether: the same notice is posted, and the
                // beacon's exit and expiring notices are cancelled.
                beaconExpiredNotification(context, beacon);
            }
        } else {
            Timber.i("tether event received without actions or extras!");
        }
    }

    private void beaconExpirationWarning(Context context, BeaconPlus beacon) {
        Timber.d("Function Call: BeaconBroadcastReceiver::beaconExpirationWarning()");

        // Both intents open MainActivity and carry the beacon under the key "beacon"; only the
        // action tells the two buttons apart.
        Intent extendIntent = new Intent(context, MainActivity.class).putExtra("beacon", beacon).setAction(ACTION_EXTEND);
        Intent disableIntent = new Intent(context, MainActivity.class).putExtra("beacon", beacon).setAction(ACTION_DISABLE);

        // Both PendingIntents use the beacon's request code but differ in intent action, so the
        // platform keeps them as separate intents. FLAG_UPDATE_CURRENT updates only this beacon's.
        PendingIntent extendPendingIntent = PendingIntent.getActivity(context, beacon.getUniqueIdForNotification(EXPIRING_NOTIFICATION_ID), extendIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        PendingIntent disablePendingIntent = PendingIntent.getActivity(context, beacon.getUniqueIdForNotification(EXPIRING_NOTIFICATION_ID), disableIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        Notification notification;
        Notification.Builder b;

        // Decoded on every call, but only the Android 8+ branch uses the bitmap, as the action
        // icon; the older branch passes the resource ID.
        Bitmap largeIcon = BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_notification_icon);

        if (BackgroundBeaconManager.isUsingAndroid8Plus()) {
            Notification.Action extendAction = new Notification.Action.Builder(Icon.createWithBitmap(largeIcon), "Extend", extendPendingIntent).build();
            Notification.Action disableAction = new Notification.Action.Builder(Icon.createWithBitmap(largeIcon), "Disable HomeBase", disablePendingIntent).build();

            // The content intent is the extend PendingIntent, so tapping the body of the
            // notification does the same as the Extend button.
            b = new Notification.Builder(context, EXPIRING_CHANNEL_ID)
                    .setContentTitle("Vitals\u2122 HomeBase Expiring")
                    .setSmallIcon(R.drawable.ic_notification_icon)
                    .setContentText("HomeBase for " + beacon.carrierFirstname + " will expire in 5 minutes")
                    .setAutoCancel(true)
                    .setSound(Settings.System.DEFAULT_NOTIFICATION_URI)
                    .setShowWhen(true)
                    .addAction(extendAction)
                    .addAction(disableAction);

            // where to go if the app is launched
            b.setContentIntent(extendPendingIntent);

            Timber.d("USING Android 8+ 2");
            b.setChannelId(EXPIRING_CHANNEL_ID);
        } else {
            // Older platforms take a resource ID for action icons, and vibration and priority are
            // set on the notification itself.
            Notification.Action extendAction = new Notification.Action.Builder(R.drawable.ic_notification_icon, "Extend", extendPendingIntent).build();
            Notification.Action disableAction = new Notification.Action.Builder(R.drawable.ic_notification_icon, "Disable Tether", disablePendingIntent).build();
            b = new Notification.Builder(context)
                    .setContentTitle("Vitals\u2122 HomeBase Expiring")
                    .setSmallIcon(R.drawable.ic_notification_icon)
                    .setContentText("HomeBase for " + beacon.carrierFirstname + " will expire in 5 minutes")
                    .setAutoCancel(true)
                    .setSound(Settings.System.DEFAULT_NOTIFICATION_URI)
                    .setVibrate(pattern)
                    .setPriority(Notification.PRIORITY_DEFAULT)
                    .setShowWhen(true)
                    .addAction(extendAction)
                    .addAction(disableAction);

            // where to go if the app is launched
            b.setContentIntent(extendPendingIntent);
        }

        // build the notification
        notification = b.build();

        // Posted under the beacon's expiring ID, which beaconExpiredNotification cancels once the
        // tether has expired.
        mNotificationUtils.mManager.notify(beacon.getUniqueIdForNotification(EXPIRING_NOTIFICATION_ID), notification);
    }

    /**
     * Shared by exit alerts and returns; only the message differs, and both land in the same
     * per-beacon slot.
     */
    private void beaconExitNotification(Context context, BeaconPlus beacon, String message) {
        Timber.d("Function Call: BeaconBroadcastReceiver::beaconExitNotification()");

        Notification.Builder b;
        Notification notification;

        // On Android 8+ the alert channel controls sound, vibration and priority, so this builder
        // sets none of them.
        if (BackgroundBeaconManager.isUsingAndroid8Plus()) {
            b = new Notification.Builder(context, ALERT_CHANNEL_ID)
                    .setContentTitle("Vitals\u2122")
                    .setSmallIcon(R.drawable.ic_notification_icon)
                    .setContentText(message)
                    .setAutoCancel(true)
                    .setShowWhen(true);
        } else {
            b = new Notification.Builder(context)
                    .setContentTitle("Vitals\u2122")
                    .setSmallIcon(R.drawable.ic_notification_icon)
                    .setContentText(message)
                    .setAutoCancel(true)
                    .setSound(Settings.System.DEFAULT_NOTIFICATION_URI)
                    .setVibrate(pattern)
                    .setPriority(Notification.PRIORITY_DEFAULT)
                    .setShowWhen(true);
        }


        // The request code is the fixed base, not a per-beacon ID, so every beacon's exit
        // notification shares this one PendingIntent, and FLAG_UPDATE_CURRENT rewrites its extras
        // with the same TetherAlert name.
        PendingIntent pi = PendingIntent.getActivity(context, ALERT_NOTIFICATION_ID,
                new Intent(context, MainActivity.class).putExtra("name", "TetherAlert"),
                PendingIntent.FLAG_UPDATE_CURRENT);

        // where to go if the app is launched
        b.setContentIntent(pi);

        if (BackgroundBeaconManager.isUsingAndroid8Plus()) {
            b.setChannelId(ALERT_CHANNEL_ID);
        }
        notification = b.build();

        // A per-beacon ID: each exit or return message replaces the previous one for that beacon,
        // and beaconExpiredNotification and the tether service can cancel it.
        mNotificationUtils.mManager.notify(beacon.getUniqueIdForNotification(ALERT_NOTIFICATION_ID), notification);
    }

    private void beaconExpiredNotification(Context context, BeaconPlus beacon) {
        Timber.d("Function Call: BeaconBroadcastReceiver::beaconExpiredNotification()");

        Notification.Builder b;
        Notification notification;

        if (BackgroundBeaconManager.isUsingAndroid8Plus()) {
            b = new Notification.Builder(context, ALERT_CHANNEL_ID)
                    .setContentTitle("HomeBase expired")
                    .setSmallIcon(R.drawable.ic_notification_icon)
                    .setContentText("HomeBase for " + beacon.carrierFirstname + " has expired")
                    .setAutoCancel(true)
                    .setShowWhen(true);
        } else {
            b = new Notification.Builder(context)
                    .setContentTitle("HomeBase expired")
                    .setSmallIcon(R.drawable.ic_notification_icon)
                    .setContentText("HomeBase for " + beacon.carrierFirstname + " has expired")
                    .setAutoCancel(true)
                    .setSound(Settings.System.DEFAULT_NOTIFICATION_URI)
                    .setVibrate(pattern)
                    .setPriority(Notification.PRIORITY_DEFAULT)
                    .setShowWhen(true);
        }

        // where to go if the app is launched
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
        // The task stack opens MainActivity. The request code is the beacon's expired ID, so each
        // beacon gets its own PendingIntent.
        stackBuilder.addNextIntent(new Intent(context, MainActivity.class));
        b.setContentIntent(stackBuilder.getPendingIntent(beacon.getUniqueIdForNotification(EXPIRED_NOTIFICATION_ID), PendingIntent.FLAG_UPDATE_CURRENT));

        if (BackgroundBeaconManager.isUsingAndroid8Plus()) {
            // This call comes after the constructor's alert channel and overrides it, so on
            // Android 8+ the expired notice is posted on the expiring channel.
            b.setChannelId(EXPIRING_CHANNEL_ID);
        }

        notification = b.build();


        // remove any related notifications
        mNotificationUtils.mManager.cancel(beacon.getUniqueIdForNotification(EXPIRING_NOTIFICATION_ID));
        mNotificationUtils.mManager.cancel(beacon.getUniqueIdForNotification(ALERT_NOTIFICATION_ID));

        mNotificationUtils.mManager.notify(beacon.getUniqueIdForNotification(EXPIRED_NOTIFICATION_ID), notification);
    }
}
