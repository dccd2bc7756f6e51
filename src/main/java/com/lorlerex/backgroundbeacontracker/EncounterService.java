/*
 * Sends beacon ingress and egress encounters, each paired with a location, to a remote API. The
 * constructor gets a fused location client only when Play services report success, and gets the
 * API from ApiServiceWrapper. Both public entry points go through locateAndSubmitEncounter, which
 * asks for one high-accuracy fix and falls back to 0,0 when there is no client, no permission, a
 * failure or no fix in time. submitEncounter then builds an Encounter and enqueues the HTTP call,
 * mapping status codes to ErrorCode values. Every outcome passes through LoggedEncounterResult,
 * which logs it before forwarding it.
 */
package com.lorlerex.backgroundbeacontracker;

import android.content.Context;
import android.location.Location;
import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.OnFailureListener;
import com.lorlerex.backgroundbeacontracker.model.BatteryData;
import com.lorlerex.backgroundbeacontracker.model.BeaconTag;
import com.lorlerex.backgroundbeacontracker.model.Encounter;

import java.util.Date;
import java.util.concurrent.atomic.AtomicBoolean;

import org.altbeacon.beacon.Beacon;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import timber.log.Timber;

/**
 * Contains the logic for publishing Ingress/Egress encounters to the API
 * Requests the current location and pairs it up with the encounter
 */
public class EncounterService {

    /**
     * Obtained once in the constructor and shared by every submission.
     */
    private ApiService api;
    /**
     * Stays null when Play services are unavailable, which makes locateAndSubmitEncounter skip the
     * location request.
     */
    private FusedLocationProviderClient locationClient;

    public EncounterService(Context context) {
        // Any status other than SUCCESS leaves locationClient null and only logs the reason text.
        int playServicesStatus = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context);
        if (playServicesStatus == ConnectionResult.SUCCESS) {
            this.locationClient = LocationServices.getFusedLocationProviderClient(context);
        } else {
            Timber.w("GooglePlayServices are not available, no location data available: " + GoogleApiAvailability.getInstance().getErrorString(playServicesStatus));
        }

        this.api = ApiServiceWrapper.getInstance(context).getApi();
    }

    /**
     * Captures an ingress encounter
     */
    public void addIngressEncounter(Beacon beacon, ResultCallback callback) {
        locateAndSubmitEncounter(beacon, EncounterType.INGRESS, callback);
    }

    /**
     * Captures an egress encounter
     */
    public void addEgressEncounter(Beacon beacon, ResultCallback callback) {
        locateAndSubmitEncounter(beacon, EncounterType.EGRESS, callback);
    }

    /**
     * Captures the current location and encounter timestamp to submit to the Beacon Service
     */
    private void locateAndSubmitEncounter(Beacon beacon, EncounterType type, ResultCallback callback) {
        // Fallback position of 0,0, used when no fix can be obtained (missing permission, a failed
        // request or one that expires without a fix).
        Location dummyLocation = new Location("DummyProvider");
        dummyLocation.setLatitude(0);
        dummyLocation.setLongitude(0);

        // Taken before the location request, so the encounter keeps the detection time even when
        // the fix arrives up to 60 s later.
        final Date date = new Date();
        // Wraps the caller's callback so the outcome is logged even when the caller passes null.
        final LoggedEncounterResult loggedCallback = new LoggedEncounterResult(beacon, type, callback);

        try {
            // Without Play services there is no location client; the 0,0 fallback is sent.
            if (locationClient == null) {
                submitEncounter(beacon, type, date, dummyLocation, loggedCallback);
                return;
            }
            // A single update at high accuracy, expiring after 60 * 1000 = 60,000 ms.
            LocationRequest request = LocationRequest.create()
                    .setNumUpdates(1)
                    .setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY)
                    .setInterval(5000)
                    .setExpirationDuration(60 * 1000);
            // Set once a fix or a failure has answered the request
            final AtomicBoolean answered = new AtomicBoolean();

            // Submits with the result's last location, then unregisters itself.
            final LocationCallback locationCallback = new LocationCallback() {
                @Override
                public void onLocationResult(LocationResult result) {
                    Timber.d("Received Location Update %s", result.getLastLocation());
                    // Marks the request answered so the delayed fallback below does nothing.
                    answered.set(true);
                    submitEncounter(beacon, type, date, result.getLastLocation(), loggedCallback);
                    locationClient.removeLocationUpdates(this);
                }
            };

            // Updates are delivered on the looper of the calling thread.
            locationClient.requestLocationUpdates(request, locationCallback, Looper.myLooper())
                    .addOnFailureListener(new OnFailureListener() {
                        @Override
                        public void onFailure(@NonNull Exception e) {
                            Timber.e(e,"Failed to get location, using dummy");
                            // Set before submitting so the 60 s fallback does not send a second
                            // encounter.
                            answered.set(true);

                            submitEncounter(beacon, type, date, dummyLocation, loggedCallback);
                            locationClient.removeLocationUpdates(locationCallback);
                        }
                    });
            // A request that expires without a fix calls neither listener, so the encounter is
            // then submitted with the 0,0 fallback.
            new Handler(Looper.getMainLooper()).postDelayed(() -> {
                // getAndSet checks and marks in one atomic step, so this handler submits at most
                // once. It fires 60,000 ms after the request, matching the expiration duration.
                if (!answered.getAndSet(true)) {
                    Timber.w("No location before the request expired, using dummy");
                    submitEncounter(beacon, type, date, dummyLocation, loggedCallback);
                    locationClient.removeLocationUpdates(locationCallback);
                }
            }, 60 * 1000);
        } catch (SecurityException e) {
            // Thrown by requestLocationUpdates when location permission is missing. The encounter
            // is still sent, at 0,0.
            Timber.e("Location permissions not granted, using dummy location");
            submitEncounter(beacon, type, date, dummyLocation, loggedCallback);
        } catch (Exception e) {
            Timber.e(e, "Failed to submit encounter");
            // Any other failure is reported as REMOTE_SERVICE_ERROR_GENERAL with the exception
            // message, but only when the caller supplied a callback.
            if (callback != null) {
                loggedCallback.onError(beacon, ErrorCode.REMOTE_SERVICE_ERROR_GENERAL, e.getMessage());
            }
        }
    }

    /**
     * Once we have a location to pair up, submit the encounter to the API
     */
    private void submitEncounter(Beacon beacon, EncounterType type, Date date, Location location, @Nullable ResultCallback callback) {
        // The RSSI reading (dBm, usually negative) is what gets sent as the encounter's signal.
        double signal = beacon.getRssi();
        // Supplies the namespace and instance ids that identify the beacon in the API call.
        final BeaconTag tag = BeaconTag.from(beacon);
        final Encounter encounter = new Encounter(
                date,
                location.getLatitude(),
                location.getLongitude(),
                signal,
                type.getLabel(),
                BatteryData.from(beacon)
        );

        // Enqueued asynchronously, and the result arrives on the Retrofit callback below.
        Call<Void> call = api.submitEncounter(tag.namespaceId, tag.instanceId, encounter);

        call.enqueue(new Callback<Void>() {
            @Override
            public void onResponse(Call<Void> call, Response<Void> response) {
                Timber.i("Response %d-%s for Call %s", response.code(), response.body(), call.request());
                if (callback != null) {
                    // A 2xx response counts as submitted. Otherwise, for example, 401 gives
                    // UNAUTHORIZED with a null message, 404 gives BEACON_NOT_FOUND, and 500 gives
                    // GENERAL with "500:" followed by the error body's string form.
                    if (response.isSuccessful())
                        callback.onSubmitted(beacon, encounter);
                    else if (response.code() == 401) {
                        callback.onError(beacon, ErrorCode.REMOTE_SERVICE_ERROR_UNAUTHORIZED, null);
                    } else if (response.code() == 404) {
                        callback.onError(beacon, ErrorCode.BEACON_NOT_FOUND, "404 Beacon not found");
                    } else {
                        callback.onError(beacon, ErrorCode.REMOTE_SERVICE_ERROR_GENERAL, response.code() + ":" + response.errorBody());
                    }
                }
            }

            @Override
            public void onFailure(Call<Void> call, Throwable failure) {
                // Reached when no HTTP response was obtained, such as a network or conversion
                // failure, and reported as ENCOUNTER_SERVICE_ERROR.
                Timber.e(failure, "Failed Response for Call %s", call.request());
                if (callback != null) {
                    callback.onError(beacon, ErrorCode.ENCOUNTER_SERVICE_ERROR, failure.getMessage());
                }
            }
        });
    }

    /**
     * Subtype of Ingress or Egress being reported
     */
    public enum EncounterType {
        /**
         * The label, not the constant name, is the type string sent in the Encounter.
         */
        INGRESS("Ingress"),
        EGRESS("Egress");

        private String label;

        EncounterType(String label) {
            this.label = label;
        }

        public String getLabel() {
            return this.label;
        }
    }

    /**
     * REMOTE_SERVICE_ERROR_GENERAL covers non-401/404 statuses and local exceptions, and
     * ENCOUNTER_SERVICE_ERROR covers failed calls.
     */
    public enum ErrorCode {
        REMOTE_SERVICE_ERROR_UNAUTHORIZED,
        REMOTE_SERVICE_ERROR_GENERAL,
        ENCOUNTER_SERVICE_ERROR,
        BEACON_NOT_FOUND
    }

    /**
     * Receives the result of a submission, either the sent Encounter or an ErrorCode with an
     * optional message.
     */
    public interface ResultCallback {
        void onSubmitted(Beacon beacon, Encounter encounter);
        void onError(Beacon beacon, ErrorCode errorCode, String errorMessage);
    }

    /**
     * Implements the {@link ResultCallback}
     * to log the outcome of encounters submitted to the API, then forwards it to the caller's
     * callback if there is one
     */
    private class LoggedEncounterResult implements ResultCallback {
        final Beacon beacon;
        /**
         * Used in the log line, so the log shows INGRESS or EGRESS.
         */
        final EncounterType type;
        /**
         * May be null, in which case results are only logged.
         */
        final ResultCallback delegate;

        LoggedEncounterResult(Beacon beacon, EncounterType type, ResultCallback delegate) {
            this.beacon = beacon;
            this.type = type;
            this.delegate = delegate;
        }

        /**
         * Encounter successfully published to API
         * Log
         */
        @Override
        public void onSubmitted(Beacon beacon, Encounter encounter) {
            logEncounter(beacon, type, "Published");
            if (delegate != null) {
                delegate.onSubmitted(beacon, encounter);
            }
        }

        /**
         * Error handler for submitted encounters.
         * Log
         */
        @Override
        public void onError(Beacon beacon, ErrorCode errorCode, String errorMessage) {
            // The message can be null, as for 401, which logs "Failed: null".
            logEncounter(beacon, type, "Failed: " + errorMessage);
            if (delegate != null) {
                delegate.onError(beacon, errorCode, errorMessage);
            }
        }

        private void logEncounter(Beacon beacon, EncounterType type, String status) {
            // Identifies the beacon in logs by its second identifier.
            Timber.i("Encounter -> [%s]: %s: %s", beacon.getId2().toString(), type, status);
        }
    }
}
