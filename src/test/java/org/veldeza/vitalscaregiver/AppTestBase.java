package org.veldeza.vitalscaregiver;

import android.app.NotificationManager;
import android.content.Context;
import android.service.notification.StatusBarNotification;

import com.lorlerex.backgroundbeacontracker.BackgroundBeaconManager;
import com.lorlerex.backgroundbeacontracker.BeaconBroadcastReceiver;
import com.lorlerex.backgroundbeacontracker.TetherManagerService;
import com.lorlerex.backgroundbeacontracker.model.BeaconPlus;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.altbeacon.beacon.Beacon;
import org.altbeacon.beacon.BeaconManager;
import org.apache.cordova.PluginResult;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Test helper: the app started as MainActivity, its plugin as Cordova created it, the web API
 * played by MockWebServer (200 and "{}" unless a test queues another answer) and the radio's
 * ranging and region passes.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    protected static final String NAMESPACE = "0xedd1ebeac04e5defa017";

    protected final MockWebServer server = new MockWebServer();
    protected final ConcurrentLinkedQueue<MockResponse> answers = new ConcurrentLinkedQueue<>();
    protected final List<String> results = new ArrayList<>();
    protected AndroidHost host;
    protected ActivityController<MainActivity> activity;
    protected BackgroundBeaconManager plugin;

    @Before
    public void launch() throws Exception {
        // The beacon library's singleton and the snooze flag outlive a test in the same JVM
        Field instance = BeaconManager.class.getDeclaredField("sInstance");
        instance.setAccessible(true);
        instance.set(null, null);
        BeaconBroadcastReceiver.isTetherAlertSnoozed = false;
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                MockResponse answer = answers.poll();
                return answer != null ? answer : new MockResponse().setBody("{}");
            }
        });
        server.start();
        host = (AndroidHost) RuntimeEnvironment.getApplication();
        activity = Robolectric.buildActivity(MainActivity.class).setup();
        plugin = AndroidHost.plugin(activity.get());
    }

    @After
    public void shutdown() throws Exception {
        // Services and their timers would otherwise go on into the next test
        exec("stopService", "[]");
        server.shutdown();
    }

    /** Calls the plugin as cordova.exec does and returns the last result, e.g. "OK" or "ERROR Login failed". */
    protected String exec(String action, String jsonArgs) {
        AndroidHost.exec(plugin, action, jsonArgs, result -> results.add(
                (result.getStatus() == PluginResult.Status.OK.ordinal() ? "OK " : "ERROR ") + result.getMessage().replace("\"", "")));
        AndroidHost.runFor(300);
        return results.isEmpty() ? null : results.get(results.size() - 1);
    }

    protected String createService(boolean reporting) {
        return exec("createService", "[\"" + server.url("/") + "\",\"" + NAMESPACE + "\"," + reporting + "]");
    }

    /** createService and startService, as the web page does. */
    protected void startApp() {
        createService(true);
        exec("startService", "[]");
        AndroidHost.runFor(700);
    }

    /** One ranging pass that sees beacons given as INSTANCE or INSTANCE/MILLIVOLTS. */
    protected void ranged(String... beacons) {
        List<Beacon> seen = new ArrayList<>();
        for (String spec : beacons) {
            String[] f = spec.split("/");
            Beacon.Builder beacon = new Beacon.Builder().setId1(NAMESPACE).setId2("0x" + f[0]).setRssi(-60);
            if (f.length > 1) {
                beacon.setExtraDataFields(Arrays.asList(0L, Long.parseLong(f[1]), 22L, 1000L, 600L));
            }
            seen.add(beacon.build());
        }
        AndroidHost.ranged(host, seen);
        AndroidHost.runFor(300);
    }

    protected void regionState(int state) {
        AndroidHost.regionState(host, state);
        AndroidHost.runFor(500);
    }

    /** The live tether map of the running tether service, keyed "0x" + instance. */
    protected Map<String, BeaconPlus> tethers() {
        return host.service(TetherManagerService.class).new TetherRangingServiceBinder().getTetherList();
    }

    /** The next request whose line ("POST /tether") and body contain the given text, within 5 s. */
    protected RecordedRequest request(String line, String body) throws InterruptedException {
        long end = System.currentTimeMillis() + 5000;
        while (System.currentTimeMillis() < end) {
            AndroidHost.runFor(20);
            RecordedRequest request = server.takeRequest(50, TimeUnit.MILLISECONDS);
            if (request != null && request.getRequestLine().contains(line) && request.getBody().clone().readUtf8().contains(body)) {
                return request;
            }
        }
        fail("no request " + line + " with " + body);
        return null;
    }

    /**
     * How many requests with the given text in their line or body reach the server, waiting until
     * there are as many as expected or the time is up.
     */
    protected int count(String text, int expected, long millis) throws InterruptedException {
        int found = 0;
        long end = System.currentTimeMillis() + millis;
        while (found < expected && System.currentTimeMillis() < end) {
            AndroidHost.runFor(20);
            RecordedRequest request = server.takeRequest(50, TimeUnit.MILLISECONDS);
            if (request != null && (request.getRequestLine() + request.getBody().readUtf8()).contains(text)) {
                found++;
            }
        }
        return found;
    }

    /** Title and text of each active notification by id, e.g. "Vitals™|Ann is nearby". */
    protected Map<Integer, String> notifications() {
        NotificationManager manager = (NotificationManager) host.getSystemService(Context.NOTIFICATION_SERVICE);
        Map<Integer, String> shown = new java.util.TreeMap<>();
        for (StatusBarNotification n : shadowOf(manager).getActiveNotifications()) {
            shown.put(n.getId(), n.getNotification().extras.getCharSequence("android.title") + "|"
                    + n.getNotification().extras.getCharSequence("android.text"));
        }
        return shown;
    }
}
