package com.gardarel.ftmrtt;

import android.net.wifi.rtt.RangingRequest;
import android.net.wifi.rtt.RangingResult;
import android.net.wifi.rtt.RangingResultCallback;
import android.net.wifi.rtt.WifiRttManager;

import java.util.List;
import java.util.concurrent.Executor;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWifiRttManager;

/**
 * Stand-in for the Wi-Fi chip's RTT ranging (not part of the app): each request is answered on
 * the caller's executor with WifiWorld's ranges to its peers.
 */
@Implements(WifiRttManager.class)
public class ShadowWifiRttDevice extends ShadowWifiRttManager {

    @Implementation
    @Override
    protected void startRanging(RangingRequest request, Executor executor, RangingResultCallback callback) {
        // No permission check, unlike Android, which throws SecurityException.
        List<RangingResult> results = WifiWorld.range(request);
        executor.execute(() -> callback.onRangingResults(results));
    }
}
