/*
 * A Gson-serialised record of a status event for a named beacon at a given time and position, with
 * latitude and longitude written under the keys "lat" and "long".
 */
package com.lorlerex.backgroundbeacontracker.model;

import com.google.gson.annotations.SerializedName;

import java.util.Date;

public class TetherEvent {
    private Date time;
    @SerializedName("lat")  private double latitude;
    @SerializedName("long") private double longitude;
    private String beacon;
    private String status;

    public TetherEvent(Date time, double latitude, double longitude, String beacon, String status) {
        this.time = time;
        this.latitude = latitude;
        this.longitude = longitude;
        this.beacon = beacon;
        this.status = status;
    }
}
