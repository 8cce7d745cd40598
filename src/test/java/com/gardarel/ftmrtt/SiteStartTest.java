package com.gardarel.ftmrtt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class SiteStartTest {

    private static double cell(double x, double y) {
        // Adding 0.5 rounds to the nearest cell. The int cast truncates toward zero, so points
        // just below xmin also land in cell 0.
        int kx = (int) ((x - Bayesian.xmin) / Bayesian.dx + 0.5);
        int ky = (int) ((y - Bayesian.ymin) / Bayesian.dy + 0.5);
        return Bayesian.prob2[kx][ky];
    }

    @Test
    public void theExampleLoadsAndTheGridKnowsItsWalls() throws Exception {
        StartApp.install(new File("examples/hall"), new double[] {5, 5});
        MainActivity activity = StartApp.launch();

        assertEquals(4, MainActivity.mapResponders.size());
        // The map must hold the same Responder objects as fixedResponders, not copies.
        assertSame(MainActivity.fixedResponders[2], MainActivity.mapResponders.get(android.net.MacAddress.fromString("a0:b1:c2:d3:e4:03")));
        assertEquals(1, MainActivity.floorPlans.size());
        assertEquals(2, MainActivity.floorPlans.get(0).size());
        assertEquals(8, MainActivity.nRttBurstSize);
        // At start, the floor view, not the text layout, is the content's first child.
        assertSame(MainActivity.floorView, ((android.view.ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0));

        assertEquals(0., MainActivity.azimuth, 0.);     // keepTrackOfHeading, but the phone has no sensors
        assertTrue(MainActivity.bBayesianInitialized);
        // the inner wall and the outer wall are knocked out, both rooms are open
        assertEquals(0., cell(10.0, 3.0), 0.);
        // y 0.1 lies on the outer wall at the plan's lower edge.
        assertEquals(0., cell(5.0, 0.1), 0.);
        assertTrue(cell(5.0, 5.0) > 0.);
        assertTrue(cell(15.0, 5.0) > 0.);
        assertTrue(cell(10.0, 8.0) > 0.);       // the door above the inner wall

        // the plan fills the canvas the right way up: the inner wall stands at the bottom middle
        int x = (int) ShowGrid.xMapToCanvas(10.0);
        // The second argument of yMapToCanvas is the floor index, 0 on a single floor.
        assertEquals(ShowGrid.wallPaint.getColor(), MainActivity.floorplanBitmap.getPixel(x, (int) ShowGrid.yMapToCanvas(3.0, 0)));
        // At y 8 the pixel must be white: the door above the wall's end at 6 m.
        assertEquals(Color.WHITE, MainActivity.floorplanBitmap.getPixel(x, (int) ShowGrid.yMapToCanvas(8.0, 0)));
        // The plan's full 0..20 m width must fit inside the canvas.
        assertTrue(ShowGrid.xMapToCanvas(0.) >= 0 && ShowGrid.xMapToCanvas(20.) <= MainActivity.canvasWidth);
    }
}
