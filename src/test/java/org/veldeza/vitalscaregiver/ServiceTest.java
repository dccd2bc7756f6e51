/*
 * Checks, through plugin actions, the permission request and the start and stop of the three
 * background services. Also covers starting on boot, the encounter reporting switch, the beacon
 * watcher callback, listing and setting tethers, and the queued notification event. host.service
 * gives null once a service has stopped. Beacons are fed in with ranged, and simulated time passes
 * only through AndroidHost.runFor.
 */
package org.veldeza.vitalscaregiver;

import android.content.Intent;
import android.content.pm.PackageManager;

import com.lorlerex.backgroundbeacontracker.BackgroundBeaconService;
import com.lorlerex.backgroundbeacontracker.EncounterReportingService;
import com.lorlerex.backgroundbeacontracker.TetherManagerService;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Permissions, the services' start and stop, watchers and tethers through the plugin (jobs 7 to 14, 22). */
public class ServiceTest extends AppTestBase {

    private static final String ANN = "0123456789ab";

    /**
     * Gives the activity's last permission request these grant results, in the order of the
     * permissions it asked for.
     */
    private void answerPermissions(int... grants) {
        AndroidHost.answerPermissions(activity.get(), grants);
    }

    @Test
    public void requestPermissionsNeedsCoarseAndFineLocation() {
        exec("requestPermissions", "[]");
        assertEquals(3, shadowOf(activity.get()).getLastRequestedPermission().requestedPermissions.length);
        // Granting the first two permissions and denying the third still gives OK, while denying
        // the second gives PERMISSION DENIED.
        answerPermissions(PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED);
        assertEquals("OK OK", results.get(0));
        exec("requestPermissions", "[]");
        answerPermissions(PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_GRANTED);
        assertEquals("ERROR PERMISSION DENIED", results.get(1));
        exec("requestPermissions", "[]");
        // A single grant result for three requested permissions gives PERMISSION CHECK FAILED.
        answerPermissions(PackageManager.PERMISSION_GRANTED);
        assertEquals("ERROR PERMISSION CHECK FAILED", results.get(2));
    }

    @Test
    public void startServiceRunsTheServicesAndStopServiceEndsThem() {
        // Without a stored url and namespace, startService refuses and starts nothing.
        assertEquals("ERROR Please set a url and a namespace with createService.", exec("startService", "[]"));
        startApp();
        assertNotNull(host.service(BackgroundBeaconService.class));
        assertNotNull(host.service(EncounterReportingService.class));
        assertNotNull(host.service(TetherManagerService.class));
        // notifications() is keyed by notification id; id 1 holds the running service's notice as
        // title|text.
        assertEquals("Vitals™ Service is Running|Scanning for Vulnerable Individuals", notifications().get(1));

        assertEquals("OK OK", exec("stopService", "[]"));
        // The services are gone only after the looper has run for 300 ms of simulated time.
        AndroidHost.runFor(300);
        assertNull(host.service(BackgroundBeaconService.class));
        assertNull(host.service(EncounterReportingService.class));
        assertNull(host.service(TetherManagerService.class));
    }

    @Test
    public void bootStartsTheServiceOnceConfigured() {
        // A boot before any createService call starts no service.
        host.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        AndroidHost.runFor(300);
        assertNull(host.service(BackgroundBeaconService.class));
        createService(true);
        host.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        AndroidHost.runFor(300);
        assertNotNull(host.service(BackgroundBeaconService.class));
        assertNotNull(host.service(TetherManagerService.class));
    }

    @Test
    public void setEncounterReportingStartsAndStopsReporting() throws Exception {
        startApp();
        assertNotNull(host.service(EncounterReportingService.class));
        assertEquals("OK OK", exec("setEncounterReporting", "[false]"));
        // Switching reporting off stops the reporting service at once, with no simulated time
        // passing.
        assertNull(host.service(EncounterReportingService.class));
        // Switching reporting back on and ranging a beacon again brings an Ingress post.
        exec("setEncounterReporting", "[true]");
        ranged(ANN);
        request("POST /encounter", "Ingress");
    }

    @Test
    public void beaconWatcherGetsEachRangingPass() {
        startApp();
        exec("beaconWatcher", "[]");
        // The watcher answers at once with an empty object, then again after each ranging pass.
        assertEquals("OK {}", results.get(results.size() - 1));
        ranged(ANN + "/2950");
        String pass = results.get(results.size() - 1);
        // Each pass lists the beacons by instance with their voltage and lastUpdate, and an empty
        // tethers object until a tether is set.
        assertTrue(pass, pass.matches("OK \\{beacons:\\{" + ANN + ":\\{voltage:2950,lastUpdate:\\d+}},tethers:\\{}}"));
        // The arguments are the instance, the minutes, the first name, the last name, and the
        // beaconID that the tether shows as P-1.
        exec("setTether", "[\"" + ANN + "\",\"60\",\"Ann\",\"Lee\",\"P-1\"]");
        ranged();
        assertTrue(results.get(results.size() - 1).contains("tethers:{" + ANN + ":{beaconID:P-1,"));
    }

    @Test
    public void getTethersListsTheTethersOnceBound() {
        // Before startApp, no tether service is bound, so the list is refused.
        assertEquals("ERROR Tethers not active", exec("getTethers", "[]"));
        startApp();
        assertEquals("OK {}", exec("getTethers", "[]"));
        ranged(ANN);
        exec("setTether", "[\"" + ANN + "\",\"60\",\"Ann\",\"Lee\",\"P-1\"]");
        assertTrue(exec("getTethers", "[]").startsWith("OK {" + ANN + ":{beaconID:P-1,eddystoneInstance:" + ANN));
    }

    @Test
    public void setTetherNeedsTheServiceAndABeaconSeenLately() {
        assertEquals("ERROR Service hasn't started yet, tethering not available", exec("setTether", "[\"" + ANN + "\",\"60\",\"a\",\"b\",\"c\"]"));
        startApp();
        // The service runs, but this beacon hasn't been ranged, so a new tether is refused.
        assertEquals("ERROR Beacon no longer nearby.", exec("setTether", "[\"" + ANN + "\",\"60\",\"a\",\"b\",\"c\"]"));
        ranged(ANN);
        assertEquals("OK OK", exec("setTether", "[\"" + ANN + "\",\"60\",\"Ann\",\"Lee\",\"P-1\"]"));
        // Tethers are keyed by the instance with a 0x prefix.
        long end = tethers().get("0x" + ANN).getExpirationTime();

        // An existing tether is extended, even once the beacon is gone, and disabled by a past end
        host.service(TetherManagerService.class).new TetherRangingServiceBinder().getTetherEnteredList().put("0x" + ANN, 0L);
        assertEquals("OK OK", exec("setTether", "[\"" + ANN + "\",\"90\",\"Ann\",\"Lee\",\"P-1\"]"));
        // Going from 60 to 90 minutes moves the end by the difference: end + 30 × 60 × 1000 = end
        // + 1,800,000 ms, checked within 2 s for the clock.
        assertEquals(end + 30 * 60 * 1000, tethers().get("0x" + ANN).getExpirationTime(), 2000);
        // -1 minutes gives an end in the past, and the tether is removed.
        assertEquals("OK OK", exec("setTether", "[\"" + ANN + "\",\"-1\",\"Ann\",\"Lee\",\"P-1\"]"));
        assertTrue(tethers().isEmpty());
    }

    @Test
    public void onNotificationGetsTheOneQueuedEvent() {
        // An extend intent and then a disable intent reach the running activity.
        Intent extend = new Intent(host, MainActivity.class).setAction("com.lorlerex.backgroundbeacontracker.EXTEND");
        activity.newIntent(extend.putExtra("beacon", com.lorlerex.backgroundbeacontracker.model.BeaconPlus.create(1, "Ann", "Lee", "P-1", "0123456789ab")));
        activity.newIntent(new Intent(extend).setAction("com.lorlerex.backgroundbeacontracker.DISABLE"));
        exec("onNotification", "[]");
        assertEquals(1, results.size());
        // The one result is the disable event, so the later intent took the place of the earlier
        // one.
        assertTrue(results.get(0), results.get(0).startsWith("OK {beaconID:P-1,") && results.get(0).endsWith("action:disable_tether}"));
        // A second call gets nothing new, because the queued event is handed out only once.
        exec("onNotification", "[]");
        assertEquals("the event went out once", 1, results.size());
    }
}
