/*
 * Runs a script against the app under Robolectric. run starts MainActivity and takes its plugin.
 * Then, for each script line, it calls step, lets 300 ms pass and prints the notifications that
 * changed. step sends radio, region, clock, tap and permission commands to AndroidHost and any
 * other word to the plugin as an action. shown holds the notifications printed after the last
 * step, so tap only reaches those.
 */
package org.veldeza.vitalscaregiver;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.pm.PackageManager;
import android.service.notification.StatusBarNotification;

import com.lorlerex.backgroundbeacontracker.BackgroundBeaconManager;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.altbeacon.beacon.Beacon;
import org.altbeacon.beacon.MonitorNotifier;
import org.apache.cordova.PluginResult;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import static org.robolectric.Shadows.shadowOf;

/**
 * The app's start: launches MainActivity under Robolectric and plays the web page, the radio, the
 * clock and the user from a script of steps, one a line (README lists them). Run it with
 * mvn -q test -Dtest=AppConsole -Dscript=FILE
 */
@RunWith(RobolectricTestRunner.class)
public class AppConsole {

    /**
     * The cast holds only while Robolectric runs AndroidHost as the Application.
     */
    private final AndroidHost host = (AndroidHost) RuntimeEnvironment.getApplication();
    private final NotificationManager notifications = (NotificationManager) host.getSystemService(Context.NOTIFICATION_SERVICE);
    private final Map<Integer, Notification> shown = new HashMap<>();
    private ActivityController<MainActivity> activity;
    private BackgroundBeaconManager plugin;

    @Test
    public void run() throws Exception {
        // setup takes the activity through create, start and resume, so the web view and its
        // plugins exist before plugin reads them.
        activity = Robolectric.buildActivity(MainActivity.class).setup();
        plugin = AndroidHost.plugin(activity.get());
        System.out.println("MainActivity started, plugin " + plugin.getClass().getSimpleName() + " loaded");
        for (String line : Files.readAllLines(Path.of(System.getProperty("script")))) {
            line = line.trim();
            // Blank and # lines are not echoed and let no time pass.
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            System.out.println("> " + line);
            // Splits at the first whitespace: "login [\"a\"]" gives command "login" and rest
            // "[\"a\"]". A line without a space gets an empty rest.
            step(line.split("\\s+", 2)[0], line.contains(" ") ? line.split("\\s+", 2)[1].trim() : "");
            // Gives posted work, service starts and requests time to land before notifications are
            // compared.
            AndroidHost.runFor(300);
            printNotifications();
        }
    }

    private void step(String command, String rest) {
        switch (command) {
            case "ranged":
                List<Beacon> seen = new ArrayList<>();
                // Each spec is NAMESPACE/INSTANCE/RSSI or NAMESPACE/INSTANCE/RSSI/MILLIVOLTS. An
                // empty rest makes a ranging pass that sees no beacons.
                for (String spec : rest.isEmpty() ? new String[0] : rest.split("\\s+")) {
                    String[] f = spec.split("/");
                    Beacon.Builder beacon = new Beacon.Builder().setId1(f[0]).setId2(f[1]).setRssi(Integer.parseInt(f[2]))
                            .setServiceUuid(0xfeaa).setBeaconTypeCode(0x00).setTxPower(-41);
                    if (f.length > 3) {
                        // Eddystone TLM: version, battery mV, temperature, advertisement count, uptime
                        beacon.setExtraDataFields(Arrays.asList(0L, Long.parseLong(f[3]), 0L, 0L, 0L));
                    }
                    seen.add(beacon.build());
                }
                AndroidHost.ranged(host, seen);
                break;
            case "enter":
            case "exit":
                // "enter" gives INSIDE and "exit" gives OUTSIDE.
                AndroidHost.regionState(host, command.equals("enter") ? MonitorNotifier.INSIDE : MonitorNotifier.OUTSIDE);
                break;
            case "wait":
                // The time is in seconds and may be fractional: "wait 1.5" runs 1500 ms, then 300
                // ms more after the step.
                AndroidHost.runFor((long) (Double.parseDouble(rest) * 1000));
                break;
            case "tap":
                tap(rest);
                break;
            case "grant":
            case "deny":
                // Every permission in the last request gets the same answer.
                int[] results = new int[shadowOf(activity.get()).getLastRequestedPermission().requestedPermissions.length];
                Arrays.fill(results, command.equals("grant") ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
                AndroidHost.answerPermissions(activity.get(), results);
                break;
            default:
                // A step without arguments is sent as "[]". Results print as they arrive, which
                // may be during the later runFor. A false return means the plugin did not take the
                // action.
                String args = rest.isEmpty() ? "[]" : rest;
                if (!AndroidHost.exec(plugin, command, args, result -> print(command, result))) {
                    System.out.println("  " + command + " returned false");
                }
        }
    }

    private void tap(String rest) {
        // "tap 3" taps notification 3's body; "tap 3 Snooze" taps its action titled Snooze, and
        // the title may contain spaces.
        String[] f = rest.split("\\s+", 2);
        int id = Integer.parseInt(f[0]);
        Notification notification = shown.get(id);
        if (notification == null) {
            System.out.println("  no notification " + id);
            return;
        }
        PendingIntent pending = notification.contentIntent;
        if (f.length > 1) {
            pending = null;
            // Once a title is given, the body intent is dropped. If several actions share the
            // title, the last one wins, and if none matches, nothing is tapped.
            for (Notification.Action action : notification.actions == null ? new Notification.Action[0] : notification.actions) {
                if (action.title.toString().equals(f[1])) {
                    pending = action.actionIntent;
                }
            }
        } else if ((notification.flags & Notification.FLAG_AUTO_CANCEL) != 0) {
            // As on Android, only a body tap cancels an auto-cancel notification. shown keeps it
            // until the next printNotifications reports it cancelled.
            notifications.cancel(id);
        }
        if (pending == null) {
            System.out.println("  nothing to tap");
            return;
        }
        try {
            AndroidHost.open(pending, activity);
        } catch (PendingIntent.CanceledException e) {
            System.out.println("  cancelled intent");
        }
    }

    private static void print(String action, PluginResult result) {
        // getStatus returns the ordinal, so values() turns it back into a name such as OK or
        // ERROR.
        String status = PluginResult.Status.values()[result.getStatus()].name();
        System.out.println("  " + action + ": " + status + " " + result.getMessage());
    }

    private void printNotifications() {
        Map<Integer, Notification> now = new HashMap<>();
        for (StatusBarNotification posted : shadowOf(notifications).getActiveNotifications()) {
            now.put(posted.getId(), posted.getNotification());
        }
        for (Map.Entry<Integer, Notification> entry : now.entrySet()) {
            Notification n = entry.getValue();
            // The check compares object identity: a new id, or a new Notification object reposted
            // under the same id, prints as posted even with the same text.
            if (shown.get(entry.getKey()) != n) {
                StringBuilder actions = new StringBuilder();
                for (Notification.Action action : n.actions == null ? new Notification.Action[0] : n.actions) {
                    actions.append(" [").append(action.title).append("]");
                }
                System.out.println("  notification " + entry.getKey() + " posted: " + n.extras.getCharSequence(Notification.EXTRA_TITLE)
                        + " | " + n.extras.getCharSequence(Notification.EXTRA_TEXT) + actions);
            }
        }
        for (Integer id : shown.keySet()) {
            if (!now.containsKey(id)) {
                System.out.println("  notification " + id + " cancelled");
            }
        }
        // shown becomes exactly what is active now, for the next step's comparison and for tap.
        shown.clear();
        shown.putAll(now);
    }
}
