/*
 * Runs under Robolectric so that a real Parcel is available. Checks BatteryData built from a
 * beacon's extra data fields and the BeaconTag keys built from beacon ids. Also checks that a
 * BeaconPlus tether keeps its fields through a Parcel write and read.
 */
package org.veldeza.vitalscaregiver;

import android.os.Parcel;

import com.lorlerex.backgroundbeacontracker.model.BatteryData;
import com.lorlerex.backgroundbeacontracker.model.BeaconPlus;
import com.lorlerex.backgroundbeacontracker.model.BeaconTag;

import java.util.Arrays;

import org.altbeacon.beacon.Beacon;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

/** The beacon data that the jobs carry: TLM battery fields, beacon keys, tethers through a Parcel. */
@RunWith(RobolectricTestRunner.class)
public class ModelTest {

    @Test
    public void batteryDataComesFromTheTlmFieldsWhenAllAreThere() {
        Beacon.Builder beacon = new Beacon.Builder().setId1("0xedd1ebeac04e5defa017").setId2("0x0123456789ab");
        // With four extra fields BatteryData.from gives null; the same list plus a fifth value,
        // 600, gives data.
        assertNull(BatteryData.from(beacon.setExtraDataFields(Arrays.asList(0L, 3000L, 22L, 7L)).build()));
        BatteryData data = BatteryData.from(beacon.setExtraDataFields(Arrays.asList(0L, 3000L, 22L, 7L, 600L)).build());
        // From the list 0, 3000, 22, 7, 600, the voltage is the second value, pduCount the fourth
        // and uptime the fifth.
        assertEquals(Arrays.asList(3000L, 7L, 600L), Arrays.asList(data.voltage, data.pduCount, data.uptime));
    }

    @Test
    public void beaconKeysDropTheHexPrefixOnly() {
        BeaconTag hex = BeaconTag.from(new Beacon.Builder().setId1("0xEDD1EBEAC04E5DEFA017").setId2("0x0123456789AB").build());
        // The ids were given in upper case, and the expected keys are lower case with the 0x
        // prefixes gone; the tag is namespace followed by instance.
        assertEquals("edd1ebeac04e5defa0170123456789ab", hex.tag);
        assertEquals("edd1ebeac04e5defa017", hex.namespaceId);
        // A UUID-form id has no 0x prefix, so it stays as given, dashes included; instance 0x01
        // becomes 01.
        BeaconTag uuid = BeaconTag.from(new Beacon.Builder().setId1("2f234454-cf6d-4a0f-adf2-f4911ba9ffa6").setId2("0x01").build());
        assertEquals("2f234454-cf6d-4a0f-adf2-f4911ba9ffa6", uuid.namespaceId);
        assertEquals("01", uuid.instanceId);
    }

    @Test
    public void tetherSurvivesAParcel() {
        BeaconPlus tether = BeaconPlus.create(99, null, "Lee", "P-1", "0123456789ab");
        tether.setAlertSent(true);
        tether.setLastWarn(5);
        tether.setUid(3);
        Parcel parcel = Parcel.obtain();
        tether.writeToParcel(parcel, 0);
        // Rewinding to position 0 lets CREATOR read from the start of what writeToParcel wrote.
        parcel.setDataPosition(0);
        BeaconPlus copy = (BeaconPlus) BeaconPlus.CREATOR.createFromParcel(parcel);
        assertEquals(tether.toJSON().toString(), copy.toJSON().toString());
        // The alertSent flag set to true and uid 3 survive the parcel, while the warning and
        // expiring flags stay false.
        assertEquals(Arrays.asList(true, false, false, 3), Arrays.asList(copy.isAlertSent(), copy.isWarningSent(), copy.isExpiringSent(), copy.uid));
        // The notification id is derived from the tether's fields, so getting 100779 for base id 1
        // on the copy shows those fields survived too.
        assertEquals(100779, copy.getUniqueIdForNotification(1));
    }
}
