package com.gardarel.ftmrtt;

import android.content.Intent;
import android.net.wifi.WifiManager;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWifiManager;

/**
 * Stand-in for the Wi-Fi chip's scans (not part of the app): startScan scans WifiWorld and sends
 * SCAN_RESULTS_AVAILABLE_ACTION, as a phone does; getScanResults then returns what was found.
 */
@Implements(WifiManager.class)
public class ShadowWifiDevice extends ShadowWifiManager {

    @Implementation
    @Override
    protected boolean startScan() {
        // Never throttled, unlike Android, which limits frequent scans.
        setScanResults(WifiWorld.scan());
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION)
                .putExtra(WifiManager.EXTRA_RESULTS_UPDATED, true));
        return true;
    }
}
