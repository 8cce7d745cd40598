/*
 * Puts a site into the app's files folder and the phone into WifiWorld, then drives MainActivity
 * through Robolectric. install and grantAndSwitchOn must come before launch. launch stores the
 * service controller in the static service field that tap and report use later. launch starts the
 * service from the activity's start intent before the activity is started and resumed. tap
 * destroys the service whenever the activity has stopped it. runFor advances the wall clock and
 * the main looper together in 100 ms steps, so the service's threads and posted tasks move
 * together. The run test reads its options from system properties, and the other tests call these
 * helpers directly.
 */
package com.gardarel.ftmrtt;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.wifi.rtt.ResponderConfig;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;
import org.robolectric.shadows.ShadowToast;

/**
 * Stand-in for the phone and its user (not part of the app): puts a site into the app folder,
 * grants the permissions, switches location on, launches MainActivity, taps the menu items given,
 * starts and binds the service the activity asked for, feeds heading and steps, lets the app run,
 * then prints the screen, the notification and the position estimate and writes the screen as a
 * PNG. Options (system properties): site, world (the responders .json of the access points there,
 * default the site's), phone (x,y[,z] in meters), location (the phone's GPS fix, lat,lon), seconds, tap (menu item ids), heading (degrees
 * east of north), steps (true/false), png.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {

    static ServiceController<FTMRTT_Service> service;
    static final Sensor rotation = ShadowSensor.newInstance(Sensor.TYPE_ROTATION_VECTOR);
    static final Sensor stepDetector = ShadowSensor.newInstance(Sensor.TYPE_STEP_DETECTOR);

    @Test
    public void run() throws Exception {
        String heading = System.getProperty("heading");
        boolean steps = Boolean.getBoolean("steps");
        install(new File(System.getProperty("site", "examples/hall")),
                Arrays.stream(System.getProperty("phone", "5,5").split(",")).mapToDouble(Double::parseDouble).toArray());
        grantAndSwitchOn();
        String location = System.getProperty("location");
        if (location != null) {
            Location fix = new Location(LocationManager.GPS_PROVIDER);
            fix.setLatitude(Double.parseDouble(location.split(",")[0]));
            fix.setLongitude(Double.parseDouble(location.split(",")[1]));
            fix.setTime(System.currentTimeMillis());
            shadowOf(RuntimeEnvironment.getApplication().getSystemService(LocationManager.class)).simulateLocation(fix);
        }
        if (heading != null) sensors().addSensor(rotation);
        if (steps) sensors().addSensor(stepDetector);
        MainActivity activity = launch(System.getProperty("tap", "").split(","));
        if (heading != null) turn(Double.parseDouble(heading));
        runFor(Double.parseDouble(System.getProperty("seconds", "10")), steps);
        MainActivity.bExitingFlag = true;
        report(activity);
    }

    static ShadowSensorManager sensors() {
        return shadowOf(RuntimeEnvironment.getApplication().getSystemService(SensorManager.class));
    }

    /** The site's files into the app folder; its access points and the phone into WifiWorld. */
    static File install(File site, double[] phone) throws Exception {
        File appDir = RuntimeEnvironment.getApplication().getExternalFilesDir(null);
        for (File file : site.listFiles()) {
            Files.copy(file.toPath(), new File(appDir, file.getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        File responders = new File(System.getProperty("world", new File(site, "responders.json").getPath()));
        if (responders.exists()) WifiWorld.load(responders.toPath());
        WifiWorld.placePhone(phone[0], phone[1], phone.length > 2 ? phone[2] : 1.0);
        return appDir;
    }

    static void grantAndSwitchOn() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_WIFI_STATE, Manifest.permission.CHANGE_WIFI_STATE,
                Manifest.permission.NEARBY_WIFI_DEVICES, Manifest.permission.POST_NOTIFICATIONS);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_LOCATION, true);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_LOCATION_GPS, true);
        LocationManager locationManager = app.getSystemService(LocationManager.class);
        shadowOf(locationManager).setLocationEnabled(true);
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
    }

    /**
     * Launches MainActivity; the menu items given are tapped as it opens, then the service it asks
     * for is created, started and bound as a phone does.
     */
    static MainActivity launch(String... taps) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        service = Robolectric.buildService(FTMRTT_Service.class);
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, FTMRTT_Service.class), service.get().onBind(null));
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).create();
        for (String item : taps) {
            if (!item.isEmpty()) shadowOf(controller.get()).clickMenuItem(R.id.class.getField(item.trim()).getInt(null));
        }
        Intent intent = shadowOf(app).getNextStartedService();
        if (intent != null) service.withIntent(intent).create().startCommand(0, 1);
        MainActivity activity = controller.start().postCreate(null).resume().visible().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    static void tap(MainActivity activity, String item) throws Exception {
        shadowOf(activity).clickMenuItem(R.id.class.getField(item).getInt(null));
        shadowOf(Looper.getMainLooper()).idle();
        if (shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService() != null) service.destroy();
    }

    /** The phone held flat, pointing the given degrees east of north. */
    static void turn(double degrees) {
        double half = Math.toRadians(degrees) / 2;
        sensors().sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(rotation).setTimestamp(1)
                .setValues(new float[] {0f, 0f, (float) -Math.sin(half), (float) Math.cos(half), 0f}).build());
    }

    /** Lets the main looper and the service's threads run, the clocks in step; a step every 500 msec. */
    static void runFor(double seconds, boolean steps) throws InterruptedException {
        for (long t = 0; t < seconds * 1000; t += 100) {
            if (steps && t % 500 == 0) sensors().sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                    .setSensor(stepDetector).setTimestamp(t + 1).setValues(new float[] {1f}).build());
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
    }

    static String textScreen(MainActivity activity) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < MainActivity.nTxtLines; i++) {
            TextView line = activity.findViewById(activity.getResources().getIdentifier("txt_message_" + i, "id", activity.getPackageName()));
            if (line != null && line.length() > 0) sb.append(line.getText()).append('\n');
        }
        return sb.toString();
    }

    private void report(MainActivity activity) throws Exception {
        if (service.get().getApplicationContext() != null) {
            Notification notification = shadowOf(service.get()).getLastForegroundNotification();
            System.out.println("=== notification: " + (notification == null ? null : notification.extras.getCharSequence(Notification.EXTRA_TEXT)));
            if (notification != null) System.out.println(notification.extras.getCharSequence(Notification.EXTRA_BIG_TEXT));
        }
        System.out.println("=== " + ShadowToast.shownToastCount() + " toasts, the last: " + ShadowToast.getTextOfLatestToast());
        System.out.println("=== position estimate: most likely " + Arrays.toString(Bayesian.MLCTpos) +
                " expected " + Arrays.toString(Bayesian.EVCTpos) + " (phone at " + Arrays.toString(WifiWorld.phone) + ")");
        System.out.println("=== grid " + Bayesian.nx + " x " + Bayesian.ny + " x " + Bayesian.nz + " cells over x " + Bayesian.xmin + ".." +
                Bayesian.xmax + ", y " + Bayesian.ymin + ".." + Bayesian.ymax);
        if (FTMRTT_Service.rangingRequest != null) {
            System.out.println("=== ranging request");
            for (ResponderConfig peer : FTMRTT_Service.rangingRequest.getRttResponders()) {
                System.out.println(peer.getMacAddress() + " " + peer.getFrequencyMhz() + " MHz" + (peer.is80211mcSupported() ? " two-sided" : " one-sided"));
            }
        }
        for (File log : RuntimeEnvironment.getApplication().getExternalFilesDir(null).listFiles((dir, name) -> name.startsWith("ftmrtt_"))) {
            List<String> lines = Files.readAllLines(log.toPath());
            System.out.println("=== log file " + log.getName() + ": " + lines.size() + " lines, the first: " + (lines.isEmpty() ? "" : lines.get(0)));
        }
        System.out.println("=== access points");
        for (Responder responder : MainActivity.mapResponders.values()) {
            System.out.println(responder.getBSSID() + " " + responder.getFrequency() + " MHz " + (responder.isVerified() ? "verified" : "not verified") +
                    " at " + Arrays.toString(responder.getCarPosition()) + ", " + responder.getDistance() + " m away");
        }
        System.out.println("=== azimuth " + MainActivity.azimuth + " stepping " + MainActivity.bSteppingFlag);
        View screen = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        String png = System.getProperty("png", "target/screen.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("=== screen written to " + png);
        if (MainActivity.bFloorPlanFlag) tap(activity, "menuFloorPlan");
        System.out.println("=== text screen\n" + textScreen(activity));
    }
}
