/*
 * Holds one shared Retrofit ApiService built from the API URL kept in preferences, and rebuilds it
 * whenever that URL changes. Each build sets a persistent cookie manager as the process-wide
 * default. Requests then pass through cookie handling, the Cognito interceptor and logging, with a
 * Gson converter that uses a UTC date adapter.
 */
package com.lorlerex.backgroundbeacontracker;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.util.Date;

import okhttp3.JavaNetCookieJar;
import okhttp3.OkHttpClient;
import okhttp3.logging.HttpLoggingInterceptor;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

import timber.log.Timber;

public class ApiServiceWrapper {

    private static ApiServiceWrapper instance;
    /**
     * Every constructor call sets this, so it holds the base URL of the latest build, which
     * getInstance compares against.
     */
    private static String storedUrl;

    public CookieManager cookieManager;
    private SharedPreferencesUtility settings;
    private ApiService api;

    public ApiServiceWrapper(Context context) {
        Timber.d("Function Call: ApiServiceWrapper::constructor()");

        storedUrl = getCurrentUrl(context);

        if (cookieManager == null) {
            cookieManager = new CookieManager(new PersistentCookieStore(context), CookiePolicy.ACCEPT_ORIGINAL_SERVER);
            // This replaces the JVM-wide default cookie handler, so other HttpURLConnection code
            // in the process shares this cookie store.
            CookieHandler.setDefault(cookieManager);
        }

        settings = new SharedPreferencesUtility(context);

        buildApi();
    }

    private void buildApi() {
        Timber.d("Function Call: ApiServiceWrapper::buildApi()");

        // Log only the request line so credentials in bodies and cookie headers stay out of the log
        HttpLoggingInterceptor logging = new HttpLoggingInterceptor();
        logging.setLevel(HttpLoggingInterceptor.Level.BASIC);

        // Interceptors run in the order they are added, so the logger sees each request after
        // CognitoInterceptor has changed it.
        OkHttpClient okHttpClient = new OkHttpClient.Builder()
                .cookieJar(new JavaNetCookieJar(cookieManager))
                .addInterceptor(new CognitoInterceptor(settings))
                .addInterceptor(logging)
                .build();

        Gson gson = new GsonBuilder()
                .registerTypeAdapter(Date.class, new UTCDateTypeAdapter())
                .create();

        // Retrofit throws IllegalArgumentException if the stored base URL does not end in a slash.
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(storedUrl)
                .addConverterFactory(GsonConverterFactory.create(gson))
                .client(okHttpClient)
                .build();

        api = retrofit.create(ApiService.class);
    }

    public static ApiServiceWrapper getInstance(Context context) {
        Timber.d("Function Call: ApiServiceWrapper::getInstance()");

        String currentUrl = getCurrentUrl(context);

        // A changed API URL in settings takes effect on the next call, which gets a new client and
        // cookie manager.
        if (instance == null || !currentUrl.equals(storedUrl)) {
            instance = new ApiServiceWrapper(context);
        }

        return instance;
    }

    private static String getCurrentUrl(Context context) {
        Timber.d("Function Call: ApiServiceWrapper::getCurrentUrl()");

        SharedPreferencesUtility settings = new SharedPreferencesUtility(context);
        return settings.getApiUrl();
    }

    public ApiService getApi() {
        Timber.d("Function Call: ApiServiceWrapper::getApi()");

        return api;
    }
}
