/*
 * Runs the long-lived beacon monitoring service. On creation it reads settings, adds Eddystone UID
 * and TLM layouts to the shared BeaconManager, sets scan timing, and builds a region that matches
 * any beacon in the configured namespace, which it hands to a MonitoringConsumer. Each start
 * command starts that consumer, and destruction stops it. On Android 8+ the service runs in the
 * foreground. For its whole lifetime it keeps a BeaconBroadcastReceiver registered for six beacon
 * actions, so those broadcasts become notifications only while the service exists.
 */
package com.lorlerex.backgroundbeacontracker;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.IBinder;

import org.altbeacon.beacon.BeaconManager;
import org.altbeacon.beacon.BeaconParser;
import org.altbeacon.beacon.Identifier;
import org.altbeacon.beacon.Region;
import org.altbeacon.beacon.logging.LogManager;
import org.altbeacon.beacon.logging.Loggers;

import timber.log.Timber;

public class BackgroundBeaconService extends Service {
    public static final String ACTION_BEACON_EXIT_WARNING = "com.lorlerex.backgroundbeacontracker.BEACON_EXIT_WARNING";
    public static final String ACTION_BEACON_EXIT_ALERT = "com.lorlerex.backgroundbeacontracker.BEACON_EXIT_ALERT";
    public static final String ACTION_BEACON_TETHER_EXPIRING = "com.lorlerex.backgroundbeacontracker.BEACON_TETHER_EXPIRING";
    public static final String ACTION_BEACON_TETHER_EXPIRED = "com.lorlerex.backgroundbeacontracker.BEACON_TETHER_EXPIRED";
    public static final String ACTION_BEACON_TETHER_RETURNED = "com.lorlerex.backgroundbeacontracker.BEACON_TETHER_RETURNED";
    public static final String ACTION_BEACON_ALERT_EXPIRED = "com.lorlerex.backgroundbeacontracker.BEACON_ALERT_EXPIRED";
    /**
     * Holds the same string as BeaconBroadcastReceiver.EXTRA_RANGING_BEACON, the key the receiver
     * reads the beacon with, so the two values must stay equal.
     */
    public static final String EXTRA_RANGING_BEACON = "org.veldeza.vitalscaregiver.extra.ranging.Beacon";
    /**
     * Timing defaults are strings that configureBeaconScanner parses with Float.valueOf, so
     * fractional values such as 1.5 are accepted.
     */
    public static final String BACKGROUND_SCAN_DURATION_DEFAULT_SECONDS = "1.5";
    public static final String BACKGROUND_SCAN_INTERVAL_DEFAULT_SECONDS = "6";
    /**
     * EncounterReportingService parses this value with Long.valueOf, so it must stay a whole
     * number; a value like 10.5 would throw NumberFormatException there.
     */
    public static final String BEACON_EXIT_THRESHOLD_DEFAULT_SECONDS = "10";
    private BeaconManager beaconManager;
    private BeaconBroadcastReceiver beaconBroadcastReceiver;
    private Region region;
    private MonitoringConsumer monitoringConsumer;
    private SharedPreferencesUtility settings;

    public BackgroundBeaconService() {
    }

    @Override
    public void onCreate() {
        Timber.d("Function Call: BackgroundBeaconService::onCreate()");

        // Planting only when no tree exists keeps repeated service creation from adding the debug
        // tree twice and doubling every log line.
        if (Timber.treeCount() == 0) {
            Timber.plant(BackgroundBeaconManager.debugTree);
        }

        Timber.d("BACKGROUND: Creating BackgroundBeaconService");
        super.onCreate();

        // Settings must be loaded here, before configureBeaconScanner and the namespace lookup
        // below, because both read from it.
        settings = new SharedPreferencesUtility(this.getApplicationContext());

        // Establish an instance of the beaconManager
        beaconManager = BeaconManager.getInstanceForApplication(this);

        // Eddystone UID frame
        beaconManager.getBeaconParsers().add(new BeaconParser().setBeaconLayout("s:0-1=feaa,m:2-2=00,p:3-3:-41,i:4-13,i:14-19"));
        // Eddystone TLM frame
        beaconManager.getBeaconParsers().add(new BeaconParser().setBeaconLayout("x,s:0-1=feaa,m:2-2=20,d:3-3,d:4-5,d:6-7,d:8-11,d:12-15"));

        // Runs after the parsers are added and before monitoring starts, so the first scans
        // already use these periods.
        configureBeaconScanner();

        LogManager.setLogger(Loggers.infoLogger());

        // Enable monitoring for entrance and exit of beacons
        // Ranging is done with the registration of a ranging observer
        Timber.d("setting up background monitoring for beacons");
        Identifier namespaceId = Identifier.parse(settings.getNamespace());

        // NULL all other ids to trigger scan for any beacon with the right Namespace
        region = new Region("vitalsBeaconCGBG", namespaceId, null, null);

        monitoringConsumer = new MonitoringConsumer(this, region);

        // On Android 8+ the service keeps running in the foreground. EncounterReportingService
        // also uses this notification ID, so both share one foreground notification slot.
        if (BackgroundBeaconManager.isUsingAndroid8Plus()) {
            startForeground(BackgroundBeaconManager.FOREGROUND_SERVICE_NOTIFICATION_ID, BackgroundBeaconManager.buildForegroundServiceNotification(BackgroundBeaconService.this));
        }

        beaconBroadcastReceiver = new BeaconBroadcastReceiver();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(ACTION_BEACON_EXIT_WARNING);
        intentFilter.addAction(ACTION_BEACON_EXIT_ALERT);
        intentFilter.addAction(ACTION_BEACON_TETHER_EXPIRING);
        intentFilter.addAction(ACTION_BEACON_TETHER_EXPIRED);
        intentFilter.addAction(ACTION_BEACON_TETHER_RETURNED);
        intentFilter.addAction(ACTION_BEACON_ALERT_EXPIRED);
        // From Android 13 the receiver is registered as not exported, so broadcasts from other
        // apps do not reach it; older versions use the overload without flags.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            this.registerReceiver(beaconBroadcastReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            this.registerReceiver(beaconBroadcastReceiver, intentFilter);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means clients cannot bind, so the service only runs through start
        // commands.
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Timber.d("BACKGROUND: Starting BackgroundBeaconService");
        Timber.d("Function Call: BackgroundBeaconService::onStartCommand()");
        monitoringConsumer.start();
        // START_STICKY asks the system to recreate the service after killing it and call
        // onStartCommand again, possibly with a null intent; the intent is not read here.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Timber.d("Function Call: BackgroundBeaconService::onDestroy()");
        // Stops the consumer started in onStartCommand, then drops the receiver registered in
        // onCreate.
        monitoringConsumer.stop();

        unregisterReceiver(beaconBroadcastReceiver);

        Timber.d("BACKGROUND: Service DESTROYED: %s", this);
    }

    /**
     * Converts the second-based defaults to milliseconds: 6 gives 6000 ms between background
     * scans, 1.5 gives 1500 ms per scan, and 10 gives a 10000 ms wait before a region counts as
     * exited.
     */
    private void configureBeaconScanner() {
        Timber.d("Function Call: BackgroundBeaconService::configureBeaconScanner()");
        // includes a scan every 6 seconds with a scan duration of 1.5 seconds
        long scanPeriodMillis = (long) (1000 * Float.valueOf(BACKGROUND_SCAN_INTERVAL_DEFAULT_SECONDS));
        long scanDurationMillis = (long) (1000 * Float.valueOf(BACKGROUND_SCAN_DURATION_DEFAULT_SECONDS));
        long exitPeriodMillis = (long) (1000 * Float.valueOf(BEACON_EXIT_THRESHOLD_DEFAULT_SECONDS));
        // Unlike the other three values, this one is used as stored, with no
        // seconds-to-milliseconds scaling.
        long betweenScanPeriodMs = Long.valueOf(settings.getForegroundBetweenScan());

        Timber.d("Configuring beacon scanner");

        beaconManager.setBackgroundBetweenScanPeriod(scanPeriodMillis);

        beaconManager.setBackgroundScanPeriod(scanDurationMillis);

        // setRegionExitPeriod is static, so this exit period applies to every BeaconManager user
        // in the process, not just this service.
        BeaconManager.setRegionExitPeriod(exitPeriodMillis);

        beaconManager.setForegroundBetweenScanPeriod(betweenScanPeriodMs);
    }
}
