/*
 * Launches the app with rotation and step sensors, turns the device by 90 degrees, and checks the
 * azimuth, the stepping flag, the arrow's rotation in the floor view and that stepping pushes grid
 * probability east. The helper eastward restores a snapshot of the grid before each use, so its
 * results can be compared with each other.
 */
package com.gardarel.ftmrtt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class HeadingTest {

    /**
     * Copy of the grid taken on the first eastward call and restored on every later call.
     */
    private static double[][] initial = null;

    // East over west neighbour of a mass at (5, 5) after one motion step from the initialized grid
    private static double eastward(Runnable... before) {
        if (initial == null) initial = java.util.Arrays.stream(Bayesian.prob2).map(double[]::clone).toArray(double[][]::new);
        for (int i = 0; i < Bayesian.nx; i++) Bayesian.prob2[i] = initial[i].clone();
        // Nearest grid index of x = 5; with xmin 0 and dx 0.5, 5 / 0.5 + 0.5 = 10.5 truncates to
        // 10.
        int kx = (int) ((5. - Bayesian.xmin) / Bayesian.dx + 0.5);
        int ky = (int) ((5. - Bayesian.ymin) / Bayesian.dy + 0.5);
        Bayesian.prob2[kx][ky] = 100.;
        // Runnables run after the mass is placed and before the motion step, so they can change
        // flags such as stepping.
        for (Runnable runnable : before) runnable.run();
        Bayesian.updateMotionBayesianSteps(1);
        // A ratio above 1 means the step moved more probability east than west.
        return Bayesian.prob2[kx + 1][ky] / Bayesian.prob2[kx - 1][ky];
    }

    @Test
    public void aHeadingTurnsTheArrowAndTheGridsMotion() throws Exception {
        StartApp.install(new File("examples/hall"), new double[] {5, 5});
        StartApp.sensors().addSensor(StartApp.rotation);
        StartApp.sensors().addSensor(StartApp.stepDetector);
        StartApp.launch();
        StartApp.turn(90);
        StartApp.runFor(0.2, true);
        assertEquals(90., MainActivity.azimuth, 0.01);
        assertTrue(MainActivity.bSteppingFlag);

        // the arrow at the position is drawn turned by the heading
        Bayesian.MLCTpos = new double[] {5., 5., 1.};
        List<Float> rotations = new ArrayList<>();
        Bitmap bitmap = Bitmap.createBitmap(MainActivity.canvasWidth, MainActivity.canvasHeight, Bitmap.Config.ARGB_8888);
        // The overridden rotate records every rotation, and the first one recorded is taken as the
        // arrow's.
        MainActivity.floorView.draw(new Canvas(bitmap) {
            @Override
            public void rotate(float degrees) {
                rotations.add(degrees);
                super.rotate(degrees);
            }
        });
        assertEquals(90., rotations.get(0), 0.01);

        // while stepping, the motion update moves probability east, more than the plain spread does
        assertTrue(eastward() > 1.5 * eastward(() -> MainActivity.bSteppingFlag = false));
    }
}
