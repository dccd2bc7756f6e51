/*
 * Backs the platform's in-memory cookie store with a JSON array in SharedPreferences. The
 * constructor rebuilds the unexpired cookies from that array. add, remove and removeAll change
 * both the memory store and the saved map, then rewrite the whole array from saved. Lookups only
 * read memory, and the public methods all synchronize on the instance.
 */
package com.lorlerex.backgroundbeacontracker;

import android.content.Context;
import android.content.SharedPreferences;

import java.net.CookieManager;
import java.net.CookieStore;
import java.net.HttpCookie;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

/**
 * Keeps the API's cookies in the app's SharedPreferences under USER_COOKIE, so the session cookie
 * of a login is sent with every later call, also from a new ApiServiceWrapper and after the app
 * restarts. Matching cookies to requests is left to the platform's in-memory store.
 */
public class PersistentCookieStore implements CookieStore {

    /**
     * A CookieManager built without a store makes its own in-memory one; only that store is kept,
     * to match cookies to URIs.
     */
    private final CookieStore memory = new CookieManager().getCookieStore();
    /**
     * The stored form of each cookie, keyed by the cookie (name, domain and path).
     */
    private final Map<HttpCookie, JSONObject> saved = new LinkedHashMap<>();
    private final SharedPreferences preferences;

    public PersistentCookieStore(Context context) {
        preferences = new SharedPreferencesUtility(context).getPrefs();
        try {
            // With no stored value the default "[]" loads nothing, as on first launch.
            JSONArray stored = new JSONArray(preferences.getString(SharedPreferencesUtility.USER_COOKIE, "[]"));
            for (int i = 0; i < stored.length(); i++) {
                JSONObject json = stored.getJSONObject(i);
                HttpCookie cookie = new HttpCookie(json.getString("name"), json.getString("value"));
                // add never writes a null domain or path, because JSONObject.put with null drops
                // the key, so a missing key falls back to null here.
                cookie.setDomain(json.optString("domain", null));
                cookie.setPath(json.optString("path", null));
                cookie.setSecure(json.getBoolean("secure"));
                cookie.setHttpOnly(json.getBoolean("httpOnly"));
                // expires is an absolute time in ms, or -1 for a session cookie. If 90,500 ms are
                // left it gives 90 s of max age. If only 500 ms are left it gives 0 and the cookie
                // is skipped.
                long expires = json.getLong("expires");
                if (expires >= 0) {
                    long secondsLeft = (expires - System.currentTimeMillis()) / 1000;
                    if (secondsLeft <= 0) {
                        continue;
                    }
                    cookie.setMaxAge(secondsLeft);
                }
                memory.add(new URI(json.getString("uri")), cookie);
                // Skipped cookies never enter saved, so the next save drops them from preferences.
                saved.put(cookie, json);
            }
        } catch (JSONException | URISyntaxException e) {
            // A bad entry stops the loop; the cookies loaded before it stay, and the next save
            // rewrites the array with only those.
            Timber.e(e, "Failed to load the stored cookies");
        }
    }

    @Override
    public synchronized void add(URI uri, HttpCookie cookie) {
        memory.add(uri, cookie);
        // HttpCookie equality ignores the value, so the old entry is removed first, letting the
        // new cookie become the key with its new value.
        saved.remove(cookie);
        // Max age 0 means the server deletes the cookie, so it stays out of saved; save still runs
        // and drops it from preferences.
        if (cookie.getMaxAge() != 0) {
            try {
                JSONObject json = new JSONObject();
                json.put("uri", uri.toString());
                json.put("name", cookie.getName());
                json.put("value", cookie.getValue());
                json.put("domain", cookie.getDomain());
                json.put("path", cookie.getPath());
                json.put("secure", cookie.getSecure());
                json.put("httpOnly", cookie.isHttpOnly());
                // A session cookie (max age -1) is kept until the server replaces or ends it.
                json.put("expires", cookie.getMaxAge() < 0 ? -1 : System.currentTimeMillis() + cookie.getMaxAge() * 1000);
                // For example, a max age of 3600 stores expires as now + 3,600,000 ms.
                saved.put(cookie, json);
            } catch (JSONException e) {
                Timber.e(e, "Failed to store cookie %s", cookie.getName());
            }
        }
        save();
    }

    @Override
    public synchronized List<HttpCookie> get(URI uri) {
        return memory.get(uri);
    }

    @Override
    public synchronized List<HttpCookie> getCookies() {
        return memory.getCookies();
    }

    @Override
    public synchronized List<URI> getURIs() {
        return memory.getURIs();
    }

    @Override
    public synchronized boolean remove(URI uri, HttpCookie cookie) {
        // saved and preferences are updated first; the result only reports what the memory store
        // removed.
        saved.remove(cookie);
        save();
        return memory.remove(uri, cookie);
    }

    @Override
    public synchronized boolean removeAll() {
        saved.clear();
        save();
        return memory.removeAll();
    }

    private void save() {
        // commit writes synchronously, and each call replaces the stored array with all the
        // entries of saved.
        preferences.edit().putString(SharedPreferencesUtility.USER_COOKIE, new JSONArray(saved.values()).toString()).commit();
    }
}
