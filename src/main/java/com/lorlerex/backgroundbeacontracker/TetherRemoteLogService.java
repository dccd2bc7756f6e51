/*
 * Reports a tether event for a beacon to the remote API, with the device's current position when
 * one can be had. addTetherEncounter passes straight to locateAndSubmitTether. That method records
 * the event time and wraps the caller's callback in LoggedTetherResult. It then either submits at
 * once with a 0,0 location or waits for a single fused-location result. submitTether builds the
 * TetherEvent, enqueues the Retrofit call and maps the HTTP outcome onto ResultCallback. The
 * location client and API service are set up once in the constructor and shared by every
 * submission.
 */
package com.lorlerex.backgroundbeacontracker;

import android.annotation.SuppressLint;
import android.content.Context;
import android.location.Location;
import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.OnFailureListener;
import com.lorlerex.backgroundbeacontracker.model.BeaconPlus;
import com.lorlerex.backgroundbeacontracker.model.TetherEvent;

import java.util.Date;
import java.util.concurrent.atomic.AtomicBoolean;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import timber.log.Timber;

public class TetherRemoteLogService {

    /**
     * Receives the outcome of one submission: onSubmitted after a 2xx response, onError with an
     * ErrorCode and a message that is null for a 401 or the exception text for a transport
     * failure.
     */
    public interface ResultCallback {
        void onSubmitted(BeaconPlus beaconPlus, TetherEvent tetherEvent);
        void onError(BeaconPlus beaconPlus, ErrorCode errorCode, String errorMessage);
    }

    /**
     * Chosen in submitTether and locateAndSubmitTether: 401 gives UNAUTHORIZED, 404 gives
     * BEACON_NOT_FOUND, other non-2xx codes and unexpected local exceptions give GENERAL, and a
     * Retrofit transport failure gives ENCOUNTER_SERVICE_ERROR.
     */
    public enum ErrorCode {
        REMOTE_SERVICE_ERROR_UNAUTHORIZED,
        REMOTE_SERVICE_ERROR_GENERAL,
        ENCOUNTER_SERVICE_ERROR,
        BEACON_NOT_FOUND
    }

    /**
     * Each constant carries the lowercase label sent as the event status, so renaming a constant
     * leaves the sent value unchanged but editing a label changes it.
     */
    public enum TetherEventType {
        ENABLED("enabled"),
        DISABLED("disabled"),
        WARNING("warning"),
        EXTENDED("extended"),
        ALERT("alert"),
        EXPIRING("expiring"),
        EXPIRED("expired"),
        RETURNED("returned");

        private String label;
        TetherEventType(String label) {
            this.label = label;
        }
        public String getLabel() {
            return label;
        }
    }

    /**
     * Stays null when Play services are unavailable; locateAndSubmitTether checks for null and
     * submits the 0,0 location instead.
     */
    private FusedLocationProviderClient locationClient;
    private ApiService api;

    public TetherRemoteLogService(Context context) {

        // Availability is checked once, here, so this instance keeps a null client even if Play
        // services become available later.
        int playServicesStatus = GoogleApiAvailability.getInstance()
                .isGooglePlayServicesAvailable(context);

        if(playServicesStatus == ConnectionResult.SUCCESS) {
            locationClient = LocationServices.getFusedLocationProviderClient(context);
        } else {
            Timber.w("GooglePlayServices are not available, no location data available: "
                    + GoogleApiAvailability.getInstance().getErrorString(playServicesStatus));
        }

        api = ApiServiceWrapper.getInstance(context).getApi();
    }

    /**
     * Returns at once and reports later through callback, which may be null.
     */
    public void addTetherEncounter(BeaconPlus beaconPlus,
                                   TetherEventType tetherStatus,
                                   TetherRemoteLogService.ResultCallback callback) {
        locateAndSubmitTether(beaconPlus, tetherStatus, callback);
    }

    /**
     * The lint permission warning is suppressed because a missing location permission surfaces as
     * the SecurityException caught below, which still submits with the dummy location.
     */
    @SuppressLint("MissingPermission")
    private void locateAndSubmitTether(BeaconPlus beaconInfo,
                                       TetherEventType tetherStatus,
                                       ResultCallback callback) {

        //dummy location used if locations services fail
        Location dummyLocation = new Location("DummyProvider");
        dummyLocation.setLatitude(0.0);
        dummyLocation.setLongitude(0.0);
        // Taken before any wait for a location, so every path submits the moment the encounter was
        // reported, not when a location arrived.
        Date eventTime = new Date();
        // Every path reports through this wrapper, so the outcome is logged even when callback is
        // null.
        LoggedTetherResult loggedCallback = new LoggedTetherResult(beaconInfo, tetherStatus, callback);

        // Requests one high-accuracy fix with a 5000 ms interval, and the request expires after
        // 60000 ms. The event is submitted from the result callback, the failure listener, the
        // expiry fallback or the catch blocks below.
        try {
            // Without Play services there is no location client; the 0,0 fallback is sent.
            if (locationClient == null) {
                submitTether(beaconInfo, tetherStatus, eventTime, dummyLocation, loggedCallback);
                return;
            }

            // Get a location update to actually use for tethering
            LocationRequest locationRequest = LocationRequest.create()
                    .setNumUpdates(1)
                    .setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY)
                    .setInterval(5000)
                    .setExpirationDuration(60000);
            // Set once a fix or a failure has answered the request
            AtomicBoolean answered = new AtomicBoolean();

            LocationCallback locationCallback = new LocationCallback() {
                @Override
                public void onLocationResult(LocationResult locationResult) {
                    Timber.d("Received Location Update %s", locationResult.getLastLocation());
                    answered.set(true);
                    submitTether(beaconInfo,
                                 tetherStatus,
                                 eventTime,
                                 locationResult.getLastLocation(),
                                 loggedCallback);
                    // Unregistering here ends the request, so no later location reaches this
                    // listener.
                    locationClient.removeLocationUpdates(this);
                }
            };

            locationClient.requestLocationUpdates(locationRequest,
                                                  locationCallback,
                                                  Looper.myLooper())
                    .addOnFailureListener(new OnFailureListener() {
                        @Override
                        public void onFailure(@NonNull Exception e) {

                            Timber.e(e, "Failed to get location, using dummy");
                            // Setting the flag stops the expiry handler posted below from
                            // submitting the same event again.
                            answered.set(true);
                            submitTether(beaconInfo,
                                    tetherStatus,
                                    eventTime,
                                    dummyLocation,
                                    loggedCallback);
                            // The request is removed on failure as well, so it cannot keep the
                            // callback registered.
                            locationClient.removeLocationUpdates(locationCallback);
                        }
                    });
            // A request that expires without a fix calls neither listener, so the event is then
            // submitted with the dummy location.
            new Handler(Looper.getMainLooper()).postDelayed(() -> {
                // getAndSet both tests and claims the flag, so the fallback submits only if
                // neither listener answered within 60000 ms, the same span as the request's
                // expiration; the handler runs on the main looper whatever thread called in.
                if (!answered.getAndSet(true)) {
                    Timber.w("No location before the request expired, using dummy");
                    submitTether(beaconInfo, tetherStatus, eventTime, dummyLocation, loggedCallback);
                    locationClient.removeLocationUpdates(locationCallback);
                }
            }, 60000);

        } catch (SecurityException se) {
            // Reached when requestLocationUpdates throws for a missing location permission; the
            // event is still sent, placed at 0,0.
            Timber.w("Location permissions not granted, using dummy location");
            submitTether(beaconInfo, tetherStatus, eventTime, dummyLocation, loggedCallback);
        } catch (Exception e) {
            // Any other exception ends here without submitting.
            Timber.e(e, "Failed to submit tether");
            // The error is routed through loggedCallback only when the caller supplied a callback;
            // otherwise only the Timber line above records it.
            if(callback != null) {
                loggedCallback.onError(beaconInfo,
                            ErrorCode.REMOTE_SERVICE_ERROR_GENERAL,
                            e.getMessage());
            }
        }

    }


    /**
     * Builds the event from the captured time, the given location's latitude and longitude, the
     * beacon id and the status label, then enqueues the request asynchronously; Retrofit calls
     * exactly one of the two listeners below when it completes.
     */
    private void submitTether(BeaconPlus beaconInfo,
                              TetherEventType tetherStatus,
                              Date eventTime,
                              Location location,
                              ResultCallback callback) {

        final TetherEvent tetherEvent = new TetherEvent(
                eventTime,
                location.getLatitude(),
                location.getLongitude(),
                beaconInfo.beaconId,
                tetherStatus.getLabel());

        api.submitTetherEvent(tetherEvent)
                .enqueue(new Callback<Void>() {
                    @Override
                    public void onResponse(@NonNull Call<Void> call,
                                           @NonNull Response<Void> response) {

                        // Logged before the callback check, so every response is recorded even
                        // without a callback.
                        Timber.i("Response %d-%s for Call %s",
                                response.code(), response.body(), call.request());
                        if (callback != null) {
                            // isSuccessful covers any 2xx code. For example, a 204 reaches
                            // onSubmitted, a 401 gives UNAUTHORIZED with a null message, and a 500
                            // gives GENERAL with the message "500:" followed by the errorBody
                            // object's string form.
                            if (response.isSuccessful()) {
                                callback.onSubmitted(beaconInfo, tetherEvent);
                            } else if(response.code() == 401) {
                                callback.onError(beaconInfo, ErrorCode.REMOTE_SERVICE_ERROR_UNAUTHORIZED, null);
                            } else if(response.code() == 404) {
                                callback.onError(beaconInfo, ErrorCode.BEACON_NOT_FOUND, "404 Error");
                            } else {
                                callback.onError(beaconInfo, ErrorCode.REMOTE_SERVICE_ERROR_GENERAL, response.code() + ":" + response.errorBody());
                            }
                        }
                    }

                    // Called when no HTTP response arrived at all, for example when there is no
                    // network, so there is no code to map and ENCOUNTER_SERVICE_ERROR is used.
                    @Override
                    public void onFailure(@NonNull Call<Void> call,
                                          @NonNull Throwable e) {
                        Timber.e(e, "Failed Response for Call %s", call.request());
                        if(callback != null) {
                            callback.onError(beaconInfo, ErrorCode.ENCOUNTER_SERVICE_ERROR, e.getMessage());
                        }
                    }
                });
    }

    /**
     * Wraps the caller's callback: writes one Timber line per outcome, tagged with the event type
     * captured at construction, then forwards to the delegate if there is one.
     */
    private class LoggedTetherResult implements TetherRemoteLogService.ResultCallback {

        /**
         * Shadowed by the beaconInfo parameters of onSubmitted and onError, which log and forward
         * the beacon they are handed.
         */
        final BeaconPlus beaconInfo;
        final TetherEventType type;
        final TetherRemoteLogService.ResultCallback delegate;

        LoggedTetherResult(BeaconPlus beaconInfo,
                                  TetherEventType type,
                                  TetherRemoteLogService.ResultCallback delegate) {
            this.beaconInfo = beaconInfo;
            this.type = type;
            this.delegate = delegate;
        }

        @Override
        public void onSubmitted(BeaconPlus beaconInfo, TetherEvent event) {
            logTether(beaconInfo, type, "Published");
            if (delegate != null) {
                delegate.onSubmitted(beaconInfo, event);
            }
        }

        @Override
        public void onError(BeaconPlus beaconInfo,
                            TetherRemoteLogService.ErrorCode errorCode,
                            String errorMessage) {
            logTether(beaconInfo, type, "Failed: " + errorMessage);
            if (delegate != null) {
                delegate.onError(beaconInfo, errorCode, errorMessage);
            }
        }

        private void logTether(BeaconPlus beaconInfo,
                               TetherEventType type,
                               String status) {
            // Logs instance, type and status; an error from a 401 therefore reads "<instance>:
            // ALERT: Failed: null" for an ALERT event.
            Timber.i("Tether Event -> %s: %s: %s", beaconInfo.eddystoneInstance, type, status);
        }
    }

}
