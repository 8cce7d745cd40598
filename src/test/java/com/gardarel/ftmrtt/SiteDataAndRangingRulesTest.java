/*
 * Unit checks of site loading and ranging rules, without launching the activity. They cover
 * reading responders from CSV, the 2.4 GHz probe frequencies, imperial and geographic plan units,
 * JSON repair and the running median range. A final check confirms the Bayesian grid initializes
 * with wall insertion off. Each test sets the static fields it relies on itself, by parsing JSON
 * or assigning them directly.
 */
package com.gardarel.ftmrtt;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.location.Location;
import android.net.MacAddress;
import android.os.SystemClock;

import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SiteDataAndRangingRulesTest {

    @Test
    public void aCsvRespondersFileIsRead() throws Exception {
        File dir = RuntimeEnvironment.getApplication().getExternalFilesDir(null);
        // Files.copy throws if the target already exists, so this relies on a fresh app folder for
        // each test.
        Files.copy(new File("src/test/resources/hall-responders.csv").toPath(), new File(dir, "responders.csv").toPath());
        Responder[] responders = Responder.readFixedRespondersCSV(dir, "responders");

        assertEquals(4, responders.length);
        assertEquals("a0:b1:c2:d3:e4:03", responders[2].getBSSID());
        assertEquals(2412, responders[2].getFrequency());
        // The third row of the CSV must give both the radio settings and the position (19, 9) at a
        // height of 2.5.
        assertArrayEquals(new double[] {19, 9, 2.5}, responders[2].getCarPosition(), 0.);
    }

    @Test
    public void rangeProbesOn24GHzTryChannels1To13() {
        int[] channels = new int[13];
        // Row 0 of Responder.frequencies holds the 2.4 GHz table; its first 13 entries must map to
        // channels 1 through 13 in order, e.g. 2412 MHz to 1 and 2472 MHz to 13.
        for (int i = 0; i < 13; i++) channels[i] = Responder.convertFrequencyMhzToChannel(Responder.frequencies[0][i]);
        assertArrayEquals(new int[] {1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13}, channels);
    }

    @Test
    public void imperialUnitsAreInches() throws Exception {
        FloorPlan.parseCommonJson(new JSONObject("{\"units\":\"imperial\", \"bbox\":[0, 0, 1000, 500]}"), "test");
        // Imperial coordinates are read as inches at 0.0254 m each, so the box corner 1000 by 500
        // becomes 25.4 m by 12.7 m.
        assertArrayEquals(new double[] {0., 0., 25.4, 12.7}, MainActivity.BBox, 1e-9);
    }

    @Test
    public void theDeviceLocationIsMappedOntoThePlan() throws Exception {
        FloorPlan.parseCommonJson(new JSONObject("{\"units\":\"meters\", \"type\":\"geographical\", \"origin\":[45, 7], " +
                "\"angle\":0, \"bbox\":[0, 0, 20, 10]}"), "test");
        Responder responder = new Responder("a0:b1:c2:d3:e4:02", "ftm", 5180, 80, Responder.PREAMBLE_VHT, Responder.RESPONDER_AP,
                null, new double[] {19, 1, 2.5});
        Map<MacAddress, Responder> map = new HashMap<>();
        map.put(responder.getMacAddress(), responder);
        // the phone at (15, 3) on the plan, 2.5 m below the access point
        MainActivity.mLocation = new Location("gps");
        // 111111.111 m per degree of latitude turns 3 m north into degrees. The longitude step is
        // widened by 1/cos(45°) because a degree of longitude is shorter at that latitude.
        MainActivity.mLocation.setLatitude(45. + 3. / 111111.11111111111);
        MainActivity.mLocation.setLongitude(7. + 15. / (111111.11111111111 * Math.cos(Math.toRadians(45.))));
        // With this flag set, the device location is used to place the phone on the plan.
        MainActivity.bUseLocationFlag = true;

        Responder.prepareResponders(map, new double[3]);
        // The phone maps to (15, 3, 0) against the access point at (19, 1, 2.5). That gives
        // offsets 4, 2 and 2.5, so the distance is √26.25 ≈ 5.12 m, within 0.01.
        assertEquals(Math.sqrt(16 + 4 + 2.5 * 2.5), responder.getDistance(), 0.01);
    }

    @Test
    public void aJsonFileWithAStrayCommaOrAMissingColonIsRepaired() {
        // A trailing comma before the closing brace must be dropped so that dx still reads as 1.
        assertEquals(1, FloorPlan.parseJsonString("{\"dx\":1,}").optInt("dx"));
        // A missing colon between key and value must be inserted so that key "a" maps to "b".
        assertEquals("b", FloorPlan.parseJsonString("{\"a\" \"b\"}").optString("a"));
    }

    @Test
    public void theMedianRangeFollowsEachNewReading() {
        Responder responder = new Responder("a0:b1:c2:d3:e4:01", "ftm", 5180, 80, Responder.PREAMBLE_VHT);
        long now = SystemClock.elapsedRealtime();
        responder.setRTTdistance(5000, 100, now);
        // With a single reading the median is that reading.
        assertEquals(5000, responder.getRTTdistance(false));
        responder.setRTTdistance(7000, 100, now);
        // With two readings, 5000 and 7000, the median is their mean, 6000. The reading with the
        // same timestamp must be kept, not replaced.
        assertEquals(6000, responder.getRTTdistance(false));
    }

    @Test
    public void withoutWallInsertionTheGridIsStillReady() throws Exception {
        File dir = StartApp.install(new File("examples/hall"), new double[] {5, 5});
        FloorPlan.readBBoxJson(dir, "bbox");
        Bayesian.setupBayesian();
        // Wall insertion is turned off after setup and before initialization, so
        // initializeBayesian runs on a blank 400 by 200 bitmap without scanning it for walls.
        Bayesian.bInsertWallsFlag = false;
        MainActivity.floorplanBitmap = Bitmap.createBitmap(400, 200, Bitmap.Config.ARGB_8888);
        Bayesian.initializeBayesian(200, 400);
        assertTrue(MainActivity.bBayesianInitialized);
    }
}
