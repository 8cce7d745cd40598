/*
 * Runs the service for four seconds on the hall with the phone at (15, 3). It checks that
 * Bayesian's expected position is within 1 m of the phone. It also checks that the text screen
 * prints the same position inside square brackets.
 */
package com.gardarel.ftmrtt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class ServiceRunTest {

    @Test
    public void thePositionEndsNearThePhoneAndTheTextScreenShowsIt() throws Exception {
        StartApp.install(new File("examples/hall"), new double[] {15, 3});
        StartApp.grantAndSwitchOn();
        MainActivity activity = StartApp.launch();
        StartApp.runFor(4, false);

        // Math.hypot gives the straight-line distance on the plan, e.g. an estimate at (15.6, 3.8)
        // is 1.0 m off and would fail.
        double error = Math.hypot(Bayesian.EVCTpos[0] - 15, Bayesian.EVCTpos[1] - 3);
        assertTrue("estimate off by " + error, error < 1.);
        StartApp.tap(activity, "menuFloorPlan");
        String text = StartApp.textScreen(activity);
        // Takes the text between the first '[' and the first ']', trims it and splits on single
        // spaces. The first two fields are read as x and y.
        String[] shown = text.substring(text.indexOf('[') + 1, text.indexOf(']')).trim().split(" ");
        // The whole screen text is the failure message, so a mismatch shows what was printed.
        assertEquals(text, 15., Double.parseDouble(shown[0]), 1.);
        assertEquals(text, 3., Double.parseDouble(shown[1]), 1.);
    }
}
