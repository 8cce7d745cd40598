package com.gardarel.ftmrtt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h480dp-xhdpi")     // a short screen: the width sets the scale
public class TwoFloorsTest {

    private static double cell(double x, double y, double z) {
        // prob3 is indexed like prob2, with z rounded to the nearest dz cell.
        return Bayesian.prob3[(int) ((x - Bayesian.xmin) / Bayesian.dx + 0.5)][(int) ((y - Bayesian.ymin) / Bayesian.dy + 0.5)]
                [(int) ((z - Bayesian.zmin) / Bayesian.dz + 0.5)];
    }

    @Test
    public void aThreeDimensionalGridWithWallsOnEachFloorPutsThePhoneUpstairs() throws Exception {
        // The phone stands at (15, 3) at a height of 4 m, on the upper floor.
        StartApp.install(new File("examples/two-floors"), new double[] {15, 3, 4});
        StartApp.grantAndSwitchOn();
        StartApp.launch();

        assertEquals(3, FloorPlan.nDim);
        assertTrue(MainActivity.bBayesianInitialized);
        // the ground floor's inner wall and the upper floor's wall, each on its own floor only
        assertEquals(0., cell(10.0, 3.0, 1.5), 0.);
        assertTrue(cell(10.0, 3.0, 4.5) > 0.);
        assertEquals(0., cell(5.0, 5.0, 4.5), 0.);
        assertTrue(cell(5.0, 5.0, 1.5) > 0.);
        // both floors lie whole in the view, the upper floor above the ground floor, its wall in its own band
        assertTrue(ShowGrid.yMapToCanvas(FloorPlan.URCorner[1], 1) >= 0 && ShowGrid.yMapToCanvas(FloorPlan.LLCorner[1], 0) <= MainActivity.canvasHeight);
        assertEquals(ShowGrid.wallPaint.getColor(), MainActivity.floorplanBitmap.getPixel(
                (int) ShowGrid.xMapToCanvas(5.0), (int) ShowGrid.yMapToCanvas(5.0, 1)));

        StartApp.runFor(4, false);
        // whichFloor maps a height to a floor index, and the estimated height must give 1.
        assertEquals(1, FloorPlan.whichFloor(Bayesian.EVCTpos[2]));
        // The horizontal error must be under 2 m, looser than the 1 m on a single floor.
        assertTrue(Math.hypot(Bayesian.EVCTpos[0] - 15, Bayesian.EVCTpos[1] - 3) < 2.);
    }
}
