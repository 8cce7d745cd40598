/*
 * Launches on the hall site without granting anything, then answers the activity's own permission
 * request with a denial for every permission asked. It checks that no service was started. It also
 * checks that the text screen then begins with the "Permission denied" message naming fine
 * location.
 */
package com.gardarel.ftmrtt;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageManager;

import java.io.File;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class PermissionDeniedTest {

    @Test
    public void leavesTheServiceUnstartedWithItsMessage() throws Exception {
        StartApp.install(new File("examples/hall"), new double[] {5, 5});
        MainActivity activity = StartApp.launch();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // The result array must match the requested permissions in length, one PERMISSION_DENIED
        // entry per name, or the callback would not see a complete answer.
        int[] denied = new int[request.requestedPermissions.length];
        Arrays.fill(denied, PackageManager.PERMISSION_DENIED);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, denied);

        // getNextStartedService gives null only if the activity never called startService after
        // the denial.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
        // menuFloorPlan toggles the view, so this tap moves to the text screen where the message
        // is read.
        StartApp.tap(activity, "menuFloorPlan");
        assertTrue(StartApp.textScreen(activity).startsWith("Permission denied (android.permission.ACCESS_FINE_LOCATION"));
    }
}
