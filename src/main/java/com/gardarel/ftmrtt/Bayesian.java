/*
 * Keeps a grid of position probabilities for a device and updates it from WiFi RTT ranging
 * results. The grid is the 2-D array prob2 or the 3-D array prob3, chosen by FloorPlan.nDim.
 * setupBayesian sizes the grid from the floor-plan corners (or the responder limits) and allocates
 * the range-bin vector rate. initializeBayesian then sets open cells to one and zero marks walls,
 * floor slabs and unreachable regions before it sets MainActivity.bBayesianInitialized. Each
 * findPositionBayesian call first diffuses probability for nMotionSteps motion steps. It then
 * multiplies every open cell by a likelihood that makeRateVector builds for each accepted result,
 * renormalizes, and returns either the most probable cell or the weighted mean. The motion and
 * observation passes share the static grid, bounds and rate arrays and run inside blocks
 * synchronized on FTMRTT_Service.monitor2.
 */
package com.gardarel.ftmrtt;

import android.icu.text.DecimalFormat;
import android.net.MacAddress;
import android.net.wifi.rtt.RangingResult;
import android.os.SystemClock;
import android.widget.Toast;

import androidx.core.util.Pair;

import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;

/**
 * All state is static, so there is one grid per process. setupBayesian must allocate the arrays
 * before initializeBayesian fills them, and findPositionBayesian does nothing until
 * MainActivity.bBayesianInitialized is set.
 */
public class Bayesian {
    final static boolean bNormalizeRateFlag = false;
    final static boolean bSmearRateFlag = false;
    public static final boolean bFreezeFlag = false;
    static final boolean bUseCorrectedDistanceFlag = false;
    /**
     * When true, probConditional convolves the double-exponential model with a Gaussian whose
     * width is the measurement stdev divided by the candidate range. When false it uses the bare
     * double exponential.
     */
    static final boolean bConvolveCondFlag = true;
    /**
     * When true, both doubleexponentialsmoothed overloads skip the convolution and return zero.
     */
    static final boolean bReplicateEndFlag = false;
    /**
     * Working clamp bounds in meters for the range standard deviation. selectTwoSidedRTT and
     * selectOneSidedRTT overwrite them with one of the suffixed sets, so these initial values last
     * only until the first select call. isNotOutlier rejects results above stdevmax, and
     * makeRateVector and probConditional clamp into this range.
     */
    public static double stdevmin = 0.1;
    public static double stdevmax = 2.5;
    /**
     * One-sided results farther than this many meters are rejected by isNotOutlier. Two-sided
     * results are not checked against it.
     */
    public static double distanceMaxOneSided = 3000.;
    /**
     * Working RSSI floor in dBm, overwritten by the select methods; isNotOutlier rejects weaker
     * results.
     */
    public static int RSSImin = -110;
     // Default height (m) above ground or local floor level of WiFi RTT devices in three-dimensional model
    public static double phoneLevel = 1.;
    /**
     * When false, initializeBayesian stops after zeroing the frame (and floors in 3-D) and marks
     * the grid initialized without reading the bitmap.
     */
    public static boolean bInsertWallsFlag = true;
    public static boolean bInsertFloorsFlag = true;
    /**
     * fillInterior runs only when this flag is set and FloorPlan.interior is non-null;
     * fillExterior is the fallback. initializeBayesian clears either flag and reruns itself when
     * its fill keeps too few cells or removes too many. Because the flags are static they stay
     * cleared for later initializations.
     */
    public static boolean bFillInteriorFlag = true;
    public static boolean bFillExteriorFlag = true;
    /**
     * When true, dz is the floor height divided by the whole number of dx steps that fit in it;
     * otherwise dz is a quarter of the floor height.
     */
    static boolean finezDivisionFlag = false;
    /**
     * When true, 2-D grid positions get a third coordinate at the current floor height plus
     * phoneLevel. Distances to responder positions then include vertical separation.
     */
    static boolean bExtendToThreeFlag = true;
    /**
     * Observation-model choice in probConditional is checked in order: Gaussian, then HP, then
     * cusp-top, then flat-top. The first flag set wins.
     */
    static boolean bGaussianObsModel = false;
    static boolean bHPObsModel = false;

    /**
     * Checked before bFlatTopFlag, so setting both selects the cusp-top model.
     */
    static boolean bCuspTopFlag = false;
    static boolean bFlatTopFlag = true;
    static boolean bShowRateVectorFlag = false;
    static DecimalFormat mThreeFormat = new DecimalFormat("##0.000");
    static DecimalFormat mOneFormat = new DecimalFormat("##0.0");
    /**
     * Scratch coordinate that updateObservationBayesian advances cell by cell alongside the grid
     * indices. In the shown call path it is used inside the monitor2 block.
     */
    static double[] pos = new double[3];
    /**
     * Positions in grid (floor-plan) coordinates; maxLikePosition and expValuePosition replace
     * these with new arrays on every findPositionBayesian call.
     */
    static double[] MLCTpos = new double[3];
    static double[] EVCTpos = new double[3];
    /**
     * Filled in place by inverseMap from the matching CT array and returned directly by
     * findPositionBayesian, so a caller holding the result sees it overwritten by the next call.
     */
    static double[] MLpos = new double[3];
    static double[] EVpos = new double[3];
    /**
     * Spread of the posterior in meters, set by expValuePosition from the x and y variances; it is
     * zero when the grid has no weight above pthreshold.
     */
    public static double comstdev;
    public static int rttResponseTime;
    public static int rttOverheadTime = 50;
    /**
     * Meters per second; motionSteps multiplies it by the estimated ranging interval to get the
     * distance a walker may cover between observations.
     */
    public static double walkingSpeed = 1.4;
    /**
     * Upper bound on any cell-to-responder distance, computed by setupBayesian from the grid
     * extent; it fixes the number of range bins nmax.
     */
    static double dmax;

    static int nMotionSteps;  // number of Bayesian steps between observation updates

    /**
     * Working flag: when true, the decay rates grow linearly with the candidate range rho (offset
     * + slope * rho) instead of using the fixed alphas.
     */
    static boolean bLinearFitFlag = false;

    /**
     * Working parameters read by probConditional. Before each rate vector is built, makeRateVector
     * calls a select method that copies one suffixed set over them. Suffix 2 is two-sided, 1 is
     * one-sided 5 GHz and 0 is one-sided 2.4 GHz. Each alpha is clamped to at least 1 and inverted
     * into a decay length s = 1/alpha, measured in the ratio dis/rho.
     */
    public static double alphaleftCuspFixed = 30.;
    public static double alpharightCuspFixed = 6.9;
    public static double alphaleftCuspOffset= 10.;
    public static double alpharightCuspOffset= 9.5;
    public static double alphaleftCuspSlope = 3.2;
    public static double alpharightCuspSlope = -0.3;

    /**
     * Flat-top plateau limits in the ratio measured/actual distance. With 1.07 and 1.17, a true
     * range of 10 m gives constant density for measurements between 10.7 and 11.7 m.
     */
    public static double rleftDefault = 1.07;
    public static double rrightDefault = 1.17;
    public static double alphaleftFixed = 22.;
    public static double alpharightFixed = 7.3;
    public static double alphaleftOffset = 8.5;
    public static double alpharightOffset= 4.3;
    public static double alphaleftSlope = 1.8;
    public static double alpharightSlope = 0.4;
    /**
     * Scales the constant floor pmin that makeRateVector adds to every range bin. This keeps a
     * single observation from driving any open cell's likelihood to zero.
     */
    public static double squirrelOffset = 0.05;

    // two-sided
    public static boolean bFlatTopFlag2 = true;
    public static boolean bLinearFitFlag2 = false;
    public static double alphaleftCuspFixed2 = 30.;
    public static double alpharightCuspFixed2 = 6.9;
    public static double alphaleftCuspOffset2 = 10.;
    public static double alpharightCuspOffset2 = 9.5;
    public static double alphaleftCuspSlope2 = 3.2;
    public static double alpharightCuspSlope2 = -0.3;
    public static double rleftDefault2 = 1.07;
    public static double rrightDefault2 = 1.17;
    public static double alphaleftFixed2 = 22.;
    public static double alpharightFixed2 = 7.3;
    public static double alphaleftOffset2= 8.5;
    public static double alpharightOffset2 = 4.3;
    public static double alphaleftSlope2 = 1.8;
    public static double alpharightSlope2 = 0.4;
    public static double stdevmin2 = 0.1;
    public static double stdevmax2 = 2.5;
    public static int RSSImin2 = -110;
    public static double squirrelOffset2 = 0.05;

    // one-sided, 5 GHz band
    public static boolean bFlatTopFlag1 = true;
    public static boolean bLinearFitFlag1 = false;
    public static double alphaleftCuspFixed1 = 30.;
    public static double alpharightCuspFixed1 = 6.9;
    public static double alphaleftCuspOffset1 = 10.;
    public static double alpharightCuspOffset1 = 9.5;
    public static double alphaleftCuspSlope1 = 3.1;
    public static double alpharightCuspSlope1 = -0.3;
    public static double rleftDefault1 = 1.175;
    public static double rrightDefault1 = 1.8;
    public static double alphaleftFixed1 = 7.5;
    public static double alpharightFixed1 = 3.5;
    public static double alphaleftOffset1 = 8.5;
    public static double alpharightOffset1 = 4.3;
    public static double alphaleftSlope1 = 1.8;
    public static double alpharightSlope1 = 0.4;
    /**
     * The one-sided sets accept larger stdev (up to 4.5 m) and use a higher minimum than the
     * two-sided set, so isNotOutlier and the clamps differ by mode.
     */
    public static double stdevmin1 = 0.25;
    public static double stdevmax1 = 4.5;
    public static double squirrelOffset1 = 0.1;
    public static int RSSImin1 = -110;

    // one-sided, 2.4 GHz band
    public static boolean bFlatTopFlag0= true;
    public static boolean bLinearFitFlag0 = false;
    public static double alphaleftCuspFixed0 = 30.;
    public static double alpharightCuspFixed0 = 6.9;
    public static double alphaleftCuspOffset0= 10.;
    public static double alpharightCuspOffset0 = 9.5;
    public static double alphaleftCuspSlope0 = 3.1;
    public static double alpharightCuspSlope0 = -0.3;
    public static double rleftDefault0 = 1.3;
    public static double rrightDefault0 = 1.975;
    public static double alphaleftFixed0 = 7.5;
    public static double alpharightFixed0 = 3.5;
    public static double alphaleftOffset0 = 8.5;
    public static double alpharightOffset0= 4.3;
    public static double alphaleftSlope0 = 1.8;
    public static double alpharightSlope0 = 0.4;
    public static double stdevmin0 = 0.25;
    public static double stdevmax0 = 4.5;
    public static double squirrelOffset0 = 0.1;
    public static int RSSImin0 = -110;

    // HP observation model parameters
    public static double HPxo = 5.5;
    /**
     * Used only by fitfunction and fitspread. Below HPxo meters the mean measurement equals the
     * true range and the spread is HPsigmazero; above it, HPA, HPalpha, HPsigmaslope and HPbeta
     * shape the bias and the spread.
     */
    public static double HPalpha = 0.04255;
    public static double HPA = 2.2289;
    public static double HPsigmazero = 5.5;
    public static double HPsigmaslope = 0.75;
    public static double HPbeta = 0.01515;

    /**
     * Selects whether findPositionBayesian logs the inverse-mapped position or the grid-coordinate
     * position.
     */
    public static boolean bLogGeographical = false;
    /**
     * When true, deltamu returns sigma/sqrt(nBurst-1) for very small spreads instead of zero.
     */
    public static boolean bTweakLowEnd = false;

    public static double dx = 0.2;  // meters
    public static double dy = 0.2;  // meters
    public static double dz = 0.2;  // meters
    /**
     * Width of one range bin; a distance rho falls in bin (int)(rho/drange). With a width of 0.1
     * m, 3.27 m lands in bin 32.
     */
    public static double drange = 0.1;  // meters
    /**
     * Cell counts per axis, including the outer frame layer at index 0 and n-1 that initialization
     * keeps at zero.
     */
    static int nx, ny, nz;
    static int nValid;
    /**
     * Only the pair matching FloorPlan.nDim is allocated. The Old arrays are scratch copies that
     * updateMotionBayesian reads while it rewrites the current arrays.
     */
    static double[][][] prob3 = null, prob3Old = null;
    static double[][] prob2 = null, prob2Old = null;
    static double xmax, xmin, ymax, ymin, zmax, zmin;
    /**
     * Likelihood per range bin for one responder. It has nmax entries, is reallocated by
     * setupBayesian and is rebuilt by makeRateVector for each accepted result.
     */
    static double[] rate = null;
    /**
     * Number of range bins, 1 + dmax/drange. It stays 0 until setupBayesian completes, and
     * findPositionBayesian and makeRateVector refuse to run while it is not positive.
     */
    static int nmax;

    public static int fillDelta = 4;  // multiple of size of pixel (in screen/canvas coordinates) to grab walls
    public static double emptyFraction = 0.9;  // at most 90% of the grid may be knocked out
    public static double fillFraction = 0.05;  // at least five percent of grid must be accessible
    public static int maxBlackMask = 0x00f8f8f8; // pixel bits that must all be zero for a nearly black pixel
    /**
     * Multiplicative updates are stored only when the product exceeds this. Open cells therefore
     * stay strictly positive, and zero continues to mean a wall or an unreachable cell.
     */
    public static double pFloor = 1.e-100;
    /**
     * When true, spread divides each cell's value by its neighbour count (8 in 2-D, 26 in 3-D), so
     * the motion step conserves total probability.
     */
    static boolean bPrenormFlag = true;
    /**
     * Mean and width of the Gaussian model in the ratio measured/actual distance; probGaussian
     * widens sigma further by the measurement stdev.
     */
    public static double muGaussian = 1.15;
    public static double sigmaGaussian = 0.15;

    /**
     * Either flag replaces the constant floor in makeRateVector with one proportional to the peak
     * (max) or the mean (ave) of the likelihood. If both are set, the average wins because it is
     * assigned last.
     */
    public static boolean bUseMaxProbFlag = false;
    public static boolean bUseAveProbFlag = false;
    /**
     * Tilts the rate vector linearly with range: the up slope raises long-range bins and the down
     * slope raises short-range bins.
     */
    public static boolean bUpSlopeFlag = false;
    public static boolean bDownSlopeFlag = false;
    /**
     * expValuePosition ignores cells at or below this probability when forming the weighted mean.
     */
    public static double pthreshold = 1.e-5;
    /**
     * Counts null-argument calls to distancesq so that only the first 99 are logged.
     */
    static int derrorcount = 0;

    // selectTwoSidedRTT
    //
    // Called to select two-sided RTT characteristics in makeRateVector
    public static void selectTwoSidedRTT() {
        // Under the HP model the flat and cusp parameters are not used, so the working set is left
        // as it was.
        if (bHPObsModel) {
            Log.e("selectTwoSidedRTT", "selectTwoSidedRTT - but using HP observation model?");
            return;
        }
        // Copies every working field from the two-sided set. A field left out of this list would
        // keep whatever value the last select call put there.
        bFlatTopFlag = bFlatTopFlag2;
        bLinearFitFlag = bLinearFitFlag2;
        alphaleftCuspFixed = alphaleftCuspFixed2;
        alpharightCuspFixed = alpharightCuspFixed2;
        alphaleftCuspOffset = alphaleftCuspOffset2;
        alpharightCuspOffset = alpharightCuspOffset2;
        alphaleftCuspSlope = alphaleftCuspSlope2;
        alpharightCuspSlope = alpharightCuspSlope2;
        alphaleftFixed = alphaleftFixed2;
        alpharightFixed = alpharightFixed2;
        alphaleftOffset = alphaleftOffset2;
        alpharightOffset = alpharightOffset2;
        alphaleftSlope = alphaleftSlope2;
        alpharightSlope = alpharightSlope2;
        rleftDefault = rleftDefault2;
        rrightDefault = rrightDefault2;
        squirrelOffset = squirrelOffset2;
        RSSImin = RSSImin2;
        stdevmax = stdevmax2;
        stdevmin = stdevmin2;
    }

    // selectOneSidedRTT - select one-sided RTT characteristics by frequency band
    //
    public static void selectOneSidedRTT(int frequency) {
        // Frequency is in MHz. A 5 GHz or 5 GHz DFS frequency picks set 1, and 2.4 GHz picks set
        // 0. Any other value only logs, leaving the previously selected set, possibly a two-sided
        // one, in place.
        if (Responder.is5GHz(frequency) || Responder.is5GHzDFS(frequency)) {
            bFlatTopFlag = bFlatTopFlag1;
            bLinearFitFlag = bLinearFitFlag1;
            alphaleftCuspFixed = alphaleftCuspFixed1;
            alpharightCuspFixed = alpharightCuspFixed1;
            alphaleftCuspOffset = alphaleftCuspOffset1;
            alpharightCuspOffset = alpharightCuspOffset1;
            alphaleftCuspSlope = alphaleftCuspSlope1;
            alpharightCuspSlope = alpharightCuspSlope1;
            alphaleftFixed = alphaleftFixed1;
            alpharightFixed = alpharightFixed1;
            alphaleftOffset = alphaleftOffset1;
            alpharightOffset = alpharightOffset1;
            alphaleftSlope = alphaleftSlope1;
            alpharightSlope = alpharightSlope1;
            rleftDefault = rleftDefault1;
            rrightDefault = rrightDefault1;
            squirrelOffset = squirrelOffset1;
            RSSImin = RSSImin1;
            stdevmax = stdevmax1;
            stdevmin = stdevmin1;
        } else {
            if (Responder.is24GHz(frequency)) {
                bFlatTopFlag = bFlatTopFlag0;
                bLinearFitFlag = bLinearFitFlag0;
                alphaleftCuspFixed = alphaleftCuspFixed0;
                alpharightCuspFixed = alpharightCuspFixed0;
                alphaleftCuspOffset = alphaleftCuspOffset0;
                alpharightCuspOffset = alpharightCuspOffset0;
                alphaleftCuspSlope = alphaleftCuspSlope0;
                alpharightCuspSlope = alpharightCuspSlope0;
                alphaleftFixed = alphaleftFixed0;
                alpharightFixed = alpharightFixed0;
                alphaleftOffset = alphaleftOffset0;
                alpharightOffset = alpharightOffset0;
                alphaleftSlope = alphaleftSlope0;
                alpharightSlope = alpharightSlope0;
                rleftDefault = rleftDefault0;
                rrightDefault = rrightDefault0;
                squirrelOffset = squirrelOffset0;
                RSSImin = RSSImin0;
                stdevmax = stdevmax0;
                stdevmin = stdevmin0;
            } else {
                Log.e("selectOneSidedRTT", "ERROR: frequency " + frequency);
            }
        }
    }

    // selectOneSidedRTT - assumes the 5 GHz band
    //
    public static void selectOneSidedRTT() {
        if (MainActivity.DBG) {
            Log.w("selectOneSidedRTT", "selectOneSidedRTT: Assuming 5 GHz band (for now)");
        }
        // Passes 5180 MHz so that the 5 GHz parameter set is taken, as the log line states.
        selectOneSidedRTT(5180);
    }

    // motionSteps  - number of Bayesian motion steps between observations as function of
    // number of frequency bands, number of APs and burst size
    public static int motionSteps(double dx, double dy) {
        // Without fixed responders it returns 1, the minimum step count, and skips the estimate.
        if (MainActivity.fixedResponders == null) {
            Log.e("motionSteps", "ERROR: No fixed responders?");
            return 1;
        }
        int nAP = FTMRTT_Service.nMaxPeers;  // how many APs I'm trying to measure
        int nFreq = 3;
        int nBurst = MainActivity.nRttBurstSize;
        // Estimated time per ranging round in ms: 25 per band, 7 per AP and 1.5 per AP per burst
        // measurement, using integer division. With 8 APs and a burst of 8, this gives 75 + 56 +
        // 96 = 227 ms.
        long dT = 25L * nFreq + 7L * nAP + 3L * nAP * nBurst / 2;
        if (MainActivity.DBG) {
            Log.i("motionSteps", "Estimated rttResponseTime " + dT + " msec (nAP "
                    + nAP + " nFreq " + nFreq + " nBurst " + nBurst + ")");
        }
        dT +=  MainActivity.mRangingWaitMsec;
        // Distance walked in that time, measured in grid cells of the smaller pitch. With 227 ms,
        // 1.4 m/s and 0.2 m cells, nstdev = 0.318 / 0.2 ≈ 1.59 cells.
        double nstdev = walkingSpeed * (dT * 0.001) / Math.min(dx, dy);
        if (MainActivity.DBG) {
            Log.i("motionSteps", "dT " + dT + " msec  nstdev " + nstdev);
        }

        int nMotionSteps;

        // The new spread moves about one cell per step, so steps ≈ cells, rounded and capped at 4
        // (1.59 gives 2). The old 8-neighbour diffusion spreads only as the square root of the
        // step count, so it uses 1 + nstdev² steps capped at 16 (1.59 gives 3).
        if (MainActivity.bUseNewSpreadFlag) {
            nMotionSteps = (int) (0.5 + nstdev);
            if (nMotionSteps > 4) {
                nMotionSteps = 4;
            }
        } else {
            nMotionSteps = (int) (1 + nstdev * nstdev);
            if (nMotionSteps > 16) {
                nMotionSteps = 16;
            }
        }

        // In the new-spread branch, nstdev below 0.5 rounds to zero; at least one motion step is
        // kept.
        if (nMotionSteps == 0) {
            nMotionSteps = 1;
        }
        if (MainActivity.DBG) {
            Log.i("motionSteps", "nMotionSteps " + nMotionSteps + " (dx " + dx + " dy " + dy + " dT " + dT +
                    " msec " + dx / dT * 1000. + " m/sec)");
        }
        return nMotionSteps;
    }

    // isNotOutlier
    //   false for is outlier
    public static boolean isNotOutlier(RangingResult result, Responder responder) {

        // Returns true only when every check below passes. The first failing check returns false
        // and names its reason in the debug log.
        if (result.getStatus() != RangingResult.STATUS_SUCCESS) {
            return false;
        }
        if (responder == null) {
            Log.e("isOutlier", "ERROR: responder is null ?");
            return false;
        }

        int mRssi = result.getRssi();
        int mRange = result.getDistanceMm();
        int mStDev = result.getDistanceStdDevMm();

        // RSSI 0 together with zero range and zero stdev is rejected outright. RSSI 0 with other
        // nonzero fields is only logged, and the remaining checks still decide.
        if (mRssi == 0) {
            if (mStDev == 0 && mRange == 0) {
                Log.e("isOutlier", "BAD RangingResult (1) - RSSI == 0 - " + result);
                return false;
            } else {
                Log.w("isOutlier", "BAD RangingResult (2) - RSSI == 0 - " + result);
            }
        }

        // Drop any zero for NumSuccess - that means ranging broken
        if (result.getNumSuccessfulMeasurements() == 0) {
            Log.e("isOutlier", "BAD RangingResult - NumSuccess == 0 - " + result);
            return false;
        }

        MacAddress mBSSID = result.getMacAddress();
        // RangingResult reports millimetres, so both values are converted to meters for the
        // threshold tests.
        double stdev = result.getDistanceStdDevMm() * 0.001;
        double distance = result.getDistanceMm() * 0.001;
        // A distance of exactly zero is rejected as well as a negative one.
        if (distance <= 0.) {
            if (MainActivity.DBG) {
                Log.w("isOutlier", mBSSID + " negative distance " + distance + " (" + mRssi + " dBm " +
                        mRange*0.001 + " m)");
            }
            return false;
        }

        // The thresholds are the working fields, so they reflect whichever parameter set the last
        // select call installed. For example, the one-sided 5 GHz set accepts up to 4.5 m here
        // while the two-sided set stops at 2.5 m.
        if (stdev > stdevmax) {
            if (MainActivity.DBG) {
                Log.w("isOutlier", mBSSID + " stdev too large " + stdev + " > " + stdevmax +
                        " (" + mRssi + " dBm " + mRange * 0.001 + " m)");
            }
            return false;
        }
        // Only one-sided ranging is limited by distanceMaxOneSided.
        if (!MainActivity.bTwoSidedFlag && (distance > distanceMaxOneSided)) {
            if (MainActivity.DBG) {
                Log.w("isOutlier", mBSSID + " distance too large "
                        + distance + " > " + distanceMaxOneSided + " (" + mRssi + " dBm " +
                        mRange * 0.001 + " m)");
            }
            return false;
        }
        if (mRssi < RSSImin) {
            if (MainActivity.DBG) {
                Log.w("isOutlier", mBSSID + " signal too weak "
                        + mRssi + " < " + RSSImin + " (" + mRssi + " dBm " + mRange * 0.001 + " m)");
            }
            return false;
        }
        return true;
    }

    // deltaMu
    //
    public static double deltamu(double sigma, int nBurst, double dstep) {
        // Treats a burst of nBurst readings as nd of them one step dstep away from the rest. It
        // then returns how far that shifts the mean; zero step, zero sigma or sigma above half a
        // step give no shift.
        if (dstep == 0.) {
            return 0.;
        }
        if (sigma == 0.) {
            return 0.;
        }
        if (sigma > 0.5 * dstep) {
            return 0.;
        }
        // gaussian mathematics
        double sigmaone = Math.sqrt(nBurst - 1) * dstep / nBurst;
        // The spread a single odd reading would produce is sqrt(nBurst-1)/nBurst steps. Below half
        // of that, not even one reading can account for sigma.
        if (sigma < 0.5 * sigmaone) {
            if (bTweakLowEnd) {
                return sigma / Math.sqrt(nBurst - 1.);
            } else {
                return 0.;
            }
        }
        // With two readings one step apart, sigma is half a step and the mean is shifted by
        // exactly sigma.
        if (nBurst == 2) {
            return sigma;
        }
        double p;
        if ((1. - sigma / dstep * 4. * (sigma / dstep)) < 0.) {
            return 0.;
        }
        // Solves (sigma/dstep)² = p(1-p) for the smaller root, giving the fraction p of offset
        // readings. The guard above rejects a negative discriminant.
        p = (1. - Math.sqrt(1. - sigma / dstep * 4. * (sigma / dstep))) / 2.;
        // Example: nBurst 8, dstep 1, sigma 0.33 gives p ≈ 0.124 and nd = round(0.995) = 1. More
        // than two offset readings are not treated as a shift.
        int nd = (int) Math.round(nBurst * p);
        if (nd == 0) {
            if (bTweakLowEnd) {
                return sigma / Math.sqrt(nBurst - 1.);
            } else {
                return 0.;
            }
        } else if (nd > 2) {
            return 0.;
        }
        // Equals dstep * nd / nBurst, since sigma = dstep·sqrt(p(1-p)). In the example,
        // 0.33·sqrt(1/7) ≈ 0.125.
        double dmu = sigma * Math.sqrt((double) nd / (nBurst - nd));
        Log.e("deltamu", "dmu " + dmu + " nd " + nd + " p " + p + " sigma " + sigma);
        return dmu;
    }

    // findPositionBayesian - Bayesian filtering
    //
    public static double[] findPositionBayesian(List<RangingResult> rangingResults, boolean MLFlag) {
        long bayesianStartTime, bayesianStopTime, timeTaken;

        // Start time for the warning at the end; the sleep for empty rounds is subtracted there.
        bayesianStartTime = SystemClock.elapsedRealtime();

        // Returns a fresh zero triple rather than the shared MLpos/EVpos arrays until
        // initializeBayesian has marked the grid ready.
        if (!MainActivity.bBayesianInitialized) {
            if (MainActivity.DBG) {
                Log.e("findPositionBayesian", "Not updating - Bayesian grid has not yet been initialized");
            }
            return new double[]{0, 0, 0};
        }

        if (MainActivity.DBG) {
            Log.w("findPositionBayesian", "Entering findPositionBayesian");
        }

        // Motion (prediction) runs before any result is examined, so a round with no valid
        // observations still diffuses the grid.
        updateMotionBayesianSteps(nMotionSteps);

        // nmax is still 0 when setupBayesian has not finished, and there is then no rate vector to
        // fill.
        if (nmax <= 0) {
            Log.w("findPositionBayesian", "ERROR: nmax " + nmax + " nFloors " + FloorPlan.nFloors);
            return new double[]{0, 0, 0};
        }

        int sleepWait = 0;
        // This first pass only counts usable results from known responders; the grid is changed
        // only in the second pass under the lock.
        nValid = 0;
        for (RangingResult result : rangingResults) {
            if (result.getStatus() == RangingResult.STATUS_SUCCESS) {
                Responder responder = MainActivity.mapResponders.get(result.getMacAddress());
                if (responder != null && isNotOutlier(result, responder)) {
                    nValid++;
                }
            }
        }

        // With nothing to fuse, it pauses 100 ms so the caller's loop does not spin. The grid is
        // still normalized and positions are still computed below.
        if (nValid == 0) {
            sleepWait = 100;  // millisec
            if (MainActivity.DBG) {
                Log.w("findPositionBayesian", "Not updating. No valid observations out of " + rangingResults.size());
            }
            Log.e("findPositionBayesian", "Going to sleep for " + sleepWait + " msec because there are no observations");

            long mWait = sleepWait;
            try {
                Thread.sleep(mWait); // gotta keep this short
            } catch (InterruptedException e) {
                Log.e("findPositionBayesian", "InterruptedException " + e);
                // Restores the interrupt status cleared by the caught exception, so code further
                // up can still see it.
                Thread.currentThread().interrupt();
            }
        } else {
            if (MainActivity.bShowSynchronized)  Log.e("findPositionBayesian", "Start of synchronized section (monitor2)");
            // Serializes observation updates with the motion steps in updateMotionBayesianSteps,
            // which lock the same monitor.
            synchronized (FTMRTT_Service.monitor2) {
                for (RangingResult result : rangingResults) {
                    if (result.getStatus() == RangingResult.STATUS_SUCCESS) {
                        MacAddress mBSSID = result.getMacAddress();
                        Responder savedResponder = MainActivity.mapResponders.get(mBSSID);
                        if (savedResponder == null) {
                            Log.e("findPositionBayesian", "ERROR: map does not contain " + mBSSID);
                            Log.e("findPositionBayesian", "ERROR: cannot update Bayesian grid based on " + mBSSID);
                            continue;
                        }
                        int frequency = savedResponder.getFrequency();

                        // With the median flag the per-result outlier test is replaced by
                        // requiring that the responder has at least one counted RTT.
                        if ((!Responder.bUseMedianFlag && isNotOutlier(result, savedResponder)) ||
                            Responder.bUseMedianFlag && (savedResponder.nRTTcount > 0)) {
                            double stdev = 0.001 * result.getDistanceStdDevMm();
                            // The observation uses the distance from ShowGrid.correctDistance
                            // rather than the raw reading.
                            double dis = ShowGrid.correctDistance(result, savedResponder);
                            // When ShowGrid.bQuantumJumpCorrected is set, the reported stdev is
                            // replaced by a fixed 2 m.
                            if (ShowGrid.bQuantumJumpCorrected) stdev = 2.;  // m
                            double weight;
                            // In one-sided mode a nonzero one-sided weight takes precedence over
                            // the general weight.
                            if (!MainActivity.bTwoSidedFlag && (savedResponder.getWeightOneSided() != 0.)) {
                                weight = savedResponder.getWeightOneSided();
                            } else {
                                weight = savedResponder.getWeight();
                            }
                            // A zero distance gets a tenth of the weight and ten times the stdev.
                            // For example, raw 0.3 m becomes 3 m, makeRateVector clamps it to 2.5
                            // (two-sided), and dividing by weight 0.1 widens it to 25 m, so the
                            // observation barely constrains the grid.
                            if (dis == 0.) {
                                weight *= 0.1;
                                stdev *= 10.;
                            }
                            if (dis < 0.) dis = 0.;

                            // The shared rate vector is overwritten for each responder and
                            // consumed immediately by updateObservationBayesian.
                            makeRateVector(rate, savedResponder, dis, stdev, weight, frequency,
                                           savedResponder.getBSSID());
                            double[] aploc = savedResponder.getCarPosition();
                            // A responder without a position still had its rate vector built, but
                            // it leaves the grid untouched.
                            if (aploc == null) continue;
                            updateObservationBayesian(aploc, rate, savedResponder);
                        }
                    }
                }
            }
            if (MainActivity.bShowSynchronized)  Log.e("findPositionBayesian", "End of synchronized section (monitor2)");
        }

        // always normalize
        normalizeBayesian();

        // The grid was just renormalized, so the maximum and the mean are taken over a
        // distribution summing to about 1.
        MLCTpos = maxLikePosition();
        inverseMap(MLpos, MLCTpos);
        // MLFlag selects which estimate is logged and returned; both are always computed.
        if (MLFlag) {
            if (bLogGeographical) {
                Log.v("findPositionBayesian", "max likelihood geographical " + Arrays.toString(MLpos));
            } else {
                Log.v("findPositionBayesian", "max likelihood position " + Arrays.toString(MLCTpos));
            }
        }

        EVCTpos = expValuePosition();
        inverseMap(EVpos, EVCTpos);

        if (!MLFlag) {
            if (bLogGeographical) {
                Log.v("findPositionBayesian", "expected value geographical " + Arrays.toString(EVpos));
            } else {
                Log.v("findPositionBayesian", "expected value position " + Arrays.toString(EVCTpos));
            }
        }

        bayesianStopTime = SystemClock.elapsedRealtime();
        timeTaken = bayesianStopTime - bayesianStartTime;
        // Only actual computation time is reported; the 100 ms pause for empty rounds is excluded.
        if (timeTaken - sleepWait > 100) {
            Log.e("findPositionBayesian", "Bayesian update time " + (timeTaken - sleepWait) + " msec");
        }

        // Returns one of the shared static arrays, whose contents change on the next call.
        return (MLFlag ? MLpos : EVpos);
    }

    // setupBayesian() - grid for Bayesian filtering
    //
    static void setupBayesian() {

        // Without floor-plan corners, the grid is the responder bounding box widened by 10% of its
        // span on each side. With x limits 0 and 20 m this gives xmin -2 and xmax 22.
        if (FloorPlan.LLCorner == null || FloorPlan.URCorner == null) {
            Log.e("setupBayesian", "WARNING: LLCorner and URCorner not defined?");
            if (Responder.LLAPLimit != null && Responder.URAPLimit != null) {
                double alpha = 0.1;
                // The derived bounds are written back into FloorPlan corners and
                // MainActivity.BBox, so later calls take the else branch below.
                xmin = (1. + alpha) * Responder.LLAPLimit[0] - alpha * Responder.URAPLimit[0];
                xmax = (1. + alpha) * Responder.URAPLimit[0] - alpha * Responder.LLAPLimit[0];
                ymin = (1. + alpha) * Responder.LLAPLimit[1] - alpha * Responder.URAPLimit[1];
                ymax = (1. + alpha) * Responder.URAPLimit[1] - alpha * Responder.LLAPLimit[1];
                zmin = (1. + alpha) * Responder.LLAPLimit[2] - alpha * Responder.URAPLimit[2];
                zmax = (1. + alpha) * Responder.URAPLimit[2] - alpha * Responder.LLAPLimit[2];
                FloorPlan.LLCorner = new double[3];
                FloorPlan.URCorner = new double[3];
                // BBox order is xmin, ymin, xmax, ymax.
                if (MainActivity.BBox == null) MainActivity.BBox = new double[4];
                FloorPlan.LLCorner[0] = xmin;
                FloorPlan.URCorner[0] = xmax;
                FloorPlan.LLCorner[1] = ymin;
                FloorPlan.URCorner[1] = ymax;
                FloorPlan.LLCorner[2] = zmin;
                FloorPlan.URCorner[2] = zmax;
                if (MainActivity.DBG) {
                    Log.i("setupBayesian", "Using LLAPLimit and URAPLimit");
                    Log.v("setupBayesian", "LLCorner " + Arrays.toString(FloorPlan.LLCorner));
                    Log.v("setupBayesian", "URCorner " + Arrays.toString(FloorPlan.URCorner));
                }
                MainActivity.BBox[0] = xmin;
                MainActivity.BBox[1] = ymin;
                MainActivity.BBox[2] = xmax;
                MainActivity.BBox[3] = ymax;
                if (MainActivity.DBG) {
                    Log.i("setupBayesian", "WARNING: making up bounding box based on APs!");
                    Log.v("setupBayesian", "BBox in setupBayesian " + Arrays.toString(MainActivity.BBox));
                }

            } else {
                Log.e("setupBayesian", "Neither Corner for APLimit defined");
            }
        } else {
            xmin = FloorPlan.LLCorner[0];
            xmax = FloorPlan.URCorner[0];
            ymin = FloorPlan.LLCorner[1];
            ymax = FloorPlan.URCorner[1];
            zmin = FloorPlan.LLCorner[2];
            zmax = FloorPlan.URCorner[2];
            if (MainActivity.DBG) {
                Log.i("setupBayesian", "Using LLCorner and URCorner");
                Log.v("setupBayesian", "LLCorner " + Arrays.toString(FloorPlan.LLCorner));
                Log.v("setupBayesian", "URCorner " + Arrays.toString(FloorPlan.URCorner));
            }
        }
        // A zero span is only reported. Setup continues with a single cell along that axis.
        if (xmax == xmin) {
            String message = "ERROR: xmin " + xmin + " xmax " + xmax;
            Log.e("setupBayesian", message);
            MainActivity.postToast(message, Toast.LENGTH_LONG);
        }
        if (ymax == ymin) {
            String message = "ERROR: ymin " + ymin + " ymax " + ymax;
            Log.e("setupBayesian", message);
            MainActivity.postToast(message, Toast.LENGTH_LONG);
        }
        // Cells sit at xmin, xmin+dx, …, up to xmax inclusive, rounded to the nearest count. A 10
        // m span with 0.2 m pitch gives 1 + 50 = 51 cells.
        nx = 1 + (int) (0.5 + (xmax - xmin) / dx);
        if (MainActivity.DBG) {
            Log.w("setupBayesian", "dx " + dx + " xmin " + xmin + " xmax " + xmax + " nx " + nx);
        }
        ny = 1 + (int) (0.5 + (ymax - ymin) / dy);
        if (MainActivity.DBG) {
            Log.w("setupBayesian", "dy " + dy + " ymin " + ymin + " ymax " + ymax + " ny " + ny);
        }
        // Only a reversed span (max below min) can make a count non-positive. The arrays are then
        // not allocated.
        if (nx <= 0 || ny <= 0) {
            Log.e("setupBayesian", "ERROR: nx " + nx + " ny " + ny);
            return;
        }

        // The step count is fixed here from the grid pitch, and every later findPositionBayesian
        // call reuses it.
        nMotionSteps = Bayesian.motionSteps(dx, dy);

        if (FloorPlan.nDim == 3) {  // 3-D
            if (FloorPlan.zFloors == null) {
                Log.e("setupBayesian", "ERROR: No floors  nDim " + FloorPlan.nDim);
                return;
            }
            // In 3-D the vertical extent comes from the floor heights, which have nFloors+1
            // entries, replacing any z taken from the corners. hFloor is the mean storey height.
            zmin = FloorPlan.zFloors[0];
            zmax = FloorPlan.zFloors[FloorPlan.nFloors];
            double hFloor = (zmax - zmin) / FloorPlan.nFloors;

            // Fine division keeps dz close to dx. A 3 m storey with dx 0.2 gives 15 layers of 0.2
            // m, and the coarse option gives 4 layers of 0.75 m.
            if (finezDivisionFlag) {
                int meshLevel = (int) (hFloor / dx);
                dz = hFloor / meshLevel;
            } else {
                dz = hFloor / 4.;
            }
            // Six meters with dz 0.75 gives (int)(6.5/0.75) = 8, so nz = 9. Floor slabs then fall
            // on layers 0, 4 and 8 for two storeys.
            nz = 1 + (int) ((zmax - zmin + 0.5) / dz);
            if (MainActivity.DBG) {
                Log.w("setupBayesian", "dz " + dz + " zmin " + zmin + " zmax " + zmax + " hFloor " + hFloor + " nz "+nz);
            }

            // Each axis also gets a 1 m margin in the dmax below, so every in-grid distance maps
            // to a valid range bin.
            prob3 = new double[nx][ny][nz];
            prob3Old = new double[nx][ny][nz];

            // Maximum distance for 3-D
            dmax = Math.sqrt((zmax - zmin + 1.) * (zmax - zmin + 1.) +
                    (ymax - ymin + 1.) * (ymax - ymin + 1.) +
                    (xmax - xmin + 1.) * (xmax - xmin + 1.)) + 1.;
            if (MainActivity.DBG) {
                Log.w("setupBayesian", nx + " X " + ny + " X " + nz + " (" + nx * ny * nz + ")");
            }
        } else {  // 2-D
            nz = 1;
            if (MainActivity.DBG) {
                Log.w("setupBayesian", "nz " + nz + " z " + zmin);
            }

            prob2 = new double[nx][ny];
            prob2Old = new double[nx][ny];

            // Maximum distance for 2-D
            dmax = Math.sqrt((ymax - ymin + 1.) * (ymax - ymin + 1.) +
                            (xmax - xmin + 1.) * (xmax - xmin + 1.)) + 1.;
            // Only the 2-D bound gets this extra 25%. Cells sit at floor height plus phoneLevel
            // while responder positions may differ in z, so ranges can exceed the planar diagonal.
            dmax *= 1.25;

            if (MainActivity.DBG) {
                Log.w("setupBayesian", nx + " X " + ny + " (" + nx * ny + ")");
            }
        }

        // A 20 m dmax with 0.1 m bins gives 201 bins.
        nmax = 1 + (int) (dmax/drange);
        if (nmax <= 0) {
            Log.e("setupBayesian", "ERROR: dmax " + dmax + " m  drange " + drange + " nmax " + nmax + "?");
            nmax = 1;
        }
        // The rate vector is reallocated on each setup, so its length always matches the current
        // nmax.
        rate = new double[nmax];
    }

    // gridCoords
    //
    private static double[] gridCoords(int xk, int yk, int zk) {
        // Converts grid indices to coordinates. All-zero indices return the origin, which
        // expValuePosition uses as its result for a grid with no weight.
        if (xk == 0 && yk == 0 && zk == 0) {
            return new double[]{0.,0.,0.};
        } else {
            return new double[]{xmin + dx * xk, ymin + dy * yk, zmin + dz * zk};
        }
    }

    /**
     * Same mapping for the fractional indices that averaged positions produce. Fractions
     * interpolate linearly between cell centres.
     */
    private static double[] gridCoords(double xk, double yk, double zk) {
        if (xk == 0. && yk == 0. && zk == 0.) {
            return new double[]{0.,0.,0.};
        } else {
            return new double[]{xmin + dx * xk, ymin + dy * yk, zmin + dz * zk};
        }
    }

    /**
     * 2-D cells are placed at the current floor's height plus phoneLevel. An out-of-range floor
     * index falls back to floor 0. The array has length 3 or 2 depending on bExtendToThreeFlag.
     */
    private static double[] gridCoords(int xk, int yk) {
        double z;
        if (bExtendToThreeFlag) {
            if (FloorPlan.thisFloor >= 0 && FloorPlan.thisFloor < FloorPlan.nFloors) {
                z = FloorPlan.zFloors[FloorPlan.thisFloor] + phoneLevel;
            } else {
                z = FloorPlan.zFloors[0] + phoneLevel;
            }
            if (xk == 0 && yk == 0) {
                return new double[]{0., 0., z};
            } else {
                return new double[]{xmin + dx * xk, ymin + dy * yk, z};
            }
        } else {
            if (xk == 0 && yk == 0) {
                return new double[]{0., 0.};
            } else {
                return new double[]{xmin + dx * xk, ymin + dy * yk};
            }
        }
    }

    private static double[] gridCoords(double xk, double yk) {
        double z;
        if (bExtendToThreeFlag) {
            if (FloorPlan.thisFloor >= 0 && FloorPlan.thisFloor < FloorPlan.nFloors) {
                z = FloorPlan.zFloors[FloorPlan.thisFloor] + phoneLevel;
            } else {
                z = FloorPlan.zFloors[0] + phoneLevel;
            }
            if (xk == 0. && yk == 0.) {
                return new double[]{0., 0., z};
            } else {
                return new double[]{xmin + dx * xk, ymin + dy * yk, z};
            }
        } else {
            if (xk == 0. && yk == 0.) {
                return new double[]{0., 0.};
            } else {
                return new double[]{xmin + dx * xk, ymin + dy * yk};
            }
        }
    }

    // initializeBayesian
    //
    static void initializeBayesian(int canvasHeight, int canvasWidth) {
        // Without a bitmap this returns before the overloads run, so the grid is not marked
        // initialized.
        if (MainActivity.floorplanBitmap == null) {
            Log.e("initializeBayesian", "initializeBayesian - ERROR: floorplanBitmap " + MainActivity.floorplanBitmap);
            return;
        }
        // Dispatches on dimension to the overload that owns the matching array.
        if (FloorPlan.nDim > 2) {  // 3-D
            initializeBayesian(prob3, canvasHeight, canvasWidth);
        } else {  // 2-D
            initializeBayesian(prob2, canvasHeight, canvasWidth);
        }
    }

    // initializeBayesian (3-D)
    //   This is the meat
    //
    static void initializeBayesian(double[][][] prob, int canvasHeight, int canvasWidth) {
        int k1, k2;
        double x, y;

        // Every cell starts open at 1. The outer frame and the bottom and top layers are then
        // zeroed. The flood fills and spread read k±1 without bounds checks, and stay inside the
        // array only because they never step into a zero frame cell.
        for (k1=0; k1 < nx; k1++) {
            for (k2=0; k2 < ny; k2++) {
                Arrays.fill(prob[k1][k2],1.);
            }
        }

        for (k2=0; k2 < ny; k2++) {
            Arrays.fill(prob[0][k2],0.);
            Arrays.fill(prob[nx-1][k2],0.);
        }
        for (k1=0; k1 < nx; k1++) {
            Arrays.fill(prob[k1][0],0.);
            Arrays.fill(prob[k1][ny-1],0.);
        }
        for (k1=0; k1 < nx; k1++) {
            for (k2=0; k2 < ny; k2++) {
                prob[k1][k2][0]    = 0.;  // not allowed below the floor either
                prob[k1][k2][nz-1] = 0.;  // not allowed above the ceiling
            }
        }

        int kxt, kyt, zk;

        // Floor slabs are zero layers at each storey boundary, except inside staircase rectangles.
        // This is the only place where probability can flow between storeys.
        if (bInsertFloorsFlag && FloorPlan.nStaircases > 0 && FloorPlan.nFloors > 1) {
            // Attempt to insert floors
            // Stair cases needed because Bayesian grid linearly interpolated between floors,
            // with staircases we can let Bayesian algorithm decide if disallowed region (floor) or not
            if (MainActivity.DBG) Log.w("initializeBayesian", "Inserting " + FloorPlan.nFloors + " floors");
            for (int floor = 0; floor <= FloorPlan.nFloors; floor++) {
                // Example: nz 9 and two floors give nperfloor 4, so layers 0, 4 and 8 are slabs.
                // The clamps below keep a rounding overshoot inside the array.
                int nperfloor = nz / FloorPlan.nFloors;
                zk = floor * nperfloor;
                if (MainActivity.DBG)
                    Log.w("initializeBayesian", "floor " + floor + " nperfloor " + nperfloor + " zk " + zk);
                if (zk < 0) {
                    Log.e("initializeBayesian", "ERROR: zk " + zk + " < 0");
                    zk = 0;
                }
                if (zk >= nz) {
                    Log.e("initializeBayesian", "ERROR: zk " + zk + " >= " + nz);
                    zk = nz - 1;
                }
                for (kxt = 0; kxt < nx; kxt++) {
                    x = xmin + kxt * dx;
                    for (kyt = 0; kyt < ny; kyt++) {
                        y = ymin + kyt * dy;
                        if (!inStairCase(x, y)) {
                            prob[kxt][kyt][zk] = 0.;
                        }
                    }
                }
            }
        } else {
            Log.e("initializeBayesian", "Not inserting floors bInsertFloorsFlag " + bInsertFloorsFlag +
                    " nStaircases  " + FloorPlan.nStaircases + " nFloors " + FloorPlan.nFloors);
        }

        if (MainActivity.floorplanBitmap == null && MainActivity.DBG)
            Log.e("initializeBayesian", "initializeBayesian - no floorplanBitmap (3-D)");

        // Build floor plan bitmap if necessary
        if (FloorPlan.nFloorPlans > 0 && MainActivity.floorplanBitmap == null) {
            // A bitmap can only be drawn for a known canvas size. Otherwise the null check further
            // down ends initialization unmarked.
            if (canvasHeight != 0 && canvasWidth != 0) {
                Log.e("initializeBayesian", "Calling drawFloorPlanBitmap 3-D " + FloorPlan.nFloorPlans);
                MainActivity.floorplanBitmap = ShowGrid.drawFloorPlanBitmap(MainActivity.floorPlans, canvasHeight, canvasWidth);
            } else {
                Log.e("initializeBayesian", "canvasHeight " + canvasHeight + " canvasWidth " + canvasWidth);
            }
        }
        // Without walls, the frame and floor slabs are the whole obstacle map.
        if (!bInsertWallsFlag) {
            if (MainActivity.DBG) Log.w("initializeBayesian", "bInsertWallsFlag false (3-D)");
            MainActivity.bBayesianInitialized = true;
            return;
        }
        // Leaving bBayesianInitialized unset keeps findPositionBayesian returning zeros until a
        // later call succeeds.
        if (MainActivity.floorplanBitmap == null) {
            if (MainActivity.DBG)
                Log.w("initializeBayesian", "floorplanBitmap " + MainActivity.floorplanBitmap + " (3-D)");
            return;
        }
        // Zeros every cell whose sampled bitmap pixel has the wall colour or is nearly black.
        int nknockout = insertWalls(prob, canvasHeight, canvasWidth);
        if (MainActivity.DBG) {
            Log.w("initializeBayesian", "Knocked out " + nknockout + " cells out of "
                    + nx*ny*nz + " (" + nknockout*100/(nx*ny*nz) + "%)  (3-D)");
        }
        int nfilled;
        // Interior filling keeps only open cells connected to a known interior point. Rooms sealed
        // off by walls are zeroed.
        if (bFillInteriorFlag && FloorPlan.interior != null) {
            nfilled = fillInterior(prob);
            if (MainActivity.DBG)
                Log.w("initializeBayesian", "Filled " + nfilled + " accessible cells out of "
                        + nx * ny * nz + " (" + nfilled * 100 / (nx * ny * nz) + "%) (3-D)");
            // Below 5% reachable cells (2250 of 45000), interior filling is disabled and
            // initialization reruns on the same array. The rerun first resets all cells to 1, then
            // takes the exterior branch if that is enabled.
            if (nfilled < nx * ny * nz * fillFraction) {
                Log.e("initializeBayesian", "Found too few accessible cells " + nfilled);
                bFillInteriorFlag = false;
                initializeBayesian(prob, canvasHeight, canvasWidth);
            }
        } else if (bFillExteriorFlag) {
            // Adds the cells reachable from the grid edge or from inaccessible points to the wall
            // count.
            nknockout += fillExterior(prob);
            if (MainActivity.DBG) {
                Log.w("initializeBayesian", "Knocked out " + nknockout + " cells out of "
                        + nx * ny * nz + " (" + nknockout * 100 / (nx * ny * nz) + "%)  (3-D)");
            }
            // If walls plus exterior fill remove more than 90% of cells, exterior filling is
            // disabled and initialization reruns without it.
            if (nknockout > nx * ny * nz * emptyFraction) {
                Log.e("initializeBayesian", "Knocked out too many - resetting bFillExteriorFlag");
                bFillExteriorFlag = false;
                initializeBayesian(prob, canvasHeight, canvasWidth);
            }
        }

        if (MainActivity.DBG) Log.e("initializeBayesian", "Bayesian grid (3-D) has been initialized");
        MainActivity.bBayesianInitialized = true;
    }

    // fillInterior (3-D) - flood fill from the interior points
    private static int fillInterior(double[][][] prob) {
        int x, y, z, count;
        int qmax;
        int k1, k2, k3;
        Queue<int[]> q = new LinkedList<>();  // coordinates
        double special = -1., x2, y2, z2;

        // Interior points round to the nearest cell. For example, x 3.13 with xmin 0 and dx 0.2
        // gives (int)(15.65 + 0.5) = 16. Seeds that landed on a wall are logged and skipped.
        count = 0;
        if (FloorPlan.interior != null) {
            for (double[] inpoint : FloorPlan.interior) {
                x2 = inpoint[0];
                y2 = inpoint[1];
                z2 = inpoint[2];
                x = (int) ((x2 - xmin) / dx + 0.5);
                y = (int) ((y2 - ymin) / dy + 0.5);
                z = (int) ((z2 - zmin) / dz + 0.5);
                if (MainActivity.DBG)
                    Log.w("fillInterior (3-D)", "interior x " + x2 + " y " + y2 + " z " + z2 + " xk " + x + " yk " + y + " zk " + z);
                if (prob[x][y][z] > 0.) {
                    q.offer(new int[]{x, y, z});
                } else {
                    Log.e("fillInterior (3-D)", "Interior point [" + x2 + ", " + y2 + ", " + z2 + "]  has zero probability (3-D)?");
                }
            }
        } else {
            // Without interior points, the single seed is the centre of the corner box.
            if (MainActivity.DBG)
                Log.e("fillInterior (3-D)", "fillInterior - interior is null (3-D)?");
            // Handle the case of no interior points specified - pick the center
            x2 = (FloorPlan.LLCorner[0] + FloorPlan.URCorner[0])/2.;
            y2 = (FloorPlan.LLCorner[1] + FloorPlan.URCorner[1])/2.;
            z2 = (FloorPlan.LLCorner[2] + FloorPlan.URCorner[2])/2.;
            x = (int) ((x2 - xmin) / dx + 0.5);
            y = (int) ((y2 - ymin) / dy + 0.5);
            z = (int) ((z2 - zmin) / dz + 0.5);
            if (MainActivity.DBG)
                Log.w("fillInterior (3-D)", "interior x " + x2 + " y " + y2 + " z" + z2 + " xk " + x + " yk " + y + " zk " + z);
            if (prob[x][y][z] > 0.) {
                q.offer(new int[]{x, y, z});
            } else {
                Log.e("fillInterior (3-D)", "Interior point [" + x2 + ", " + y2 + ", " + z2 + "]  has zero probability (3-D)?");
            }
        }

        qmax = q.size();
        if (q.isEmpty()) {
            String message = "fillInterior - initial queue empty (3-D)? " + Arrays.deepToString(FloorPlan.interior);
            Log.e("fillInterior (3-D)", message);
            MainActivity.postToast(message, Toast.LENGTH_LONG);
        } else {
            if (MainActivity.DBG)
                Log.v("fillInterior (3-D)", "initial queue size " + qmax);
        }
        // Breadth-first fill. Each reached cell is marked with -1, and only positive neighbours
        // are queued. A cell queued twice before it is polled is skipped the second time, so count
        // is the number of distinct reachable cells.
        while (!q.isEmpty()) {
            int[] coordinate = q.poll();
            if (coordinate == null) break;
            k1 = coordinate[0];
            k2 = coordinate[1];
            k3 = coordinate[2];
            // A seed or neighbour zeroed by walls never spreads the fill.
            if (prob[k1][k2][k3] == 0.) continue;
            if (prob[k1][k2][k3] == special) continue;
            prob[k1][k2][k3] = special;
            count++;
            // Neighbour indices need no bounds checks because frame cells are zero and are never
            // marked or queued.
            if (prob[k1][k2+1][k3] > 0.) {
                q.offer(new int[]{k1, k2 + 1, k3});
            }
            if (prob[k1][k2-1][k3] > 0.) {
                q.offer(new int[]{k1, k2 - 1, k3});
            }
            if (prob[k1+1][k2][k3] > 0.) {
                q.offer(new int[]{k1 + 1, k2, k3});
            }
            if (prob[k1-1][k2][k3] > 0.) {
                q.offer(new int[]{k1 - 1, k2, k3});
            }
            if (prob[k1][k2][k3+1] > 0.) {
                q.offer(new int[]{k1, k2, k3 + 1});
            }
            if (prob[k1][k2][k3-1] > 0.) {
                q.offer(new int[]{k1, k2, k3 - 1});
            }

            if (q.size() > qmax) qmax = q.size();
        }
        if (MainActivity.DBG) Log.v("fillInterior (3-D)", "max queue size (3-D) " + qmax);

        // Converts the marks into a 0/1 mask: reached cells become 1, and open cells the fill
        // never reached become 0.
        for (k1 = 0; k1 < nx; k1++) {
            for (k2 = 0; k2 < ny; k2++) {
                for (k3 = 0; k3 < nz; k3++) {
                    if (prob[k1][k2][k3] != 0.) {
                        if (prob[k1][k2][k3] == special) {
                            prob[k1][k2][k3] = 1.;
                        } else {
                            prob[k1][k2][k3] = 0.;
                        }
                    }
                }
            }
        }

        return count;
    }

    // fillInterior (2-D)
    private static int fillInterior(double[][] prob) {
        int x, y, count;
        int qmax;
        int k1, k2;
        Queue<Pair<Integer, Integer>> q = new LinkedList<>();  // coordinates
        double special = -1., x2, y2;

        // Same fill as the 3-D version with four neighbours; indices are boxed in Pair objects.
        count = 0;
        if (FloorPlan.interior != null) {
            for (double[] inpoint : FloorPlan.interior) {
                x2 = inpoint[0];
                y2 = inpoint[1];
                x = (int) ((x2 - xmin) / dx + 0.5);
                y = (int) ((y2 - ymin) / dy + 0.5);
                if (MainActivity.DBG)
                    Log.w("fillInterior (2-D)", "interior x " + x2 + " y " + y2 + " xk " + x + " yk " + y);
                if (prob[x][y] > 0.) {
                    q.offer(new Pair<>(x, y));
                } else {
                    Log.e("fillInterior (2-D)", "Interior point [" + x2 + ", " + y2 + "]  has zero probability (2-D)?");
                }
            }
        } else {
            if (MainActivity.DBG)
                Log.e("fillInterior (2-D)", "fillInterior - interior is null (2-D)?");
            // Handle the case of no interior points specified - pick the center
            x2 = (FloorPlan.LLCorner[0] + FloorPlan.URCorner[0]) / 2.;
            y2 = (FloorPlan.LLCorner[1] + FloorPlan.URCorner[1]) / 2.;
            x = (int) ((x2 - xmin) / dx + 0.5);
            y = (int) ((y2 - ymin) / dy + 0.5);
            if (MainActivity.DBG)
                Log.w("fillInterior (2-D)", "interior x " + x2 + " y " + y2 + " xk " + x + " yk " + y);
            if (prob[x][y] > 0.) {
                q.offer(new Pair<>(x, y));
            } else {
                Log.e("fillInterior (2-D)", "Interior point [" + x2 + ", " + y2 + "]  has zero probability (2-D)?");
            }
        }

        qmax = q.size();
        if (q.isEmpty()) {
            String message = "fillInterior - initial queue empty (2-D)? " + Arrays.deepToString(FloorPlan.interior);
            Log.e("fillInterior (2-D)", message);
            MainActivity.postToast(message, Toast.LENGTH_LONG);
        } else {
            if (MainActivity.DBG)
                Log.v("fillInterior (2-D)", "initial queue size " + qmax);
        }

        // A Pair with a null member ends the fill early; a null poll cannot happen while the queue
        // is non-empty.
        while (!q.isEmpty()) {
            Pair<Integer, Integer> coordinate = q.poll();
            if (coordinate == null || coordinate.first == null || coordinate.second == null) break;
            k1 = coordinate.first;
            k2 = coordinate.second;
            if (prob[k1][k2] == 0.) continue;
            if (prob[k1][k2] == special) continue;
            prob[k1][k2] = special;
            count++;
            if (prob[k1][k2+1] > 0.) {
                q.offer(new Pair<>(k1, k2 + 1));
            }
            if (prob[k1][k2-1] > 0.) {
                q.offer(new Pair<>(k1, k2 - 1));
            }
            if (prob[k1+1][k2] > 0.) {
                q.offer(new Pair<>(k1 + 1, k2));
            }
            if (prob[k1-1][k2] > 0.) {
                q.offer(new Pair<>(k1 - 1, k2));
            }

            if (q.size() > qmax) qmax = q.size();
        }
        if (MainActivity.DBG) Log.v("fillInterior (2-D)", "max queue size (2-D) " + qmax);

        // Afterwards only reached cells are 1, and every other cell is 0.
        for (k1 = 0; k1 < nx; k1++) {
            for (k2 = 0; k2 < ny; k2++) {
                if (prob[k1][k2] != 0.) {
                    if (prob[k1][k2] == special) {
                        prob[k1][k2] = 1.;
                    } else {
                        prob[k1][k2] = 0.;
                    }
                }
            }
        }

        return count;
    }

    // inStaircase - is this x-y coordinate in a staircase?
    //   Assume graph and staircase coordinates ARE LL to UR x-y, with x to the right and y up
    private static boolean inStairCase(double x, double y) {
        // stairBBoxes entries are xmin, ymin, xmax, ymax. The strict comparisons leave points
        // exactly on a box edge outside the staircase.
        for(int i=0; i < FloorPlan.nStaircases;i++) {
            double[] stairBBox = FloorPlan.stairBBoxes[i];
            if (x > stairBBox[0] && y > stairBBox[1]  &&
                    x < stairBBox[2] && y < stairBBox[3]) {
                return true;
            }
        }
        return false;
    }

    // insertWalls (3-D)
    //
    static int insertWalls(double[][][] prob, int canvasHeight, int canvasWidth) {
        int cx, cy;
        int nknockout;
        int kx, ky, kz;
        int pixel;
        int floor, nperfloor;
        double x1, y1;

        nknockout = 0;
        if (MainActivity.DBG) {
            Log.w("insertWalls (3-D)", "Inserting Walls Canvas " + canvasHeight + " x " + canvasWidth + " nDim " + FloorPlan.nDim);
        }
        // Grid layers per storey, the same division that initializeBayesian uses to place floor
        // slabs.
        nperfloor = (nz/FloorPlan.nFloors);
        if (MainActivity.DBG) {
            Log.w("insertWalls (3-D)", "nperfloor " + nperfloor + " nFloors " + FloorPlan.nFloors +
                    " offsetperfloor " + ShowGrid.offsetperfloor);
        }
        if (MainActivity.DBG)
            Log.w("insertWalls (3-D)", "nx " + nx + " ny " + ny + " nz " + nz + " dx " + dx + " dy " + dy +
                " dz " + dz);
        // Adds one to each of the low three bytes, giving the colour one step brighter per
        // channel: 0xFF202020 becomes 0xFF212121. With bStopLeakage that colour is also treated as
        // wall.
        int lineColor = 0x010101 + ShowGrid.wallPaint.getColor();
        if (MainActivity.DBG) {
            Log.w("insertWalls (3-D)", "wallPaint color " + Integer.toHexString(ShowGrid.wallPaint.getColor()));
        }
        // Samples every fillDelta-th pixel in both directions rather than every pixel.
        for (cy = 0; cy < canvasHeight; cy += fillDelta) {
            floor = (int) ((ShowGrid.offh - cy) / ShowGrid.offsetperfloor);
            // The storeys are drawn stacked, offsetperfloor pixels apart, upward from offh. A
            // canvas row therefore gives both a storey and a height within that storey's plan.
            kz = floor * nperfloor;
            // Removes the storey offset and scales pixels to plan units, so y1 is comparable with
            // ymin and dy.
            y1 = (ShowGrid.offh - cy - ShowGrid.offsetperfloor * floor) / ShowGrid.scl;
            ky = (int) ((y1 - ymin) / dy + 0.5);
            if (ky < 0 || ky >= ny) continue;
            for (cx = 0; cx < canvasWidth; cx += fillDelta) {
                x1 = (cx - ShowGrid.offw) / ShowGrid.scl;
                kx = (int) ((x1 - xmin) / dx + 0.5);
                if (kx < 0 || kx >= nx) continue;
                pixel = MainActivity.floorplanBitmap.getPixel(cx, cy);
                // The pixel is an ARGB int from the bitmap, compared with the exact wall colour.
                if (pixel == ShowGrid.wallPaint.getColor() ||
                        (MainActivity.bStopLeakage && pixel == lineColor) ||
                        isAlmostBlack(pixel)) {
                    // The loop variable dz is a layer offset that shadows the static grid pitch.
                    // It covers layers kz through kz+nperfloor, so a wall spans the whole storey
                    // including both slabs; storey 1 with nperfloor 4 covers layers 4 to 8.
                    for (int dz = 0; dz <= nperfloor; dz++) {
                        if (prob[kx][ky][kz + dz] > 0.) {
                            prob[kx][ky][kz + dz] = 0.;
                            nknockout++;
                        }
                    }
                }
            }
        }
        if (MainActivity.DBG)
            Log.w("insertWalls (3-D)", "Knocked out " + nknockout + " cells out of " +
                    nx * ny * nz + " (3-D)");
        return nknockout;
    }

    // initializeBayesian(2-D)  - This is like the real meat
    //
    static void initializeBayesian(double[][] prob, int canvasHeight, int canvasWidth) {
        int k1;
        int nknockout, nfilled;

        // Cells start open at 1 before the frame is zeroed, for the same bounds reason as in 3-D.
        for (k1=0; k1 < nx; k1++) {
            Arrays.fill(prob[k1],1.);
        }
        for (k1=0; k1 < nx; k1++) {
            prob[k1][0] = 0.;
            prob[k1][ny-1] = 0.;
        }
        // The first and last x columns are zeroed in full.
        Arrays.fill(prob[0],0.);
        Arrays.fill(prob[nx-1],0.);

        Log.v("initializeBayesian", "initializeBayesian - nx " + nx + " ny " + ny);
        if (MainActivity.floorplanBitmap == null && MainActivity.DBG)
            Log.e("initializeBayesian", "initializeBayesian - no floorplanBitmap (2-D)");

        if (FloorPlan.nFloorPlans > 0 && MainActivity.floorplanBitmap == null) {
            if (canvasHeight != 0 && canvasWidth != 0) {
                Log.e("initializeBayesian", "Calling drawFloorPlanBitmap 2-D " + FloorPlan.nFloorPlans);
                MainActivity.floorplanBitmap = ShowGrid.drawFloorPlanBitmap(MainActivity.floorPlans, canvasHeight, canvasWidth);
            } else {
                Log.e("initializeBayesian", "canvasHeight " + canvasHeight + " canvasWidth " + canvasWidth);
            }
        }

        // Without walls, only the frame blocks motion.
        if (!bInsertWallsFlag) {
            if (MainActivity.DBG) Log.w("initializeBayesian", "bInsertWallsFlag false (2-D)");
            MainActivity.bBayesianInitialized = true;
            return;
        }
        // Here the missing-bitmap message is logged even without DBG, and the grid stays unmarked.
        if (MainActivity.floorplanBitmap == null) {
            Log.e("initializeBayesian", "floorplanBitmap " + MainActivity.floorplanBitmap + " (2-D)");
            return;
        }
        nknockout = insertWalls(prob, canvasHeight, canvasWidth);
        if (MainActivity.DBG) {
            Log.w("initializeBayesian", "Knocked out " + nknockout + " cells out of " + nx * ny +
                    " (" + nknockout * 100 / (nx * ny) + "%)  (2-D)");
        }
        // Interior fill takes precedence over exterior fill, as in 3-D.
        if (bFillInteriorFlag && FloorPlan.interior != null) {
            nfilled = fillInterior(prob);
            if (MainActivity.DBG) {
                Log.w("initializeBayesian", "Filled " + nfilled + " accessible cells out of "
                        + nx * ny + " (" + nfilled * 100 / (nx * ny) + "%) (2-D)");
            }
            // nz is 1 in 2-D, so the threshold is 5% of nx*ny.
            if (nfilled < nx*ny*nz*fillFraction) {
                Log.e("initializeBayesian", "Found too few accessible cells - resetting bFillInteriorFlag");
                bFillInteriorFlag = false;
                initializeBayesian(prob, canvasHeight, canvasWidth);
            }
        } else if (bFillExteriorFlag) {
            nknockout += fillExterior(prob);
            if (MainActivity.DBG) {
                Log.w("initializeBayesian", "Knocked out " + nknockout + " cells out of "
                        + nx * ny + " (" + nknockout * 100 / (nx * ny) + "%)  (2-D)");
            }
            // Removing more than 90% of cells disables exterior filling and reruns initialization,
            // which resets the grid to all ones first.
            if (nknockout > nx*ny*emptyFraction) {
                Log.e("initializeBayesian", "Knocked out too many - resetting bFillExteriorFlag");
                bFillExteriorFlag = false;
                initializeBayesian(prob, canvasHeight, canvasWidth);
            }
        }

        if (MainActivity.DBG) {
            Log.e("initializeBayesian", "Bayesian grid (2-D) has been initialized");
        }
        MainActivity.bBayesianInitialized = true;
    }

    // insertWalls (2-D)
    //
    static int insertWalls(double[][] prob, int canvasHeight, int canvasWidth) {
        int nknockout;
        double x, y;
        int cx, cy;
        int k1, k2;
        int pixel;

        nknockout = 0;
        if (MainActivity.DBG) {
            Log.w("insertWalls (2-D)", "Canvas " + canvasHeight + " x " + canvasWidth + " nDim " + FloorPlan.nDim);
        }
        if (MainActivity.DBG) Log.w("insertWalls (2-D)", "nx " + nx + " ny " + ny + " dx " + dx + " dy " + dy);
        if (MainActivity.DBG)
            Log.w("insertWalls (2-D)", "scl " + ShowGrid.scl + " scl * dx " + ShowGrid.scl * dx + " scl * dy " + ShowGrid.scl * dy);
        // A cell of one pixel or less (for example scl 4 with dx 0.2 gives 0.8) can be missed
        // between samples taken fillDelta pixels apart.
        if (ShowGrid.scl * dx <= 1. || ShowGrid.scl * dy <= 1.) {
            Log.e("insertWalls (2-D)", "WARNING: cell smaller than pixel: " + ShowGrid.scl * dx + " " + ShowGrid.scl * dy);
        }
        int lineColor = 0x010101 + ShowGrid.wallPaint.getColor();
        if (MainActivity.DBG) {
            Log.w("insertWalls (2-D)", "wallPaint color " + Integer.toHexString(ShowGrid.wallPaint.getColor()));
        }
        // Expensive but simple - for each sampled wall pixel in canvas, knock out the matching grid cell
        for (cy = 0; cy < canvasHeight; cy += fillDelta) {
            // Canvas rows increase downward, so the plan y is measured upward from offh.
            y = (ShowGrid.offh - cy) / ShowGrid.scl;
            k2 = (int) ((y - ymin) / dy + 0.5);
            if (k2 < 0 || k2 >= ny) continue;
            for (cx = 0; cx < canvasWidth; cx += fillDelta) {
                x = (cx - ShowGrid.offw) / ShowGrid.scl;
                k1 = (int) ((x - xmin) / dx + 0.5);
                // Skips cells already zero, so each knocked-out cell is counted once.
                if (k1 < 0 || k1 >= nx || prob[k1][k2] == 0.) continue;
                pixel = MainActivity.floorplanBitmap.getPixel(cx, cy);
                if (pixel == ShowGrid.wallPaint.getColor() || (MainActivity.bStopLeakage && pixel == lineColor) ||
                        isAlmostBlack(pixel)) {
                    prob[k1][k2] = 0.;
                    nknockout++;
                }
            }
        }
        return nknockout;
    }

    /**
     * True when every bit set in maxBlackMask is clear in the colour. The alpha byte is ignored,
     * and each channel must be 7 or less, so 0xFF050505 counts as black and 0xFF080808 does not.
     */
    static boolean isAlmostBlack(int color) {
        return (maxBlackMask & color) == 0;
    }

    // fillExterior used for two-dimensional construction as opposed to three-dimensional construction
    // start at known exterior points, like near boundary; insert known inaccessible points
    // Cells reachable from boundary points and inaccessible points are knocked out
    //
    private static int fillExterior(double[][] prob) {
        int x, y, count;
        int qmax;
        int k1, k2;
        Queue<Pair<Integer, Integer>> q = new LinkedList<>();  // coordinates
        double x2, y2;

        // Seeds are the ring of cells just inside the zero frame plus any listed inaccessible
        // points. Everything connected to them through open cells is zeroed.
        count = 0;
        qmax = 0;

        // seed with cells next to the boundary
        for (k1 = 1; k1 < nx-1; k1++) {
            if (prob[k1][1] > 0.) {
                q.offer(new Pair<>(k1, 1));
            }
            if (prob[k1][ny - 2] > 0.) {
                q.offer(new Pair<>(k1, ny - 2));
            }
        }
        for (k2 = 1; k2 < ny-1; k2++) {
            if (prob[1][k2] > 0.) {
                q.offer(new Pair<>(1, k2));
            }
            if (prob[nx-2][k2] > 0.) {
                q.offer(new Pair<>(nx-2, k2));
            }
        }

        // Inaccessible points outside the grid are logged and skipped.
        if (FloorPlan.inaccessible != null) {
            for (double[] inpoint : FloorPlan.inaccessible) {
                x2 = inpoint[0];
                y2 = inpoint[1];
                x = (int) ((x2 - xmin) / dx + 0.5);
                y = (int) ((y2 - ymin) / dy + 0.5);
                if (!(x >= 0 && x < nx && y >= 0 && y < ny)) {
                    Log.e("fillExterior (2-D)", "inaccess x " + x2 + " y " + y2 + " xk " + x + " yk " + y);
                } else {
                    if (MainActivity.DBG) Log.v("fillExterior (2-D)", "inaccess x " + x2 + " y " + y2 + " xk " + x + " yk " + y);
                    if (prob[x][y] > 0.) {
                        q.offer(new Pair<>(x, y));
                    } else {
                        Log.e("fillExterior (2-D)", "p[xk][yk] already " + prob[x][y]);
                        // A seed that is already zero is not queued, and stays excluded.
                        prob[x][y] = 0.;
                    }
                }
            }
        }
        if (MainActivity.DBG)
            Log.v("fillExterior (2-D)", "fillExterior - initial queue size (2-D) " + q.size());

        // Breadth-first fill that zeroes cells as they are polled. A duplicate entry is skipped by
        // the zero test, so count is the number of distinct cells removed. Walls stop the fill, so
        // enclosed rooms survive.
        while (!q.isEmpty()) {
            Pair<Integer, Integer> coordinate = q.poll();
            if (coordinate == null || coordinate.first == null || coordinate.second == null) break;
            k1 = coordinate.first;
            k2 = coordinate.second;
            if (prob[k1][k2] == 0.) continue;
            prob[k1][k2] = 0.;
            count++;

            if (prob[k1][k2 + 1] > 0.) {
                q.offer(new Pair<>(k1, k2 + 1));
            }
            if (prob[k1][k2 - 1] > 0.) {
                q.offer(new Pair<>(k1, k2 - 1));
            }
            if (prob[k1 + 1][k2] > 0.) {
                q.offer(new Pair<>(k1 + 1, k2));
            }
            if (prob[k1 - 1][k2] > 0.) {
                q.offer(new Pair<>(k1 - 1, k2));
            }

            if (q.size() > qmax) qmax = q.size();
        }
        if (MainActivity.DBG) Log.v("fillExterior (2-D)", "max queue size (2-D) " + qmax);
        return count;
    }

    // fillExterior - 3-D
    //
    private static int fillExterior(double[][][] prob) {
        int count;
        int qmax;
        int k1, k2, k3;
        Queue<int[]> q = new LinkedList<>();
        double x2, y2, z2;
        int kx, ky, kz;

        // Returns the number of cells it zeroes; initializeBayesian adds this to the wall count.
        count = 0;
        qmax = 0;

        // Seeds from the x faces and the y faces just inside the zero frame, which lie outside the
        // walls. The bottom and top layers are the floor and ceiling inside the rooms, not seeds.
        for (k2 = 1; k2 < ny-1; k2++) {
            for (k3 = 1; k3 < nz - 1; k3++) {
                if (prob[1][k2][k3] > 0.) {
                    q.offer(new int[]{1, k2, k3});
                }
                if (prob[nx-2][k2][k3] > 0.) {
                    q.offer(new int[]{nx - 2, k2, k3});
                }
            }
        }
        for (k3 = 1; k3 < nz-1; k3++) {
            for (k1 = 1; k1 < nx - 1; k1++) {
                if (prob[k1][1][k3] > 0.) {
                    q.offer(new int[]{k1, 1, k3});
                }
                if (prob[k1][ny-2][k3] > 0.) {
                    q.offer(new int[]{k1, ny - 2, k3});
                }
            }
        }

        // Inaccessible points need three coordinates here, and they round to the nearest cell like
        // the interior seeds.
        if (FloorPlan.inaccessible != null) {
            for (double[] inpoint : FloorPlan.inaccessible) {
                x2 = inpoint[0];
                y2 = inpoint[1];
                z2 = inpoint[2];
                kx = (int) ((x2 - xmin) / dx + 0.5);
                ky = (int) ((y2 - ymin) / dy + 0.5);
                kz = (int) ((z2 - zmin) / dz + 0.5);
                // Out-of-grid points are logged and ignored.
                if (!(kx >= 0 && kx < nx && ky >= 0 && ky < ny && kz >= 0 && kz < nz)) {
                    Log.e("fillExterior (3-D)", "inaccess x " + x2 + " y " + y2 + " xk " + kx + " yk " + ky + " zk " + kz);
                } else {
                    if (MainActivity.DBG)
                        Log.v("fillExterior (3-D)", "inaccess x " + x2 + " y " + y2 + " xk " + kx + " yk " + ky + " zk " + kz);
                    if (prob[kx][ky][kz] > 0.) {
                        q.offer(new int[]{kx, ky, kz});
                    } else {
                        Log.e("fillExterior (3-D)", "p[xk][yk][zk] already " + prob[kx][ky][kz]);
                        prob[kx][ky][kz] = 0.;
                    }
                }
            }
        }
        if (MainActivity.DBG)
            Log.v("fillExterior (3-D)", "fillExterior - initial queue size (3-D) " + q.size());

        // Same fill as 2-D with six neighbours. When floor slabs were inserted, the fill crosses
        // storeys only through staircase openings.
        while (!q.isEmpty()) {
            int[] coordinate = q.poll();
            if (coordinate == null) break;
            k1 = coordinate[0];
            k2 = coordinate[1];
            k3 = coordinate[2];
            if (prob[k1][k2][k3] == 0.) continue;
            prob[k1][k2][k3] = 0.;
            count++;

            if (prob[k1][k2 + 1][k3] > 0.) {
                q.offer(new int[]{k1, k2 + 1, k3});
            }
            if (prob[k1][k2 - 1][k3] > 0.) {
                q.offer(new int[]{k1, k2 - 1, k3});
            }
            if (prob[k1 + 1][k2][k3] > 0.) {
                q.offer(new int[]{k1 + 1, k2, k3});
            }
            if (prob[k1 - 1][k2][k3] > 0.) {
                q.offer(new int[]{k1 - 1, k2, k3});
            }
            if (prob[k1][k2][k3 + 1] > 0.) {
                q.offer(new int[]{k1, k2, k3 + 1});
            }
            if (prob[k1][k2][k3 - 1] > 0.) {
                q.offer(new int[]{k1, k2, k3 - 1});
            }

            if (q.size() > qmax) qmax = q.size();
        }
        if (MainActivity.DBG) Log.v("fillExterior (3-D)", "max queue size (3-D) " + qmax);

        return count;
    }

    // normalizeBayesian
    //
    static void normalizeBayesian() {
        // Dispatches on dimension to the array in use.
        if (FloorPlan.nDim > 2) {  // 3-D
            normalizeBayesian(prob3);
        } else {
            normalizeBayesian(prob2);
        }
    }

    // normalizeBayesian (3-D)
    //
    static void normalizeBayesian(double[][][] prob) {
        int k1, k2, k3;
        double pscl, ptotal, pnew;

        // Sums only interior cells; frame cells are zero by construction.
        ptotal = 0.;
        for (k1 = 1; k1 < nx - 1; k1++) {
            for (k2 = 1; k2 < ny - 1; k2++) {
                for (k3 = 1; k3 < nz - 1; k3++) {
                    ptotal += prob[k1][k2][k3];
                }
            }
        }
        // A zero total leaves the grid untouched, since there is nothing to scale.
        if (ptotal == 0.) {
            Log.e("normalizeBayesian", "ptotal is zero (3-D)?");
            return;
        }
        pscl = 1. / ptotal;
        // pscl can be zero only for an infinite total; that case is logged and left alone.
        if (pscl == 0.) {
            Log.e("normalizeBayesian", "ptotal " + ptotal + " pscl " + pscl + " (3-D)");
            return;
        }
        // A total within 1e-4 of one is left unscaled.
        if (Math.abs(ptotal - 1.) < 0.0001) return;  // don't waste time
        for (k1 = 1; k1 < nx - 1; k1++) {
            for (k2 = 1; k2 < ny - 1; k2++) {
                for (k3 = 1; k3 < nz - 1; k3++) {
                    // Walls stay zero. A cell whose scaled value would fall to pFloor or below
                    // keeps its old value, so the total may end slightly above one.
                    if (prob[k1][k2][k3] > 0.) {
                        pnew = prob[k1][k2][k3] * pscl;
                        if (pnew > pFloor) {
                            prob[k1][k2][k3] = pnew;
                        }
                    }
                }
            }
        }
    }

    // normalizeBayesian  (2-D)
    //
    static void normalizeBayesian(double[][] prob) {
        int k1, k2;
        double pscl, ptotal, pnew;

        ptotal = 0.;
        for (k1 = 1; k1 < nx - 1; k1++) {
            for (k2 = 1; k2 < ny - 1; k2++) {
                ptotal += prob[k1][k2];
            }
        }
        if (ptotal == 0.) {
            Log.e("normalizeBayesian", "ptotal is zero (2-D)?");
            return;
        }
        pscl = 1. / ptotal;
        if (pscl == 0.) {
            Log.e("normalizeBayesian", "ptotal " + ptotal + " pscl " + pscl + " (2-D)");
            return;
        }
        if (Math.abs(ptotal - 1.) < 0.0001) return;  // don't waste time
        for (k1 = 1; k1 < nx - 1; k1++) {
            for (k2 = 1; k2 < ny - 1; k2++) {
                if (prob[k1][k2] > 0.) {
                    pnew = prob[k1][k2] * pscl;
                    if (pnew > pFloor) {
                        prob[k1][k2] = pnew;
                    }
                }
            }
        }
    }

    // updateMotionBayesianSteps
    //
    static void updateMotionBayesianSteps(int nMotionSteps) {
        float direction, heading;

        // Nothing is diffused before the grid has been initialized; the message is also shown as a
        // toast.
        if (!MainActivity.bBayesianInitialized) {
            String message = "Bayesian grid not initialized";
            Log.e("motionBayesianSteps", message);
            MainActivity.postToast(message, Toast.LENGTH_LONG);
            return;
        }

        Log.w("motionBayesianSteps", "Entering motionBayesianSteps nMotionSteps " + nMotionSteps);
        if (MainActivity.bShowSynchronized)  Log.e("motionBayesianSteps", "Start of synchronized section (monitor2)");
        // Holds the same monitor as the observation loop, so motion and observation passes never
        // interleave.
        synchronized (FTMRTT_Service.monitor2) {
            for (int k = 0; k < nMotionSteps; k++) {
                // The heading is read fresh for each step. The compass direction is used only by
                // the new-spread path, and includes declination and the floor-plan rotation.
                heading = (float) (MainActivity.azimuth + MainActivity.declination);
                direction = (float) (heading + FloorPlan.angle);
                // Chooses between directional drift with smearing (new spread) and 8- or
                // 26-neighbour diffusion (old).
                if (FloorPlan.nDim == 2) {
                    if (MainActivity.bUseNewSpreadFlag) {
                        updateMotionNew(prob2, direction);
                    } else {
                        updateMotionBayesian(prob2, prob2Old);
                    }
                } else {
                    if (MainActivity.bUseNewSpreadFlag) {
                        updateMotionNew(prob3, direction);
                    } else {
                        updateMotionBayesian(prob3, prob3Old);
                    }
                }
            }
        }
        if (MainActivity.bShowSynchronized)  Log.e("motionBayesianSteps", "End of synchronized section (monitor2)");
    }
    
    // updateMotionBayesian - Bayesian motion update (3-D)
    //
    static void updateMotionBayesian(double[][][] prob, double[][][] probOld) {
        int k1, k2, k3;

        // Guards against a grid that was never sized in 3-D.
        if (nz <= 0) {
            Log.e("updateMotionBayesian", "nx " + nx + " ny " + ny + " nz " + nz+ " <= 0");
            return;
        }
        // Copies each cell into the Old array and clears it, so all spreading reads the pre-step
        // values and writes into a zeroed grid.
        for (k1 = 0; k1 < nx; k1++) {
            for (k2 = 0; k2 < ny; k2++) {
                System.arraycopy(prob[k1][k2], 0, probOld[k1][k2], 0, nz);
                Arrays.fill(prob[k1][k2], 0.);
            }
        }

        // Only interior cells with probability redistribute. Walls stay zero because they never
        // receive any share.
        for (k1 = 1; k1 < nx - 1; k1++) {
            for (k2 = 1; k2 < ny - 1; k2++) {
                for (k3 = 1; k3 < nz - 1; k3++) {
                    if (probOld[k1][k2][k3] > 0.) {
                        spread(prob, probOld, k1, k2, k3);
                    }
                }
            }
        }
    }

    // updateMotionBayesian
    //
    static void updateMotionBayesian(double[][] prob, double[][] probOld) {
        int k1, k2;

        // Same copy-and-clear as 3-D, so each step reads a consistent snapshot.
        for (k1 = 0; k1 < nx; k1++) {
            System.arraycopy(prob[k1], 0, probOld[k1], 0, ny);
            Arrays.fill(prob[k1], 0.);
        }

        for (k1 = 1; k1 < nx - 1; k1++) {
            for (k2 = 1; k2 < ny - 1; k2++) {
                if (probOld[k1][k2] > 0.) {
                    spread(prob, probOld, k1, k2);
                }
            }
        }
    }

    // spread - 3-D
    //
    private static void spread(double[][][] prob, double[][][] probOld, int k1, int k2, int k3) {
        int dx, dy, dz;
        int k1d, k2d, k3d;
        double pfrac;

        // Each of the 26 neighbours gets an equal share of the cell's value.
        pfrac = probOld[k1][k2][k3];
        // Example: a cell of 0.026 next to a wall with 9 blocked neighbours keeps 9 × 0.001 and
        // sends 0.001 to each of 17 open neighbours. Its total is unchanged, so mass is conserved.
        if (bPrenormFlag) pfrac /= 26.;
        // Local dx, dy and dz are neighbour offsets that shadow the static grid pitches.
        for (dx = -1; dx <= 1; dx++) {
            k1d = k1 + dx;
            for (dy = -1; dy <= 1; dy++) {
                k2d = k2 + dy;
                for (dz = -1; dz <= 1; dz++) {
                    if (dx == 0 && dy == 0 && dz == 0) continue;
                    k3d = k3 + dz;
                    // blocked neighbor: keep the share in place
                    if (probOld[k1d][k2d][k3d] == 0.) prob[k1][k2][k3] += pfrac;
                    else prob[k1d][k2d][k3d] += pfrac;
                }
            }
        }
    }

    // spread (2-D)
    // 
    private static void spread(double[][] prob, double[][] probOld, int k1, int k2) {
        int dx, dy;
        int k1d, k2d;
        double pfrac;

        // With bPrenormFlag false, each neighbour receives the full value and the total grows
        // eightfold until the next normalization.
        pfrac = probOld[k1][k2];
        if (bPrenormFlag)  pfrac /= 8.;
        for (dx = -1; dx <= 1; dx++) {
            k1d = k1 + dx;
            for (dy = -1; dy <= 1; dy++) {
                if (dx == 0 && dy == 0) continue;
                k2d = k2 + dy;
                // blocked neighbor: keep the share in place
                if (probOld[k1d][k2d] == 0.) prob[k1][k2] += pfrac;
                else prob[k1d][k2d] += pfrac;
            }
        }
    }

    // updateMotionW - for 2-D
    //
    static void updateMotionW(double[][] prob, double alpha) {
        int k1, k2;
        double dprob;
        // Moves a fraction alpha of each cell to its neighbour at k1-1 when both are nonzero. The
        // ascending sweep means mass already moved is not moved again in the same call. Example:
        // alpha 0.5 with values 0.2 and 0.4 gives 0.4 and 0.2.
        for (k1 = 1; k1 < nx; k1++) {
            for (k2 = 0; k2 < ny; k2++) {
                if (prob[k1][k2] != 0. && prob[k1-1][k2] != 0.) {
                    dprob = prob[k1][k2] * alpha;
                    prob[k1-1][k2] += dprob;
                    prob[k1][k2] -= dprob;
                }
            }
        }
    }

    // updateMotionE - for 2-D
    //
    static void updateMotionE(double[][] prob, double alpha) {
        int k1, k2;
        double dprob;
        // Moves mass toward k1+1. The descending sweep keeps each unit of mass from moving more
        // than one cell per call.
        for (k1 = nx-2; k1 >= 0; k1--) {
            for (k2 = 0; k2 < ny; k2++) {
                if (prob[k1][k2] != 0. && prob[k1+1][k2] != 0.) {
                    dprob = prob[k1][k2] * alpha;
                    prob[k1+1][k2] += dprob;
                    prob[k1][k2] -= dprob;
                }
            }
        }
    }

    // updateMotionS - for 2-D
    //
    static void updateMotionS(double[][] prob, double alpha) {
        int k1, k2;
        double dprob;
        // Moves mass toward k2-1 with an ascending sweep.
        for (k1 = 0; k1 < nx; k1++) {
            for (k2 = 1; k2 < ny; k2++) {
                if (prob[k1][k2] != 0. && prob[k1][k2-1] != 0.) {
                    dprob = prob[k1][k2] * alpha;
                    prob[k1][k2-1] += dprob;
                    prob[k1][k2] -= dprob;
                }
            }
        }
    }

    // updateMotionN - for 2-D
    //
    static void updateMotionN(double[][] prob, double alpha) {
        int k1, k2;
        double dprob;
        for (k1 = 0; k1 < nx; k1++) {
            // Moves mass toward k2+1 with a descending sweep.
            for (k2 = ny-2; k2 >= 0; k2--) {
                if (prob[k1][k2] != 0. && prob[k1][k2+1] != 0.) {
                    dprob = prob[k1][k2] * alpha;
                    prob[k1][k2+1] += dprob;
                    prob[k1][k2] -= dprob;
                }
            }
        }
    }

    // smearMotion - spread in all four directions
    static void smearMotion(double[][] prob, double alpha) {
        // The four passes run in sequence, each acting on the output of the previous one. Only
        // moves between two nonzero cells happen, so walls keep blocking the flow.
        updateMotionN(prob, alpha);
        updateMotionS(prob, alpha);
        updateMotionE(prob, alpha);
        updateMotionW(prob, alpha);
    }

    // updateMotionNewDir- for 2-D
    //
    static void updateMotionNewDir(double[][] prob, double alpha, int compass) {
        // Eight sectors: even values push along one axis and odd values push along both
        // neighbouring axes. A negative compass stays negative under Java's %, which lands in the
        // smear default.
        switch (compass%8) {
            case 0:
                updateMotionN(prob, alpha);
                break;
            case 1:
                updateMotionN(prob, alpha);
                updateMotionE(prob, alpha);
                break;
            case 2:
                updateMotionE(prob, alpha);
                break;
            case 3:
                updateMotionE(prob, alpha);
                updateMotionS(prob, alpha);
                break;
            case 4:
                updateMotionS(prob, alpha);
                break;
            case 5:
                updateMotionS(prob, alpha);
                updateMotionW(prob, alpha);
                break;
            case 6:
                updateMotionW(prob, alpha);
                break;
            case 7:
                updateMotionW(prob, alpha);
                updateMotionN(prob, alpha);
                break;
            default:
                smearMotion(prob, alpha);
                break;
        }
    }

    // updateMotionNew - for 2-D
    //
    static void updateMotionNew(double[][] prob, float direction) {
        // The directional push (alphaDir 0.8) runs only while heading tracking and stepping are
        // both on. The general smear (alphaSmear 0.5) always follows.
        double alphaDir = 0.8;
        double alphaSmear = 0.5;  // alpha close to 0 - less movement, more observation
        int compass;

        if (MainActivity.bKeepTrackOfHeading && MainActivity.bSteppingFlag) {
            compass = ShowGrid.compassFromDirection(direction);
            if (MainActivity.DBG) {
                Log.i("updateMotionNew", "compass " + compass + " (" + ShowGrid.decodeCompass(compass) +
                    ") (direction " + direction + ")");
            }
            updateMotionNewDir(prob, alphaDir, compass);
        }
        smearMotion(prob, alphaSmear);
    }

    // updateMotionW - for 3-D
    //
    static void updateMotionW(double[][][] prob, double alpha) {
        int k1, k2, k3;
        double dprob;
        // Same westward shift as the 2-D version, applied on every layer.
        for (k1 = 1; k1 < nx; k1++) {
            for (k2 = 0; k2 < ny; k2++) {
                for (k3 = 0; k3 < nz; k3++) {
                    if (prob[k1][k2][k3] != 0. && prob[k1-1][k2][k3] != 0.) {
                        dprob = prob[k1][k2][k3] * alpha;
                        prob[k1-1][k2][k3] += dprob;
                        prob[k1][k2][k3] -= dprob;
                    }
                }
            }
        }
    }

    // updateMotionE - for 3-D
    //
    static void updateMotionE(double[][][] prob, double alpha) {
        int k1, k2, k3;
        double dprob;
        // Eastward shift on every layer with a descending sweep.
        for (k1 = nx-2; k1 >= 0; k1--) {
            for (k2 = 0; k2 < ny; k2++) {
                for (k3 = 0; k3 < nz; k3++) {
                    if (prob[k1][k2][k3] != 0. && prob[k1+1][k2][k3] != 0. &&
                            prob[k1][k2][k3] != 0. && prob[k1+1][k2][k3] != 0.) {
                        dprob = prob[k1][k2][k3] * alpha;
                        prob[k1+1][k2][k3] += dprob;
                        prob[k1][k2][k3] -= dprob;
                    }
                }
            }
        }
    }

    // updateMotionS - for 3-D
    //
    static void updateMotionS(double[][][] prob, double alpha) {
        int k1, k2, k3;
        double dprob;
        for (k1 = 0; k1 < nx; k1++) {
            for (k2 = 1; k2 < ny; k2++) {
                for (k3 = 0; k3 < nz; k3++) {
                    if (prob[k1][k2][k3] != 0. && prob[k1][k2-1][k3] != 0.) {
                        dprob = prob[k1][k2][k3] * alpha;
                        prob[k1][k2-1][k3] += dprob;
                        prob[k1][k2][k3] -= dprob;
                    }
                }
            }
        }
    }

    // updateMotionN - for 3-D
    //
    static void updateMotionN(double[][][] prob, double alpha) {
        int k1, k2, k3;
        double dprob;
        for (k1 = 0; k1 < nx; k1++) {
            for (k2 = ny-2; k2 >= 0; k2--) {
                for (k3 = 0; k3 < nz; k3++) {
                    if (prob[k1][k2][k3] != 0. && prob[k1][k2+1][k3] != 0.) {
                        dprob = prob[k1][k2][k3] * alpha;
                        prob[k1][k2+1][k3] += dprob;
                        prob[k1][k2][k3] -= dprob;
                    }
                }
            }
        }
    }

    // updateMotionU - for 3-D
    //
    static void updateMotionU(double[][][] prob, double alpha) {
        int k1, k2, k3;
        double dprob;
        // Moves mass to the next lower layer index k3-1 with an ascending sweep. A floor slab
        // (zero) blocks it.
        for (k1 = 0; k1 < nx; k1++) {
            for (k2 = 0; k2 < ny; k2++) {
                for (k3 = 1; k3 < nz; k3++) {
                    if (prob[k1][k2][k3] != 0. && prob[k1][k2][k3-1] != 0.) {
                        dprob = prob[k1][k2][k3] * alpha;
                        prob[k1][k2][k3-1] += dprob;
                        prob[k1][k2][k3] -= dprob;
                    }
                }
            }
        }
    }

    // updateMotionD - for 3-D
    //
    static void updateMotionD(double[][][] prob, double alpha) {
        int k1, k2, k3;
        double dprob;
        // Moves mass to the next higher layer index k3+1 with a descending sweep.
        for (k1 = 0; k1 < nx; k1++) {
            for (k2 = 0; k2 < ny; k2++) {
                for (k3 = nz-2; k3 >= 0; k3--) {
                    if (prob[k1][k2][k3] != 0. && prob[k1][k2][k3+1] != 0.) {
                        dprob = prob[k1][k2][k3] * alpha;
                        prob[k1][k2][k3+1] += dprob;
                        prob[k1][k2][k3] -= dprob;
                    }
                }
            }
        }
    }

    // smearMotion - spread in all six directions - for 3-D
    static void smearMotion(double[][][] prob, double alpha) {
        // Includes both vertical shifts. Because floor slabs are zero outside staircases, vertical
        // flow between storeys happens only there.
        updateMotionN(prob, alpha);
        updateMotionS(prob, alpha);
        updateMotionE(prob, alpha);
        updateMotionW(prob, alpha);
        updateMotionU(prob, alpha);
        updateMotionD(prob, alpha);
    }

    // updateMotionNewDir - for 3-D
    //
    static void updateMotionNewDir(double[][][] prob, double alpha, int compass) {
        // Unlike the 2-D version the compass is not reduced modulo 8, so any value outside 0–7
        // falls to the smear default.
        switch (compass) {
            case 0:
                updateMotionN(prob, alpha);
                break;
            case 1:
                updateMotionN(prob, alpha);
                updateMotionE(prob, alpha);
                break;
            case 2:
                updateMotionE(prob, alpha);
                break;
            case 3:
                updateMotionE(prob, alpha);
                updateMotionS(prob, alpha);
                break;
            case 4:
                updateMotionS(prob, alpha);
                break;
            case 5:
                updateMotionS(prob, alpha);
                updateMotionW(prob, alpha);
                break;
            case 6:
                updateMotionW(prob, alpha);
                break;
            case 7:
                updateMotionW(prob, alpha);
                updateMotionN(prob, alpha);
                break;
            default:
                smearMotion(prob, alpha);
                break;
        }
    }

    // updateMotionNew - for 3-D
    //
    static void updateMotionNew(double[][][] prob, float direction) {
        double alphaDir = 0.8;
        double alphaSmear = 0.5;  // alpha close to 0 - less movement, more observation
        int compass;

        // Same sequence as in 2-D: a directional push while stepping with a known heading, then a
        // general smear.
        if (MainActivity.bKeepTrackOfHeading && MainActivity.bSteppingFlag) {
            compass = ShowGrid.compassFromDirection(direction);
            if (MainActivity.DBG) {
                Log.i("updateMotionNew", "compass " + compass + " (" + ShowGrid.decodeCompass(compass) +
                        ") (direction " + direction + ")");
            }
            updateMotionNewDir(prob, alphaDir, compass);
        }
        smearMotion(prob, alphaSmear);
    }

    // updateObservationBayesian
    //
    static void updateObservationBayesian(double[] aploc, double[] rate, Responder responder) {
        // When bDoNotUpdateFlag is set, observations leave the grid unchanged, while motion steps
        // still run.
        if (MainActivity.bDoNotUpdateFlag)  return;

        if (!MainActivity.bBayesianInitialized) {
            Log.e("updateObservationBayesian", "Bayesian grid not initialized");
            return;
        }
        // Dispatches on dimension to the array in use.
        if (FloorPlan.nDim > 2) {  // 3-D
            updateObservationBayesian(prob3, aploc, rate);
        } else {
            updateObservationBayesian(prob2, aploc, rate);
        }
    }

    // updateObservationBayesian - 3-D case
    //
    static void updateObservationBayesian(double[][][] prob, double[] aploc, double[] rate) {
        int k1, k2, k3;
        int rindex;
        double rho, po, pnew;

        // pos moves through cell coordinates alongside the indices, starting one cell in from the
        // minimum edge to match k=1.
        pos[0] = xmin+dx;
        for (k1=1; k1 < nx-1; k1++) {
            pos[1] = ymin + dy;
            for (k2 = 1; k2 < ny - 1; k2++) {
                pos[2] = zmin + dz;
                for (k3 = 1; k3 < nz - 1; k3++) {
                    // Only open cells are weighted. Zero cells stay zero, which keeps walls and
                    // the frame closed.
                    if (prob[k1][k2][k3] > 0.) {
                        rho = distance(pos, aploc);
                        // Truncates to the bin below: 3.27 m with 0.1 m bins uses bin 32.
                        rindex = (int) (rho / drange);
                        // A distance past the last bin gets a flat likelihood of 1/nmax.
                        if (rindex < nmax) {
                            po = rate[rindex];
                        } else {
                            Log.e("observationBayesian", "rho " + rho + " drange " + drange + " rindex " + rindex + " nmax " + nmax);
                            po = 1. / nmax;
                        }
                        pnew = prob[k1][k2][k3] * po;
                        // Products at or below pFloor are not stored, so a cell never drops to
                        // zero and become indistinguishable from a wall.
                        if (pnew > pFloor) {
                            prob[k1][k2][k3] = pnew;
                        }
                    }
                    pos[2] += dz;
                }
                pos[1] += dy;
            }
            pos[0] += dx;
        }
    }

    // updateObservationBayesian - 2-D case
    //
    static void updateObservationBayesian(double[][] prob, double[] aploc, double[] rate) {
        int k1, k2;
        int rindex;
        double po, pnew, rho;
        double z;

        // All 2-D cells share one height, so z is set once per update.
        if (bExtendToThreeFlag) {
            if (FloorPlan.thisFloor >= 0 && FloorPlan.thisFloor < FloorPlan.nFloors) {
                z = FloorPlan.zFloors[FloorPlan.thisFloor] + phoneLevel;
            } else {
                z = FloorPlan.zFloors[0] + phoneLevel;
            }
            pos[2] = z;
        }
        pos[0] = xmin+ dx;
        for (k1=1; k1 < nx-1; k1++) {
            pos[1] = ymin + dy;
            for (k2 = 1; k2 < ny - 1; k2++) {
                // remember - prob[x][y]!  kinda obscure!
                if (prob[k1][k2] > 0.) {
                    rho = distance(pos, aploc);
                    rindex = (int) (rho / drange);
                    // Here a distance past the table reuses the last bin, unlike the 3-D overload.
                    if (rindex < nmax) {
                        po = rate[rindex];
                    } else {
                        Log.e("observationBayesian", "rho " + rho + " drange " + drange + " rindex " + rindex + " nmax " + nmax);
                        po = rate[nmax-1];
                    }
                    pnew = prob[k1][k2] * po;
                    if (pnew > pFloor) {
                        prob[k1][k2] = pnew;
                    }
                }
                pos[1] += dy;
            }
            pos[0] += dx;
        }
    }

    // sumVector
    //
    public static double sumVector(double[] vec) {
        double sum = 0.;
        for (double d : vec) {
            sum += d;
        }
        return sum;
    }

    // scaleVector
    //
    public static void scaleVector(double[] vec, double vscl) {
        for (int k = 0; k < vec.length; k++) {
            vec[k] *= vscl;
        }
    }

    // normalizeVector
    //
    public static void normalizeVector(double[] vec) {
        // A zero vector is only logged and left as is. A sum of exactly one skips the scaling.
        double sum = sumVector(vec);
        if (sum == 0.) {
            Log.e("normalizeVector", "zero vector");
        } else if (sum != 1.) {
            scaleVector(vec, 1. / sum);
        }
    }

    // smearOnce
    //
    private static void smearOnce(double[] rate, int nmax) {
        int rk;
        // The forward pass averages each bin with its right neighbour in place. The last bin is
        // unchanged, and each new average uses an already updated value.
        for (rk = 0; rk < nmax - 1; rk++) {
            rate[rk] = (rate[rk] + rate[rk + 1]) / 2.;
        }
        // The backward pass averages with the left neighbour. Starting from 0, 0, 1, 0, the two
        // passes give 0, 0.25, 0.5, 0.25, with the sum preserved.
        for (rk = nmax - 1; rk > 0; rk--) {
            rate[rk] = (rate[rk] + rate[rk - 1]) / 2.;
        }
    }

    // smearNtimes
    //
    public static void smearNtimes(double[] rate, int nmax, int nsmear) {
        int k;
        // Each extra pass widens the spread further, and a count of zero leaves the vector
        // unchanged.
        for (k = 0; k < nsmear; k++) {
            smearOnce(rate, nmax);
        }
    }

    // smearRate
    //
    public static void smearRate(double[] rate, double stdev) {
        double sigma;
        double drange;
        int nsmear;

        // sigma is clamped into the working stdev range before it sets the pass count.
        sigma = stdev;
        if (sigma < stdevmin) {
            sigma = stdevmin;
        } else if (sigma > stdevmax) {
            sigma = stdevmax;
        }
        drange = Bayesian.drange;

        // Uses (sigma in bins)² passes, since repeated averaging widens like diffusion; 0.5 m with
        // 0.1 m bins gives 25 passes.
        nsmear = (int) ((sigma / drange) * (sigma / drange));
        smearNtimes(rate, nmax, nsmear);
    }

    // probConditional - cusp-top model
    //
    private static double probConditional(double dis, double rho, double sleft, double sright, double stdev) {
        double ratio, stdevscaled;

        // Evaluates the model in the ratio measured/actual distance; rho 5 m with dis 5.5 m gives
        // a ratio of 1.1.
        ratio = dis/rho;
        stdevscaled = stdev/rho;

        if (bConvolveCondFlag) {
            // Dividing by rho turns a density in the ratio into a density in metres of measured
            // distance. The stdev is scaled the same way.
            return doubleexponentialsmoothed(stdevscaled, sleft, sright, ratio) / rho;
        } else {
            return doubleexponential(sleft, sright, ratio) / rho;
        }
    }

    // probConditional - flat-top model
    //
    private static double probConditional(double dis, double rho, double rleft, double rright, double sleft, double sright, double stdev) {
        double ratio, stdevscaled;

        // Same change of variable for the flat-top model, with the plateau limits in ratio units.
        ratio = dis/rho;
        stdevscaled = stdev/rho;

        if (bConvolveCondFlag) {
            return doubleexponentialsmoothed(stdevscaled, rleft, rright, sleft, sright, ratio) / rho;
        } else {
            return doubleexponential(rleft, rright, sleft, sright, ratio) / rho;
        }
    }

    // fitfunction
    // define pi(x) = x (1 + A alpha (x-xo) exp(-alpha (x-xo)) )
    //
    private static double fitfunction(double xactual) {
        double xminusxo, pi;
        // Below HPxo the mean measurement equals the true range. Above it, the bias term rises
        // from zero, peaks and decays.
        if (xactual < HPxo) return xactual;
        xminusxo = xactual - HPxo;
        pi = 1. + HPA * HPalpha * xminusxo * Math.exp(-HPalpha * xminusxo);
        pi *= xactual;
        return pi;
    }

    // fitspread
    // define sigma_m = (sigma_0 + m (x-xo)) exp(-beta (x-xo)) for x > xo
    //
    private static double fitspread(double xactual) {
        double xminusxo;
        double sigma;
        // Below HPxo the spread is constant at HPsigmazero.
        if (xactual < HPxo) return HPsigmazero;
        xminusxo = xactual - HPxo;
        sigma = (HPsigmazero + HPsigmaslope * xminusxo) * Math.exp(-HPbeta * xminusxo);
        return sigma;
    }

    private static double conditionalHP(double xactual, double ymeasured, double stdev) {
        double cx, sigax;
        // The Gaussian is centred on the mean measurement expected for the candidate true range
        // xactual.
        cx = fitfunction(xactual);
        // The model spread and the measurement stdev are added linearly. At xactual 5.5 the width
        // is 5.5 + stdev.
        sigax = fitspread(xactual) + stdev;
        // A normalized Gaussian density in the measured distance.
        return Math.exp ( - Math.pow( (ymeasured - cx)/ sigax, 2.) / 2.) / (sigax * Math.sqrt(2. * Math.PI));
    }

    private static double probHP(double dis, double rho, double stdev) {
        // The argument order is swapped: rho is the candidate true range and dis is the
        // measurement.
        return conditionalHP(rho, dis, stdev);
    }

    // probability for Gaussian - dis|rho
    private static double probGaussian(double dis, double rho, double stdev) {
        double mu, sigma; // mean, standard deviation
        double x, cm, ce, co;

        // The Gaussian is in the ratio dis/rho with mean muGaussian; the measurement stdev widens
        // it below.
        mu = muGaussian;
        sigma = sigmaGaussian;
        // Measurements below -stdev are clamped to -stdev.
        if (dis < -stdev) dis = -stdev;

        x = dis/rho;

        // Effective instrumental spread plus intrinsic position spread
        if (rho > 0.) {
            // The added width shrinks with range. At rho 10 m with stdev 0.5 it adds 0.5/11 ≈
            // 0.045 to 0.15.
            sigma += stdev/(rho+1.);
        }
        x = (x - mu) / sigma;
        cm = Math.sqrt(2. * Math.PI) * sigma;

        // normalization for the part of the Gaussian above zero
        ce = 0.5 * (1. - erf(-mu / (Math.sqrt(2.) * sigma)));

        // ce is the share of the Gaussian above a ratio of zero, so dividing by it renormalizes
        // the truncated density. The extra division by rho changes the variable from ratio to
        // metres.
        co = Math.exp(-x * x / 2.) / (cm * ce) / rho;

        return co;
    }

    // probConditional - p(dis|rho) - function of dis - note rho is range to receiver!  CONFUSING!!!
    // And stdev (range standard deviation) is given in meters
    //
    private static double probConditional(double dis, double rho, double stdev) {
        double sleft, sright;
        double rleft, rright;
        double alphaleft, alpharight;

        // Negative measured distance treated as zero
        if (dis < 0.) dis = 0.;
        // Limit low-end, range standard deviations
        if (stdev < stdevmin) stdev = stdevmin;

        // Model precedence: Gaussian, then HP, then cusp-top, then flat-top. Both the
        // negative-distance clamp and the stdev floor apply to all of them.
        if (bGaussianObsModel) return probGaussian(dis, rho, stdev);

        if (bHPObsModel) return probHP(dis, rho, stdev);

        // The cusp-top model is a two-sided exponential peaked at a ratio of exactly 1.
        if (bCuspTopFlag) {
            // Cusp-top - a tent by any other name...
            if (!bLinearFitFlag) {
                alphaleft = alphaleftCuspFixed;
                alpharight = alpharightCuspFixed;
            } else {
                // With the linear fit the decay rates depend on the candidate range rather than
                // being fixed.
                alphaleft = alphaleftCuspOffset + alphaleftCuspSlope * rho;
                alpharight = alpharightCuspOffset + alpharightCuspSlope * rho;
            }

            // Clamping alpha to at least 1 keeps each decay length at most 1 in ratio units. Fixed
            // alphaleft 30 gives sleft ≈ 0.033, so the density drops by e for each 3.3% of
            // underestimate.
            if (alphaleft < 1.) alphaleft = 1.;
            sleft = 1./alphaleft;
            if (alpharight < 1.) alpharight = 1.;
            sright = 1./alpharight;

            return probConditional(dis, rho, sleft, sright, stdev);

        } else if (bFlatTopFlag) {
            // Flat-top
            if (!bLinearFitFlag) {
                rleft = rleftDefault;
                rright = rrightDefault;
                alphaleft = alphaleftFixed;
                alpharight = alpharightFixed;
            } else {
                rleft = rleftDefault;
                rright = rrightDefault;
                // Flat-top linear fit: at rho 10 m alphaleft = 8.5 + 18 = 26.5 and alpharight =
                // 4.3 + 4 = 8.3, so the tails sharpen with range.
                alphaleft = alphaleftOffset + alphaleftSlope * rho;
                alpharight = alpharightOffset + alpharightSlope * rho;
            }
            if (alphaleft < 1.) alphaleft = 1.;
            sleft = 1. / alphaleft;
            if (alpharight < 1.) alpharight = 1.;
            sright = 1. / alpharight;

            return probConditional(dis, rho, rleft, rright, sleft, sright, stdev);

        } else {
            // If no model flag is set, the likelihood is zero, so only the rate floor pmin reaches
            // the grid.
            Log.e("probConditional", "ERROR: No observation model?");
            return 0.;
        }
    }

    // doubleexponential
    //
    private static double doubleexponential(double sleft, double sright, double ratio) {
        double H;
        // H is the area under the two exponential tails, sleft + sright, so the density integrates
        // to one over the ratio axis.
        H = sleft + sright;
        if (ratio < 1.) {
            return Math.exp((ratio - 1.) / sleft) / H;
        } else {
            return Math.exp((1. - ratio) / sright) / H;
        }
    }

    // doubleexponential - "flattop"
    //
    private static double doubleexponential(double rleft, double rright, double sleft, double sright, double ratio) {
        double H;
        // The plateau width adds to the area. With defaults 1.07, 1.17, 1/22 and 1/7.3, H ≈ 0.0455
        // + 0.1370 + 0.1 = 0.2824 and the plateau density is about 3.54.
        H = sleft + sright + (rright - rleft);
        if (ratio < rleft ) {
            return Math.exp((ratio - rleft) / sleft) / H;
        } else if (ratio <= rright) {
            // Between the plateau limits, inclusive of rright, the density is flat.
            return 1./H;
        } else {
            return Math.exp((rright - ratio) / sright) / H;
        }
    }

    // doubleexponentialsmoothed - double exponential convolved with a Gaussian of width stdevscaled
    //
    private static double doubleexponentialsmoothed(double stdevscaled, double sleft, double sright, double ratio){
        double H;
        H = sleft + sright;
        // Uses the same normalization H as the unsmoothed form, because the convolution with a
        // unit-area Gaussian preserves area.
        if (!bReplicateEndFlag) {
            return convolve_combined_analytical(stdevscaled, sleft, sright, ratio) / H;
        }
        return 0.;
    }

    private static double doubleexponentialsmoothed(double stdevscaled, double rleft, double rright, double sleft, double sright, double ratio){
        double H;
        // The flat-top smoothed form uses the same H as its unsmoothed counterpart.
        H = sleft + sright + (rright-rleft);
        if (!bReplicateEndFlag) {
            return convolve_combined_analytical(stdevscaled, rleft, rright, sleft, sright, ratio) / H;
        }
        return 0.;
    }

    private static double convolve_single_analyticalp(double sigma, double s, double x) {
        double mud, eo;
        double cm, co;

        // Closed form for an exponential tail exp(-x/s), x ≥ 0, convolved with a unit-area
        // Gaussian of width sigma. It is half of exp(sigma²/2s² − x/s) times erfc((sigma/s −
        // x/sigma)/√2).
        mud = (sigma / s - x / sigma) / Math.sqrt(2.);
        cm = erfc(mud);

        // As sigma approaches 0 this tends to exp(-x/s) for positive x and 0 for negative x.
        eo = sigma / s * (sigma/s) / 2. - x/s;
        co = Math.exp(eo) / 2.;

        return co * cm;
    }

    private static double convolve_single_analyticalm(double sigma, double s, double x) {
        double mud, ep;
        double cm, co;

        // scaled erfc avoids overflow
        mud = (sigma / s - x / sigma) / Math.sqrt(2.);
        // Rewrites the same value as exp(−x²/2sigma²)/2 times the scaled erfc. This works because
        // mud² equals the exponent of the direct form plus x²/2sigma².
        cm = erfcx1(mud);

        ep = x/sigma * (x/sigma) / 2.;
        co = Math.exp(-ep) / 2.;

        return co * cm;
    }

    private static double convolve_single_analytical(double sigma, double s, double x) {

        // x·s > sigma² is the same as mud < 0, where erfc stays near 2 and the direct form is
        // used. Otherwise erfc decays, and the scaled form keeps the large exponential and the
        // tiny erfc from being multiplied.
        if (x * s > sigma * sigma) {
            return convolve_single_analyticalp(sigma, s, x);
        } else {
            return convolve_single_analyticalm(sigma, s, x);
        }
    }

    private static double convolve_flattop(double sigma, double rleft, double rright, double x) {
        double denom;
        double cm1, cm2;

        // A unit-height box from rleft to rright convolved with the Gaussian is half the
        // difference of two error functions at the box edges.
        denom = Math.sqrt(2.) * sigma;
        cm1 = erf((rright-x) / denom);
        cm2 = erf((rleft-x) / denom);
        return (cm1 - cm2) / 2.;
    }

    // convolve_combined_analytical - remember only compute for zero or positive x
    private static double convolve_combined_analytical(double stdevscaled, double sleft, double sright, double x){
        double c1, c2;

        // c1 is the right tail starting at ratio 1 and c2 is the left tail mirrored about 1.
        // Together they are the smoothed cusp without its 1/H factor.
        c1 = convolve_single_analytical(stdevscaled, sright, x-1.);
        c2 = convolve_single_analytical(stdevscaled ,sleft, 1.-x);
        return c1+c2;
    }

    // convolve_combined_analytical - remember only compute for zero or positive x
    private static double convolve_combined_analytical(double stdevscaled, double rleft, double rright, double sleft, double sright, double x){
        double c1, c2, c3;

        // Here the tails start at the plateau edges instead of at 1.
        c1 = convolve_single_analytical(stdevscaled, sright, x-rright);
        c2 = convolve_single_analytical(stdevscaled, sleft, rleft - x);
        // Adds the smoothed plateau between the two smoothed tails.
        c3 = convolve_flattop(stdevscaled, rleft, rright, x);
        return c1+c2+c3;
    }

    // erf1 - polynomial approximation of the error function
    private static double erf1(double z) {
        double t, ans, res;
        // The term t·exp(−z² + res) approximates erfc(|z|), with t = 2/(2+|z|) and res a fixed
        // polynomial in t.
        t = 2.0 / (2.0 + Math.abs(z));

        res = -1.26551223 +
                t * (1.00002368 +
                        t * (0.37409196 +
                                t * (0.09678418 +
                                        t * (-0.18628806 +
                                                t * (0.27886807 +
                                                        t * (-1.13520398 +
                                                                t * (1.48851587 +
                                                                        t * (-0.82215223 +
                                                                                t * 0.17087277))))))));
        // erf of |z| is one minus that erfc term.
        ans = 1.0 - t * Math.exp(-z*z + res);
        // Uses the odd symmetry erf(−z) = −erf(z).
        if (z < 0.) ans = -ans;
        return ans;
    }

    static double erf3(double z) {
        double a, b, c, ans;
        // Closed form sqrt(1 − exp(−z²(4/π + a z²)/(1 + a z²))), made odd by the sign flip below.
        // At z = 1 it gives about 0.8429.
        a = 0.1400122886866665;
        b = (4. / Math.PI + a * z * z) / (a * z * z + 1.);
        c = Math.exp(-b * z * z);
        ans = Math.sqrt(1. - c);
        if (z < 0) ans = -ans;
        return ans;
    }

    /**
     * Every erf call in this class, from convolve_flattop and probGaussian, goes through erf3.
     */
    static double erf(double z) {
        return erf3(z);
    }

    private static double erfc1(double z) {
        // erfc computed from the polynomial erf, used below z = 3.
        return 1. - erf1(z);
    }

    private static double erfc4(double z) {
        double A = 1.98, B = 1.135, res, ans;
        // z = 0 returns 1 directly, since the formula below divides by |z|.
        if (z == 0.) return 1.;
        // Asymptotic form exp(−z²)(1 − exp(−A|z|))/(√π B|z|). At z = 3 it gives about 2.04e-5.
        res = (1. - Math.exp(-A * Math.abs(z))) / (Math.sqrt(Math.PI) * B * Math.abs(z));
        ans = Math.exp(-z * z) * res;
        // Negative arguments use erfc(−z) = 2 − erfc(z).
        if (z < 0.) ans = 2. - ans;
        return ans;
    }

    // erfc - complementary error function
    private static double erfc(double z) {
        // Switches from the polynomial form to the asymptotic form at z = 3.
        if (z < 3.) {
            return erfc1(z);
        } else {
            return erfc4(z);
        }
    }

    // erfcx1 - scaled complementary error function exp(z*z) erfc(z)
    private static double erfcx1(double z) {
        double a, qd, res, s, e;

        a = Math.abs(z);
        // qd maps |z| from [0, ∞) onto [−1, 1) for the polynomial in getRes.
        qd = (a - 2.) / (2. + a);
        res = getRes(qd, a);
        // At or above this magnitude the result is forced to zero.
        if (a >= 3.40282347E38) res = 0.;
        // For negative z, uses erfcx(−a) = 2·exp(a²) − erfcx(a). If exp(a²) exceeds the same
        // bound, the result is just that exponential.
        if (z < 0.) {
            s = z * z;
            e = Math.exp(s);
            res = e - res + e;
            if (e > 3.40282347E38) res = e;
        }
        return res;
    }

    private static double getRes(double qd, double a) {
        double p, rr;
        // Horner evaluation of a fixed polynomial in qd. It is scaled by 1/(2a+1) and added to
        // that factor to give the scaled erfc for a ≥ 0.
        p = ((((((((((5.92470169e-05 * qd + 0.000161224554) * qd - 0.000346481771) * qd - 0.00139681227) * qd
                + 0.0012058838) * qd + 0.00869014394) * qd - 0.00801387429) * qd - 0.0542122945) * qd + 0.164048523)
                * qd - 0.166031078) * qd - 0.0927637145) * qd + 0.276978403;
        rr = 1. / (2. * a + 1.);
        return p * rr + rr;
    }

    private static void makeRateVector(double[] rate, Responder responder, double dis, double stdev, double weight,
                                       int frequency, String BSSID) {

        double pmin, p, pmax, rho, total;
        int rk;

        // The parameter set is chosen per result: two-sided, or one-sided by the responder's band.
        // The HP model uses no set but still reads stdevmin and stdevmax from the last one.
        if (bHPObsModel) {
            if (MainActivity.bTraceFlag) {
                Log.v("makeRateVector", "Using HP observation model " + BSSID + " " + dis + " " + stdev);
            }
        } else if (bFlatTopFlag || bCuspTopFlag) {
            if (MainActivity.bTwoSidedFlag) {
                selectTwoSidedRTT();
            } else {
                selectOneSidedRTT(frequency);
            }
        } else {
            Log.e("makeRateVector", "ERROR: no observation model specified?");
        }
        // A zero nmax means setupBayesian has not run.
        if (Bayesian.nmax <= 0) {
            Log.e("makeRateVector", "ERROR: no floor plan?");
            return;
        }
        // Spreading a mass of squirrelOffset evenly over the whole range table gives this density.
        // With 0.05, 0.1 m bins and 201 bins it is about 0.0025 per bin.
        pmin = squirrelOffset/(drange * Bayesian.nmax);
        if (bShowRateVectorFlag) {
            Log.e("makeRateVector", "nmax " + Bayesian.nmax + " drange " + drange +
                    " squirrelOffset " + squirrelOffset);
        }

        // With the max or average flag the floor is added after the loop, scaled to the computed
        // likelihood, instead of here.
        if (Bayesian.bUseMaxProbFlag || bUseAveProbFlag)  pmin = 0.;
        if (bShowRateVectorFlag) {
            Log.v("makeRateVector", responder.getBSSID() + " dis " +
                    mThreeFormat.format(dis) + " stdev " + mThreeFormat.format(stdev) + " weight " + weight);
        }

        // Hard-coded max and min for stdev
        if (stdev < stdevmin) {
            // Clamps into the working range. For example, 3 m becomes 2.5 under the two-sided set.
            stdev = stdevmin;
        } else if (stdev > stdevmax) {
            stdev = stdevmax;
        }

        // Weight adjusts stdev
        if (weight != 1.) stdev /= weight;

        // Before this, stdev was divided by any weight other than one, so weight 2 halves it and
        // weight 0.1 multiplies it by ten. A Gaussian-only configuration also enters this loop.
        if (bFlatTopFlag || bCuspTopFlag || bHPObsModel || bGaussianObsModel) {
            if (bShowRateVectorFlag)
                Log.w("makeRateVector", responder.getBSSID() + " dis " + mThreeFormat.format(dis) + " stdev " +
                        mThreeFormat.format(stdev) + " weight " + weight);
            total = 0.;
            pmax = 0.;
            // Starts at bin 1 because rho = 0 would divide by zero in probConditional. Bin 0 is
            // set to zero afterwards.
            for (rk = 1; rk < Bayesian.nmax; rk++) {
                rho = rk * drange;
                p = probConditional(dis, rho, stdev);
                // Each bin holds the floor plus the likelihood of the measured distance given a
                // true range at that bin.
                rate[rk] = pmin + p;
                if (p > pmax) pmax = p;
                if (bShowRateVectorFlag) {
                    if (p > 0.001) {
                        Log.w("makeRateVector", "rk " + rk + " rho " + rho + " dis " + dis +
                                " stdev " + stdev + " p " + p);
                    }
                }
                // total and pmax track the likelihood without the floor; the max and average
                // options below use them.
                total += p;
            }
            if (bShowRateVectorFlag) {
                Log.e("makeRateVector", "pmin " + pmin + " pmax " + pmax + " total " + total +
                        " average " + total / Bayesian.nmax + " integral " + drange * total);
            }
            if (bShowRateVectorFlag) {
                Log.e("makeRateVector", "dis " + mThreeFormat.format(dis) +
                        " stdev " + mThreeFormat.format(stdev) + " total " + total + " integral " + total * drange);
            }
        } else {
            Log.e("makeRateVector", "ERROR: no observation model?");
            return;
        }
        // zero range bin
        rate[0] = 0.;
        // Here the floor is added to every bin, bin 0 included. With squirrelOffset 0.05 and a
        // peak of 3.5, each bin gains 0.175.
        if (Bayesian.bUseMaxProbFlag || bUseAveProbFlag) {
            if (Bayesian.bUseMaxProbFlag)
                pmin = squirrelOffset * pmax;
            if (bUseAveProbFlag)
                pmin = squirrelOffset * total / Bayesian.nmax;
            for (rk = 0; rk < Bayesian.nmax; rk++) {
                rate[rk] += pmin;
            }
        }
        // Multiplies by (rk + nmax)/nmax, rising from 1 at bin 0 to nearly 2 at the last bin; with
        // nmax 200, bin 100 is scaled by 1.5.
        if (bUpSlopeFlag) {
            for (rk = 0; rk < Bayesian.nmax; rk++) {
                rate[rk] *= (rk + Bayesian.nmax) / (double) Bayesian.nmax;
            }
        }
        // Multiplies by (2·nmax − rk)/nmax, falling from 2 at bin 0 to just above 1 at the end.
        if (bDownSlopeFlag) {
            for (rk = 0; rk < Bayesian.nmax; rk++) {
                rate[rk] *= (2.*Bayesian.nmax - rk) / Bayesian.nmax;
            }
        }
    }

    // forwardMap - inverse of inverseMap
    //
    public static void forwardMap(double[] coordout, double[] coordin) {
        // In geographical mode the origin is subtracted from coordin itself, so the caller's input
        // array is changed before the transform.
        if (FloorPlan.outGeographical) {
            // This is the reverse order of inverseMap, which transforms first and then adds the
            // origin.
            coordin[0] -= FloorPlan.origin[0];
            coordin[1] -= FloorPlan.origin[1];
            FloorPlan.transform(coordout, coordin);
        } else if (FloorPlan.nMetric) {
            coordout[0] = coordin[0];
            coordout[1] = coordin[1];
        } else {
            // Non-metric floor plans are in inches.
            coordout[0] = coordin[0] * FloorPlan.MetersPerInch;  // inches to meters
            coordout[1] = coordin[1] * FloorPlan.MetersPerInch;
        }
        // Height passes through unchanged in every mode.
        coordout[2] = coordin[2];
    }

    // inverseMap - convert cartesian/triangulation coordinates to localized geographical
    //
    public static void inverseMap(double[] coordout, double[] coordin) {
        // Turns grid coordinates into output units: the geographical transform plus origin, metric
        // unchanged, or inches otherwise.
        if (FloorPlan.outGeographical) {
            FloorPlan.inversetransform(coordout, coordin);
            coordout[0] += FloorPlan.origin[0];
            coordout[1] += FloorPlan.origin[1];
        } else if (FloorPlan.nMetric) {
            coordout[0] = coordin[0];
            coordout[1] = coordin[1];
        } else {
            // Only x and y are converted; z is always copied as is.
            coordout[0] = coordin[0] / FloorPlan.MetersPerInch;  // meters to inches
            coordout[1] = coordin[1] / FloorPlan.MetersPerInch;
        }
        coordout[2] = coordin[2];
    }

    // maxLikePosition - maximum posterior position
    //
    private static double[] maxLikePosition() {
        // Dispatches on dimension to the array in use.
        if (FloorPlan.nDim > 2) {  // 3-D
            return maxLikePosition(prob3);
        } else {
            return maxLikePosition(prob2);
        }
    }

    // maxLikePosition - maximum posterior position (3-D)
    //
    private static double[] maxLikePosition(double[][][] prob) {
        int k1, k2, k3;
        int k1max, k2max, k3max;
        int count;
        double likemax;

        // Finds the largest interior value and averages the indices of every cell that ties with
        // it. Cells (10,20,3) and (12,20,3) tied give (11,20,3).
        likemax = 0.;
        k1max = 0;
        k2max = 0;
        k3max = 0;
        count = 0;
        for (k1 = 1; k1 < nx - 1; k1++) {
            for (k2 = 1; k2 < ny - 1; k2++) {
                for (k3 = 1; k3 < nz - 1; k3++) {
                    // A strictly larger value restarts the average with count 1, so only the cells
                    // tied at the final maximum contribute.
                    if (prob[k1][k2][k3] > likemax) {
                        likemax = prob[k1][k2][k3];
                        k1max = k1;
                        k2max = k2;
                        k3max = k3;
                        count = 1;
                    } else if (prob[k1][k2][k3] == likemax) {
                        k1max += k1;
                        k2max += k2;
                        k3max += k3;
                        count++;
                    }
                }
            }
        }
        // A single winner maps through the integer overload; ties map through the fractional one.
        if (count == 1) {
            return gridCoords(k1max, k2max, k3max);
        } else {
            // On an all-zero grid every interior cell ties at zero, so the result is the centre of
            // the interior.
            return gridCoords((double) k1max / count, (double) k2max / count, (double) k3max / count);
        }
    }

    // maxLikePosition - maximum posterior position (2-D)
    //
    private static double[] maxLikePosition(double[][] prob) {
        int k1, k2;
        int k1max, k2max;
        int count;
        double likemax;

        // Same tie-averaging as 3-D, over x and y only.
        likemax = 0.;
        k1max = 0;
        k2max = 0;
        count = 0;
        for (k1 = 1; k1 < nx - 1; k1++) {
            for (k2 = 1; k2 < ny - 1; k2++) {
                if (prob[k1][k2] > likemax) {
                    likemax = prob[k1][k2];
                    k1max = k1;
                    k2max = k2;
                    count = 1;
                } else if (prob[k1][k2] == likemax) {
                    k1max += k1;
                    k2max += k2;
                    count++;
                }
            }
        }
        // gridCoords adds the floor height when bExtendToThreeFlag is set.
        if (count == 1) {
            return gridCoords(k1max, k2max);
        } else {
            return gridCoords((double) k1max / count, (double) k2max / count);
        }
    }

    // expValuePosition
    //
    private static double[] expValuePosition() {
        if (FloorPlan.nDim > 2) {  // 3-D
            return expValuePosition(prob3);
        } else {
            return expValuePosition(prob2);
        }
    }

    // expValuePosition (3-D)
    //
    private static double[] expValuePosition(double[][][] prob) {
        int k1,k2, k3;
        double g, g2;
        double xave, yave, zave;
        double xsum, xsumsq, ysum, ysumsq, zsum, wsum;

        // Computes the probability-weighted mean index over cells above pthreshold, together with
        // x and y second moments for the spread.
        wsum = 0.;
        xsum = 0.;
        xsumsq = 0.;
        ysum = 0.;
        ysumsq = 0.;
        zsum = 0.;

        for (k1 = 1; k1 < nx-1; k1++) {
            for (k2 = 1; k2 < ny - 1; k2++) {
                for (k3 = 1; k3 < nz - 1; k3++) {
                    g = prob[k1][k2][k3];
                    // Dropping small cells makes wsum smaller than the full total when much
                    // probability is spread thinly.
                    if (g > pthreshold) {
                        xsum += k1 * g;
                        ysum += k2 * g;
                        zsum += k3 * g;
                        wsum += g;
                        xsumsq += k1 * k1 * g;
                        ysumsq += k2 * k2 * g;
                    }
                }
            }
        }
        // After normalization wsum should be near one; a gap above 1% is only logged.
        if (Math.abs(wsum-1.) > 0.01) {
            Log.e("expValuePosition", "WARNING: wsum " + wsum + " (difference " +
                    Math.abs(wsum-1.) + ")");
        }
        // With no weight the result is the origin sentinel, and the spread is reported as zero.
        if (wsum == 0.) {
            Log.e("expValuePosition", "ERROR: zero total probability (3-D) " + nx + " x " + ny + " x " + nz);
            comstdev = 0.;
            return gridCoords(0, 0, 0);
        }
        xave = xsum / wsum;
        yave = ysum / wsum;
        zave = zsum / wsum;
        // g2 is var(x) + var(y) in squared index units; the vertical spread is not included.
        g2 = ((xsumsq + ysumsq)/wsum - (xave*xave + yave*yave));
        if (g2 > 0.)
        {
            // Scaling by dx·dy converts to metres when the cells are square. A variance of 25 + 25
            // with 0.2 m cells gives sqrt(0.04·50) ≈ 1.41 m.
            comstdev = Math.sqrt(dx*g2*dy);
        }
        else
        {
            comstdev = 0.;
        }
        return gridCoords(xave, yave, zave);
    }

    // expValuePosition (2-D)
    //
    private static double[] expValuePosition(double[][] prob) {
        int k1, k2;
        double g, g2;
        double xave, yave;
        double xsum, xsumsq, ysum, ysumsq, wsum;

        // Same weighted mean and spread as 3-D without the z sum.
        wsum = 0.;
        xsum = 0.;
        xsumsq = 0.;
        ysum = 0.;
        ysumsq = 0.;

        for (k1 = 1; k1 < nx - 1; k1++) {
            for (k2 = 1; k2 < ny - 1; k2++) {
                g = prob[k1][k2];
                if (g > pthreshold) {
                    xsum += k1 * g;
                    ysum += k2 * g;
                    wsum += g;
                    xsumsq += k1 * k1 * g;
                    ysumsq = k2 * k2 * g + ysumsq;
                }
            }
        }
        if (Math.abs(wsum-1.) > 0.01) {
            Log.e("expValuePosition", "WARNING: wsum " + wsum + " (difference " +
                    Math.abs(wsum-1.) + ")");
        }
        if (wsum == 0.) {
            Log.e("expValuePosition", "ERROR: zero total probability (2-D) " + nx + " x" + ny);
            comstdev = 0.;
            return gridCoords(0, 0);
        }
        xave = xsum / wsum;
        yave = ysum / wsum;
        // Same spread formula as 3-D; a non-positive g2 from rounding reports zero.
        g2 = ((xsumsq + ysumsq)/wsum - (xave*xave + yave*yave));
        if (g2 > 0.)
        {
            comstdev = Math.sqrt(dx*g2*dy);
        }
        else
        {
            comstdev = 0.;
        }

        return gridCoords(xave, yave);
    }

    // distancesq
    //
    public static double distancesq(double[] va, double[] vb) {
        double sumsq;
        int k, n;
        // A null argument yields 0, and only the first 99 such calls are logged.
        if (va == null || vb == null) {
           if (++derrorcount < 100) Log.e("distancesq", "ERROR: " + (va==null ? "va null " : " ") +
                    (vb==null ? "vb null" : " "));
           return 0.;
        }
        // Vectors of different lengths use only the shared leading coordinates. A 2-D position
        // against a 3-D one ignores the height difference.
        n = Math.min(va.length, vb.length);

        if (va.length != vb.length) {
            Log.e("distancesq", "incommensurate vectors " + va.length + " " + vb.length);
        }
        sumsq = 0;
        for (k = 0; k < n; k++) {
            sumsq += (va[k] - vb[k]) * (va[k] - vb[k]);
        }
        return sumsq;
    }

    // distance
    public static double distance(double[] va, double[] vb) {
        // The Euclidean distance, inheriting distancesq's handling of null arguments and unequal
        // lengths.
        return Math.sqrt(distancesq(va, vb));
    }

}
