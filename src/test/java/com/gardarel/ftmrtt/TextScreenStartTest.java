/*
 * Starts the hall on the text screen by switching ShowFloorPlan off in parameters.json, with the
 * phone at (15, 3). After four seconds the bracketed position must be within 1 m of the phone.
 * Switching to the floor plan must then reuse the floor-plan bitmap prepared at start. It must
 * also size the floor view to the canvas.
 */
package com.gardarel.ftmrtt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.graphics.Bitmap;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class TextScreenStartTest {

    @Test
    public void startedOnTheTextScreenItShowsThePositionAndTheFloorPlanLaterShowsTheSameGrid() throws Exception {
        Path parameters = StartApp.install(new File("examples/hall"), new double[] {15, 3}).toPath().resolve("parameters.json");
        // The replace only matches the exact text "ShowFloorPlan":true with no spaces; any other
        // spelling leaves the file unchanged.
        Files.writeString(parameters, Files.readString(parameters).replace("\"ShowFloorPlan\":true", "\"ShowFloorPlan\":false"));
        StartApp.grantAndSwitchOn();
        MainActivity activity = StartApp.launch();
        StartApp.runFor(4, false);

        String text = StartApp.textScreen(activity);
        String[] shown = text.substring(text.indexOf('[') + 1, text.indexOf(']')).trim().split(" ");
        assertEquals(text, 15., Double.parseDouble(shown[0]), 1.);
        assertEquals(text, 3., Double.parseDouble(shown[1]), 1.);

        Bitmap plan = MainActivity.floorplanBitmap;
        StartApp.tap(activity, "menuFloorPlan");
        // The same object, not an equal copy, so switching views must not rebuild the bitmap.
        assertSame(plan, MainActivity.floorplanBitmap);
        // The floor view must already be laid out to the canvas size that ShowGrid's mapping uses.
        assertEquals(MainActivity.canvasWidth, MainActivity.floorView.getWidth());
        assertEquals(MainActivity.canvasHeight, MainActivity.floorView.getHeight());
    }
}
