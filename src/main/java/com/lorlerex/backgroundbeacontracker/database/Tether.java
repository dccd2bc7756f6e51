/*
 * Room entity for one tethered beacon row. uid is the primary key and eddystoneInstance is unique,
 * so two rows cannot share an instance.
 */
package com.lorlerex.backgroundbeacontracker.database;

import androidx.room.Entity;
import androidx.room.Index;
import androidx.room.PrimaryKey;

@Entity(indices = {@Index(value = {"eddystoneInstance"}, unique = true)})
public class Tether {
    @PrimaryKey
    public int uid;
    public long expirationTime;
    public String carrierFirstname;
    public String carrierLastname;
    public String beaconId;
    public String eddystoneInstance;
    public long lastUpdate;
    public long lastWarn;
    // Boxed so a flag can be null, stored as NULL, as well as true or false.
    public Boolean warningSent;
    public Boolean alertSent;
    public Boolean expiringSent;
}
