/*
 * Loads a site's parameters, bounding box, floor plans and fixed responders from the app's
 * external files folder, then sets up the drawing paints and the Bayesian grid, and starts and
 * binds the foreground ranging service once location and Wi-Fi permissions are granted. Almost all
 * settings and site data live in public static fields that the service and the drawing and
 * position classes read and write directly. Ranging begins only when the binding completes and
 * bRangingFlag is set, and canvas-sized setup waits until the floor view first gets a size. Text
 * from the service arrives by broadcast and fills a fixed column of text lines, and a menu item
 * swaps that screen for the floor view. Most menu toggles flip a static flag and set
 * bRespondersChanged for other code to act on.
 */
package com.gardarel.ftmrtt;

import android.Manifest;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.hardware.GeomagneticField;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.MacAddress;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Messenger;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class MainActivity extends Activity {

    // Logging
    public static final boolean DBG = BuildConfig.DEBUG;
    public static boolean bTraceFlag = false;
    public static boolean bVerboseLogFlag = false;
    public static boolean bShowSynchronized = false;
    public static boolean bShowWifiScanFlag = false;
    public static boolean bShowEIDConstantsFlag = false;
    public static boolean bLogToFile = false;
    /**
     * Open log stream while file logging is on, otherwise null; only toggleLogFile in this class
     * assigns it, and the Save menu check mark follows whether it is null.
     */
    public static OutputStream dataRangingOut = null;
    public static SimpleDateFormat formatdate = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
    public static SimpleDateFormat formattime = new SimpleDateFormat("HH:mm:ss.SSS", Locale.US);
    public static SimpleDateFormat formattimeshort = new SimpleDateFormat("HH:mm:ss", Locale.US);

    // Site data
    public static ArrayList<ArrayList<ArrayList<float[]>>> floorPlans = null;
    /**
     * Assigned only on the CSV path of readSiteFiles, that is when the JSON box read returns null.
     */
    public static double[] BBox = null;
    public static Bitmap floorplanBitmap = null;
    public static Responder[] fixedResponders = null;
    /**
     * Keyed by MAC address and rebuilt from fixedResponders by readSiteFiles; adjustRespondersWiFi
     * updates the entries in place from scan results, and a ConcurrentHashMap rejects a null key.
     */
    public static Map<MacAddress, Responder> mapResponders = new ConcurrentHashMap<>();
    public static String mGroupMask = "";
    public static String mAlternateFileSuffix = "";
    public static boolean bAlternateFileSuffixFlag = false;
    static File fAppDir = null;
    static String floorPlansFileName = null;

    // View
    public static ShowGrid.FloorView floorView = null;
    public static int canvasWidth = 0;
    public static int canvasHeight = 0;
    public static boolean bInitializeFloorViewFlag = true;
    /**
     * The layout must provide views named txt_message_0 to txt_message_45, because onCreate looks
     * each one up by that name and showLines writes to every slot.
     */
    public static final int nTxtLines = 46;
    private View textScreen = null;
    private final TextView[] txtMessages = new TextView[nTxtLines];

    // Filters
    public static boolean bIgnore24GHzFlag = false;
    public static boolean bIgnore5GHzFlag = false;
    public static boolean bIgnore6GHzFlag = false;
    public static boolean bIgnoreUnadvertized = false;

    // Wi-Fi scans
    public static final Handler mHandler = new Handler(Looper.getMainLooper());
    /**
     * Clears bWifiScanScheduled before trying, so a pending run is no longer recorded even when
     * startWiFiScan declines because the interval has not passed.
     */
    public static final Runnable mGetWiFiScan = () -> {
        bWifiScanScheduled = false;
        startWiFiScan("mGetWiFiScan");
    };
    public static int mScanInterval = 30;          // seconds between Wi-Fi scans
    public static int mKeepAlive = 10;             // seconds a responder stays current without news
    public static boolean bWifiScanBusy = false;
    public static boolean bWifiScanScheduled = false;
    /**
     * elapsedRealtime in milliseconds of the last scan that actually started; 0 means none yet,
     * which lets the first call through.
     */
    public static long mScanStarted = 0;
    public static boolean bStopScanning = true;
    public static boolean bSuppressWifiScans = false;
    public static boolean bStartWiFiScansWhenLost = false;
    public static boolean bUseScanResultsCallback = false;

    // Ranging
    public static int nRttBurstSize = 8;
    public static int nMinRttBurstSize = 2;
    public static int nMaxRttBurstSize = 31;
    public static int nForcedBurstSize = 0;
    public static int nForcedOnesidedBurstSize = 0;
    public static int mRangingWaitMsec = 250;
    public static int mUpdateCount = 0;
    public static int[] mVerified = new int[3];
    public static boolean bAllVerified = false;
    public static boolean bRespondersChanged = false;
    public static boolean bRttRangingBusy = false;
    public static boolean bRangingFlag = true;
    public static boolean bTwoSidedFlag = true;
    public static boolean bForce80211mcFlag = false;
    public static boolean bIgnoreDFSFlag = false;
    public static boolean bUseWifiScans = true;
    public static boolean bUseRangeProbes = false;
    public static boolean bAdjustRespondersFlag = true;
    public static boolean bUseFixedResponders = true;
    public static boolean bNewRequestWhenRanging = true;
    public static boolean bRetireOldResponders = false;
    public static boolean bResortOnLastSeenRssiFlag = true;
    public static boolean bResortOnRssiLastSeenFlag = false;
    public static boolean bResortOnDistanceRssiFlag = false;

    // Output routing
    public static boolean bSendToActivityFlag = true;
    public static boolean bShowNotificationsFlag = false;
    public static boolean bWiFiScanFlag = false;
    public static boolean bShowRangingFlag = true;
    public static boolean bShowPositionFlag = false;
    public static boolean bFloorPlanFlag = false;
    public static boolean bMainActivityFlag = true;
    public static boolean bBackgroundFlag = false;
    public static boolean bExitingFlag = false;
    public static boolean bUseServiceFlag = true;
    public static boolean bDimScreenFlag = false;
    public static int nDimSeconds = 0;
    public static boolean bUseFilePicker = false;

    // Position
    public static boolean bBayesianFlag = true;
    public static boolean bBayesianInitialized = false;
    public static boolean bMLflag = false;
    public static boolean bUseNewSpreadFlag = true;
    public static boolean bStopLeakage = false;
    public static boolean bDoNotUpdateFlag = false;
    public static boolean bKeepTrackOfHeading = false;
    public static boolean bShowHeading = false;
    public static boolean bShowNorth = false;
    public static boolean bSteppingFlag = false;
    /**
     * Set by the rotation vector listener and kept in the range [0, 360).
     */
    public static double azimuth = 0.;             // degrees east of north
    public static double declination = 0.;         // degrees
    public static boolean bRefractiveRetardation = false;
    public static double mRetardation = 0.;        // meters
    public static boolean bShowAPInfoFlag = false;
    public static boolean bShowEstimatedDistance = false;
    public static boolean bShowDistanceDifference = false;
    public static boolean bShowAllowedArea = true;
    public static boolean bShowAllAllowed = false;

    // Location
    public static LocationManager mLocationManager = null;
    public static Location mLocation = null;
    public static boolean isGPSEnabled = false;
    public static boolean bUseLocationFlag = false;

    /**
     * Null until onCreate runs; postToast and startWiFiScan check it so static callers do nothing
     * before then.
     */
    static Context appContext = null;
    static final int PERMISSIONS_REQUEST = 1;
    /**
     * The stepping flag drops this long after the last step event.
     */
    static final long STEP_TIMEOUT_MSEC = 2000;
    static final Runnable mStopStepping = () -> bSteppingFlag = false;

    /**
     * Set when the binding connects and cleared on disconnect; startRanging returns early while it
     * is null.
     */
    FTMRTT_Service mService = null;
    private boolean bBound = false;
    private SensorManager mSensorManager = null;

    /**
     * Ranging is started from the connection callback, so nothing ranges until the service is
     * bound and bRangingFlag is set.
     */
    private final ServiceConnection mConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The cast to LocalBinder works only because the service runs in this process and
            // hands back its own binder.
            mService = ((FTMRTT_Service.LocalBinder) binder).getService();
            bBound = true;
            if (DBG) Log.i("onServiceConnected", "Bound to " + name);
            if (bRangingFlag) startRanging("onServiceConnected");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            mService = null;
            bBound = false;
        }
    };

    /**
     * Each broadcast replaces the whole text screen with the message split on newlines; a
     * broadcast without the message extra leaves the screen unchanged.
     */
    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String message = intent.getStringExtra(FTMRTT_Service.SERVICE_MESSAGE);
            if (message != null) showLines(message.split("\n"));
        }
    };

    private final SensorEventListener mSensorListener = new SensorEventListener() {
        // Arrays are reused across events, so one listener instance must not be driven from two
        // threads at once.
        private final float[] rotation = new float[9];
        private final float[] orientation = new float[3];

        @Override
        public void onSensorChanged(SensorEvent event) {
            if (event.sensor.getType() == Sensor.TYPE_ROTATION_VECTOR) {
                SensorManager.getRotationMatrixFromVector(rotation, event.values);
                SensorManager.getOrientation(rotation, orientation);
                // getOrientation gives the azimuth in radians in [-pi, pi]; for example -pi/2
                // becomes -90 degrees, and (-90 + 360) % 360 = 270.
                azimuth = (Math.toDegrees(orientation[0]) + 360.) % 360.;
            } else if (event.sensor.getType() == Sensor.TYPE_STEP_DETECTOR) {
                bSteppingFlag = true;
                // Each step removes the pending clear and posts a new one, so the flag stays set
                // while steps come less than STEP_TIMEOUT_MSEC apart and drops 2 s after the last
                // one.
                mHandler.removeCallbacks(mStopStepping);
                mHandler.postDelayed(mStopStepping, STEP_TIMEOUT_MSEC);
            }
        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        appContext = getApplicationContext();

        // The text screen is inflated once and kept, so showScreen can switch between it and the
        // floor view without rebuilding either.
        textScreen = getLayoutInflater().inflate(R.layout.activity_main, null);
        for (int i = 0; i < nTxtLines; i++) {
            // Views are looked up by name, so the count in the layout must match nTxtLines; a
            // missing name gives a null slot.
            txtMessages[i] = textScreen.findViewById(getResources().getIdentifier("txt_message_" + i, "id", getPackageName()));
        }
        setContentView(textScreen);

        // Paints first: the site files may set the wall colour
        ShowGrid.setupPaints();
        ShowGrid.setupHeatmapPaints();
        ShowGrid.setupAnnulusPaints();

        // Site files come before setupBayesian, which works from the corners and responders read
        // here.
        readSiteFiles();
        Bayesian.setupBayesian();

        // FloorView is an inner class, so it needs a ShowGrid instance to be created.
        floorView = new ShowGrid().new FloorView(this);
        // The grid is set up at the floor view's size whichever screen shows: the text screen's
        // size is the one the floor view takes when it is shown
        textScreen.addOnLayoutChangeListener((view, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) -> {
            // Laying out the detached floor view at the text screen's size triggers its
            // onSizeChanged, which is where setupCanvasRelated runs; the flag gates this.
            if (bInitializeFloorViewFlag) floorView.layout(0, 0, right - left, bottom - top);
        });
        showScreen();

        // The service sets up mLocationManager and takes the last known location
        LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        isGPSEnabled = locationManager != null && locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);

        // From Android 13 the receiver is registered as not exported, so broadcasts from other
        // apps do not reach it.
        if (isAtLeastTiramisu()) {
            registerReceiver(mReceiver, serviceFilter(), Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(mReceiver, serviceFilter());
        }

        // With every permission already granted the service starts at once; otherwise it starts
        // from onRequestPermissionsResult.
        String[] missing = missingPermissions();
        if (missing.length == 0) {
            startFTMRTTService();
        } else {
            requestPermissions(missing, PERMISSIONS_REQUEST);
        }
    }

    // Reads parameters, bounding box, floor plans and responders from the app folder
    private void readSiteFiles() {
        // getExternalFilesDir can return null when shared storage is unavailable, and every file
        // below is resolved against this folder.
        fAppDir = getExternalFilesDir(null);
        floorPlansFileName = getString(R.string.FloorPlansFileName);

        // Parameters are parsed first in this method, so any values they set are in place for the
        // box, plan and responder reads and for setBurstSize at the end.
        String sParameters = FloorPlan.readJsonFile(new File(fAppDir, getString(R.string.ParametersFileName) + ".json"));
        if (sParameters != null)
            FloorPlan.parseParametersJson(FloorPlan.parseJsonString(sParameters), "MainActivity");

        // The JSON box is preferred; when that read returns null, zeroed corners are created if
        // none exist and the CSV box is read instead.
        if (FloorPlan.readBBoxJson(fAppDir, getString(R.string.BBoxFileName1)) == null) {
            if (FloorPlan.LLCorner == null) {
                FloorPlan.LLCorner = new double[3];
                FloorPlan.URCorner = new double[3];
            }
            BBox = FloorPlan.readBBoxCSV(fAppDir, getString(R.string.BBoxFileName2));
        }

        floorPlans = FloorPlan.readFloorPlansJson(fAppDir, floorPlansFileName);
        // The text plan is tried only when the JSON plan gives null.
        if (floorPlans == null) floorPlans = FloorPlan.readFloorPlansTxt(fAppDir, floorPlansFileName);
        // With neither a box nor a plan, setupBayesian spans the grid over the access points
        if (BBox == null && floorPlans == null) FloorPlan.LLCorner = FloorPlan.URCorner = null;

        String responderFileName = getString(R.string.ResponderFileName);
        // A JSON responder file wins whenever it exists; otherwise the CSV file of the same base
        // name is read.
        if (new File(fAppDir, responderFileName + ".json").exists()) {
            fixedResponders = Responder.readFixedRespondersJson(fAppDir, responderFileName);
        } else {
            fixedResponders = Responder.readFixedRespondersCSV(fAppDir, responderFileName);
        }
        // The map is emptied before refilling, so responders from an earlier read do not linger;
        // with duplicate MAC addresses the later entry wins.
        mapResponders.clear();
        if (fixedResponders != null) {
            for (Responder responder : fixedResponders) mapResponders.put(responder.getMacAddress(), responder);
        }
        Responder.extractAPBBox(mapResponders);
        // Runs last so a forced burst size from the parameters file takes effect.
        setBurstSize();
    }

    // Called once, from FloorView.onSizeChanged, when the canvas size is first known
    static void setupCanvasRelated(int height, int width) {
        // Skipped without corners or plans, leaving offsetperfloor as it was.
        if (FloorPlan.LLCorner != null && FloorPlan.nFloorPlans > 0) {
            // Pixels per floor: the floors are stacked on the canvas at the scale computeTransform
            // picks
            double dx = FloorPlan.URCorner[0] - FloorPlan.LLCorner[0];
            double dy = FloorPlan.URCorner[1] - FloorPlan.LLCorner[1];
            // The scale is the smaller of the width fit and the fit of all floors stacked in the
            // height; for a 20 by 10 box, 2 floors and a 720 by 1280 canvas, min(720/20, 1280/20)
            // = 36, so each floor is offset by 10 * 36 = 360 pixels.
            ShowGrid.offsetperfloor = dy * Math.min(width / dx, height / (FloorPlan.nFloorPlans * dy));
        }
        // A floor plan bitmap file is preferred, and only that path calls computeTransform here;
        // otherwise the bitmap is drawn from floorPlans.
        Bitmap rawBitmap = FloorPlan.readFloorPlanBitmap(fAppDir, floorPlansFileName);
        if (rawBitmap != null) {
            floorplanBitmap = FloorPlan.makeFloorPlanBitmapFromRaw(rawBitmap, height, width);
            ShowGrid.computeTransform(new Canvas(floorplanBitmap));
        } else {
            floorplanBitmap = ShowGrid.drawFloorPlanBitmap(floorPlans, height, width);
        }
        // Opaque background behind the walls: the grid takes transparent pixels for walls
        if (floorplanBitmap != null) new Canvas(floorplanBitmap).drawColor(Color.WHITE, PorterDuff.Mode.DST_OVER);
        // The grid is initialized last, after the bitmap it is laid over exists.
        Bayesian.initializeBayesian(height, width);
    }

    /**
     * The forced size of the current mode replaces nRttBurstSize, and 0 keeps the current size;
     * for example one-sided with nForcedOnesidedBurstSize 5 gives 5, and switching back with
     * nForcedBurstSize 0 keeps 5.
     */
    static void setBurstSize() {
        int forced = bTwoSidedFlag ? nForcedBurstSize : nForcedOnesidedBurstSize;
        if (forced != 0) nRttBurstSize = forced;
    }

    private void showScreen() {
        setContentView(bFloorPlanFlag ? floorView : textScreen);
    }

    private void showLines(String[] lines) {
        // Slots beyond the message are blanked, and message lines beyond nTxtLines are dropped.
        for (int i = 0; i < nTxtLines; i++) {
            txtMessages[i].setText(i < lines.length ? lines[i] : "");
        }
    }

    /**
     * Only these three service actions reach mReceiver.
     */
    private static IntentFilter serviceFilter() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(FTMRTT_Service.SERVICE_WIFISCAN);
        filter.addAction(FTMRTT_Service.SERVICE_RANGING);
        filter.addAction(FTMRTT_Service.SERVICE_POSITION);
        return filter;
    }

    /**
     * Nearby Wi-Fi devices and notification permissions are asked for only from Android 13; the
     * list returned holds just those not yet granted.
     */
    private String[] missingPermissions() {
        List<String> permissions = new ArrayList<>(List.of(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION));
        if (isAtLeastTiramisu()) {
            permissions.add(Manifest.permission.NEARBY_WIFI_DEVICES);
            permissions.add(Manifest.permission.POST_NOTIFICATIONS);
        }
        permissions.removeIf(permission -> checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED);
        return permissions.toArray(new String[0]);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Results for other request codes are ignored.
        if (requestCode != PERMISSIONS_REQUEST) return;
        // Permissions are checked afresh rather than read from grantResults, so a grant the user
        // gave earlier still counts.
        String[] missing = missingPermissions();
        if (missing.length == 0) {
            startFTMRTTService();
        } else {
            String message = "Permission denied (" + String.join(", ", missing) + ") - service not started";
            Log.e("onRequestPermissionsResult", message);
            showLines(new String[] {message});
            postToast(message, Toast.LENGTH_LONG);
        }
    }

    private void startFTMRTTService() {
        // With the service disabled, nothing starts and no ranging happens.
        if (!bUseServiceFlag) return;
        // The Messenger lets the service show toasts here: the message object is the text and arg1
        // the toast duration.
        Handler toastHandler = new Handler(Looper.getMainLooper(), msg -> {
            Toast.makeText(this, (String) msg.obj, msg.arg1).show();
            return true;
        });
        Intent intent = new Intent(this, FTMRTT_Service.class);
        intent.putExtra("MESSENGER", new Messenger(toastHandler));
        // Starting makes the service outlive the binding; binding gives mService for direct calls,
        // and BIND_AUTO_CREATE creates the service if needed.
        startForegroundService(intent);
        bindService(new Intent(this, FTMRTT_Service.class), mConnection, Context.BIND_AUTO_CREATE);
    }

    // The service never starts work itself: one Wi-Fi scan and the first ranging request come from
    // here, the service's callbacks keep both going
    private void startRanging(String from) {
        if (mService == null) return;
        // The scan may be declined by startWiFiScan's interval check, while the ranging request is
        // always sent.
        if (bUseWifiScans) startWiFiScan(from);
        mService.doRanging(from);
    }

    @Override
    protected void onStart() {
        super.onStart();
        bBackgroundFlag = false;
        // Sensors are registered only when heading tracking is on, and a sensor the device lacks
        // is skipped.
        if (!bKeepTrackOfHeading) return;
        mSensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
        for (int type : new int[] {Sensor.TYPE_ROTATION_VECTOR, Sensor.TYPE_STEP_DETECTOR}) {
            Sensor sensor = mSensorManager.getDefaultSensor(type);
            if (sensor != null) mSensorManager.registerListener(mSensorListener, sensor, SensorManager.SENSOR_DELAY_UI);
        }
        // Refreshes the declination from the last location once heading tracking is on.
        if (mLocation != null) showLocation("onStart", mLocation);
    }

    @Override
    protected void onStop() {
        if (mSensorManager != null) mSensorManager.unregisterListener(mSensorListener);
        // The pending clear is dropped and the flag reset, so a stale stepping state does not
        // persist while the sensors are off.
        mHandler.removeCallbacks(mStopStepping);
        bSteppingFlag = false;
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        unregisterReceiver(mReceiver);
        // Unbinding only when bound avoids the exception unbindService throws for an unknown
        // connection.
        if (bBound) unbindService(mConnection);
        bBound = false;
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Check marks mirror the static flags each time the menu opens, so changes made elsewhere
        // show up too.
        menu.findItem(R.id.menuRange).setChecked(bRangingFlag);
        menu.findItem(R.id.menuTwoSided).setChecked(bTwoSidedFlag);
        menu.findItem(R.id.menuForce).setChecked(bForce80211mcFlag);
        menu.findItem(R.id.menuIgnore24).setChecked(bIgnore24GHzFlag);
        menu.findItem(R.id.menuIgnore5).setChecked(bIgnore5GHzFlag);
        menu.findItem(R.id.menuIgnore6).setChecked(bIgnore6GHzFlag);
        menu.findItem(R.id.menuIgnoreDFS).setChecked(bIgnoreDFSFlag);
        menu.findItem(R.id.menuNonResponders).setChecked(bIgnoreUnadvertized);
        menu.findItem(R.id.menuUseRangeProbes).setChecked(bUseRangeProbes);
        menu.findItem(R.id.menuUseWifiScans).setChecked(bUseWifiScans);
        menu.findItem(R.id.menuUseSortOnDistance).setChecked(bResortOnDistanceRssiFlag);
        menu.findItem(R.id.menuUseSortOnLastSeen).setChecked(bResortOnLastSeenRssiFlag);
        menu.findItem(R.id.menuUseSortOnRssi).setChecked(bResortOnRssiLastSeenFlag);
        menu.findItem(R.id.menuShowText).setChecked(bShowAPInfoFlag);
        menu.findItem(R.id.menuFloorPlan).setChecked(bFloorPlanFlag);
        menu.findItem(R.id.menuSave).setChecked(dataRangingOut != null);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.menuRange) {
            bRangingFlag = !bRangingFlag;
            // Turning ranging off only clears the flag for other code to see; turning it on sends
            // a new scan and request.
            if (bRangingFlag) startRanging("menuRange");
        } else if (id == R.id.menuTwoSided) {
            bTwoSidedFlag = !bTwoSidedFlag;
            // The two-sided switch changes the RTT model and the burst size together.
            if (bTwoSidedFlag) {
                Bayesian.selectTwoSidedRTT();
            } else {
                Bayesian.selectOneSidedRTT();
            }
            setBurstSize();
            bRespondersChanged = true;
        } else if (id == R.id.menuForce) {
            bForce80211mcFlag = !bForce80211mcFlag;
            bRespondersChanged = true;
        } else if (id == R.id.menuIgnore24) {
            bIgnore24GHzFlag = !bIgnore24GHzFlag;
            bRespondersChanged = true;
        } else if (id == R.id.menuIgnore5) {
            bIgnore5GHzFlag = !bIgnore5GHzFlag;
            bRespondersChanged = true;
        } else if (id == R.id.menuIgnore6) {
            bIgnore6GHzFlag = !bIgnore6GHzFlag;
            bRespondersChanged = true;
        } else if (id == R.id.menuIgnoreDFS) {
            bIgnoreDFSFlag = !bIgnoreDFSFlag;
            bRespondersChanged = true;
        } else if (id == R.id.menuNonResponders) {
            bIgnoreUnadvertized = !bIgnoreUnadvertized;
            bRespondersChanged = true;
        } else if (id == R.id.menuUseRangeProbes) {
            bUseRangeProbes = !bUseRangeProbes;
            bRespondersChanged = true;
        } else if (id == R.id.menuUseWifiScans) {
            bUseWifiScans = !bUseWifiScans;
        } else if (id == R.id.menuUseSortOnDistance || id == R.id.menuUseSortOnLastSeen || id == R.id.menuUseSortOnRssi) {
            bResortOnDistanceRssiFlag = id == R.id.menuUseSortOnDistance;
            bResortOnLastSeenRssiFlag = id == R.id.menuUseSortOnLastSeen;
            bResortOnRssiLastSeenFlag = id == R.id.menuUseSortOnRssi;
            bRespondersChanged = true;
        } else if (id == R.id.menuShowText) {
            bShowAPInfoFlag = !bShowAPInfoFlag;
            // Redraws the floor view so the access point text appears or disappears.
            floorView.invalidate();
        } else if (id == R.id.menuFloorPlan) {
            bFloorPlanFlag = !bFloorPlanFlag;
            showScreen();
        } else if (id == R.id.menuSave) {
            toggleLogFile();
        } else if (id == R.id.menuVersion) {
            postToast("Version " + BuildConfig.VERSION_NAME, Toast.LENGTH_LONG);
        } else if (id == R.id.menuExit) {
            // Unbinding comes before stopService because a started service still bound with
            // BIND_AUTO_CREATE is not destroyed until it is unbound.
            bExitingFlag = true;
            if (bBound) unbindService(mConnection);
            bBound = false;
            stopService(new Intent(this, FTMRTT_Service.class));
            finish();
        } else {
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    // Opens a log file in the app folder, or closes the open one
    private void toggleLogFile() {
        if (dataRangingOut == null) {
            // The name is ftmrtt_ followed by the local time in yyyyMMdd_HHmmss format, so each
            // log gets its own file.
            File file = new File(fAppDir, "ftmrtt_" + new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(System.currentTimeMillis()) + ".txt");
            try {
                dataRangingOut = new FileOutputStream(file);
                bLogToFile = true;
                postToast("Logging to " + file, Toast.LENGTH_LONG);
            } catch (IOException e) {
                postToast("Can't open " + file + " " + e, Toast.LENGTH_LONG);
            }
        } else {
            // The flag and field are cleared before the close, so code that checks them stops
            // reaching the stream that is being closed.
            bLogToFile = false;
            OutputStream out = dataRangingOut;
            dataRangingOut = null;
            try {
                out.close();
            } catch (IOException e) {
                android.util.Log.e("toggleLogFile", "close " + e);
            }
            postToast("Log file closed", Toast.LENGTH_LONG);
        }
    }

    // Not through com.gardarel.ftmrtt.Log: a failing write would recurse
    public static boolean writeRangingString(OutputStream out, String string) {
        // A failed write is logged and reported as false; the stream stays open.
        try {
            out.write(string.getBytes(StandardCharsets.UTF_8));
            return true;
        } catch (IOException e) {
            android.util.Log.e("writeRangingString", "write failed " + e);
            return false;
        }
    }

    // Shows a toast from any thread
    public static void postToast(String message, int duration) {
        // Always logged; the toast is shown only after onCreate has set appContext, and posting to
        // mHandler makes the call safe from any thread.
        android.util.Log.w("postToast", message);
        if (appContext == null) return;
        mHandler.post(() -> Toast.makeText(appContext, message, duration).show());
    }

    public static boolean isAtLeastR() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.R;
    }

    public static boolean isAtLeastSnowCone() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.S;
    }

    public static boolean isAtLeastTiramisu() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU;
    }

    public static boolean isAtLeastUpsideDownCake() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE;
    }

    static boolean isCounted(int frequency, boolean is80211mc, boolean force80211mc) {
        // A band filter drops the frequency first; after that, with bIgnoreUnadvertized set, only
        // an 802.11mc responder or a forced one counts, and with it clear everything that passed
        // counts.
        if (bIgnore24GHzFlag && Responder.is24GHz(frequency)) return false;
        if (bIgnore5GHzFlag && Responder.is5GHz(frequency)) return false;
        if (bIgnore6GHzFlag && Responder.is6GHz(frequency)) return false;
        return !bIgnoreUnadvertized || is80211mc || force80211mc;
    }

    public static boolean isCounted(Responder responder, boolean force80211mc) {
        return isCounted(responder.getFrequency(), responder.is80211mcResponder(), force80211mc);
    }

    public static boolean isCounted(ScanResult scanResult, boolean force80211mc) {
        return isCounted(scanResult.frequency, scanResult.is80211mcResponder(), force80211mc);
    }

    // Starts a Wi-Fi scan unless one was started less than mScanInterval seconds ago
    public static boolean startWiFiScan(String from) {
        long mTime = SystemClock.elapsedRealtime();
        // With mScanInterval 30 and a scan started at 100000 ms, a call at 125000 ms is refused
        // because 25000 < 30000, and a call at 130000 ms goes ahead.
        if (mScanStarted != 0 && mTime - mScanStarted < 1000L * mScanInterval) {
            if (DBG) Log.v("startWiFiScan", "Too soon for a Wi-Fi scan (" + from + ")");
            return false;
        }
        WifiManager wifiManager = appContext == null ? null : (WifiManager) appContext.getSystemService(Context.WIFI_SERVICE);
        if (wifiManager == null || !wifiManager.startScan()) {
            Log.e("startWiFiScan", "Wi-Fi scan not started (" + from + ")");
            return false;
        }
        // mScanStarted moves only on a successful start, so a failed attempt can be retried at
        // once.
        bWifiScanBusy = true;
        mScanStarted = mTime;
        if (DBG) Log.i("startWiFiScan", "Started Wi-Fi scan (" + from + ")");
        return true;
    }

    public static boolean isScanThrottled(Context context) {
        WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        return wifiManager != null && wifiManager.isScanThrottleEnabled();
    }

    public static boolean isAirPlaneMode(Context context) {
        return Settings.Global.getInt(context.getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 0) != 0;
    }

    // Marks the responders seen in a scan: verified, 802.11mc flag, RSSI, last seen and channel
    public static void adjustRespondersWiFi(Map<MacAddress, Responder> mapResponders, List<ScanResult> scanResults,
                                            boolean bShowFlag, String from) {
        long mTime = SystemClock.elapsedRealtime();
        for (ScanResult scanResult : scanResults) {
            // Only responders already in the map are updated; scan results for unknown addresses
            // are skipped and none are added.
            Responder responder = mapResponders.get(MacAddress.fromString(scanResult.BSSID));
            if (responder == null) continue;
            // Channel data is rewritten and bRespondersChanged set only on first sighting or when
            // frequency or width changed; the 802.11mc flag, RSSI and last-seen time change every
            // time without setting it.
            if (!responder.isVerified() || responder.getFrequency() != scanResult.frequency ||
                    responder.getChannelWidth() != scanResult.channelWidth) {
                responder.setVerified(true);
                responder.setFrequency(scanResult.frequency);
                responder.setChannelWidth(scanResult.channelWidth);
                responder.setCenterFreq0(scanResult.centerFreq0);
                responder.setCenterFreq1(scanResult.centerFreq1);
                bRespondersChanged = true;
            }
            responder.set80211mcResponder(scanResult.is80211mcResponder());
            responder.setRSSI(scanResult.level);
            responder.setLastSeen(mTime);
            if (bShowFlag) Log.i("adjustRespondersWiFi", responder + " (" + from + ")");
        }
    }

    public static void makeUpNewRangingRequest(String from) {
        // With fixed responders off, the service's current request is left as it was.
        if (bUseFixedResponders) FTMRTT_Service.rangingRequest = FTMRTT_Service.setupRangingRequest(fixedResponders, from);
    }

    // Logs a location and takes the magnetic declination there
    public static void showLocation(String tag, Location location) {
        if (location == null) {
            Log.w(tag, "No location");
            return;
        }
        Log.i(tag, "Location " + location.getLatitude() + " " + location.getLongitude() + " " + location.getAltitude() +
                " (" + location.getAccuracy() + " m)");
        if (bKeepTrackOfHeading) {
            // Declination is in degrees, from the location's coordinates, altitude and fix time in
            // milliseconds, and is taken only while heading tracking is on.
            declination = new GeomagneticField((float) location.getLatitude(), (float) location.getLongitude(),
                    (float) location.getAltitude(), location.getTime()).getDeclination();
        }
    }
}
