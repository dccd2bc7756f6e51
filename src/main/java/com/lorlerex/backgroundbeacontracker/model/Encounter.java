/*
 * A record of one beacon sighting, serialised by Gson: the time, position, signal, status and an
 * optional battery snapshot. Gson writes latitude and longitude under the JSON keys "lat" and
 * "long".
 */
package com.lorlerex.backgroundbeacontracker.model;

import com.google.gson.annotations.SerializedName;

import java.util.Date;

public class Encounter {
    private Date time;
    @SerializedName("lat")  private double latitude;
    @SerializedName("long") private double longitude;
    private double signal;
    private String status;
    private BatteryData batteryData;
    /**
     * This is a final instance field, not a static one, so Gson writes this fixed device label
     * with every encounter.
     */
    private final String device = "Android CG";

    public Encounter(Date time, double latitude, double longitude, double signal, String status, BatteryData batteryData) {
        this.time = time;
        this.latitude = latitude;
        this.longitude = longitude;
        this.signal = signal;
        this.status = status;
        this.batteryData = batteryData;
    }
}
