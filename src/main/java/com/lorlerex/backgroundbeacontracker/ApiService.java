/*
 * Retrofit endpoints for the tracker's server: a form-encoded login that returns a Caregiver, a
 * logout call, and JSON-bodied submissions of encounters and tether events.
 */
package com.lorlerex.backgroundbeacontracker;

import com.lorlerex.backgroundbeacontracker.model.Caregiver;
import com.lorlerex.backgroundbeacontracker.model.Encounter;
import com.lorlerex.backgroundbeacontracker.model.TetherEvent;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Path;

public interface ApiService {

    /**
     * The leading slash resolves against the base URL's host root, so any path in the configured
     * base URL is dropped for login.
     */
    @FormUrlEncoded
    @POST("/")
    Call<Caregiver> login(
            @Field("email") String email,
            @Field("password") String password
    );

    @GET("user/logout")
    Call<Void> logout();

    /**
     * Retrofit substitutes and URL-encodes both path values into the route.
     */
    @POST("encounter/{namespaceId}/{instanceId}")
    Call<Void> submitEncounter(
            @Path("namespaceId") String namespaceId,
            @Path("instanceId") String instanceId,
            @Body Encounter encounter
    );

    @POST("tether")
    Call<Void> submitTetherEvent(
            @Body TetherEvent tetherEvent
    );
}
