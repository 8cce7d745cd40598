/*
 * Keeps a static list of access points read from a JSON file, plus one phone position that starts
 * at (0, 0, 1) until placePhone replaces it. Scans and ranging requests are answered from the
 * straight-line geometry between the two. Each call to load clears the points from earlier loads.
 * A ranging success reports the exact distance with zero deviation, and every measurement in the
 * burst counts as successful.
 */
package com.gardarel.ftmrtt;

import android.net.MacAddress;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiSsid;
import android.net.wifi.rtt.RangingRequest;
import android.net.wifi.rtt.RangingResult;
import android.net.wifi.rtt.ResponderConfig;
import android.os.SystemClock;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the phone's surroundings as its Wi-Fi chip sees them (not part of the app): the
 * access points of a responders file at their places, and where the phone is. ShadowWifiDevice
 * and ShadowWifiRttDevice answer scans and ranging requests from it.
 */
public class WifiWorld {

    static class AccessPoint {
        final MacAddress mac;
        final String ssid;
        final int frequency;
        final int channelWidth;         // ScanResult.CHANNEL_WIDTH_* code
        final boolean is80211mc;
        final double[] position;

        AccessPoint(MacAddress mac, String ssid, int frequency, int channelWidth, boolean is80211mc, double[] position) {
            this.mac = mac;
            this.ssid = ssid;
            this.frequency = frequency;
            this.channelWidth = channelWidth;
            this.is80211mc = is80211mc;
            this.position = position;
        }
    }

    static final List<AccessPoint> accessPoints = new ArrayList<>();
    static double[] phone = {0., 0., 1.};

    /** The access points of a responders .json file: BSSID, SSID, frequency, bandwidth, position. */
    public static void load(Path respondersJson) throws IOException, JSONException {
        accessPoints.clear();
        JSONObject json = new JSONObject(new String(Files.readAllBytes(respondersJson), StandardCharsets.UTF_8));
        JSONArray aps = json.has("APs") ? json.getJSONArray("APs") : json.getJSONArray("APS");
        for (int i = 0; i < aps.length(); i++) {
            JSONObject ap = aps.getJSONObject(i);
            JSONArray xyz = ap.has("cartesian") ? ap.getJSONArray("cartesian") : ap.getJSONArray("position");
            int frequency = ap.optInt("frequency", 0);
            if (frequency == 0) frequency = channelToFrequency(ap.getInt("channel"));
            accessPoints.add(new AccessPoint(MacAddress.fromString(ap.getString("BSSID")), ap.optString("SSID"),
                    frequency, widthCode(ap.optInt("bandwidth", ap.optInt("BW", 20))), ap.optBoolean("two-sided", true),
                    new double[] {xyz.getDouble(0), xyz.getDouble(1), xyz.optDouble(2, 1.3)}));
        }
    }

    public static void placePhone(double x, double y, double z) {
        phone = new double[] {x, y, z};
    }

    static int channelToFrequency(int channel) {
        return channel <= 14 ? 2407 + 5 * channel : 5000 + 5 * channel;
    }

    static int widthCode(int megahertz) {
        switch (megahertz) {
            case 40: return ScanResult.CHANNEL_WIDTH_40MHZ;
            case 80: return ScanResult.CHANNEL_WIDTH_80MHZ;
            case 160: return ScanResult.CHANNEL_WIDTH_160MHZ;
            default: return ScanResult.CHANNEL_WIDTH_20MHZ;
        }
    }

    static double distance(AccessPoint ap) {
        double dx = ap.position[0] - phone[0];
        double dy = ap.position[1] - phone[1];
        double dz = ap.position[2] - phone[2];
        return Math.sqrt(dx * dx + dy * dy + dz * dz);
    }

    /** Free-space fall-off: -40 dBm at 1 m, 20 dB less for each tenfold distance. */
    static int level(AccessPoint ap) {
        return (int) Math.round(-40. - 20. * Math.log10(Math.max(distance(ap), 1.)));
    }

    static AccessPoint find(MacAddress mac) {
        for (AccessPoint ap : accessPoints) if (ap.mac.equals(mac)) return ap;
        return null;
    }

    static List<ScanResult> scan() {
        List<ScanResult> results = new ArrayList<>();
        for (AccessPoint ap : accessPoints) {
            ScanResult result = new ScanResult();
            result.BSSID = ap.mac.toString();
            result.SSID = ap.ssid;
            result.setWifiSsid(WifiSsid.fromBytes(ap.ssid.getBytes(StandardCharsets.UTF_8)));
            result.capabilities = "[ESS]";
            result.level = level(ap);
            result.frequency = ap.frequency;
            result.channelWidth = ap.channelWidth;
            result.centerFreq0 = ap.frequency;
            result.timestamp = SystemClock.elapsedRealtime() * 1000;
            if (ap.is80211mc) result.flags |= ScanResult.FLAG_80211mc_RESPONDER;
            results.add(result);
        }
        return results;
    }

    /** Every peer of the request: its geometric distance when it is there on that channel, else a failure. */
    static List<RangingResult> range(RangingRequest request) {
        List<RangingResult> results = new ArrayList<>();
        for (ResponderConfig peer : request.getRttResponders()) {
            AccessPoint ap = find(peer.getMacAddress());
            RangingResult.Builder builder = new RangingResult.Builder().setMacAddress(peer.getMacAddress())
                    .setRangingTimestampMillis(SystemClock.elapsedRealtime());
            if (ap == null || ap.frequency != peer.getFrequencyMhz()) {
                builder.setStatus(RangingResult.STATUS_FAIL);
            } else {
                int burst = request.getRttBurstSize();
                builder.setStatus(RangingResult.STATUS_SUCCESS).setDistanceMm((int) Math.round(1000. * distance(ap)))
                        .setDistanceStdDevMm(0).setRssi(level(ap)).setNumAttemptedMeasurements(burst)
                        .setNumSuccessfulMeasurements(burst).set80211mcMeasurement(peer.is80211mcSupported());
            }
            results.add(builder.build());
        }
        return results;
    }
}
