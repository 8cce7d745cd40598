/*
 * Runs a foreground service that turns Wi-Fi scan results into Wi-Fi RTT ranging requests, starts
 * ranging and feeds the results into responder and position updates. Scan results come from a
 * WifiManager callback on the main executor or from a broadcast receiver, and both go to
 * dealWithScanResults, which may start ranging and then wait while bRangingBusy is set. Ranging
 * callbacks run on the single-thread mExecutor and clear bRangingBusy under monitor3; with fixed
 * responders they call restartRanging, which sleeps and starts the next round. Most state is
 * static and shared with MainActivity. monitor1 guards the responder arrays, which pass from
 * requestResponders to savedResponders to matchResponders as a request is built, started and
 * answered.
 */
package com.gardarel.ftmrtt;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.icu.text.DecimalFormat;
import android.location.LocationManager;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.net.MacAddress;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.net.wifi.WifiSsid;
import android.net.wifi.aware.PeerHandle;
import android.net.wifi.rtt.RangingRequest;
import android.net.wifi.rtt.RangingResult;
import android.net.wifi.rtt.RangingResultCallback;
import android.net.wifi.rtt.ResponderConfig;
import android.net.wifi.rtt.ResponderLocation;
import android.net.wifi.rtt.WifiRttManager;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.Process;
import android.os.RemoteException;
import android.os.SystemClock;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class FTMRTT_Service extends Service {

    public boolean serviceStatus = false;

    /**
     * Appended to log lines that mark notable events, such as creation, destruction, all
     * responders verified and long ranging waits, so they stand out in the log.
     */
    private static final String sAttention = "**************************************";

    /**
     * Single-thread executor created in onCreate and passed to every startRanging call, so all
     * ranging callbacks run on this one thread in order. A sleep inside a callback delays the next
     * one. onDestroy shuts it down, and the next onCreate makes a new one.
     */
    public static ExecutorService mExecutor;
    /**
     * Static handler on the background HandlerThread made in onCreate. onStartCommand treats null
     * as a failed or finished start, and onDestroy quits its looper and sets it back to null.
     */
    private static ServiceHandler mServiceHandler;

    /**
     * Static, so it outlives a single service instance. onCreate registers the scan callback or
     * receiver only while it is false, and onDestroy unregisters and clears it, which keeps
     * registration and unregistration paired one to one.
     */
    private static boolean bBroadcastReceiverRegistered = false;

    /**
     * Every startForeground call in this class uses this id, so putupNotification replaces the
     * starting notification in place, and onDestroy cancels it by the same id.
     */
    private static final int NOTIFICATION_ID = 6986105;

    // Limit number of lines on notification (free form text), also for wifi scan results
    private static final int maxBigTextLines = 10;

    // Forcing 802.11mc responders
    private static final long FLAG_80211mc_RESPONDER = 2;

    /**
     * Intent actions that sendResult broadcasts to the activity: the scan listing, the ranging
     * listing and the position string. SERVICE_MESSAGE is the extra key that carries the text.
     */
    public static final String SERVICE_WIFISCAN = "com.gardarel.ftmrtt.wifiscan";
    public static final String SERVICE_RANGING = "com.gardarel.ftmrtt.ranging";
    public static final String SERVICE_RESULT = "com.gardarel.ftmrtt.result";
    public static final String SERVICE_POSITION = "com.gardarel.ftmrtt.position";
    public static final String SERVICE_MESSAGE = "com.gardarel.ftmrtt.message";

    /**
     * Information element ids matched in extractPreambleFromScanResult. An element whose id is
     * EID_EXTENSION_PRESENT is identified further by its extension id, which is compared with
     * EID_EXT_HE_CAPABILITIES.
     */
    public static final int EID_SSID = 0;
    public static final int EID_SUPPORTED_RATES = 1;
    public static final int EID_ERP = 42;
    public static final int EID_HT_CAPABILITIES = 45;
    public static final int EID_EXTENDED_SUPPORTED_RATES = 50;
    public static final int EID_EXTENDED_CAPS = 127;
    public static final int EID_VHT_CAPABILITIES = 191;
    public static final int EID_EXTENSION_PRESENT = 255;
    public static final int EID_EXT_HE_CAPABILITIES = 35;
    /**
     * Codes returned by determineWiFiMode and turned back into names by modeToString, which also
     * names codes 4 to 8 that have no constant here.
     */
    public static final int WIFI_STANDARD_11A = 1;
    public static final int WIFI_STANDARD_11B = 2;
    public static final int WIFI_STANDARD_11G = 3;

    // Formats used over and over
    static DecimalFormat mTwoFormat = new DecimalFormat("##0.00");
    /**
     * Three decimals, used in sanity-check messages and the ranging rate log; for example rounds
     * 250 ms apart log as 4.000 Hz.
     */
    static DecimalFormat mThreeFormat = new DecimalFormat("##0.000");

    /**
     * Static one-time guards. onCreate runs getByReflection and setupManagers only while these are
     * false, so a later service instance in the same process reuses the handles and managers found
     * by the first one.
     */
    public static boolean bReflectedFlag = false;
    public static boolean bManagersFlag = false;

    // For ranging throttling
    public static boolean bRangingBusy = false;
    /**
     * Default until onCreate replaces it with RangingRequest.getMaxPeers(). Both request builders
     * use it to cap how many responders go into one request.
     */
    public static int nMaxPeers = 10;

    // Used to weight ranging wait intervals
    public static boolean bUseRealTime = true;
    /**
     * Smoothed duration, in ms, of recent ranging rounds. Both ranging callbacks update it from
     * the time elapsed since startRangingTime.
     */
    public static long waitRangingTime = 0;
    /**
     * elapsedRealtime of the last successful startRanging call. A value of 0 means no ranging has
     * started yet, which skips the timing updates in the callbacks and the rate log in
     * doRangingRequest.
     */
    private static long startRangingTime = 0;

    /**
     * In milliseconds. A ranging round longer than this is logged as a long wait by both
     * callbacks.
     */
    static final int maxWaitTime = 600;
    /**
     * Counts down once per callback that may redraw the floor view. At zero the view is
     * invalidated and the count reloads from nUpdateTicks, so with nUpdateTicks at 1 every
     * callback redraws.
     */
    static int nUpdateCount = 0;
    static int nUpdateTicks = 1;

    // For keeping track of the scan results
    public static Responder[] savedResponders;
    /**
     * Responders of the request last built by setupRangingRequest, in the order they were added.
     * doRangingRequest copies this array to savedResponders once ranging has started.
     */
    public static Responder[] requestResponders;
    /**
     * Copy of savedResponders taken when a ranging callback arrives, to be paired with
     * mRangingResults. matchRespondersUsed is set to false each time a new copy is made.
     */
    public static Responder[] matchResponders;

    /**
     * Request cached for reuse by doRanging. It is rebuilt under the conditions tested in
     * doRanging, or set directly in dealWithScanResults.
     */
    public static RangingRequest rangingRequest = null;

    /**
     * Obtained once in setupManagers from the application context.
     */
    private static WifiManager mWifiManager = null;
    /**
     * Created in onCreate when the callback path is chosen. onDestroy must pass the same instance
     * to unregisterScanResultsCallback.
     */
    private static WifiManager.ScanResultsCallback mScanResultsCallback;
    private static WifiRttManager mWifiRttManager = null;

    /**
     * Notification state made in startMyForeground and reused by putupNotification. pendingIntent
     * is set only when MainActivity.bMainActivityFlag is true; otherwise it keeps its earlier
     * static value, which is null on a first start.
     */
    private static NotificationChannel notificationChannel = null;
    private static NotificationManager notificationManager = null;
    private static Notification.Builder notificationBuilder = null;
    private static PendingIntent pendingIntent = null;

    // For communication with MainActivity
    private Messenger messenger;

    // Latest position estimate
    public static double[] newpos = new double [] {0., 0., 0.};
    /**
     * Set to true each time onRangingResults stores a Bayesian estimate in newpos; nothing in this
     * class sets it back to false.
     */
    public static boolean newposted = false;

    // List of ranging results as returned in MyRangingResult callback
    public static List<RangingResult> mRangingResults = null;

    /**
     * Counts onRangingResults batches since the last periodic rebuild. When
     * MainActivity.mUpdateCount is nonzero and the count reaches it, a new ranging request is made
     * and the count resets to 0.
     */
    public static int nRangingCount = 0;

    // To avoid concurrent access from onRangingResults, onRangingFailure and MainActivity
    public static final Object monitor1 = new Object();

    public static final Object monitor2 = new Object();
    /**
     * monitor3 carries bRangingBusy between threads: resetRangingBusy clears the flag and notifies
     * under it, and dealWithScanResults waits on it. monitor1 is held in setupRangingRequest,
     * doRangingRequest and both callbacks. resetRangingBusy can be called while monitor1 is held,
     * so the lock order is monitor1 first, then monitor3.
     */
    public static final Object monitor3 = new Object();

    /**
     * Created once per service in onCreate and passed to every startRanging call.
     */
    public MyRangingResultCallback rangingCallback = null;

    /**
     * Returned by onBind. Its getService gives the running instance, so a client in the same
     * process can call this service's methods directly.
     */
    private final IBinder mBinder = new LocalBinder();
    MyBroadcastReceiver mBroadcastReceiver = null;

    /**
     * Reflected ScanResult.flags field, looked up once in getByReflection. forceRange reads and
     * writes the responder bit through it and does nothing when it is null.
     */
    private static Field fFlags = null;

    /**
     * Handles for ScanResult information elements, looked up only before Android R. On those
     * versions extractPreambleFromScanResult reads the elements through them.
     */
    private static Field fInformationElements = null;

    private static Field fInformationElementId = null;
    private static Field fInformationElementIdExt = null;
    private static Field fInformationElementBytes = null;

    /**
     * Reflected RangingRequest.Builder.addResponder, and cResponderConfig below, both looked up
     * only before Tiramisu. setupRangingRequest refuses to build a request there without them, and
     * addToRangeRequest calls them.
     */
    public static Method mAddResponder = null;

    /**
     * Measurement bandwidth, measurement channel frequency and RTT characteristics methods, looked
     * up by reflection on UpsideDownCake and later.
     */
    public static Method mGetMeasurementBandwidth = null;
    public static Method mGetMeasurementChannelFrequencyMHz = null;
    public static Method mGetRttCharacteristics = null;

    // Added in Sc
    public static Method mGetRttResponders = null;

    public static Constructor<?> cResponderConfig = null;

    /**
     * Incremented on each setupRangingRequest call. doRangingRequest copies it into savedCounter
     * together with the responder array, which ties the saved list to the request that built it.
     */
    public static long requestCounter = 0;

    /**
     * Handoff flags for the three responder arrays; false means a fresh array not yet taken by the
     * next stage. setupRangingRequest sets requestRespondersUsed to false and logs if the previous
     * array was never used. doRangingRequest sets it to true and clears savedRespondersUsed, and
     * each ranging callback clears matchRespondersUsed.
     */
    public static boolean requestRespondersUsed = true;

    public static long savedCounter = 0;
    public static boolean savedRespondersUsed = true;
    public static boolean matchRespondersUsed = true;

    /**
     * When true, setupRangingRequest and doRangingRequest dump the fixed, request and saved
     * responder lists.
     */
    public static boolean bDebugFlag = false;
    /**
     * forceSameFrequency is tested first, so forceSpreadFrequency has an effect only while
     * forceSameFrequency is false.
     */
    static boolean forceSameFrequency = false;
    static boolean forceSpreadFrequency = false;

    /**
     * The fixed per-band frequencies for forceSameFrequency, and the rotating next frequencies for
     * forceSpreadFrequency. Spread mode advances them after each use, and as statics they carry
     * over from one request to the next.
     */
    static int twoGhzFrequency = 2412;
    static int dfsGhzFrequency = 5260;
    static int fiveGhzFrequency = 5180;

    /**
     * The frequency last seen per band among the first nfreak responders of a request. Later
     * responders in the same band are ranged on these.
     */
    static int used24GHz = twoGhzFrequency;
    static int usedDFSGHz = dfsGhzFrequency;
    static int used5GHz = fiveGhzFrequency;

    /**
     * When true and a request built from Tiramisu on spans more than one run of frequencies, the
     * reflected responder list is sorted by frequency.
     */
    static boolean bResortRequestResponders = true;

    // If > 0, use a single frequency in successive nfreak measurements, then switch to another
    static int nfreak = 0;

    /**
     * When true, addToRangeRequest replaces every responder's frequency, channel width and
     * preamble with 5745 MHz, width code 2 and the VHT preamble.
     */
    public static boolean bExperimental = false;

    // Do some sanity checking on RTT measurements
    public static boolean bSanityCheckFlag = false;

    /**
     * Created on first use in makeNoisyToast, on the music stream at volume 100.
     */
    public static ToneGenerator toneGenerator = null;

    /**
     * endNoiseTime marks when the current tone ends, and endToastTime when the last toast and its
     * gap end. startToastTime only feeds the suppression log.
     */
    public static long endNoiseTime = 0;
    public static long endToastTime = 0;
    public static long startToastTime = 0;

    /**
     * When true, makeNoisyToast still plays tones but shows no toast.
     */
    public static boolean suppressNoisyToasts = false;

    /**
     * Set from checkSanity only while bSanityCheckFlag is true; otherwise it keeps its last value,
     * starting at false. onRangingResults pauses before clearing busy when it is true.
     */
    public static boolean bAllFailed = false;
    /**
     * True while a ranging callback is processing a result or failure.
     */
    public static boolean bOnRangingBusy = false;

    /**
     * Consecutive all-failed batches counted under the sanity check; it resets to 0 on a batch
     * with any success.
     */
    public static int mFailures = 0;

    // Number of successful and failed RTT measurements (from onRanging...)
    public static int nSucceeded = 10;
    /**
     * Both counters are written by the callbacks and read by the lost check in
     * setupRangingRequest, which also needs nFailed > 0. Because nFailed starts at 0, that check
     * cannot fire before the first callback. A failure callback or an empty result list sets 0
     * succeeded and 10 failed.
     */
    public static int nFailed = 0;

    /**
     * MAC address of the first successful result with a negative RSSI in the latest
     * onRangingResults batch.
     */
    public static MacAddress mBSSIDsuccess;

    public interface Callbacks {
        void updateClient(long data);
    }

    /**
     * Binder handed to clients in the same process; getService returns the running service
     * instance.
     */
    public class LocalBinder extends Binder {
        public FTMRTT_Service getService() {
            return FTMRTT_Service.this;
        }
    }

    /**
     * Startup runs in this order: permissions, managers, location checks, reflection, handler,
     * foreground notification, executor, ranging callback, scan registration. Every early return
     * quits the new thread before a handler is made from it, so no foreground notification is
     * shown and onStartCommand finds no handler. Toasts sent from here go through
     * MainActivity.postToast, because messenger is only set later in onStartCommand.
     */
    @Override
    public void onCreate() {

        if (MainActivity.DBG) Log.i("S: onCreate", "in S: onCreate" + sAttention);

        // Background thread for ServiceHandler. It is started here, but its looper is only taken
        // once all the checks below have passed.
        HandlerThread thread = new HandlerThread("ServiceStartArguments", Process.THREAD_PRIORITY_BACKGROUND);
        thread.start();

        if (MainActivity.DBG) Log.v("S: onCreate", "Started separate thread");

        // Permissions needed:
        // ACCESS_COARSE_LOCATION
        // ACCESS_FINE_LOCATION
        // ACCESS_WIFI_STATE
        // CHANGE_WIFI_STATE

        if (!checkPermissions()) {
            String message = "ERROR: Lacking required permissions";
            Log.e("S: onCreate", message);
            sendToast(message, Toast.LENGTH_LONG);
            thread.quitSafely();
            return;
        }

        // Get maxPeers from RangingRequest
        nMaxPeers = RangingRequest.getMaxPeers();

        // Set up scan results callback or broadcast receiver on SCAN_RESULTS_AVAILABLE_ACTION
        if (MainActivity.isAtLeastR() && MainActivity.bUseScanResultsCallback) {
            // The same two-flag test picks the path again at registration and in onDestroy, so the
            // object made here is the one that is registered and later unregistered.
            mScanResultsCallback = new MyScanResultsCallback();
        } else {
            mBroadcastReceiver = new MyBroadcastReceiver();
        }

        // Set up WifiManager and WifiRttManager

        if (!bManagersFlag) {
            setupManagers();
            bManagersFlag = true;
        }

        // Checked after setupManagers, which creates MainActivity.mLocationManager when it is
        // missing on the first run.
        if (MainActivity.mLocationManager == null) {
            String message = "ERROR: LocationManager not set up";
            Log.e("S: onCreate", message);
            sendToast(message, Toast.LENGTH_LONG);
            thread.quitSafely();
            return;
        }

        if (!MainActivity.mLocationManager.isLocationEnabled()) {
            String message = "ERROR: Location Service not enabled";
            Log.e("S: onCreate", message);
            sendToast(message, Toast.LENGTH_LONG);
            thread.quitSafely();
            return;
        }

        // Runs once per process and fills the handles that request building needs before Tiramisu
        // and that preamble parsing needs before R.
        if (!bReflectedFlag) {
            getByReflection(MainActivity.bVerboseLogFlag);
            bReflectedFlag = true;
        }

        Looper mServiceLooper = thread.getLooper();
        mServiceHandler = new ServiceHandler(mServiceLooper);

        if (MainActivity.DBG) Log.i("S: onCreate", "Starting service in foreground");
        // Only reached after every check has passed and the handler exists.
        startMyForeground();

        if (MainActivity.DBG) Log.i("S: onCreate", "MainActivity.bBackgroundFlag " + MainActivity.bBackgroundFlag);

        // A new executor for each service instance, since onDestroy shuts down the previous one.
        mExecutor = Executors.newSingleThreadExecutor();

        // Set up ranging callback

        rangingCallback = new MyRangingResultCallback();

        if (!bBroadcastReceiverRegistered) {
            // Register for ACTION_SCAN_RESULTS_AVAILABLE
            if (MainActivity.bUseScanResultsCallback && MainActivity.isAtLeastR()) {
                // On the main thread, as the receiver: dealWithScanResults may wait there for the
                // ranging callback, which comes on mExecutor
                mWifiManager.registerScanResultsCallback(getMainExecutor(), mScanResultsCallback);
                Log.e("S: onCreate", "registered ScanResultsCallback");
            } else {
                IntentFilter filter = new IntentFilter();
                filter.addAction(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
                registerReceiver(mBroadcastReceiver, filter);
                if (MainActivity.DBG) Log.i("S: onCreate", "registered SCAN_RESULTS_AVAILABLE_ACTION BroadcastReceiver");
            }
            bBroadcastReceiverRegistered = true;
        }

        if (MainActivity.DBG) Log.w("S: onCreate", "Exiting S: onCreate");
    }

    /**
     * Creates a high-importance channel, builds the starting notification, with a full-screen
     * intent to MainActivity when that activity flag is set, and promotes the service with
     * startForeground. The builder is kept in notificationBuilder so that putupNotification can
     * reuse it.
     */
    private void startMyForeground() {

        String TAG = "S: startMyForeground";
        String NOTIFICATION_CHANNEL_ID = "com.gardarel.ftmrtt";
        String channelName = "FTMRTT_Service";

        notificationChannel = new NotificationChannel(NOTIFICATION_CHANNEL_ID,
                channelName, NotificationManager.IMPORTANCE_HIGH);
        notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);

        notificationManager = (NotificationManager)
                getSystemService(Context.NOTIFICATION_SERVICE);

        // getSystemService can return null. This ends the start here, before
        // createNotificationChannel is called on null.
        if (notificationManager == null) throw new AssertionError();

        // Creating a channel whose id already exists does not add a second channel, so repeated
        // service starts reuse it.
        notificationManager.createNotificationChannel(notificationChannel);

        // Without the activity flag, pendingIntent keeps its earlier static value, which is null
        // on a first start.
        if (MainActivity.bMainActivityFlag) {
            Intent notificationIntent = new Intent(this, MainActivity.class);
            // FLAG_IMMUTABLE is required for PendingIntents on recent Android targets.
            pendingIntent = PendingIntent.getActivity(this,
                    0, notificationIntent,
                    PendingIntent.FLAG_IMMUTABLE);
        }

        notificationBuilder = new Notification.Builder(this,
                NOTIFICATION_CHANNEL_ID);

        Notification notification = notificationBuilder.setOngoing(true)
                .setCategory(Notification.CATEGORY_SERVICE)
                .setSmallIcon(R.drawable.asterisk)
                .setContentTitle("FTM RTT VA Service Starting")
                .setSubText(null)
                .setContentText(null)
                .setContentIntent(pendingIntent)
                .setFullScreenIntent(pendingIntent, true)
                .setAutoCancel(true)
                .setStyle(new Notification.BigTextStyle())
                .build();

        if (MainActivity.DBG) Log.i(TAG, "Calling startForeground with notification " + notification);
        startForeground(NOTIFICATION_ID, notification);
        if (MainActivity.DBG) Log.i(TAG, "Returned from startForeground");
    }

    /**
     * Takes the client's Messenger from the MESSENGER extra for sendToast, then posts one message
     * whose arg1 is startId to the handler thread, where handleMessage later calls stopSelf with
     * that id. START_NOT_STICKY means the system does not recreate a killed service without a new
     * start request.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        if (MainActivity.DBG) Log.i("S: onStartCommand", "in S: onStartCommand" + "startId " +
                startId + " flags " + flags);

        Bundle extras;

        // A null intent is only logged, and messenger keeps any value set by an earlier start.
        if (intent == null) {
            Log.e("S: onStartCommand", "Intent is null (restart after being killed?)");
        } else {
            extras = intent.getExtras();
            if (extras != null) {
                if (MainActivity.DBG) Log.w("S: onStartCommand", "intent.extras " + extras);
                // A missing MESSENGER key gives null, which makes sendToast fall back to
                // MainActivity.postToast.
                messenger = (Messenger) extras.get("MESSENGER");
                if (MainActivity.DBG) Log.w("S: onStartCommand", "received message handler from client ");
            } else {
                if (MainActivity.DBG) Log.w("S: onStartCommand", "No extras in StartCommand intent");
            }
        }

        // Null when onCreate returned early, or after onDestroy.
        if (mServiceHandler == null) {
            Log.e("S: onStartCommand", "ServiceHandler not initialized");
            return Service.START_NOT_STICKY;
        }

        Message msg = mServiceHandler.obtainMessage();
        String message = "FTM RTT service starting, msg: " + msg + " startId: " + startId;
        if (MainActivity.DBG) Log.w("S: onStartCommand", message);

        msg.arg1 = startId;

        mServiceHandler.sendMessage(msg);

        return Service.START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {

        if (MainActivity.DBG) Log.w("S: onBind", "in S: onBind" + " returning Ibinder");

        // Callback for binding clients (LocalBinder)
        return mBinder;
    }

    /**
     * Returning true asks the system to call onRebind rather than onBind when a client binds again
     * after all clients have unbound.
     */
    @Override
    public boolean onUnbind(Intent intent) {

        if (MainActivity.DBG) Log.w("S: onUnbind", "in S: onUnbind");

        return true;
    }

    @Override
    public void onRebind(Intent intent) {
        if (MainActivity.DBG) Log.w("S: onRebind", "in S: onRebind");
    }

    /**
     * Undoes onCreate: it unregisters scan delivery with the same flag test that chose how to
     * register, shuts down the ranging executor, ends the handler thread and cancels the
     * notification.
     */
    @Override
    public void onDestroy() {

        if (MainActivity.DBG) Log.i("S: onDestroy", "in S: onDestroy" + sAttention);

        if (bBroadcastReceiverRegistered) {

            // Unregister scan results callback (if used)
            if (MainActivity.bUseScanResultsCallback && MainActivity.isAtLeastR()) {
                mWifiManager.unregisterScanResultsCallback(mScanResultsCallback);
                Log.e("S: onDestroy", "onDestroy " + " unregisterScanResultsCallback");
            } else {
                unregisterReceiver(mBroadcastReceiver);
            }

            bBroadcastReceiverRegistered = false;
        }

        if (mExecutor != null) {
            // shutdown lets callbacks already queued on the executor finish but accepts no new
            // tasks.
            mExecutor.shutdown();
        }

        // The handler thread sleeps in handleMessage; it is woken to end, and the next onCreate
        // makes a new handler
        if (mServiceHandler != null) {
            mServiceHandler.getLooper().quitSafely();
            mServiceHandler.getLooper().getThread().interrupt();
            mServiceHandler = null;
        }

        if (notificationManager != null) notificationManager.cancel(NOTIFICATION_ID);

        serviceStatus = false;

        String message = "FTM RTT service stopped";
        Log.w("S: onDestroy", message);
    }

    private String makeLineScan(int nline, ScanResult scanResult) {

        // Get attributes of the ScanResult
        boolean is80211mc = scanResult.is80211mcResponder();
        // The information elements are parsed again for each line, which also logs the Wi-Fi mode
        // when DBG is on.
        int preamble = extractPreambleFromScanResult(scanResult);
        int level = scanResult.level;
        String SSID = "";

        // From Tiramisu the SSID comes from WifiSsid, and an SSID whose first byte is negative or
        // a control byte is logged with its raw bytes.
        if (MainActivity.isAtLeastTiramisu()) {
            WifiSsid wSSID = scanResult.getWifiSsid();
            if (wSSID != null) {
                SSID = wSSID.toString();
                byte[] bytes = wSSID.getBytes();
                int nbytes = bytes.length;
                if (nbytes > 0 && (bytes[0] < 0 || bytes[0] < 32)) {
                    Log.e("makeLineScan", "SSID " + SSID + " " + nbytes + " bytes " +
                            Arrays.toString(bytes));
                }
            }
            else if (MainActivity.isAtLeastTiramisu()) {
                SSID = "UNKNOWN_W_SSID";
            }
        } else {
            SSID = scanResult.SSID;
        }

        // Format the string to display in the notification
        return ((nline < 10) ? " " : "") + nline + " " +
                scanResult.BSSID + ((level > -100) ? " " : "") +
                level + " dBm " + scanResult.frequency +
                " " + Responder.decodeChannelWidth(scanResult.channelWidth) + " " +
                decodePreambleShort(preamble) +
                " " + (is80211mc ? "*" : ".") + " \"" +
                SSID + "\"\n";
    }

    /**
     * Formats one ranging result. The id is the MAC address for an access point or the peer handle
     * for an Aware peer, and stays empty if both or neither are set. Failures show the decoded
     * status; successes show RSSI, distance and standard deviation in metres with two decimals,
     * then successful over attempted measurement counts.
     */
    private String makeLineRange(int nline, RangingResult rangingResult) {

        // Get attributes of the result
        int status = rangingResult.getStatus();
        MacAddress macAddress = rangingResult.getMacAddress();
        PeerHandle peerHandle = rangingResult.getPeerHandle();
        String IDstr = "";
        if (macAddress != null && peerHandle == null) {
            IDstr = macAddress.toString();
        } else if (macAddress == null && peerHandle != null) {
            IDstr = peerHandle.toString();
        }

        String s = "";

        // Provide details on ranging failure, or just get the result parameters
        if (status != RangingResult.STATUS_SUCCESS) {
            return ((nline < 10) ? " " : s) + nline + " " + IDstr + " " +
                    decodeRangingResultStatus(status) + " \n";
        } else {
            // RSSI, distance and the counts are read only on success, since RangingResult throws
            // IllegalStateException for them on failed results. Distances of at least 0 and under
            // 10 m get a leading space; for example 4567 mm prints as 4.57 m.
            int rssi = rangingResult.getRssi();
            int distanceMm = rangingResult.getDistanceMm();
            int distanceStdDevMm = rangingResult.getDistanceStdDevMm();
            int succmeas = rangingResult.getNumSuccessfulMeasurements();
            int attmeas = rangingResult.getNumAttemptedMeasurements();

            // Format the notification
            return ((nline < 10) ? " " : s) + nline + " " + IDstr +
                    ((rssi > -100) ? " " : "") + rssi + " dBm " +
                    ((distanceMm < 10000 && distanceMm >= 0) ? " " : "") +
                    mTwoFormat.format(1.e-3 * distanceMm) + " m " +
                    ((distanceStdDevMm < 10000) ? " " : s) +
                    mTwoFormat.format(1.e-3 * distanceStdDevMm) + " s " +
                    succmeas + "/" + attmeas + " \n";
        }
    }

    /**
     * Returns the text after the last period, so android.net.wifi.SCAN_RESULTS becomes
     * SCAN_RESULTS. Null or empty input gives the word null, and a string with no period or ending
     * in one is returned whole.
     */
    static String shortenActionString(String action) {
        // Shorten the action string for notification
        String shortAction = "null";
        if (action == null) return shortAction;
        int len = action.length();
        if (len == 0) return shortAction;
        int nPeriod = action.lastIndexOf('.');
        // Checked here so that substring below always takes at least one character.
        if (nPeriod < 0 || nPeriod + 1 >= len) {
            return action;
        }
        try {
            shortAction = action.substring(nPeriod + 1);
        } catch (StringIndexOutOfBoundsException ex) {
            Log.e("S: shortenAction", "StringIndexOutOfBounds " + ex);
            return action;
        }
        return shortAction;
    }

    /**
     * Replaces the foreground notification with big text and a subject line, reusing the builder
     * from startMyForeground. It must run after startMyForeground, since notificationBuilder is
     * null until then. Calling startForeground again with the same id updates the notification
     * that is already shown.
     */
    private void putupNotification(String text, String subject) {

        // Format and put up a notification
        Notification.BigTextStyle bigNotification = new Notification.BigTextStyle().bigText(text);
        Notification notification = notificationBuilder.setContentTitle(null)
                .setSubText(subject)
                .setContentText(subject)
                .setContentIntent(pendingIntent)
                .setFullScreenIntent(pendingIntent, true)
                .setAutoCancel(true)
                .setColor(0xff00ff)
                .setStyle(bigNotification)
                .build();

        startForeground(NOTIFICATION_ID, notification);
    }

    /**
     * Sets the 802.11mc responder bit in the ScanResult's reflected flags field, then reads the
     * field back to confirm the bit stuck. It does nothing if the result already reports support,
     * if the bit is already set, or if the field was not found, and it logs any reflection
     * exception.
     */
    private void forceRange(ScanResult scanResult) {
        // Try to force a ScanResult to be an 802.11mc responder - highly experimental (and likely dangerous)
        if (scanResult.is80211mcResponder()) {
            if (MainActivity.DBG)Log.w("S: forceRange", "Already marked as a responder " + scanResult);
            return;
        }
        if (fFlags != null) {
            try {
                long flags = fFlags.getLong(scanResult);
                if ((flags & FLAG_80211mc_RESPONDER) != 0) {
                    if (MainActivity.DBG) Log.w("S: forceRange", "Already marked as a responder " + scanResult);
                } else {
                    fFlags.set(scanResult, flags | FLAG_80211mc_RESPONDER);
                    flags = fFlags.getLong(scanResult);
                    if ((flags & FLAG_80211mc_RESPONDER) == 0){
                        Log.e("S: forceRange", "Failed to set ScanResult 802.11mc flag " + flags);
                    }
                }
            } catch (Exception ex) {
                Log.e("S: forceRange", "Failed to set ScanResult 802.11mc flag " + ex);
            }
        } else {
            Log.w("S: forceRange", "Can't access flags in ScanResult to 80211mc flag bit");
        }
    }

    /**
     * Decides whether a responder may go into a request. It must first pass
     * MainActivity.isCounted. After that, any one of these admits it: responder adjustment off,
     * Wi-Fi scans off, or range probes on. Otherwise it must be verified, and it then passes if
     * scanning stopped with all verified within nMaxPeers, if its RSSI is above MIN_RSSI, if
     * distance-RSSI sorting is on, or if it has been seen at least once.
     */
    public static boolean filterAP(Responder responder) {
        // Return true if responder is valid
        if (responder == null) return false;
        if (!MainActivity.isCounted(responder, MainActivity.bForce80211mcFlag)) {
            return false;
        }
        if (!MainActivity.bAdjustRespondersFlag) return true;
        if (!MainActivity.bUseWifiScans) return true;
        if (MainActivity.bUseRangeProbes) return true;
        if (!responder.isVerified()) return false;
        if (MainActivity.bStopScanning && MainActivity.bAllVerified && MainActivity.mVerified[0] <= nMaxPeers) {
            return true;
        }
        // MIN_RSSI (-120 dBm) is the floor that failed measurements lower the RSSI to, so a
        // responder stuck there only passes through the later checks.
        if (responder.getRSSI() > Responder.MIN_RSSI) return true;
        if (MainActivity.bResortOnDistanceRssiFlag) return true;
        if (responder.getLastSeen() != 0) return true;
        return false;
    }


    /**
     * Packs six colon-separated hex octets into the low 48 bits of a long, first octet highest, so
     * 01:02:03:04:05:06 gives 0x010203040506. Null input, a count other than six or an octet
     * outside 0 to 255 returns 0.
     */
    static long longAddrFromStringAddr(String BSSID) {
    // return long corresponding to string BSSID
        if (BSSID == null) return 0;
        long longAddr = 0;
        String[] octets = BSSID.split(":");
        if (octets.length != 6) {
            Log.e("S: longAddrFromStringAddr", "Not a valid MAC address " + BSSID);
            return 0;
        }
        int x;
        // valueOf accepts a sign, so -1 would parse; the range check rejects it, as it rejects
        // 100, which is 256.
        for (String t : octets) {
            x = Integer.valueOf(t, 16);
            if (x < 0 || x > 0xff) {
                Log.e("S: longAddrFromStringAddr", "Not a valid MAC address " + BSSID +
                        " (x=" + x + ")");
                return 0;
            }
            // Shift then add builds the value big-endian; after six octets, 48 bits are filled.
            longAddr = (longAddr << 8) + x;
        }
        return longAddr;
    }
    /**
     * Inverse of longAddrFromStringAddr. It takes bits 47 down to 0 eight at a time, first octet
     * from bits 47 to 40, and prints each as two lowercase hex digits. Higher bits are ignored, so
     * 0x010203040506 prints as 01:02:03:04:05:06.
     */
    static String stringAddrFromLongAddr(long longAddr) {
        // Return string that corresponds to the MAC address long used inside the Responder class
        return String.format("%02x:%02x:%02x:%02x:%02x:%02x",
                (longAddr >> 40) & 0xff,
                (longAddr >> 32) & 0xff,
                (longAddr >> 24) & 0xff,
                (longAddr >> 16) & 0xff,
                (longAddr >> 8) & 0xff,
                longAddr & 0xff);
    }

    /**
     * Counts the responders that MainActivity.isCounted accepts into three slots: [0] good,
     * meaning verified, seen and with RSSI not at MIN_RSSI; [1] bad, meaning any other counted
     * responder; [2] verified, which overlaps both. It sets MainActivity.bAllVerified to whether
     * bad is 0, so an empty or all-uncounted map reports all verified with zero good. A null map
     * returns zeros and leaves the flag alone.
     */
    public static int[] areAllVerified(Map<MacAddress, Responder> mapResponders) {
        // Are RTT data (distance, rssi, dwell time) available for all responders?
        // Returns good and bad counters

        int[] counters = new int[3];

        if (mapResponders == null) {
            Log.e("S: areAllVerified", "mapResponders is null?");
            return counters;
        }

        // A verified responder that was never seen (last seen 0), or that is stuck at MIN_RSSI,
        // counts both in [2] and as bad.
        mapResponders.forEach((BSSID, responder) -> {
            if (MainActivity.isCounted(responder, MainActivity.bForce80211mcFlag)) {
                if (responder.isVerified()) counters[2]++;
                if (!responder.isVerified()) {
                    counters[1]++;
                } else if (responder.getLastSeen() == 0) {
                    counters[1]++;
                } else if (responder.getRSSI() == Responder.MIN_RSSI) {
                    counters[1]++;
                } else counters[0]++;
            }
        });

        boolean bGood = false;
        int good = counters[0];
        int bad = counters[1];
        int verified = counters[2];

        if (bad > 0) {
            if (MainActivity.DBG) Log.v("S: areAllVerified", "Information on " + good +
                    " eligible APs available, but missing " + bad + " APs (" + verified + " verified)");
        }
        else {
            if (MainActivity.DBG) Log.e("S: areAllVerified", "Information on all " +
                (good + bad) + " eligible APs available " + " (" + verified + " verified)" +
                    sAttention);
            bGood = true;
        }

        MainActivity.bAllVerified = bGood;

        return counters;
    }
    /**
     * Logs one responder at error level: identity, verification, frequency, bandwidth, RSSI,
     * milliseconds since last seen relative to mTime (0 if never seen), distance, preamble name
     * and sidedness. The distance is truncated to whole centimetres before scaling, so 3.149 m
     * becomes 314 times 0.01.
     */
    public static void logResponder(Responder responder, long mTime, String TAG) {
        // Log the responder
        Log.e(TAG, responder.getBSSID() + " \"" + responder.getName() + "\" \"" +
                responder.getSSID() + "\"" +
                (responder.isVerified() ? " verified " : " not-verified ") +
                responder.getFrequency() + " MHz " +
                responder.getBandwidth() + " MHz " +
                responder.getRSSI() + " dBm " +
                (responder.getLastSeen() != 0 ? mTime - responder.getLastSeen() : 0) +
                " msec " + ((int)(100 * responder.getDistance())) * .01 + " m " +
                decodePreamble(responder.getPreamble()) + " " +
                (responder.isTwoSided() ? "two-sided" : "one-sided")
        );
    }

    /**
     * Orders the responder array, randomized when lost and otherwise sorted on the selected key.
     * It then walks the array and adds up to kmax responders that pass filterAP and are verified,
     * or unverified ones when range probes are on, to a new RangingRequest. It records them in
     * requestResponders, advances the range-probe frequency indices, and returns the built
     * request, or null when nothing was added or a precondition fails.
     */
    public static RangingRequest setupRangingRequest(Responder[] responders, String from) {
        // Build a RangingRequest using responders in the array
        // The system supports only MaxPeers destinations per request, so at most
        // MaxPeers responders are used.
        // This version relies on objects being verified

        if (responders == null) {
            Log.e("S: setupRangingRequest", "No responders (yet)? (called from " + from + ")");
            return null;
        }

        // Before adding an access point to the ranging request, make sure it passes filterAP

        if (MainActivity.bExitingFlag) {
            Log.e("S: setupRangingRequest", "S: setupRangingRequest - Not setting up " +
                    "because busy exiting");
            return null;
        }

        // Before Tiramisu a ResponderConfig can only be made through the reflected constructor, so
        // without it no request can be built.
        if (!MainActivity.isAtLeastTiramisu()) {
            if (cResponderConfig == null || mAddResponder == null) {
                Log.e("S: setupRangingRequest", "Not ready to make RangingRequests - " +
                        "need to reflect (called from " + from + ")");
                return null;

            }
        }

        if (MainActivity.DBG) Log.w("S: setupRangingRequest", "Entering setupRangingRequest");

        // Only a log. Building a request when scanning has stopped and all responders are verified
        // is flagged, but the build continues.
        if (MainActivity.bStopScanning && MainActivity.bAllVerified &&
                (MainActivity.mVerified[0] <= nMaxPeers || MainActivity.bResortOnDistanceRssiFlag)) {
            Log.e("S: setupRangingRequest", "Setting up RangingRequests, when " +
                    "mVerified[0] " + MainActivity.mVerified[0] + " " + "mVerified[1] " +
                    MainActivity.mVerified[1] + "?");
        }

        // Randomize the responder list when lost, otherwise sort it on the selected criteria

        long mTime = SystemClock.elapsedRealtime();

        if (MainActivity.bShowSynchronized)
            Log.e("S: setupRangingRequest", "Start of synchronized section (monitor1)");

        synchronized(monitor1) { // Responder lists shared!

            // Lost means the Bayesian grid is initialized, fewer than FloorPlan.nDim results
            // succeeded and at least one failed. After onRangingFailure (0 succeeded, 10 failed)
            // this holds whenever nDim is positive. When lost, a Wi-Fi scan may start and the
            // order is randomized instead of sorted.
            if (MainActivity.bBayesianInitialized && nSucceeded < FloorPlan.nDim && nFailed > 0) {
                if (MainActivity.bStartWiFiScansWhenLost && !MainActivity.bSuppressWifiScans) {
                    Log.e("S: setupRangingRequest", "Starting WiFi scan because " +
                            "(succ " + nSucceeded + " fail " + nFailed + " nDim " +
                            FloorPlan.nDim + ")");
                    MainActivity.startWiFiScan("I AM LOST");
                }
                Log.e("S: setupRangingRequest", "Randomizing responders because " +
                        "(succ " + nSucceeded + " fail " + nFailed + " nDim " +
                        FloorPlan.nDim + ")");
                Responder.randomizeResponders(responders);
            } else {
                // The sort flags are tried in this order and the first true one wins; with none
                // set, the order stays as it is. Each sort is passed Bayesian.EVCTpos.
                if (MainActivity.bResortOnLastSeenRssiFlag) {
                    Responder.sortOnLastSeenRssi(responders, Bayesian.EVCTpos);
                } else if (MainActivity.bResortOnRssiLastSeenFlag) {
                    Responder.sortOnRssiLastSeen(responders, Bayesian.EVCTpos);
                } else if (MainActivity.bResortOnDistanceRssiFlag) {
                    Responder.sortOnDistanceRssi(responders, Bayesian.EVCTpos);
                }
            }
            monitor1.notify();
        }

        if (MainActivity.bShowSynchronized)
            Log.e("S: setupRangingRequest", "End of synchronized section (monitor1)");

        if (MainActivity.bTraceFlag)
            Log.e("S: setupRangingRequest", "Entering S: setupRangingRequest " +
                    "(" + responders.length + " responders overall) from " + from);

        // Count valid responders
        int nResponders = responders.length;
        // Counting first lets kmax be fixed before the walk; the loop below runs filterAP on each
        // responder again anyway.
        int nValid = 0;
        for (Responder responder : responders) {
            if (responder == null) continue;
            if (filterAP(responder)) nValid++;
        }

        if (nValid == 0) {
            Log.e("S: setupRangingRequest", "No validated responders");
        } else if (nValid < nResponders && (MainActivity.mVerified[1] > 0 ||
                MainActivity.mVerified[0] > nMaxPeers)) {
            if (MainActivity.DBG) Log.i("S: setupRangingRequest",
                    nValid + " valid responders out of " + nResponders);
        }

        // kmax is the number of BSSIDs that will go into the RangingRequest
        int kmax = 0;

        // With nMaxPeers 10, 6 valid responders give kmax 6 and 14 give kmax 10. A kmax of 0 lets
        // the loop take one verified responder even if filterAP rejects it.
        if (nValid <= nMaxPeers) {
            kmax = nValid;
            if (nValid > 0) {
                if (MainActivity.DBG) Log.i("S: setupRangingRequest",
                        "One group of " + nValid + " responders");
            } else {
                if (MainActivity.DBG) Log.w("S: setupRangingRequest",
                        "One group containing a random responder (not in WiFi scan result)");
            }
        } else {
            if (MainActivity.DBG) Log.w("S: setupRangingRequest",
                    "Limiting " + nValid + " to " + nMaxPeers);
            kmax = nMaxPeers;
        }

        // Range probes always fill the request up to nMaxPeers, which admits unverified responders
        // on probe frequencies.
        if (MainActivity.bUseRangeProbes && kmax < nMaxPeers) {
            Log.e("S: setupRangingRequest", "bUseRangeProbes true - forcing nValid to " + nMaxPeers);
            kmax = nMaxPeers;
        }

        // CreateRangingRequests with kmax BSSIDs
        RangingRequest.Builder requestBuilder = new RangingRequest.Builder();
        // Burst size can be set from Android S. The shared MainActivity value is clamped in place
        // between its minimum and maximum, so the clamped value persists for later requests.
        if (MainActivity.isAtLeastSnowCone()) {
            if (MainActivity.nRttBurstSize < MainActivity.nMinRttBurstSize) {
                MainActivity.nRttBurstSize = MainActivity.nMinRttBurstSize;
            } else if (MainActivity.nRttBurstSize > MainActivity.nMaxRttBurstSize) {
                MainActivity.nRttBurstSize = MainActivity.nMaxRttBurstSize;
            }
            if (MainActivity.DBG)
                Log.e("S: setupRangingRequest", "Setting burst size to " +
                        MainActivity.nRttBurstSize);
            requestBuilder.setRttBurstSize(MainActivity.nRttBurstSize);
        }

        // knext is the stop count. requestResponders gets one slot when kmax is 0, matching the
        // single responder the loop then admits.
        int knext = kmax;
        if (kmax > 0) {
            requestResponders = new Responder[kmax];
        } else {
            requestResponders = new Responder[1];
        }

        requestCounter++;

        int nsum = 0;
        boolean bDone = false;

        int[] nUsed = null;
        // Per-band tally of probe responders, with four bands. After the loop it advances each
        // used band's frequency index once per request.
        if (MainActivity.bUseRangeProbes) nUsed = new int[4];

        int i = 0;
        while (i < responders.length) {

            Responder responder = responders[i++];

            // A null entry ends the walk, so responders after it are never considered.
            if (responder == null) {
                Log.e("S: setupRangingRequest", "Responder " + (i - 1) + " is null?");
                break;
            }

            // Already filtered out non-responders, but check again:

            if (!filterAP(responder)) {
                // With kmax 0, the first responder that filterAP rejects is still kept if it is
                // verified; knext 0 then stops the loop after that one.
                if (kmax> 0) continue;
                Log.e("S: setupRangingRequest", "Allowing one unfiltered AP " + responder);
            }

            // Only fixed responder list will use verification
            if (!responder.isVerified()) {

                if (!MainActivity.bUseRangeProbes) {
                    Log.e("S: setupRangingRequest", "ERROR: Hit an unverified AP " +
                            responder.getBSSID());
                    continue;
                }
                // Give the unverified responder a frequency from its band's list,
                // used for range probes, channel by channel round-robin

                int band = responder.getBand();
                // A negative band has no probe frequency list; the responder is logged and keeps
                // its current frequency.
                if (band >= 0) {
                    int indx = Responder.freqIndex[band];
                    int frequency = Responder.frequencies[band][indx];
                    if (frequency == 0) {
                        Log.e("S: setupRangingRequest",
                                "ERROR: band " + band + " index " + indx +
                                        " length " + Responder.frequencies[band].length +
                                        " frequency " + frequency);
                    }
                    // The table value is set even when it is 0, after that case has been logged.
                    responder.setFrequency(frequency);

                    int channelWidth = responder.getChannelWidth();
                    if (MainActivity.DBG)
                        Log.w("S: setupRangingRequest", "Trying: " + responder.getBSSID() +
                            " with " + frequency + " MHz (" + Responder.decodeChannelWidth(channelWidth) +
                            " MHz)");

                    // centerFreq0 is derived for any non-negative width code, and centerFreq1 only
                    // for width codes 4 and above.
                    if (channelWidth >= 0) {
                        responder.setCenterFreq0(Responder.centerFrequency0(frequency, channelWidth));
                    }
                    if (channelWidth >= 4) {
                        responder.setCenterFreq1(Responder.centerFrequency1(frequency, channelWidth));
                    }

                    if (nUsed != null) {
                        nUsed[band]++;
                    } else {
                        Log.e("S: setupRangingRequest", "ERROR: nUsed is null");
                    }
                } else {
                    Log.e("S: setupRangingRequest", "ERROR: Bad band " + band +
                            " " + responder.getBSSID());
                }
            }

            // A negative preamble means unknown. The guess from standard, frequency and width is
            // stored back in the responder, so later requests reuse it.
            int preamble = responder.getPreamble();
            if (preamble < 0) {
                preamble = Responder.guessPreamble(responder.getWifiStandard(), responder.getFrequency(),
                        responder.getChannelWidth());
                responder.setPreamble(preamble);
            }

            // Read before the force steps, so the nfreak band tests and the restore below use the
            // frequency the responder had on entry.
            int frequency = responder.getFrequency();

            if (forceSameFrequency) {
                // Force responders to a common frequency per band
                if (Responder.is24GHz(frequency)) {
                    responder.setFrequency(twoGhzFrequency);
                } else if (Responder.is5GHzDFS(frequency)) {
                    responder.setFrequency(dfsGhzFrequency);
                } else if (Responder.is5GHz(frequency)) {
                    responder.setFrequency(fiveGhzFrequency);
                }
                Log.w("S: setupRangingRequest", "ForceSame: " + responder.getBSSID() +
                        " " + responder.getFrequency() + " MHz");

            } else if (forceSpreadFrequency) {
                // Spread responders over different frequencies in each band
                if (Responder.is24GHz(frequency)) {
                    // Rotates through 2412, 2417 and on to 2462 MHz in 5 MHz steps, then back to
                    // 2412, so eleven successive 2.4 GHz responders get eleven different
                    // frequencies.
                    responder.setFrequency(twoGhzFrequency);
                    if (twoGhzFrequency == 2462) {
                        twoGhzFrequency = 2412;
                    } else {
                        twoGhzFrequency += 5;
                    }
                } else if (Responder.is5GHzDFS(frequency)) {
                    // DFS rotation: 5260 up to 5320 in 20 MHz steps, a jump to 5500, up to 5720,
                    // then back to 5260.
                    responder.setFrequency(dfsGhzFrequency);
                    if (dfsGhzFrequency == 5320) {
                        dfsGhzFrequency = 5500;
                    } else if (dfsGhzFrequency == 5720) {
                        dfsGhzFrequency = 5260;
                    } else {
                        dfsGhzFrequency += 20;
                    }
                } else if (Responder.is5GHz(frequency)) {
                    // Non-DFS 5 GHz rotation: 5180 up to 5240 in 20 MHz steps, a jump to 5745, up
                    // to 5825, then back to 5180.
                    responder.setFrequency(fiveGhzFrequency);
                    if (fiveGhzFrequency == 5240) {
                        fiveGhzFrequency = 5745;
                    } else if (fiveGhzFrequency == 5825) {
                        fiveGhzFrequency = 5180;
                    } else {
                        fiveGhzFrequency += 20;
                    }
                }
                Log.w("S: setupRangingRequest", "ForceSpread: " + responder.getBSSID() +
                        " " + responder.getFrequency() + " Mhz");
            }

            // With nfreak 3, the first three responders added record their band's frequency, and
            // every later responder in the same band is ranged on the frequency last recorded for
            // it.
            if (nfreak > 0) {
                if (nsum >= nfreak) {
                    if (Responder.is24GHz(frequency)) {
                        responder.setFrequency(used24GHz);
                    } else if (Responder.is5GHzDFS(frequency)) {
                        responder.setFrequency(usedDFSGHz);
                    } else if (Responder.is5GHz(frequency)) {
                        responder.setFrequency(used5GHz);
                    }
                } else {
                    if (Responder.is24GHz(frequency)) {
                        used24GHz = frequency;
                    } else if (Responder.is5GHzDFS(frequency)) {
                        usedDFSGHz = frequency;
                    } else if (Responder.is5GHz(frequency)) {
                        used5GHz = frequency;
                    }
                }
            }

            logResponder(responder, mTime, "S: setupRangingRequest");

            // The responder is added with the frequency it holds at this moment, so the temporary
            // nfreak substitution applies only to the request.
            addResponderToRangeRequest(requestBuilder, responder, MainActivity.bTwoSidedFlag );

            // After adding, the responder gets back the frequency read before the force steps.
            if (nfreak > 0) {
                if (nsum >= nfreak) {
                    responder.setFrequency(frequency);
                }
            }
            requestResponders[nsum] = responder;

            // Stops once knext responders have been added; bDone records that the cap, rather than
            // the end of the array or a null entry, ended the walk.
            if (++nsum >= knext) {
                bDone = true;
                break;
            }
        }

        if (!bDone && MainActivity.DBG)
            Log.w("S: setupRangingRequest", "Exiting the for loop with " +
                    " i " + i + " nResponders " + nResponders + " nsum " +
                    nsum + " knext " + knext + " nValid " + kmax);

        if (nsum != kmax && MainActivity.DBG)
            Log.w("S: setupRangingRequest", "NOTE: nsum " + nsum + " nValid " + kmax);

        // Each band used at least once advances its index by one, wrapping at the end of its
        // table. With bIgnoreDFSFlag it keeps advancing past DFS frequencies, so the next request
        // probes the following allowed channel.
        if (MainActivity.bUseRangeProbes && nUsed != null) {
            for (int band = 0; band <= 3; band++) {
                if (nUsed[band] > 0) {
                    Responder.freqIndex[band]++;
                    if (Responder.freqIndex[band]  >= Responder.frequencies[band].length) {
                        Responder.freqIndex[band] = 0;
                    }
                    int nextfreq = Responder.frequencies[band][Responder.freqIndex[band]];
                    if (MainActivity.bIgnoreDFSFlag) {
                        while (Responder.is5GHzDFS(nextfreq)) {
                            Responder.freqIndex[band]++;
                            if (Responder.freqIndex[band] >= Responder.frequencies[band].length) {
                                Responder.freqIndex[band] = 0;
                            }
                            nextfreq = Responder.frequencies[band][Responder.freqIndex[band]];
                        }
                    }
                    if (MainActivity.DBG)
                        Log.w("S: setupRangingRequest", "Band" + band + " next frequency " +
                            nextfreq + " (index " + Responder.freqIndex[band] + ")");
                    nUsed[band] = 0;
                }
            }
        }

        // Return fixed RangingRequest
        RangingRequest rmcRangingRequest = null;
        if (nsum > 0) {
            rmcRangingRequest = requestBuilder.build();
            if (MainActivity.DBG)
                Log.w("S: setupRangingRequest", "Built RangingRequest for " + nsum + " APs");
        } else {
            Log.e("S: setupRangingRequest", "No fixed ranging request ");
        }

        // Inspects the built request's responder list through the reflected getter. The local list
        // declared below shadows the static requestResponders, which is not changed here.
        if (rmcRangingRequest != null && MainActivity.isAtLeastTiramisu()) {
            if (mGetRttResponders != null) {
                int burst = rmcRangingRequest.getRttBurstSize();
                if (MainActivity.DBG) Log.i("S: setupRangingRequest", "burst size " + burst);
                try {
                    Object obj = mGetRttResponders.invoke(rmcRangingRequest);
                    if (obj != null) {
                        ArrayList<ResponderConfig> requestResponders =
                                (ArrayList<ResponderConfig>) obj;

                        if (MainActivity.bTraceFlag) {
                            Log.e("S: setupRangingRequest", "requestResponders (before sorting):");
                        }
                        // nfreq counts runs of equal frequencies in list order, not distinct
                        // values. 5180, 2412, 5180 gives 3 runs; sorted to 2412, 5180, 5180 it
                        // gives 2, which then equals the number of distinct frequencies.
                        int nfreq = 0;
                        int frequency = 0;
                        for (ResponderConfig responderConfig1 : requestResponders) {
                            if (MainActivity.bTraceFlag) Log.w("S: setupRangingRequest",
                                    responderConfig1.toString());
                            if (responderConfig1.getFrequencyMhz() != frequency) {
                                nfreq++;
                                frequency = responderConfig1.getFrequencyMhz();
                            }
                        }

                        if (bResortRequestResponders && nfreq > 1) {
                            requestResponders.sort(Comparator.comparingInt(
                                    responderConfig -> responderConfig.getFrequencyMhz()));
                            if (MainActivity.bTraceFlag) {
                                Log.e("S: setupRangingRequest", "requestResponders (after sorting):");
                            }
                            nfreq = 0;
                            frequency = 0;
                            for (ResponderConfig responderConfig2 : requestResponders) {
                                if (MainActivity.bTraceFlag) Log.w("S: setupRangingRequest",
                                        responderConfig2.toString());
                                if (responderConfig2.getFrequencyMhz() != frequency) {
                                    nfreq++;
                                    frequency = responderConfig2.getFrequencyMhz();
                                }
                            }
                            if (MainActivity.DBG) Log.e("S: setupRangingRequest", nfreq +
                                    " distinct frequencies");
                        }
                    }
                } catch (IllegalAccessException illegalAccessException) {
                    Log.e("S: setupRangingRequest", "IllegalAccessException ");
                } catch (InvocationTargetException invocationTargetException) {
                    Log.e("S: setupRangingRequest", "InvocationTargetException ");
                }
            }
        }

        if (MainActivity.bTraceFlag) {
            Log.e("S: setupRangingRequest", "Exiting S: setupRangingRequest rangingRequests " +
                    "for " + nsum + " fixed responders) (called from " + from + ")");
        }

        // Retain a copy of the responders list in requestResponders[]
        if (MainActivity.DBG) Log.e("S: setupRangingRequest", "Setting requestResponders to list " +
                "of responders used in rangingRequest (request number " + requestCounter + ")");
        // Logs whether doRangingRequest took up the previous request's responders before they are
        // replaced.
        if (requestRespondersUsed) {
            if (MainActivity.bTraceFlag) {
                Log.w("S: setupRangingRequest", "Setting requestResponders, length " + nsum +
                        " (and setting requestRespondersUsed to false)");
            }
        } else {
            Log.e("S: setupRangingRequest", "Setting requestResponder, length " + nsum +
                    " - but old version not used yet?");
        }

        requestRespondersUsed = false;
        if (bDebugFlag) {
            Log.e("S: setupRangingRequest", "Fixed responder list:");
            Responder.showRespondersShort(MainActivity.fixedResponders, "setupRangingRequest - fixed");
            Log.e("S: setupRangingRequest", "Request responder list:");
            Responder.showRespondersShort(requestResponders, "setupRangingRequest - saved");
        }

        // Marks the responder changes as consumed, so doRanging in new-request mode does not
        // rebuild until something sets the flag again, such as a range-probe verification.
        MainActivity.bRespondersChanged = false;

        return rmcRangingRequest;
    }

    /**
     * Adds one responder with explicit parameters: from Tiramisu through the public
     * ResponderConfig.Builder, earlier through the reflected eight-argument constructor and
     * addResponder. A failure on the reflective path is logged and that responder is skipped, with
     * the builder left as it was.
     */
    public static void addToRangeRequest(RangingRequest.Builder requestBuilder,
                                         MacAddress macAddress, int responderType,
                                         boolean bTwoSided, int chanwidth, int frequency,
                                         int centerFreq0, int centerFreq1, int preamble) {
        // Add destination to ranging request - from any selected list of parameters

        if (bExperimental) {
            frequency = 5745;
            chanwidth = 2;      // 80 MHz
            preamble = ScanResult.PREAMBLE_VHT;
        }

        // On the builder path responderType is not used; 802.11mc support comes from bTwoSided.
        if (MainActivity.isAtLeastTiramisu()) {
            // Use ResponderConfig builder instead of reflection
            ResponderConfig.Builder builder = new ResponderConfig.Builder();
            builder.set80211mcSupported(bTwoSided);
            builder.setCenterFreq0Mhz(centerFreq0);
            builder.setCenterFreq1Mhz(centerFreq1);
            builder.setChannelWidth(chanwidth);
            builder.setFrequencyMhz(frequency);
            builder.setMacAddress(macAddress);
            builder.setPreamble(preamble);
            ResponderConfig responderconfig = builder.build();
            requestBuilder.addResponder(responderconfig);

        } else {

            Object object;

            // Only logs. A null handle makes the call that uses it throw, and that call's catch
            // logs the exception.
            if (cResponderConfig == null || mAddResponder == null) {
                Log.e("S: addToRangeRequest", "cResponderConfig or mAddResponder are " +
                        "null");
            }
            try {
                object = cResponderConfig.newInstance(macAddress, responderType, bTwoSided, chanwidth,
                        frequency, centerFreq0, centerFreq1, preamble);
            } catch (Exception ex) {
                Log.e("S: addToRangeRequest", "ResponderConfig instantiation failure " + ex);
                return;
            }
            try {
                mAddResponder.invoke(requestBuilder, new Object[]{object});
            } catch (Exception e) {
                Log.e("S: addToRangeRequest", "addResponder failure " + object);
            }
        }
    }

    /**
     * Unpacks a Responder into addToRangeRequest. An unknown, negative preamble is guessed for
     * this call only and is not stored in the responder, unlike in setupRangingRequest.
     */
    public static void addResponderToRangeRequest(RangingRequest.Builder requestBuilder,
                                                  Responder responder, boolean bTwoSidedFlag) {
        // Add one responder to request
        int preamble = responder.getPreamble();
        if (preamble < 0) {
            preamble = Responder.guessPreamble(responder.getWifiStandard(), responder.getFrequency(),
                    responder.getChannelWidth());
            Log.e("addResponderToRange", "Guessing preamble " + preamble);
        }
        addToRangeRequest(requestBuilder, responder.getMacAddress(), responder.getResponderType(),
                bTwoSidedFlag, responder.getChannelWidth(), responder.getFrequency(),
                responder.getCenterFreq0(), responder.getCenterFreq1(), preamble);
    }

    /**
     * Unpacks a ScanResult into addToRangeRequest with responder type 0 and a preamble parsed from
     * its information elements. MacAddress.fromString throws if the BSSID text is not a valid MAC
     * address.
     */
    public static void addScanResultToRangeRequest(RangingRequest.Builder requestBuilder,
                                            ScanResult scanResult, boolean bTwoSidedFlag) {
        // Add one ScanResult to request
        addToRangeRequest(requestBuilder, MacAddress.fromString(scanResult.BSSID),
                0, bTwoSidedFlag, scanResult.channelWidth, scanResult.frequency,
                scanResult.centerFreq0, scanResult.centerFreq1,
                extractPreambleFromScanResult(scanResult));
    }

    /**
     * Builds a request straight from scan results in list order, taking the first kmax entries
     * that MainActivity.isCounted accepts, where kmax is the accepted count capped at nMaxPeers.
     * When two-sided ranging and 802.11mc forcing are both on, results that do not advertise
     * support are marked through forceRange first. Returns null if nothing was added.
     */
    public RangingRequest setupRangingRequestWiFi(List<ScanResult> scanResults,
                                                  String from) {

        // Build a RangingRequest using responders from the WiFi scan result
        // At most MaxPeers destinations are supported by the device, per request

        if (scanResults == null) {
            Log.e("S: setupRangingRequestWiFi", "No scan results?");
            return null;
        }

        if (MainActivity.bTraceFlag) {
            Log.e("S: setupRangingRequestWiFi", "Entering S: setupRangingRequestWiFi from " + from);
        }

        int nResults = scanResults.size();

        if (MainActivity.DBG) Log.i("S: setupRangingRequestWiFi", nResults + " wifi scan results");

        // Count valid responders
        int nValid = 0;
        for (ScanResult scanResult : scanResults) {
            if (MainActivity.isCounted(scanResult, MainActivity.bForce80211mcFlag)) {
                nValid++;
            }
        }

        if (nValid == 0) {
            Log.e("S: setupRangingRequestWiFi", "No validated responders");
        } else if (nValid < nResults && MainActivity.DBG) {
            Log.i("S: setupRangingRequestWiFi",
                    "Only " + nValid + " valid responders out of " + nResults);
        }

        // kmax is the number of BSSIDs that will go into the RangingRequest
        int kmax = 0;

        if (nValid <= nMaxPeers) {
            if (MainActivity.DBG) Log.w("S: setupRangingRequestWiFi",
                    "One group of " + nValid + " responders");
            kmax = nValid;
        } else {
            if (MainActivity.DBG) Log.w("S: setupRangingRequestWiFi",
                    "Limiting " + nValid + " to " + nMaxPeers);
            kmax = nMaxPeers;
        }

        int nsum = 0;

        int i = 0;

        RangingRequest.Builder requestBuilder = new RangingRequest.Builder();

        if (MainActivity.isAtLeastSnowCone()) {
            Log.e("S: setupRangingRequestWiFi", "Setting burst size to " +
                    MainActivity.nRttBurstSize);
            requestBuilder.setRttBurstSize(MainActivity.nRttBurstSize);
        }

        int knext = kmax;

        if (MainActivity.DBG) Log.w("S: setupRangingRequestWiFi", "Processing APs starting from " +
                i);

        // Same stop rules as in setupRangingRequest: a null entry ends the walk, and the loop ends
        // once knext results have been added.
        while (i < nResults) {

            ScanResult scanResult = scanResults.get(i++);

            if (scanResult == null) {
                Log.e("S: setupRangingRequestWiFi", "Scan result " + (i - 1) + " is null?");
                break;
            }

            if (!MainActivity.isCounted(scanResult, MainActivity.bForce80211mcFlag)) {
                continue;
            }

            // Force responder attribute if need be
            if (MainActivity.bTwoSidedFlag && !scanResult.is80211mcResponder() && MainActivity.bForce80211mcFlag) {
                forceRange(scanResult);
            }

            if (MainActivity.DBG) Log.w("S: setupRangingRequestWiFi", (i - 1) + " " + scanResult);

            addScanResultToRangeRequest(requestBuilder, scanResult, MainActivity.bTwoSidedFlag);

            if (++nsum >= knext) {
                break;
            }
        }

        RangingRequest rmcRangingRequest;
        if (nsum > 0) {
            if (MainActivity.DBG) Log.w("S: setupRangingRequestWiFi", "Built RangingRequest" +
                    " for " + nsum + " APs");
            rmcRangingRequest = requestBuilder.build();
            if (MainActivity.DBG) Log.w("S: setupRangingRequestWiFi", rmcRangingRequest.toString());
        } else {
            rmcRangingRequest = null;
            Log.e("S: setupRangingRequestWiFi", "No ranging request");
        }

        if (MainActivity.DBG) Log.i("S: setupRangingRequestWiFi",
                "Built " + " rangingRequest" + " for " + nsum + " responders (called from " +
                from + ")");

        MainActivity.bRespondersChanged = false;

        return rmcRangingRequest;
    }

    /**
     * bRangingBusy is cleared under monitor3 before notifyAll, so a waiter in dealWithScanResults
     * either sees it false before waiting or wakes and leaves its loop.
     */
    public void resetRangingBusy() {
        synchronized (monitor3) {
            bRangingBusy = false;
            monitor3.notifyAll();
        }
    }

    /**
     * Starts one ranging round under monitor1 after the RTT status and permission checks. Once
     * started, it marks ranging busy, copies requestResponders with its request number into
     * savedResponders, flips the handoff flags, logs the round rate and calls
     * Responder.retireResponders on the shared map. A failed check or a SecurityException returns
     * without setting bRangingBusy.
     */
    public void doRangingRequest(RangingRequest rangingRequest, String from) {
        // Start ranging
        if (rangingRequest == null) {
            Log.e("S: doRangingRequest", "ERROR: rangingrequest[] null - can't do ranging");
            return;
        }

        if (MainActivity.bShowSynchronized) Log.d("S: doRangingRequest", "start of synchronized " +
                "section (monitor1)");

        synchronized(monitor1) {

            // A busy flag still set here means nothing cleared it since the last start. It is
            // cleared and the waiters are woken before starting again.
            if (bRangingBusy) {
                Log.e("S: doRangingRequest", "ERROR: entering S: doRangingRequest" + "...from " +
                        from + " with bRangingBusy true?");
                resetRangingBusy();
            } else {
                if (MainActivity.bTraceFlag)
                    Log.e("S: doRangingRequest", "Entering S: doRangingRequest from " + from);
            }

            if (!checkWifiRttStatus("S: doRangingRequest")) {
                Log.e("S: doRangingRequest", "WiFiRttStatus is not good");
                return;
            }

            // Need to have a valid rangingRequest (non-null), WifiRttManager, RangingCallback
            // and executor here
            if (MainActivity.isAtLeastTiramisu() && ActivityCompat.checkSelfPermission(this,
                    android.Manifest.permission.NEARBY_WIFI_DEVICES) != PackageManager.PERMISSION_GRANTED) {
                Log.e("S: doRangingRequest", "Missing NEARBY_WIFI_DEVICES permission");
                return;
            }

            if (ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                Log.e("S: doRangingRequest", "Missing ACCESS_FINE_LOCATION permission");
                return;
            }

            // Background ranging and a busy Wi-Fi scan only log warnings; ranging still starts.
            if (MainActivity.bBackgroundFlag) {
                Log.e("S: doRangingRequest", "Trying to start ranging while in " + "background?");
            }

            if (MainActivity.bWifiScanBusy) {
                Log.e("S: doRangingRequest", "WARNING: starting RTT ranging while bWifiScanBusy is true");
            }

            // The previous start time gives the interval between rounds; rounds 250 ms apart log
            // 4.000 Hz.
            long oldRangingTime = startRangingTime;
            try {
                // Returns at once; the outcome arrives later on mExecutor through rangingCallback.
                mWifiRttManager.startRanging(rangingRequest, mExecutor, rangingCallback);
                Log.e("S: doRangingRequest", "Called startRanging()");
            } catch (SecurityException securityException) {
                Log.e("S: doRangingRequest", "startRanging() security exception " + securityException);
                Log.e("S: doRangingRequest", "Exiting S: doRangingRequest" + "...(called from " + from + ")");
                return;
            }

            MainActivity.bRttRangingBusy = true;

            startRangingTime = SystemClock.elapsedRealtime();
            if (MainActivity.bTraceFlag) Log.e("S: doRangingRequest",
                    "Setting savedResponders to copy of requestResponders - length: " +
                    (requestResponders != null ? requestResponders.length : 0) +
                    " count: " + requestCounter);
            if (requestResponders != null) {
                // A copy of the array, whose Responder objects are shared, so setupRangingRequest
                // can replace requestResponders for the next round while this round's list waits
                // in savedResponders for its callback.
                savedResponders = Arrays.copyOf(requestResponders, requestResponders.length);
                savedCounter = requestCounter;
            }

            if (MainActivity.bTraceFlag) Log.w("S: doRangingRequest",
                    "Setting requestRespondersUsed to true");
            requestRespondersUsed = true;

            if (MainActivity.bTraceFlag) Log.w("S: doRangingRequest",
                    "Setting savedRespondersUsed to false");
            savedRespondersUsed = false;

            if (bDebugFlag) {
                Log.e("S: doRangingRequest", "Request responder list:");
                Responder.showRespondersShort(requestResponders, "doRangingRequest - request");
                Log.e("S: doRangingRequest", "Saved responder list:");
                Responder.showRespondersShort(savedResponders, "doRangingRequest - saved");
            }

            // Set last, only after the start succeeded. dealWithScanResults waits on it through
            // monitor3 until a callback or an exit path calls resetRangingBusy.
            bRangingBusy = true;

            if (oldRangingTime != 0) {
                long deltaT = startRangingTime - oldRangingTime;
                double Hz = 0.;
                if (deltaT != 0) Hz = (1000. / deltaT);
                if (MainActivity.DBG) Log.w("S: doRangingRequest","Started ranging - deltaT "
                        + deltaT + " msec (" + mThreeFormat.format(Hz) + " Hz)");
            } else {
                if (MainActivity.DBG) Log.w("S: doRangingRequest", "Started ranging (first time)");
            }

            Responder.retireResponders(MainActivity.mapResponders);
        }

        if (MainActivity.bShowSynchronized)
            Log.d("S: doRangingRequest", "end of synchronized section (monitor1)");

        if (MainActivity.bTraceFlag)
            Log.e("S: doRangingRequest", "Exiting S: doRangingRequest" + "...(called from " + from + ")");
    }

    /**
     * Uses the cached rangingRequest. With fixed responders it rebuilds it from
     * MainActivity.fixedResponders when no request exists yet, or when new-request mode is on and
     * either the responders changed or Wi-Fi scan mode is off. If the request is still null, this
     * method reposts itself on MainActivity.mHandler after 1000 ms and keeps doing so while no
     * request can be built.
     */
    public void doRanging(String from) {
        // Make ranging request and kick off ranging
        if (MainActivity.bUseFixedResponders && (MainActivity.bNewRequestWhenRanging && (MainActivity.bRespondersChanged ||
                !MainActivity.bWiFiScanFlag) || rangingRequest == null)) {
            if (MainActivity.bTraceFlag) Log.e("S: doRanging", "setupRanging()  doRanging called from " + from);
            rangingRequest = setupRangingRequest(MainActivity.fixedResponders, "S: doRanging");
        }

        if (rangingRequest != null) {
            doRangingRequest(rangingRequest, from);
        } else {
            Log.e("S: doRanging", "doRanging - rangingRequest is null (called from " + from + ")");
            Runnable rangingrunnable = () -> {
                doRanging("doRanging");
            };
            MainActivity.mHandler.postDelayed(rangingrunnable, 1000);
        }
    }

    /**
     * Returns false at the first failing precondition for Wi-Fi scanning: the nearby-devices
     * permission from Tiramisu, fine location, scan throttling, airplane mode, then a missing
     * WifiManager. Each failure is logged under the caller's tag.
     */
    public boolean checkWifiStatus(String TAG) {
        // Check WiFiStatus
        if (MainActivity.isAtLeastTiramisu() && checkSelfPermission(
                android.Manifest.permission.NEARBY_WIFI_DEVICES) != PackageManager.PERMISSION_GRANTED) {
            Log.e(TAG, "ERROR: Missing NEARBY_WIFI_DEVICES permission");
            return false;
        }

        if (checkSelfPermission(android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            Log.e(TAG, "ERROR: Missing ACCESS_FINE_LOCATION permission");
            return false;
        }

        if (MainActivity.isScanThrottled(this)) {
            Log.e(TAG, "ERROR: Wi-Fi scans throttled");
            return false;
        }

        if (MainActivity.isAirPlaneMode(this)) {
            Log.e(TAG, "ERROR: In Airplane Mode");
            return false;
        }

        if (mWifiManager == null) {
            Log.e(TAG, "ERROR: No WifiManager");
            return false;
        }

        return true;
    }

    /**
     * Like checkWifiStatus but for ranging: it skips the throttle check and requires a
     * WifiRttManager that currently reports RTT as available.
     */
    public boolean checkWifiRttStatus(String TAG) {
        // Check WiFi RTT Status
        if (MainActivity.isAtLeastTiramisu() && checkSelfPermission(
                android.Manifest.permission.NEARBY_WIFI_DEVICES) != PackageManager.PERMISSION_GRANTED) {
            Log.e(TAG, "ERROR: Missing NEARBY_WIFI_DEVICES permission");
            return false;
        }

        if (checkSelfPermission(android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            Log.e(TAG, "ERROR: Missing ACCESS_FINE_LOCATION permission");
            return false;
        }

        if (MainActivity.isAirPlaneMode(this)) {
            Log.e(TAG, "ERROR: In Airplane Mode");
            return false;
        }

        if (mWifiRttManager == null) {
            Log.e(TAG, "ERROR: No WifiRttManager");
            return false;
        }

        if (!mWifiRttManager.isAvailable()) {
            Log.e(TAG, "ERROR: WifiRtt not available");
            return false;
        }

        return true;
    }

    /**
     * Handles one batch of scan results on the thread that delivers them, and clears
     * MainActivity.bWifiScanBusy on every return path. With responder adjustment on, it hands the
     * results to adjustRespondersWiFi and refreshes the verified counts. In Wi-Fi scan mode it
     * shows a summary and listing and may build a request and start ranging. On reaching the end,
     * it waits while bRangingBusy is set.
     */
    public void dealWithScanResults(String from) {

        String TAG = "S: dealWithScanResults";

        if (MainActivity.DBG) Log.i(TAG, "Entering " + TAG + ": from " + from);

        long mCurrentTime = SystemClock.elapsedRealtime();
        long mIntervalMsec = 0;
        // Scan duration measured from MainActivity.mScanStarted, or 0 when no start time is
        // recorded.
        if (MainActivity.mScanStarted != 0) mIntervalMsec = mCurrentTime - MainActivity.mScanStarted;

        if (MainActivity.DBG) Log.e(TAG, "Scan time " + mIntervalMsec + " msec");

        if (mWifiManager == null) {
            String message = "WifiManager is null - turning off bWifiScanBusy";
            Log.e(TAG, message);
            MainActivity.bWifiScanBusy = false;
            MainActivity.postToast(message, Toast.LENGTH_LONG);
            return;
        }

        if (ActivityCompat.checkSelfPermission(getApplicationContext(),
                android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            String message = "ACCESS_FINE_LOCATION permission missing - turning off bWifiScanBusy";
            Log.e(TAG, message);
            MainActivity.postToast(message, Toast.LENGTH_LONG);
            MainActivity.bWifiScanBusy = false;
            return;
        }
        List<ScanResult> scanResults = mWifiManager.getScanResults();

        // Null and empty lists are handled alike: the busy flag is cleared and, in the foreground,
        // a toast without a tone is shown.
        if (scanResults != null && !scanResults.isEmpty()) {
            if (MainActivity.bShowWifiScanFlag) for (ScanResult scanResult : scanResults) {
                Log.v(TAG, scanResult.toString());
            }
        } else {
            String message = "No Wi-Fi scan results ?  - turning off bWifiScanBusy " +
                    "(bBackgroundFlag " + MainActivity.bBackgroundFlag + ")";
            if (!MainActivity.bBackgroundFlag)
                makeNoisyToast(message, 0);
            if (MainActivity.DBG) Log.w(TAG, message);
            MainActivity.bWifiScanBusy = false;
            return;
        }

        if (MainActivity.bUseLocationFlag) MainActivity.showLocation(TAG, MainActivity.mLocation);
        if (MainActivity.bTraceFlag)
            makeNoisyToast("Wi-Fi Scan " + scanResults.size() + " BSSIDs",
                    0, Toast.LENGTH_SHORT);
        if (MainActivity.DBG)
            Log.w(TAG, "Wi-Fi Scan " + scanResults.size() + " BSSIDs");

        if (MainActivity.bAdjustRespondersFlag) {
            MainActivity.adjustRespondersWiFi(MainActivity.mapResponders, scanResults, false,
                    "S: dealWithScanResults");
            // Counts are recomputed only while not all responders are verified, or while good and
            // bad are both zero; once all are verified, the last counts are kept.
            if (!MainActivity.bAllVerified || (MainActivity.mVerified[0] == 0 &&
                    MainActivity.mVerified[1] == 0)) {
                MainActivity.mVerified = areAllVerified(MainActivity.mapResponders);
                Log.e(TAG, "good: " + MainActivity.mVerified[0] +
                        " bad: " + MainActivity.mVerified[1] + " verified: " +
                        MainActivity.mVerified[2] +
                        " " + MainActivity.bAllVerified + " (ScanResults)");
            }
            if (MainActivity.bTraceFlag) Log.w(TAG,
                    "Used Wifi scan results to adjust responders - turning off bWifiScanBusy");
            MainActivity.bWifiScanBusy = false;
            return;
        }

        if (MainActivity.DBG) Log.w(TAG, "Used Wifi scan results - turning off bWifiScanBusy");
        MainActivity.bWifiScanBusy = false;
        if (!MainActivity.bWiFiScanFlag) {
            if (MainActivity.bTraceFlag)
                Log.w(TAG, "Not processing Wifi scan results further since not requested");
            return;
        }

        // Display basic scan result counters
        int nScanResults = 0;
        int n80211mcAdvertized = 0;
        int n24GHz = 0;
        int n5GHz = 0;
        int nDFS = 0;
        int n6GHz = 0;

        if (scanResults.isEmpty()) {
            if (MainActivity.DBG) Log.w(TAG, "Wi-Fi Scan 0 BSSIDs");
        } else {
            nScanResults = scanResults.size();
            // Each result falls into the first matching band of 2.4 GHz, DFS, other 5 GHz and 6
            // GHz, so it lands in exactly one counter or is logged as unexpected.
            for (ScanResult scanResult : scanResults) {
                if (scanResult.is80211mcResponder()) n80211mcAdvertized++;
                if (Responder.is24GHz(scanResult.frequency)) {
                    n24GHz++;
                } else if (Responder.is5GHzDFS(scanResult.frequency)) {
                    nDFS++;
                } else if (Responder.is5GHz(scanResult.frequency)) {
                    n5GHz++;
                } else if (Responder.is6GHz(scanResult.frequency)) {
                    n6GHz++;
                } else {
                    Log.e(TAG, "Unexpected frequency " + scanResult.frequency + " ?");
                }
            }
        }

        // Create and display wifiscan result strings
        if (MainActivity.bWiFiScanFlag && !MainActivity.bShowRangingFlag
                && !MainActivity.bShowPositionFlag) {
            // The line cap is nTxtLines for the activity, maxBigTextLines (10) for notifications,
            // and 0 otherwise. Only counted results are numbered, and the first one past the cap
            // appends an ellipsis instead; 14 counted results with a cap of 10 give ten lines
            // followed by "...".
            int nLines = 0;
            if (MainActivity.bSendToActivityFlag) {
                nLines = Math.min(nScanResults, MainActivity.nTxtLines);
            } else if (MainActivity.bShowNotificationsFlag) {
                nLines = Math.min(nScanResults, maxBigTextLines);
            }

            String text = scanResults.size() + " AP, " + n24GHz + " (2.4 GHz), " +
                    n5GHz + " (5 GHz), " + n6GHz + " (6 GHz), " + nDFS + " (DFS), " +
                    n80211mcAdvertized + " responders";

            if (MainActivity.DBG) Log.v(TAG, text);

            StringBuilder sb = new StringBuilder(512);
            if (nLines > 0) {

                int nline = 0;

                for (ScanResult scanResult : scanResults) {

                    if (!MainActivity.isCounted(scanResult, MainActivity.bForce80211mcFlag)) {
                        continue;
                    }

                    if (++nline > nLines) {
                        sb.append("...\n");
                        break;
                    }
                    sb.append(makeLineScan(nline, scanResult));
                }
            }

            String string = sb.toString();
            if (MainActivity.bSendToActivityFlag) {
                sendResult(SERVICE_WIFISCAN, string);
            } else if (MainActivity.bShowNotificationsFlag) {
                putupNotification(string, text);
            }
        }

        Log.e(TAG, "dealWithScanResults drop through --- set up ranging ??? " + sAttention);

        // Do ranging
        if (MainActivity.bRangingFlag) {

            checkWifiRttStatus(TAG);

            // With fixed responders the request is built from MainActivity.fixedResponders, and
            // only when that array exists; otherwise it is built from this scan.
            if (MainActivity.bUseFixedResponders) {
                if (MainActivity.fixedResponders != null) {
                    rangingRequest = setupRangingRequest(MainActivity.fixedResponders, TAG);
                }
            } else {
                rangingRequest = setupRangingRequestWiFi(scanResults, TAG);
            }

            Log.i(TAG, "rangingRequests: " + rangingRequest);

            // Ranging starts here only when neither new-request mode nor distance-RSSI sorting is
            // on. doRanging then reuses the request just stored, since its rebuild test needs
            // new-request mode or a null request.
            if (MainActivity.bExitingFlag) {
                Log.e(TAG, "S: dealWithScanResults - Not restarting ranging " +
                        "because busy exiting");
                resetRangingBusy();
                return;
            } else if (!MainActivity.bNewRequestWhenRanging && !MainActivity.bResortOnDistanceRssiFlag) {
                Log.d(TAG, "S: dealWithScanResults - doRanging()");
                doRanging("S: dealWithScanResults");
            }
        }

        // Wait for ranging to be finished if bRangingBusy is true

        while (bRangingBusy) {
            Log.e(TAG, "Waiting for ranging to complete");
            // The flag is tested again inside monitor3 before waiting, so a clear that lands
            // between the loop test and the wait is not missed; resetRangingBusy clears and
            // notifies under the same lock.
            synchronized(monitor3) {
                try {
                    if (bRangingBusy) monitor3.wait();
                } catch (InterruptedException ex) {
                    Log.e(TAG, "InterruptedException " + ex);
                    Thread.currentThread().interrupt();
                }
            }
            Log.e(TAG, "Ranging appears to have completed");
        }

        if (MainActivity.bTraceFlag) Log.e(TAG , "Exiting " + TAG);

    } // End of dealWithScanResults

    /**
     * Accepts only Toast.LENGTH_SHORT or LENGTH_LONG and drops any other duration. With a client
     * Messenger, the text is sent as a Message with what 0, arg1 set to the duration and obj set
     * to the text, for the client to show. Without one, MainActivity.postToast shows it, always as
     * a long toast.
     */
    public void sendToast(String message, int duration) {

        if (duration != Toast.LENGTH_SHORT && duration != Toast.LENGTH_LONG) return;

        if (messenger != null) {
            Message msg = Message.obtain(null, 0, duration, 0, message);
            try {
                messenger.send(msg);
            } catch (RemoteException ex) {
                Log.e("S: sendToast", "RemoteException in messenger " + ex);
            }
        } else {
            MainActivity.postToast(message, Toast.LENGTH_LONG);
        }
    }

    /**
     * Optionally beeps, then shows a toast rate-limited by endToastTime. A positive tone plays for
     * 500 ms, but only more than 100 ms after the last tone ended, so a tone started at 0 allows
     * the next one after 600. The toast keeps its full duration if more than 2000 ms have passed
     * since endToastTime, is shortened if more than 1000 ms have passed, and is otherwise only
     * logged.
     */
    public void makeNoisyToast(String message, int tone, int duration) {

        if (toneGenerator == null) {
            toneGenerator = new ToneGenerator(AudioManager.STREAM_MUSIC, 100);
        }

        long currentTime = SystemClock.elapsedRealtime();
        if (tone > 0 && currentTime > endNoiseTime + 100) {
            toneGenerator.stopTone();
            endNoiseTime = 500 + currentTime;
            boolean flag = toneGenerator.startTone(tone, 500);
            if (!flag) Log.e("S: makeNoisyToast", "startTone returned false");
        }

        if (MainActivity.DBG) Log.e("S: makeNoisyToast", message);

        if (suppressNoisyToasts) return;

        if (currentTime > endToastTime + 2000) {
            startToastTime = currentTime;
            // endToastTime is set 2000 ms plus 1500 ms per duration unit ahead. A long toast (1)
            // at t=0 sets 3500, so a toast at 4700 is shortened (past 4500) and one at 4000 is
            // dropped; a short toast (0) at 0 sets 2000.
            endToastTime = 2000 + currentTime + duration * 1500L;
            sendToast(message, duration);
        } else if (currentTime > endToastTime + 1000) {
            startToastTime = currentTime;
            endToastTime = 2000 + currentTime;
            duration = Toast.LENGTH_SHORT;
            sendToast(message, duration);
        } else {
            Log.e("S: makeNoisyToast", "Not putting up toast (" +
                    (currentTime - startToastTime) + " msec after last one)");
        }
    }

    public void makeNoisyToast(String message, int tone) {
        makeNoisyToast(message, tone, Toast.LENGTH_LONG);
    }

    /**
     * Counts failed results and flags successful ones whose numbers look off, with the first
     * matching check winning: RSSI exactly 0, then, for two-sided ranging only, a raw distance
     * over 220 m, a corrected distance below -3 m, or a deviation above Bayesian.stdevmax plus a
     * tenth of the distance. Only the first flagged result with a negative RSSI makes a toast.
     * Returns true when every result failed.
     */
    public boolean checkSanity(List<RangingResult> rangingResults) {
        // Do a bit of sanity checking on the ranging results
        // Return true if ranging failed on all responders

        int nBad = 0;
        // A local counter, separate from the static nFailed that the callbacks maintain.
        int nFailed = 0;

        for (RangingResult rangingResult : rangingResults) {
            int tone = 0;
            String strErr = "";
            if (rangingResult.getStatus() != RangingResult.STATUS_SUCCESS) {
                nFailed++;
                continue;
            }

            int rssi = rangingResult.getRssi();
            int rangingDistanceMm = rangingResult.getDistanceMm();
            int rangingDistanceStdDevMm = rangingResult.getDistanceStdDevMm();
            MacAddress mAddress = rangingResult.getMacAddress();

            // Results whose address is not in MainActivity.mapResponders are skipped and not
            // counted as bad.
            Responder responder = MainActivity.mapResponders.get(mAddress);
            if (responder == null) {
                Log.e("S: checkSanity","ERROR: map does not contain " + mAddress);
                continue;
            }
            double rangingStdDev = 0.001 * rangingResult.getDistanceStdDevMm();
            double rttDistance = ShowGrid.correctDistance(rangingResult, responder);
            if (ShowGrid.bQuantumJumpCorrected) {
                // Use a fixed stdev after a quantum jump correction
                rangingStdDev = 2.0;
            }
            // Checks run in this order and only the first match sets the tone and text; RSSI 0 is
            // flagged whether or not ranging is two-sided. For a 20 m corrected range, the
            // deviation limit is Bayesian.stdevmax plus 2 m.
            if (rssi == 0) {
                tone = 97;
                if (rangingDistanceMm == 0 && rangingDistanceStdDevMm == 0) {
                    strErr = "RSSI == 0 RTT == 0 stdev == 0";
                } else {
                    strErr = "RSSI == 0 RTT == " + rangingDistanceMm + " stdev == " +
                            rangingDistanceStdDevMm;
                }
            } else if (rangingDistanceMm > 220000 && MainActivity.bTwoSidedFlag) {
                // Or other constraint on the distance?
                tone = 97;
                strErr = "HUGE " + mThreeFormat.format(0.001 * rangingDistanceMm);
            } else if (rttDistance < -3 && MainActivity.bTwoSidedFlag) {
                // This should never happen
                tone = 95;
                strErr = "DIS < -3" + " " + mThreeFormat.format(rttDistance);
            } else if (rangingStdDev > (Bayesian.stdevmax + (rttDistance / 10.)) && MainActivity.bTwoSidedFlag) {
                // If distance is large and the stdev is large relative to distance,
                // then something is wrong
                tone = 37;
                strErr = "STDEV " + mThreeFormat.format(rangingStdDev);
            }

            if (tone != 0) {
                String message;
                if (mAddress != null) {
                    message = mAddress + " " + strErr;
                } else {
                    message = strErr;
                }
                String details = rssi + " dBm " + mThreeFormat.format(rttDistance) +
                        " m (range) " + mThreeFormat.format(0.001 * rangingDistanceMm) +
                        " m (raw) " + mThreeFormat.format(rangingStdDev) +
                        " m (stdev)";
                Log.e("S: checkSanity", "BAD " + message + " " + details);
                // nBad++ == 0 holds only for the first flagged result, and the toast also needs a
                // negative RSSI, so a flagged result with RSSI 0 never produces a toast.
                if (nBad++ == 0 && rssi < 0) makeNoisyToast(message, tone);
            }
        }

        // Check if ranging failed on all responders
        int nResult = rangingResults.size();
        // With no results, nFailed 0 equals nResult 0, so an empty list counts as all failed. The
        // toast also needs more than one result.
        if (nFailed >= nResult) {
            int tone = 91;
            String message = "No response from " + nResult + " AP" +
                    ((nResult == 1) ? "" : "s");
            Log.e("S: checkSanity", message);
            if (nResult > 1) makeNoisyToast(message, tone, Toast.LENGTH_SHORT);

            // Return true if ranging failed on all responders
            return true;
        }
        return false;
    }

    /**
     * Runs on the ranging callback thread after a round ends. When responder adjustment is on, it
     * may start or schedule a Wi-Fi scan. It then sleeps for the ranging wait and calls doRanging,
     * unless the app is exiting or in the background, in which case it clears bRangingBusy
     * instead. Returns at once when MainActivity.bRangingFlag is false.
     */
    private void restartRanging(String from) {
        // Restart ranging
        if (!MainActivity.bRangingFlag) {
            if (MainActivity.DBG)
                Log.w("S: restartRanging", "ERROR: still busy ranging? " +
                        "(restartRanging called from " + from + ")");
            return;
        }

        if (MainActivity.DBG)
            Log.w("S: restartRanging", "Entering restartRanging from " + from);

        // Normally wait for MainActivity.mRangingWaitMsec,
        // but if not bBayesianInitialized, wait just 250 msec
        int mWaitMsec;

        if (!MainActivity.bBayesianInitialized) {
            mWaitMsec = 250;
            if (MainActivity.DBG)
                Log.w("S: restartRanging",
                        "Bayesian grid not ready - sleep for " + mWaitMsec + " msec (" + from + ")");
        } else {
            mWaitMsec = MainActivity.mRangingWaitMsec;
        }

        if (MainActivity.bAdjustRespondersFlag) {
            if (!MainActivity.bWifiScanBusy) {
                Log.e("S: restartRanging", "good: " + MainActivity.mVerified[0] +
                        " bad: " + MainActivity.mVerified[1] + " verified: " +
                        MainActivity.mVerified[2] + " (restartRanging)");
                // No scan is started when scanning has stopped and all responders are verified.
                // The log fires only if they also fit in one request or distance-RSSI sorting is
                // on.
                if (MainActivity.bStopScanning && MainActivity.bAllVerified) {
                    if ((MainActivity.mVerified[0] <= nMaxPeers || MainActivity.bResortOnDistanceRssiFlag)
                            && MainActivity.DBG) {
                        Log.w("S: restartRanging",
                                "Not starting Wi-Fi scan since all APs verified " +
                                        "(mVerified[0] " + MainActivity.mVerified[0] + ")");
                    }
                } else if (MainActivity.bUseWifiScans) {
                    if (MainActivity.startWiFiScan("restartRanging")) {
                        if (MainActivity.DBG) Log.v("S: restartRanging", "Return from startWiFiScan");
                    } else {
                        // If the immediate scan did not start, one delayed scan is posted after
                        // mScanInterval seconds, so 5 gives 5000 ms. Any pending copy is removed
                        // first so only one stays queued, and bWifiScanScheduled blocks posting
                        // again.
                        if (!MainActivity.bWifiScanScheduled) {
                            long mPostDelay = 1000L * MainActivity.mScanInterval;
                            String message = "Posting delayed Wifi Scan call " + mPostDelay +
                                    " msec";
                            if (MainActivity.bBackgroundFlag) {
                                Log.e("S: restartRanging", message);
                            } else {
                                if (MainActivity.DBG) Log.i("S: restartRanging", message);
                            }
                            if (MainActivity.mHandler.hasCallbacks(MainActivity.mGetWiFiScan)) {
                                MainActivity.mHandler.removeCallbacks(MainActivity.mGetWiFiScan);
                                if (MainActivity.DBG) Log.e("S: restartRanging",
                                        "Handler already had getWiFiScan callbacks");
                            }
                            MainActivity.mHandler.postDelayed(MainActivity.mGetWiFiScan, mPostDelay);
                            MainActivity.bWifiScanScheduled = true;
                        } else {
                            if (MainActivity.DBG)
                                Log.e("S: restartRanging", "Wi-Fi scan already scheduled");
                        }
                    }
                } else {
                    Log.w("S: restartRanging", "Not starting Wi-Fi scans since bUseWifiScans is false");
                }
            } else {
                long mCurrentTime = SystemClock.elapsedRealtime();
                long mIntervalMsec = 0;
                if (MainActivity.mScanStarted != 0)
                    mIntervalMsec = mCurrentTime - MainActivity.mScanStarted;
                // While a scan is busy, a new one is started only once that scan is more than a
                // second past the interval; with mScanInterval 5 that means over 6000 ms.
                if (mIntervalMsec > (MainActivity.mScanInterval + 1) * 1000L) {
                    if (MainActivity.startWiFiScan("restartRanging")) {
                        String message = "Return from startWifiScan (started after waiting " +
                                mIntervalMsec + " msec)";
                        if (MainActivity.DBG) Log.v("S: restartRanging", message);
                        MainActivity.postToast(message, Toast.LENGTH_LONG);
                    } else {
                        if (MainActivity.DBG) Log.e("S: restartRanging",
                                "Did not start a WiFi Scan");
                    }
                } else {
                    if (MainActivity.DBG)
                        Log.e("S: restartRanging",
                                "Not starting Wi-Fi scan because still busy (" +
                                        mIntervalMsec + " msec)");
                }
            }
        }

        if (mWaitMsec > 0) {
            if (MainActivity.DBG)
                Log.e("S: restartRanging",
                        "restartRanging: sleep for " + mWaitMsec +
                                " msec (bBayesianInitialized " + MainActivity.bBayesianInitialized + ")");
            try {
                // Sleeps on the single ranging executor thread, so no other ranging callback runs
                // meanwhile.
                Thread.sleep(mWaitMsec);
            } catch (Exception e) {
                Log.e("S: restartRanging", "InterruptedException " + e);
                Thread.currentThread().interrupt();
            }
        }

        // When exiting or in the background there is no restart, and bRangingBusy is cleared so
        // that a waiter in dealWithScanResults is released.
        if (MainActivity.bExitingFlag) {
            Log.e("S: restartRanging", "Not restarting ranging " +
                    "because busy exiting");
            resetRangingBusy();
        } else if (MainActivity.bBackgroundFlag) {
            Log.e("S: restartRanging", "Starting ranging while in " +
                    "background?");
            resetRangingBusy();
        } else {
            doRanging(from);
        }
    }

    /**
     * Names a per-peer RangingResult status for display lines; other values print with their
     * number.
     */
    public String decodeRangingResultStatus(int status) {
        String sStatus = "?";
        switch (status) {
            case RangingResult.STATUS_SUCCESS:
                sStatus = "success ranging"; break;
            case RangingResult.STATUS_FAIL:
                sStatus = "failed ranging"; break;
            case RangingResult.STATUS_RESPONDER_DOES_NOT_SUPPORT_IEEE80211MC:
                sStatus = "no IEEE 802.11mc support"; break;
            default:
                sStatus = "unknown ranging " + status;
        }
        return sStatus;
    }

    /**
     * Names the whole-request failure codes passed to onRangingFailure; other values print with
     * their number.
     */
    public String decodeRttStatus(int status) {
        String sStatus = "?";
        switch (status) {
            case RangingResultCallback.STATUS_CODE_FAIL: // 1
                sStatus = "RTT failure"; break;
            case RangingResultCallback.STATUS_CODE_FAIL_RTT_NOT_AVAILABLE: //2
                sStatus = "RTT not available"; break;
            default:
                sStatus = "unknown RTT " + status;
        }
        return sStatus;
    }

    /**
     * Fetches WifiManager and WifiRttManager when they are missing, logs their status, refreshes
     * nMaxPeers when RTT is available, and creates the location manager if it is absent. Status
     * failures are reported but do not stop the setup.
     */
    private void setupManagers() {

        // Set up WifiManager
        if (mWifiManager == null) {
            mWifiManager =
                    (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            if (mWifiManager == null) {
                Log.e("S: setupManagers", "WifiManager is null");
            }
        }

        if (!checkWifiStatus("S: setupManagers")) {
            Log.e("S: setupManagers", "WiFiStatus is not good");
        }

        // Set up WifiRttManager
        if (mWifiRttManager == null) {
            mWifiRttManager = (WifiRttManager) getSystemService(Context.WIFI_RTT_RANGING_SERVICE);
        }

        boolean bWifiRttAvailable = checkWifiRttStatus("S: setupManagers");

        if (bWifiRttAvailable) {
            String message = "setupManagers - WifiRtt available";
            nMaxPeers = RangingRequest.getMaxPeers();
            if (MainActivity.DBG) Log.i("S: setupManagers",
                    message + " (nMaxPeers " + nMaxPeers + ")");

        } else {
            String message = "setupManagers - WifiRtt not available";
            Log.e("S: setupManagers", message);
            sendToast(message, Toast.LENGTH_LONG);
        }

        if (MainActivity.mLocationManager == null) setupLocationManager();
    }

    /**
     * Checks all four location and Wi-Fi permissions without stopping at the first missing one,
     * reports each missing one by log and toast, and returns true only if all four are granted.
     */
    private boolean checkPermissions() {
        boolean permittedFlag = true;

        if (checkSelfPermission(android.Manifest.permission.ACCESS_COARSE_LOCATION) !=
                PackageManager.PERMISSION_GRANTED) {
            permittedFlag = false;
            String message = "Don't have ACCESS_COARSE_LOCATION permission";
            Log.e("S: checkPermissions", message);
            sendToast(message, Toast.LENGTH_LONG);
        }

        if (checkSelfPermission(android.Manifest.permission.ACCESS_FINE_LOCATION) !=
                PackageManager.PERMISSION_GRANTED) {
            permittedFlag = false;
            String message = "Don't have ACCESS_FINE_LOCATION permission";
            Log.e("S: checkPermissions", message);
            sendToast(message, Toast.LENGTH_LONG);
        }

        if (checkSelfPermission(android.Manifest.permission.ACCESS_WIFI_STATE) !=
                PackageManager.PERMISSION_GRANTED) {
            permittedFlag = false;
            String message = "Don't have ACCESS_WIFI_STATE permission";
            Log.e("S: checkPermissions", message);
            sendToast(message, Toast.LENGTH_LONG);
        }

        if (checkSelfPermission(android.Manifest.permission.CHANGE_WIFI_STATE) !=
                PackageManager.PERMISSION_GRANTED) {
            permittedFlag = false;
            String message = "Don't have CHANGE_WIFI_STATE permission";
            Log.e("S: checkPermissions", message);
            sendToast(message, Toast.LENGTH_LONG);
        }

        return permittedFlag;
    }

    /**
     * Reads the result's information elements, through the public API from Android R and through
     * reflected fields before that. It notes HE, VHT, HT and ERP capability elements, the SSID and
     * the highest supported rate. The preamble is HE for HE on 6 GHz, VHT for HE elsewhere or for
     * VHT, then HT, and otherwise legacy. The derived 802.11 mode is only logged.
     */
    public static int extractPreambleFromScanResult(ScanResult scanResult) {
        // Determine the preamble (and log the Wi-Fi mode) from the information elements

        boolean htCapabilities = false;
        boolean vhtCapabilities = false;
        boolean erpCapabilities = false;
        boolean heCapabilities = false;
        String SSID = null;
        int iRatemax = 0;

        if (MainActivity.isAtLeastR()) {
            List<ScanResult.InformationElement> ies = scanResult.getInformationElements();
            // Each element's remaining bytes are copied out of its ByteBuffer so the switch can
            // index them.
            for (ScanResult.InformationElement ie : ies) {
                int id = ie.getId();
                int idExt = ie.getIdExt();
                ByteBuffer buf = ie.getBytes();
                byte[] bytes = new byte[buf.remaining()];
                buf.get(bytes);
                switch (id) {
                    case EID_SSID:
                        // Non-printable SSIDs are shown in Base64
                        if (bytes.length > 0 && (bytes[0] < 0 || bytes[0] < 32)) {
                            SSID = Base64.getEncoder().encodeToString(bytes);
                        } else {
                            SSID = new String(bytes);
                        }
                        break;
                    case EID_SUPPORTED_RATES:
                    case EID_EXTENDED_SUPPORTED_RATES:
                        // The low seven bits of each rate byte give the rate in 500 kb/s units;
                        // the top bit is masked off, and the values 126 and 127 are left out. 0x96
                        // gives 22 (11 Mb/s) and 0x6c gives 108 (54 Mb/s).
                        for (byte b : bytes) {
                            int brate = b & 0x7f;
                            if (brate != 127 && brate != 126 && brate > iRatemax) iRatemax = brate;
                        }
                        break;
                    case EID_ERP:
                        erpCapabilities = true; break;
                    case EID_HT_CAPABILITIES:
                        htCapabilities = true; break;
                    case EID_EXTENDED_CAPS:
                        // Bit 48 is bit 0 of byte 6 and bit 70 is bit 6 of byte 8 of the extended
                        // capabilities; both are only logged.
                        if (nthbit(bytes, 48)) Log.e("S: extractPreamble", "SSID UTF8 ");
                        if (nthbit(bytes, 70)) Log.e("S: extractPreamble", "RTT RESP ");
                        break;
                    case EID_VHT_CAPABILITIES:
                        vhtCapabilities = true; break;
                    case EID_EXTENSION_PRESENT:
                        if (idExt == EID_EXT_HE_CAPABILITIES) heCapabilities = true;
                        break;
                    default:
                        break;
                }
            }
        } else {
            // Older versions: get the information elements by reflection
            try {
                // If the reflected field was not found, this line throws. The catch logs it, and
                // the preamble falls back to legacy because no capability was seen.
                Object[] elements = (Object[]) fInformationElements.get(scanResult);
                if (elements != null) {
                    for (Object element : elements) {
                        int id = -1;
                        int idExt = -1;
                        byte[] bytes = null;
                        if (fInformationElementId != null) id = fInformationElementId.getInt(element);
                        if (fInformationElementIdExt != null) idExt = fInformationElementIdExt.getInt(element);
                        if (fInformationElementBytes != null) bytes = (byte[]) fInformationElementBytes.get(element);

                        switch (id) {
                            case EID_SSID:
                                int nbytes = 0;
                                if (bytes != null) nbytes = bytes.length;
                                if (nbytes > 0 && (bytes[0] < 0 || bytes[0] < 32)) {
                                    SSID = Base64.getEncoder().encodeToString(bytes);
                                } else {
                                    SSID = new String(bytes);
                                }
                                break;
                            case EID_SUPPORTED_RATES:
                            case EID_EXTENDED_SUPPORTED_RATES:
                                if (bytes != null) {
                                    for (byte b : bytes) {
                                        int brate = b & 0x7f;
                                        if (brate != 127 && brate != 126 && brate > iRatemax) iRatemax = brate;
                                    }
                                }
                                break;
                            case EID_ERP:
                                erpCapabilities = true; break;
                            case EID_HT_CAPABILITIES:
                                htCapabilities = true; break;
                            case EID_EXTENDED_CAPS:
                                if (bytes != null) {
                                    if (nthbit(bytes, 48)) Log.e("S: extractPreamble", "SSID UTF8 ");
                                    if (nthbit(bytes, 70)) Log.e("S: extractPreamble", "RTT RESP ");
                                }
                                break;
                            case EID_VHT_CAPABILITIES:
                                vhtCapabilities = true; break;
                            case EID_EXTENSION_PRESENT:
                                if (idExt == EID_EXT_HE_CAPABILITIES) heCapabilities = true;
                                break;
                            default:
                                break;
                        }
                    }
                }
            } catch (Exception ex) {
                Log.e("S: extractPreamble", "InformationElement " + ex);
            }
        }

        int preamble;
        // An HE access point on 5 GHz gets the VHT preamble; only 6 GHz yields HE.
        if (heCapabilities) {
            if (Responder.is6GHz(scanResult.frequency)) {
                preamble = ScanResult.PREAMBLE_HE;
            } else {
                preamble = ScanResult.PREAMBLE_VHT;
            }
        } else if (vhtCapabilities) {
            preamble = ScanResult.PREAMBLE_VHT;
        } else if (htCapabilities) {
            preamble = ScanResult.PREAMBLE_HT;
        } else {
            preamble = ScanResult.PREAMBLE_LEGACY;
        }

        int imode = determineWiFiMode(scanResult.frequency, iRatemax, heCapabilities, vhtCapabilities,
                htCapabilities, erpCapabilities);
        if (MainActivity.DBG) Log.w("S: extractPreamble", SSID + " 802.11 " + modeToString(imode));

        return preamble;
    }

    /**
     * Bits beyond the end of the array read as false, so bit 70 of a 6-byte element is false.
     */
    private static boolean nthbit(byte[] bytes, int nbit) {
        // Test bit nbit in a byte array (bit 0 is the lowest bit of the first byte)
        int n = nbit >> 3;
        if (n >= bytes.length) return false;
        return (bytes[n] & (1 << (nbit & 7))) != 0;
    }

    /**
     * One-letter preamble code for scan lines; values outside 0 to 4 print as X.
     */
    private static String decodePreambleShort(int preamble) {
        String sPreamble;
        switch (preamble) {
            case 0:
                sPreamble = "L"; break;
            case 1:
                sPreamble = "H"; break;
            case 2:
                sPreamble = "V"; break;
            case 3:
                sPreamble = "E"; break;
            case 4:
                sPreamble = "A"; break;
            default:
                sPreamble = "X";
        }
        return sPreamble;
    }

    /**
     * Preamble name for logResponder; unknown values print as ERROR followed by the number.
     */
    private static String decodePreamble(int preamble) {
        String sPreamble;
        switch (preamble) {
            case 0:
                sPreamble = "LEGACY"; break;
            case 1:
                sPreamble = "HT"; break;
            case 2:
                sPreamble = "VHT"; break;
            case 3:
                sPreamble = "HE"; break;
            case 4:
                sPreamble = "AD"; break;
            default:
                sPreamble = "ERROR " + preamble;
        }
        return sPreamble;
    }

    /**
     * Picks the newest standard the elements show: HE gives 6, VHT outside 2.4 GHz gives 5, HT
     * gives 4, and ERP gives 11g. Otherwise 2.4 GHz splits on the top rate, 11b under 24 Mb/s and
     * 11g from there up, and every other band is 11a.
     */
    public static int determineWiFiMode(int frequency, int maxRate, boolean foundHe, boolean foundVht,
                                        boolean foundHt, boolean foundErp) {
        // Rates in the supported rates elements are in units of 500 kb/s
        int maxRateBps = 1000000 * maxRate / 2;
        if (foundHe) return 6;
        if (!Responder.is24GHz(frequency) && foundVht) return 5;
        if (foundHt) return 4;
        if (foundErp) return WIFI_STANDARD_11G;
        // A top rate of 22 gives 11,000,000 b/s, under 24,000,000, so 11b. A top rate of 108 gives
        // 54,000,000 and 11g. The product fits in an int for rates up to 127.
        if (Responder.is24GHz(frequency)) {
            if (maxRateBps < 24000000) return WIFI_STANDARD_11B;
            return WIFI_STANDARD_11G;
        }
        return WIFI_STANDARD_11A;
    }

    /**
     * Names the codes from determineWiFiMode; codes 7 and 8 are named but that method never
     * returns them.
     */
    public static String modeToString(int mode) {
        String sMode;
        switch (mode) {
            case 1:
                sMode = "11A"; break;
            case 2:
                sMode = "11B"; break;
            case 3:
                sMode = "11G"; break;
            case 4:
                sMode = "11N"; break;
            case 5:
                sMode = "11AC"; break;
            case 6:
                sMode = "11AX"; break;
            case 7:
                sMode = "11AD"; break;
            case 8:
                sMode = "11BE"; break;
            default:
                sMode = "UNDEFINED";
        }
        return sMode;
    }

    /**
     * Looks up, once per process, the version-specific members the rest of this class calls:
     * information element fields before R, ScanResult.flags on every version, the ResponderConfig
     * constructor and Builder.addResponder before Tiramisu, measurement methods from
     * UpsideDownCake, and getRttResponders from S. The lookups are grouped under separate catches,
     * so a failure leaves only the handles of its own group unset.
     */
    private void getByReflection(boolean verboseFlag) {
        // Get access to hidden fields and methods by reflection

        String TAG = "S: byReflection";

        if (MainActivity.DBG) Log.d(TAG, "in S: byReflection");

        if (!MainActivity.isAtLeastR()) {
            try {
                for (Class<?> inner : ScanResult.class.getClasses()) {
                    if (verboseFlag) Log.d(TAG, "inner " + inner);
                    // Only a nested class whose name contains InformationElement is used.
                    if (!inner.getName().contains("InformationElement")) continue;
                    if (verboseFlag) Log.d(TAG, "InformationElement " + inner);

                    // Optional dump of the element class's static int constants, skipping id and
                    // bytes.
                    if (MainActivity.bShowEIDConstantsFlag) {
                        for (Field field : inner.getDeclaredFields()) {
                            String name = field.getName();
                            if (name.equals("id") || name.equals("bytes")) continue;
                            if (field.getType() != int.class) {
                                Log.d(TAG, "field " + field + " type " + field.getType());
                                continue;
                            }
                            int val = 0;
                            try {
                                // getInt(null) reads a static field; an instance field throws here
                                // and is logged.
                                val = field.getInt(null);
                            } catch (Exception e) {
                                Log.e(TAG, "field.getInt(null) field " + field + " type " +
                                        field.getType() + " ");
                            }
                            Log.d(TAG, "field " + field + " value " + val);
                        }
                    }

                    fInformationElements = ScanResult.class.getField("informationElements");
                    if (verboseFlag) Log.d(TAG, "informationElements " + fInformationElements);
                    fInformationElementId = inner.getDeclaredField("id");
                    fInformationElementId.setAccessible(true);
                    if (verboseFlag) Log.d(TAG, "id " + fInformationElementId);
                    fInformationElementIdExt = inner.getDeclaredField("idExt");
                    fInformationElementIdExt.setAccessible(true);
                    fInformationElementBytes = inner.getDeclaredField("bytes");
                    fInformationElementBytes.setAccessible(true);
                    if (verboseFlag) Log.d(TAG, "bytes " + fInformationElementBytes);
                }
            } catch (Exception ex) {
                Log.e(TAG, "ScanResult inner class " + ex);
            }
        }

        try {
            fFlags = ScanResult.class.getField("flags");
            if (verboseFlag) Log.d(TAG, fFlags.toString());
        } catch (Exception ex) {
            Log.e(TAG, "ScanResult fields " + ex);
        }

        if (!MainActivity.isAtLeastTiramisu()) {
            Class<?> responderConfigClass = null;
            try {
                // The parameter order of this eight-argument constructor must match the call in
                // addToRangeRequest.
                responderConfigClass = Class.forName("android.net.wifi.rtt.ResponderConfig");
                cResponderConfig = responderConfigClass.getConstructor(MacAddress.class, int.class,
                        boolean.class, int.class, int.class, int.class, int.class, int.class);
                Log.d(TAG, cResponderConfig.toString());
            } catch (Exception ex) {
                Log.e(TAG, "Exception ResponderConfig class " + ex);
            }
            try {
                if (responderConfigClass != null) {
                    // Looked up with the exact ResponderConfig class found above, so it runs only
                    // when that class loaded.
                    mAddResponder = RangingRequest.Builder.class.getDeclaredMethod("addResponder",
                            responderConfigClass);
                    Log.d(TAG, mAddResponder.toString());
                }
            } catch (Exception ex) {
                Log.e(TAG, "RangingRequest.Builder inner class " + ex);
            }
        }

        if (MainActivity.isAtLeastUpsideDownCake()) {
            try {
                mGetMeasurementBandwidth = RangingResult.class.getDeclaredMethod("getMeasurementBandwidth");
                if (MainActivity.DBG) Log.d(TAG, "reflectOnRtt - getMeasurementBandwidth " +
                        mGetMeasurementBandwidth);
            } catch (Exception ex) {
                Log.e(TAG, "getMeasurementBandwidth " + ex);
            }
            try {
                mGetMeasurementChannelFrequencyMHz =
                        RangingResult.class.getDeclaredMethod("getMeasurementChannelFrequencyMHz");
                if (MainActivity.DBG) Log.d(TAG, "reflectOnRtt - getMeasurementChannelFrequencyMHz " +
                        mGetMeasurementChannelFrequencyMHz);
            } catch (Exception ex) {
                Log.e(TAG, "getMeasurementChannelFrequencyMHz " + ex);
            }
            try {
                mGetRttCharacteristics = WifiRttManager.class.getDeclaredMethod("getRttCharacteristics");
                if (MainActivity.DBG) Log.d(TAG, "reflectOnRtt - getRttCharacteristics " +
                        mGetRttCharacteristics);
            } catch (Exception ex) {
                Log.e(TAG, "getRttCharacteristics " + ex);
            }
        }

        if (MainActivity.isAtLeastSnowCone()) {
            try {
                mGetRttResponders = RangingRequest.class.getMethod("getRttResponders");
                if (MainActivity.DBG) Log.d(TAG, "reflectOnRtt - getRttResponders " + mGetRttResponders);
            } catch (Exception ex) {
                Log.e(TAG, "GetRttResponders " + ex);
            }
        }
    }

    /**
     * Creates MainActivity.mLocationManager if it is absent, and reports missing location
     * features, a disabled location service or a disabled GPS provider without stopping for them.
     * Only a null manager ends it early. It finishes by reading the last known location.
     */
    public void setupLocationManager() {

        if (MainActivity.mLocationManager != null) return;

        if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_LOCATION)) {
            String message = "FEATURE_LOCATION not enabled";
            Log.e("S: setupLocationManager", message);
            sendToast(message, Toast.LENGTH_LONG);
        }

        if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_LOCATION_GPS)) {
            String message = "FEATURE_LOCATION_GPS not enabled";
            Log.e("S: setupLocationManager", message);
            sendToast(message, Toast.LENGTH_LONG);
        }

        MainActivity.mLocationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);

        if (MainActivity.mLocationManager == null) {
            String message = "Can't get Location Manager";
            Log.e("S: setupLocationManager", message);
            sendToast(message, Toast.LENGTH_LONG);
            return;
        }

        if (!MainActivity.mLocationManager.isLocationEnabled()) {
            String message = "Location service is not enabled";
            Log.e("S: setupLocationManager", message);
            sendToast(message, Toast.LENGTH_LONG);
        } else {
            Log.i("S: setupLocationManager", "Location service is enabled");
        }

        if (!MainActivity.mLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            String message = "GPS provider is not enabled";
            Log.e("S: setupLocationManager", message);
            sendToast(message, Toast.LENGTH_LONG);
        } else {
            Log.i("S: setupLocationManager", "GPS provider is enabled");
        }

        checkLocation();
    }

    /**
     * Needs either fine or coarse location permission. It stores the GPS provider's last known
     * location, which may be null, in MainActivity.mLocation and shows it.
     */
    private void checkLocation() {

        if (MainActivity.mLocationManager == null) {
            Log.e("S: checkLocation", "LocationManager not set up?");
            return;
        }

        if (checkSelfPermission(android.Manifest.permission.ACCESS_FINE_LOCATION) !=
                PackageManager.PERMISSION_GRANTED &&
                checkSelfPermission(android.Manifest.permission.ACCESS_COARSE_LOCATION) !=
                        PackageManager.PERMISSION_GRANTED) {
            Log.e("S: checkLocation", "LACKING ACCESS_..._LOCATION PERMISSIONS");
            return;
        }

        MainActivity.mLocation = MainActivity.mLocationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
        if (MainActivity.DBG) Log.w("S: checkLocation", "Location " + MainActivity.mLocation);
        MainActivity.showLocation("S: checkLocation", MainActivity.mLocation);
    }

    /**
     * Broadcasts with the given action as the intent action and the text under SERVICE_MESSAGE; a
     * null text sends the action alone.
     */
    private void sendResult(String action, String value) {
        // Broadcast a result to the activity
        Intent intent = new Intent(action);
        if (value != null) intent.putExtra(SERVICE_MESSAGE, value);
        sendBroadcast(intent);
    }

    /**
     * Handler on the background thread from onCreate; it receives the one message that each start
     * command posts.
     */
    private final class ServiceHandler extends Handler {
        ServiceHandler(Looper looper) {
            super(looper);
        }
        @Override
        public void handleMessage(Message msg) {

            if (MainActivity.DBG) Log.w("S: handleMessage", "in S: handleMessage " + msg);

            Log.w("S: handleMessage", "what " + msg.what + " arg1 " + msg.arg1 + " arg2 " +
                    msg.arg2 + " obj " + msg.obj + " replyTo " +
                    msg.replyTo + " sendingUid " + msg.sendingUid);

            // Normally we would do some work here
            // For our sample, we just sleep for 1 week.
            try {
                // 1000*60*60*24*7 is 604,800,000 ms, well within int range. onDestroy interrupts
                // this sleep, and the thread then goes on to stopSelf.
                Thread.sleep(1000*60*60*24*7);
            }
            catch (InterruptedException ex) {
                Log.e("S: handleMessage", "InterruptedException " + ex);
                Thread.currentThread().interrupt();
            }

            // Stop the service using the startId, so that we don't stop
            // the service in the middle of handling another job
            if (MainActivity.DBG) Log.w("S: handleMessage", "Exiting S: handleMessage " +
                    msg);
            stopSelf(msg.arg1);
        }
    }

    /**
     * Registered on the main executor, so dealWithScanResults, including its wait for ranging,
     * runs on the main thread. The floor view is redrawn afterwards.
     */
    private class MyScanResultsCallback extends WifiManager.ScanResultsCallback {

        @Override
        public void onScanResultsAvailable() {
            // Callback for scan results
            // Get new scan results
            long mCurrentTime = SystemClock.elapsedRealtime();
            long mIntervalMsec = 0;
            if (MainActivity.mScanStarted != 0) {
                mIntervalMsec = mCurrentTime - MainActivity.mScanStarted;
            }

            if (MainActivity.DBG)
                Log.e("S: onScanResultsAvailable", "S: onScanResultsAvailable: " +
                    mIntervalMsec + " msec");

            dealWithScanResults("S: onScanResultsAvailable");

            if (MainActivity.floorView != null) MainActivity.floorView.invalidate();
        }
    }

    /**
     * Receives SCAN_RESULTS_AVAILABLE_ACTION on the main thread and passes every such broadcast,
     * updated or not, to dealWithScanResults, then redraws the floor view. A broadcast without the
     * updated extra is treated as updated.
     */
    public class MyBroadcastReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            boolean bUpdated;

            String sAction = intent.getAction();

            if (sAction == null) {
                Log.e("S: onReceive","null Action?");
                return;
            }

            if (sAction.equals(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION)) {

                String message = shortenActionString(sAction);

                bUpdated = intent.getBooleanExtra(WifiManager.EXTRA_RESULTS_UPDATED, true);

                message += " EXTRA: " + (bUpdated ? "" : "not ") + "updated ";
                message += " (bBackgroundFlag " + MainActivity.bBackgroundFlag + ")";

                if (!bUpdated) {
                    Log.e("S: onReceive", "S: onReceive: " + message + " " + sAttention);
                } else if (MainActivity.bBackgroundFlag) {
                    Log.e("S: onReceive", message);
                } else {
                    if (MainActivity.DBG) Log.i("S: onReceive", message);
                }

                // Results that arrive while no scan is marked busy are still processed.
                if (!MainActivity.bWifiScanBusy) Log.e("S: onReceive",
                        "Unrequested WiFi scan results");

                dealWithScanResults("S: onReceive");

                if (MainActivity.floorView != null) MainActivity.floorView.invalidate();

            } else {
                Log.e("S: onReceive", "Unexpected broadcast: " + sAction + " ?");
            }
        }
    }

    /**
     * Receives ranging outcomes on mExecutor. Both paths update the smoothed ranging duration,
     * copy savedResponders to matchResponders and clear bRangingBusy. With fixed responders both
     * then call restartRanging, so this thread also sleeps between rounds.
     */
    public class MyRangingResultCallback extends RangingResultCallback {

        // Ranging result callback

        boolean smoothWaitRangingTime =  true;
        /**
         * Smoothing window: a new round gets weight nalpha out of nwindow, and nwindow grows from
         * nalpha to nwindowmax. The weighting goes from 2 of 2, the new value alone, to 2 of 10,
         * or 20 percent new.
         */
        int nwindowmax = 10;
        int nwindow = 2;
        int nalpha = 2;

        @Override
        public void onRangingFailure(int status) {

            if (MainActivity.DBG) Log.e("S: onRangingFailure","Entering S: onRangingFailure " +
                    "\"" + decodeRttStatus(status) + "\" " + sAttention);

            // A whole-request failure counts as no successes and ten failures, which the lost
            // check in setupRangingRequest reads.
            nSucceeded = 0;
            nFailed = 10;

            MainActivity.bRttRangingBusy = false;

            if (startRangingTime != 0) {
                long newRangingTime = SystemClock.elapsedRealtime() - startRangingTime;
                if (newRangingTime > maxWaitTime) Log.e("S: onRangingFailure",
                        "Long wait for ranging " + newRangingTime + " " +
                                "msec (onRangingFailure) " + sAttention);

                // Use before vs now measurement to update wait time
                if (smoothWaitRangingTime) {
                    // Rounds over 600 ms replace the average and restart the window. Otherwise,
                    // with an old value of 300, a new value of 200 and nwindow 3, integer division
                    // gives (2*200 + 1*300)/3 = 233 ms, and nwindow becomes 4.
                    if (newRangingTime > 600) {
                        waitRangingTime = newRangingTime;
                        nwindow = nalpha;
                    } else if (waitRangingTime > 0) {
                        waitRangingTime = (nalpha*newRangingTime + (nwindow-nalpha)*waitRangingTime)/nwindow;
                        if (nwindow < nwindowmax) nwindow++;
                    } else {
                        waitRangingTime = newRangingTime;
                    }
                } else {
                    waitRangingTime = newRangingTime;
                }
                if (MainActivity.DBG) {
                    Log.w("S: onRangingFailure", "onRangingFailure - " +
                            newRangingTime + " msec wait for " + " burst size " +
                            MainActivity.nRttBurstSize);
                }
            }

            // Reduce RSSI of the responders in the failed request (down to -120 dBm)

            if (savedResponders != null) {
                // Each failed request lowers every saved responder's RSSI by 1 dBm and stops at
                // MIN_RSSI, so -119 goes to -120 and then stays there.
                for (Responder responder : savedResponders) {
                    if (responder != null && responder.getRSSI() > Responder.MIN_RSSI) {
                        int newRSSI = responder.getRSSI() - 1;
                        if (newRSSI < Responder.MIN_RSSI) newRSSI = Responder.MIN_RSSI;
                        responder.setRSSI(newRSSI);
                    }
                }
            }

            // No result list goes with this matchResponders copy.
            mRangingResults = null;

            if (savedResponders != null) {
                matchResponders = Arrays.copyOf(savedResponders, savedResponders.length);
            }
            matchRespondersUsed = false;

            if (MainActivity.bExitingFlag) {
                Log.e("S: onRangingFailure", "Not restarting ranging " +
                        "because busy exiting ");
                resetRangingBusy();
                return;
            }

            if (MainActivity.bShowSynchronized)
                Log.d("S: onRangingFailure", "start of synchronized section (monitor1)");

            synchronized (monitor1) {

                bOnRangingBusy = true;

                String message = decodeRttStatus(status);
                if (MainActivity.DBG) Log.w("S: onRangingFailure", message);

                // For the generic failure code the message is the decoded status alone; for other
                // codes it also says whether RTT is available.
                if (status != RangingResultCallback.STATUS_CODE_FAIL) {  // aka 1
                    message = decodeRttStatus(status) + " WifiRtt " +
                            (mWifiRttManager.isAvailable() ? "available" : "not available");
                    Log.e("S: onRangingFailure", message);
                } else if (!mWifiRttManager.isAvailable()) {
                    Log.e("S: onRangingFailure", "onRangingFailure: " +
                            "WifiRtt not available?");
                }

                sendToast(message, Toast.LENGTH_LONG);

                bOnRangingBusy = false;

                resetRangingBusy();

            }

            if (MainActivity.bShowSynchronized)
                Log.d("S: onRangingFailure", "end of synchronized section (monitor1)");

            Bayesian.updateMotionBayesianSteps(Bayesian.nMotionSteps);

            if (MainActivity.bFloorPlanFlag && MainActivity.floorView != null) {
                nUpdateCount--;
                if (nUpdateCount <= 0) {
                    MainActivity.floorView.invalidate();
                    if (MainActivity.DBG)
                        Log.w("S: onRangingFailure", "onRangingFailure: Invalidate view");
                    nUpdateCount = nUpdateTicks;
                }
            }

            if (MainActivity.bUseFixedResponders) {
                if (MainActivity.bBackgroundFlag) {
                    String message = "onRangingFailure: not restarting ranging " +
                            "because in background";
                    Log.e("S: onRangingFailure", message);
                    sendToast(message, Toast.LENGTH_LONG);
                } else {
                    // After this 250 ms, restartRanging adds its own wait, 250 ms or
                    // MainActivity.mRangingWaitMsec, before the next round.
                    int mWaitMsec = 250;
                    Log.e("S: onRangingFailure", "Restarting ranging after " +
                            mWaitMsec + " msec sleep");
                    try {
                        Thread.sleep(mWaitMsec);
                    } catch (InterruptedException ex) {
                        Log.e("S: onRangingFailure", "InterruptedException " + ex);
                        Thread.currentThread().interrupt();
                    }
                    restartRanging("onRangingFailure");
                }
            }
            if (MainActivity.bTraceFlag)
                Log.e("S: onRangingFailure", "Exiting S: onRangingFailure");
        }

        @Override
        public void onRangingResults(List<RangingResult> resultList) {

            if (MainActivity.bTraceFlag)
                Log.e("S: onRangingResults", "Entering S: onRangingResults");

            // Stored before any check, so the pairing list always belongs to this callback.
            mRangingResults = resultList;       // set up matching list

            if (savedResponders != null) {
                matchResponders = Arrays.copyOf(savedResponders, savedResponders.length);
            }
            matchRespondersUsed = false;

            MainActivity.bRttRangingBusy = false;
            bOnRangingBusy = true;

            int nResultList =  resultList.size();

            // An empty list is treated like a failure for the lost check in setupRangingRequest;
            // the counts below are recomputed only from a list that has results.
            if (nResultList == 0) {
                nSucceeded = 0;
                nFailed = 10;
                Log.e("S: onRangingResults", "No ranging results " + sAttention);
            }

            if (startRangingTime != 0) {

                long newRangingTime = SystemClock.elapsedRealtime() - startRangingTime;

                if (newRangingTime > maxWaitTime) Log.e("S: onRangingResults",
                        "Long wait for ranging " + newRangingTime + " " +
                                "msec (onRangingResult) " + sAttention);

                // Use before vs now times to update wait time
                if (smoothWaitRangingTime) {
                    if (newRangingTime > 600) {
                        waitRangingTime = newRangingTime;
                        nwindow = nalpha;
                    } else if (waitRangingTime > 0) {
                        waitRangingTime = (nalpha*newRangingTime + (nwindow-nalpha)*waitRangingTime)/nwindow;
                        if (nwindow < nwindowmax) nwindow++;
                    } else {
                        waitRangingTime = newRangingTime;
                    }
                } else {
                    waitRangingTime = newRangingTime;
                }

                // Milliseconds per result, rounded: 455 ms for 10 results gives (5 + 455)/10 = 46.
                if (nResultList > 0) {
                    int per = (int) ((nResultList / 2 + newRangingTime) / nResultList);
                    if (MainActivity.DBG) {
                        Log.w("S: onRangingResults", "onRangingResults - " + newRangingTime +
                                " msec wait for " + nResultList + " ranging results (" + per +
                                " msec each)" + " burst size " + MainActivity.nRttBurstSize);
                    }
                }
            }

            // While exiting, the results are dropped, but the busy flag is cleared so that waiters
            // are released.
            if (MainActivity.bExitingFlag) {
                Log.e("S: onRangingResults", "Not dealing with ranging result " +
                        "because busy exiting");
                resetRangingBusy();
                bOnRangingBusy = false;

                return;
            }

            if (MainActivity.bShowSynchronized)
                Log.d("S: onRangingResults", "start of synchronized section (monitor1)");

            synchronized(monitor1) { // Responder lists shared!

                if (nResultList == 0) {
                    if (MainActivity.bTraceFlag) Log.e("S: onRangingResults",
                            "results " + resultList + " bRangingBusy " + bRangingBusy);
                    resetRangingBusy();
                }

                // Count successful and failed measurements

                if (nResultList > 0) {
                    nFailed = 0;
                    nSucceeded = 0;
                }

                // A success with a non-negative RSSI counts as a failure. The first real success
                // records its MAC address in mBSSIDsuccess.
                for (RangingResult rangingResult : resultList) {
                    if (rangingResult.getStatus() == RangingResult.STATUS_SUCCESS) {
                        if (rangingResult.getRssi() < 0) {
                            if (nSucceeded++ == 0) mBSSIDsuccess = rangingResult.getMacAddress();
                            Log.i("S: onRangingResults", rangingResult.toString());
                        } else {
                            nFailed++;
                            Log.e("S: onRangingResults", rangingResult.toString());
                        }
                    } else {
                        nFailed++;
                        Log.w("S: onRangingResults", rangingResult.toString());
                    }
                }

                // Check for weird stuff in ranging results
                // Get flag if bad, and any high failure count

                if (bSanityCheckFlag) {
                    bAllFailed = checkSanity(resultList);

                    // Sometimes we get a string of all failed measurements
                    // from particular APs, so just log for now
                    if (bAllFailed) {
                        // The post-increment compares the old count, so logging starts with the
                        // fifth consecutive all-failed batch of more than three results.
                        if (mFailures++ > 3 && resultList.size() > 3) {
                            Log.e("S: onRangingResults", "***** @@@@@ RANGING FAILED @@@@@ *****" +
                                    " " + mFailures + " (" + resultList.size() + ")");
                        }
                    } else {
                        mFailures = 0;
                    }
                }

                int nline = 0;

                // Make a basic string indicating success and failure of the range requests

                if (MainActivity.bRangingFlag && !MainActivity.bShowPositionFlag) {

                    String message = "Ranging results for " + nResultList + " responders in group ";
                    StringBuilder sb = new StringBuilder(512);
                    // Capped at maxBigTextLines (10) for both activity and notification output;
                    // further results become an ellipsis.
                    int nLines = Math.min(nResultList, maxBigTextLines);

                    for (RangingResult rangingResult : resultList) {

                        int status = rangingResult.getStatus();

                        if (++nline > nLines) {
                            sb.append("...\n");
                            break;
                        }

                        if (status == RangingResult.STATUS_SUCCESS) {
                            sb.append(makeLineRange(nline, rangingResult));
                            if (rangingResult.getRssi() == 0) {
                                int rssi = rangingResult.getRssi();
                                int rngDistanceMm = rangingResult.getDistanceMm();
                                int rngDistanceStdDevMm = rangingResult.getDistanceStdDevMm();
                                String rssiZeroMessage = rangingResult.getMacAddress() + " RSSI " + rssi +
                                        " range " + rngDistanceMm + " st dev " + rngDistanceStdDevMm;
                                Log.e("S: onRangingResults", rssiZeroMessage);
                            }
                        } else {
                            sb.append(makeLineRange(nline, rangingResult));
                        }
                    }

                    String string = sb.toString();

                    if (MainActivity.bSendToActivityFlag) {
                        sendResult(SERVICE_RANGING, string);
                    } else if (MainActivity.bShowNotificationsFlag) {
                        putupNotification(string, message);
                    }
                }

                if (MainActivity.bAdjustRespondersFlag) {
                    // Update properties of responders
                    adjustRespondersRTT(resultList);
                }

                if (!MainActivity.bAllVerified || (MainActivity.mVerified[0] == 0 &&
                        MainActivity.mVerified[1] == 0)) {
                    MainActivity.mVerified = areAllVerified(MainActivity.mapResponders);
                    Log.e("S: onRangingResults", "good: " + MainActivity.mVerified[0] +
                            " bad: " + MainActivity.mVerified[1] + " verified: " +
                            MainActivity.mVerified[2] + " (RangingResults)");
                }

                // Bayesian position estimation, then put up Notification or talk to the Activity

                if (MainActivity.bBayesianFlag && MainActivity.bUseFixedResponders &&
                        MainActivity.bBayesianInitialized) {
                    // A position is estimated only with Bayesian mode and fixed responders on and
                    // the grid initialized. newpos may hold two or three coordinates, and the
                    // message prints whichever shape it has.
                    newpos = Bayesian.findPositionBayesian(resultList, MainActivity.bMLflag);
                    newposted = true;

                    if (MainActivity.bFloorPlanFlag && MainActivity.floorView != null) {
                        nUpdateCount--;
                        if (nUpdateCount <= 0) {
                            MainActivity.floorView.invalidate();
                            if (MainActivity.DBG)
                                Log.v("S: onRangingResults", "onRangingResults: Invalidate view");
                            nUpdateCount = nUpdateTicks;
                        }
                    }

                    // Send position info to Activity
                    if (newpos != null && MainActivity.bShowPositionFlag) {
                        String subject = "Position";
                        String message;
                        if (newpos.length == 2) {
                            message = "[ " + newpos[0] + " " + newpos[1] + "]";
                        } else {
                            message = "[ " + newpos[0] + " " + newpos[1] + " " + newpos[2] + "]";
                        }
                        if (MainActivity.bSendToActivityFlag) {
                            sendResult(SERVICE_POSITION, message);
                        } else if (MainActivity.bShowNotificationsFlag) {
                            putupNotification(message, subject);
                        }
                        if (MainActivity.DBG) Log.i("S: onRangingResults", message);
                    }
                }

                // Pauses 200 ms after an all-failed batch of several results, or 100 ms for a
                // single result, before busy is cleared.
                if (bAllFailed) {
                    int mDelay;
                    if (nResultList > 1) {
                        mDelay = 200;
                    } else {
                        mDelay = 100;
                    }
                    if (MainActivity.DBG) Log.v("S: onRangingResults",
                            "All ranging failed - sleep for " + mDelay + " msec (onRangingResults)");
                    Log.e("S: onRangingResults", "sleep mDelay " + mDelay);
                    try {
                        Thread.sleep(mDelay);
                    } catch (InterruptedException ex) {
                        Log.e("S: onRangingResults", "InterruptedException " + ex);
                        Thread.currentThread().interrupt();
                    }
                }

                //  Always reset!
                resetRangingBusy();

                // mUpdateCount 0 turns off periodic rebuilds; otherwise every mUpdateCount-th
                // batch asks MainActivity for a new request.
                if (MainActivity.mUpdateCount != 0 && ++nRangingCount >= MainActivity.mUpdateCount) {
                    Log.w("S: onRangingResults", "Making new ranging request - " +
                            "RangingCount " + nRangingCount);
                    MainActivity.makeUpNewRangingRequest("onRangingResults");
                    nRangingCount = 0;
                }
            }
            if (MainActivity.bShowSynchronized)
                Log.d("S: onRangingResults", "end of synchronized section (monitor1)");

            bOnRangingBusy = false;
            // Called only after monitor1 is released, so restartRanging's sleep does not hold the
            // lock.
            if (MainActivity.bUseFixedResponders && MainActivity.bRangingFlag) {
                restartRanging("onRangingResults");
            }

            if (MainActivity.bTraceFlag) Log.e("S: onRangingResults","Exiting S: onRangingResults");
        }

        /**
         * Updates MainActivity.mapResponders from one batch. A failure or a non-negative RSSI
         * lowers the responder's RSSI by 1 dBm, down to MIN_RSSI. A success verifies an unverified
         * responder (a probe hit), sets its geo position from a valid LCI, and records distance,
         * last-seen time, RSSI and the measured channel. Addresses not in the map are skipped.
         */
        public void adjustRespondersRTT(List<RangingResult> resultList) {

            // Update verification, last seen, rssi, distance and measurement channel of responders

            if (resultList == null || resultList.isEmpty()) {
                if (MainActivity.DBG) Log.e("S: adjustRespondersRTT",
                        "No ranging results to use for adjusting responders");
                return;
            }

            if (MainActivity.bTraceFlag) {
                for (RangingResult rangingResult : resultList) {
                    Log.v("S: adjustRespondersRTT", rangingResult.toString());
                }
            }

            if (MainActivity.DBG)
                Log.e("S: adjustRespondersRTT", "Adjusting responders based on " +
                    resultList.size() + " RangingResults");

            long newTime = SystemClock.elapsedRealtime();

            for (RangingResult rangingResult : resultList) {

                MacAddress macAddress = rangingResult.getMacAddress();

                Responder responder = MainActivity.mapResponders.get(macAddress);
                if (responder == null) {
                    Log.e("S: adjustRespondersRTT", "ERROR: mapResponders does not contain " +
                        macAddress);
                    continue;
                }

                if (rangingResult.getStatus() != RangingResult.STATUS_SUCCESS ||
                        rangingResult.getRssi() >= 0) {
                    // Failed measurement: reduce RSSI by 1 dBm (down to -120 dBm)

                    if (responder.getRSSI() > Responder.MIN_RSSI) {
                        int newRSSI = responder.getRSSI() - 1;
                        if (newRSSI < Responder.MIN_RSSI) newRSSI = Responder.MIN_RSSI;
                        responder.setRSSI(newRSSI);
                    }
                    continue;
                }

                // Unverified AP!?
                if (!responder.isVerified()) {

                    if (!MainActivity.bUseRangeProbes) {
                        Log.e("S: adjustRespondersRTT", "Ranging success on unverified AP? " +
                                responder);
                    }

                    Log.e("S: adjustRespondersRTT", responder.getBSSID() + " range probe verified " +
                        responder.getFrequency() + " MHz " + responder.getBandwidth() + " MHz " +
                        rangingResult.getRssi() + " dBm " + "(" + 0.001 * rangingResult.getDistanceMm() +
                        " m " + "st dev " + 0.001 * rangingResult.getDistanceStdDevMm() + " m) "
                        + sAttention);

                    // Verification marks the responders as changed, so the next doRanging in
                    // new-request mode rebuilds the request.
                    responder.setVerified(true);
                    MainActivity.bRespondersChanged = true;

                    ResponderLocation location = rangingResult.getUnverifiedResponderLocation();
                    if (location != null) {
                        Log.e("S: adjustRespondersRTT", responder.getBSSID() + " " + location);
                        // The geo position is set only from a valid LCI subelement, as latitude,
                        // longitude and altitude.
                        if (location.isLciSubelementValid()) {
                            double[] geo = new double[] {location.getLatitude(), location.getLongitude(),
                                    location.getAltitude()};

                            if (location.isZaxisSubelementValid()) {
                                double nFloor = location.getFloorNumber();
                                double zAbove = location.getHeightAboveFloorMeters();
                                if (location.getExpectedToMove() == 0) {
                                    // Only for a fixed AP: height is the floor number times the
                                    // default floor height plus the height above that floor,
                                    // replacing the LCI altitude.
                                    geo[2] = FloorPlan.defHeight * nFloor + zAbove;
                                }
                            }
                            Log.e("S: adjustRespondersRTT", "Geo location set " + location);
                            responder.setGeoPosition(geo);
                        }
                    }
                }

                // Verified AP gets here
                if (Responder.bUseMedianFlag) {
                    // Distance samples are kept only while Responder.bUseMedianFlag is on, stamped
                    // with the elapsedRealtime read at the start of this batch.
                    responder.setRTTdistance(rangingResult.getDistanceMm(),
                            rangingResult.getDistanceStdDevMm(), newTime);
                }

                // If using rangingResult.rangingTimestamp - this is not the same clock as
                // SystemClock.elapsedRealtime()

                if (!bUseRealTime) {
                    newTime = rangingResult.getRangingTimestampMillis();
                }

                responder.setLastSeen(newTime);
                responder.setRSSI(rangingResult.getRssi());

                // From UpsideDownCake the getters are called directly; on earlier versions the
                // reflected handles are used when both were found.
                if (MainActivity.isAtLeastUpsideDownCake()) {
                    int mMeasurementChannelFrequencyMHz =
                            rangingResult.getMeasurementChannelFrequencyMHz();
                    int mMeasurementBandwidth =
                            rangingResult.getMeasurementBandwidth();
                    // Either value being positive replaces the bandwidth, and a reported frequency
                    // the frequency, so a zero bandwidth can overwrite the channel width.
                    if (mMeasurementChannelFrequencyMHz > 0 || mMeasurementBandwidth > 0) {
                        Log.e("S: adjustRespondersRTT", rangingResult.getMacAddress() +
                                " measurementChannelFrequencyMHz " +
                                mMeasurementChannelFrequencyMHz +
                                " measurementBandwidth " + mMeasurementBandwidth + sAttention);
                        if (mMeasurementChannelFrequencyMHz > 0)
                            responder.setFrequency(mMeasurementChannelFrequencyMHz);
                        responder.setChannelWidth(mMeasurementBandwidth);
                    }
                } else { // Use the methods obtained by reflection

                    if (mGetMeasurementChannelFrequencyMHz != null &&
                            mGetMeasurementBandwidth != null){

                        int mMeasurementChannelFrequencyMHz = 0;
                        int mMeasurementBandwidth = 0;

                        try {
                            Object channelFrequencyObj =
                                    mGetMeasurementChannelFrequencyMHz.invoke(rangingResult);
                            if (channelFrequencyObj != null) {
                                mMeasurementChannelFrequencyMHz = (Integer) channelFrequencyObj;
                            }
                            Object bandwidthObj = mGetMeasurementBandwidth.invoke(rangingResult);
                            if (bandwidthObj != null) {
                                mMeasurementBandwidth = (Integer) bandwidthObj;
                            }
                            if (mMeasurementChannelFrequencyMHz > 0 || mMeasurementBandwidth > 0) {
                                Log.e("S: adjustRespondersRTT", rangingResult.getMacAddress() +
                                        " measurementChannelFrequencyMHz " +
                                        mMeasurementChannelFrequencyMHz + " measurementBandwidth " +
                                        mMeasurementBandwidth + sAttention);
                                if (mMeasurementChannelFrequencyMHz > 0)
                                    responder.setFrequency(mMeasurementChannelFrequencyMHz);
                                responder.setChannelWidth(mMeasurementBandwidth);
                            }
                        } catch (Exception ex) {
                            Log.e("S: adjustRespondersRTT", "getMeasurementBandwidth " +
                                    "getMeasurementChannelFrequencyMHz " + ex);
                        }
                    }
                }
            }
        }
    }
}
