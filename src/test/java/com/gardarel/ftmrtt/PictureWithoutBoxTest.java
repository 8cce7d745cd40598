/*
 * Runs the hall with the phone at (15, 3) after removing both bbox.json and floorplans.json,
 * leaving only an all-white 400 by 200 picture. With no box and no walls, the grid bounds must
 * come from the access points' own spread. The expected position estimate must still land within a
 * metre of the phone on each axis.
 */
package com.gardarel.ftmrtt;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.Color;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class PictureWithoutBoxTest {

    @Test
    public void withoutABoxTheGridSpansTheAccessPointsAndFindsThePhone() throws Exception {
        File dir = StartApp.install(new File("examples/hall"), new double[] {15, 3});
        // With the box file gone the app has to derive the grid extent itself; with the plan file
        // gone it has only the picture.
        new File(dir, "bbox.json").delete();
        new File(dir, "floorplans.json").delete();
        Bitmap picture = Bitmap.createBitmap(400, 200, Bitmap.Config.ARGB_8888);
        picture.eraseColor(Color.WHITE);
        try (FileOutputStream out = new FileOutputStream(new File(dir, "floorplans.png"))) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        StartApp.grantAndSwitchOn();
        StartApp.launch();
        // Worked numbers for the bounds below: x spans 1..19, so a tenth is 1.8 and the range is
        // −0.8..20.8. y spans 1..9, so a tenth is 0.8 and the range is 0.2..9.8.
        StartApp.runFor(4, false);

        // the access points span (1, 1)-(19, 9); a tenth of that is added on each side
        assertArrayEquals(new double[] {-0.8, 0.2, 20.8, 9.8}, new double[] {Bayesian.xmin, Bayesian.ymin, Bayesian.xmax, Bayesian.ymax}, 1e-9);
        // The tolerance of 1 applies to x and y separately, not to the distance.
        assertEquals(15., Bayesian.EVCTpos[0], 1.);
        assertEquals(3., Bayesian.EVCTpos[1], 1.);
    }
}
