/*
 * Models one Wi-Fi RTT responder: its identity, radio parameters (frequency, encoded width, center
 * frequencies, preamble, type), positions, per-installation offsets and weights, scan state, and a
 * short history of RTT distances reduced to a median. Static helpers convert between channels,
 * frequencies, bands and width codes, read responder lists from CSV or JSON, and sort, retire or
 * locate responders held in MainActivity.mapResponders. Constructors chain upward from the
 * four-argument form. Each longer form adds its fields after the shorter one has set frequency,
 * width, center frequencies and preamble. Static settings such as bUseMedianFlag, keyvaluemap and
 * frequencies are shared by all instances.
 */
package com.gardarel.ftmrtt;

import android.net.MacAddress;
import android.os.Build;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.SystemClock;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.DecimalFormat;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class Responder implements Parcelable {
    /**
     * Sentinel for a distance not yet computed. mDistance starts here, distance() returns it when
     * either vector is null, and showRespondersShort prints "0" in its place.
     */
    static final double MAX_DISTANCE = 1000000.;     // meters
    /**
     * Floor for RSSI and the marker of a retired responder. mRSSI starts here and retireResponders
     * writes it when a responder times out. A verified, counted responder already at this value is
     * retired on the next pass.
     */
    static final int MIN_RSSI = -120;
    /**
     * Frequencies that readRespondersJson uses when an entry gives neither frequency nor channel
     * but does give a band. Through convertFrequencyMhzToChannel they are channels 6 ((2437 -
     * 2412) / 5 + 1), 149 ((5745 - 5160) / 5 + 32), 60 and 197 ((6935 - 5955) / 5 + 1).
     */
    static final int defaultFrequency24GHz = 2437;
    static final int defaultFrequency5GHz = 5745;
    static final int defaultFrequencyDFS = 5300;
    static final int defaultFrequency6GHz = 6935;
    /**
     * Already an encoded width (code 0, 20 MHz). setChannelWidth keeps values below 10 as codes,
     * so this passes through unchanged when a JSON entry names no bandwidth.
     */
    static final int defaultBandwidth = 0;          // 0 -> 20 MHz

    final String TAG = "Responder";
    /**
     * When set, the constructor and readRespondersJson check each BSSID with
     * MacAddress.fromString, and readRespondersJson also reports repeated BSSIDs. is5GHzDFS then
     * classifies by channel number and reports unknown channels, instead of testing plain
     * frequency ranges.
     */
    public static boolean bCheckValidity = true;
    /**
     * Makes every offset getter return 0 while the stored offsets stay untouched, so clearing the
     * flag brings them back.
     */
    public static boolean bSuppressOffsets = false;
    /**
     * Chooses between a rolling history reduced to a median (set) and a single latest RTT value
     * (clear) in setRTTdistance and getRTTdistance. The five-argument constructor, which every
     * longer constructor passes through, allocates the history arrays only while this is set.
     */
    public static boolean bUseMedianFlag = true;
    /**
     * Capacity of each responder's RTT history. It is read when the arrays are allocated, and by
     * setRTTdistance to decide when to drop the oldest entry.
     */
    public static int nRTThistory = 4;
    /**
     * Age in milliseconds after which getRTTdistance drops a stored RTT distance, measured against
     * SystemClock.elapsedRealtime at the moment of the query.
     */
    public static int retentionMsec = 2000;
    /**
     * String-to-string settings from the "keyvalues" object of a responder JSON file, built by
     * parseKeyValues. getDoubleValue and getIntValue fall back to it when a field holds a key name
     * instead of a number. It stays null until a file with that object is read.
     */
    public static Map<String,String> keyvaluemap;
    /**
     * The top-level "name" of the last responder JSON file read; readRespondersJson compares it
     * with FloorPlan.bboxname.
     */
    public static String respondersname;
    /**
     * Frequency lists in MHz indexed by the WIFI_BAND_INDEX constants. The static block fills them
     * with defaults, and parseBands replaces them band by band.
     */
    public static int[][] frequencies;
    public static int[] freqIndex;
    /**
     * When set, guessPreamble ignores the reported Wi-Fi standard and derives the preamble from
     * channel width and frequency alone.
     */
    public static boolean bIgnoreWifiStandard = false;

    /**
     * Responder type meaning "not given". The six-argument constructor maps it to RESPONDER_AP
     * without an error, and it equals the -1 that encodeResponder returns on failure.
     */
    static final int UNSPECIFIED = -1;
    static DecimalFormat mThreeFormat = new DecimalFormat("##0.000");
    private static final boolean bShowRespondersShortFlag = false;
    /**
     * When set, showRespondersShort leaves inactive responders out of its log but still counts
     * them, so printed indices stay equal to array positions.
     */
    static boolean bShortenResponderShortList = true;

    /**
     * Smoothing weight for ShowGrid.commonBias in prepareResponders: new = (1 - alpha) * old +
     * alpha * bias. With 0.5, an old bias of 0.4 m and a new estimate of 1.0 m give 0.7 m. A value
     * of 1 would keep only the newest estimate, and 0 would freeze it.
     */
    public static double alpha = 0.5;
    /**
     * Responder type codes. The six-argument constructor accepts only the range RESPONDER_AP to
     * RESPONDER_AWARE, and encodeResponder/decodeResponder map them to and from text.
     */
    public static final int RESPONDER_AP = 0x0;
    public static final int RESPONDER_STA = 0x1;
    public static final int RESPONDER_P2P_GO = 0x2;
    public static final int RESPONDER_P2P_CLIENT = 0x3;
    public static final int RESPONDER_AWARE = 0x4;

    /**
     * Preamble codes written by setPreamble and guessPreamble and named by
     * encodePreamble/decodePreamble. The five-argument constructor checks them against the channel
     * width with < comparisons, so their numeric order matters.
     */
    public static final int PREAMBLE_LEGACY = 0x0;
    public static final int PREAMBLE_HT = 0x1;              // 802.11n
    public static final int PREAMBLE_VHT = 0x2;             // 802.11ac
    public static final int PREAMBLE_HE = 0x3;              // 802.11ax
    public static final int PREAMBLE_AD = 0x4;              // 802.11ad

    /**
     * Band indices used by frequencies, parseBands, decodeBand and convertChannelToFrequencyMhz.
     * bandFromFrequency never yields the DFS-only index 2; that index appears only through a JSON
     * "band" field or as a row of frequencies. WIFI_BAND_INDEX_MAX is an inclusive bound.
     */
    public static final int WIFI_BAND_INDEX_24_GHZ = 0;
    public static final int WIFI_BAND_INDEX_5_GHZ = 1;
    public static final int WIFI_BAND_INDEX_5_GHZ_DFS_ONLY = 2;
    public static final int WIFI_BAND_INDEX_6_GHZ = 3;
    public static final int WIFI_BAND_INDEX_MAX = 3;

    /**
     * 2.4 GHz limits. is24GHz tests the frequencies inclusively, and the channel conversions use
     * the first channel and the start frequency as the origin of a 5 MHz grid.
     */
    public static final int BAND_24_GHZ_FIRST_CH_NUM = 1;
    public static final int BAND_24_GHZ_LAST_CH_NUM = 14;
    public static final int BAND_24_GHZ_START_FREQ_MHZ = 2412;
    public static final int BAND_24_GHZ_END_FREQ_MHZ = 2484;

    /**
     * 5 GHz limits. Channel c maps to (c - 32) * 5 + 5160, so channel 36 is 5180 MHz and channel
     * 177 is 5885 MHz.
     */
    public static final int BAND_5_GHZ_FIRST_CH_NUM = 32;
    public static final int BAND_5_GHZ_LAST_CH_NUM = 177;
    public static final int BAND_5_GHZ_START_FREQ_MHZ = 5160;
    public static final int BAND_5_GHZ_END_FREQ_MHZ = 5885;

    /**
     * 6 GHz channel numbers 1 to 233 overlap both lower bands, so turning a bare channel number
     * into a frequency (decodeChannel) depends on which range is tested first. Channel c maps to
     * (c - 1) * 5 + 5955, giving 5955 to 7115 MHz.
     */
    public static final int BAND_6_GHZ_FIRST_CH_NUM = 1;
    public static final int BAND_6_GHZ_LAST_CH_NUM = 233;
    public static final int BAND_6_GHZ_START_FREQ_MHZ = 5955;
    public static final int BAND_6_GHZ_END_FREQ_MHZ = 7115;

    // default frequency lists per band (may be replaced by parseBands)
    static {
        // Default channel lists per band index. Index 0 is channels 1–13, 2412 to 2472 MHz.
        frequencies = new int[4][];
        freqIndex = new int[4];
        // The 2.4 GHz list stops at 13 entries, so channel 14 (2484 MHz) is not in the default
        // list; convertChannelToFrequencyMhz handles that channel as a special case.
        frequencies[0] = new int[13];
        for (int i = 0; i < 13; i++)
            frequencies[0][i] = i * 5 + BAND_24_GHZ_START_FREQ_MHZ;
        // Index 1 lists every 20 MHz channel of the four 5 GHz runs: 4 (36-48) + 4 (52-64) + 12
        // (100-144) + 5 (149-165) = 25, exactly the array size. ch * 5 + 5000 equals the
        // convertChannelToFrequencyMhz formula; for example, channel 36 gives 5180 MHz.
        frequencies[1] = new int[25];
        int k = 0;
        for (int ch = 36; ch <= 48; ch += 4)
            frequencies[1][k++] = ch * 5 + 5000;
        for (int ch = 52; ch <= 64; ch += 4)
            frequencies[1][k++] = ch * 5 + 5000;
        for (int ch = 100; ch <= 144; ch += 4)
            frequencies[1][k++] = ch * 5 + 5000;
        for (int ch = 149; ch <= 165; ch += 4)
            frequencies[1][k++] = ch * 5 + 5000;
        // Index 2 repeats only the 52-64 and 100-144 runs, 4 + 12 = 16 entries. These are the same
        // channels is5GHzDFS reports as DFS.
        frequencies[2] = new int[16];       // DFS channels only
        k = 0;
        for (int ch = 52; ch <= 64; ch += 4)
            frequencies[2][k++] = ch * 5 + 5000;
        for (int ch = 100; ch <= 144; ch += 4)
            frequencies[2][k++] = ch * 5 + 5000;
        // (229 - 5) / 16 + 1 = 15 entries. ch * 5 + 5950 equals (ch - 1) * 5 + 5955, so channel 5
        // is 5975 MHz and channel 229 is 7095 MHz.
        frequencies[3] = new int[15];       // 6 GHz channels 5, 21, ..., 229
        k = 0;
        for (int ch = 5; ch <= 229; ch += 16)
            frequencies[3][k++] = ch * 5 + 5950; }

    /**
     * Running minimum for findNearResponder. Its lambda cannot assign local variables, so the
     * nearest distance and responder are kept in these statics and reset at the start of each
     * call.
     */
    static double mindap = 0.;
    static Responder minResponder = null;
    private String mName;               // Name of AP
    private final String mBSSID;        // MAC-address as unique identifier
    private final String mSSID;         // human-readable name
    private int mFrequency;         // MHz
    /**
     * -1 means no explicit band, and getBand then derives one from mFrequency. It is set from the
     * JSON "band" field.
     */
    private int mBand = -1;         // encoded wifi band number (0 for 2.4 GHz, 1 for 5 GHz, 3 for 6 GHz)
    /**
     * Can end up -1 when setChannelWidth is given an unknown MHz value; the constructor then
     * derives no center frequency.
     */
    private int mChannelWidth;      // encoded bandwidth, as in RangingResult, 0 -> 20Mhz, 1 -> 40MHz, 2 -> 80 MHz, 3-> 160 MHz, 4 -> 80+80 MHz, 5 -> 320 MHz
    private int mCenterFreq0 = 0;   // MHz (center frequency of channel)
    private int mCenterFreq1 = 0;   // MHz (center frequency of second segment), for 80+80 and 160 MHz
    private int mPreamble;          // 0 -> legacy, 1 -> HT (802.11n), 2 -> VHT (802.11ac), 3 -> HE (802.11ax), 4 -> AD (802.11ad)
    private int mResponderType = RESPONDER_AP; // i.e. AP / STA / P2P_GO / P2P_CLIENT / Wi-Fi Aware
    private double[] mGeoPosition = null;   // location (lat/ long/ alt) in user file - null if not given
    private double[] mCarPosition = null;   // Cartesian coordinates
    private double mOffset = 0.;       // +/- correction to measured RTT distance, corrects for per-installation factors
    private double mWeight = 1.;        // manually set over-ride for responder weight
    private double mOffsetOneSided = 0.;       // +/- correction to measured OneSided RTT time, corrects for per-installation factors
    private double mWeightOneSided = 0.25;      // manually set over-ride for responder weight for OneSided RTT measurements
    private double mOffsetDFSOneSided = 0.;      // +/- correction to DFS measured OneSided RTT time, corrects for per-installation factors
    private double mOffsetHighOneSided = 0.;      // +/- correction to measured OneSided RTT time for 5745-5885 MHz frequencies
    private int mCode = 0;      // responder code
    private boolean bTwoSided = true;       // does two-sided RTT work with this Responder according to user file
    private boolean b80211mcResponder = false;   // is 802.11mc Responder as tested in real-time
    private boolean bActive = true;         // is AP currently active (up) or not?
    private boolean bVerified = false;      // is AP verified (recently scanned)?
    /**
     * Written to and read from the parcel, compared in equals, and printed by toString, where an
     * empty mask shows as "(single)".
     */
    private String mGroupMask = "";         // not empty -> part of group
    private int mWifiStandard = 0;          // as given by ScanResult.getWifiStandard()
    /**
     * 0 marks a responder that was never seen or has been retired. retireResponders,
     * prepareResponders and showRespondersShort all test for 0.
     */
    private long mLastSeen = 0;             // milliseconds after boot
    private int mRSSI = MIN_RSSI;           // in dBm
    /**
     * Geometric distance from the current device position estimate. prepareResponders rewrites it
     * before every sort, and the sort methods use it as a key.
     */
    private double mDistance = MAX_DISTANCE;    // meters
    /**
     * Read from the JSON "quantum-step" field.
     */
    private double mQuantum = 0.;           // upstream quantum step, or 0 if not an integer

    // -------------------- the following are not handled by the parcel --------------
    private double mTag = 0.;           // internal number for randomization control
    private double mFacingAngle = 0.;   // degrees ACW from North, i.e. -X

    /**
     * In median mode, entries are appended at index nRTTcount, so index 0 is the oldest;
     * flushOldRTT depends on that order. Distances and times share indices.
     */
    private int[] mRTTdistances;        // individual RTT distances in mm
    private long[] mRTTtimes;           // corresponding times for RTT distances
    /**
     * Scratch array that median sorts when there are more than four entries, so the history itself
     * keeps its time order.
     */
    private int[] mRTTcopies;           // copies for sorting
    /**
     * 0 doubles as "not computed": getRTTdistance recomputes whenever it is 0, and every change to
     * the history resets it.
     */
    private int mRTTmedian;             // median RTT distance or zero
    /**
     * Number of valid entries at the front of the arrays.
     */
    int nRTTcount;                      // actual number of RTT measurements available

    /**
     * Base constructor that all other non-parcel constructors pass through. A bad BSSID is
     * reported but not rejected. frequency may be MHz or a channel number below 200, and bandwidth
     * may be MHz or an already encoded width below 10. Example: channel 36 and 80 MHz give
     * mFrequency 5180, width code 2, mCenterFreq0 5210 (channel 42) and preamble VHT.
     */
    Responder(String BSSID, String SSID, int frequency, int bandwidth) {
        mBSSID = BSSID;
        mSSID = SSID;

        if (bCheckValidity && !isValidMacAddress(BSSID)) {
            String str = "ERROR: \"" + BSSID + "\" is not a valid MAC address";
            Log.e(TAG, str);
            // The toast is posted only from API level 34; earlier levels get the log entry alone.
            if (Build.VERSION.SDK_INT >= 34)
                MainActivity.postToast(str, Toast.LENGTH_LONG); }
        if (frequency == 0)
            Log.e(TAG, BSSID + " zero frequency");
        // Frequency must be set before the width and center computations, which all derive band
        // and channel from mFrequency.
        setFrequency(frequency);
        setChannelWidth(bandwidth);
        // A negative code means the width was rejected, so no center frequency is derived.
        if (mChannelWidth >= 0)
            mCenterFreq0 = centerFrequency0(mFrequency, mChannelWidth);
        // Only codes 4 (80+80) and 5 (320) get a second center here; 160 MHz (code 3) keeps
        // mCenterFreq1 at 0.
        if (mChannelWidth >= 4)
            mCenterFreq1 = centerFrequency1(mFrequency, mChannelWidth);
        if (mChannelWidth >= 2)
            mPreamble = PREAMBLE_VHT;
        else if (mChannelWidth == 1)
            mPreamble = PREAMBLE_HT;
        else
            mPreamble = PREAMBLE_HT;
    }
    /**
     * Adds an explicit preamble. A preamble lower than the width suggests is reported in the log
     * but still stored, replacing the width-based default whatever its value. This is the only
     * constructor that allocates the RTT history. Objects built with the four-argument form alone
     * therefore have null arrays, and getRTTdistance answers those with 0.
     */
    Responder(String BSSID, String SSID, int frequency, int bandwidth, int preamble) {
        this(BSSID, SSID, frequency, bandwidth);    // this also initializes mCenterFreq0 and mCenterFreq1
        if (mChannelWidth >= 2) {
            if (preamble < PREAMBLE_VHT)
                Log.e(TAG, "Preamble should be PREAMBLE_VHT for " + bandwidth + " MHz bandwidth?"); }
        else if (mChannelWidth == 1) {
            if (preamble < PREAMBLE_HT)
                Log.e(TAG, "Preamble should be PREAMBLE_HT for " + bandwidth + " MHz bandwidth?"); }
        setPreamble(preamble);
        if (bUseMedianFlag)
          setupMedianHistory(nRTThistory); };   // allocate arrays
    /**
     * Validates the responder type. Codes 0-4 are kept. UNSPECIFIED (-1, also what encodeResponder
     * returns for unknown text) silently becomes RESPONDER_AP, and any other value becomes
     * RESPONDER_AP with a reported error.
     */
    Responder(String BSSID, String SSID, int frequency, int bandwidth, int preamble, int responderType) {
        this(BSSID, SSID, frequency, bandwidth, preamble);  // this also initializes mCenterFreq0 and mCenterFreq1
        if (responderType >= RESPONDER_AP && responderType <= RESPONDER_AWARE)
            mResponderType = responderType;
        else if (responderType == UNSPECIFIED)
            mResponderType = RESPONDER_AP;
        else {
            mResponderType = RESPONDER_AP;
            String str = "Bad responder type " + responderType;
            Log.e(TAG, str);
            MainActivity.postToast(str, Toast.LENGTH_LONG); } }

    /**
     * Adds positions. If both are null this is reported, but the responder is still built without
     * a position.
     */
    Responder(String BSSID, String SSID, int frequency, int bandwidth, int preamble, int responderType, double[] geoPosition, double[] carPosition) {
        this(BSSID, SSID, frequency, bandwidth, preamble, responderType);  // this also initializes mCenterFreq0 and mCenterFreq1
        if (geoPosition == null && carPosition == null) {
            String str = "Should specify at least one of Cartesian or Geographical location";
            Log.e(TAG, str);
            MainActivity.postToast(str, Toast.LENGTH_LONG); }
        // Cartesian is stored first so that setGeoPosition sees it. setGeoPosition then derives a
        // Cartesian position from the geographic one only when none was given and FloorPlan.trans
        // exists.
        setCarPosition(carPosition);
        setGeoPosition(geoPosition); };

    /**
     * Adds the two-sided distance offset on top of what the eight-argument form sets.
     */
    Responder(String BSSID, String SSID, int frequency, int bandwidth, int preamble, int responderType, double[] geoPosition, double[] carPosition, double offset) {
        this(BSSID, SSID, frequency, bandwidth, preamble, responderType, geoPosition, carPosition);  // this also initializes mCenterFreq0 and mCenterFreq1
        setOffset(offset); }

    /**
     * Adds the manual two-sided weight.
     */
    Responder(String BSSID, String SSID, int frequency, int bandwidth, int preamble, int responderType, double[] geoPosition, double[] carPosition, double offset, double weight) {
        this(BSSID, SSID, frequency, bandwidth, preamble, responderType, geoPosition, carPosition, offset);  // this also initializes mCenterFreq0 and mCenterFreq1
        setWeight(weight); }

    /**
     * Adds the one-sided offset and weight. The CSV reader passes 0.0 for both, replacing the
     * field default weight of 0.25, while the JSON reader defaults the weight to 0.25.
     */
    Responder(String BSSID, String SSID, int frequency, int bandwidth, int preamble, int responderType, double[] geoPosition, double[] carPosition, double offset, double weight, double offsetonesided, double weightonesided) {
        this(BSSID, SSID, frequency, bandwidth, preamble, responderType, geoPosition, carPosition, offset, weight);  // this also initializes mCenterFreq0 and mCenterFreq1
        setOffsetOneSided(offsetonesided);
        setWeightOneSided(weightonesided); };

    /**
     * Adds the responder code.
     */
    Responder(String BSSID, String SSID, int frequency, int bandwidth, int preamble, int responderType, double[] geoPosition, double[] carPosition, double offset, double weight, double offsetonesided, double weightonesided, int code) {
        this(BSSID, SSID, frequency, bandwidth, preamble, responderType, geoPosition, carPosition, offset, weight, offsetonesided, weightonesided);  // this also initializes mCenterFreq0 and mCenterFreq1
        setCode(code); };

    /**
     * Longest form, used by readRespondersJson. It adds the active flag, which every distance and
     * signal sort uses as its first key.
     */
    Responder(String BSSID, String SSID, int frequency, int bandwidth, int preamble, int responderType, double[] geoPosition, double[] carPosition, double offset, double weight, double offsetonesided, double weightonesided, int code, boolean active) {
        this(BSSID, SSID, frequency, bandwidth, preamble, responderType, geoPosition, carPosition, offset, weight, offsetonesided, weightonesided, code);  // this also initializes mCenterFreq0 and mCenterFreq1
        setActive(active); };

    /**
     * Rebuilds a responder from a Parcel. Reads must stay in exactly the order writeToParcel
     * writes, so adding a field means changing both. Fields not carried keep their declaration
     * defaults: name, RSSI, last seen, distance, verified, band, quantum, Wi-Fi standard, 802.11mc
     * flag, tag and angle. No history arrays are allocated.
     */
    public Responder(Parcel in) {
        mBSSID          = in.readString();
        mSSID           = in.readString();
        mFrequency      = in.readInt();
        mChannelWidth   = in.readInt();
        mCenterFreq0    = in.readInt();
        mCenterFreq1    = in.readInt();
        mPreamble       = in.readInt();
        mResponderType   = in.readInt();
        mGeoPosition    = in.createDoubleArray();
        mCarPosition    = in.createDoubleArray();
        mOffset         = in.readDouble();
        mWeight         = in.readDouble();
        mOffsetOneSided = in.readDouble();
        mWeightOneSided = in.readDouble();
        mOffsetDFSOneSided = in.readDouble();
        mOffsetHighOneSided = in.readDouble();
        mCode           = in.readInt();
        bTwoSided       = in.readBoolean();
        bActive         = in.readBoolean();
        mGroupMask      = in.readString();
    };

    /**
     * Only the exception matters here. MacAddress.fromString throws IllegalArgumentException for
     * text it cannot parse, and the parsed value is discarded.
     */
    static boolean isValidMacAddress(String BSSID) {
        try {
            MacAddress mac = MacAddress.fromString(BSSID);
            return true; }
        catch (IllegalArgumentException e) {
            return false; } }

    /**
     * Maps a width in MHz to the code stored in mChannelWidth; 8080 stands for 80+80 MHz. Unknown
     * values are reported and return -1, which the constructor treats as no usable width.
     * decodeChannelWidth is the inverse, so 160 -> 3 -> 160.
     */
    static int encodeBandwidth(int bandwidth) {
        switch(bandwidth) {
            case 20:
                return 0;
            case 40:
                return 1;
            case 80:
                return 2;
            case 160:
                return 3;
            case 8080:
                return 4;
            case 320:
                return 5;
            default:
                String str = "Bad bandwidth " + bandwidth + " MHz";
                Log.e("encodeBandwidth", str);
                MainActivity.postToast(str, Toast.LENGTH_LONG);
                return -1; } }

    /**
     * Inverse of encodeBandwidth. getBandwidth and toString rely on it, so a stored code outside
     * 0-5 reports an error each time they run.
     */
    static int decodeChannelWidth(int BW) {
        switch(BW) {
            case 0:
                return 20;
            case 1:
                return 40;
            case 2:
                return 80;
            case 3:
                return 160;
            case 4:
                return 8080;
            case 5:
                return 320;
             default:
                String str = "Bad BW code " + BW;
                Log.e("decodeChannelWidth", str);
                MainActivity.postToast(str, Toast.LENGTH_LONG);
                return -1; } }

    /**
     * Turns a bare channel number into MHz, choosing the band by testing 2.4, then 5, then 6 GHz.
     * Because the 6 GHz range 1-233 overlaps the others, only numbers 15-31 and 178-233 reach the
     * 6 GHz branch. Examples: 6 -> 2437, 36 -> 5180, 197 -> (197 - 1) * 5 + 5955 = 6935. Numbers
     * outside every range give -1.
     */
    static int decodeChannel(int channel) {
        int band = 0;
        if (channel >= BAND_24_GHZ_FIRST_CH_NUM && channel <= BAND_24_GHZ_LAST_CH_NUM)
            band = WIFI_BAND_INDEX_24_GHZ;
        else if (channel >= BAND_5_GHZ_FIRST_CH_NUM && channel <= BAND_5_GHZ_LAST_CH_NUM)
            band = WIFI_BAND_INDEX_5_GHZ;
        else if (channel >= BAND_6_GHZ_FIRST_CH_NUM && channel <= BAND_6_GHZ_LAST_CH_NUM)
            band = WIFI_BAND_INDEX_6_GHZ;
        else {
            String str = "Bad channel number " + channel;
            Log.e("decodeChannel", str);
            MainActivity.postToast(str, Toast.LENGTH_LONG);
            return -1; }
        return convertChannelToFrequencyMhz(channel, band); }

    /**
     * Center of the full channel for a primary frequency, a width code and a direction HTup (+1 or
     * -1 for the secondary 20 MHz above or below). HTup is read only in 2.4 GHz; the 5 and 6 GHz
     * results come from the primary channel alone, by rounding down to the block boundary.
     * Unsupported band and width combinations are reported and give -1; 6 GHz has no 20 MHz case
     * here.
     */
    static int centerFrequency0(int frequency, int BW, int HTup) {
        int band = bandFromFrequency(frequency);
        int channel = convertFrequencyMhzToChannel(frequency);
        switch (band) {
            case WIFI_BAND_INDEX_24_GHZ:

                // For 2.4 GHz at 40 MHz, the center lies two channels toward the secondary:
                // channel 1 with HTup 1 gives channel 3, 2422 MHz. HTup 0 (channel 14) gives 0.
                switch (BW) {
                    case 0:     // 20MHz
                        return frequency;
                    case 1:     // 40MHz
                        if (HTup != 0)
                            return decodeChannel(channel + 2 * HTup);
                        else
                            return 0;
                    default:
                        String str = "Bad BW code " + BW + " for frequency " + frequency + " ?";
                        Log.e("centerFrequency0", str);
                        MainActivity.postToast(str, Toast.LENGTH_LONG);
                        return -1; }
            case WIFI_BAND_INDEX_5_GHZ:
            case WIFI_BAND_INDEX_5_GHZ_DFS_ONLY:
                switch (BW) {
                    case 0:     // 20MHz
                        return frequency;
                    case 1:     // 40MHz
                        // 40 MHz blocks start at 4 plus a multiple of 8 (36, 44, ...), and the
                        // center is the block start + 2: channel 40 -> (36 / 8) * 8 + 6 = 38. Odd
                        // channels from 149 upward add channel % 2: 153 -> 144 + 6 + 1 = 151.
                        return decodeChannel((channel - 4)/ 8 * 8 + 6 + channel % 2);
                    case 2:     // 80MHz
                    case 3:     // 160MHz
                    case 4:     // 80+80MHz
                        // Codes 2 to 4 share the 80 MHz block formula: blocks of 16 channels with
                        // the center at start + 6. Channel 100 -> (96 / 16) * 16 + 10 = 106, and
                        // 149 -> 144 + 10 + 1 = 155. For 160 MHz this gives the center of the 80
                        // MHz block holding the primary.
                        return decodeChannel((channel - 4) / 16 * 16 + 10 + channel % 2);
                    default:
                        String str = "Bad BW code " + BW + " for frequency " + frequency;
                        Log.e("centerFrequency0", str);
                        MainActivity.postToast(str, Toast.LENGTH_LONG);
                        return -1; }
            case WIFI_BAND_INDEX_6_GHZ:
                switch (BW) {
                    case 1:     // 40MHz
                        // 6 GHz 40 MHz blocks start at channel 1 + 8k, with the center 2 channels
                        // up: channel 5 -> (4 / 8) * 8 + 3 = 3, i.e. 5965 MHz.
                        return convertChannelToFrequencyMhz((channel - 1)/ 8 * 8 + 6 - 3, WIFI_BAND_INDEX_6_GHZ);
                    case 2:     // 80MHz
                    case 3:     // 160MHz
                        // 80 MHz blocks of 16 channels start at channel 1, with the center 6
                        // channels up: channel 5 -> 7 -> 5985 MHz. Code 3 also returns this 80 MHz
                        // center.
                        return convertChannelToFrequencyMhz((channel - 1) / 16 * 16 + 14 - 7, WIFI_BAND_INDEX_6_GHZ);
                    default:
                        String str = "Bad BW code " + BW + " for frequency " + frequency;
                        Log.e("centerFrequency0", str);
                        MainActivity.postToast(str, Toast.LENGTH_LONG);
                        return -1; }
            default:
                String str = "Bad band " + band + " frequency " + frequency;
                Log.e("centerFrequency0", str);
                MainActivity.postToast(str, Toast.LENGTH_LONG);
                return -1; } }

    /**
     * Chooses HTup from the primary channel and delegates to the three-argument form. At 20 MHz it
     * returns the frequency directly, which also covers 6 GHz. In 2.4 GHz, channels 1-6 look up
     * (+1), 7-13 look down (-1) and 14 gets 0; channel 6 at 40 MHz therefore gives channel 8, 2447
     * MHz.
     */
    static int centerFrequency0(int frequency, int BW) {
        if (BW == 0)
            return frequency;
        int band = bandFromFrequency(frequency);
        int channel = convertFrequencyMhzToChannel(frequency);
        int HTup;
        switch (band) {
            case WIFI_BAND_INDEX_24_GHZ:
                if (channel == 14)
                    HTup = 0;
                else if (channel <= 4)
                    HTup = 1;
                else if (channel >= 8)
                    HTup = -1;
                else if (channel <= 6)
                    HTup = 1;
                else
                    HTup = -1;
                break;
            // 6 GHz is logged and then falls through into the 5 GHz branch. The three-argument 6
            // GHz branch does not read the resulting HTup.
            case WIFI_BAND_INDEX_6_GHZ:
                Log.e("centerFrequency0", "6 GHz band - don't know yet what to do!");
            case WIFI_BAND_INDEX_5_GHZ:
            case WIFI_BAND_INDEX_5_GHZ_DFS_ONLY:
                // Alternates +1 and -1 every four channels: channel 36 (36 >> 2 = 9, odd) gives
                // +1, and 40 gives -1. From 149 the pattern shifts by one, so 149 gives +1 and 153
                // gives -1. The three-argument 5 GHz branch derives the center from the channel
                // alone, so here HTup only decides whether the channel is reported as bad.
                if (channel >= 32 && channel <= 64)
                    HTup = 2 * ((channel >> 2) % 2) - 1;
                else if (channel >= 100 && channel <= 144)
                    HTup = 2 * ((channel >> 2) % 2) - 1;
                else if (channel >= 149 && channel <= 177)
                    HTup = 2 * ((((channel - 1) >> 2) % 2)) - 1;
                else
                    HTup = 0;
                if (HTup == 0) {
                    String str = "Bad channel " + channel + " frequency " + frequency;
                    Log.e("centerFrequency0", str);
                    MainActivity.postToast(str, Toast.LENGTH_LONG); }
                break;
            default:
                HTup = 0;
                String str = "Bad band " + band + " frequency " + frequency;
                Log.e("centerFrequency0", str);
                MainActivity.postToast(str, Toast.LENGTH_LONG);
                break; }
        return Responder.centerFrequency0(frequency, BW, HTup); }

    /**
     * Center of the second segment, or of the whole 160 MHz channel. It covers codes 3 and 4 in 5
     * GHz and codes 2 and 3 in 6 GHz; 2.4 GHz gives 0. The constructor calls it only for codes 4
     * and 5.
     */
    static int centerFrequency1(int frequency, int BW) {
        int band = bandFromFrequency(frequency);
        int channel = convertFrequencyMhzToChannel(frequency);
        switch (band) {
            case WIFI_BAND_INDEX_24_GHZ:
                return 0;
            case WIFI_BAND_INDEX_5_GHZ:
            case WIFI_BAND_INDEX_5_GHZ_DFS_ONLY:
                switch(BW) {
                    case 3:     // 160 MHz
                        // 160 MHz blocks of 32 channels start at 36, with the center at start +
                        // 14: channel 36 -> (32 / 32) * 32 + 18 = 50, which is 5250 MHz. Channel
                        // 100 -> 114, which is 5570 MHz.
                        return decodeChannel((channel - 4) / 32 * 32 + 18);
                    case 4:
                        // For 80+80 only channel 42 is accepted, and the literal 155 is returned
                        // for it. Any other channel is reported and gives -1.
                        if (channel == 42)
                            return 155;
                        else {
                            String str = "Bad channel code " + channel + " frequency " + frequency;
                            Log.e("centerFrequency1", str);
                            MainActivity.postToast(str, Toast.LENGTH_LONG);
                            return -1; }
                    default:
                        Log.e("centerFrequency1", "Bad channel width " + BW + " frequency " + frequency);
                        return -1; }
            case WIFI_BAND_INDEX_6_GHZ:
                switch(BW) {
                    case 2:
                        // 6 GHz code 2 returns the same 80 MHz center as centerFrequency0. Code 3
                        // returns the 160 MHz center: channel 5 -> (4 / 32) * 32 + 15 = 15, which
                        // is 6025 MHz.
                        return convertChannelToFrequencyMhz((channel - 1) / 16 * 16 + 14 - 7, WIFI_BAND_INDEX_6_GHZ);
                    case 3:
                        return convertChannelToFrequencyMhz((channel - 1) / 32 * 32 + 30 - 15, WIFI_BAND_INDEX_6_GHZ);
                    default:
                        return 0; }
            default:
                Log.e("centerFrequency1", "Bad band number " + band + " frequency " + frequency);
                return -1; } }

    /**
     * Always returns text, with "UNKNOWN_" plus the number for codes outside 0-4, so toString does
     * not fail on an odd preamble.
     */
    static String decodePreamble(int preamble) {
        String s;
        switch(preamble) {
            case PREAMBLE_LEGACY:
                s = "LEGACY";
                break;
            case PREAMBLE_HT:
                s = "HT";
                break;
            case PREAMBLE_VHT:
                s = "VHT";
                break;
            case PREAMBLE_HE:
                s = "HE";
                break;
            case PREAMBLE_AD:
                s = "AD";
                break;
            default:
                s = "UNKNOWN_" + preamble;
                break; }
        return s;
    }

    /**
     * Accepts a single digit, parsed but not range-checked, or a case-sensitive name with or
     * without the "PREAMBLE_" prefix; "VHT" and "PREAMBLE_VHT" both give 2. Missing or empty text
     * gives -1 silently, and unrecognised text gives -1 with a report. Parse failures are caught
     * here, so the NumberFormatException handlers in parseResponderLine never see them.
     */
    static int encodePreamble(String strng) {
        int i;
        if (strng == null || strng.isEmpty()) {
            i = -1;
        } else if (strng.length() < 2) {
            try {
                i = Integer.parseInt(strng);
            } catch (Exception e) {
                String str = "ERROR: don't understand preamble " + strng;
                Log.e("encodePreamble", str);
                MainActivity.postToast(str, Toast.LENGTH_LONG);
                return -1; }
        } else {
            if (strng.startsWith("PREAMBLE_"))
                strng = strng.substring(9);
            switch (strng) {
                case "LEGACY":
                    i = PREAMBLE_LEGACY;
                    break;
                case "HT":
                    i = PREAMBLE_HT;
                    break;
                case "VHT":
                    i = PREAMBLE_VHT;
                    break;
                case "HE":
                    i = PREAMBLE_HE;
                    break;
                case "AD":
                    i = PREAMBLE_AD;
                    break;
                default:
                    i = -1;
                    String str = "ERROR: don't understand preamble " + strng;
                    Log.e("encodePreamble", str);
                    MainActivity.postToast(str, Toast.LENGTH_LONG);
                    break; } }
        return i;
    }

    /**
     * Display text for a responder type. RESPONDER_AWARE is shown as "Wi-Fi Aware", which
     * encodeResponder does not accept (it expects "AWARE"), so the output for that type does not
     * parse back.
     */
    static String decodeResponder(int type) {
        String s;
        switch(type) {
            case RESPONDER_AP:
                s = "AP";
                break;
            case RESPONDER_STA:
                s = "STA";
                break;
            case RESPONDER_P2P_GO:
                s = "P2P_GO";
                break;
            case RESPONDER_P2P_CLIENT:
                s = "P2P_CLIENT";
                break;
            case RESPONDER_AWARE:
                s = "Wi-Fi Aware";
                break;
            default:
                s = "UNKNOWN_" + type;
                break; }
        return s;
    }

    /**
     * Mirrors encodePreamble with the "RESPONDER_" prefix, except that missing or empty text means
     * RESPONDER_AP rather than -1. Unknown text returns -1, which the six-argument constructor
     * also turns into RESPONDER_AP, since -1 equals UNSPECIFIED.
     */
    static int encodeResponder(String strng) {
        int i;
        if (strng == null || strng.isEmpty())
            i = RESPONDER_AP;
        else if (strng.length() < 2) {
            try {
                i = Integer.parseInt(strng);
            } catch (Exception e) {
                String str = "ERROR: don't understand responder type " + strng;
                Log.e("encodeResponder", str);
                MainActivity.postToast(str, Toast.LENGTH_LONG);
                return -1; }
        } else {
            if (strng.startsWith("RESPONDER_"))
                strng = strng.substring(10);
            switch (strng) {
                case "AP":
                    i = RESPONDER_AP;
                    break;
                case "STA":
                    i = RESPONDER_STA;
                    break;
                case "P2P_GO":
                    i = RESPONDER_P2P_GO;
                    break;
                case "P2P_CLIENT":
                    i = RESPONDER_P2P_CLIENT;
                    break;
                case "AWARE":
                    i = RESPONDER_AWARE;
                    break;
                default:
                    i = -1;
                    String str = "ERROR: don't understand responder type " + strng;
                    Log.e("encodeResponder", str);
                    MainActivity.postToast(str, Toast.LENGTH_LONG);
                    break; } }
        return i;
    }

    /**
     * Preamble from width alone: 20 and 40 MHz give HT, 80 and 80+80 give VHT, and 160 gives HE in
     * 6 GHz and VHT elsewhere. Code 5 (320 MHz) and any other code fall to the default, which
     * reports an error and returns LEGACY.
     */
    static int guessPreambleFromChannelWidth(int channelWidth, int frequency) {
        int preamble;
        switch(channelWidth) {
            case 0:     // 20 MHz
            case 1:     // 40 MHz
                preamble = PREAMBLE_HT;
                break;
            case 2:     // 80 MHz
            case 4:     // 80+80 MHz
                preamble = PREAMBLE_VHT;
                break;
            case 3:     // 160 MHz
                if (is6GHz(frequency))
                    preamble = PREAMBLE_HE;
                else
                    preamble = PREAMBLE_VHT;
                break;
            default:
                preamble = PREAMBLE_LEGACY;
                String str = "ERROR: bad channel width " + channelWidth;
                Log.e("guessPreamble", str);
                MainActivity.postToast(str, Toast.LENGTH_LONG);
                break; }
        return preamble; }

    /**
     * Maps the standard code from a scan to a preamble; 802.11ax gives HE only in 6 GHz. Codes
     * outside 1-7, including the default 0 of mWifiStandard, fall back to the width-based guess.
     * Everything does when bIgnoreWifiStandard is set.
     */
    static int guessPreamble(int standard, int frequency, int channelWidth) {
        int preamble;
        if (bIgnoreWifiStandard)
            return guessPreambleFromChannelWidth(channelWidth, frequency);
        switch(standard) {
            case 0x1:   // legacy
            case 0x2:
            case 0x3:
                preamble = PREAMBLE_LEGACY;
                break;
            case 0x4:   // 802.11n
                preamble = PREAMBLE_HT;
                break;
            case 0x5:   // 802.11ac
                preamble = PREAMBLE_VHT;
                break;
            case 0x6:   // 802.11ax
                if (is6GHz(frequency))
                    preamble = PREAMBLE_HE;
                else
                    preamble = PREAMBLE_VHT;
                break;
            case 0x7:     // 802.11ad
                preamble = PREAMBLE_AD;
                break;
            default:
                preamble = guessPreambleFromChannelWidth(channelWidth, frequency);
                break; }
        return preamble; }

    /**
     * Inclusive bounds, so 2484 (channel 14) counts as 2.4 GHz.
     */
    public static boolean is24GHz(int freqMhz) {
        return freqMhz >= BAND_24_GHZ_START_FREQ_MHZ && freqMhz <= BAND_24_GHZ_END_FREQ_MHZ; }

    /**
     * The 5 GHz end at 5885 and the 6 GHz start at 5955 leave a gap. Frequencies between them
     * belong to no band, and bandFromFrequency returns their negation.
     */
    public static boolean is5GHz(int freqMhz) {
        return freqMhz >= BAND_5_GHZ_START_FREQ_MHZ && freqMhz <= BAND_5_GHZ_END_FREQ_MHZ; }

    public static boolean is6GHz(int freqMhz) {
        return freqMhz >= BAND_6_GHZ_START_FREQ_MHZ && freqMhz <= BAND_6_GHZ_END_FREQ_MHZ; }

    /**
     * Converts a channel number to MHz on each band's 5 MHz grid. Channel 14 is special-cased to
     * 2484, because the grid would give (14 - 1) * 5 + 2412 = 2477. The DFS-only index shares the
     * 5 GHz grid. Numbers outside the band's range, and unknown bands, give -1.
     */
    public static int convertChannelToFrequencyMhz(int channel, int band) {
        switch (band) {
            case WIFI_BAND_INDEX_24_GHZ:
                if (channel == 14)
                    return   BAND_24_GHZ_END_FREQ_MHZ;
                else if (channel >= BAND_24_GHZ_FIRST_CH_NUM && channel <= BAND_24_GHZ_LAST_CH_NUM)
                    return ((channel - BAND_24_GHZ_FIRST_CH_NUM) * 5 + BAND_24_GHZ_START_FREQ_MHZ);
                else
                    return -1;
            case WIFI_BAND_INDEX_5_GHZ:
            case WIFI_BAND_INDEX_5_GHZ_DFS_ONLY:
                if (channel >= BAND_5_GHZ_FIRST_CH_NUM && channel <= BAND_5_GHZ_LAST_CH_NUM)
                    return ((channel - BAND_5_GHZ_FIRST_CH_NUM) * 5 + BAND_5_GHZ_START_FREQ_MHZ);
                else
                    return -1;
            case WIFI_BAND_INDEX_6_GHZ:
                if (channel >= BAND_6_GHZ_FIRST_CH_NUM && channel <= BAND_6_GHZ_LAST_CH_NUM)
                    return ((channel - BAND_6_GHZ_FIRST_CH_NUM) * 5 + BAND_6_GHZ_START_FREQ_MHZ);
                else
                    return -1;
            default:
                break; }
        return -1; }

    /**
     * Inverse of convertChannelToFrequencyMhz. 2484 is tested first because the 2.4 GHz grid would
     * give 72 / 5 + 1 = 15. Integer division rounds off-grid frequencies down, so 2414 -> 1;
     * frequencies in no band give -1.
     */
    public static int convertFrequencyMhzToChannel(int freqMhz) {
        if (freqMhz == BAND_24_GHZ_END_FREQ_MHZ)
            return 14;
        if (is24GHz(freqMhz)) {
            return (freqMhz - BAND_24_GHZ_START_FREQ_MHZ) / 5 + BAND_24_GHZ_FIRST_CH_NUM; }
        if (is5GHz(freqMhz)) {
            return (freqMhz - BAND_5_GHZ_START_FREQ_MHZ) / 5 + BAND_5_GHZ_FIRST_CH_NUM; }
        if (is6GHz(freqMhz)) {
            return (freqMhz - BAND_6_GHZ_START_FREQ_MHZ) / 5 + BAND_6_GHZ_FIRST_CH_NUM; }
        return -1; }

    /**
     * Gives band index 0, 1 or 3 for a frequency. Out-of-band input returns the negated frequency,
     * so for any positive value the callers' switch statements land in their default branch.
     */
    public static int bandFromFrequency(int frequency) {
        if (is24GHz(frequency))
            return  WIFI_BAND_INDEX_24_GHZ;
        else if (is5GHz(frequency))
            return  WIFI_BAND_INDEX_5_GHZ;
        else if (is6GHz(frequency))
            return WIFI_BAND_INDEX_6_GHZ;
        else
            return -frequency; }

    public int bandFromFrequency() {
        return bandFromFrequency(mFrequency); }

    public static String decodeBand(int band) {
        String str;
        switch(band) {
            case WIFI_BAND_INDEX_24_GHZ:
                str = "2.4 GHz";
                break;
            case WIFI_BAND_INDEX_5_GHZ:
                str = "5 GHz";
                break;
            case WIFI_BAND_INDEX_5_GHZ_DFS_ONLY:
                str = "5 GHz DFS only";
                break;
            case WIFI_BAND_INDEX_6_GHZ:
                str = "6 GHz";
                break;
            default:
                str = "unknown band " + band; }
        return str; }

    /**
     * Two classifications. With bCheckValidity the frequency becomes a channel and U-NII ranges
     * decide: 52-64 and 100-144 are DFS, while 32-48, 149-165 and 169-177 are not. Channel numbers
     * 1-14 return false at once, which also catches 6 GHz channels 1-14. Anything else, including
     * -1 for no band, is reported and treated as non-DFS. Without the check, 5260-5340 and
     * 5480-5720 MHz (channels 52-68 and 96-144) count as DFS, and nothing is reported.
     */
    public static boolean is5GHzDFS(int frequency) {     // 5 GHz Dynamic Frequency Selection
        if (bCheckValidity) {
            int mChannel = Responder.convertFrequencyMhzToChannel(frequency);
            if (mChannel >= BAND_24_GHZ_FIRST_CH_NUM && mChannel <= BAND_24_GHZ_LAST_CH_NUM)
                return false;   // 2.4 GHz channel numbers
            if (mChannel >= 32 && mChannel <= 48)
                return false;   // U-NII-1
            if (mChannel >= 52 && mChannel <= 64)
                return true;   // U-NII-2A - certainly DFS
            if (mChannel >= 100 && mChannel <= 144)
                return true;   // U-NII-2C - certainly DFS
            if (mChannel >= 149 && mChannel <= 165)
                return false;   // U-NII-3
            if (mChannel >= 169 && mChannel <= 177)
                return false;   // U-NII-4
            String str = "Bad frequency " + frequency + " (channel " + mChannel + ")";
            Log.e("is5GHzDFS", str);
            MainActivity.postToast(str, Toast.LENGTH_LONG);
            return false; }
        else {
            if (frequency >= 5260 && frequency <= 5340)
                return true;
            if (frequency >= 5480 && frequency <= 5720)
                return true;
            return  false; } }

    /**
     * 5745 to 5885 MHz is channels 149 to 177.
     */
    public static boolean is5GHzHigh(int frequency) {   // 5 GHz high
        return frequency >= 5745 && frequency <= 5885; }

    /**
     * One-line description. getBandwidth reports an error for a rejected width, so printing a
     * responder whose width is -1 also posts a toast. Positions print as their first three
     * elements, and mLastSeen is the raw boot-time stamp, not an age.
     */
    public String toString() {
        StringBuilder sb = new StringBuilder(256);
        sb.append(mBSSID);
        sb.append(" \"").append(mSSID).append("\"");
        sb.append(" \"").append(getName()).append("\"");
        sb.append(" ").append(getFrequency());
        sb.append(" ").append(getCenterFreq0());
        sb.append(" ").append(getCenterFreq1());
        sb.append(" ").append(getBandwidth());
        sb.append(" ").append(decodePreamble(mPreamble));
        sb.append(" ").append(decodeResponder(mResponderType));
        if (mGeoPosition == null)
            sb.append(" []");
        else
            sb.append(" [").append(mGeoPosition[0]).append(" ").append(mGeoPosition[1]).append(" ").append(mGeoPosition[2]).append("]");
        if (mCarPosition == null)
            sb.append(" []");
        else
            sb.append(" [").append(mCarPosition[0]).append(" ").append(mCarPosition[1]).append(" ").append(mCarPosition[2]).append("]");
        if (!mGroupMask.isEmpty())
            sb.append(" ").append(mGroupMask);
        else
            sb.append(" (single)");
        if (bTwoSided)
            sb.append(" (two-sided)");
        else
            sb.append(" (one-sided)");
        if (bActive)
            sb.append(" (active)");
        else
            sb.append(" (not active)");
        sb.append(" offset-2 ").append(mOffset);
        sb.append(" offset-1 ").append(mOffsetOneSided);
        sb.append(" offset-DFS ").append(mOffsetDFSOneSided);
        sb.append(" offset-High ").append(mOffsetHighOneSided);
        sb.append(" weight-2 ").append(mWeight);
        sb.append(" weight-1 ").append(mWeightOneSided);
        sb.append(" code ").append(mCode);
        if (bVerified)
            sb.append(" (verified)");
        else
            sb.append(" (not verified)");
        sb.append(" ").append(mRSSI).append(" dBm");
        sb.append(" ").append(mLastSeen).append(" msec");
        sb.append(" ").append(mThreeFormat.format(mDistance)).append(" m");
        return sb.toString(); }

    public String getBSSID() {
        return mBSSID; }

    /**
     * Parses on every call. MacAddress.fromString throws IllegalArgumentException if the stored
     * BSSID is invalid, since the constructor only reports bad addresses.
     */
    public MacAddress getMacAddress() {
        return MacAddress.fromString(mBSSID); }

    /**
     * Returns "" instead of null; toString and equals read mSSID directly.
     */
    public String getSSID() {
        if (mSSID != null)
            return mSSID;
        else
            return ""; }

    /**
     * mName is set neither by the constructors nor by the parcel, so this is "" until setName
     * runs.
     */
    public String getName() {
        if (mName != null)
            return mName;
        else
            return ""; }

    public void setName(String name) {
        mName = name; }

    public int getFrequency() {
        return mFrequency; }

    /**
     * 0 leaves the current value in place (0 at construction). Values below 200 are channel
     * numbers, decoded by decodeChannel, which may yield -1. Anything else is taken as MHz without
     * a range check. Example: 6 -> 2437, while 5180 stays 5180.
     */
    public void setFrequency(int frequency) {
        if (frequency == 0) {
            Log.e(TAG, "Bad frequency " + frequency); }
        else if (frequency < 200) {     // channel number given instead of frequency
            mFrequency = decodeChannel(frequency); }
        else {
            mFrequency = frequency; } }

    public int getChannel() {
        return convertFrequencyMhzToChannel(mFrequency); }

    public int getChannelWidth() {
        return mChannelWidth; }

    /**
     * Width in MHz (8080 for 80+80), or -1 with an error report for an invalid code.
     */
    public int getBandwidth() {
        return decodeChannelWidth(mChannelWidth); }

    /**
     * Values below 10 are taken as codes without a range check; larger values are MHz and get
     * encoded, so 80 -> 2 and 8080 -> 4, while 2 stays 2. Only the code changes: center
     * frequencies and preamble are not recomputed.
     */
    public void setChannelWidth(int bandwidth) {
        if (bandwidth < 10)
            mChannelWidth = bandwidth;
        else
            mChannelWidth = encodeBandwidth(bandwidth); }

    public int getResponderType() {     // AP / STA / P2P_GO / P2P_CLIENT / Wi-Fi Aware
        return mResponderType; };

    /**
     * Stores the value as given; a later setWifiStandard overwrites it with a guess.
     */
    public void setPreamble(int preamble) {
        mPreamble = preamble; };

    public int getPreamble() {
        return mPreamble; }

    /**
     * Keeps a reference to the caller's array. A Cartesian position is derived through
     * Bayesian.forwardMap only if none is stored and FloorPlan.trans is present; otherwise the
     * existing Cartesian position wins over the new geographic one.
     */
    public void setGeoPosition(double[] geoPosition) {
        mGeoPosition = geoPosition;
        if (mCarPosition == null && FloorPlan.trans != null) {
            mCarPosition = new double[3];
            Bayesian.forwardMap(mCarPosition, mGeoPosition); } }

    public double[] getGeoPosition() {
        return mGeoPosition; }

    public void setCarPosition(double[] carPosition) {
        mCarPosition = carPosition; }

    /**
     * Derives the Cartesian position lazily, under the same condition as setGeoPosition, so
     * responders read before FloorPlan.trans existed get one on first use. Returns null while
     * there is neither a Cartesian position nor a transform.
     */
    public double[] getCarPosition() {
        if (mCarPosition == null && FloorPlan.trans != null) {
            mCarPosition = new double[3];
            Bayesian.forwardMap(mCarPosition, mGeoPosition); }
        return mCarPosition; }

    /**
     * bSuppressOffsets zeroes this and the three one-sided offset getters alike.
     */
    public double getOffset() {
        if (bSuppressOffsets)
            return 0.;
        else
            return mOffset; }

    public void setOffset(double offset) {
        mOffset = offset; }

    public double getWeight() {
        return mWeight; }

    public void setWeight(double weight) {
        mWeight = weight; }

    public double getOffsetOneSided() {
        if (bSuppressOffsets)
            return 0.;
        else
            return mOffsetOneSided; }

    public void setOffsetOneSided(double offset) {
        mOffsetOneSided = offset; }

    public double getWeightOneSided() {
        return mWeightOneSided; }

    public void setWeightOneSided(double weight) {
        mWeightOneSided = weight; }

    public double getOffsetDFSOneSided() {
        if (bSuppressOffsets)
            return 0.;
        else
            return mOffsetDFSOneSided; }

    public void setOffsetDFSOneSided(double offset) {
        mOffsetDFSOneSided = offset; }

    public double getOffsetHighOneSided() {
        if (bSuppressOffsets)
            return 0.;
        else
            return mOffsetHighOneSided; }

    public void setOffsetHighOneSided(double offset) {
        mOffsetHighOneSided = offset; }

    public boolean isTwoSided() {
        return bTwoSided; }

    public void setTwoSided(boolean twoSided) {
        bTwoSided = twoSided; }

    public double getQuantum() {
        return mQuantum; }

    public void setQuantum(double quantum) {
        mQuantum = quantum; }

    public int getCode() {
        return mCode; }

    public void setCode(int code) {
        mCode = code; }

    public int getBandFromFrequency() {
        return bandFromFrequency(mFrequency); }

    /**
     * An explicit band from setBand (the JSON "band" field) wins over the one derived from the
     * frequency. This matters for the DFS-only index 2, which bandFromFrequency never returns.
     */
    public int getBand() {
        if (mBand >= 0)
            return mBand;
        else
            return getBandFromFrequency(); }

    public void setBand(int band) {
        mBand = band; }

    public int getCenterFreq0() {
        return mCenterFreq0; }

    public void setCenterFreq0(int cFreq0) {
        mCenterFreq0 = cFreq0; }

    public int getCenterFreq1() {
        return mCenterFreq1; }

    public void setCenterFreq1(int cFreq1) {
        mCenterFreq1 = cFreq1; }

    public boolean is24GHz() {
        return is24GHz(mFrequency); }

    public boolean is5GHz() {
        return is5GHz(mFrequency); }

    public boolean is6GHz() {
        return is6GHz(mFrequency); }

    public boolean is5GHzDFS() {
        return is5GHzDFS(mFrequency); }

    public boolean is5GHzHigh() {
        return is5GHzHigh(mFrequency); }

    public boolean isActive() {
        return bActive; }

    public void setActive(boolean state) {
        bActive = state; }

    public boolean isVerified() {
        return bVerified; }

    public void setVerified(boolean state) {
        bVerified = state; }

    public int getRSSI() {
        return mRSSI; }

    /**
     * 0 dBm is rejected, and the previous RSSI is kept.
     */
    public void setRSSI(int rssi) {     // NB - doesn't actually setLastSeen
        if (rssi == 0)
            Log.e("setRSSI", "RSSI == 0");
        else {
            mRSSI = rssi; } }

    public long getLastSeen() {
        return mLastSeen; }

    public void setLastSeen(long time) {
        mLastSeen = time; }

    public void setDistance(double distance) {
        mDistance = distance; }

    public double getDistance() {
        return mDistance; }

    public int getWifiStandard() {
        return mWifiStandard; }

    /**
     * Also replaces mPreamble with guessPreamble's result, overriding any preamble from the
     * responder file. Frequency and width must already be set, because the guess reads them.
     */
    public void setWifiStandard(int standard) {
        mWifiStandard = standard;
        mPreamble = guessPreamble(standard, mFrequency, mChannelWidth); }

    public boolean is80211mcResponder() {
        return b80211mcResponder; }

    public void set80211mcResponder(boolean responder) {
        b80211mcResponder = responder; }

    /**
     * Rough device position: the mean of the Cartesian positions of verified responders, or of all
     * responders with positions if none is verified, or zeros if none has a position. The height
     * is then forced to 1.0 in every case. One-element arrays carry the count out of the lambdas.
     * Example: verified responders at (0, 0, 3) and (10, 4, 3) give (5, 2, 1.0).
     */
    public static double[] guessPosition(Map <MacAddress,Responder> mapResponders) {
        double[] psum = new double[3];
        final int[] nAPs = {0};
        mapResponders.forEach((BSSID, responder) -> {
            if (!responder.isVerified())
                return;
            double[] carPosition = responder.getCarPosition();
            if (carPosition == null)
                return;
            psum[0] += carPosition[0];
            psum[1] += carPosition[1];
            psum[2] += carPosition[2];
            nAPs[0]++; });
        if (nAPs[0] == 0) {     // no verified responders - use all with known position
            mapResponders.forEach((BSSID, responder) -> {
                double[] carPosition = responder.getCarPosition();
                if (carPosition == null)
                    return;
                psum[0] += carPosition[0];
                psum[1] += carPosition[1];
                psum[2] += carPosition[2];
                nAPs[0]++; }); }
        if (nAPs[0] != 0) {
            psum[0] /= nAPs[0];
            psum[1] /= nAPs[0];
            psum[2] /= nAPs[0]; }
        else
            Log.e("guessPosition (map)", "ERROR: No responders with known position?");
        psum[2] = 1.0;
        Log.e("guessPosition (map)", "uePos [" + psum[0] + ", " + psum[1] + ", " + psum[2] + "] (" + nAPs[0] + ")");
        return psum; }

    /**
     * Gives each responder a fresh random tag in [0, 1); sorting on the tags then shuffles the
     * array.
     */
    public static void randomTagResponders(Responder[] responders) {
        for (Responder responder : responders)
            responder.setTag(Math.random()); }

    /**
     * Prepares for sorting and bias tracking in three steps: fill in a device position, store each
     * responder's geometric distance from it, and, with ShowGrid.bDetectBias, update
     * ShowGrid.commonBias. A non-null uePos is filled in place, so the caller sees the estimate. A
     * null one is replaced by a local array the caller never sees.
     */
    public static void prepareResponders(Map<MacAddress, Responder> mapResponders, double[] uePos) {
        if (MainActivity.DBG)
            Log.e("prepareResponders", "prepareResponders UE position " + Arrays.toString(uePos));
        if (uePos == null)
            uePos = new double[3];
        // An all-zero position means none is known. Sources, in priority order: the location fix
        // mapped by Bayesian.forwardMap while ShowGrid.bInitialState holds; then, when
        // FTMRTT_Service.nSucceeded is 1 and mBSSIDsuccess is set, that responder's Cartesian
        // position; then guessPosition's average.
        if (uePos[0] == 0. && uePos[1] == 0. && uePos[2] == 0.) {
            if (ShowGrid.bInitialState && MainActivity.mLocation != null) {
                if (MainActivity.DBG)
                    Log.w("prepareResponders", "Using mLocation and forwardMap");
                double[] geo = new double[] {MainActivity.mLocation.getLatitude(), MainActivity.mLocation.getLongitude(), 0.};
                Bayesian.forwardMap(uePos, geo); }
            else if (FTMRTT_Service.nSucceeded == 1 && FTMRTT_Service.mBSSIDsuccess != null) {
                if (MainActivity.DBG)
                    Log.w("prepareResponders", "Using location of " + FTMRTT_Service.mBSSIDsuccess);
                Responder target = mapResponders.get(FTMRTT_Service.mBSSIDsuccess);
                if (target != null)
                    System.arraycopy(target.getCarPosition(), 0, uePos, 0, 3); }
            else {
                if (MainActivity.DBG)
                Log.w("prepareResponders", "Using using guessPosition");
                System.arraycopy(guessPosition(mapResponders), 0, uePos, 0, 3); } }
        // With bUseLocationFlag, a location fix replaces whatever position was chosen or passed
        // in; its altitude is set to 0 before mapping.
        if (MainActivity.bUseLocationFlag && MainActivity.mLocation != null) {
            if (MainActivity.DBG)
                Log.w("prepareResponders", "Using mLocation and forwardMap");
            double[] geo = new double[] {MainActivity.mLocation.getLatitude(), MainActivity.mLocation.getLongitude(), 0.};
            Bayesian.forwardMap(uePos, geo); }
        if (MainActivity.DBG)
            Log.e("prepareResponders", "prepareResponders UE position " + Arrays.toString(uePos));
        double[] finalUePos = uePos;        //  need to define different variable to pass into lambda
        final double[] disSum = new double[1];
        final double[] rttSum = new double[1];
        final int[] count = new int[1];
        // Responders without a Cartesian position keep their previous mDistance.
        mapResponders.forEach((BSSID, responder) -> {
            double dis = 0.;
            double[] carPosition = responder.getCarPosition();
            if (carPosition != null) {
                dis = distance(carPosition, finalUePos);
                responder.setDistance(dis); }
            else
                Log.e("prepareResponders", "ERROR: unknown position " + responder);
            // A responder contributes only if MainActivity.isCounted accepts it, it is verified
            // (or MainActivity.bAdjustRespondersFlag is clear), it has been seen, and it has a
            // nonzero RTT distance. The RTT value in mm is converted to metres and corrected by
            // ShowGrid.correctDistance. getRTTdistance also drops stale history entries as a side
            // effect.
            if (ShowGrid.bDetectBias) {
                if (MainActivity.isCounted(responder, MainActivity.bForce80211mcFlag)) {
                    if (responder.isVerified() || !MainActivity.bAdjustRespondersFlag) {
                        if (responder.getLastSeen() != 0L) {
                            int rttdismm = responder.getRTTdistance(false);
                            if (rttdismm != 0) {
                                double fdis = rttdismm * 0.001;
                                double rttdis = ShowGrid.correctDistance(fdis, 0., responder, false);
                                if (rttdis != 0.) {
                                    disSum[0] += dis;
                                    rttSum[0] += rttdis;
                                    count[0]++; } } } } } } });
        if (ShowGrid.bDetectBias) {
            if (count[0] > 0) {
                // Mean of geometric minus RTT distance. Geometric 5 and 8 m against RTT 4 and 7 m
                // give (13 - 11) / 2 = 1.0 m; with alpha 0.5, a previous commonBias of 0.2 then
                // becomes 0.6.
                double bias = (disSum[0] - rttSum[0]) / count[0];
                if (MainActivity.DBG)
                    Log.e("prepareResponders", "Bias " + bias + " (" + disSum[0] + " - " + rttSum[0] + ") / " + count[0]);
                ShowGrid.commonBias =  (1 - alpha) * ShowGrid.commonBias + alpha * bias; } } }

    /**
     * Ages out responders in the given map by setting mLastSeen to 0, and usually RSSI to
     * MIN_RSSI, only while bRetireOldResponders is set. Never-seen and unverified responders are
     * left alone. A counted one is retired at once if its RSSI is already MIN_RSSI, or once its
     * age exceeds mKeepAlive seconds. A verified, seen responder that isCounted rejects is retired
     * at once.
     */
    public static void retireResponders(Map <MacAddress,Responder> mapResponders) {
        if (!MainActivity.bRetireOldResponders)
            return;     //  note MainActivity.mKeepAlive is the 'Keep Alive' user preference for FTM
        final long mTime = SystemClock.elapsedRealtime();
        mapResponders.forEach((BSSID, responder) -> {
            if (responder.getLastSeen() == 0L)
                return;
            if (!responder.isVerified())
                return;
            if (MainActivity.isCounted(responder, MainActivity.bForce80211mcFlag)) {
                if (responder.getRSSI() == Responder.MIN_RSSI && responder.getLastSeen() > 0L) {
                    Log.w("retireResponders", "Retiring " + responder.getBSSID() + " " + responder.getName() + "  " + responder.getRSSI() + " dBm (retireResponders - RSSI)");
                    responder.setLastSeen(0L); }
                else {
                    // mKeepAlive is multiplied by 1000 to compare with the millisecond interval.
                    // With 10, a responder last seen at 1000 ms is retired once elapsedRealtime
                    // passes 11000, e.g. at 12500 (interval 11500).
                    final long intervalMsec = mTime - responder.getLastSeen();
                    if (intervalMsec > MainActivity.mKeepAlive * 1000L) {
                        Log.w("retireResponders", "Retiring " + responder.getBSSID() + " " + responder.getName() + "  " + responder.getRSSI() + " dBm after " + intervalMsec + " msec (retireResponders - TIME)");
                        responder.setLastSeen(0L);
                        responder.setRSSI(Responder.MIN_RSSI); } } }
            else {      // AP is not counted
                responder.setLastSeen(0L);
                responder.setRSSI(Responder.MIN_RSSI); } }); }

    /**
     * Sorts the first n entries in place, clamping n to the array length, after prepareResponders
     * has refreshed mDistance through MainActivity.mapResponders; only responders also in that map
     * get fresh distances. Keys: active first, then verified first when bUseWifiScans is set, then
     * most recently seen (0, never seen, last), then strongest RSSI, then nearest. Arrays.sort on
     * objects is stable, so fully tied responders keep their order.
     */
    public static void sortOnLastSeenRssi(Responder[] responders, double[] uePos, int n) {
        if (responders == null || responders.length == 0) {
            String str = "Nothing to sort " + Arrays.toString(responders);
            Log.e("Responder: sortOnLastSeen", str);
            MainActivity.postToast(str, Toast.LENGTH_LONG);
            return; }
        if (MainActivity.DBG)
            Log.w("Responder: sortOnLastSeen", "Sorting (on LastSeen / RSSI / distance) " + responders.length + " responders");
        prepareResponders(MainActivity.mapResponders, uePos);
        Arrays.sort(responders, 0, n > responders.length? responders.length : n, (a, b) -> {
            if (a.bActive != b.bActive)
                return (b.bActive ? 1 : 0) - (a.bActive ? 1 : 0);
            else if (MainActivity.bUseWifiScans && a.bVerified != b.bVerified)
                return (b.bVerified ? 1 : 0) - (a.bVerified ? 1 : 0);
            else if (a.mLastSeen != b.mLastSeen)
                return Long.compare(b.mLastSeen, a.mLastSeen);
            else if (a.mRSSI != b.mRSSI)
                return b.mRSSI - a.mRSSI;
            else
                return Double.compare(a.mDistance, b.mDistance); }); }

    public static void sortOnLastSeenRssi(Responder[] responders, double[] uePos) {
        sortOnLastSeenRssi(responders, uePos, responders.length); }

    /**
     * Same as sortOnLastSeenRssi, except that signal strength is compared before recency.
     */
    public static void sortOnRssiLastSeen(Responder[] responders, double[] uePos, int n) {
        if (responders == null || responders.length == 0) {
            String str = "Nothing to sort " + Arrays.toString(responders);
            Log.e("Responder: sortOnRssiLastSeen", str);
            MainActivity.postToast(str, Toast.LENGTH_LONG);
            return; }
        if (MainActivity.DBG)
            Log.w("Responder: sortOnRssiLastSeen", "Sorting (on RSSI / LastSeen / distance) " + responders.length + " responders");
        prepareResponders(MainActivity.mapResponders, uePos);
        Arrays.sort(responders, 0, n > responders.length? responders.length : n, (a, b) -> {
            if (a.bActive != b.bActive)
                return (b.bActive ? 1 : 0) - (a.bActive ? 1 : 0);
            else if (MainActivity.bUseWifiScans && a.bVerified != b.bVerified)
                return (b.bVerified ? 1 : 0) - (a.bVerified ? 1 : 0);
            else if (a.mRSSI != b.mRSSI)
                return b.mRSSI - a.mRSSI;
            else if (a.mLastSeen != b.mLastSeen)
                return Long.compare(b.mLastSeen, a.mLastSeen);
            else
                return Double.compare(a.mDistance, b.mDistance); }); }

    public static void sortOnRssiLastSeen(Responder[] responders, double[] uePos) {
        sortOnRssiLastSeen(responders, uePos, responders.length); }

    /**
     * Uses the same key order as sortOnRssiLastSeen: active, verified, RSSI, last seen, then
     * distance.
     */
    public static void sortOnRssiDistance(Responder[] responders, double[] uePos, int n) {
        if (responders == null || responders.length == 0) {
            String str = "Nothing to sort " + Arrays.toString(responders);
            Log.e("Responder: sortOnRssiDistance", str);
            MainActivity.postToast(str, Toast.LENGTH_LONG);
            return; }
        if (MainActivity.DBG)
            Log.w("Responder: sortOnRssiDistance", "Sorting (on RSSI / LastSeen / distance) " + responders.length + " responders");
        prepareResponders(MainActivity.mapResponders, uePos);
        Arrays.sort(responders, 0, n > responders.length? responders.length : n, (a, b) -> {
            if (a.bActive != b.bActive)
                return (b.bActive ? 1 : 0) - (a.bActive ? 1 : 0);
            else if (MainActivity.bUseWifiScans && a.bVerified != b.bVerified)
                return (b.bVerified ? 1 : 0) - (a.bVerified ? 1 : 0);
            else if (a.mRSSI != b.mRSSI)
                return b.mRSSI - a.mRSSI;
            else if (a.mLastSeen != b.mLastSeen)
                return Long.compare(b.mLastSeen, a.mLastSeen);
            else
                return Double.compare(a.mDistance, b.mDistance);});
    }

    public static void sortOnRssiDistance(Responder[] responders, double[] uePos) {
        sortOnRssiDistance(responders, uePos, responders.length); }

    /**
     * Distance-first order. After active and verified, the nearest comes first by the freshly
     * refreshed mDistance, then the strongest RSSI, then the most recently seen. Responders whose
     * mDistance was never set keep MAX_DISTANCE and so sort after positioned ones in their group.
     */
    public static void sortOnDistanceRssi(Responder[] responders, double[] uePos, int n) {
        if (responders == null || responders.length == 0) {
            String str = "Nothing to sort " + Arrays.toString(responders);
            Log.e("Responder: sortOnDistanceRssi", str);
            MainActivity.postToast(str, Toast.LENGTH_LONG);
            return; }
        else {
            prepareResponders(MainActivity.mapResponders, uePos); }
        if (n > responders.length)
            n = responders.length;
        if (MainActivity.DBG)
            Log.w("Responder: sortOnDistanceRssi", "Sorting (on distance / RSSI / LastSeen) " + responders.length + " responders");
        if (MainActivity.DBG)
            Log.w("Responder: sortOnDistanceRssi", "Sorting (on distance / RSSI / LastSeen) [" + uePos[0] + ", " + uePos[1] + ", " + uePos[2] + "]");
        Arrays.sort(responders, 0, n, (a, b) -> {
            if (a.bActive != b.bActive)
                return (b.bActive ? 1 : 0) - (a.bActive ? 1 : 0);
            else if (MainActivity.bUseWifiScans && a.bVerified != b.bVerified)
                return (b.bVerified ? 1 : 0) - (a.bVerified ? 1 : 0);
            else if (a.mDistance != b.mDistance)
                return Double.compare(a.mDistance, b.mDistance);
            else if (a.mRSSI != b.mRSSI)
                return b.mRSSI - a.mRSSI;
            else
                return Long.compare(b.mLastSeen, a.mLastSeen); });
    }

    public static void sortOnDistanceRssi(Responder[] responders, double[] uePos) {
        sortOnDistanceRssi(responders, uePos, responders.length); }

    /**
     * Ascending by mFrequency over the first n entries. No distances are refreshed, and the stable
     * sort keeps the previous order within each frequency.
     */
    public static void sortOnFrequency(Responder[] responders, int n) {
        if (responders == null || responders.length == 0) {
            String str = "Nothing to sort " + Arrays.toString(responders);
            Log.e("sortOnFrequency", str);
            MainActivity.postToast(str, Toast.LENGTH_LONG);
            return; }
        if (MainActivity.DBG)
            Log.w("sortOnFrequency", "Sorting (on frequency) " + responders.length + " responders");
        Arrays.sort(responders, 0, (n > responders.length)? responders.length : n, Comparator.comparing(r -> r.mFrequency)); }

    /**
     * Sorts the whole array by mTag. randomizeResponders sets fresh tags first; otherwise tags
     * stay as last set (0 if never).
     */
    public static void sortOnTag(Responder[] responders) {
        if (responders.length == 0) {
            String str = "Nothing to sort " + Arrays.toString(responders);
            Log.e("sortOnTag", str);
            MainActivity.postToast(str, Toast.LENGTH_LONG);
            return; }
        if (MainActivity.DBG)
            Log.w("sortOnTag", "Sorting (on tag) " + responders.length + " responders");
        Arrays.sort(responders, Comparator.comparing(r -> r.mTag)); }

    public static void randomizeResponders(Responder[] responders) {
        randomTagResponders(responders);
        sortOnTag(responders); }

    static void showRespondersShort(Responder[] responders, String TAG) {
        showRespondersShort(responders, TAG, 0); }

    /**
     * Logs one line per responder, up to nmaxshow lines counted by array position (0 means no
     * limit). Skipped inactive responders still advance k, so with nmaxshow 3 and [inactive,
     * active, active, active] only positions 1 and 2 print before "...". Age is now minus
     * mLastSeen, or 0 for a responder never seen.
     */
    static void showRespondersShort(Responder[] responders, String TAG, int nmaxshow) {
        if (responders == null)
            return;
        int k = 0;
        final long mTime = SystemClock.elapsedRealtime();
        for (Responder responder : responders) {
            if (bShortenResponderShortList && !responder.isActive())
                k++;
            else {
                Log.i(TAG, k + " " + responder.getBSSID() + " "
                        + responder.getName()
                        + " " + (responder.isVerified()? "     verified" : " not-verified")
                        + " " + responder.getFrequency() + " MHz"
                        + " " + responder.getBandwidth() + " MHz"
                        + " " + responder.getRSSI() + " dBm"
                        + " " + ((responder.getLastSeen() == 0L)? 0L : (mTime - responder.getLastSeen())) + " msec"
                        + " " + ((responder.getDistance() != MAX_DISTANCE)? mThreeFormat.format(responder.getDistance()) : "0") + " m"
                        + "  \"" + responder.getSSID() + "\"");
                k++;
                if (nmaxshow != 0 && k >= nmaxshow) {
                    Log.i(TAG, "...");
                    return; } } } }

    /**
     * Euclidean distance over three coordinates. A null vector gives MAX_DISTANCE, and the same
     * array passed twice gives 0 without arithmetic.
     */
    private static double distance(double[] va, double[] vb) {
        if (va == null || vb == null)
            return MAX_DISTANCE;    // arbitrary number
        if (va == vb)
            return 0.;
        final double dx = vb[0] - va[0];
        final double dy = vb[1] - va[1];
        final double dz = vb[2] - va[2];
        return Math.sqrt(dx * dx + dy * dy + dz * dz); }

    /**
     * Lower-left and upper-right corners of the responder positions, set by extractAPBBox and left
     * unchanged when the map is null.
     */
    static double[] LLAPLimit;
    static double[] URAPLimit;
    
    static void extractAPBBox(Map<MacAddress, Responder> mapResponders) {
        double[][] APBBox = bboxResponders(mapResponders);
        if (APBBox != null) {
            LLAPLimit = APBBox[0];
            URAPLimit = APBBox[1];
            Log.v("extractAPBBox", "LLAPLimit " + Arrays.toString(LLAPLimit));
            Log.v("extractAPBBox", "URAPLimit " + Arrays.toString(URAPLimit)); } }
    
    /**
     * Axis-aligned box of all Cartesian positions, returned as {lower-left, upper-right}. The
     * first position seeds both corners, recognised by both x limits still being 0, and later
     * positions widen the box per axis. The result is all zeros when no responder has a position,
     * and null only for a null map.
     */
    public static double[][] bboxResponders(Map<MacAddress, Responder> mapResponders) {     // returns responder bounding box
        final double[] LL = new double[3];
        final double[] UR = new double[3];
        if (mapResponders == null) {
            Log.e("bboxResponders", "mapResponders is null - no responders?");
            return null; }
        LL[0] = 0.;
        UR[0] = 0.;
        mapResponders.forEach((BSSID, responder) -> {
            double[] carPosition = responder.getCarPosition();
            if (carPosition == null)
                return;
            if (LL[0] == 0. && UR[0] == 0.)
                for (int i = 0; i < 3; i++)
                    LL[i] = UR[i] = carPosition[i];
            else {
                for (int i = 0; i < 3; i++) {
                    if (carPosition[i] < LL[i])
                        LL[i] = carPosition[i];
                    else if (carPosition[i] > UR[i])
                        UR[i] = carPosition[i]; } } });
        return new double[][] {LL, UR}; };

    /**
     * Reads a CSV responder list in two passes over the same file. The first pass only counts
     * non-comment lines and returns an empty array of that size; the second parses into that
     * array. A count of zero gives a zero-length array, which the second pass rejects with null.
     */
    public static Responder[] readFixedRespondersCSV(File fAppDir, String responderFileName) {
        Responder[] fixedResponders;
        if (MainActivity.DBG)
            Log.d("readFixedRespondersCSV (Responder)", "Trying to read AP responder in file " + fAppDir + " " + responderFileName + ".csv");
        fixedResponders = readResponderCSVFile(fAppDir, responderFileName, null, false);         // In first pass, count responders
        if (fixedResponders ==  null) {
            String str = "No responders (bad CSV file or file not found?) " + responderFileName;
            Log.e("readFixedRespondersCSV (Responder)", str);
            MainActivity.postToast(str, Toast.LENGTH_LONG);
            return null; }
        fixedResponders = readResponderCSVFile(fAppDir, responderFileName, fixedResponders, true);         // In second pass, fill array
        if (fixedResponders ==  null) {
            String str = "No responders (bad CSV file or file not found?) " + responderFileName;
            Log.e("readFixedRespondersCSV (Responder)", str);
            MainActivity.postToast(str, Toast.LENGTH_LONG);
            return null; }
        return fixedResponders; }

    /**
     * One pass over fAppDir/responderFileName.csv. Lines that are empty or start with '#', '/',
     * ';', '%' or a space are comments. kline counts every line, comments included, for error
     * messages. Each data line goes through parseResponderLine in both passes, so parse errors are
     * reported twice. A missing file gives null with only a debug log; other read errors are
     * reported.
     */
    static Responder[] readResponderCSVFile(File fAppDir, String responderFileName, Responder[] fixedResponders, boolean extractFlag) {
        String TAG = "Responder: readResponderCSVFile";
        int k = 0;
        if (extractFlag && (fixedResponders == null || fixedResponders.length == 0)) {
            String str = "Fixed Responder array is null or zero length";
            Log.e(TAG, str);
            MainActivity.postToast(str, Toast.LENGTH_LONG);
            return null; }
        if (fAppDir == null) {
            String str = "App directory is null";
            Log.e(TAG, str);
            MainActivity.postToast(str, Toast.LENGTH_LONG);
            return null; }
        File responderFile = new File(fAppDir, responderFileName + ".csv");
        if (MainActivity.DBG)
            Log.v(TAG, "file " + responderFile);
        try (InputStream inputStream = new FileInputStream(responderFile);
             InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
             BufferedReader bufferedReader = new BufferedReader(inputStreamReader)) {
            String line;
            int kline = 0;
            while ((line = bufferedReader.readLine()) != null) {
                char ch;
                if (line.isEmpty())     // treat empty line as comment
                    ch = '#';
                else
                    ch = line.charAt(0);
                if (ch != '#' && ch != '/' && ch != ';' && ch != '%' && ch != ' ') {
                    Responder responder = parseResponderLine(line, kline, extractFlag);
                    // The counting pass counts every line that is not a comment; the fill pass
                    // keeps the lines that parse.
                    if (!extractFlag)
                        k++;
                    else if (responder != null)
                        fixedResponders[k++] = responder; }
                kline++; } }
        catch (FileNotFoundException e) {
            if (MainActivity.DBG)
                Log.w(TAG, "File " + responderFile + " not found ");
            return null; }
        catch (IOException e) {
            String str = "File " + responderFile + " I/O exception ";
            Log.e(TAG, str);
            MainActivity.postToast(str, Toast.LENGTH_LONG);
            return null; }
        int nFixedResponders = k;
        if (MainActivity.DBG)
            Log.v(TAG, "Have read " + nFixedResponders + " APs");
        // The fill pass trims the array to the lines that parsed. The count pass returns an empty
        // array sized for the fill pass.
        if (extractFlag) {
            if (nFixedResponders < fixedResponders.length)
                fixedResponders = Arrays.copyOf(fixedResponders, nFixedResponders);
            return fixedResponders; }
        else {
            if (MainActivity.DBG)
                Log.w(TAG, "Creating Responder array of " + nFixedResponders);
            return new Responder[nFixedResponders]; }
    }

    /**
     * Parses one CSV line with columns 0 BSSID, 1 SSID (quoted text, or unquoted hex), 2 channel
     * or MHz, 3 bandwidth in MHz or as a code, 4 preamble, 5 responder type, 6-8 latitude,
     * longitude and height, 9-11 X, Y and Z, 12 offset, 13 weight, 14 code. Columns beyond 15 are
     * ignored. Any bad number is reported and returns null. Missing values keep the defaults set
     * here.
     */
    static Responder parseResponderLine(String line, int kline, boolean extractFlag) {
        String BSSID;
        String SSID = "";
        int channel = 36;
        int BW = 80;
        int preamble = -1;
        int indx;
        int responderType = -1;
        double[] mGeoPosition = null;
        double[] mCarPosition = null;
        double offset = 0.;
        double weight = 1.;
        int code = 0;
        boolean bGeoCoordFlag = false;
        boolean bCarCoordFlag = false;
        boolean bOffsetFlag = false;
        boolean bWeightFlag = false;
        boolean bCodeFlag = false;
        String TAG = "parseResponderLine (Responder)";

        if (line.isEmpty())
            return null;
        // The split trims spaces around commas. String.split also drops trailing empty fields, so
        // "x,Lab,,," has 2 fields, and a line of commas only has 0, which falls to the
        // too-few-parameters branch.
        String[] ar = line.split("\\s*,\\s*");
        int nlen = ar.length;
        if (nlen > 15)
            nlen = 15;
        switch(nlen) {      // fields are parsed from the last one present down to the first
            case 15:
                indx = 14;
                if (!ar[indx].isEmpty()) {
                    try {
                        code = Integer.parseInt(ar[indx]);
                        bCodeFlag = true; }
                    catch (NumberFormatException e) {
                        String str = "ERROR: argument " + indx + " (code) " + ar[indx] + " " + line;
                        Log.e(TAG, str);
                        MainActivity.postToast(str, Toast.LENGTH_LONG);
                        return null; } }
            case 14:
                indx = 13;
                if (!ar[indx].isEmpty()) {
                    try {
                        weight = Double.parseDouble(ar[indx]);
                        bWeightFlag = true; }
                    catch (NumberFormatException e) {
                        String str = "ERROR: argument " + indx + " (weight) " + ar[indx] + " " + line;
                        Log.e(TAG, str);
                        MainActivity.postToast(str, Toast.LENGTH_LONG);
                        return null; } }
            case 13:
                indx = 12;
                if (!ar[indx].isEmpty()) {
                    try {
                        offset = Double.parseDouble(ar[indx]);
                        bOffsetFlag = true; }
                    catch (NumberFormatException e) {
                        String str = "ERROR: argument " + indx + " (offset) " + ar[indx] + " " + line;
                        Log.e(TAG, str);
                        MainActivity.postToast(str, Toast.LENGTH_LONG);
                        return null; } }
            case 12:
                indx = 11;
                // X, Y and Z are used only if all three are non-empty. With 10 or 11 columns, a
                // partial Cartesian position is skipped and parsing continues at the geographic
                // columns.
                if (!ar[indx - 2].isEmpty() && !ar[indx - 1].isEmpty() && !ar[indx].isEmpty()) {
                    try {
                        double X = Double.parseDouble(ar[indx - 2]);
                        double Y = Double.parseDouble(ar[indx - 1]);
                        double Z = Double.parseDouble(ar[indx]);
                        mCarPosition = new double[] {X, Y, Z};
                        bCarCoordFlag = true; }
                    catch (NumberFormatException e) {
                        String str = "ERROR: argument " + indx + " (position) " + line;
                        Log.e(TAG, str);
                        MainActivity.postToast(str, Toast.LENGTH_LONG);
                        return null; } }
            // Cases 9 to 11 share the geographic columns 6-8, which likewise need all three
            // present.
            case 11:
            case 10:
            case 9:
                indx = 8;
                if (!ar[indx - 2].isEmpty() && !ar[indx - 1].isEmpty() && !ar[indx].isEmpty()) {
                    try {
                        double lat = Double.parseDouble(ar[indx - 2]);
                        double lon = Double.parseDouble(ar[indx - 1]);
                        double height = Double.parseDouble(ar[indx]);
                        mGeoPosition = new double[] {lat, lon, height};
                        bGeoCoordFlag = true; }
                    catch (NumberFormatException e) {
                        String str = "ERROR: argument " + indx + " (position) " + line;
                        Log.e(TAG, str);
                        MainActivity.postToast(str, Toast.LENGTH_LONG);
                        return null; } }
            // With 6 to 8 columns only the type is read, and a partial geographic position is
            // ignored.
            case 8:
            case 7:
            case 6:
                indx = 5;
                if (!ar[indx].isEmpty()) {
                    try {
                        // encodeResponder reports unknown text itself and returns -1, which later
                        // means RESPONDER_AP.
                        responderType = encodeResponder(stripQuotes(ar[indx])); }
                    catch (NumberFormatException e) {
                        String str = "ERROR: argument " + indx + " (position) " + ar[indx] + " " + line;
                        Log.e(TAG, str);
                        MainActivity.postToast(str, Toast.LENGTH_LONG);
                        return null; } }
            case 5:
                indx = 4;
                if (!ar[indx].isEmpty()) {
                    try {
                        preamble = encodePreamble(stripQuotes(ar[indx])); }
                    catch (NumberFormatException e) {
                        String str = "ERROR: argument " + indx + " (preamble) " + line;
                        Log.e(TAG, str);
                        MainActivity.postToast(str, Toast.LENGTH_LONG);
                        return null; } }
            case 4:
                indx = 3;
                if (!ar[indx].isEmpty()) {
                    try {
                        BW = Integer.parseInt(ar[indx]); }
                    catch (NumberFormatException e) {
                        String str = "ERROR: argument " + indx + " (BW) " + line;
                        Log.e(TAG, str);
                        MainActivity.postToast(str, Toast.LENGTH_LONG);
                        return null; } }
            case 3:
                indx = 2;
                if (!ar[indx].isEmpty()) {
                    try {
                        channel = Integer.parseInt(ar[indx]); }
                    catch (NumberFormatException e) {
                        String str = "ERROR: argument " + indx + " (channel) " + line;
                        Log.e(TAG, str);
                        MainActivity.postToast(str, Toast.LENGTH_LONG);
                        return null; } }
            case 2:
                indx = 1;
                if (!ar[indx].isEmpty()) {
                    // A value not starting with a quote is decoded as hex pairs into bytes and
                    // then into text by stringFromHexString.
                    if (ar[indx].charAt(0) != '\"') {   // hex string
                        try {
                            SSID = stringFromHexString(ar[indx]); }
                        catch (NumberFormatException e) {
                            String str = "ERROR: argument " + indx + " (SSID) " + line;
                            Log.e(TAG, str);
                            MainActivity.postToast(str, Toast.LENGTH_LONG);
                            return null; } }
                    else
                        SSID = stripQuotes(ar[indx]); }
            case 1:
                break;
            default:
                String str = "ERROR: too few parameters (" + nlen + ") in line " + line;
                Log.e(TAG, str);
                MainActivity.postToast(str, Toast.LENGTH_LONG);
                return null; }
        indx = 0;
        // Quotes around the BSSID are optional.
        if (ar[indx].charAt(0) != '\"')
            BSSID = ar[indx];
        else
            BSSID = stripQuotes(ar[indx]);
        // In the counting pass with verbose logging, the parsed fields are logged and null is
        // returned without building a responder; the caller counts the line anyway.
        if (MainActivity.bVerboseLogFlag && !extractFlag) {
            String str = "BSSID " + BSSID + " SSID " + SSID + " channel " + channel + " BW " + BW + " preamble " + preamble + " responderType " + responderType;
            if (mGeoPosition == null)
                str = str + " mGeoPosition [] ";
            else
                str = str + " mGeoPosition " + mGeoPosition[0] + " " + mGeoPosition[1] + " " + mGeoPosition[2];
            if (mCarPosition == null)
                str = str + " mCarPosition []";
            else
                str = str + " mCarPosition " + mCarPosition[0] + " " + mCarPosition[1] + " " + mCarPosition[2];
            str = str + " offset " + offset + " weight " + weight + " code " + code;
            if (MainActivity.DBG)
                Log.i(TAG, str);
            return null; }
        // The last field present picks the constructor, so it forces earlier blank fields to their
        // defaults: a code in column 14 passes offset 0 and weight 1 if those were blank. Preamble
        // -1 and type -1 still reach the longer constructors; type -1 becomes RESPONDER_AP, and
        // preamble -1 is stored as given. Example: a BSSID, Lab, 149, 80 uses the four-argument
        // form, giving 5745 MHz, code 2 and VHT.
        try {
            if (bCodeFlag)
                return new Responder(BSSID, SSID, channel, BW, preamble, responderType, mGeoPosition, mCarPosition, offset, weight, 0.0, 0.0, code);
            else if (bWeightFlag)
                return new Responder(BSSID, SSID, channel, BW, preamble, responderType, mGeoPosition, mCarPosition, offset, weight, 0.0, 0.0);
            else if (bOffsetFlag)
                return new Responder(BSSID, SSID, channel, BW, preamble, responderType, mGeoPosition, mCarPosition, offset);
            else if (bGeoCoordFlag || bCarCoordFlag)
                return new Responder(BSSID, SSID, channel, BW, preamble, responderType, mGeoPosition, mCarPosition);
            else if (responderType >= 0)
                return new Responder(BSSID, SSID, channel, BW, preamble, responderType);
            else if (preamble >= 0)
                return new Responder(BSSID, SSID, channel, BW, preamble);
            else
                return new Responder(BSSID, SSID, channel, BW); }
        catch (IllegalArgumentException e) {
            String str = "Illegal Argument " + line + " in line " + kline + " ";
            Log.e(TAG, str);
            MainActivity.postToast(str, Toast.LENGTH_LONG); }
        return null; }

    public void setTag(double tag) {
        mTag = tag; }

    public double getTag() {
        return mTag; }

    public void setFacingAngle(double angle) {
        mFacingAngle = angle; };    // Degrees ACW from North, i.e. -X

    public double getFacingAngle() {
        return mFacingAngle; };

    /**
     * Allocates an empty history of n entries; the five-argument constructor calls it while
     * bUseMedianFlag is set.
     */
    void setupMedianHistory(int n)  {
        mRTTdistances = new int[n];
        mRTTtimes = new long[n];
        mRTTcopies = new int[n];
        nRTTcount = 0; }

    /**
     * Drops the i oldest entries by moving the rest to the front, keeping time order, and clears
     * the cached median. With four entries and i = 1, entries 1-3 move to 0-2 and nRTTcount
     * becomes 3.
     */
    private void shiftDownRTT(int i) {
        if (i == 0 || nRTTcount == 0)
            return;
        if (MainActivity.bTraceFlag)
            Log.e(TAG, "shiftDownRTT by " + i);
        for (int k = 0; k < nRTTcount - i; k++) {
            mRTTdistances[k] = mRTTdistances[k+i];
            mRTTtimes[k]     = mRTTtimes[k+i]; }
        nRTTcount -= i;
        mRTTmedian = 0;
    }

    /**
     * Drops the leading entries whose time plus retentionMsec is not after newRTTtime, stopping at
     * the first fresh one; this works because the entries are in time order. With retention 2000,
     * times [1000, 2500, 3900] and a query at 4000, only the first is dropped (3000 <= 4000, 4500
     * > 4000). Returns whether anything was dropped.
     */
    private boolean flushOldRTT(long newRTTtime) {
        if (nRTTcount == 0)
            return false;
        int i = 0;
        while (i < nRTTcount) {
            if (mRTTtimes[i] + retentionMsec > newRTTtime)
                break;
            i++; }
        if (i == 0)
            return false;
        if (i == nRTTcount) {
            nRTTcount = 0;
            mRTTmedian = 0; }
        else
            shiftDownRTT(i);
        return true; }

    /**
     * Adds one RTT measurement in mm with its time. Without median mode it just replaces slot 0.
     * In median mode it ignores a zero distance and a stdev above Bayesian.stdevmax in mm plus a
     * tenth of the distance: if stdevmax is 0.5, a distance of 8000 allows a stdev up to 500 + 800
     * = 1300. With two-sided ranging off, it also ignores a distance beyond
     * Bayesian.distanceMaxOneSided in mm. A full history drops its oldest entry first.
     */
    public void setRTTdistance(int newRTTdistance, int newRTTstdev, long newRTTtime) {
        if (!bUseMedianFlag) {
            mRTTdistances[0] = newRTTdistance;
            mRTTtimes[0] = newRTTtime;
            nRTTcount = 1; }
        else {
            if (newRTTdistance == 0)
                return;
            int maxRTTstdev = (int)(1000. * Bayesian.stdevmax);
            if (newRTTstdev > maxRTTstdev + newRTTdistance/10)
                return;
            int maxOneSidedDistance = (int)(1000 * (double)Bayesian.distanceMaxOneSided);
            if (!MainActivity.bTwoSidedFlag && newRTTdistance > maxOneSidedDistance)
                return;
            if (nRTTcount == nRTThistory)
                shiftDownRTT(1);
            mRTTdistances[nRTTcount] = newRTTdistance;
            mRTTtimes[nRTTcount] = newRTTtime;
            nRTTcount++;
            mRTTmedian = 0; } }

    /**
     * Returns the RTT distance in mm, or 0 if none. In median mode it first drops stale entries
     * against the current time. The cached median is reused only if nothing was dropped and the
     * cache is nonzero; a median of 0 is simply recomputed on the next call. bComplain only
     * controls the warning.
     */
    public int getRTTdistance(boolean bComplain) {
        if (mRTTdistances != null && nRTTcount != 0) {
            if (!bUseMedianFlag)
                return mRTTdistances[0];
            else {
                long newTime = SystemClock.elapsedRealtime();
                if (flushOldRTT(newTime))
                    mRTTmedian = 0;
                else if (mRTTmedian != 0)
                    return mRTTmedian;
                if (nRTTcount == 0) {
                    if (bComplain)
                        Log.w("getRTTdistance", "WARNING: no RTT distances stored for " + mBSSID);
                    return 0; }
                else {
                    mRTTmedian = median(mRTTdistances, mRTTcopies, nRTTcount);
                    if (MainActivity.bTraceFlag)
                        Log.i("getRTTdistance", "Median " + mRTTmedian + " of " + nRTTcount + " for " + mBSSID);
                    return mRTTmedian; } } }
        else {
            if (bComplain)
                Log.w("getRTTdistance", "WARNING: no RTT distances stored for " + mBSSID);
            return 0; } }

    /**
     * Integer median of the first n values; mCopies must hold at least n. Cases 2 and 4 use
     * integer division, so [1001, 1002] gives 1001. Four values drop the smallest and largest and
     * average the other two: [10, 40, 20, 30] -> (100 - 10 - 40) / 2 = 25.
     */
    private int median(int[] mValues, int[] mCopies, int n) {
        int mMedian;
        switch (n) {
            case 0:
                if (MainActivity.DBG)
                    Log.w(TAG, "WARNING: no values to take the median of for " + mBSSID);
                mMedian = 0;
                break;
            case 1:
                mMedian = mValues[0];
                break;
            case 2:     // estimate - note that integer arithmetic is used here and below
                mMedian = (mValues[0] + mValues[1])/2;
                break;
            // Three values without sorting. If the middle value lies between its neighbours, both
            // comparisons agree; otherwise the third value is the median when it lies between the
            // other two, else the first is. For [5, 9, 7]: 5 < 9 holds, 9 < 7 does not, and 7 < 5
            // does not, so the result is 7.
            case 3: {
                boolean c01 = (mValues[0] <  mValues[1]);
                boolean c12 = (mValues[1] < mValues[2]);
                if (c01 == c12) {
                    mMedian = mValues[1];
                    break; }    // median is in the middle of the three
                boolean c20 = (mValues[2] < mValues[0]);
                if (c12 == c20)
                    mMedian = mValues[2];
                else
                    mMedian = mValues[0];
                break; }
            case 4: {
                int minValue = mValues[0];
                int maxValue = mValues[0];
                int sumValues = mValues[0];
                for (int i = 1; i < 4; i++) {
                    if (mValues[i] < minValue)
                        minValue = mValues[i];
                    else if (mValues[i] > maxValue)
                        maxValue = mValues[i];
                    sumValues += mValues[i]; }
                mMedian = (sumValues - minValue - maxValue)/2;
                break;         // mean of other two values; typical case
            } default: {       // n > 4
                // More than four values: bubble-sort a copy so the time-ordered history stays
                // untouched, then take the middle element or the integer mean of the two middle
                // ones.
                System.arraycopy(mValues, 0, mCopies, 0, n);
                for (int i = 0; i < n-1; i++) {
                    for (int j = 0; j < n-i-1; j++) {
                        if (mCopies[j] > mCopies[j+1]) {
                            int temp     = mCopies[j];
                            mCopies[j] = mCopies[j+1];
                            mCopies[j+1] = temp; } } }
                if (n%2 != 0)
                    mMedian = mCopies[(n-1)/2];
                else
                    mMedian = ((mCopies[n/2] + mCopies[n/2 -1])/2);
                break; } }
        return mMedian; }

    /**
     * Wrapper that reports a null directory or a failed read; readResponderJsonFile does the work.
     */
    public static Responder[] readFixedRespondersJson(File fAppDir, String responderFileName) {
        if (MainActivity.DBG)
            Log.d("Responder: readFixedRespondersJson", "Trying to read AP responder in file " + fAppDir + " " + responderFileName + ".json");
        if (fAppDir == null) {
            String str = "App directory is null";
            Log.e("Responder: readFixedRespondersJson", str);
            MainActivity.postToast(str, Toast.LENGTH_LONG);
            return null; }
        Responder[] fixedResponders = readResponderJsonFile(fAppDir, responderFileName);
        if (fixedResponders == null) {
            String str = "No responders (bad JSON file or file not found?) " + responderFileName;
            Log.e("Responder: readFixedRespondersJson", str);
            MainActivity.postToast(str, Toast.LENGTH_LONG);
            return null; }
        if (MainActivity.DBG)
            Log.d("Responder: readFixedRespondersJson", "Have read " + fixedResponders.length + " AP responders");
        return fixedResponders; }

    /**
     * Builds the file name and lets FloorPlan read and parse the text; returns null when the file
     * cannot be read. When bAlternateFileSuffixFlag is set, MainActivity.mAlternateFileSuffix is
     * appended before ".json", so name "lab" with suffix "_b" gives lab_b.json.
     */
    static Responder[] readResponderJsonFile(File fAppDir, String responderFileName) {
        JSONObject object;
        String TAG = "readResponderJsonFile (Responder)";

        if (fAppDir == null) {
            String str = "App directory is null";
            Log.e(TAG, str);
            MainActivity.postToast(str, Toast.LENGTH_LONG);
            return null; }
        if (MainActivity.bAlternateFileSuffixFlag) {
            responderFileName = responderFileName + MainActivity.mAlternateFileSuffix;
            if (MainActivity.DBG)
                Log.w(TAG, "responderFileName " + responderFileName); }
        File responderFile = new File(fAppDir, responderFileName + ".json");
        if (MainActivity.DBG)
            Log.v(TAG, "file " + responderFile);
        String json = FloorPlan.readJsonFile(responderFile);
        if (json == null)
            return null;
        object = FloorPlan.parseJsonString(json);
        return readRespondersJson(object); }

    /**
     * Turns a parsed JSON object into responders. A "name" differing from FloorPlan.bboxname, or
     * any bounding-box key, is reported but does not stop reading. FloorPlan.parseCommonJson,
     * parseKeyValues and parseBands run before the responder loop; this order matters because
     * getDoubleValue consults keyvaluemap for each responder. The list is read from "APS" or
     * "APs".
     */
    static Responder[] readRespondersJson(JSONObject object) {
        Responder[] fixedResponders;
        if (object == null)
            return null;
        if (object.has("name")) {
            respondersname = object.optString("name");
            if (MainActivity.bVerboseLogFlag && MainActivity.DBG)
                Log.w("Responder: readRespondersJson", "name \"" + respondersname + "\"");
            if (FloorPlan.bboxname != null && !respondersname.equals(FloorPlan.bboxname)) {
                String str = "WiFi responders name (" + respondersname + ") not equal to BBox name (" + FloorPlan.bboxname + ")";
                Log.e("Responder: readRespondersJson", str);
                MainActivity.postToast(str, Toast.LENGTH_LONG); } }
        else if (MainActivity.DBG)
            Log.i("Responder: readRespondersJson", "No name field in WiFi responders JSON file");
        if (object.has("bbox") || object.has("BBox") || object.has("boundingbox")) {
            String str = "ERROR: responder file has BBox";
            Log.e("Responder: readRespondersJson", str);
            MainActivity.postToast(str, Toast.LENGTH_LONG); }
        FloorPlan.parseCommonJson(object, "Responder: readRespondersJson");      // common with bbox file
        Responder.parseKeyValues(object, "Responder: readRespondersJson");      // common with bbox file
        Responder.parseBands(object, "Responder: readRespondersJson");          // common with bbox file
        JSONArray responders;
        if (object.has("APS"))
            responders = object.optJSONArray("APS");
        else if (object.has("APs"))
            responders = object.optJSONArray("APs");
        else responders = null;
        if (responders == null) {
            String str = "ERROR: missing \"responders\" (APS) in JSON";
            Log.e("Responder: readRespondersJson", str);
            MainActivity.postToast(str, Toast.LENGTH_LONG);
            return null; }
        int nFixedResponders = responders.length();
        if (MainActivity.DBG)
            Log.w("Responder: readRespondersJson", "There appear to be " + nFixedResponders + " distinct APs");
        fixedResponders = new Responder[nFixedResponders];
        int k = 0;
        // Entries are reported and skipped when they are not objects, have a BSSID that is not 17
        // characters long or not valid, have a bad position array, or have no position at all. The
        // others fill the array from index k.
        for (int i = 0; i < nFixedResponders; i++) {
            JSONObject responder = responders.optJSONObject(i);
            if (responder == null) {
                String str = "No responder " + i + " (may be due to extraneous comma) " + responders;
                Log.e("Responder: readRespondersJson", str);
                MainActivity.postToast(str, Toast.LENGTH_LONG);
                continue; }
            String BSSID = responder.optString("BSSID");
            if (BSSID.length() != 17) {          // 6 * 2 + 5
                String str = BSSID + " is not a valid MAC address";
                Log.e("Responder: readRespondersJson", str);
                MainActivity.postToast(str, Toast.LENGTH_LONG);
                continue; }
            if (bCheckValidity && !isValidMacAddress(BSSID)) {
                String str = BSSID + " is not a valid MAC address";
                Log.e("Responder: readRespondersJson", str);
                MainActivity.postToast(str, Toast.LENGTH_LONG);
                continue; }
            String SSID = responder.optString("SSID");
            // Frequency falls back from "frequency" to "channel", which setFrequency turns into
            // MHz when below 200, and then to the band default. An unknown band leaves 0, which
            // setFrequency only reports.
            int frequency = responder.optInt("frequency", 0);
            if (frequency == 0)
                frequency = responder.optInt("channel", 0);
            if (frequency == 0) {
                int band = responder.optInt("band", -1);
                switch(band) {
                    case WIFI_BAND_INDEX_24_GHZ:
                        frequency = Responder.defaultFrequency24GHz;
                        break;
                    case WIFI_BAND_INDEX_5_GHZ:
                        frequency = Responder.defaultFrequency5GHz;
                        break;
                    case WIFI_BAND_INDEX_5_GHZ_DFS_ONLY:
                        frequency = Responder.defaultFrequencyDFS;
                        break;
                    case WIFI_BAND_INDEX_6_GHZ:
                        frequency = Responder.defaultFrequency6GHz;
                        break;
                    default:
                        Log.e("Responder: readRespondersJson", "Invalid band " + band);
                        frequency = 0;
                        break; } }
            // Bandwidth may be MHz or a code, since setChannelWidth accepts both; a missing
            // bandwidth means code 0, with a warning.
            int bandwidth = responder.optInt("bandwidth", -1);
            if (bandwidth == -1)
                bandwidth = responder.optInt("BW", -1);
            if (bandwidth == -1) {
                Log.e("Responder: readRespondersJson", "WARNING: bandwidth not specified " + responder);
                bandwidth = Responder.defaultBandwidth; }
            // A missing preamble gives "" and so -1, which is stored as is; a missing type gives
            // "" and so RESPONDER_AP.
            String strng = responder.optString("preamble");
            int preamble = encodePreamble(strng);
            strng = responder.optString("type");
            int type = encodeResponder(strng);
            boolean rMetric = !(responder.has("inches") || responder.has("imperial"));  // meters by default
            double[] cartesian = null;
            JSONArray cartesianarray = null;
            if (responder.has("cartesian"))
                cartesianarray = responder.optJSONArray("cartesian");
            else if (responder.has("position"))
                cartesianarray = responder.optJSONArray("position");
            // At least x and y are required. They are converted from inches when the entry has an
            // "inches" or "imperial" key, and a missing height becomes 1.3 m. FloorPlan.pretrans,
            // when present, is applied in place.
            if (cartesianarray != null) {
                int ncartesian = cartesianarray.length();
                cartesian = new double[3];
                if (ncartesian < 2) {
                    String str = "ERROR: cartesian array " + responder;
                    Log.e("Responder: readRespondersJson", str);
                    MainActivity.postToast(str, Toast.LENGTH_LONG);
                    continue; }
                if (ncartesian > 3)
                    Log.e("Responder: readRespondersJson", "cartesian array too long " + cartesianarray);
                for (int j = 0; j < 3; j++) {
                    double cnext = cartesianarray.optDouble(j, 0.);
                    if (j == 2)    // always in meters
                        cartesian[j] = cnext;
                    else {
                        if (rMetric)
                            cartesian[j] = cnext;
                        else
                            cartesian[j] = FloorPlan.MetersPerInch * cnext; } }
                if (ncartesian < 3) {
                    if (MainActivity.DBG)
                        Log.w("Responder: readRespondersJson", "Height of AP not specified");
                    cartesian[2] = 1.3; }
                if (FloorPlan.pretrans != null)
                    FloorPlan.transform(FloorPlan.pretrans, cartesian, cartesian); }
            double[] geographical = null;
            if (responder.has("geographical")) {
                JSONArray geographicalarray = responder.optJSONArray("geographical");
                if (geographicalarray == null || geographicalarray.length() < 3) {
                    String str = "ERROR: geographical array " + responder;
                    Log.e("Responder: readRespondersJson", str);
                    MainActivity.postToast(str, Toast.LENGTH_LONG);
                    continue; }
                if (geographicalarray.length() > 3)
                    Log.e("Responder: readRespondersJson", "geographical array too long " + geographicalarray);
                geographical = new double[3];
                for (int j = 0; j < 3; j++)
                    geographical[j] = geographicalarray.optDouble(j,0.);
                // With FloorPlan.inGeographical, a Cartesian position is computed from latitude
                // and longitude relative to FloorPlan.origin and replaces any "cartesian" array,
                // with the altitude used as height.
                if (FloorPlan.inGeographical) {
                    double[] coordin = new double[3];
                    for (int j = 0; j < 2; j++)
                        coordin[j] = geographical[j] - FloorPlan.origin[j];
                    cartesian = new double[3];
                    FloorPlan.transform(cartesian, coordin);
                    cartesian[2] = geographical[2]; } }
            if (cartesian == null && geographical == null) {
                String str = "ERROR: must specify at least  one of Cartesian or geographical coordinates " + responder;
                Log.e("Responder: readRespondersJson", str);
                MainActivity.postToast(str, Toast.LENGTH_LONG);
                continue; }
            // The offsets and weights may name a key in keyvaluemap instead of holding a number
            // (see getDoubleValue); code is read as a plain integer.
            int code = responder.optInt("code", 0);
            boolean active = responder.optBoolean("active", true);
            double offset = Responder.getDoubleValue(responder, "offset",0.);
            double offset_one_sided = Responder.getDoubleValue(responder, "offset-one-sided",0.);
            double weight = Responder.getDoubleValue(responder, "weight",1.);
            double weight_one_sided = Responder.getDoubleValue(responder, "weight-one-sided",0.25);
            fixedResponders[k] = new Responder(BSSID, SSID, frequency, bandwidth, preamble, type, geographical, cartesian, offset, weight, offset_one_sided, weight_one_sided, code, active);
            double offset_DFS_One_Sided = Responder.getDoubleValue(responder, "offset-DFS",0.);
            fixedResponders[k].setOffsetDFSOneSided(offset_DFS_One_Sided);
            double offset_High_One_Sided = Responder.getDoubleValue(responder, "offset-High",0.);
            fixedResponders[k].setOffsetHighOneSided(offset_High_One_Sided);
            // These are set after construction, so values from the file overwrite the field
            // defaults (not verified, two-sided, band -1).
            fixedResponders[k].setVerified(responder.optBoolean("verified", false));
            fixedResponders[k].setTwoSided(responder.optBoolean("two-sided", true));
            fixedResponders[k].setName(responder.optString("name",""));
            fixedResponders[k].setQuantum(responder.optDouble("quantum-step", 0.));
            fixedResponders[k].setBand(responder.optInt("band", -1));
            // Repeated BSSIDs are reported, but both copies are kept.
            if (bCheckValidity) {
                for (int j = 0; j < k; j++) {
                    if (BSSID.equals(fixedResponders[j].getBSSID())) {
                        String str = "ERROR: BSSID " + BSSID + " repeated " + responder;
                        Log.e("Responder: readRespondersJson", str);
                        MainActivity.postToast(str, Toast.LENGTH_LONG); } } }
            k++; }
        if (k == 0) {
            String str = "No valid responders found";
            Log.e("Responder: readRespondersJson", str);
            MainActivity.postToast(str, Toast.LENGTH_LONG);
            return null; }
        // Skipped entries leave null slots at the end, and the copy trims them away.
        if (k < fixedResponders.length) {
            if (MainActivity.DBG)
                Log.w("Responder: readRespondersJson", "Shortening AP array from " + fixedResponders.length + " to " + k);
            fixedResponders = Arrays.copyOf(fixedResponders, k); }
        // Logs every responder's toString at error level, whatever the debug setting.
        for (Responder AP : fixedResponders)
            Log.e("Responder: readRespondersJson", String.valueOf(AP));
        String str = getString(fixedResponders, k);
        if (MainActivity.DBG)
            Log.w("Responder: readRespondersJson", str);
        return fixedResponders; }

    /**
     * Counts active responders for the summary; after trimming, k and the array length agree.
     */
    private static String getString(Responder[] fixedResponders, int k) {
        int nActive = 0;
        for (Responder responder : fixedResponders)
            if (responder != null && responder.isActive())
                nActive++;
        return "Created Responder array of " + k + " elements of which " + nActive + " are active (" + fixedResponders.length + ")"; }

    /**
     * Replaces keyvaluemap with a fresh map only when "keyvalues" holds an object. Without the
     * key, or with a non-object value, the previous map stays. Values are stored as text, numbers
     * included.
     */
    public static void parseKeyValues(JSONObject object, String TAG) {
        if (object.has("keyvalues")) {
            JSONObject jkeyvalues = object.optJSONObject("keyvalues");
            int count = 0;
            if (jkeyvalues != null) {
                Iterator<String> keys = jkeyvalues.keys();
                keyvaluemap = new HashMap<String,String>();
                while (keys.hasNext()) {
                    String key = keys.next();
                    String value = jkeyvalues.optString(key);
                    if (MainActivity.DBG)
                        Log.v(TAG, "key: " + key + " value: " + value);
                    keyvaluemap.put(key,value);
                    count++; } }
            if (MainActivity.DBG)
                Log.i(TAG, "Read " + count + " key-value pairs"); }
        else if (MainActivity.DBG)
            Log.i(TAG, "No keyvalues found");
    }

    /**
     * Returns dfault for a missing map, an empty key, or a missing or empty value. Other text goes
     * to Double.parseDouble, whose NumberFormatException is not caught here.
     */
    public static double lookupDoubleValue(String key, double dfault) {
        if (keyvaluemap == null) {
            Log.e("lookupDoubleValue", "ERROR: no keyvaluemap");
            return dfault; }
        if (key == null || key.isEmpty())
            return dfault;
        String obj = keyvaluemap.get(key);
        if (obj == null || obj.isEmpty()) {
            Log.e("lookupDoubleValue", "no value for \"" + key + "\" " + obj);
            return dfault; }
        else
            return Double.parseDouble(obj); }

    /**
     * Integer twin of lookupDoubleValue; text such as "1.5" makes Integer.parseInt throw.
     */
    public static int lookupIntValue(String key, int dfault) {
        if (keyvaluemap == null) {
            Log.e("lookupIntValue", "ERROR: no keyvaluemap");
            return dfault; }
        if (key == null || key.isEmpty())
            return dfault;
        String obj = keyvaluemap.get(key);
        if (obj == null || obj.isEmpty()) {
            Log.e("lookupIntValue", "no value for \"" + key + "\" " + obj);
            return dfault; }
        else
            return Integer.parseInt(obj); }

    /**
     * Double.MAX_VALUE marks "no number here": optDouble returns it when the field is missing or
     * cannot be read as a number (a numeric string still counts as a number). Otherwise the
     * field's text is taken as a key into keyvaluemap. Example: "offset": "lobby" with keyvalues
     * {"lobby": "0.8"} gives 0.8. With no map, or no such field, the result is dfault.
     */
    static double getDoubleValue(JSONObject obj, String name, double dfault) {
        double value = obj.optDouble(name, Double.MAX_VALUE);
        if (value != Double.MAX_VALUE)
            return value;
        if (keyvaluemap == null)
            return dfault;
        String key = obj.optString(name, "");   // value may name a key in keyvaluemap
        if (key.isEmpty())
            return dfault;
        return Responder.lookupDoubleValue(key, dfault); }

    /**
     * Integer version, with Integer.MAX_VALUE as the marker.
     */
    static int getIntValue(JSONObject obj, String name, int dfault) {
        int value = obj.optInt(name, Integer.MAX_VALUE);
        if (value != Integer.MAX_VALUE)
            return value;
        if (keyvaluemap == null)
            return dfault;
        String key = obj.optString(name, "");   // value may name a key in keyvaluemap
        if (key.isEmpty())
            return dfault;
        return Responder.lookupIntValue(key, dfault); }

    /**
     * Replaces the frequency list of each band whose "band0" to "band3" array is present; entries
     * that are not integers become 0. Absent bands keep their current list.
     */
    public static void parseBands(JSONObject object, String TAG) {
        for (int band = WIFI_BAND_INDEX_24_GHZ; band <= WIFI_BAND_INDEX_MAX; band++) {
            String jname = "band" + band;
            JSONArray jband = object.optJSONArray(jname);
            if (jband != null) {
                int nband = jband.length();
                frequencies[band] = new int[nband];
                for (int i = 0; i < nband; i++)
                    frequencies[band][i] = jband.optInt(i,0);
                if (MainActivity.DBG)
                    Log.v(TAG, jname + " has " + nband + " entries " + Arrays.toString(frequencies[band])); }
            else if (MainActivity.DBG)
                Log.i(TAG, jname + " not specified"); } }

    /**
     * Strips one pair of surrounding double quotes. Null, short or unquoted strings come back
     * unchanged.
     */
    static String stripQuotes(String str) {
        if (str == null || str.length() < 2)
            return str;
        if (str.charAt(0) == '\"' && str.charAt(str.length()-1) == '\"')
            return str.substring(1, str.length()-1 );
        return str; }

    /**
     * Two hex digits per byte. An odd trailing digit is dropped by the integer division, and a bad
     * pair becomes a space byte with a report instead of failing the line.
     */
    static byte[] bytesFromHexString(String hex) {
        byte[] bytes = new byte[hex.length()/2];
        for (int i = 0; i < bytes.length; i++) {
            try  {
                bytes[i] = (byte)Integer.parseInt(hex.substring(i*2, i*2+2), 16); }
            catch (NumberFormatException e) {
                bytes[i] = (byte)' ';
                String str = "Bad hex code " + hex;
                Log.e("bytesFromHexString (Responder)", str);
                MainActivity.postToast(str, Toast.LENGTH_LONG); } }
        return bytes; }

    /**
     * Decodes the bytes with the platform default charset.
     */
    static String stringFromHexString(String hex) {
        return new String(bytesFromHexString(hex)); }

    /**
     * Logs the elements inside brackets, each preceded by a space.
     */
    public static void showVector(double[] vec, String TAG) {
        StringBuilder sb = new StringBuilder(256);
        sb.append("[");
        for (double v: vec) {
            sb.append(" ").append(v); }
        sb.append("]");
        Log.w(TAG, sb.toString()); }

    /**
     * Finds the counted responder nearest to position in the horizontal plane. Returns null when
     * the nearest is 5 m away or more, or when the map is null. mindap 0 doubles as "nothing found
     * yet", so the first candidate always takes the slot.
     */
    public static Responder findNearResponder(double[] position) {
        if (MainActivity.mapResponders == null)
            return null;
        mindap = 0.;
        minResponder = null;
        MainActivity.mapResponders.forEach((BSSID, responder) -> {
            if (MainActivity.isCounted(responder, false)) {
                double[] carPosition = responder.getCarPosition();
                final double dx = carPosition[0] - position[0];
                final double dy = carPosition[1] - position[1];
                double dap = Math.sqrt(dx * dx + dy * dy);
                if (mindap == 0. || dap < mindap) {
                    mindap = dap;
                    minResponder = responder; } } });
        if (mindap < 5.)     // within 5 metres
            return minResponder;
        return null; }

    /**
     * Overloads rather than overrides Object.equals, so hash-based collections and List.contains
     * do not call it. It compares the parcelled fields, with positions compared by array
     * reference, not content. Name, RSSI, last seen, distance and history are ignored.
     */
    public boolean equals(Responder rhs) {
       if (rhs == null)
           return false;
       return       mBSSID.equals(rhs.mBSSID)
               &&   mSSID.equals(rhs.mSSID)
               &&   mFrequency == rhs.mFrequency
               &&   mChannelWidth == rhs.mChannelWidth
               &&   mCenterFreq0 == rhs.mCenterFreq0
               &&   mCenterFreq1 == rhs.mCenterFreq1
               &&   mPreamble == rhs.mPreamble
               &&   mResponderType == rhs.mResponderType
               &&   mGeoPosition == rhs.mGeoPosition
               &&   mCarPosition == rhs.mCarPosition
               &&   mOffset == rhs.mOffset
               &&   mWeight == rhs.mWeight
               &&   mOffsetOneSided == rhs.mOffsetOneSided
               &&   mWeightOneSided == rhs.mWeightOneSided
               &&   mOffsetDFSOneSided == rhs.mOffsetDFSOneSided
               &&   mOffsetHighOneSided == rhs.mOffsetHighOneSided
               &&   mCode == rhs.mCode
               &&   bTwoSided == rhs.bTwoSided
               &&   bActive == rhs.bActive
               &&   mGroupMask.equals(rhs.mGroupMask);
    }

    // ------------------------- the following are required by Parcelable ------

    @Override
    public int describeContents() { return 0; }

    /**
     * The write order defines the parcel format and must match the Parcel constructor field for
     * field.
     */
    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(mBSSID);
        out.writeString(mSSID);
        out.writeInt(mFrequency);
        out.writeInt(mChannelWidth);
        out.writeInt(mCenterFreq0);
        out.writeInt(mCenterFreq1);
        out.writeInt(mPreamble);
        out.writeInt(mResponderType);
        out.writeDoubleArray(mGeoPosition);
        out.writeDoubleArray(mCarPosition);
        out.writeDouble(mOffset);
        out.writeDouble(mWeight);
        out.writeDouble(mOffsetOneSided);
        out.writeDouble(mWeightOneSided);
        out.writeDouble(mOffsetDFSOneSided);
        out.writeDouble(mOffsetHighOneSided);
        out.writeInt(mCode);
        out.writeBoolean(bTwoSided);
        out.writeBoolean(bActive);
        out.writeString(mGroupMask); }

    /**
     * Lets Android rebuild Responder objects, and arrays of them, from parcels through the Parcel
     * constructor.
     */
    public static final Creator<Responder> CREATOR = new Creator<Responder>() {
        @Override
        public Responder createFromParcel(Parcel in) {
            return new Responder(in);
        }
        @Override
        public Responder[] newArray(int size) {
            return new Responder[size];
        }
    };

}
