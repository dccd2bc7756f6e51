/*
 * Holds one tracked beacon with its carrier's name, an expiration time, two timestamps, a uid and
 * three notification flags. It can be exported as JSON or passed between Android components as a
 * Parcelable. Instances come either from create, which starts every flag false and both timestamps
 * at now, or from the Parcel constructor, which must read fields in exactly the order
 * writeToParcel writes them. The flags are then changed through the setters and the two reset
 * methods.
 */
package com.lorlerex.backgroundbeacontracker.model;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

public class BeaconPlus implements Parcelable {

    private long expirationTime;
    /**
     * The three flags are boxed, but writeToParcel unboxes them, so they must stay non-null before
     * the object is parcelled.
     */
    private Boolean warningSent;
    private Boolean alertSent;
    private Boolean expiringSent;
    private long lastUpdate;
    private long lastWarn;
    public int uid;
    public final String carrierFirstname;
    public final String carrierLastname;
    public final String beaconId;
    public final String eddystoneInstance;
    public final String uniqueID;

    /**
     * If put throws JSONException, the error is logged and the partly filled object is still
     * returned.
     */
    public JSONObject toJSON(){
        JSONObject json = new JSONObject();

        try {
            json.put("beaconID", beaconId);
            json.put("eddystoneInstance", eddystoneInstance);
            json.put("uniqueID", eddystoneInstance);
            json.put("firstname", carrierFirstname);
            json.put("lastname", carrierLastname);
            json.put("expirationTime", expirationTime);
            json.put("lastUpdate", lastUpdate);
            json.put("lastWarn", lastWarn);
        } catch (JSONException e) {
            Timber.e("Couldn't cast to JSON: %s", e.toString());
        }

        return json;
    }

    public Boolean isAlertSent() {
        return alertSent;
    }

    public Boolean isWarningSent() {
        return warningSent;
    }

    public Boolean isExpiringSent() {
        return expiringSent;
    }

    public void setWarningSent(Boolean warningSent) {
        this.warningSent = warningSent;
    }

    public void setAlertSent(Boolean alertSent) {
        this.alertSent = alertSent;
    }

    public void setExpiringSent(Boolean expiringSent) {
        this.expiringSent = expiringSent;
    }

    public void setLastUpdate(long lastUpdate) {
        this.lastUpdate = lastUpdate;
    }

    public long getLastUpdate() {
        return lastUpdate;
    }

    public void setLastWarn(long lastWarn) {
        this.lastWarn = lastWarn;
    }

    public long getLastWarn() {
        return lastWarn;
    }

    public void setUid(int uid) {
        this.uid = uid;
    }

    public int getUid() {
        return uid;
    }

    public void setExpirationTime(long expirationTime) {
        this.expirationTime = expirationTime;
    }

    public long getExpirationTime() {
        return expirationTime;
    }


    /**
     * Leaves expiringSent as it is; resetAll below also clears that flag.
     */
    public void resetAlertAndWarning() {
        warningSent = alertSent = false;
    }

    public void resetAll() {
        warningSent = alertSent = expiringSent = false;
    }

    /**
     * Appends the instance from index 8 onward to the decimal digits of base and parses the result
     * as hexadecimal. For example, base 2 and instance "0000000000ab" give "200ab", which is
     * 131243. The instance needs at least 8 characters, and the combined string must fit in an
     * int, or parseInt throws NumberFormatException.
     */
    public int getUniqueIdForNotification(int base) {
        return Integer.parseInt(Integer.toString(base) + eddystoneInstance.substring(8), 16);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(expirationTime);
        dest.writeString(carrierFirstname);
        dest.writeString(carrierLastname);
        dest.writeString(beaconId);
        dest.writeString(eddystoneInstance);
        dest.writeString(uniqueID);

        dest.writeLong(lastUpdate);
        dest.writeInt(uid);
        dest.writeLong(lastWarn);

        // Each flag is written as a single byte, 1 for true and 0 for false.
        dest.writeByte((byte)(warningSent? 1 : 0));
        dest.writeByte((byte)(alertSent? 1 : 0));
        dest.writeByte((byte)(expiringSent? 1 : 0));
    }

    public BeaconPlus(Parcel in) {
        expirationTime = in.readLong();
        carrierFirstname = in.readString();
        carrierLastname = in.readString();
        beaconId = in.readString();
        eddystoneInstance = in.readString();
        uniqueID = in.readString();

        lastUpdate = in.readLong();
        uid = in.readInt();
        lastWarn = in.readLong();

        // Any nonzero byte is read as true, which restores the 1 or 0 written by writeToParcel.
        warningSent = in.readByte() != 0;
        alertSent = in.readByte() != 0;
        expiringSent = in.readByte() != 0;
    }

    /**
     * Android finds this static CREATOR field to rebuild BeaconPlus objects and arrays from a
     * Parcel.
     */
    public static final Parcelable.Creator CREATOR
            = new Parcelable.Creator() {
        public BeaconPlus createFromParcel(Parcel in) {
            return new BeaconPlus(in);
        }

        public BeaconPlus[] newArray(int size) {
            return new BeaconPlus[size];
        }
    };

    /**
     * Null names become empty strings, while beaconId and eddystoneInstance are passed on
     * unchanged.
     */
    public static BeaconPlus create(long expirationTime, String carrierFirstname, String carrierLastname, String beaconId, String eddystoneInstance) {
        return new BeaconPlus(expirationTime, carrierFirstname != null? carrierFirstname : "", carrierLastname != null? carrierLastname : "", beaconId, eddystoneInstance);
    }

    private BeaconPlus(long expirationTime, String carrierFirstname, String carrierLastname,String beaconId, String eddystoneInstance) {
        this.expirationTime = expirationTime;
        this.carrierFirstname = carrierFirstname;
        this.carrierLastname = carrierLastname;
        this.eddystoneInstance = eddystoneInstance;
        // uniqueID is simply a copy of the Eddystone instance.
        this.uniqueID = eddystoneInstance;
        this.beaconId = beaconId;
        this.warningSent = false;
        this.alertSent = false;
        this.expiringSent = false;
        // lastUpdate and lastWarn both start at the current wall-clock time in milliseconds, and
        // uid stays 0 until setUid is called.
        this.lastUpdate = System.currentTimeMillis();
        this.lastWarn = System.currentTimeMillis();
        this.uid = 0;
    }
}
