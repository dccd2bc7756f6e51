package com.lorlerex.backgroundbeacontracker;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Adds the access token that the plugin's saveToken action stored to each API request as its
 * Authorization header. Requests go out unchanged while no token is stored.
 */
public class CognitoInterceptor implements Interceptor {

    private final SharedPreferencesUtility settings;

    public CognitoInterceptor(SharedPreferencesUtility settings) {
        this.settings = settings;
    }

    @Override
    public Response intercept(Chain chain) throws IOException {
        Request request = chain.request();
        String token = settings.getAccessToken();
        if (token == null) {
            return chain.proceed(request);
        }
        return chain.proceed(request.newBuilder().header("Authorization", token).build());
    }
}
