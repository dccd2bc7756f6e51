package org.veldeza.vitalscaregiver;

import com.lorlerex.backgroundbeacontracker.SharedPreferencesUtility;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startLoadsThePluginFromConfigXml() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertNotNull(AndroidHost.plugin(activity));
        assertEquals("1100", new SharedPreferencesUtility(RuntimeEnvironment.getApplication()).getForegroundBetweenScan());
        System.out.println("TIME " + System.currentTimeMillis());
    }
}
