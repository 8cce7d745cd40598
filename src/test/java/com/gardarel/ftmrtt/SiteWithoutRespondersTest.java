/*
 * Removes responders.json from the installed hall site and launches. The activity must keep
 * running with no fixed responders. It must also have shown the exact toast naming the missing
 * "responders" file.
 */
package com.gardarel.ftmrtt;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SiteWithoutRespondersTest {

    @Test
    public void startsAndSaysSoInAToast() throws Exception {
        assertTrue(new File(StartApp.install(new File("examples/hall"), new double[] {5, 5}), "responders.json").delete());
        MainActivity activity = StartApp.launch();

        assertNull(MainActivity.fixedResponders);
        // The toast text must match exactly, including the file base name at its end.
        assertTrue(ShadowToast.showedToast("No responders (bad CSV file or file not found?) responders"));
        assertFalse(activity.isFinishing());
    }
}
