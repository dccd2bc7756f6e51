package org.veldeza.vitalscaregiver;

import android.app.Activity;
import android.app.Application;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import com.lorlerex.backgroundbeacontracker.BackgroundBeaconManager;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.function.Consumer;

import org.altbeacon.beacon.Beacon;
import org.altbeacon.beacon.BeaconManager;
import org.altbeacon.beacon.MonitorNotifier;
import org.altbeacon.beacon.RangeNotifier;
import org.altbeacon.beacon.Region;
import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaActivity;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginResult;
import org.json.JSONException;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import static org.robolectric.Shadows.shadowOf;

/**
 * Test host, not part of the app: the Application under Robolectric, which only records service
 * requests. It does Android's part: creates a started or bound service, delivers its start
 * command, hands the binder from onBind to the waiting connection and destroys the service once
 * it is stopped and unbound. It also makes the web page's cordova.exec calls on the plugin that
 * Cordova created from config.xml.
 */
public class AndroidHost extends Application {

    private final Map<ComponentName, Running> services = new LinkedHashMap<>();
    private final Handler main = new Handler(Looper.getMainLooper());
    private int startId;
    private Context serviceBase;
    private final Queue<Intent> orderedBroadcasts = new ConcurrentLinkedQueue<>();
    private boolean delivering;

    private static class Running {
        Service service;
        boolean started;
        IBinder binder;
        final Set<ServiceConnection> connections = new HashSet<>();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The phone has Bluetooth LE; without it the beacon library ignores every call
        shadowOf(getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
    }

    /**
     * The base context that services get. Android delivers one ordered broadcast at a time;
     * Robolectric would hand a receiver two at once, so they are queued here.
     */
    @Override
    public Context getBaseContext() {
        if (serviceBase == null) {
            serviceBase = new ContextWrapper(super.getBaseContext()) {
                @Override
                public void sendOrderedBroadcast(Intent intent, String permission) {
                    orderedBroadcasts.add(intent);
                    main.post(AndroidHost.this::nextOrderedBroadcast);
                }
            };
        }
        return serviceBase;
    }

    private void nextOrderedBroadcast() {
        if (delivering || orderedBroadcasts.isEmpty()) {
            return;
        }
        delivering = true;
        super.getBaseContext().sendOrderedBroadcast(orderedBroadcasts.poll(), null, new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                delivering = false;
                nextOrderedBroadcast();
            }
        }, main, 0, null, null);
    }

    @Override
    public ComponentName startService(Intent intent) {
        main.post(() -> {
            Running running = running(intent);
            running.started = true;
            running.service.onStartCommand(intent, 0, ++startId);
        });
        return intent.getComponent();
    }

    @Override
    public ComponentName startForegroundService(Intent intent) {
        return startService(intent);
    }

    @Override
    public boolean stopService(Intent intent) {
        main.post(() -> {
            Running running = services.get(intent.getComponent());
            if (running != null) {
                running.started = false;
                destroyIfIdle(intent.getComponent(), running);
            }
        });
        return services.containsKey(intent.getComponent());
    }

    @Override
    public boolean bindService(Intent intent, ServiceConnection connection, int flags) {
        main.post(() -> {
            Running running = running(intent);
            if (running.connections.isEmpty()) {
                running.binder = running.service.onBind(intent);
            }
            running.connections.add(connection);
            if (running.binder != null) {
                connection.onServiceConnected(intent.getComponent(), running.binder);
            }
        });
        return true;
    }

    @Override
    public void unbindService(ServiceConnection connection) {
        main.post(() -> {
            for (Map.Entry<ComponentName, Running> entry : new LinkedHashMap<>(services).entrySet()) {
                Running running = entry.getValue();
                if (running.connections.remove(connection) && running.connections.isEmpty()) {
                    running.service.onUnbind(new Intent().setComponent(entry.getKey()));
                    destroyIfIdle(entry.getKey(), running);
                }
            }
        });
    }

    /** The running instance of a service, if any. */
    public <T extends Service> T service(Class<T> type) {
        Running running = services.get(new ComponentName(this, type));
        return running == null ? null : type.cast(running.service);
    }

    @SuppressWarnings("unchecked")
    private Running running(Intent intent) {
        Running running = services.get(intent.getComponent());
        if (running == null) {
            running = new Running();
            try {
                Class<? extends Service> type = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
                running.service = Robolectric.buildService(type, intent).get();
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
            services.put(intent.getComponent(), running);
            running.service.onCreate();
        }
        return running;
    }

    private void destroyIfIdle(ComponentName component, Running running) {
        if (!running.started && running.connections.isEmpty()) {
            services.remove(component);
            running.service.onDestroy();
        }
    }

    /**
     * Lets time pass for the app: the main looper, Rx's io work and what it posts back, and the
     * app's own timers run as they fall due.
     */
    public static void runFor(long millis) {
        long end = System.currentTimeMillis() + millis;
        do {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
        } while (System.currentTimeMillis() < end);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The user answers the activity's last permission request, as Android hands it back. */
    public static void answerPermissions(Activity activity, int... grants) {
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        for (int i = 0; i < grants.length; i++) {
            if (grants[i] == PackageManager.PERMISSION_GRANTED) {
                shadowOf(activity.getApplication()).grantPermissions(request.requestedPermissions[i]);
            }
        }
        Intent answer = new Intent()
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", request.requestedPermissions)
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", grants);
        shadowOf(activity).internalCallDispatchActivityResult("@android:requestPermissions:", request.requestCode, Activity.RESULT_OK, answer);
    }

    /** One ranging pass of the radio, handed to every range notifier with the monitored region. */
    public static void ranged(Context context, List<Beacon> seen) {
        BeaconManager beacons = BeaconManager.getInstanceForApplication(context);
        for (RangeNotifier notifier : new ArrayList<>(beacons.getRangingNotifiers())) {
            notifier.didRangeBeaconsInRegion(seen, region(beacons));
        }
    }

    /** The region is entered or left, handed to every monitor notifier as the library does. */
    public static void regionState(Context context, int state) {
        BeaconManager beacons = BeaconManager.getInstanceForApplication(context);
        for (MonitorNotifier notifier : new ArrayList<>(beacons.getMonitoringNotifiers())) {
            if (state == MonitorNotifier.INSIDE) {
                notifier.didEnterRegion(region(beacons));
            } else {
                notifier.didExitRegion(region(beacons));
            }
            notifier.didDetermineStateForRegion(state, region(beacons));
        }
    }

    private static Region region(BeaconManager beacons) {
        Iterator<Region> monitored = beacons.getMonitoredRegions().iterator();
        return monitored.hasNext() ? monitored.next() : null;
    }

    /** A tapped notice sends its PendingIntent; MainActivity is singleTop and on top, so it gets the intent. */
    public static void open(PendingIntent pending, ActivityController<MainActivity> activity) throws PendingIntent.CanceledException {
        pending.send();
        Intent started = shadowOf(activity.get().getApplication()).getNextStartedActivity();
        if (started != null && MainActivity.class.getName().equals(started.getComponent().getClassName())) {
            activity.newIntent(started);
        }
    }

    /** The plugin instance that Cordova created from config.xml. */
    public static BackgroundBeaconManager plugin(CordovaActivity activity) {
        try {
            Field appView = CordovaActivity.class.getDeclaredField("appView");
            appView.setAccessible(true);
            return (BackgroundBeaconManager) ((CordovaWebView) appView.get(activity))
                    .getPluginManager().getPlugin("BackgroundBeaconManager");
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Calls the plugin as cordova.exec does; each result reaches the listener as it arrives. */
    public static boolean exec(BackgroundBeaconManager plugin, String action, String jsonArgs, Consumer<PluginResult> results) {
        CallbackContext callback = new CallbackContext(action, null) {
            @Override
            public void sendPluginResult(PluginResult result) {
                results.accept(result);
            }
        };
        try {
            return plugin.execute(action, jsonArgs, callback);
        } catch (JSONException e) {
            results.accept(new PluginResult(PluginResult.Status.JSON_EXCEPTION, e.getMessage()));
            return true;
        }
    }
}
