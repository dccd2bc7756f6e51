/*
 * Wraps one private preferences file, BACKGROUND_BEACONS_PREFS, holding API settings, the session
 * flag, the access token and the reporting switch. Every setter writes through one shared editor
 * and commits synchronously. initPrefs stores the URL, namespace and reporting flag from positions
 * 0–2 of a JSON array, and exists() is true only when all three keys are present. Getters supply
 * defaults: reporting true, scan period "0", and null or false for the rest.
 */
package com.lorlerex.backgroundbeacontracker;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONArray;
import org.json.JSONException;

import timber.log.Timber;

/**
 * Provides convenience methods to deal with user settings and shared preferences.
 */
public class SharedPreferencesUtility {

    public static final String ACCESS_TOKEN = "access_token_bg";
    public static final String PREFERENCES_NAME = "BACKGROUND_BEACONS_PREFS";
    public static final String API_URL = "API_URL";
    public static final String USER_COOKIE = "session_cookie";
    public static final String NAMESPACE = "NAMESPACE";
    public static final String REPORTING_ON = "REPORTING_ON";
    public static final String LOGGED_IN = "LOGGED_IN";

    public static final String PREF_KEY_BEACON_EXIT_THRESHOLD = "pref_key_beacon_exit_threshold";
    public static final String PREF_KEY_BACKGROUND_SCANNER_INTERVAL = "pref_key_bg_scanner_interval";
    public static final String PREF_KEY_BACKGROUND_SCANNER_DURATION = "pref_key_bg_scanner_duration";

    private static final String FOREGROUND_BETWEEN_SCAN_PERIOD_NAME = "com.lorlerex.backgroundbeacontracker.ForegroundBetweenScanPeriod";
    private static final String DEFAULT_SCAN_PERIOD = "0";

    private SharedPreferences settings;
    /**
     * Created once and reused, with each setter committing right away.
     */
    private SharedPreferences.Editor editor;

    private Context context;

    public SharedPreferencesUtility(Context context) {
        this.context = context;
        this.settings = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        this.editor = settings.edit();
    }

    /**
     * Records API URL, namespace and reporting flag from the given array.
     * @param args
     */
    public void initPrefs(JSONArray args){
        try {
            String url = args.getString(0);
            String ns = args.getString(1);
            // All three values are read before any write, so a missing index or wrong type writes
            // nothing.
            Boolean reporting = args.getBoolean(2);

            // Three separate commits, each a synchronous write.
            editor.putString(API_URL, url).commit();
            editor.putString(NAMESPACE, ns).commit();
            editor.putBoolean(REPORTING_ON, reporting).commit();

        } catch (JSONException e) {
            Timber.e(e,"Failed to init preferences");
        }
    }
    public void setAuthenticated(){
        editor.putBoolean(LOGGED_IN, true).commit();
    }
    public Boolean getAuthenticated(){
        return settings.getBoolean(LOGGED_IN, false);
    }

    public void setForegroundBetweenScan(int ms) {
        // Stored as text, so 1100 becomes "1100", and the getter returns a string.
        editor.putString(FOREGROUND_BETWEEN_SCAN_PERIOD_NAME, String.valueOf(ms)).commit();
    }

    public void setApiUrl(String url) {
        editor.putString(API_URL, url).commit();
    }

    /**
     * Returns commit()'s result: true once the value is written to storage.
     */
    public Boolean setAccessToken(String access_token) {
        return editor.putString(ACCESS_TOKEN, access_token).commit();
    }

    public String getAccessToken() {
        return settings.getString(ACCESS_TOKEN, null);
    }

    public void setEncounterReporting(Boolean encounterReportingOn) {
        editor.putBoolean(REPORTING_ON, encounterReportingOn).commit();
    }

    public String getForegroundBetweenScan() {
        return settings.getString(FOREGROUND_BETWEEN_SCAN_PERIOD_NAME, DEFAULT_SCAN_PERIOD);
    } // 0ms default

    public String getApiUrl() {
        return settings.getString(API_URL, null);
    }

    public Boolean getEncounterReporting() {
        // Defaults to true, so reporting is on unless it has been turned off.
        return settings.getBoolean(REPORTING_ON, true);
    }

    public String getNamespace() {
        return settings.getString(NAMESPACE, null);
    }

    public void logout(){
        // Removing the key makes getAuthenticated fall back to false, and the access token is left
        // in place.
        editor.remove(LOGGED_IN).commit();
    }

    public Boolean exists() {
        // Needs all three keys that initPrefs writes.
        return settings.contains(API_URL) && settings.contains(NAMESPACE) && settings.contains(REPORTING_ON);
    }

    public SharedPreferences getPrefs(){
        return settings;
    }
}
