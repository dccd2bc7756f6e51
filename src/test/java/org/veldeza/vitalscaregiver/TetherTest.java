/*
 * Checks tether monitoring from setTether through to the server and the notices. A tether is
 * checked on each ranging pass, or by a timer once the region is left. Loss, warning, return,
 * expiring and expiry each post a notification and a tether event. unseenFor backdates a tether's
 * last sighting and last warning, so the next check treats the beacon as gone without real
 * waiting. tap opens a posted notification's intent as Android would.
 */
package org.veldeza.vitalscaregiver;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.service.notification.StatusBarNotification;

import com.lorlerex.backgroundbeacontracker.BeaconBroadcastReceiver;
import com.lorlerex.backgroundbeacontracker.model.BeaconPlus;

import org.altbeacon.beacon.BeaconManager;
import org.altbeacon.beacon.MonitorNotifier;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Tether monitoring, its notifications and their actions, persistence and the region (jobs 16 and 18 to 21). */
public class TetherTest extends AppTestBase {

    private static final String ANN = "0123456789ab";
    private static final String BOB = "0123456789cd";

    /**
     * Ranges the beacon first, since setTether refuses a beacon that hasn't been seen lately. It
     * returns the service's own tether object, so the setters called on it later change what the
     * next check sees.
     */
    private BeaconPlus tether(String instance, String minutes, String name) {
        ranged(instance);
        assertEquals("OK OK", exec("setTether", "[\"" + instance + "\",\"" + minutes + "\",\"" + name + "\",\"Lee\",\"P-" + name + "\"]"));
        return tethers().get("0x" + instance);
    }

    /**
     * Backdating lastWarn as well puts the alert repeat limit already in the past.
     */
    private static void unseenFor(BeaconPlus tether, long millis) {
        tether.setLastUpdate(System.currentTimeMillis() - millis);
        tether.setLastWarn(System.currentTimeMillis() - millis);
    }

    /** The user taps a notification, or its action button: Android opens MainActivity with its intent. */
    private void tap(int id, int action) throws Exception {
        NotificationManager manager = (NotificationManager) host.getSystemService(Context.NOTIFICATION_SERVICE);
        for (StatusBarNotification posted : shadowOf(manager).getActiveNotifications()) {
            if (posted.getId() == id) {
                Notification n = posted.getNotification();
                // An action of -1 opens the notice's content intent; any other value opens the
                // action button at that index.
                AndroidHost.open(action < 0 ? n.contentIntent : n.actions[action].actionIntent, activity);
                AndroidHost.runFor(200);
            }
        }
    }

    @Test
    public void alertWarningAndReturnAreNotifiedAndReported() throws Exception {
        startApp();
        BeaconPlus ann = tether(ANN, "60", "Ann");
        // Setting a tether posts an enabled event that carries the beaconID given as P-Ann.
        request("POST /tether", "\"lat\":0.0,\"long\":0.0,\"beacon\":\"P-Ann\",\"status\":\"enabled\"");
        // Each tether's notices use ids from getUniqueIdForNotification, so one beacon's alert,
        // expiring and expired notices don't replace another's.
        int alertId = ann.getUniqueIdForNotification(BeaconBroadcastReceiver.ALERT_NOTIFICATION_ID);

        // 20 s unseen is enough for a loss: the next pass posts the alert notice and an alert
        // event.
        unseenFor(ann, 20000);
        ranged();
        assertEquals("Vitals™|It appears that Ann's beacon has left the area.", notifications().get(alertId));
        request("POST /tether", "\"status\":\"alert\"");

        // Backdating the last sighting to 31 s brings a warning event on the next pass.
        ann.setLastUpdate(System.currentTimeMillis() - 31000);
        ranged();
        request("POST /tether", "\"status\":\"warning\"");

        // Seeing the beacon again gives a returned event, and the alert notice is replaced by the
        // nearby notice under the same id.
        ranged(ANN);
        request("POST /tether", "\"status\":\"returned\"");
        assertEquals("Vitals™|Ann is nearby", notifications().get(alertId));
    }

    @Test
    public void alertRepeatsAtMostEveryFifteenSeconds() throws Exception {
        startApp();
        BeaconPlus ann = tether(ANN, "60", "Ann");
        unseenFor(ann, 16000);
        ranged();
        ranged();
        // The second pass right after the first sends no second alert, since 15 s haven't passed.
        assertEquals(1, count("\"status\":\"alert\"", 2, 1500));
        // Backdating the last warning by 16 s, past the 15 s limit, lets the next pass alert
        // again.
        ann.setLastWarn(System.currentTimeMillis() - 16000);
        ranged();
        assertEquals(1, count("\"status\":\"alert\"", 1, 5000));
    }

    @Test
    public void expiringNoticeActsOnItsOwnBeacon() throws Exception {
        startApp();
        ranged(ANN, BOB);
        // Five-minute tethers already fall in the expiring window, so the next pass gives each one
        // an expiring notice and event, two in all.
        BeaconPlus ann = tether(ANN, "5", "Ann");
        tether(BOB, "5", "Bob");
        ranged(ANN, BOB);
        int expiringId = ann.getUniqueIdForNotification(BeaconBroadcastReceiver.EXPIRING_NOTIFICATION_ID);
        assertEquals("Vitals™ HomeBase Expiring|HomeBase for Ann will expire in 5 minutes", notifications().get(expiringId));
        assertEquals(2, count("\"status\":\"expiring\"", 2, 5000));

        // The handler is registered before the tap, so the tap's event reaches it as the newest
        // result.
        exec("onNotification", "[]");
        // The first button of Ann's expiring notice must carry Ann's instance, not Bob's, and
        // tapping it clears that notice.
        tap(expiringId, 0);
        String event = results.get(results.size() - 1);
        assertTrue(event, event.contains("eddystoneInstance:" + ANN) && event.endsWith("action:extend_tether}"));
        assertNull(notifications().get(expiringId));
    }

    @Test
    public void expiredTetherIsRemovedWithItsAlert() throws Exception {
        startApp();
        BeaconPlus ann = tether(ANN, "60", "Ann");
        unseenFor(ann, 20000);
        ranged();
        assertNotNull(notifications().get(ann.getUniqueIdForNotification(BeaconBroadcastReceiver.ALERT_NOTIFICATION_ID)));
        // An end 1 ms in the past makes the next pass expire the tether. It posts the expired
        // event, cancels the alert notice, posts the expired notice and removes the tether.
        ann.setExpirationTime(System.currentTimeMillis() - 1);
        ranged();
        request("POST /tether", "\"status\":\"expired\"");
        assertNull(notifications().get(ann.getUniqueIdForNotification(BeaconBroadcastReceiver.ALERT_NOTIFICATION_ID)));
        assertEquals("HomeBase expired|HomeBase for Ann has expired",
                notifications().get(ann.getUniqueIdForNotification(BeaconBroadcastReceiver.EXPIRED_NOTIFICATION_ID)));
        assertTrue(tethers().isEmpty());
    }

    @Test
    public void tappedAlertSnoozesFurtherAlerts() throws Exception {
        startApp();
        BeaconPlus ann = tether(ANN, "60", "Ann");
        BeaconPlus bob = tether(BOB, "60", "Bob");
        unseenFor(ann, 20000);
        ranged(BOB);
        // Tapping Ann's alert notice snoozes alerts: Bob's later loss still posts an alert event,
        // but no notice.
        tap(ann.getUniqueIdForNotification(BeaconBroadcastReceiver.ALERT_NOTIFICATION_ID), -1);
        unseenFor(bob, 20000);
        ranged();
        request("POST /tether", "\"beacon\":\"P-Bob\",\"status\":\"alert\"");
        assertNull(notifications().get(bob.getUniqueIdForNotification(BeaconBroadcastReceiver.ALERT_NOTIFICATION_ID)));
    }

    @Test
    public void leavingTheRegionStartsTheTetherCheckTimer() throws Exception {
        startApp();
        BeaconManager beacons = BeaconManager.getInstanceForApplication(host);
        // Inside the region, beacons are ranged.
        regionState(MonitorNotifier.INSIDE);
        assertFalse(beacons.getRangedRegions().isEmpty());
        BeaconPlus ann = tether(ANN, "60", "Ann");
        unseenFor(ann, 20000);
        // Leaving the region starts the timer that checks the tethers without any ranging pass.
        regionState(MonitorNotifier.OUTSIDE);
        // No ranging pass: the timer's check finds the tether unseen, and goes on checking
        request("POST /tether", "\"status\":\"alert\"");
        AndroidHost.runFor(1000);
        ann.setLastWarn(System.currentTimeMillis() - 16000);
        // Ends after this 5 s check and before the next
        ann.setExpirationTime(System.currentTimeMillis() + 5000);
        request("POST /tether", "\"status\":\"alert\"");
        // The next timer check after the end posts the expired event and notice.
        AndroidHost.runFor(1000);
        request("POST /tether", "\"status\":\"expired\"");
        AndroidHost.runFor(300);
        assertEquals("HomeBase expired|HomeBase for Ann has expired",
                notifications().get(ann.getUniqueIdForNotification(BeaconBroadcastReceiver.EXPIRED_NOTIFICATION_ID)));
    }

    @Test
    public void tethersAreSavedAndLoadedAgain() throws Exception {
        startApp();
        BeaconPlus ann = tether(ANN, "60", "Ann");
        // Bob's tether ends 1 s from now, during the 1.2 s that the service is stopped, so only
        // Ann's is loaded again.
        tether(BOB, "60", "Bob").setExpirationTime(System.currentTimeMillis() + 1000);
        ranged(BOB);
        exec("stopService", "[]");
        AndroidHost.runFor(1200);
        exec("startService", "[]");
        AndroidHost.runFor(500);
        assertEquals("[0x" + ANN + "]", tethers().keySet().toString());
        // The loaded tether keeps exactly the end time it was saved with.
        assertEquals(ann.getExpirationTime(), tethers().get("0x" + ANN).getExpirationTime());
    }
}
