/*
 * Keeps time-limited tethers between ranged BLE beacons and this device, and raises notices when a
 * tethered beacon goes unseen or its tether nears or reaches its expiration. The AltBeacon range
 * callback feeds manageTethers, which first stamps each ranged beacon as seen and then checks
 * every tether against the warning, alert, expiring and expired thresholds, sending an in-package
 * ordered broadcast and a remote log event for each change. Tethers are set through the binder's
 * setTether and live in the tetheredBeacons map keyed by "0x" plus the Eddystone instance.
 * updateTetheredBeaconList and removeTetheredBeacon rewrite the Room table so loadTetherList can
 * rebuild the map on the next start. Ranging only begins after onStartCommand binds the beacon
 * service, and adding a tether shortens the foreground scan interval until the last one is
 * removed.
 */
package com.lorlerex.backgroundbeacontracker;

import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;

import androidx.room.Room;

import com.lorlerex.backgroundbeacontracker.database.AppDatabase;
import com.lorlerex.backgroundbeacontracker.database.Tether;
import com.lorlerex.backgroundbeacontracker.model.BeaconPlus;

import io.reactivex.Completable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.altbeacon.beacon.Beacon;
import org.altbeacon.beacon.BeaconConsumer;
import org.altbeacon.beacon.BeaconManager;
import org.altbeacon.beacon.RangeNotifier;
import org.altbeacon.beacon.Region;
import org.altbeacon.beacon.service.ScanJobScheduler;

import timber.log.Timber;

/**
 * Acts as its own BeaconConsumer, so binding the BeaconManager with this service delivers
 * onBeaconServiceConnect here, and as its own RangeNotifier, so ranging results arrive in
 * didRangeBeaconsInRegion.
 */
public class TetherManagerService extends Service implements BeaconConsumer, RangeNotifier {

    /**
     * Broadcast actions sent by the broadcast helpers below; each intent is limited to this app's
     * package and carries the BeaconPlus under EXTRA_RANGING_BEACON.
     */
    public static final String ACTION_BEACON_EXIT_ALERT = "com.lorlerex.backgroundbeacontracker.BEACON_EXIT_ALERT";
    public static final String ACTION_BEACON_EXIT_WARNING = "com.lorlerex.backgroundbeacontracker.BEACON_EXIT_WARNING";
    public static final String ACTION_BEACON_TETHER_EXPIRING = "com.lorlerex.backgroundbeacontracker.BEACON_TETHER_EXPIRING";
    public static final String ACTION_BEACON_TETHER_EXPIRED = "com.lorlerex.backgroundbeacontracker.BEACON_TETHER_EXPIRED";
    public static final String ACTION_BEACON_TETHER_RETURNED = "com.lorlerex.backgroundbeacontracker.BEACON_TETHER_RETURNED";

    /**
     * Extra key under which every tether broadcast puts the BeaconPlus it concerns.
     */
    public static final String EXTRA_RANGING_BEACON = "org.veldeza.vitalscaregiver.extra.ranging.Beacon";

    /**
     * A tethered beacon unseen for longer than this is past the warning threshold; setTetherRS
     * also uses it as the window in which a beacon must have been ranged before a new tether is
     * accepted.
     */
    private long beaconTetherWarnMs = 30 * 1000;

    /**
     * A tethered beacon unseen for longer than this is past the alert threshold, provided its last
     * alert is older than alertEveryMs.
     */
    private long beaconTetherAlertMs = 15 * 1000;

    /**
     * Lead time before a tether's expirationTime at which the one-off expiring notice fires; with
     * expirationTime at now plus 4 min, expirationTime minus 5 min is already past, so it fires on
     * the next check.
     */
    private long beaconTetherExpiringMs = 5 * 60 * 1000;

    /**
     * Foreground between-scan period, in ms, applied when a new tether is added so ranging, and
     * with it the threshold checks, runs more often.
     */
    private long timeBetweenAggressiveScans = 200;

    /**
     * Set as soon as a bind is requested and again when the connection arrives; it gates both
     * connectBeaconService and disconnectBeaconService.
     */
    private boolean isConnectedToABL;

    private BeaconManager beaconManager;

    private AppDatabase database;

    private SharedPreferences preferences;

    private SharedPreferencesUtility settings;

    private TetherRemoteLogService tetherService;

    private TetherRemoteLogService.ResultCallback tetherServiceCallbackHandler;

    private NotificationUtils mNotificationUtils;

    private Handler uiHandler;

    /**
     * Rows read by loadTetherList; stays null until that load completes, and afterwards is cleared
     * and refilled as the buffer for each table rewrite.
     */
    private List<Tether> savedTethers;

    /**
     * Active tethers keyed by "0x" plus the Eddystone instance, the key form setTetherRS and
     * updateTetheredBeaconList build.
     */
    private Map<String, BeaconPlus> tetheredBeacons;

    /**
     * Last time, in epoch ms, each ranged beacon was seen, keyed by the beacon's id2 string;
     * setTetherRS looks up "0x" plus the instance here, so a tether can only be created when the
     * two key forms agree.
     */
    private Map<String, Long> tetherEnteredBeacons;

    /**
     * Minimum gap between repeated alerts for one tether, measured from its lastWarn.
     */
    private long alertEveryMs = 15 * 1000;

    /**
     * Holds the Rx subscriptions for loads and table rewrites so onDestroy can dispose them
     * together.
     */
    CompositeDisposable compositeDisposable = new CompositeDisposable();

    /**
     * The maps are created here rather than in onCreate so the binder getters and manageTethers
     * never find them null; loadTetherList later swaps in new maps.
     */
    public TetherManagerService() {
        super();
        tetheredBeacons = new HashMap<>();
        tetherEnteredBeacons = new HashMap<>();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Timber.d("Function Call: TetherManagerService::onCreate()");
        beaconManager = BeaconManager.getInstanceForApplication(this);

        // fallbackToDestructiveMigration makes Room drop and recreate the tables when the schema
        // version changes without a migration, so stored tethers are lost in that case.
        database = Room.databaseBuilder(getApplicationContext(),
                AppDatabase.class, "Tether.db").fallbackToDestructiveMigration().build();

        settings = new SharedPreferencesUtility(getApplicationContext());

        preferences = settings.getPrefs();
        uiHandler = new Handler();
        tetherService = new TetherRemoteLogService(this);
        mNotificationUtils = new NotificationUtils(getApplicationContext());

        // From Android 8 a started service is held to background execution limits, so here it runs
        // in the foreground with the notification BackgroundBeaconManager builds.
        if (BackgroundBeaconManager.isUsingAndroid8Plus()) {
            startForeground(BackgroundBeaconManager.FOREGROUND_SERVICE_NOTIFICATION_ID, BackgroundBeaconManager.buildForegroundServiceNotification(this));
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Timber.d("Function Call: TetherManagerService::onStartCommand()");

        // Binding is guarded by isConnectedToABL, so repeated starts bind once, but each start
        // reloads the table and replaces both maps.
        connectBeaconService();
        loadTetherList();

        // With START_NOT_STICKY the system does not recreate the service after its process is
        // killed until it is started again, so tethers come back only through the next
        // loadTetherList.
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        Timber.d("Function Call: TetherManagerService::onBind()");
        Timber.d("SERVICE BOUND");

        // With scheduled scan jobs enabled, a bind also asks the library's ScanJobScheduler to
        // schedule a scan; the SDK check keeps this to Android 5 and later.
        if (beaconManager.getScheduledScanJobsEnabled()) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                ScanJobScheduler.getInstance().scheduleAfterBackgroundWakeup(this, null);
            }
        }

        // Each bind returns a new binder, but every one calls into this same service instance and
        // its maps.
        return new TetherRangingServiceBinder();
    }

    @Override
    public boolean onUnbind(Intent intent) {
        Timber.d("Function Call: TetherManagerService::onUnbind()");
        Timber.d("SERVICE UNBOUND");
        return super.onUnbind(intent);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Timber.d("Function Call: TetherManagerService::onDestroy()");
        Timber.d("ONDESTROY: %s", this);

        // Range callbacks are unregistered before the tethers are cleared, so later range results
        // no longer reach manageTethers; background mode is restored since onBeaconServiceConnect
        // switched it off.
        beaconManager.removeRangeNotifier(this);
        beaconManager.setBackgroundMode(true);

        // clearTethers empties only the in-memory map and cancels notifications; it does not
        // rewrite the table, so stored rows survive for the next loadTetherList.
        clearTethers();

        Timber.d("SERVICE DESTROYED: %s", this);

        disconnectBeaconService();
        // Disposing cancels any pending load or rewrite; under RxJava, anything added to a
        // disposed CompositeDisposable later is disposed at once.
        compositeDisposable.dispose();
    }

    @Override
    public void onBeaconServiceConnect() {
        Timber.d("Function Call: TetherManagerService::onBeaconServiceConnect()");
        Timber.i("BeaconService Connected, start ranging");
        isConnectedToABL = true;
        beaconManager.addRangeNotifier(this);
        // Foreground mode makes the library use the foreground scan periods, which
        // updateScanAggressiveness changes.
        beaconManager.setBackgroundMode(false);
    }

    @Override
    public void didRangeBeaconsInRegion(Collection<Beacon> beacons, Region region) {
        Timber.d("Function Call: TetherManagerService::didRangeBeaconsInRegion()");
        // Locks on the service, the same monitor as the synchronized manageTethers and
        // clearTethers, so a ranging pass does not interleave with clearing.
        synchronized (this) {
            Timber.i("TETHER RANGING...Registered Beacons %d, Ranged Beacons %d", tetherEnteredBeacons.size(), beacons.size());
            for (Beacon b : beacons) {
                Timber.i("Ranged Beacons IDs found: " + b.getId2());
            }
            manageTethers(beacons);
        }
    }

    /**
     * Only requests the bind; ranging results begin after onBeaconServiceConnect registers this
     * service as the range notifier.
     */
    private void connectBeaconService() {
        Timber.d("Function Call: TetherManagerService::connectBeaconService()");
        if (!isConnectedToABL) {
            Timber.d("Binding ranging service to beacon service");
            beaconManager.bind(this);
            // Set on the bind request, so onDestroy also unbinds before the connection arrives
            isConnectedToABL = true;
        }
    }

    /**
     * Unbinds only if a bind was requested.
     */
    private void disconnectBeaconService() {
        Timber.d("Function Call: TetherManagerService::disconnectBeaconService()");
        if (isConnectedToABL) {
            Timber.d("Unbinding ranging service from beacon service");
            beaconManager.unbind(this);
        }
    }

    /**
     * Restores the saved foreground between-scan period before dropping the tethers, undoing the
     * faster period set when a tether was added.
     */
    private synchronized void clearTethers() {
        Timber.d("Function Call: TetherManagerService::clearTethers()");
        updateScanAggressiveness(Long.valueOf(settings.getForegroundBetweenScan()));

        if (tetheredBeacons != null && !tetheredBeacons.keySet().isEmpty()) {
            Timber.d("Cleaning up %d tethers + their notifications", tetheredBeacons.size());
            // Notifications are cancelled while the map still holds each BeaconPlus, since
            // cancelAllNotifications looks the tether up by key.
            for (String beaconKey : tetheredBeacons.keySet()) {
                cancelAllNotifications(beaconKey);
            }
            tetheredBeacons.clear();
        }
    }

    /**
     * The table is rewritten on each change: all rows are deleted, then tetheredBeacons is
     * inserted again, in one transaction so no reader finds the table empty while tethers exist.
     * An empty map leaves the table empty, which is how removals are stored. Rows are written
     * back only once loadTetherList has set savedTethers.
     */
    private void resetTethersInDatabase() {
        Timber.d("Function Call: TetherManagerService::resetTethersInDatabase()");
        Timber.d("reset called");
        // Building the rows is posted to the main thread, the thread the loadTetherList callback
        // also runs on, so the two do not touch savedTethers at the same time.
        Disposable rowsDisposable = Completable.complete()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(() -> {
                    if (savedTethers != null) {
                        savedTethers.clear();

                        if (tetheredBeacons != null && !tetheredBeacons.keySet().isEmpty()) {
                            Timber.d("tethered beacons still contains %d tethers", tetheredBeacons.size());

                            for (String beacon : tetheredBeacons.keySet()) {
                                // Rows are numbered by position: with three tethers the uids
                                // become 0, 1 and 2, overwriting the uid beaconPlusToTether
                                // copied.
                                Tether insertTether = this.beaconPlusToTether(tetheredBeacons.get(beacon));
                                // uid is the primary key: each row needs its own, or REPLACE keeps one
                                insertTether.uid = savedTethers.size();
                                savedTethers.add(insertTether);
                            }
                        }
                    }
                    // A copy, since the next rewrite refills savedTethers while this one may run.
                    // One thread commits the rewrites in the order they were made.
                    List<Tether> rows = savedTethers == null ? new ArrayList<>() : new ArrayList<>(savedTethers);
                    // runInTransaction commits deleteOldTetherList and insertAll together or not
                    // at all; an error is only logged, leaving the earlier table contents in
                    // place.
                    Disposable insertDisposable = Completable.fromAction(() -> database.runInTransaction(() -> {
                        database.tetherDao().deleteOldTetherList();
                        database.tetherDao().insertAll(rows);
                    })).subscribeOn(Schedulers.single())
                            .subscribe(() -> {

                            }, e -> {
                                Timber.e("database rewrite error: %s", e);
                            });
                    // Added from inside the first callback; if onDestroy has already disposed the
                    // composite, this write is disposed right away.
                    compositeDisposable.add(insertDisposable);
                });

        compositeDisposable.add(rowsDisposable);

    }

    /**
     * Two passes: every ranged beacon is first stamped as seen, which may also fire a RETURNED
     * event, and only then is each tether checked, so a beacon in this batch is never warned or
     * alerted about in the same pass.
     */
    private synchronized void manageTethers(Collection<Beacon> beacons) {
        Timber.d("Function Call: TetherManagerService::manageTethers()");

        // Record every ranged beacon as entered and update the time last seen
        // of the tethered ones
        for (Beacon beacon : beacons) {
            String beaconKey = beacon.getId2().toString();
            addOrUpdateTetherEnteredBeacon(beaconKey);
        }

        // Iterate over a copy, since expired tethers are removed from the map inside the loop
        for (Map.Entry<String, BeaconPlus> entry : new HashMap<>(this.tetheredBeacons).entrySet()) {
            String beaconKey = entry.getKey();
            // get the beaconplus
            BeaconPlus tetherBeacon = entry.getValue();
            // Check to see if the beacon falls above or below the tether threshold

            if (hasExceededTetherThreshold(beaconKey, TetherRemoteLogService.TetherEventType.ALERT)) {
                //update alert, send it

                Timber.i("Alert for beacon %s", beaconKey);
                // Worked case: last seen 20 s ago with lastWarn 60 s ago makes alertTimeExceeded
                // true (20 s > 15 s) and lastWarn older than alertEveryMs, so this broadcasts;
                // setting lastWarn to now holds the next alert back at least 15 s, so alerts
                // repeat about every alertEveryMs while the beacon stays away.
                if (System.currentTimeMillis() - alertEveryMs > tetherBeacon.getLastWarn()) {
                    broadcastTetherAlert(tetherBeacon);
                    tetherBeacon.setLastWarn(System.currentTimeMillis());

                    submitTetherEvent(tetherBeacon, TetherRemoteLogService.TetherEventType.ALERT);

                    // alertSent, like warningSent, is what makes the next sighting fire a RETURNED
                    // event and clear both flags.
                    tetherBeacon.setAlertSent(true);
                    updateTetheredBeaconList(tetherBeacon);
                }
            } else if (hasExceededTetherThreshold(beaconKey, TetherRemoteLogService.TetherEventType.WARNING)) {
                //update warning but not alert, send one
                Timber.i("Warn for %s", beaconKey);
                // Reached only when the alert test fails, and sent once per absence; warningSent
                // is reset through resetTetherNotifications or setTetherRS.
                if (!tetherBeacon.isWarningSent()) {
                    broadcastTetherWarning(tetherBeacon);
                    submitTetherEvent(tetherBeacon, TetherRemoteLogService.TetherEventType.WARNING);
                    tetherBeacon.setWarningSent(true);
                    updateTetheredBeaconList(tetherBeacon);
                }
            }

            // Checked apart from the alert and warning branches, so an absent beacon can get both
            // kinds of notice in one pass; expiringSent then blocks repeats.
            if (hasExceededTetherThreshold(beaconKey, TetherRemoteLogService.TetherEventType.EXPIRING)) {
                // expiring, but only send once
                if (!tetherBeacon.isExpiringSent()) {
                    broadcastExpirationWarning(tetherBeacon);
                    submitTetherEvent(tetherBeacon, TetherRemoteLogService.TetherEventType.EXPIRING);
                    tetherBeacon.setExpiringSent(true);
                    updateTetheredBeaconList(tetherBeacon);
                }
            }
            // Runs for every tether after the notices above, so an expired tether can still get a
            // final alert or expiring notice in the same pass before it is removed.
            removeExpiredTether(beaconKey);
        }
    }

    /**
     * Pure time test on the stored BeaconPlus; an unknown key gives false for every type. ALERT
     * and WARNING measure from lastUpdate, EXPIRING and EXPIRED from expirationTime, and any other
     * event type gives false.
     */
    private boolean hasExceededTetherThreshold(String beaconKey, TetherRemoteLogService.TetherEventType thresholdType) {
        Timber.d("Function Call: TetherManagerService::hasExceededTetherThreshold() Beacon: " + beaconKey);
        boolean state = false;
        if (tetheredBeacons.containsKey(beaconKey)) {
            long lastUpdate = tetheredBeacons.get(beaconKey).getLastUpdate();
            long timeLastWarn = tetheredBeacons.get(beaconKey).getLastWarn();
            if (thresholdType.equals(TetherRemoteLogService.TetherEventType.ALERT)) {
                state = alertTimeExceeded(lastUpdate) && timeLastWarn + alertEveryMs < System.currentTimeMillis();
            } else if (thresholdType.equals(TetherRemoteLogService.TetherEventType.WARNING)) {
                state = warnTimeExceeded(lastUpdate);
            } else {
                long expirationMS = tetheredBeacons.get(beaconKey).getExpirationTime();
                if (thresholdType.equals(TetherRemoteLogService.TetherEventType.EXPIRING)) {
                    state = expirationMS - beaconTetherExpiringMs < System.currentTimeMillis();
                } else if (thresholdType.equals(TetherRemoteLogService.TetherEventType.EXPIRED)) {
                    state = expirationMS < System.currentTimeMillis();
                }
            }
        }
        return state;
    }

    // Adds a newly entered eddystone beacon to the tether map of entered beacons
    // or updates its time entered
    private void addOrUpdateTetherEnteredBeacon(final String beaconKey) {
        Timber.d("Function Call: TetherManagerService::addOrUpdateTetherEnteredBeacon() Beacon: " + beaconKey);
        // Stamped for every ranged beacon, tethered or not, since setTetherRS only accepts a new
        // tether for a key seen within beaconTetherWarnMs.
        tetherEnteredBeacons.put(beaconKey, System.currentTimeMillis());
        if (tetheredBeacons.containsKey(beaconKey)) {
            BeaconPlus tether = tetheredBeacons.get(beaconKey);
            // Seeing a beacon that had been warned or alerted about counts as a return:
            // resetTetherNotifications sends RETURNED and clears both flags before lastUpdate
            // moves to now.
            if (tether.isAlertSent() || tether.isWarningSent()) {
                resetTetherNotifications(beaconKey);
            }
            updateTimeLastSeen(beaconKey, System.currentTimeMillis());
        }

    }

    private void resetTetherNotifications(String beaconKey) {
        if (tetheredBeacons.containsKey(beaconKey)) {
            BeaconPlus tether = tetheredBeacons.get(beaconKey);
            if (tether.isAlertSent() || tether.isWarningSent()) {
                // hooray it's back
                broadcastBeaconReturned(tether);
                submitTetherEvent(tether, TetherRemoteLogService.TetherEventType.RETURNED);
            }
            // Runs even when no notice was sent, so each call also rewrites the table.
            tether.resetAlertAndWarning();
            updateTetheredBeaconList(tether);
        }
    }

    // Posts the tether event to the remote log service on the ui thread
    private synchronized void submitTetherEvent(final BeaconPlus beaconPlus, final TetherRemoteLogService.TetherEventType status) {
        // Posted to uiHandler, which uses the looper of the thread that ran onCreate, so
        // addTetherEncounter runs there whichever thread delivered the ranging result.
        uiHandler.post(new Runnable() {
            public void run() {
                tetherService.addTetherEncounter(beaconPlus, status, tetherServiceCallbackHandler);
            }
        });
    }

    // Remove the expired tether, broadcast the expiration and submit the tether event
    // with data retrieved from the tethered beacon
    private void removeExpiredTether(String beaconKey) {
        Timber.d("Function Call: TetherManagerService::removeExpiredTether() Beacon: " + beaconKey);
        Timber.i("contains key? %b", tetheredBeacons.containsKey(beaconKey));

        // Expired means expirationTime is already past; the containsKey check makes calls for keys
        // not in the current map, such as stale rows seen by loadTetherList, do nothing.
        if (tetheredBeacons.containsKey(beaconKey) && hasExceededTetherThreshold(beaconKey, TetherRemoteLogService.TetherEventType.EXPIRED)) {

            BeaconPlus tetheredBeacon = tetheredBeacons.get(beaconKey);
            broadcastExpiredWarning(tetheredBeacon);
            // Cancels the notifications under the expiring and alert IDs; the expired one
            // triggered by the broadcast above is left in place.
            cancelTetherWarnNotifications(tetheredBeacon);

            submitTetherEvent(tetheredBeacons.get(beaconKey), TetherRemoteLogService.TetherEventType.EXPIRED);
            // Removal rewrites the table and, if this was the last tether, restores the normal
            // scan period.
            removeTetheredBeacon(beaconKey);
            Timber.i("Beacon %s tether expired.", beaconKey);

        }
    }

    /*
     * Sets a tether for a beacon. It will check if the current details are for an existing
     * or new tether. Existing tethers have their alert and warning state reset and their
     * expiration time replaced; if that expiration time is in the past the tether gets
     * removed from the list and a disabled event is submitted, otherwise an extended event.
     * A new tether is only added if the beacon was seen recently and its expiration time
     * has not passed; adding it speeds up scanning.
     */

    public boolean setTetherRS(String eddystoneInstance, long expirationTime, String carrierFirstname, String carrierLastname, String policyNumber) {
        // Same key form as tetheredBeacons, so eddystoneInstance must come without the "0x"
        // prefix.
        String key = "0x" + eddystoneInstance;

        Timber.i("Beacon %s tether attempting to be set.", eddystoneInstance);

        // For an existing tether every call returns true, whether it extends or disables the
        // tether.
        if (tetheredBeacons.containsKey(key)) {
            BeaconPlus tether = tetheredBeacons.get(key);
            tether.resetAll();
            tether.setExpirationTime(expirationTime);
            // Old warn, alert and expired notifications for this beacon are cancelled whichever
            // way the call goes.
            cancelTetherWarnNotifications(tether);
            cancelTetherExpiredNotifications(tether);

            // expirationTime is compared with currentTimeMillis, so it is an absolute epoch
            // time in milliseconds.
            if (expirationTime > System.currentTimeMillis()) {
                // Counts the call as a sighting, restarting the warn and alert clocks from now.
                updateTimeLastSeen(key, System.currentTimeMillis());
                submitTetherEvent(tether, TetherRemoteLogService.TetherEventType.EXTENDED);
                Timber.i("Beacon %s tether extended.", key);
            } else {
                submitTetherEvent(tether, TetherRemoteLogService.TetherEventType.DISABLED);
                // Disabling reuses the normal removal path, so the table is rewritten and the scan
                // period restored if no tethers remain.
                removeTetheredBeacon(key);
                Timber.i("Beacon %s tether disabled.", key);
            }
            return true;
        } else if ((tetherEnteredBeacons.containsKey(key) && !warnTimeExceeded(tetherEnteredBeacons.get(key)))) {
            // Reached only when the beacon was ranged within beaconTetherWarnMs: last seen 10 s
            // ago passes, 40 s ago falls through to false. A past expirationTime still returns
            // true although no tether is added.
            if (expirationTime > System.currentTimeMillis()) {
                // add it only if the expiration time has not passed
                BeaconPlus tether = BeaconPlus.create(expirationTime, carrierFirstname, carrierLastname, policyNumber, eddystoneInstance);

                cancelTetherWarnNotifications(tether);
                cancelTetherExpiredNotifications(tether);

                // The new tether goes into the map and the table before any event is submitted.
                updateTetheredBeaconList(tether);
                // Every new tether sets the 200 ms between-scan period; it stays until the last
                // tether is removed or the tethers are cleared.
                updateScanAggressiveness(timeBetweenAggressiveScans);

                submitTetherEvent(tether, TetherRemoteLogService.TetherEventType.ENABLED);
                Timber.i("Beacon %s tether enabled.", key);
            }
            return true;
        }
        // False means no tether exists for the key and the beacon has not been ranged within
        // beaconTetherWarnMs, so the request had no effect.
        return false;
    }

    private void updateTimeLastSeen(String instanceID, long timeInMs) {
        Timber.d("Function Call: TetherManagerService::updateTimeLastSeen() Beacon: " + instanceID);
        if (tetheredBeacons.containsKey(instanceID)) {
            BeaconPlus tether = tetheredBeacons.get(instanceID);
            tether.setLastUpdate(timeInMs);
            updateTetheredBeaconList(tether);
        }
    }

    public void updateTetheredBeaconList(BeaconPlus beaconPlus) {
        // The key is rebuilt from eddystoneInstance, so an existing entry is replaced in place;
        // every call triggers a full table rewrite.
        String key = "0x" + beaconPlus.eddystoneInstance;
        tetheredBeacons.put(key, beaconPlus);
        resetTethersInDatabase();
        logTethers();
    }

    public void logTethers() {
        // Before the first load completes there is nothing to log.
        if (savedTethers == null) {
            return;
        }
        for (Tether tether : savedTethers) {
            Timber.d("tether list now: %s %s expires at %d", tether.carrierFirstname, tether.carrierLastname, tether.expirationTime);
        }
    }

    /*
     * public method to easily remove a beacon from the current list
     */
    public void removeTetheredBeacon(String key) {
        // The table is rewritten even when the key was absent.
        if (tetheredBeacons.containsKey(key)) {
            tetheredBeacons.remove(key);
        }
        resetTethersInDatabase();
        logTethers();

        // With no tethers left the foreground between-scan period goes back to the saved setting.
        if (tetheredBeacons.isEmpty()) {
            updateScanAggressiveness(Long.valueOf(settings.getForegroundBetweenScan()));
        }
    }

    /*
     * Sets the foreground time between scans and applies the new scan periods
     */

    private void updateScanAggressiveness(long scanSpeed) {
        // The new period is applied through updateScanPeriods; a RemoteException from that call is
        // only logged.
        beaconManager.setForegroundBetweenScanPeriod(scanSpeed);
        Timber.i("Attempting to to adjust time beacon scan to: %d ms", scanSpeed);
        try {
            beaconManager.updateScanPeriods();
        } catch (RemoteException e) {
            Timber.i("Not able to adjust scan: %s", e);
        }
    }

    /**
     * Ordered broadcast limited to this package and sent with no receiver permission; every
     * broadcast helper below follows the same pattern with its own action.
     */
    private void broadcastTetherWarning(BeaconPlus beaconPlus) {
        Intent warningIntent = new Intent(ACTION_BEACON_EXIT_WARNING);
        warningIntent.putExtra(EXTRA_RANGING_BEACON, beaconPlus);
        warningIntent.setPackage(getPackageName());
        sendOrderedBroadcast(warningIntent, null);
    }

    private void broadcastTetherAlert(BeaconPlus beaconPlus) {
        Intent alertIntent = new Intent(ACTION_BEACON_EXIT_ALERT);
        alertIntent.putExtra(EXTRA_RANGING_BEACON, beaconPlus);
        alertIntent.setPackage(getPackageName());
        sendOrderedBroadcast(alertIntent, null);
    }

    private void broadcastExpirationWarning(BeaconPlus beaconPlus) {
        Intent expiringIntent = new Intent(ACTION_BEACON_TETHER_EXPIRING);
        expiringIntent.putExtra(EXTRA_RANGING_BEACON, beaconPlus);
        expiringIntent.setPackage(getPackageName());
        sendOrderedBroadcast(expiringIntent, null);
    }

    private void broadcastExpiredWarning(BeaconPlus beaconPlus) {
        Intent expiredIntent = new Intent(ACTION_BEACON_TETHER_EXPIRED);
        expiredIntent.putExtra(EXTRA_RANGING_BEACON, beaconPlus);
        expiredIntent.setPackage(getPackageName());
        sendOrderedBroadcast(expiredIntent, null);
    }

    private void broadcastBeaconReturned(BeaconPlus beaconPlus) {
        Intent returnedIntent = new Intent(ACTION_BEACON_TETHER_RETURNED);
        returnedIntent.putExtra(EXTRA_RANGING_BEACON, beaconPlus);
        returnedIntent.setPackage(getPackageName());
        sendOrderedBroadcast(returnedIntent, null);
    }

    private void cancelTetherWarnNotifications(BeaconPlus tetheredBeacon) {
        // Notification IDs are derived per tether by getUniqueIdForNotification from
        // BeaconBroadcastReceiver's base IDs; these two cover the expiring and alert notices.
        mNotificationUtils.mManager.cancel(tetheredBeacon.getUniqueIdForNotification(BeaconBroadcastReceiver.EXPIRING_NOTIFICATION_ID));
        mNotificationUtils.mManager.cancel(tetheredBeacon.getUniqueIdForNotification(BeaconBroadcastReceiver.ALERT_NOTIFICATION_ID));
    }

    private void cancelTetherExpiredNotifications(BeaconPlus tetheredBeacon) {
        mNotificationUtils.mManager.cancel(tetheredBeacon.getUniqueIdForNotification(BeaconBroadcastReceiver.EXPIRED_NOTIFICATION_ID));
    }


    // This cancels both warn/expired notifications
    private void cancelAllNotifications(String beaconKey) {
        // The key must still be in tetheredBeacons; clearTethers calls this before clearing the
        // map.
        BeaconPlus tetheredBeacon = tetheredBeacons.get(beaconKey);
        cancelTetherWarnNotifications(tetheredBeacon);
        cancelTetherExpiredNotifications(tetheredBeacon);
    }

    private boolean warnTimeExceeded(long lastSeenMs) {
        Timber.d("Function Call: TetherManagerService::warnTimeExceeded()");
        // Example: last seen 31 s ago gives lastSeenMs + 30000 < now, so true; exactly 30 s gives
        // false, since the test is strict.
        return (lastSeenMs + beaconTetherWarnMs < System.currentTimeMillis());
    }

    private boolean alertTimeExceeded(long lastSeenMs) {
        Timber.d("Function Call: TetherManagerService::alertTimeExceeded()");
        // Same strict test with 15 s: last seen 16 s ago gives true, 15 s gives false.
        return (lastSeenMs + beaconTetherAlertMs < System.currentTimeMillis());
    }

    /*
     * Converts a tethered beacon into a database row
     */
    private Tether beaconPlusToTether(BeaconPlus convertObject) {
        Tether convertTether= new Tether();
        // uid is copied here but replaced with the list position in resetTethersInDatabase.
        convertTether.uid = convertObject.uid;
        convertTether.expirationTime = convertObject.getExpirationTime();
        convertTether.eddystoneInstance = convertObject.eddystoneInstance;
        convertTether.beaconId = convertObject.beaconId;
        convertTether.carrierFirstname = convertObject.carrierFirstname;
        convertTether.carrierLastname = convertObject.carrierLastname;
        convertTether.lastUpdate = convertObject.getLastUpdate();
        convertTether.lastWarn = convertObject.getLastWarn();
        convertTether.alertSent = convertObject.isAlertSent();
        convertTether.warningSent = convertObject.isWarningSent();
        convertTether.expiringSent = convertObject.isExpiringSent();

        return convertTether;
    }

    /*
     * Reads from the database table and loads the tethered beacon map
     */
    public void loadTetherList(){
        Timber.d("Function Call: TetherManagerService::loadTetherList()");

        Disposable disposable = database.tetherDao().getCurrentTetherList()
                // MonitoringConsumer's own instance may be creating a new Tether.db at the same
                // moment; the loser's CREATE fails, and a second try opens the finished file.
                .retry(1)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(savedTethers -> {
                    //save the fetched object
                    this.savedTethers = savedTethers;

                    // this is the new tethered map that we are loading
                    Map<String, BeaconPlus> newTetheredList = new HashMap<String, BeaconPlus>();
                    Map<String, Long> newEnteredList = new HashMap<String, Long>();

                    // One snapshot of now is used, so every row is judged against the same time.
                    long currentTime = System.currentTimeMillis();
                    long alertTime = currentTime - beaconTetherAlertMs;

                    for (Tether tether : savedTethers) {

                        // Rows store the instance without the prefix; the map key adds "0x" as
                        // setTetherRS does.
                        String key = "0x" + tether.eddystoneInstance;

                        // Rows already past expirationTime are not restored, so they drop out of
                        // the table at the next rewrite.
                        if (tether.expirationTime > currentTime) {

                            BeaconPlus beaconPlus = BeaconPlus.create(tether.expirationTime, tether.carrierFirstname, tether.carrierLastname, tether.beaconId, tether.eddystoneInstance);

                            beaconPlus.setLastUpdate(tether.lastUpdate);
                            beaconPlus.setLastWarn(tether.lastWarn);
                            beaconPlus.setUid(tether.uid);

                            beaconPlus.setAlertSent(tether.alertSent);
                            beaconPlus.setWarningSent(tether.warningSent);
                            beaconPlus.setExpiringSent(tether.expiringSent);

                            newTetheredList.put(key, beaconPlus);

                            // Only tethers last seen more than beaconTetherAlertMs ago get an
                            // entered-map entry, holding their stored lastUpdate; with now at
                            // 100000 ms, alertTime is 85000, so a tether last seen at 80000 is
                            // entered and one at 90000 is not.
                            if (tether.lastUpdate < alertTime) {
                                newEnteredList.put(key, tether.lastUpdate);
                            }
                        } else {
                            // Runs against the map still in place before the swap below, so it
                            // only acts if that map already holds the key.
                            removeExpiredTether(key);
                        }
                    }
                    Timber.d("tether list from db");
                    this.logTethers();
                    // Reset the tethered list with the new map we generated from the database query
                    this.tetheredBeacons = newTetheredList;
                    this.tetherEnteredBeacons = newEnteredList;
                });
        compositeDisposable.add(disposable);
    }


    /*
     * Tether service binder API for the android service connection
     */
    public class TetherRangingServiceBinder extends Binder{
        /*
           * Sets a tether for a beacon that expires at a given time.
           * @param expirationTime the time expressed in milliseconds that the tether expires
           */
        public boolean setTether(String beaconInstanceID, long expirationTime, String carrierFirstname, String carrierLastname, String policyNumber) {
            // Pass-through to setTetherRS, which decides when true or false is returned.
            return setTetherRS(beaconInstanceID, expirationTime, carrierFirstname, carrierLastname, policyNumber);
        }

        public Map<String, Long> getTetherEnteredList() {
            // Returns the live map, not a copy, so callers see and can change the service's state
            // directly.
            return tetherEnteredBeacons;
        }

        public Map<String, BeaconPlus> getTetherList() {
            return tetheredBeacons;
        }

        public synchronized void runManageTethers() {
            // An empty batch stamps no beacon, so this only runs the threshold and expiry checks,
            // letting a caller drive them without a ranging result.
            manageTethers(new HashSet<Beacon>());
        }
    }
}
