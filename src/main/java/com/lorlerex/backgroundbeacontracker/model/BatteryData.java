/*
 * Builds a read-only snapshot of a scanned beacon's battery voltage, advertisement count and
 * uptime from its extra data fields, stamped with the time the snapshot was made. The static
 * factory from returns null when the beacon carries too few fields, so callers must handle a
 * missing snapshot.
 */
package com.lorlerex.backgroundbeacontracker.model;

import java.util.Date;

import org.altbeacon.beacon.Beacon;

import timber.log.Timber;

public class BatteryData {
    public final long voltage;
    public final long pduCount;
    public final long uptime;
    public final Date timestamp;

    private BatteryData(long voltage, long pduCount, long uptime) {
        this.voltage = voltage;
        this.pduCount = pduCount;
        this.uptime = uptime;
        // The timestamp is the moment this object is built on the phone, not a time reported by
        // the beacon.
        this.timestamp = new Date();
    }

    public static BatteryData from(Beacon beacon) {
        BatteryData data = null;

        // Index 4 is the highest one read, so at least five fields are needed; with four or fewer
        // the method skips parsing and returns null.
        if (beacon.getExtraDataFields().size() > 4) {
            // Extra data fields 1, 3 and 4 hold the voltage, the advertisement count and the uptime.
            long voltage = beacon.getExtraDataFields().get(1);
            long pduCount = beacon.getExtraDataFields().get(3);
            long uptime = beacon.getExtraDataFields().get(4);
            Timber.d("beacon %s has been up for : %d seconds, has a battery level of %d mV, and has transmitted %d advertisements.", beacon.getId2().toString(), uptime, voltage, pduCount);
            data = new BatteryData(voltage, pduCount, uptime);
        }

        return data;
    }
}
