package com.lorlerex.backgroundbeacontracker;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.IBinder;
import android.os.RemoteException;

import androidx.room.Room;

import com.lorlerex.backgroundbeacontracker.database.AppDatabase;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.util.Timer;
import java.util.TimerTask;

import org.altbeacon.beacon.BeaconConsumer;
import org.altbeacon.beacon.BeaconManager;
import org.altbeacon.beacon.MonitorNotifier;
import org.altbeacon.beacon.Region;

import timber.log.Timber;

/** MonitoringConsumer implements the BeaconConsumer functions and holds the beacon monitoring logic
 * and transition logic for the entire app
 */

public class MonitoringConsumer implements BeaconConsumer, MonitorNotifier, SharedPreferences.OnSharedPreferenceChangeListener {
    public static final String REPORTING_ON = "REPORTING_ON";
    /**
     * Boxed value, set in the constructor through updatePreferences() before
     * onBeaconServiceConnect() reads it.
     */
    private Boolean encounterReportingOn;

    private EncounterReportingService.RangingServiceBinder encounterReportingServiceBinder = null;
    private TetherManagerService.TetherRangingServiceBinder tetherManagerServiceBinder = null;
    /**
     * Set from the bind request on, also before the connection callback and after a disconnect,
     * when the binder is null but the binding stands.
     */
    private boolean encounterReportingServiceBound;
    private boolean tetherManagerServiceBound;
    /**
     * Set once the beacon manager is bound. stop() only stops monitoring and unbinds the beacon
     * manager when this is true.
     */
    private volatile boolean isBound;
    /**
     * Written from the database subscription and read from other threads, hence volatile.
     */
    private volatile boolean tethersActive = false;
    private AppDatabase database;
    private Timer timer;

    private Context context;
    private Region region;
    private CompositeDisposable compositeDisposable;
    private BeaconManager beaconManager;
    private SharedPreferences preferences;
    private SharedPreferencesUtility settings;


    /**
     * Initialize beacon manager and settings, bind events
     * @param context
     * @param region
     */
    public MonitoringConsumer(Context context, Region region) {

        // Keeps the application context so the long-lived consumer does not hold a shorter-lived
        // one.
        this.context = context.getApplicationContext();
        this.region = region;

        // init disposable
        this.compositeDisposable = new CompositeDisposable();

        // get beacon manager instance for application
        this.beaconManager = BeaconManager.getInstanceForApplication(this.context);

        // get settings and update based on preferences
        this.settings = new SharedPreferencesUtility(this.context.getApplicationContext());
        this.preferences = settings.getPrefs();
        // Listener stays registered until stop(). Only REPORTING_ON changes are acted on.
        preferences.registerOnSharedPreferenceChangeListener(this);
        // Runs before start(), so the reporting service can be started even before the beacon
        // service binds. Reporting defaults to on when unset.
        updatePreferences();
    }

    /**
     * Entrypoint, bind the beacon manager
     */
    public void start(){
        Timber.d("Function Call: MonitoringConsumer::start()");
        // Binding is asynchronous; services and region monitoring start later in
        // onBeaconServiceConnect().
        this.beaconManager.bind(this);
        // Set on the bind request, so stop() also unbinds before the connection arrives
        this.isBound = true;

    }

    /**
     * Unbind from preferences and beaconmanager
     */
    public void stop(){
        Timber.d("Function Call: MonitoringConsumer::stop()");
        // Ranging and the tether timer stop first, then both services are unbound and stopped,
        // then monitoring if bound.
        this.stopRanging();
        this.stopManageTethers();
        this.stopEncounterReportingService();
        this.stopTetherManagerService();
        if(isBound){
            try {
                this.beaconManager.stopMonitoringBeaconsInRegion(this.region);
            } catch (RemoteException e) {
                Timber.w(e, "Failed to stop monitoring region");
            }
            this.beaconManager.removeMonitorNotifier(this);
            this.beaconManager.unbind(this);

        }
        this.preferences.unregisterOnSharedPreferenceChangeListener(this);

        // A disposed CompositeDisposable disposes anything added later, so this consumer cannot be
        // restarted after stop().
        this.compositeDisposable.dispose();
    }

    /**
     * updates settings if preferences are changed and encounter reporting is turned on or off
     * @param sharedPreferences
     * @param key
     */
    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key){
        // Only the reporting flag triggers a refresh. Other preference changes are ignored.
        if(key.equals(REPORTING_ON)){
            Timber.d("Detected Pref Changed: %s", key);
            updatePreferences();
        }
    }

    /**
     * Beacon provides consumer to bind too
     */
    @Override
    public void onBeaconServiceConnect() {

        Timber.d("Function Call: MonitoringConsumer::onBeaconServiceConnect()");
        Timber.d("BEACON CONSUMER CONNECTED");
        this.isBound = true;

        // start reporting service
        if(encounterReportingOn){
            startEncounterReportingService();
            bindToEncounterReportingService();
        }

        // start tether manager service
        startTetherManagerService();
        // The tether service is started and bound regardless of the reporting setting.
        bindToTetherManagerService();

        // start monitoring region
        startMonitoringRegion();

    }

    @Override
    public boolean bindService(Intent intent, ServiceConnection conn, int flags) {
        // Required by BeaconConsumer so the beacon library binds through the application context.
        return context.bindService(intent, conn, flags);
    }


    /**
     * Starts the tether manager service, as a foreground service on Android 8+.
     */
    private void startTetherManagerService(){

        Timber.d("Function Call: MonitoringConsumer::startTetherManagerService()");
        Intent intent = new Intent(context, TetherManagerService.class);
        // Android 8+ restricts background service starts, so the foreground variant is used. The
        // started service must then call startForeground.
        if (BackgroundBeaconManager.isUsingAndroid8Plus()){
            context.startForegroundService(intent);
        } else {
            context.startService(intent);
        }
    }

    /**
     * Starts the encounter reporting service, as a foreground service on Android 8+.
     */
    private void startEncounterReportingService(){
        Intent encounterIntent = new Intent(context, EncounterReportingService.class);
        if (BackgroundBeaconManager.isUsingAndroid8Plus()){
            context.startForegroundService(encounterIntent);
        } else {
            context.startService(encounterIntent);
        }
    }

    private void stopTetherManagerService(){
        Intent intent = new Intent(context, TetherManagerService.class);
        // Unbinds first, because a service bound with BIND_AUTO_CREATE stays alive while a
        // connection exists.
        unbindFromTetherManagerService();
        context.stopService(intent);
    }

    private void stopEncounterReportingService(){
        Intent intent = new Intent(context, EncounterReportingService.class);
        unbindFromEncounterReportingService();
        context.stopService(intent);
    }

    @Override
    public Context getApplicationContext() {
        return context;
    }

    @Override
    public void unbindService(ServiceConnection conn) {
        getApplicationContext().unbindService(conn);
    }

    /**
     * Sets the monitor notifier to self and starts monitoring on the designated region
     */
    private void startMonitoringRegion(){

        Timber.d("Function Call: MonitoringConsumer::startMonitoringRegion()");
        Timber.d("BACKGROUND: set notifier");
        // Must be added before monitoring starts so the first state callback is received.
        this.beaconManager.addMonitorNotifier(this);
        try {
            this.beaconManager.startMonitoringBeaconsInRegion(this.region);

            // Only sets background mode if nothing has set it yet, keeping any earlier choice.
            if (this.beaconManager.isBackgroundModeUninitialized()) {
                this.beaconManager.setBackgroundMode(true);
            }
            Timber.d("BACKGROUND: started monitoring region");
        } catch (RemoteException e) {
            Timber.i(e, "Remote exception when starting monitoring in Region: %s", this.region);
        }
    }


    /**
     * When we enter the region, start ranging and stop managing tethers. These are complementary.
     * @param region
     */
    @Override
    public void didEnterRegion(Region region) {

        Timber.d("Function Call: MonitoringConsumer::didEnterRegion()");
        Timber.d("BACKGROUND: Entered region.");

        // Ranging and the tether timer are complementary: inside the region, ranging replaces the
        // timed tether check.
        stopManageTethers();
        startRanging();
    }

    /**
     * When we exit the region, check whether any tethers are active
     * @param region
     */
    @Override
    public void didExitRegion(Region region) {

        Timber.d("Function Call: MonitoringConsumer::didExitRegion()");
        Timber.d("BACKGROUND: Exited region.");

        // Outside the region the tether list decides whether the 5 s check timer runs.
        checkTethers();

    }

    /**
     * Inside the region starts ranging, outside it checks the tethers
     * @param state
     * @param region
     */
    @Override
    public void didDetermineStateForRegion(int state, Region region) {
        // Any state other than INSIDE, including OUTSIDE, is treated as outside.
        if (state == MonitorNotifier.INSIDE) {
            Timber.d("State Determined: Inside beacon region");

            stopManageTethers();
            startRanging();
        }
        else {
            Timber.d("State Determined: Outside beacon region");

            checkTethers();
        }
    }




    /**
     *  Starts ranging for the designated region.
     */
    private void startRanging(){
        Timber.d("Function Call: MonitoringConsumer::startRanging()");
        try {
            beaconManager.startRangingBeaconsInRegion(region);

        } catch (RemoteException e) {
            Timber.i(e, "Remote exception when starting Ranging in Region: %s", region);
        }
    }

    /**
     *  Stops ranging for the provided region
     */
    private void stopRanging(){
        Timber.d("Function Call: MonitoringConsumer::stopRanging()");
        try {
            Timber.i("Attempting to stop ranging");
            beaconManager.stopRangingBeaconsInRegion(region);
        } catch (RemoteException e) {
            Timber.i(e, "Remote exception when stopping Ranging in Region: %s", region);
        }
    }

    /**
     * Starts a timer to check tethers every 5 seconds.
     */
    private synchronized void startManageTethers(){

        // The task runs on this timer's own background thread, not the main thread.
        timer = new Timer("t2");
        TimerTask timerTask = new TimerTask() {
            @Override
            public void run() {

                if(tetherManagerServiceBinder != null) {
                    Timber.i("checking tethers without ranging");
                    // Skipped while the tether service binder is not connected; the tether list is
                    // still re-checked below.
                    tetherManagerServiceBinder.runManageTethers();
                }
                else{
                    Timber.i("ranging service null");
                }
                // Re-checking every tick lets the timer stop itself once no tethers remain.
                checkTethers();
            }
        };
        // First run immediately, then every 5000 ms at a fixed rate.
        timer.scheduleAtFixedRate(timerTask, 0, 5000);
    }

    /**
     * Stops the timer to check tethers.
     */
    private synchronized void stopManageTethers(){
        try {
            if(timer != null) {
                timer.cancel();
                // Cleared so checkTethers() can start a new timer later. A cancelled Timer cannot
                // be rescheduled.
                timer = null;
            }
        } catch (IllegalStateException e) {
            Timber.i(e, "Timer already canceled, %s", e);
        }
    }

    /**
     * Binding to services, passes binder to method calls
     */

    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            Timber.d("SERVICE CONNECTED");
            // Binder is only available after this asynchronous callback; until then the field is
            // null.
            encounterReportingServiceBinder = (EncounterReportingService.RangingServiceBinder) service;
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {

            encounterReportingServiceBinder = null;
        }
    };

    private ServiceConnection tetherServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            Timber.d("TETHER SERVICE CONNECTED");
            tetherManagerServiceBinder = (TetherManagerService.TetherRangingServiceBinder) service;
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {

            tetherManagerServiceBinder = null;
        }
    };

    private void bindToEncounterReportingService(){
        // Does nothing if already connected.
        if(encounterReportingServiceBinder == null) {
            Timber.d("BINDING TO SERVICE");
            Intent intent = new Intent(context, EncounterReportingService.class);
            context.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
            encounterReportingServiceBound = true;
        }
    }

    private void bindToTetherManagerService(){
        if(tetherManagerServiceBinder == null) {
            Timber.d("BINDING TO TETHER SERVICE");
            Intent intent = new Intent(context, TetherManagerService.class);
            context.bindService(intent, tetherServiceConnection, Context.BIND_AUTO_CREATE);
            tetherManagerServiceBound = true;
        }
    }

    private void unbindFromEncounterReportingService(){
        // Unbinds whenever a bind was requested, whether or not onServiceConnected has run.
        if(encounterReportingServiceBound) {
            context.unbindService(serviceConnection);
            encounterReportingServiceBound = false;
            encounterReportingServiceBinder = null;
        }
    }

    private void unbindFromTetherManagerService(){
        if(tetherManagerServiceBound) {
            context.unbindService(tetherServiceConnection);
            tetherManagerServiceBound = false;
            tetherManagerServiceBinder = null;
        }
    }

    /**
     * Checks whether any tethers are active. Starts the timer for checking them if needed,
     * and stops it if no tethers are active.
     */
    private void checkTethers(){
        Timber.d("Function Call: MonitoringConsumer::checkTethers()");

        // Built lazily on first check. fallbackToDestructiveMigration drops the tether data on a
        // schema version change without a migration.
        if(database == null) {
            database = Room.databaseBuilder(getApplicationContext(),
                    AppDatabase.class, "Tether.db")
                    .fallbackToDestructiveMigration()
                    .build();
        }

        // Query runs on the io scheduler; the result is handled on the main thread.
        Disposable disposable = database.tetherDao().getCurrentTetherList()
                .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .subscribe(list -> {
                    // An empty list means no active tethers, so any running timer is stopped.
                    tethersActive = list.size()>0;

                    //sets or stops timer if tethers are active or not
                    Timber.i("Tethers active? %b", tethersActive);
                    // Only starts a timer when none exists, so repeated checks never stack timers.
                    if(timer == null && tethersActive) {
                        startManageTethers();
                    }
                    if(!tethersActive){
                        stopManageTethers();
                    }

                }, throwable -> Timber.e("database get tethers error: %s", throwable));
        // Tracked so stop() disposes a pending query. Only the latest check counts, so the earlier
        // ones are dropped and the timer's checks don't pile up in the composite.
        compositeDisposable.clear();
        compositeDisposable.add(disposable);
    }

    /**
     * Update reporting preferences and restart services that are dependant on preferences
     */
    private void updatePreferences(){
        // Unset preference reads as true.
        encounterReportingOn = settings.getEncounterReporting();

        //start or stop the reporting service to match the setting
        if(encounterReportingOn){
                startEncounterReportingService();
                bindToEncounterReportingService();
        }
        else{
            stopEncounterReportingService();
        }

        Timber.d("Updated encounterReportingOn to %b", encounterReportingOn);
    }

}
