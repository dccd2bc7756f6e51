/*
 * Bridges Cordova JavaScript calls to the native beacon services. execute dispatches on the action
 * string: it saves settings and builds the API client, starts or stops BackgroundBeaconService,
 * binds EncounterReportingService and TetherManagerService, runs login and logout over Retrofit,
 * requests location permissions and sets tethers. Two event streams flow back to JavaScript.
 * Tether actions from notification intents are stored in lastEvent for the "onNotification"
 * callbacks, and ranging snapshots are stored in jsonTetherList for the "beaconWatcher" callbacks.
 * Each stream is delivered with keepCallback and then cleared. createService (or setBaseUrl) must
 * run before startService, and tether calls work only once the tether binder has connected.
 */
package com.lorlerex.backgroundbeacontracker;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.TaskStackBuilder;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.IBinder;

import androidx.annotation.NonNull;
import androidx.annotation.RequiresApi;
import androidx.core.app.NotificationCompat;

import com.lorlerex.backgroundbeacontracker.model.BeaconPlus;
import com.lorlerex.backgroundbeacontracker.model.Caregiver;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;

import org.altbeacon.beacon.Beacon;
import org.altbeacon.beacon.BeaconManager;
import org.altbeacon.beacon.RangeNotifier;
import org.altbeacon.beacon.Region;
import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginResult;
import org.veldeza.vitalscaregiver.MainActivity;
import org.veldeza.vitalscaregiver.R;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import timber.log.Timber;

/**
 * Implements RangeNotifier so the beaconWatcher action can register this plugin on the shared
 * BeaconManager. The ranging callback and the Cordova calls then share the pending-snapshot
 * fields.
 */
public class BackgroundBeaconManager extends CordovaPlugin implements RangeNotifier {

  /**
   * Used when config.xml has no preference under FOREGROUND_BETWEEN_SCAN_PERIOD_NAME; initialize
   * copies the resulting value into settings.
   */
  private static final int DEFAULT_FOREGROUND_BETWEEN_SCAN_PERIOD = 0;
  private static final String FOREGROUND_NOTIFICATION_CHANNEL_ID = "com.lorlerex.backgroundbeacontracker.notification.channel.foreground";
  private static final String FOREGROUND_NOTIFICATION_CHANNEL_NAME = "1st Responder Foreground Alerts";
  /**
   * Base id passed to BeaconPlus.getUniqueIdForNotification to find the per-beacon expiring
   * notification that handleIntent cancels.
   */
  private static final int EXPIRING_NOTIFICATION_ID = 3;
  private static final String FOREGROUND_BETWEEN_SCAN_PERIOD_NAME = "com.lorlerex.backgroundbeacontracker.ForegroundBetweenScanPeriod";
  /**
   * Intent actions recognised by handleIntent, from the launch intent in initialize or later from
   * onNewIntent; any other action is ignored.
   */
  private static final String ACTION_EXTEND = "com.lorlerex.backgroundbeacontracker.EXTEND";
  private static final String ACTION_DISABLE = "com.lorlerex.backgroundbeacontracker.DISABLE";
  public static final int FOREGROUND_SERVICE_NOTIFICATION_ID = 1;


  /**
   * Used as-is only below Android Q; from Q on, execute builds a larger array that adds background
   * location.
   */
  private static final String[] PERMISSIONS = {
          Manifest.permission.ACCESS_COARSE_LOCATION,
          Manifest.permission.ACCESS_FINE_LOCATION
  };

  /**
   * Filled by the connection callbacks in the constructor; the binder stays null until the tether
   * service connects, so getTethers, setTether and didRangeBeaconsInRegion all check it first.
   */
  private ServiceConnection tetherServiceConnection;
  private TetherManagerService.TetherRangingServiceBinder tetherRangingService = null;

  private ServiceConnection serviceConnection;
  private EncounterReportingService.RangingServiceBinder rangingService = null;


  /**
   * Set as soon as bindService is called, not when the connection arrives. They guard the unbind
   * methods because unbindService throws IllegalArgumentException for a connection that is not
   * bound.
   */
  private boolean rangingServiceIsBound;
  private boolean tetherServiceIsBound;
  /**
   * Latest callback from startService, stopService, requestPermissions or setEncounterReporting;
   * onRequestPermissionResult answers on whatever context is stored here last.
   */
  private CallbackContext callbackContext;
  /**
   * A pending notification action, kept until consumeEvents hands it to at least one handler. A
   * newer intent replaces it.
   */
  private JSONObject lastEvent;
  /**
   * The pending ranging snapshot. The constructor starts it as an empty object, so the first
   * beaconWatcher registration receives {}. It becomes null once delivered.
   */
  private JSONObject jsonTetherList;
  private ArrayList<CallbackContext> handlers;
  private ArrayList<CallbackContext> beaconWatch;
  private NotificationUtils mNotificationUtils;
  private Context context;
  private SharedPreferencesUtility settings;

  private ApiService api;
  private BeaconManager beaconManager;


  /**
   * Debugging
   */
  public static Timber.Tree debugTree = new Timber.DebugTree();

  /**
   * Cordova creates plugins with no arguments, so only state that needs no Context is set up here;
   * context, settings and beaconManager wait for initialize.
   */
  public BackgroundBeaconManager() {
    Timber.d("Function Call: BackgroundBeaconManager::constructor()");
    rangingService = null;
    tetherRangingService = null;
    jsonTetherList = new JSONObject();
    handlers = new ArrayList<>();
    beaconWatch = new ArrayList<>();


    // Android calls these on the main thread. onServiceDisconnected fires only when the service
    // dies, not after unbindService.
    serviceConnection = new ServiceConnection() {
      @Override
      public void onServiceConnected(ComponentName name, IBinder service) {
        Timber.d("SERVICE CONNECTED");
        rangingService = (EncounterReportingService.RangingServiceBinder) service;
      }

      @Override
      public void onServiceDisconnected(ComponentName name) {
        Timber.d("ON Service disconnect");
        rangingService = null;
      }
    };

    tetherServiceConnection = new ServiceConnection() {
      @Override
      public void onServiceConnected(ComponentName name, IBinder service) {
        Timber.d("TETHER SERVICE CONNECTED");
        tetherRangingService = (TetherManagerService.TetherRangingServiceBinder) service;
      }

      @Override
      public void onServiceDisconnected(ComponentName name) {
        tetherRangingService = null;
      }
    };
  }

  /**
   * Runs once per plugin instance, before any execute call, and creates the objects execute relies
   * on.
   */
  @Override
  public void initialize(CordovaInterface cordova, CordovaWebView webView) {
    super.initialize(cordova, webView);
    Timber.d("Function Call: BackgroundBeaconManager::initialize()");

    // Plants the debug tree only when no tree exists, which avoids logging every line twice when
    // something else already planted one.
    if (Timber.treeCount() == 0) {
      Timber.plant(debugTree);
    }

    Timber.d("Initializing Background Beacon Manager");
    context = cordova.getActivity().getApplicationContext();
    settings = new SharedPreferencesUtility(context);

    // preferences is Cordova's view of the config.xml preferences.
    int foregroundScanPeriod = preferences.getInteger(FOREGROUND_BETWEEN_SCAN_PERIOD_NAME,
            DEFAULT_FOREGROUND_BETWEEN_SCAN_PERIOD);

    settings.setForegroundBetweenScan(foregroundScanPeriod);
    // Create the notification helper, which handleIntent needs to cancel a notice
    mNotificationUtils = new NotificationUtils(context);
    // The launch intent may already carry an extend or disable action when the app is opened from
    // an expiring-tether notification.
    handleIntent(cordova.getActivity().getIntent());

    beaconManager = BeaconManager.getInstanceForApplication(this.context);
  }

  /**
   * Returns true for every recognised action, even when the callback gets an error; only unknown
   * actions return false. Login, logout and setTether-free paths answer synchronously, while login
   * and logout answer later from Retrofit callbacks.
   */
  @Override
  public boolean execute(String action, final JSONArray data, final CallbackContext callbackContent) throws JSONException {
    Timber.d("Function Call: BackgroundBeaconManager::execute() Action: " + action);
    if (action.equals("createService")) {
      // initPrefs stores the url and namespace from data, and the API client is built only when
      // settings.exists() confirms them.
      settings.initPrefs(data);
      if (settings.exists()) {
        api = ApiServiceWrapper.getInstance(context).getApi();
        callbackContent.success();
      } else {
        callbackContent.error("Make sure you have a url and namespace");
      }
    } else if (action.equals("startService")) {
      // api is non-null only after a successful createService or a setBaseUrl call.
      if (api != null) {
        Timber.d("Starting Beacon service");
        callbackContext = callbackContent;
        Intent intent = new Intent(cordova.getActivity().getApplicationContext(), BackgroundBeaconService.class);
        // From Android 8, a service started while the app may be in the background must be started
        // as a foreground service.
        if (BackgroundBeaconManager.isUsingAndroid8Plus()) {
          cordova.getActivity().getApplicationContext().startForegroundService(intent);
        } else {
          cordova.getActivity().getApplicationContext().startService(intent);
        }
        // Success is sent right after the bind requests, before the binders connect, so an
        // immediate getTethers or setTether can still fail.
        bindToServices();
        callbackContent.success();
      } else {
        callbackContent.error("Please set a url and a namespace with createService.");
      }
    } else if (action.equals("stopService")) {
      // Drops the plugin's bindings to the encounter and tether services before stopping
      // BackgroundBeaconService itself.
      unbindFromServices();
      Timber.d("Stopping Beacon service");
      callbackContext = callbackContent;
      Intent intent = new Intent(cordova.getActivity().getApplicationContext(), BackgroundBeaconService.class);
      cordova.getActivity().getApplicationContext().stopService(intent);
      callbackContent.success();
    } else if (action.equals("authenticateUser")) {
      if (this.api == null) {
        callbackContent.error("API error");
      } else {
        String username = data.getString(0);
        String password = data.getString(1);
        this.api.login(username, password).enqueue(new Callback<Caregiver>() {
          @Override
          public void onResponse(@NonNull Call<Caregiver> call, @NonNull Response<Caregiver> response) {
            // Only HTTP 200 with a parsed body counts as a login; any other code, including other
            // 2xx codes, is reported as "Login failed".
            if (response.code() == 200 && response.body() != null) {
              settings.setAuthenticated();
              callbackContent.success();
              Timber.d("Login successful");
            } else {
              Timber.d("Login failed");
              callbackContent.error("Login failed");
            }
          }

          @Override
          public void onFailure(@NonNull Call<Caregiver> call, @NonNull Throwable t) {
            Timber.e(t, "Attempt to login user failed");
            callbackContent.error("Login failed");
          }
        });
      }
    } else if (action.equals("logoutUser")) {
      Timber.d("Attempting to logout user");
        if (api != null) {
          // Local logout and the service stop happen only on HTTP 200; on other codes or network
          // failure the stored session stays as it was.
          api.logout().enqueue(new Callback<Void>() {
            @Override
            public void onResponse(@NonNull Call<Void> call, @NonNull Response<Void> response) {
              if (response.code() == 200) {
                settings.logout();
                Intent intent = new Intent(context, BackgroundBeaconService.class);
                context.stopService(intent);
                callbackContent.success();
                Timber.d("Logout successful");
              } else {
                Timber.d("Logout failed");
                callbackContent.error("Logout failed");
              }
            }

            @Override
            public void onFailure(@NonNull Call<Void> call, @NonNull Throwable t) {
              Timber.e(t, "Attempt to login user failed");
              callbackContent.error("Logout failed");
            }
          });
        } else {
          // Without an API client no server call is possible, so the session is cleared locally
          // and reported as success.
          settings.logout();
          Intent intent = new Intent(context, BackgroundBeaconService.class);
          context.stopService(intent);
          callbackContent.success();
          Timber.d("Logout locally successful");
        }
    } else if (action.equals("setBaseUrl")) {
      String newUrl = data.getString(0);
      Timber.d("Attempting to set new base url " + newUrl);
      settings.setApiUrl(newUrl);
      // The API is fetched again from the wrapper after the new url is saved. Success is judged by
      // reading the url back from settings.
      this.api = ApiServiceWrapper.getInstance(context).getApi();
      if (settings.getApiUrl().equals(newUrl)) {
        callbackContent.success();
      } else {
        callbackContent.error("Url not set correctly");
      }
    } else if (action.equals("requestPermissions")) {
      Timber.d("Requesting app permissions");
      callbackContext = callbackContent;
      // ACCESS_BACKGROUND_LOCATION exists only from API 29 (Q). Request code 0 is the value
      // onRequestPermissionResult checks.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
        String[] permissions = {
                Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_BACKGROUND_LOCATION
        };
        cordova.requestPermissions(this, 0, permissions);
      } else {
        cordova.requestPermissions(this, 0, PERMISSIONS);
      }
    } else if (action.equals("setTether")) {
      setTether(data, callbackContent);
    } else if (action.equals("setEncounterReporting")) {
      Timber.d("setEncounterReporting called");
      callbackContext = callbackContent;
      Boolean isScreening = data.getBoolean(0);
      settings.setEncounterReporting(isScreening);
      // The plugin's own binding from startService would keep the switched-off reporting running
      if (!isScreening) {
        unbindFromService();
      }
      // Reads the value back so the JavaScript side learns whether the preference really changed.
      if (settings.getEncounterReporting() == isScreening) {
        callbackContext.success();
      } else {
        callbackContext.error("Set encounter reporting failed");
      }
    } else if (action.equals("onNotification")) {
      // Registers a persistent notification callback; any action already waiting in lastEvent is
      // sent to it at once.
      addHandler(data, callbackContent);
    } else if (action.equals("beaconWatcher")) {
      Timber.i("beacon watcher registered");
      // Range callbacks start only once a watcher is registered, after which
      // didRangeBeaconsInRegion builds snapshots.
      beaconManager.addRangeNotifier(this);
      registerBeaconWatcher(callbackContent);
    } else if (action.equals("getTethers")) {
      if (tetherRangingService != null) {
        // Returns the same keyed shape as the "tethers" part of a ranging snapshot, with "0x"
        // stripped from the keys.
        callbackContent.success(transformTetherList(tetherRangingService.getTetherList()));
      } else {
        callbackContent.error("Tethers not active");
      }
    } else if (action.equals("saveToken")) {
      String token = data.getString(0);
      // setAccessToken reports whether the token was stored, and that result picks success or
      // error.
      if (settings.setAccessToken(token)) {
        callbackContent.success();
      } else {
        callbackContent.error("Failed to save token");
      }
    } else {
      callbackContent.error("UNKNOWN OPERATION");
      return false;
    }
    return true;
  }

  // Synchronized like didRangeBeaconsInRegion, which reads and clears the same fields
  private synchronized void registerBeaconWatcher(CallbackContext callbackContext) {
    Timber.d("Function Call: BackgroundBeaconManager::registerBeaconWatcher()");
    beaconWatch.add(callbackContext);
    consumeBeaconEvents();
  }

  @Override
  public void onRequestPermissionResult(int requestCode, String[] permissions,
                                        int[] grantResults) throws JSONException {
    Timber.d("Function Call: BackgroundBeaconManager::onRequestPermissionResult()");
    Timber.d("Grant Results length: %d", grantResults.length);
    // Only the first two results (coarse and fine location) are checked. On Q and later, the
    // background-location result at index 2 does not affect the answer.
    if (requestCode == 0) {
      // An array shorter than two, such as an empty one from an interrupted request, is reported
      // as a failure.
      if (grantResults.length < 2) {
        Timber.d("PERMISSION CHECK FAILED");
        callbackContext.error("PERMISSION CHECK FAILED");
      } else if (grantResults[0] == PackageManager.PERMISSION_DENIED || grantResults[1] == PackageManager.PERMISSION_DENIED) {
        Timber.d("BOTH PERMISSIONS DENIED");
        callbackContext.error("PERMISSION DENIED");
      } else {
        Timber.d("PERMISSIONS NOT DENIED");
        callbackContext.success();
      }
    }
  }

  /**
   * These lifecycle overrides only log and defer to CordovaPlugin; the services keep running
   * across them.
   */
  @Override
  public void onStart() {
    super.onStart();
    Timber.d("Function Call: BackgroundBeaconManager::onStart()");
  }

  @Override
  public void onStop() {
    super.onStop();
    Timber.d("Function Call: BackgroundBeaconManager::onStop()");
  }

  @Override
  public void onResume(boolean multitasking) {
    super.onResume(multitasking);
    Timber.d("Function Call: BackgroundBeaconManager::onResume()");
  }


  @Override
  public void onPause(boolean multitasking) {
    super.onPause(multitasking);
    Timber.d("Function Call: BackgroundBeaconManager::onPause()");
  }

  @Override
  public void onReset() {
    super.onReset();
    Timber.d("Function Call: BackgroundBeaconManager::onReset()");
  }

  /**
   * Both services are bound with BIND_AUTO_CREATE, so each is created if it is not already
   * running.
   */
  private void bindToServices() {
    Timber.d("Function Call: BackgroundBeaconManager::bindToServices()");
    bindToService();
    bindToTetherService();
  }

  private void unbindFromServices() {
    Timber.d("Function Call: BackgroundBeaconManager::unbindFromServices()");
    unbindFromService();
    unbindFromTetherService();
  }

  /**
   * The flag is set whatever bindService returns, so unbindFromService will call unbindService
   * even if the bind was refused.
   */
  private void bindToService() {
    Timber.d("Function Call: BackgroundBeaconManager::bindToService()");
    Intent intent = new Intent(context, EncounterReportingService.class);
    cordova.getActivity().getApplicationContext().bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
    rangingServiceIsBound = true;
  }

  /**
   * Also called alone by setEncounterReporting(false) while the tether binding is left in place.
   */
  private void unbindFromService() {
    Timber.d("Function Call: BackgroundBeaconManager::unbindFromService()");
    if (rangingServiceIsBound) {
      cordova.getActivity().getApplicationContext().unbindService(serviceConnection);
      rangingServiceIsBound = false;
    }
  }

  private void bindToTetherService() {
    Timber.d("Function Call: BackgroundBeaconManager::bindToTetherService()");
    Intent tetherIntent = new Intent(context, TetherManagerService.class);
    cordova.getActivity().getApplicationContext().bindService(tetherIntent, tetherServiceConnection, Context.BIND_AUTO_CREATE);
    tetherServiceIsBound = true;
  }

  private void unbindFromTetherService() {
    Timber.d("Function Call: BackgroundBeaconManager::unbindFromTetherService()");
    if (tetherServiceIsBound) {
      cordova.getActivity().getApplicationContext().unbindService(tetherServiceConnection);
      tetherServiceIsBound = false;
    }
  }

  /**
   * Returns true if the build SDK version is greater than or equal to Android O.
   */
  public static boolean isUsingAndroid8Plus(){
    return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O;
  }

  /**
   * Builds the notification to display for the foreground service. On Android 8+ a
   * notification channel is created for it first.
   */
  public static Notification buildForegroundServiceNotification(Context context) {
    Timber.d("Function Call: BackgroundBeaconManager::buildForegroundServiceNotification()");

    // Create the notification channel if using Android 8+
    String notificationChannelId = "default";
    // Below Android 8 the builder ignores the channel id, so "default" only fills the argument.
    if (BackgroundBeaconManager.isUsingAndroid8Plus()) {
      notificationChannelId = createNotificationChannel(context);
    }

    // Create the builder for the notification on the chosen channel
    NotificationCompat.Builder notificationBuilder =
            new NotificationCompat.Builder(context, notificationChannelId)
                    .setContentTitle("Vitals\u2122 Service is Running")
                    .setContentText("Scanning for Vulnerable Individuals")
                    .setAutoCancel(true)
                    .setSmallIcon(R.drawable.ic_notification_icon)
                    .setPriority(NotificationCompat.PRIORITY_MIN);

    // Open the application when the user clicks on the notification
    Intent intent = new Intent(context, MainActivity.class);
    // The task stack builder gives the opened MainActivity a proper back stack. Request code 0
    // with FLAG_UPDATE_CURRENT makes repeated builds reuse and refresh one PendingIntent.
    TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
    stackBuilder.addNextIntent(intent);
    notificationBuilder.setContentIntent(stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT));

    // Create and return the notification
    return notificationBuilder.build();
  }

  /**
   * Creates a notification channel for the service when using Android 8+
   *
   * @return Channel ID
   */
  @RequiresApi(Build.VERSION_CODES.O)
  private static String createNotificationChannel(Context context) {
    Timber.d("Function Call: BackgroundBeaconManager::createNotificationChannel()");

    NotificationChannel channel = new NotificationChannel(
            FOREGROUND_NOTIFICATION_CHANNEL_ID,
            FOREGROUND_NOTIFICATION_CHANNEL_NAME,
            NotificationManager.IMPORTANCE_MIN);

    NotificationManager notificationManager =
            (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

    notificationManager.createNotificationChannel(channel);

    return channel.getId();
  }

  /**
   * Cordova forwards intents delivered to the already running activity, so notification actions
   * reach handleIntent without a relaunch.
   */
  @Override
  public void onNewIntent(Intent intent) {
    handleIntent(intent);
  }

  public void handleIntent(Intent intent) {
    final String action = intent.getAction();
    Timber.d("Function Call: BackgroundBeaconManager::handleIntent() Intent: " + action);
    // The beacon extra is read for every intent, but it is used only on the extend and disable
    // paths, and those paths require it.
    BeaconPlus beacon = intent.getParcelableExtra("beacon");

    try {
      if (action != null && action.equals(ACTION_EXTEND)) {
        // Cancels that beacon's expiring notification, then replaces lastEvent with the beacon's
        // JSON plus the chosen action, so an undelivered earlier event is lost.
        mNotificationUtils.mManager.cancel(beacon.getUniqueIdForNotification(EXPIRING_NOTIFICATION_ID));
        lastEvent = beacon.toJSON();
        lastEvent.put("action", "extend_tether");
        consumeEvents();
      } else if (action != null && action.equals(ACTION_DISABLE)) {
        mNotificationUtils.mManager.cancel(beacon.getUniqueIdForNotification(EXPIRING_NOTIFICATION_ID));
        lastEvent = beacon.toJSON();
        lastEvent.put("action", "disable_tether");
        consumeEvents();
      }
    } catch (JSONException e) {
      Timber.e("JSON problem: %s", e.toString());
    }

    // When an intent has no "name" extra, getStringExtra returns null. The NullPointerException
    // from equals is caught here and logged, so ordinary intents pass through.
    try {
      final String name = intent.getStringExtra("name");
      if (name.equals("TetherAlert")) {
        Timber.d("TetherAlert Intent Received");
        // A static flag shared with BeaconBroadcastReceiver, set when the user opens the app from
        // a tether alert.
        BeaconBroadcastReceiver.isTetherAlertSnoozed = true;
      }
    } catch(Exception e) {
      Timber.d("Failed to get name");
      Timber.e(e.toString());
    }
    Timber.d("intent action: %s, extra: %s", action, lastEvent);
  }

  /**
   * Sends the same event to every registered handler, then clears it. With no handlers yet, the
   * event waits for addHandler.
   */
  private void consumeEvents() {
    Timber.d("Function Call: BackgroundBeaconManager::consumeEvents()");
    if (handlers.size() == 0 || lastEvent == null) {
      return;
    }
    for (CallbackContext ctx : handlers) {
      sendToJs(lastEvent, ctx);
    }
    lastEvent = null;
  }

  /**
   * Called both from registerBeaconWatcher and from didRangeBeaconsInRegion, each holding this
   * object's lock, so a snapshot is never cleared while it is being sent.
   */
  private void consumeBeaconEvents() {
    Timber.d("Function Call: BackgroundBeaconManager::consumeBeaconEvents()");
    if (beaconWatch.size() == 0 || jsonTetherList == null) {
      return;
    }
    for (CallbackContext ctx : beaconWatch) {
      sendToJs(jsonTetherList, ctx);
    }
    jsonTetherList = null;
  }


  /**
   * keepCallback keeps the JavaScript callback alive, so one registration can receive many
   * results.
   */
  private void sendToJs(JSONObject json, CallbackContext ctx) {
    PluginResult result = new PluginResult(PluginResult.Status.OK, json);
    result.setKeepCallback(true);
    ctx.sendPluginResult(result);
  }

  private void addHandler(final JSONArray data, final CallbackContext callbackContext) {
    handlers.add(callbackContext);
    consumeEvents();
  }

  /**
   * Returns whether the tether was set, although execute ignores the value; the outcome reaches
   * JavaScript only through the callback.
   */
  private boolean setTether(final JSONArray data, final CallbackContext callbackContext) {
    Timber.d("Function Call: BackgroundBeaconManager::setTether()");
    // Arguments in order: uid, duration in minutes, carrier first name, carrier last name, policy
    // number. All are read as strings.
    if (tetherRangingService == null) {
      callbackContext.error("Service hasn't started yet, tethering not available");
      return false;
    }
    try {
      String uid = data.getString(0);
      String minutes = data.getString(1);
      String firstName = data.getString(2);
      String lastName = data.getString(3);
      String policyNumber = data.getString(4);

      // The tether end is an absolute epoch time in milliseconds; for example, minutes "30" gives
      // now + 30 * 60 * 1000 = now + 1,800,000 ms.
      long expirationTime = System.currentTimeMillis() + Long.valueOf(minutes) * 60 * 1000;
      // A false result from the tether service is reported as the beacon no longer being nearby.
      if (tetherRangingService.setTether(uid, expirationTime, firstName, lastName, policyNumber)) {
        callbackContext.success();
        return true;
      }
      callbackContext.error("Beacon no longer nearby.");
    } catch (JSONException e) {
      callbackContext.error("JSON error: " + e.toString());
    }
    return false;
  }

  @Override
  public void didRangeBeaconsInRegion(Collection<Beacon> collection, Region region) {
    Timber.d("Function Call: BackgroundBeaconManager::didRangeBeaconsInRegion()");
    synchronized (this) {
      if (tetherRangingService != null) {
        jsonTetherList = new JSONObject();
        // "beacons" holds the entered or accepted list merged with battery data from this cycle,
        // and "tethers" holds the active tethers. Either key is omitted when its map is null.
        Map<String, Long> acceptedList = tetherRangingService.getTetherEnteredList();
        Map<String, BeaconPlus> tList = tetherRangingService.getTetherList();

        try {
          if (acceptedList != null) {
            JSONObject accepted = transformBeaconList(acceptedList, collection);
            jsonTetherList.put("beacons", accepted);
          }

          if (tList != null) {
            JSONObject tethered = transformTetherList(tList);
            jsonTetherList.put("tethers", tethered);
          }
        } catch (JSONException e) {
          Timber.d("JSON problem: %s", e.toString());
        }
        consumeBeaconEvents();
      }

    }
  }

  /**
   * Example: a ranged beacon whose id2 is "0x1a2b" and is in acceptedList with three extra data
   * fields yields blist["1a2b"] = {voltage: field 1}. The second loop then adds lastUpdate from
   * acceptedList.
   */
  private JSONObject transformBeaconList(Map<String, Long> acceptedList, Collection<Beacon> collection) {
    Timber.d("Function Call: BackgroundBeaconManager::transformBeaconList()");
    JSONObject blist = new JSONObject();

    try {
      for (Beacon beacon: collection) {
        String key = "";
        JSONObject value = new JSONObject();
        String curKey = beacon.getId2().toString();
        key = stripHexPrefix(curKey);
        // acceptedList is matched on the raw id2 text, prefix included, while the output keys are
        // stripped. Beacons outside acceptedList are left out.
        if (acceptedList.containsKey(curKey) && beacon.getExtraDataFields().size() > 2) {
          value.put("voltage", beacon.getExtraDataFields().get(1));
          Timber.d("battery data found %s %s",key, value.toString());
          blist.put(key, value);
        }
      }
      // Every accepted id appears in the result even if it was not ranged this cycle; it then
      // carries only lastUpdate.
      for (String curKey: acceptedList.keySet()) {
        String key = stripHexPrefix(curKey);
        JSONObject value = new JSONObject();
        if (blist.has(key)) {
          value = (JSONObject) blist.get(key);
        }
        value.put("lastUpdate", acceptedList.get(curKey));
        blist.put(key, value);
      }
      Timber.d("blist %s", blist.toString());
    } catch (JSONException e) {
      Timber.d("JSON problem: %s", e.toString());
    }
    return blist;
  }

  /**
   * For example, "0x00ff" becomes "00ff". Ids without the prefix come back unchanged.
   */
  private String stripHexPrefix(String bid) {
    String key = bid;
    if (bid.startsWith("0x")) {
      key = bid.substring(2);
    }
    return key;
  }

  /**
   * Each tether value comes from BeaconPlus.toJSON. A JSONException stops the loop, but keeps the
   * entries already added.
   */
  private JSONObject transformTetherList(Map<String, BeaconPlus> tetherList) {
    Timber.d("Function Call: BackgroundBeaconManager::transformTetherList()");
    String key;
    JSONObject tlist = new JSONObject();

    try {
      for (String bid: tetherList.keySet()) {
        key = bid;
        // Same "0x" stripping as stripHexPrefix, so tether keys line up with the beacon keys from
        // transformBeaconList.
        if (bid.startsWith("0x")) {
          key = bid.substring(2);
        }

        tlist.put(key, tetherList.get(bid).toJSON());
      }
    } catch (JSONException e) {
      Timber.d("JSON problem: %s", e.toString());
    }
    return tlist;
  }
}
