/*
 * Robolectric tests for the floor plan readers: one checks that the text reader gives the same
 * contours as the JSON reader for the hall example and leaves the bounding box alone, the other
 * that a two-floor text plan keeps every vertex. Both use the static FloorPlan corners, so each
 * test sets them before reading.
 */
package com.gardarel.ftmrtt;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FloorPlanReadersTest {

    @Test
    public void thePlanAsTxtLoadsTheSameContoursAsJson() throws Exception {
        File dir = StartApp.install(new File("examples/hall"), new double[] {5, 5});
        // Clearing the corners makes readBBoxJson set them from the file, not from values left by
        // another test.
        FloorPlan.LLCorner = FloorPlan.URCorner = null;
        FloorPlan.readBBoxJson(dir, "bbox");
        ArrayList<ArrayList<ArrayList<float[]>>> json = FloorPlan.readFloorPlansJson(dir, "floorplans");
        // The text plan is copied into the same folder under the same base name, so both readers
        // read the same site.
        Files.copy(new File("src/test/resources/hall-floorplans.txt").toPath(), new File(dir, "floorplans.txt").toPath());
        ArrayList<ArrayList<ArrayList<float[]>>> txt = FloorPlan.readFloorPlansTxt(dir, "floorplans");

        assertEquals(1, txt.size());
        // the break (-9999, -9999) in the outer wall frame is no corner: the box stays (0, 0)-(20, 10)
        assertArrayEquals(new double[] {0, 0, 20, 10}, new double[] {FloorPlan.LLCorner[0], FloorPlan.LLCorner[1],
                FloorPlan.URCorner[0], FloorPlan.URCorner[1]}, 1.);
        // Contour counts, vertex counts and every vertex are compared exactly, with a delta of 0.
        assertEquals(json.get(0).size(), txt.get(0).size());
        for (int c = 0; c < json.get(0).size(); c++) {
            assertEquals(json.get(0).get(c).size(), txt.get(0).get(c).size());
            for (int v = 0; v < json.get(0).get(c).size(); v++) {
                assertArrayEquals(json.get(0).get(c).get(v), txt.get(0).get(c).get(v), 0f);
            }
        }
    }

    @Test
    public void aTwoFloorPlanWithHeightsKeepsEveryVertex() throws Exception {
        File dir = StartApp.install(new File("examples/hall"), new double[] {5, 5});
        // Fresh zeroed corners, as readSiteFiles creates them before a CSV box read.
        FloorPlan.LLCorner = new double[3];
        FloorPlan.URCorner = new double[3];
        // Two floors, each a single rectangle of four vertices written with three coordinates.
        Files.writeString(new File(dir, "floorplans.txt").toPath(), "F 0, 3, 6\n{\n" +
                "{ { {0,0,0},{20,0,0},{20,10,0},{0,10,0} } },\n{ { {0,0,3},{20,0,3},{20,10,3},{0,10,3} } }\n}\n");
        ArrayList<ArrayList<ArrayList<float[]>>> txt = FloorPlan.readFloorPlansTxt(dir, "floorplans");

        assertEquals(2, txt.size());
        for (ArrayList<ArrayList<float[]>> floor : txt) {
            assertEquals(1, floor.size());
            assertEquals(4, floor.get(0).size());
            // The expected vertex has two values, and assertArrayEquals also checks the length, so
            // the third coordinate must not be kept.
            assertArrayEquals(new float[] {20, 10}, floor.get(0).get(2), 0f);
        }
    }
}
