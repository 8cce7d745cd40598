/*
 * Checks the save toggle and the exit item on the hall site. The first menuSave tap starts a log
 * file named ftmrtt_ in the app folder; the second closes it. The log must then hold the service's
 * startRanging line and stop growing. Exit must finish the activity, stop further ranging requests
 * and shut the service's executor down.
 */
package com.gardarel.ftmrtt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class MenuSaveExitTest {

    @Test
    public void saveLogsUntilTappedAgainAndExitStopsTheService() throws Exception {
        File appDir = StartApp.install(new File("examples/hall"), new double[] {5, 5});
        StartApp.grantAndSwitchOn();
        MainActivity activity = StartApp.launch();

        StartApp.tap(activity, "menuSave");
        StartApp.runFor(1.5, false);
        StartApp.tap(activity, "menuSave");
        // The second tap must have released the output writer, so the static dataRangingOut is
        // back to null.
        assertNull(MainActivity.dataRangingOut);
        File[] logs = appDir.listFiles((dir, name) -> name.startsWith("ftmrtt_"));
        // Exactly one log file must exist, so the two taps opened one file between them, not one
        // each.
        assertEquals(1, logs.length);
        List<String> lines = Files.readAllLines(logs[0].toPath());
        assertTrue(lines.stream().anyMatch(line -> line.contains(" S: doRangingRequest Called startRanging()")));
        StartApp.runFor(1, false);
        // One more second of ranging adds no lines, which shows nothing writes to the file after
        // the second tap.
        assertEquals(lines.size(), Files.readAllLines(logs[0].toPath()).size());

        StartApp.tap(activity, "menuExit");
        // The counter is read right after the exit tap, so any request issued during the following
        // second would make it differ.
        long requests = FTMRTT_Service.requestCounter;
        StartApp.runFor(1, false);
        assertTrue(activity.isFinishing());
        assertEquals(requests, FTMRTT_Service.requestCounter);
        assertTrue(FTMRTT_Service.mExecutor.isShutdown());      // stopped at the activity's stopService
    }
}
