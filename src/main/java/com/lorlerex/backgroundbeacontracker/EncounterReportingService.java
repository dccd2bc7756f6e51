/*
 * Reports beacon encounters while the service runs. A start command binds the service to the
 * AltBeacon scanning service; once connected, the service registers as a range notifier and leaves
 * background mode. Each ranging result is compared with a map of entered beacons and their
 * last-seen times. New beacons are reported as ingress; beacons unseen for longer than the exit
 * threshold are removed and reported as egress, both through EncounterService on the handler's
 * thread. On destroy, the service stops ranging, restores background mode, reports egress for
 * every remaining beacon and unbinds.
 */
package com.lorlerex.backgroundbeacontracker;

import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import com.lorlerex.backgroundbeacontracker.model.BeaconTag;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.altbeacon.beacon.Beacon;
import org.altbeacon.beacon.BeaconConsumer;
import org.altbeacon.beacon.BeaconManager;
import org.altbeacon.beacon.RangeNotifier;
import org.altbeacon.beacon.Region;
import org.altbeacon.beacon.service.ScanJobScheduler;

import timber.log.Timber;

public class EncounterReportingService extends Service implements BeaconConsumer, RangeNotifier {
    private EncounterService encounterService;
    private Handler uiHandler;
    private BeaconManager beaconManager;
    private SharedPreferences preferences;
    /**
     * Maps each beacon to its last-seen time in milliseconds; beaconsByTag indexes the same
     * beacons by BeaconTag and is updated alongside this map.
     */
    private Map<Beacon, Long> enteredBeacons;
    private Map<BeaconTag, Beacon> beaconsByTag;
    private SharedPreferencesUtility settings;
    private Region region;
    /**
     * 10 seconds times 1000 gives 10000 ms; this parse needs the shared default to be a whole
     * number.
     */
    private long beaconExitThresholdMs = Long.valueOf(BackgroundBeaconService.BEACON_EXIT_THRESHOLD_DEFAULT_SECONDS) * 1000;
    private boolean isConnectedToABL;
    private EncounterService.ResultCallback encounterServiceCallbackHandler;

    public EncounterReportingService() {
        enteredBeacons = new HashMap<>();
        beaconsByTag = new HashMap<>();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Timber.d("SERVICE CREATED: with %d entered beacons", enteredBeacons.size());

        beaconManager = BeaconManager.getInstanceForApplication(this);

        settings = new SharedPreferencesUtility(this.getApplicationContext());

        preferences = settings.getPrefs();
        // Created in onCreate, which runs on the main thread, so encounter submissions are posted
        // to the main looper.
        uiHandler = new Handler();
        encounterService = new EncounterService(this);

        if (BackgroundBeaconManager.isUsingAndroid8Plus()) {
            startForeground(BackgroundBeaconManager.FOREGROUND_SERVICE_NOTIFICATION_ID, BackgroundBeaconManager.buildForegroundServiceNotification(this));
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        Timber.d("SERVICE BOUND");
        // When scheduled scan jobs are enabled on Android 5+, asks the library's scan job
        // scheduler to schedule scanning after a background wakeup before the binder is returned.
        if (beaconManager.getScheduledScanJobsEnabled() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            ScanJobScheduler.getInstance().scheduleAfterBackgroundWakeup(this, null);
        }

        return new RangingServiceBinder();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // try to connect to the Beacon service
        connectBeaconService();

        // With START_NOT_STICKY, the system does not recreate the service after killing it; it
        // runs again only when started again.
        return START_NOT_STICKY;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        Timber.d("SERVICE UNBOUND");
        return super.onUnbind(intent);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Timber.d("ONDESTROY: %s", this);

        // Ranging stops first, so no callback changes the maps while clearRangedBeacons reports
        // and clears them; then background mode is restored, undoing the switch made in
        // onBeaconServiceConnect.
        beaconManager.removeRangeNotifier(this);

        // set the beaconmanager back to background mode
        beaconManager.setBackgroundMode(true);

        // clear up any ranged beacons
        clearRangedBeacons();

        Timber.d("SERVICE DESTROYED: %s", this);

        // disconnect from the beacon service
        disconnectBeaconService();
    }


    @Override
    public void onBeaconServiceConnect() {
        Timber.i("BeaconService Connected");

        // now we can set ourselves as a ranging notifier
        isConnectedToABL = true;
        beaconManager.addRangeNotifier(this);
        // Leaving background mode makes the library use its foreground scan period while this
        // service is ranging.
        beaconManager.setBackgroundMode(false);
    }

    @Override
    public void didRangeBeaconsInRegion(Collection<Beacon> beacons, Region region) {
        // Locks on the service, the same monitor used by clearRangedBeacons and the submit
        // methods, so map updates never interleave with a clear.
        synchronized (this) {
            Timber.i("ENCOUNTER REPORTER RANGING...Entered Beacons %d, Ranged Beacons %d", enteredBeacons.size(), beacons.size());
            manageEncounters(beacons);
        }
    }

    private void connectBeaconService() {
        if (!isConnectedToABL) {
            Timber.d("Binding ranging service to beacon service");
            beaconManager.bind(this);
            // Set on the bind request, so onDestroy also unbinds before the connection arrives
            isConnectedToABL = true;
        }
    }

    private void disconnectBeaconService() {
        if (isConnectedToABL) {
            Timber.d("Unbinding ranging service from beacon service");
            beaconManager.unbind(this);
        }
    }

    private synchronized void clearRangedBeacons() {
        if (enteredBeacons == null || enteredBeacons.keySet().isEmpty()) return;

        Timber.d("Reporting Egress for %d remaining entered beacons", enteredBeacons.size());
        for (Beacon b : enteredBeacons.keySet()) {
            submitBeaconExit(b);
        }
        enteredBeacons.clear();
        beaconsByTag.clear();
    }

    /**
     * Example with the 10000 ms threshold: A and B were last seen at 0, and at 12000 the scan
     * ranges A and C. B is the only removal candidate. A's time becomes 12000, and C is added and
     * reported as ingress. Because 0 + 10000 < 12000, B is removed and reported as egress; at
     * 8000, B would have stayed.
     */
    private void manageEncounters(Collection<Beacon> beacons) {
        // Candidates are the entered beacons missing from this ranging result, matched by Beacon
        // equality.
        Set<Beacon> removalCandidates = new HashSet<>(enteredBeacons.keySet());
        removalCandidates.removeAll(beacons);
        for (Beacon b : beacons) {
            if (!enteredBeacons.containsKey(b)) {
                addEnteredBeacon(b);
                submitBeacon(b);
            } else {
                enteredBeacons.put(b, System.currentTimeMillis());
            }
        }

        Timber.d("Found %d removal candidates", removalCandidates.size());
        for (Beacon candidate : removalCandidates) {
            long lastSeenTime = enteredBeacons.get(candidate);
            if (lastSeenTime + beaconExitThresholdMs < System.currentTimeMillis()) {
                // Egress is reported only when the beacon was actually removed from the map.
                if (removeEnteredBeacon(candidate)) {
                    submitBeaconExit(candidate);
                }
            }
        }
    }

    private void addEnteredBeacon(Beacon b) {
        BeaconTag tag = BeaconTag.from(b);
        enteredBeacons.put(b, System.currentTimeMillis());
        beaconsByTag.put(tag, b);
        Timber.d("Added Beacon %s", tag);
    }

    private boolean removeEnteredBeacon(Beacon beacon) {
        if (enteredBeacons.remove(beacon) != null) {
            BeaconTag tag = BeaconTag.from(beacon);
            beaconsByTag.remove(tag);
            Timber.d("Removed EnteredBeacon %s", tag);
            return true;
        } else {
            return false;
        }
    }

    private synchronized void submitBeacon(final Beacon beacon) {
        // Posting moves the EncounterService call out of the caller's lock and onto the handler's
        // thread.
        uiHandler.post(new Runnable() {
            @Override
            public void run() {
                encounterService.addIngressEncounter(beacon, encounterServiceCallbackHandler);
            }
        });
    }

    private synchronized void submitBeaconExit(final Beacon beacon) {

        uiHandler.post(new Runnable() {
            @Override
            public void run() {
                encounterService.addEgressEncounter(beacon, encounterServiceCallbackHandler);
            }
        });

    }

    public class RangingServiceBinder extends Binder {
    }
}
