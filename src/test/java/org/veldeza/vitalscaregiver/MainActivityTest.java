/*
 * Checks that starting MainActivity sets up the plugin with its stored settings. Also checks that
 * an activity started by a notice's disable intent hands that tether to the page's onNotification
 * handler.
 */
package org.veldeza.vitalscaregiver;

import android.content.Intent;

import com.lorlerex.backgroundbeacontracker.BeaconBroadcastReceiver;
import com.lorlerex.backgroundbeacontracker.SharedPreferencesUtility;
import com.lorlerex.backgroundbeacontracker.model.BeaconPlus;

import org.junit.Test;
import org.robolectric.Robolectric;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The app's start (job 1), also when a notice's action button starts it (job 21). */
public class MainActivityTest extends AppTestBase {

    @Test
    public void startLoadsThePluginFromConfigXml() {
        // Right after start, before any createService call, the stored foreground scan setting
        // already reads 1100.
        assertEquals("1100", new SharedPreferencesUtility(host).getForegroundBetweenScan());
        assertEquals("OK OK", exec("saveToken", "[\"t\"]"));
    }

    @Test
    public void disableButtonThatStartsTheAppReachesTheHandler() {
        BeaconPlus ann = BeaconPlus.create(1, "Ann", "Lee", "P-1", "0123456789ab");
        Intent disable = new Intent(host, MainActivity.class).setAction(BeaconBroadcastReceiver.ACTION_DISABLE).putExtra("beacon", ann);
        // The activity is rebuilt with the disable intent as its launch intent, so the plugin must
        // be fetched again from the new activity before exec.
        activity = Robolectric.buildActivity(MainActivity.class, disable).setup();
        plugin = AndroidHost.plugin(activity.get());
        exec("onNotification", "[]");
        // lastUpdate and lastWarn are read from the tether object itself, so the match doesn't
        // depend on the clock; the event ends with action disable_tether.
        assertTrue(results.toString(), results.get(0).endsWith("eddystoneInstance:0123456789ab,uniqueID:0123456789ab,firstname:Ann,lastname:Lee,expirationTime:1,"
                + "lastUpdate:" + ann.getLastUpdate() + ",lastWarn:" + ann.getLastWarn() + ",action:disable_tether}"));
    }
}
