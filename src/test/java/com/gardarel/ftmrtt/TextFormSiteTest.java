/*
 * Replaces the hall's JSON files with text forms: the box as bbox.csv, the plan as floorplans.txt
 * and the access points as responders.csv. It then checks that the grid spans the 20 by 10 m box.
 * It also checks that the access point at (1, 1) is painted on the drawn floor view.
 */
package com.gardarel.ftmrtt;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.Canvas;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class TextFormSiteTest {

    @Test
    public void theHallInCsvAndTextFormsStartsOnItsBoxAndDrawsItsAccessPoints() throws Exception {
        File dir = StartApp.install(new File("examples/hall"), new double[] {5, 5});
        // Removing all three JSON files leaves only the text forms to be read.
        for (String name : new String[] {"bbox.json", "floorplans.json", "responders.json"}) new File(dir, name).delete();
        // One line holds the box corners in order, xmin, ymin, xmax, ymax, in metres.
        Files.writeString(new File(dir, "bbox.csv").toPath(), "0, 0, 20, 10\n");
        Files.copy(new File("src/test/resources/hall-floorplans.txt").toPath(), new File(dir, "floorplans.txt").toPath());
        Files.copy(new File("src/test/resources/hall-responders.csv").toPath(), new File(dir, "responders.csv").toPath());
        StartApp.launch();

        // A 1 m tolerance allows the grid edges to lie slightly off the box corners.
        assertEquals(20., Bayesian.xmax - Bayesian.xmin, 1.);
        assertEquals(10., Bayesian.ymax - Bayesian.ymin, 1.);
        // the access point at (1, 1) is drawn on the plan (its name is written across the middle)
        Bitmap screen = Bitmap.createBitmap(MainActivity.canvasWidth, MainActivity.canvasHeight, Bitmap.Config.ARGB_8888);
        // The floor view is drawn into a bitmap the size of the canvas, so canvas coordinates from
        // ShowGrid index it directly.
        MainActivity.floorView.draw(new Canvas(screen));
        // The second argument 0 of yMapToCanvas selects the ground-floor band. The pixel 20 above
        // the access point's point must carry idlePaint's colour.
        assertEquals(ShowGrid.idlePaint.getColor(), screen.getPixel((int) ShowGrid.xMapToCanvas(1.), (int) ShowGrid.yMapToCanvas(1., 0) - 20));
    }
}
