/*
 * Draws the tracking screen. FloorView.onDraw paints a cached floor-plan bitmap, then a status row
 * (clock, WiFi-scan circle, verified count, ranging wait), a center-of-mass label, a heading
 * arrow, responder markers with ranging details and allowed-distance rings, and finally the
 * Bayesian heatmap and estimated position. Every routine converts map coordinates to pixels
 * through the shared static offw, offh, scl and offsetperfloor, which computeTransform sets once
 * from the floor-plan bounding box, guarded by bTransformValid. setupPaints, setupHeatmapPaints
 * and setupAnnulusPaints must run before any drawing, because the Paint fields and arrays start
 * out null. Shared ranging and probability data is read while holding FTMRTT_Service.monitor2.
 */
package com.gardarel.ftmrtt;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.icu.text.DecimalFormat;
import android.net.MacAddress;
import android.net.wifi.rtt.RangingResult;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Drawing state lives in static fields shared by FloorView and the static helpers. FloorView is a
 * non-static inner class, so creating it needs an enclosing ShowGrid instance.
 */
public class ShowGrid {

    // Methods to display the floor plans and heatmaps

    public class FloorView extends View {

        public FloorView(Context context) {
            super(context);
        }

        /**
         * The two-argument constructor is the form Android uses when it inflates the view from a
         * layout with attributes.
         */
        public FloorView(Context context, AttributeSet attr) {
            super(context, attr);
        }

        @Override
        protected void onSizeChanged(int w, int h, int oldw, int oldh) {
            Log.e("onSizeChanged",  "FloorView - height "+h+" width "+w+" old height "+oldh+" old width "+oldw);
            // Only the first size change after bInitializeFloorViewFlag is raised copies the size
            // into MainActivity and calls setupCanvasRelated. Clearing the flag keeps later size
            // changes from repeating that setup, while computeTileSize below still runs on every
            // change.
            if (MainActivity.bInitializeFloorViewFlag) {
                MainActivity.canvasWidth = w;
                MainActivity.canvasHeight = h;
                if (MainActivity.DBG) Log.w("onSizeChanged", "FloorView - initialized - canvasHeight "+MainActivity.canvasHeight+
                        " canvasWidth "+MainActivity.canvasWidth);
                MainActivity.setupCanvasRelated(MainActivity.canvasHeight, MainActivity.canvasWidth);
                MainActivity.bInitializeFloorViewFlag = false;
            }
            computeTileSize();
        }

        // Maximum scan time for a WiFi scan
        // The scan indicator circle turns red if the scan takes longer
        static int maxScanTime = 3500;  // msec

        // Keep track of onDraw entrance time
        private static long onDrawEntranceTime = 0;

        /**
         * Layers are drawn bottom to top in call order: bitmap, marker, status row, center of
         * mass, north arrow, responders, then heatmap and position. Later layers paint over
         * earlier ones, so reordering the calls changes what stays visible.
         */
        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            if (onDrawEntranceTime ==0) Log.e("onDraw", "First call to onDraw");
            // The entrance time starts at 0, which is how the first call is recognised. It is
            // later subtracted from onDrawExitTime to log how long the draw took.
            onDrawEntranceTime = SystemClock.elapsedRealtime();
            // With no bitmap and no floor plans, the method returns after the toast, so none of
            // the overlays are drawn either. Because the toast is posted on every redraw, it
            // repeats for as long as that state lasts.
            if (MainActivity.floorplanBitmap == null && FloorPlan.nFloorPlans <= 0) {
                String sError = "ERROR: no floor plans to draw ("+FloorPlan.nFloorPlans+")";
                Log.e("onDraw", sError);
                MainActivity.postToast(sError, Toast.LENGTH_LONG);
                return;
            }

            // Transformation not yet carried out? Draw the floor plan bitmap if necessary
            if (!bTransformValid && MainActivity.floorplanBitmap == null) {
                // The bitmap is built lazily at the size of the view canvas. Building it also runs
                // computeTransform, so every map-to-canvas call after this point uses a valid
                // scale.
                Log.e("onDraw", "ERROR: calling drawFloorPlanBitmap C");
                MainActivity.floorplanBitmap = drawFloorPlanBitmap(canvas, FloorPlan.floorPlans);
            }
            // Only draw the floor plan bitmap if defined
            if (MainActivity.floorplanBitmap != null)
                canvas.drawBitmap(MainActivity.floorplanBitmap, 0.0f, 0, null);

            // User defined special marker
            if (specialmark != null) {
                // The special marker is stored as map [x, y, z], with z choosing the floor band
                // through whichFloor. It is drawn as a single rectangle the size of a heatmap
                // tile, using the xrad/yrad extents, in failedPaint.
                double x = specialmark[0];
                double y = specialmark[1];
                double zue = specialmark[2];
                int iLevel = FloorPlan.whichFloor(zue);
                float cx0 = xMapToCanvas(x);
                float cy0 = yMapToCanvas(y, iLevel);
                canvas.drawRect(cx0-xrad1, cy0-yrad1, cx0+xrad2, cy0+yrad2, failedPaint);
            }

            // Time when drawing this view
            int boxWidth = 0;
            int boxHeight = 0;
            float cxtime=0;
            float cytime=0;
            // The clock text's bounds are measured so that the scan circle and counts can be
            // placed to its right. When timeoffset is null, cxtime and cytime stay at 0 and
            // boxHeight stays 0, so the row starts at the canvas origin and the circle gets radius
            // 0.
            if (ShowGrid.timeoffset != null) {
                long mTime = System.currentTimeMillis();
                String sTime = MainActivity.formattimeshort.format(mTime);
                double x = timeoffset[0];
                double y = timeoffset[1];
                double zue = timeoffset[2];
                int iLevel = FloorPlan.whichFloor(zue);
                cxtime = xMapToCanvas(x);
                cytime = yMapToCanvas(y, iLevel);
                canvas.drawText(sTime, cxtime, cytime, smallTextPaint);
                smallTextPaint.getTextBounds(sTime, 0, sTime.length(), textBounds);
                boxWidth = textBounds.width();
                boxHeight = textBounds.height();
        }

            // WiFi scan indicator circle to the right of the time

            drawCount += 1;
            // mScanStarted is the elapsed-realtime stamp of the current scan, so this difference
            // is that scan's age. drawCount counts redraws since bWifiScanBusy last changed; it is
            // logged and reset on each change.
            long mCurrentTime =  SystemClock.elapsedRealtime();
            long mIntervalMsec = mCurrentTime - MainActivity.mScanStarted;
            if (MainActivity.bWifiScanBusy != bWifiScanBusyOld) {
                Log.e("onDraw", "bWifiScanBusy " + MainActivity.bWifiScanBusy + " " +
                        mIntervalMsec + " msec drawcount " + drawCount+ " (onDraw)");
                bWifiScanBusyOld = MainActivity.bWifiScanBusy;
                drawCount = 0;
            }
            // The circle's center sits one text-height past the end of the clock text and half a
            // text-height above its baseline. For example, with boxHeight 30 it lands at (cxtime +
            // boxWidth + 30, cytime − 15) with radius 15.
            float cx0 = (float) (boxWidth+cxtime+(boxHeight/2.0)*2);
            float cy0 = (float) (cytime-boxHeight/2.0);

            // whiteTextPaint serves only as a marker meaning "draw no circle". While a scan is
            // busy the circle is green, until the scan is older than maxScanTime. A scan started
            // 4000 ms ago exceeds 3500, so the circle turns red with lateScanPaint.
            Paint showPaint = whiteTextPaint;
            if (MainActivity.bWifiScanBusy) {
                if (mIntervalMsec < maxScanTime) {
                    showPaint = scanPaint;
                }
                else {
                    showPaint = lateScanPaint;
                    if (MainActivity.DBG) Log.e("onDraw", "WiFi scan circle painted red "+mIntervalMsec+" msec");
                }
            }

            if (showPaint != whiteTextPaint) {
                canvas.drawCircle(cx0, cy0, (float) (boxHeight / 2.0), showPaint);
            }
            if (FTMRTT_Service.waitRangingTime > 600)
                Log.e("onDraw","waitRangingTime "+FTMRTT_Service.waitRangingTime+
                    " bWifiScanBusy "+MainActivity.bWifiScanBusy+" mIntervalMsec "+mIntervalMsec);

            // Count of verified responders
            cx0 += (float)(boxHeight/2.0)*2*1;
            // Before this point cx0 was moved on by a full text-height past the circle center.
            // That leaves a gap of one radius after the circle's right edge before the count text
            // starts.
            int listWidth = 0;
            String sList = "";
            // mVerified[0] and [1] add up to the total, and [2] is the verified count, shown as
            // "verified/total". For example, {5, 2, 4} shows "4/7". When both of the first two are
            // zero or less, nothing is drawn and listWidth stays 0.
            if (MainActivity.mVerified[0] <=0 && MainActivity.mVerified[1] <=0) {
                Log.e("onDraw", "good "+MainActivity.mVerified[0]+" bad "+MainActivity.mVerified[1]+" verified "+
                        MainActivity.mVerified[2]+" (onDraw)");
            }
            else {
            sList = MainActivity.mVerified[2]+"/"+(MainActivity.mVerified[0]+MainActivity.mVerified[1]);
            Log.e("onDraw", sList);
            canvas.drawText(sList, cx0, cytime, smallTextPaint);
            smallTextPaint.getTextBounds(sList, 0, sList.length(), textBounds);
            listWidth = textBounds.width();
            }
            // Waiting time for ranging, right-aligned to the width of "  1000 ms"
            if (FTMRTT_Service.waitRangingTime != 0) {
                // This right-aligns the wait time. cx0 moves past the count, then forward by the
                // width of "  1000 ms" and back by the width of the actual string. Values of up to
                // four digits therefore end at the same x, and a narrower "  250 ms" starts
                // further right.
                cx0 += listWidth;

                sList = "  1000 ms";
                smallTextPaint.getTextBounds(sList, 0, sList.length(), textBounds);
                cx0 += textBounds.width();

                sList = "  " + FTMRTT_Service.waitRangingTime + " ms";
                smallTextPaint.getTextBounds(sList, 0, sList.length(), textBounds);
                cx0 -= textBounds.width();

                canvas.drawText(sList, cx0, cytime, smallTextPaint);
            }

            // Report location of center of mass
            if (comoffset != null) {
                String sCom;
                // In 3-D mode three components are shown, otherwise two. bLogGeographical picks
                // the geographic EVpos over the Cartesian EVCTpos, and the label is placed at the
                // map point comoffset, on the floor band given by its z.
                if (FloorPlan.nDim == 3) {
                    if (Bayesian.bLogGeographical) {
                        sCom = "[" + Bayesian.mOneFormat.format(Bayesian.EVpos[0]) + ", "
                                + Bayesian.mOneFormat.format(Bayesian.EVpos[1]) + ", "
                                + Bayesian.mOneFormat.format(Bayesian.EVpos[2]) + "] st dev "
                                + Bayesian.mOneFormat.format(Bayesian.comstdev);
                    }
                    else {
                        sCom = "[" + Bayesian.mOneFormat.format(Bayesian.EVCTpos[0]) + ", "
                                + Bayesian.mOneFormat.format(Bayesian.EVCTpos[1]) + ", "
                                + Bayesian.mOneFormat.format(Bayesian.EVCTpos[2]) + "] st dev "
                                + Bayesian.mOneFormat.format(Bayesian.comstdev);
                    }
                }
                else
                    if (Bayesian.bLogGeographical) {
                    sCom = "[" + Bayesian.mOneFormat.format(Bayesian.EVpos[0]) + ", "
                            + Bayesian.mOneFormat.format(Bayesian.EVpos[1]) + "] st dev "
                            + Bayesian.mOneFormat.format(Bayesian.comstdev);
                    }
                else {
                    sCom = "[" + Bayesian.mOneFormat.format(Bayesian.EVCTpos[0]) + ", "
                            + Bayesian.mOneFormat.format(Bayesian.EVCTpos[1]) + "] st dev "
                            + Bayesian.mOneFormat.format(Bayesian.comstdev);
                }
                double x = comoffset[0];
                double y = comoffset[1];
                double zue = comoffset[2];
                int iLevel = FloorPlan.whichFloor(zue);
                float cxcom = xMapToCanvas(x);
                float cycom = yMapToCanvas(y, iLevel);
                canvas.drawText(sCom, cxcom, cycom, smallTextPaint);
            }

            // Show heading arrow - Azimuth is clockwise rotation angle (?) relative to north
            if (MainActivity.bKeepTrackOfHeading &&
                    MainActivity.bShowHeading && MainActivity.bShowNorth) {
                // In north mode the arrow is fixed at the view center and turned counterclockwise
                // by the compass heading plus declination, because showArrow treats positive
                // angles as clockwise. showPositionOnFloor draws the arrow at the position in the
                // other heading mode.
                float heading = (float) (MainActivity.azimuth + MainActivity.declination);
                showArrow(canvas, getWidth()/2.0f, getHeight()/2.0f, - heading);
            }

            // Responder positions require the fixed responders list
            if (!MainActivity.bUseFixedResponders) {
                // Responder markers and the heatmap both depend on the fixed responders list.
                // Without it the draw stops here after the toast, so the heatmap is not drawn
                // either.
                String sError = "ERROR: not using fixed responders?";
                Log.e("onDraw", sError);
                MainActivity.postToast(sError, Toast.LENGTH_LONG);
                return;
             }

            // showResponderState also draws the GPS overlay and the allowed-area rings. Afterwards
            // FTMRTT_Service.matchRespondersUsed is set to record that a draw has used
            // matchResponders.
            if (bShowRespondersFlag) {
                // The following method displays all responders
                // if bShowAllResponders
                showResponderState(canvas,
                        FTMRTT_Service.mRangingResults, FTMRTT_Service.matchResponders);

                FTMRTT_Service.matchRespondersUsed = true;
            }

            // Show probability map and position on floor plan
            if (MainActivity.bShowSynchronized)
                Log.e("onDraw", "Entering synchronized (monitor2)");
            // The probability arrays and MLCTpos are read while holding monitor2.
            // showResponderState takes the same monitor for the ranging results.
            synchronized (FTMRTT_Service.monitor2) {
                if (MainActivity.bBayesianFlag) {
                    if (FloorPlan.nDim == 3)
                        showHeatmap(canvas, Bayesian.prob3);
                    else
                        showHeatmap(canvas, Bayesian.prob2);
                }

                // Show tracking device position on floor plan(s)
                if (MainActivity.bKeepTrackOfHeading && MainActivity.bShowHeading)
                    showPositionOnFloor(canvas, Bayesian.MLCTpos);

            }
            if (MainActivity.bShowSynchronized)
                Log.e("onDraw", "Exiting synchronized (monitor2)");

            // onDrawExitTime is a static of ShowGrid, so it keeps the end time of the most recent
            // draw after this method returns.
            onDrawExitTime =  SystemClock.elapsedRealtime();
            if (MainActivity.DBG) Log.e("onDraw", "Exiting onDraw ("+(onDrawExitTime-onDrawEntranceTime)+" msec)");

        }

    }

    // Marker for a break in a floor plan polygon
    public static final int INVALID = -9999;

    // *************************************************************************
    // Methods to handle mapping to and from canvas coordinates

    // Transform from floor plan coordinates to canvas coordinates
    static double offw, offh;
    /**
     * offsetperfloor is the canvas height in pixels given to each floor band. yMapToCanvas
     * subtracts it once per level, so higher floors are drawn higher on the screen.
     */
    static double offsetperfloor;
    /**
     * scl is pixels per map unit. Both axes use it, so the floor plan keeps its aspect ratio.
     */
    static double scl;

    // Methods for mapping to and from floor coordinates

    public static float xMapToCanvas(final double x) {
        // Linear map with no rotation. For example, offw 40, scl 20 and x 3 give 40 + 60 = 100 px.
        float xi = (float) (offw + scl * x);
        return xi;
    }

    public static float yMapToCanvas(final double y, final int iLevel) {
        // Canvas y grows downward while map y grows upward, hence the subtraction, and each level
        // moves up by one band. For example, offh 1000, scl 20, y 5, level 1 and offsetperfloor
        // 400 give 1000 − 100 − 400 = 500 px.
        float eta = (float) (offh - scl * y - iLevel * offsetperfloor);
        return eta;
    };

    public static double xMapFromCanvas(final float xi) {
        // Exact inverse of xMapToCanvas, apart from float rounding. It divides by scl, so it needs
        // computeTransform to have set a nonzero scale.
        double x = (xi - offw) / scl;
        return x;
    }

    public static double yMapFromCanvas(final float eta, final int iLevel) {
        // Inverse of yMapToCanvas for a known level. With the example above, (1000 − 500 − 400) /
        // 20 gives back y = 5.
        double y = (offh - eta - iLevel * offsetperfloor) / scl;
        return y;
    }

    // Avoid division by zero
    public static int floorMapFromCanvas(final float eta) {
        // The (int) cast truncates toward zero. With offh 1000 and offsetperfloor 400, eta 500
        // gives 1.25, so floor 1. A point slightly below offh gives a small negative fraction,
        // which also becomes floor 0.
        if (offsetperfloor == 0)
            return 0;
        return (int)((offh - eta) / offsetperfloor);
    }

    public static double yMapFromCanvas(final float eta) {
        // Recovers map y from a pixel alone, by first deriving the floor band it falls in.
        int jFloor = floorMapFromCanvas(eta);
        return yMapFromCanvas(eta, jFloor);
    }

    // *************************************************************************
    // SetupPaintCanvas related (depends on Main.canvasWidth/Height set)

    public static boolean bShowBorderFlag = true;           // option to show heatmap border

    // ***************************************************************************************
    // Option to leave gaps between heatmap tiles

    public static boolean bShowTileGaps = false;
    /**
     * When cleared, onDraw skips showResponderState completely, including the GPS overlay and the
     * allowed-area rings.
     */
    public static boolean bShowRespondersFlag = true;       // Show responders on floor plan
    public static boolean bShowAllResponders = true;        // Show ALL APs in fixed list

    /**
     * Map point [x, y, z] where the clock is drawn. The scan circle, counts and wait time are laid
     * out to its right, and null hides the clock.
     */
    public static double[] timeoffset = null;
    public static double[] comoffset = null;                // center of mass of probability
    public static double[] specialmark = null;              // extra marker

    /**
     * In showResponderState the BSSID line takes precedence; the altitude line is shown only when
     * bShowBSSID is false.
     */
    public static boolean bShowBSSID = true;
    public static boolean bShowAltitude = false;

    /**
     * Set once the transform has been computed. computeTransform returns immediately while it is
     * true, so this must be cleared before the scale can be recomputed for a new canvas size.
     */
    static boolean bTransformValid = false;

    // Note use of period as decimal separator
    static DecimalFormat mThreeFormat = new DecimalFormat("##0.000");
    static DecimalFormat mTwoFormat = new DecimalFormat("##0.00");
    /**
     * Scratch buffers shared by every caller. remap returns coordout itself, so each result must
     * be used before the next remap call overwrites it.
     */
    static Rect textBounds = new Rect();
    static float[] coordout = new float[2];
    static double[] transout = new double[2];
    static double[] coords = new double[2];
    static double[] coordcar = new double[3];
    static double[] coordgeo = new double[3];

    /**
     * Heatmap tile extents in pixels around a grid point: xrad1 and yrad1 reach left and up, xrad2
     * and yrad2 reach right and down. computeTileSize sets them.
     */
    public static int xrad1, yrad1;
    public static int xrad2, yrad2;

    // *************************************************************************
    // OPTION Show labels for failed ranging results

    static boolean bShowFailedFlag = false;

    // ****************************************************
    // OPTION for fake GPS coordinates in case no GPS received

    static boolean bFakeCoordinates = false;

    // ****************************************************
    // Time and timing ...

    static long onDrawExitTime = 0;

    // *************************************************************************
    // Display options

    public static final boolean bAvoidInitialState = false;
    public static final boolean bShowCorrectionFlag = false;
    public static final boolean bShowInnerOuterLines = false;
    public static final boolean bShowSpecialMark = true;
    public static final boolean bShowWifiActive = true;
    public static final boolean bThreeDigits = false;

    // *************************************************************************
    // Quantum jump correction flag; standard deviation shown as 2 when set
    public static boolean bQuantumJumpCorrected = false;

    // *************************************************************************
    // OPTIONS bShowComFlag - show center of mass
    // OPTIONS bShowTimeFlag - show time

    public static final boolean bShowTimeFlag = true;
    public static final boolean bShowComFlag = true;
    public static boolean bDetectBias = true;
    public static boolean bCorrectBias = false;
    /**
     * correctDistance adds this to the corrected distance only when the caller passes a true bias
     * flag.
     */
    public static double commonBias = 0;

    // *************************************************************************
    // Draw paints

    static int textSize = 80;
    static int smallTextSize = 40;
    static int tinyTextSize = 32;

    public static Paint zeroPaint;
    public static Paint responderPaint, failedPaint, behindPaint;
    public static Paint wallPaint, borderPaint, graphPaint, herePaint, targetPaint;
    public static Paint linePaint, accPaint, gpsPaint;
    public static Paint textPaint, smallTextPaint, whiteTextPaint;
    public static Paint scanPaint, scannedPaint, lateScanPaint;
    public static Paint idlePaint, verifiedPaint;
    public static Paint headingPaint, movementPaint;

    // Array of paints for heatmap
    static Paint[] heatmapPaints = null;
    static Paint[] annulusPaints = null;
    static int nHeatThreshold = 8;

    // *************************************************************************
    // OPTION Use nonlinear response transfer function?

    static boolean bNonlinearResponse = false;
    /**
     * showHeatmap sets this on every call to whether the probability map is uniform to within 1%.
     */
    static boolean bInitialState = true;            // set in showHeatmap
    static boolean bWifiScanBusyOld = false;
    static int drawCount = 0;                        // DEBUG WiFi scanning

    // *************************************************************************

    static void setupPaints() {
        gpsPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        gpsPaint.setColor(Color.BLUE);
        gpsPaint.setStyle(Paint.Style.FILL);

        accPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        accPaint.setColor(0x806060f0);
        accPaint.setStyle(Paint.Style.FILL);

        responderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        responderPaint.setColor(Color.GREEN);
        responderPaint.setStyle(Paint.Style.FILL);

        failedPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        failedPaint.setColor(Color.MAGENTA);
        failedPaint.setStyle(Paint.Style.FILL);

        zeroPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        zeroPaint.setColor(Color.RED);
        zeroPaint.setStyle(Paint.Style.FILL);

        behindPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        behindPaint.setColor(Color.CYAN);
        behindPaint.setStyle(Paint.Style.FILL);

        idlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        idlePaint.setColor(Color.DKGRAY);
        idlePaint.setStyle(Paint.Style.FILL);

        verifiedPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        verifiedPaint.setColor(0xffc0a000);
        verifiedPaint.setStyle(Paint.Style.FILL);

        graphPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        graphPaint.setColor(Color.BLACK);

        herePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        herePaint.setColor(Color.RED);
        herePaint.setStyle(Paint.Style.FILL);

        targetPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        targetPaint.setColor(Color.RED);
        targetPaint.setStyle(Paint.Style.STROKE);

        wallPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        wallPaint.setColor(Color.GRAY);
        wallPaint.setStyle(Paint.Style.FILL);

        linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        linePaint.setColor(Color.DKGRAY);
        linePaint.setStyle(Paint.Style.STROKE);

        borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        borderPaint.setColor(0x80bbbbee);

        textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        textPaint.setColor(Color.BLACK);
        textPaint.setStyle(Paint.Style.FILL);
        textPaint.setTextSize(textSize);

        smallTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        smallTextPaint.setColor(Color.BLACK);
        smallTextPaint.setStyle(Paint.Style.FILL);
        smallTextPaint.setTextSize(smallTextSize);

        whiteTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        whiteTextPaint.setColor(Color.WHITE);
        whiteTextPaint.setStyle(Paint.Style.FILL);
        whiteTextPaint.setTextSize(tinyTextSize);

        scanPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        scanPaint.setColor(0xc010ff10);
        scanPaint.setStyle(Paint.Style.FILL);

        // Red circle to indicate possible serious delay
        lateScanPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        lateScanPaint.setColor(0xc0ff1010);
        lateScanPaint.setStyle(Paint.Style.FILL);

        scannedPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        scannedPaint.setColor(0x8020ff20);
        scannedPaint.setStyle(Paint.Style.FILL);

        // Paint for person orientation arrow - translucent blue
        headingPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        headingPaint.setColor(0x800000ff);
        headingPaint.setStyle(Paint.Style.FILL);

        movementPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        movementPaint.setColor(0x80ff0000);
        movementPaint.setStyle(Paint.Style.FILL);
    }

    // *************************************************************************
    // Methods to correct the measured distance for offsets etc.

    public static double correctDistance(RangingResult rangingResult, Responder responder) {

        // Distance measured
        double fdis = 0;
        // The responder's median RTT distance is preferred when bUseMedianFlag is set. When that
        // median is 0 the raw reading of this result is used instead. Both are in millimetres, so
        // 4523 mm becomes 4.523 m.
        if (Responder.bUseMedianFlag)
                fdis = 0.001 * responder.getRTTdistance(true);
        if (!Responder.bUseMedianFlag || fdis == 0)
            fdis = 0.001 * rangingResult.getDistanceMm();
        double fstdev = 0.001 * rangingResult.getDistanceStdDevMm();

        // The bias flag passed on is the static bCorrectBias, so commonBias is added only when
        // that option is on.
        return correctDistance(fdis, fstdev, responder, bCorrectBias);

    };



    /**
     * Folds an angle by a single turn into [−180, 180]: 190 becomes −170 and −200 becomes 160.
     * Only inputs between −540 and 540 come out in range.
     */
    static double desiredRange(double theta) {
        if (theta > 180)
            return theta - 360;
        else if (theta < -180)
            return theta + 360;
            else
                return theta;
    }


    public static double correctDistance(double fdis, double fstdev, Responder responder, boolean bCorrectBiasFlag) {

        // Cleared first so that a caller reading the flag right after this call sees the state of
        // this call only.
        bQuantumJumpCorrected = false;

        // ***************************************************************************************************
        // Offset or one-sided offset ...

        double fdis1;
        // Offsets are tried in a fixed order. Two-sided ranging always uses getOffset. Otherwise a
        // nonzero DFS one-sided offset wins over a nonzero high-band one, and the generic
        // one-sided offset is the fallback.
        if (MainActivity.bTwoSidedFlag)
            fdis1 = fdis + responder.getOffset();
        else if (responder.is5GHzDFS() && responder.getOffsetDFSOneSided() != 0)
            fdis1 = fdis + responder.getOffsetDFSOneSided();
        else if (responder.is5GHzHigh() && responder.getOffsetHighOneSided() != 0)
            fdis1 = fdis + responder.getOffsetHighOneSided();
        else
            fdis1 = fdis + responder.getOffsetOneSided();

        // Correct for refractive retardation when the signal passes through the phone

        if (MainActivity.bRefractiveRetardation && MainActivity.mRetardation!=0) {
            responder.getBSSID();

            // Bearing of the phone
            double orientation = MainActivity.azimuth + MainActivity.declination;
            // headerror is the phone's heading in the floor plan frame: the compass bearing
            // corrected by declination, plus the floor plan's rotation angle. The facing angle is
            // reset to 0 before anything else, so it stays 0 when the expected position or the
            // responder position is unknown.
            double headerror = FloorPlan.angle + orientation;

            // Position of responder
            double[] apCarPos = responder.getCarPosition();

            // Set facing angle to zero (null) if position not yet known

            responder.setFacingAngle(0);

            // Bearing to the access point from the expected position

            if (Bayesian.EVCTpos!=null && (Bayesian.EVCTpos[0]!= 0.0||Bayesian.EVCTpos[1]!= 0.0)
                    && apCarPos != null) {

                // This is the vector from the expected position to the responder, in map units.
                // The bearing is computed only when the two are more than 1 unit apart, since the
                // direction of a very short vector says little.
                double dx = apCarPos[0] - Bayesian.EVCTpos[0];
                double dy = apCarPos[1] - Bayesian.EVCTpos[1];
                if (dx*dx+dy*dy > 1) {
                    // angleap is a polar angle, counterclockwise from +x. 90 − headerror turns the
                    // clockwise heading into the same convention. For example, a phone heading 0
                    // with a responder straight ahead along +y gives 90 − 90 = 0 (facing). A
                    // responder along −y gives −180, which means behind.
                    double angleap = Math.toDegrees(Math.atan2(dy, dx));
                    double phoneangle = desiredRange(90.0 - headerror);
                    double facing = desiredRange(angleap - phoneangle);
                    responder.setFacingAngle(facing);

                    // Signal passes through bulk of phone
                    if (Math.abs(facing) > 90) {
                        // NOTE facing is hemisphere of returning signal and derive path length factor
                        double theta = desiredRange(facing + 180);

                        // theta is the angle away from straight behind, and |theta| < 90 whenever
                        // |facing| > 90, so the root stays real. mcos = sqrt(1 − (theta/90)²): 1
                        // straight behind, falling to 0 at the side. For example, theta 45 gives
                        // 0.866, and with mRetardation 0.3 that subtracts 0.26.
                        double mcos = 1.0 - theta * theta / 8100.0;
                        mcos = Math.sqrt(mcos);
                        double offset = MainActivity.mRetardation * mcos;
                        fdis1 -= offset;
                    }
                }
            }
        }
        // The bias is added after the offset and retardation corrections, so it shifts the final
        // value only.
        if (bCorrectBiasFlag)
            return (fdis1+commonBias);
        else
            return fdis1;
    }

    // *******************************************************************************************
    // Extract compass direction from heading
    // Compass array codes

    public static int compassFromDirection(double direction) {
        // Each of the eight 45° sectors is centered on a compass point. Adding 22.5 before
        // dividing shifts the boundaries, and %8 folds 337.5–360 back to north. For example, 350
        // gives 8 and then 0 (N), and 100 gives 2 (E). The +360 normalisation holds only for
        // inputs above −360.
        double directionpositive = (direction+360.)%360;
        int jCompass = (int)((directionpositive+22.5)/45.);
        return (jCompass%8);
    }

    /**
     * The index runs clockwise from north in 45° steps, matching compassFromDirection. Anything
     * outside 0–7 gives "??".
     */
    public static String decodeCompass(int iCompass) {
        String sCompass;
        switch (iCompass) {
            case 0: sCompass = "N"; break;
            case 1: sCompass = "NE"; break;
            case 2: sCompass = "E"; break;
            case 3: sCompass = "SE"; break;
            case 4: sCompass = "S"; break;
            case 5: sCompass = "SW"; break;
            case 6: sCompass = "W"; break;
            case 7: sCompass = "NW"; break;
            default: sCompass = "??";
        }
        return sCompass;
    }

    // *******************************************************************************************
    // Show scaled displacement and uncertainty circles if GPS or network position is found

    private static void showGPSposition (Canvas canvas) {

        // Small radGPS to see text and for cleaner view
        final int radGPS = 16;
        // Reads the last fix from MainActivity. The caller checks mLocation for null before
        // calling.
        double latitude = MainActivity.mLocation.getLatitude();
        double longitude = MainActivity.mLocation.getLongitude();
        double accuracy = MainActivity.mLocation.getAccuracy();

        // Fake GPS coordinates?
        if (bFakeCoordinates) {
            latitude = 20.995864;
            longitude = -156.665974;
        }

        coordgeo[0] = latitude; coordgeo[1] = longitude; coordgeo[2] = 0.;
        // forwardMap fills the shared coordcar buffer with Cartesian coordinates. The fix is
        // always drawn on floor band 0.
        Bayesian.forwardMap(coordcar, coordgeo);
        double x = coordcar[0];
        double y = coordcar[1];
        float cx = xMapToCanvas(x);
        float cy = yMapToCanvas(y, 0);

        // Accuracy is in metres, and multiplying by scl gives the radius in pixels. The
        // translucent disk shows the uncertainty and the 16 px dot marks the fix on top of it.
        float radacc = (float)(accuracy*scl);
        canvas.drawCircle(cx, cy, radacc, accPaint);
        canvas.drawCircle(cx, cy, radGPS, gpsPaint);
    }


    // *******************************************************************************************
    // Routine for displaying the responders and ranging results
    // See call in onDraw above

    private void showResponderState(Canvas canvas,
                                        List<RangingResult> mRangingResults,
                                        Responder[] responders) {

        // The GPS overlay is drawn first, so responder markers end up on top of it.
        if (MainActivity.bUseLocationFlag && MainActivity.isGPSEnabled && MainActivity.mLocation != null)
            showGPSposition(canvas);

        // Are we using fixed responders list?

        if (!MainActivity.bUseFixedResponders) {
            Log.e("showResponderState", "ERROR: Not using fixed responders?");
            return;
        }

        // Synchronized with FTMRTT_Service

        if (MainActivity.bShowSynchronized)
            Log.e("showResponderState", "Start of synchronized section (monitor2)");
        // Everything that follows reads ranging results and responder state under monitor2.
        // Leaving through return or an exception releases the monitor, but the closing log at the
        // end is then skipped.
        synchronized (FTMRTT_Service.monitor2) {

            // Show all responders to get an idea where they are

            int radAP = 30;
           
            // A null or empty fixed list returns from the whole method, so no ranging results or
            // rings are drawn either. Inactive responders and those without a Cartesian position
            // are skipped.
            if (bShowAllResponders) {
                if (MainActivity.fixedResponders == null) {
                    Log.e("showResponderState", "fixedResponders null");
                    return;
                }
                else if (MainActivity.fixedResponders.length == 0) {
                    Log.e("showResponderState", "zero fixed responders");
                    return;
                }

                for (Responder aresponder : MainActivity.fixedResponders) {

                    // Skip inactive responders
                    if (!aresponder.isActive()) continue;

                    double[] acarpos = aresponder.getCarPosition();
                    if (acarpos == null) {
                        Log.e("showResponderState", "Cartesian position unknown "+aresponder);
                        continue;
                    }
                    double x = acarpos[0];
                    double y = acarpos[1];
                    double zue = acarpos[2];
                    int jFloor = FloorPlan.whichFloor(zue);
                    // In 3-D mode every floor band is on screen, so all responders are shown.
                    // Otherwise only those on the current floor are shown.
                    if (FloorPlan.nDim == 3 || FloorPlan.thisFloor == jFloor) {
                        Paint usePaint = idlePaint;
                        if (aresponder.isVerified()) usePaint = verifiedPaint;
                        float cx = xMapToCanvas(x);
                        float cy = yMapToCanvas(y, jFloor);
                        canvas.drawCircle(cx, cy, radAP, usePaint);

                        // Empty name is null or zero length
                        String sName = aresponder.getName();
                        // The name is drawn starting 0.9 radius left of the center and 0.4 radius
                        // below it, in small white text, so it sits inside the 30 px circle.
                        if (sName!=null && !sName.isEmpty())
                            canvas.drawText(sName, cx - 0.9f*radAP, cy + 0.4f*radAP, whiteTextPaint);
                    }
                }
            }

            // Now do the ranging results
            // Note that rangingresult can be null if no results

            if (mRangingResults == null) {
                if (MainActivity.DBG) Log.e("showResponderState", "No ranging result (yet)?");
                return;
            }
            else if (responders == null) {
                if (MainActivity.DBG) Log.e("showResponderState", "responders is null");
                return;
            }
            else if (responders.length == 0) {
                if (MainActivity.DBG) Log.e("showResponderState", "responders zero length");
                return;
            }

            // Loop over all ranging results

            for (RangingResult rangingResult : mRangingResults) {

                // Match ranging result with responder ...
                MacAddress mac = rangingResult.getMacAddress();
                // Results are matched to responders by MAC through mapResponders. A result with no
                // match, or with no known position, is skipped along with its text and ring.
                Responder responder = MainActivity.mapResponders.get(mac);
                if (responder == null) {
                    Log.e("showResponderState", "ERROR: cannot find " + mac + " in mapResponders ");
                    continue;
                }

                double[] carpos = responder.getCarPosition();
                if (carpos == null) {
                    Log.e("showResponderState", "Cartesian position unknown "+responder);
                    continue;
                }
                double x = carpos[0];
                double y = carpos[1];
                double zue = carpos[2];
                int jFloor = FloorPlan.whichFloor(zue);
                int status = rangingResult.getStatus();

                float cx = xMapToCanvas(x);
                float cy = yMapToCanvas(y, jFloor);

                // Located on same level?

                if (FloorPlan.nDim == 3 || FloorPlan.thisFloor == jFloor) {

                    // Magenta marks a failed ranging, green a success with the responder in front
                    // of the phone (|facing| < 90), and cyan a success with the responder behind.
                    // The facing angle is the one stored by the last correctDistance call for that
                    // responder.
                    if (bShowRespondersFlag ) {
                        Paint usePaint = failedPaint;
                        if (status == RangingResult.STATUS_SUCCESS) {
                            if (Math.abs(responder.getFacingAngle()) < 90)
                                usePaint = responderPaint;
                            else
                                usePaint = behindPaint;
                        }

                        // In two-sided mode, responders that are not two-sided get no circle or
                        // name. Their text block and ring are still drawn.
                        if (!MainActivity.bTwoSidedFlag || responder.isTwoSided()) {
                            canvas.drawCircle(cx, cy, radAP, usePaint);

                            // Empty name is null or zero length
                            String sName = responder.getName();
                            if (sName!=null && !sName.isEmpty())
                                canvas.drawText(sName,
                                    cx - 0.9f*radAP, cy + 0.4f*radAP, whiteTextPaint);
                        }
                    }

                    // The text block sits at an offset of 225 × 250 px from the marker. When bit 4
                    // of the responder code is set, a clear bit 2 moves it left and a clear bit 1
                    // moves it up. For example, code 4 moves it left and up, while code 7 leaves
                    // it below and to the right.
                    if (MainActivity.bShowAPInfoFlag) {
                        float dcx = 225;
                        float dcy = 250;
                        int fcode = responder.getCode();
                        float txtcx = cx;
                        float txtcy = cy;

                        // Explicit quadrant from responder code
                        if ((fcode & 4) != 0 ) {
                            if ((fcode&2) == 0)
                                txtcx -= dcx;
                            if ((fcode&1) == 0)
                                txtcy -= dcy;
                        }

                        // Otherwise choose by position on canvas

                        else {

                            // Without an explicit code, the block is placed toward the canvas
                            // center: it moves left when the marker is on the right half.
                            if (cx > canvas.getWidth() / 2.0f)
                                txtcx -= dcx;

                            if (FloorPlan.nFloors == 1) {
                                if (cy > canvas.getHeight() / 2.0f)
                                    txtcy -= dcy;
                            } else {
                                // Position within this floor's band of the canvas
                                txtcx = cx;
                                txtcy = cy;
                                // With several floors, up or down is decided within the marker's
                                // own floor band. For example, a 2000 px canvas with 2 floors has
                                // 1000 px bands; cy 1700 leaves a remainder of 700, which is over
                                // 500, so the block moves up 250.
                                float fraction = (float) canvas.getHeight() / FloorPlan.nFloors;
                                float remainder = cy % fraction;
                                if (remainder > fraction / 2.0f)
                                    txtcy -= dcy;
                            }
                        }


                        // Fold in position of longer text as well
                        txtcy += 75;
                        // Text lines are drawn only for successful results with a negative RSSI.
                        // They follow each other at smallTextSize spacing: distance, std dev,
                        // power, optional estimate, then BSSID or altitude.
                        if (status == RangingResult.STATUS_SUCCESS &&
                                rangingResult.getRssi() < 0) {
                            int dBm = rangingResult.getRssi();
                            if (dBm > 0) {
                                Log.e("showResponderState", "dBm "+dBm);
                                dBm -= 255;
                            }
                            double fstdev = 0.001 * rangingResult.getDistanceStdDevMm();
                            // correctDistance also refreshes the responder's facing angle and
                            // bQuantumJumpCorrected, which the next line reads.
                            double fdis = correctDistance(rangingResult, responder);

                            // No rebound correction, std dev fixed at 2.0
                            if (bQuantumJumpCorrected) fstdev = 2.0;

                            String sImportant = "d  " + mTwoFormat.format(fdis) + " m";
                            canvas.drawText(sImportant, txtcx, txtcy, smallTextPaint);

                            sImportant = "s  " + mTwoFormat.format(fstdev) + " m";
                            canvas.drawText(sImportant, txtcx, txtcy + smallTextSize, smallTextPaint);

                            sImportant ="p  " + dBm + " dBm";
                            canvas.drawText(sImportant,
                                    txtcx, txtcy + 2 * smallTextSize, smallTextPaint);

                            // Distance from estimated tracking device
                            if (MainActivity.bShowEstimatedDistance) {
                                // The estimate line appears only once FTMRTT_Service.newposted is
                                // set. fest is the distance from the responder to EVCTpos. If
                                // EVCTpos is null, fest stays 0, so the residual equals the
                                // measured distance.
                                if (FTMRTT_Service.newposted) {
                                    double fest = 0;
                                    carpos = responder.getCarPosition();
                                    // A continue here skips the rest of this result, including its
                                    // allowed-area ring.
                                    if (carpos == null)
                                        continue;
                                    if (Bayesian.EVCTpos != null)
                                        fest = Bayesian.distance(carpos, Bayesian.EVCTpos);
                                    else
                                        Log.e("showResponderState", "EVCTpos null");

                                    double residual = fdis - fest;

                                    String sEst;
                                    if (MainActivity.bShowDistanceDifference)
                                        sEst = "e  " + mTwoFormat.format(residual) + " m";
                                    else
                                        sEst = "e  " + mTwoFormat.format(fest) + " m";
                                    canvas.drawText(sEst,
                                            txtcx, txtcy + 3 * smallTextSize, smallTextPaint);
                                }
                            }

                            if (bShowBSSID) {
                                // The first nine characters of the BSSID are dropped. For a
                                // colon-separated MAC such as aa:bb:cc:dd:ee:ff this leaves
                                // dd:ee:ff.
                                sImportant = "*  "+
                                    responder.getBSSID().substring(9);
                                canvas.drawText(sImportant, txtcx, txtcy + 4*smallTextSize, smallTextPaint);
                            }
                            else if (bShowAltitude) {
                                carpos = responder.getCarPosition();
                                if (carpos == null)
                                    continue;
                                sImportant = "z  "+carpos[2];
                                canvas.drawText(sImportant, txtcx, txtcy + 4*smallTextSize, smallTextPaint);
                            }
                        }
                        else {
                            // For failed results, bare line labels hold the layout in place only
                            // when bShowFailedFlag is set. The e label also needs
                            // bShowEstimatedDistance and newposted.
                            if (bShowFailedFlag) {
                                canvas.drawText("d", txtcx, txtcy, smallTextPaint);
                                canvas.drawText("s", txtcx, txtcy + smallTextSize, smallTextPaint);
                                canvas.drawText("p", txtcx, txtcy + 2 * smallTextSize, smallTextPaint);
                                if (MainActivity.bShowEstimatedDistance) {
                                    if (FTMRTT_Service.newposted) {
                                        canvas.drawText("e", txtcx, txtcy + 3 * smallTextSize, smallTextPaint);
                                    }
                                }
                            }
                        }
                    }
                }

                // *********************************************************************************************
                // Flag bShowAllowedArea - show annulus defining allowed distances
                // Include check of signal strength
                // Include option to show areas allowed for ALL responders rather than one selected at position

                if (MainActivity.bShowAllowedArea &&
                        (FloorPlan.nDim == 3 || FloorPlan.thisFloor == jFloor || MainActivity.bShowAllAllowed)) {
                    // Rings are drawn only for successful results with a negative RSSI.
                    // bShowAllAllowed lets rings from responders on other floors appear in 2-D
                    // mode.
                    if (status == RangingResult.STATUS_SUCCESS) {
                        if (rangingResult.getRssi() < 0) {

                            // Clip to this floor if there are several floors

                            if (FloorPlan.nFloors > 1) {

                                // With several floors, drawing is clipped to this responder's
                                // floor band, its bounding box grown by a 0.25 unit margin, so a
                                // large ring cannot spill into other floors. The matching restore
                                // below runs even when no ring is drawn.
                                canvas.save();

                                double margin = 0.25;

                                double xll = FloorPlan.LLCorner[0] - margin;
                                double yll = FloorPlan.LLCorner[1] + margin;
                                float cxll = xMapToCanvas(xll);
                                float cyll = yMapToCanvas(yll, jFloor);
                                double xur = FloorPlan.URCorner[0] + margin;
                                double yur = FloorPlan.URCorner[1] - margin;
                                float cxur = xMapToCanvas(xur);
                                float cyur = yMapToCanvas(yur, jFloor);

                                // NOTE canvas coordinate system has y pointing down
                                if (!canvas.clipRect(cxll, cyur, cxur, cyll))
                                    Log.e("showResponderState", "Empty clip path");
                            }

                            double fstdev = 0.001 * rangingResult.getDistanceStdDevMm();

                            double fdis = correctDistance(rangingResult, responder);

                            // No rebound correction, std dev fixed at 2.0
                            if (bQuantumJumpCorrected) fstdev = 2.0;

                            // Value of r defined in Bayesian
                            double rleft = Bayesian.rleftDefault - 2.0/Bayesian.alphaleftFixed;
                            // The ratio limits come from the Bayesian defaults widened by 2/alpha,
                            // then clamped to at least 0.1 and at most 2.5.
                            if (rleft < 0.1) rleft = 0.1;
                            double rright = Bayesian.rrightDefault + 2.0/Bayesian.alpharightFixed;
                            if (rright > 2.5) rright = 2.5;

                            // Compute limits of allowed right and left areas

                            double dz = getDz(jFloor, carpos);

                            // Outer and inner radii bound the allowed distance. For example, fdis
                            // 6, stdev 0.5, rleft 0.8 and rright 1.5 give an outer radius of 8.0
                            // and an inner radius of 3.5. A negative inner radius is raised to 0,
                            // which gives a full disk.
                            double drouter = fdis/rleft + fstdev;
                            double drinner = fdis/rright - fstdev;

                            if (drinner < 0)
                                drinner = 0;

                            // Each sphere is cut at the phone's height by subtracting dz², giving
                            // the horizontal radius. For example, with dz 2.5 the outer radius
                            // becomes sqrt(64 − 6.25) = 7.6 and the inner sqrt(12.25 − 6.25) =
                            // 2.45. If the outer sphere does not reach that height, no ring is
                            // drawn.
                            double detouter = drouter*drouter - dz*dz;
                            double detinner = drinner*drinner - dz*dz;
                            if (detinner < 0)
                                detinner = 0;

                            if (detouter > 0) {

                                double fdisouter = Math.sqrt(detouter);
                                double fdisinner = Math.sqrt(detinner);

                                float radouter = (float) (fdisouter * scl);
                                float radinner = (float) (fdisinner * scl);

                                // The outer circle is added clockwise and the inner one
                                // counterclockwise. Under Path's default winding fill the hole
                                // then has winding 0 and stays empty.
                                Path path = new Path();

                                path.addCircle(cx, cy, radouter, Path.Direction.CW);

                                path.addCircle(cx, cy, radinner, Path.Direction.CCW);

                                // Alpha falls as the ring covers more of the grid area: sqrt(0.005
                                // / ratio) × 255, clamped to 1–255. For example, a 10 m² ring in
                                // 400 m² has ratio 0.025, giving 114. Any ratio of 0.005 or less
                                // is fully opaque.
                                double annulusarea = Math.PI*(fdisouter*fdisouter - fdisinner*fdisinner);
                                double totalarea = (Bayesian.xmax-Bayesian.xmin)*(Bayesian.ymax-Bayesian.ymin);

                                if (annulusarea <= 0 || totalarea <= 0)
                                    Log.e("showResponderState", "Annulus area "+annulusarea+" total area "+totalarea);

                                if (annulusarea != 0 && totalarea != 0) {
                                    double fillratio = annulusarea / totalarea;

                                    // Experimental scaling of color density by fill ratio

                                    int thiscolor = (int) (Math.sqrt(0.005 / fillratio) * 255);

                                    // Want small non-negative values

                                    if (thiscolor < 1)
                                        thiscolor = 1;
                                    else if (thiscolor > 255)
                                        thiscolor = 255;

                                    // Color map extends from [0,255]

                                    canvas.drawPath(path, annulusPaints[thiscolor]);
                                }

                            }

                            // Restore canvas clipping
                            if (FloorPlan.nFloors > 1)
                                canvas.restore();

                        }

                    }
                }

            }

        }
        if (MainActivity.bShowSynchronized)
            Log.e("showResponderState", "End of synchronized section (monitor2)");
    }

    /**
     * dz is the responder's height above the phone plane: the floor's z plus phoneLevel. The floor
     * is jFloor in 3-D, the current floor in 2-D, and floor 0 when no current floor is set. For
     * example, floor z 3.0, phoneLevel 1.2 and responder z 6.5 give dz 2.3.
     */
    private static double getDz(int jFloor, double[] carpos) {
        double zue;
        if (FloorPlan.nDim == 3)
            zue = FloorPlan.zFloors[jFloor] + Bayesian.phoneLevel;
        else if (FloorPlan.thisFloor >= 0)
            zue = FloorPlan.zFloors[FloorPlan.thisFloor] + Bayesian.phoneLevel;
        else
            zue = FloorPlan.zFloors[0] + Bayesian.phoneLevel;
        double dz = carpos[2] - zue;
        return dz;
    }

    // ********************************************************************************************
    // Show tracking device position on (1 or multiple) levels/floors

    public static void showArrow(Canvas canvas, float xpos, float ypos, float direction) {
        // In local units before the 5× scale, the shaft is 2 wide and 20 long, so 10 × 100 px on
        // screen. Each barb runs 7 units back from the tip at (0, −10). The arrow points toward
        // negative y, and direction is in degrees clockwise, as Canvas.rotate uses.
        final int large = 10;
        final float scl = 5;
        final float ruby = 0.3f * large;
        final float larger = 1;
        final float degrees = 30;
        Paint anotherPaint = headingPaint;
        if (MainActivity.bSteppingFlag) {
            anotherPaint = movementPaint;
        }
        canvas.save();
        canvas.translate(xpos, ypos);
        canvas.scale(scl, scl);
        canvas.rotate(direction);
            canvas.drawRect(-larger, -large, larger, large, anotherPaint);
              // The first barb is turned +30° about the tip. The second rotation of −60° undoes
              // that and places the other barb −30° from the shaft.
              canvas.rotate(degrees, 0, -large);
              canvas.drawRect(-larger, -large, larger, -ruby, anotherPaint);
              canvas.rotate(-2*degrees, 0, -large);
              canvas.drawRect(-larger, -large, larger, -ruby, anotherPaint);
        canvas.restore();
    }

    static void showPositionOnFloor(Canvas canvas, double[] MLCTpos) {

        String sReport = "";

            // MLCTpos must be non-null. An x and y of exactly 0 are taken to mean that no position
            // has been estimated yet, so nothing is drawn.
            if (MLCTpos[0] == 0 && MLCTpos[1] == 0) {
                if (MainActivity.DBG) Log.w("showPositionOnFloor", "New position not set");

                if (FTMRTT_Service.newposted)
                    Log.e("showPositionOnFloor", "Too few valid distance estimates - "+Bayesian.nValid);

                return;
            }
            double x = MLCTpos[0];
            double y = MLCTpos[1];
            sReport = "x " + mTwoFormat.format(x) + " y " + mTwoFormat.format(y);

            int jFloor = 0;
            if (FloorPlan.nDim == 3) {
                // In 3-D mode the floor band comes from z; otherwise the position is drawn on band
                // 0.
                double zue = MLCTpos[2];

                // Slight bias towards tracking device at a lower level

                jFloor = FloorPlan.whichFloor(zue - 0.2);

                sReport = sReport +  " z " + mTwoFormat.format(zue) + " floor " + jFloor;
            }

            // Get canvas mapping ...

            float cx = xMapToCanvas(x);
            float cy = yMapToCanvas(y, jFloor);
            sReport = sReport + " (" + (int) cx + ", " + (int) cy + ")";    // Convert to pixels
            if (MainActivity.DBG) Log.w("showPositionOnFloor", sReport);

            // This branch draws the heading arrow at the position itself, and only when north mode
            // is off. Adding FloorPlan.angle rotates the compass heading into the floor plan
            // frame, in the same convention that correctDistance uses for headerror.
            if (MainActivity.bKeepTrackOfHeading &&
                    MainActivity.bShowHeading &&  !MainActivity.bShowNorth) {
                // Magnetic field azimuth is a compass heading in degrees, east of north
                // This convention differs from standard polar coordinates
                if (!FloorPlan.bAngleValid)
                    Log.e("showPositionOnFloor", "ERROR: angle not specified in BBox file");
                float heading = (float) (MainActivity.azimuth + MainActivity.declination);
                float direction = (float) (heading + FloorPlan.angle );
                Log.i("showPositionOnFloor", "azimuth "+MainActivity.azimuth+" declination "+
                        MainActivity.declination+" angle "+FloorPlan.angle+" direction "+direction);
                showArrow(canvas, cx, cy, direction);
            }
            else {
                // Filled circle surrounded by target rings
                float minr = 50;

                if (MainActivity.DBG) Log.w("showPositionOnFloor", "cx "+cx+" cy "+cy+" minr "+minr);

                // A solid red disk of radius 50 is drawn, then outline rings at radius 60, 70, 80,
                // 90 and 100.
                canvas.drawCircle(cx, cy, minr, herePaint);
                for (float r = minr + 10; r <= 100; r += 10) {
                    canvas.drawCircle(cx, cy, r, targetPaint);
                }
            }
    }

    // ***********************************************************************************************************
    // Methods to show the Bayesian probability maps

    static void setupHeatmapPaints() {

        // Initialize heat map paints (fade choice in onCreate and not dynamically)

        heatmapPaints = new Paint[256];
        int thiscolor;
        for (int jcolor = 0; jcolor < 256; jcolor++) {
            heatmapPaints[jcolor] = new Paint();
            thiscolor = Color.argb(jcolor, 255, 0, 0);
            heatmapPaints[jcolor].setColor(thiscolor);
        }
    }

    // Initialize annulus paints (fade choice in onCreate and not dynamically)

    static void setupAnnulusPaints() {

        // Same alpha ramp as the heatmap, in blue. The allowed-area rings pick an entry by fill
        // ratio.
        annulusPaints = new Paint[256];
        int thiscolor;
        for (int jcolor = 0; jcolor < 256; jcolor++) {
            annulusPaints[jcolor] = new Paint();
            thiscolor = Color.argb(jcolor, 0, 0, 255);
            annulusPaints[jcolor].setColor(thiscolor);
        }
    }

    public static void computeTileSize() {

        if (bShowTileGaps) {
            // Half a grid step is converted to pixels, with the right and bottom sides rounded up
            // by 0.5. For example, scl 20 and dx 0.5 give 5 and 5 without gaps, and 4 and 4 with
            // gaps. While scl is still 0, xrad1 and yrad1 are clamped to 1 and the other two
            // become 0.
            xrad1 = (int) (scl * Bayesian.dx / 2 - 1);
            xrad2 = (int) (scl * Bayesian.dx / 2 - 0.5);
            yrad1 = (int) (scl * Bayesian.dy / 2 - 1);
            yrad2 = (int) (scl * Bayesian.dy / 2 - 0.5);
        }
        else {
            xrad1 = (int) (scl * Bayesian.dx / 2);
            yrad1 = (int) (scl * Bayesian.dy / 2);
            xrad2 = (int) (scl * Bayesian.dx / 2 + 0.5);
            yrad2 = (int) (scl * Bayesian.dy / 2 + 0.5);
        }
        if (xrad1 <= 0)
            xrad1 = 1;
        if (yrad1 <= 0)
            yrad1 = 1;
    }

    private void showHeatmap(Canvas canvas, double[][][] prob) {

    // The 3-D grid is prob[x][y][z], with z split evenly into one block of layers per floor. Each
    // x, y column of a floor is reduced to the mean of its positive entries. A first pass finds
    // the largest and smallest means, and a second pass draws them.
    long onHeatmapEntranceTime =  SystemClock.elapsedRealtime();

            double pmax, pmin, ptotal;

            // Find overall maximum and minimum probability
            int nperfloor = Bayesian.nz/FloorPlan.nFloors;
            // nperfloor comes from integer division, so 12 layers over 3 floors give 4 per floor.
            // Layers left over from the division are ignored.
            pmax = 0;
            pmin = 1;       // 1 not 0.
            ptotal = 0;
            for (int jFloor = 0; jFloor < FloorPlan.nFloors; jFloor++) {

                // Lowest possible index of z coordinate
                int lowz = jFloor*nperfloor;

                for (int jx = 0; jx < Bayesian.nx; jx++) {
                    for (int jy = 0; jy < Bayesian.ny; jy++) {
                        // Find average and total probability above
                        double pcolsum = 0;
                        int icount = 0;
                        for (int jdz = 0; jdz < nperfloor; jdz++) {
                            double p = prob[jx][jy][lowz+jdz];
                            if (p > 0) {
                                pcolsum += p;
                                icount += 1;
                            }
                        }
                        if (icount > 0) {
                            if (pcolsum/icount > pmax) pmax = pcolsum/icount;
                            if (pcolsum > 0 && pcolsum/icount < pmin) pmin = pcolsum/icount;
                        }
                        ptotal += pcolsum;
                    }
                }
            }

            // Check if uniform up to small rounding errors

            if (pmax - pmin < 0.01*pmax) {
                bInitialState = true;

                // Initial values often all very small -- numerical zeroes
                // Use nHeatThreshold to suppress this area
                if(MainActivity.DBG)
                    Log.i("showHeatMap3", "pmax "+pmax+" pmin "+pmin+" initial state  (ptotal "+ptotal+")");
                if (nHeatThreshold > 0)
                    pmax = pmax * 255. / nHeatThreshold;
                else
                    pmax *= 4;
            }
            else
                bInitialState = false;

            int nrectangles = 0;

            // Draw the heatmap

                for (int jFloor = 0; jFloor < FloorPlan.nFloors; jFloor++) {

                    // Lowest possible index of z coordinate
                    int lowz = jFloor * nperfloor;

                    for (int jx = 0; jx < Bayesian.nx; jx++) {

                        for (int jy = 0; jy < Bayesian.ny; jy++) {

                            // Sum along column in z for nonzero probabilities
                            // May be zero if outside walls

                            double pcolsum = 0;
                            int icount = 0;
                            for (int jdz = 0; jdz < nperfloor; jdz++) {
                                double p = prob[jx][jy][lowz + jdz];
                                if (p > 0) {
                                    pcolsum += p;
                                    icount += 1;
                                }
                            }


                            Paint usePaint;
                            int jColor;
                            // A column with no positive entry is a border tile drawn in
                            // borderPaint. With bShowBorderFlag off, such a column gives 0/0 =
                            // NaN, which casts to index 0 and fails the threshold test.
                            if (pcolsum == 0 && bShowBorderFlag) {
                                usePaint = borderPaint;
                                jColor = -1;
                            } else if (pcolsum / icount > pmax) {
                                Log.e("showHeatMap3", "psum " + pcolsum + " pcount " + icount + " pmax " + pmax + " kx " + jx + " ky " + jy);
                                jColor = 255;
                                usePaint = heatmapPaints[jColor];
                                pmax = pcolsum / icount;
                            } else {

                                // Nonlinear response - take sqrt before scaling
                                // Off by default (slightly over-enhances values close to the maximum)

                                if (bNonlinearResponse)
                                    jColor = (int) (Math.sqrt(pcolsum / icount / pmax) * 255);
                                else
                                    jColor = (int) ((255 * pcolsum / icount) / pmax);
                                usePaint = heatmapPaints[jColor];
                            }

                            // Special color codes (-1) indicate a border tile
                            // Never happens if bShowBorderFlag is false

                            // Skip tiles at or below nHeatThreshold

                            if (jColor > nHeatThreshold || jColor < 0) {

                                // The tile is centered on the grid point and extends by the
                                // xrad/yrad extents on the floor's band.
                                double x = Bayesian.xmin + Bayesian.dx * jx;
                                double y = Bayesian.ymin + Bayesian.dy * jy;
                                float cx = xMapToCanvas(x);
                                float cy = yMapToCanvas(y, jFloor);

                                canvas.drawRect(cx - xrad1, cy - yrad1, cx + xrad2, cy + yrad2, usePaint);

                                nrectangles += 1;
                            }
                        }
                    }
                }

        long onHeatmapExitTime =  SystemClock.elapsedRealtime();
        if (MainActivity.DBG) {
                Log.e("showHeatMap3", "Exiting showHeatmap (3-D) " + nrectangles + " rectangles (" +
                        (onHeatmapExitTime - onHeatmapEntranceTime) + " msec) " +
                        Bayesian.nx + " x " + Bayesian.ny + " x " + Bayesian.nz);
            }
    }


    /**
     * Same two passes as the 3-D version, over a single layer: a cell of 0 marks an impossible
     * position. Every tile is drawn on floor band 0.
     */
    private void showHeatmap(Canvas canvas, double[][] prob) {

        long onHeatmapEntranceTime =  SystemClock.elapsedRealtime();

        // Find maximum, minimum and total probability

        double pmax = 0;
        double pmin = 1;
        double ptotal = 0;
        for (int jx = 0; jx < Bayesian.nx; jx++)
            for (int jy = 0; jy < Bayesian.ny; jy++) {
                double p = prob[jx][jy];
                if (p > pmax) pmax = p;
                if (p > 0 && p < pmin) pmin = p;        // Impossible positions (zero)
                ptotal += p;
            }

        // Check if uniform up to small rounding errors

        if (pmax - pmin < 0.01*pmax) {
            // The same rescale as in 3-D, so a uniform map falls to index nHeatThreshold and is
            // hidden.
            bInitialState = true;

            // Initial values often all very small -- numerical zeroes
            // Use nHeatThreshold to suppress this area
            if(MainActivity.DBG)
                    Log.i("showHeatMap2", "pmax "+pmax+" pmin "+pmin+" initial state  (ptotal "+ptotal+")");
            if (nHeatThreshold > 0)
                pmax = pmax * 255. / nHeatThreshold;
            else
                pmax *= 4;
        }
        else
            bInitialState = false;

        int nrectangles = 0;
        for (int jx = 0; jx < Bayesian.nx; jx++) {
            for (int jy = 0; jy < Bayesian.ny; jy++) {
                double p = prob[jx][jy];
                Paint usePaint;
                int jColor;
                // Zero cells become border tiles. A cell above pmax is drawn fully opaque and
                // raises pmax. Everything else is scaled linearly, or by square root when
                // bNonlinearResponse is set.
                if (p == 0 && bShowBorderFlag) {
                    jColor = -1;
                    usePaint = borderPaint;
                }
                else if ( p > pmax) {
                    Log.e("showHeatMap2", "ERROR: p "+ p+" > pmax "+pmax+" kx "+jx+" ky "+jy);
                    pmax = p;
                    jColor = 255;
                    usePaint = heatmapPaints[jColor];
                }
                else {
                    // Nonlinear response - take sqrt before scaling
                    // Off by default (slightly over-enhances values close to the maximum)

                    if (bNonlinearResponse)
                        jColor = (int) (Math.sqrt(p/pmax) * 255);
                    else
                        jColor = (int) ((255*p)/pmax);
                    usePaint = heatmapPaints[jColor];
                }

                // Special color codes (-1) indicate a border tile
                // Never happens if bShowBorderFlag is false

                // Skip tiles at or below nHeatThreshold

                if (jColor > nHeatThreshold || jColor < 0) {
                    // Grid point jx, jy sits at xmin + dx·jx, ymin + dy·jy in map units before
                    // mapping to pixels.
                    double x = Bayesian.xmin + Bayesian.dx * jx;
                    double y = Bayesian.ymin + Bayesian.dy * jy;
                    float cx = xMapToCanvas(x);
                    float cy = yMapToCanvas(y, 0);

                    canvas.drawRect(cx - xrad1, cy - yrad1, cx + xrad2, cy + yrad2, usePaint);

                    nrectangles += 1;
                }
            }
        }

        long onHeatmapExitTime =  SystemClock.elapsedRealtime();
        if (MainActivity.DBG) {
            Log.e("showHeatMap2", "Exiting showHeatmap (2-D) " + nrectangles +
                    " rectangles ("+(onHeatmapExitTime-onHeatmapEntranceTime)+" msec) "+
                    Bayesian.nx+" x "+Bayesian.ny);
        }
    }


    static void showFloorPlans(Canvas canvas, ArrayList<ArrayList<ArrayList<float[]>>> floorPlans) {
        // The position of each plan in the list is used as its floor band index.
        if (floorPlans == null) return;
        Log.w("showFloorPlans","");
        int jFloor = 0;
        for (ArrayList<ArrayList<float[]>> floorPlan : floorPlans) {
            showFloorPlan(canvas, jFloor, floorPlan);
            jFloor += 1;
        }
    }

    static void showFloorPlan(Canvas canvas, int iFloor, ArrayList<ArrayList<float[]>> floorPlan) {

        // Show all polygons of this floor plan

        for (ArrayList<float[]> poly : floorPlan) {
            // A polygon whose last point is the break marker is drawn as an outline with
            // linePaint. Any other polygon is filled with wallPaint.
            if (poly.isEmpty())
                Log.e("showFloorPlan","Poly has zero size");
            else {

                // Polygons ending in a break position (-9999, -9999) are drawn as lines

                float[] pos = poly.get(poly.size()-1);
                if (breakHere(pos))
                    showPoly(canvas, iFloor, poly, linePaint);
                else
                    showPoly(canvas, iFloor, poly, wallPaint);
            }
        }

    }

    static void showPoly(Canvas canvas, int iFloor, ArrayList<float[]> poly, Paint usePaint) {

        Path path = new Path();
        // Even-odd fill turns polygons nested inside others, within one path, into holes.
        path.setFillType(Path.FillType.EVEN_ODD);

        path.reset();

        // y to height for floor iFloor before remapping, restored once the polygon is drawn
        offh = offh - iFloor*offsetperfloor;

        for (int jpoint=0; jpoint<poly.size(); jpoint++) {

            float[] coordin = poly.get(jpoint);
            float[] coordout = remap(coordin);

            // A break point ends the current sub-path and moves to the following point. That point
            // then also gets a zero-length lineTo on the next iteration. A break as the last point
            // ends the path.
            if (jpoint == 0) path.moveTo(coordout[0], coordout[1] );
            else if (breakHere(coordout)) {
                if (jpoint < poly.size() - 1) {
                    // Start a new sub-path at the next point
                    coordin = poly.get(jpoint + 1);
                    coordout = remap(coordin);
                    path.moveTo(coordout[0], coordout[1]);
                }
            }
            else
                path.lineTo(coordout[0], coordout[1] );
        }

        canvas.drawPath(path, usePaint);
        offh = offh + iFloor*offsetperfloor;

    }


    static float[] remap(float[] coordin) {

        // Break markers pass through unchanged as INVALID, so showPoly can still detect them after
        // mapping. Geographic plans are first converted to map coordinates by FloorPlan.transform.
        // The returned array is the shared coordout.
        if (breakHere(coordin)) {
            coordout[1] = INVALID;
            coordout[0] = INVALID;
        }
        else {
            coords[0] = coordin[0]; coords[1] = coordin[1];
            if (FloorPlan.inGeographical)
                FloorPlan.transform(transout, coords);
            else {
                transout[0] = coordin[0];
                transout[1] = coordin[1];
            }
            coordout[0] = xMapToCanvas(transout[0]);
            coordout[1] = yMapToCanvas(transout[1], 0);
        }
        return coordout;
    }


    // Local decision on whether to break polygon here

    static boolean breakHere(float[] coords) {
        // Only a point with both coordinates equal to INVALID counts as a break. −9999 is exactly
        // representable as a float, so the equality test is exact.
        return (coords[0] == INVALID && coords[1] == INVALID);
    }

    /**
     * A new ARGB bitmap the size of the view canvas replaces any existing one, both in
     * MainActivity.floorplanBitmap and in the return value. The transform is computed from the
     * bitmap's canvas, which has the same size, before the plans are drawn into it.
     */
    static Bitmap drawFloorPlanBitmap(Canvas canvas, ArrayList<ArrayList<ArrayList<float[]>>> floorPlans) {

        Log.e("drawFloorPlanBitmap U", "drawFloorPlanBitmap");

        int canvasHeight = canvas.getHeight();
        int canvasWidth = canvas.getWidth();

        // Exit if no floor plans to draw
        if (floorPlans == null || floorPlans.isEmpty()) {
            Log.e("drawFloorPlanBitmap U", "floorPlan "+floorPlans);
            return null;
        }

        if (MainActivity.floorplanBitmap != null) {
            Log.e("drawFloorPlanBitmap U", "floorplanBitmap already created?");
        }
        if (MainActivity.DBG) {
            String sReport = "view height " + canvasHeight + " width " + canvasWidth + "  density " + canvas.getDensity()+" ";
            if (canvas.isHardwareAccelerated()) sReport = sReport + "hardware accelerated";
            if (canvas.isOpaque()) sReport = sReport + "opaque";
            Log.w("drawFloorPlanBitmap U", sReport);
        }

        MainActivity.floorplanBitmap = Bitmap.createBitmap(canvasWidth, canvasHeight, Bitmap.Config.ARGB_8888);
        Log.e("drawFloorPlanBitmap U", "Created bitmap " + canvasHeight + " X " + canvasWidth);

        Canvas bCanvas = new Canvas(MainActivity.floorplanBitmap);

        // Local method just uses LLCorner, URCorner and FloorPlan.nFloorPlans

        computeTransform(bCanvas);
        bTransformValid = true;

        showFloorPlans(bCanvas, floorPlans);

        return MainActivity.floorplanBitmap;
    }



    // **********************************************************************************************
    // Draw floor plan bitmap without a view canvas, given its dimensions
    // Set scaling etc. and return bitmap

    public static Bitmap drawFloorPlanBitmap(
            ArrayList<ArrayList<ArrayList<float[]>>> floorPlans, int canvasHeight, int canvasWidth) {

        // Exit if no floor plans to draw
        if (floorPlans == null || floorPlans.isEmpty()) {
            Log.e("drawFloorPlanBitmap V", "floorPlan "+floorPlans);
            return null;
        }

        if (canvasHeight == 0 || canvasWidth == 0 ) {
            Log.e("drawFloorPlanBitmap V", "canvasHeight "+canvasHeight+" canvasWidth "+canvasWidth);
            return null;
        }

            if (MainActivity.floorplanBitmap != null) {
                Log.e("drawFloorPlanBitmap V", "floorplanBitmap already created?");
            }
            if (MainActivity.DBG) {
                Log.w("drawFloorPlanBitmap V", "view height " + canvasHeight + " width " + canvasWidth);
            }

                MainActivity.floorplanBitmap = Bitmap.createBitmap(canvasWidth, canvasHeight, Bitmap.Config.ARGB_8888);
                if (MainActivity.DBG)
                    Log.w("drawFloorPlanBitmap V", "Created bitmap " + canvasHeight + " X " + canvasWidth);

            Canvas bCanvas = new Canvas(MainActivity.floorplanBitmap);

        // Local method just uses LLCorner, URCorner and FloorPlan.nFloorPlans

            computeTransform(bCanvas);
            bTransformValid = true;

            showFloorPlans(bCanvas, floorPlans);

            return MainActivity.floorplanBitmap;
    }


    /**
     * Fits the bounding box into the canvas with all floors stacked vertically, using whichever of
     * the width or height scale is smaller so the aspect ratio is kept. For example, a 1000 × 2000
     * canvas, dx 50, dy 20 and 3 floors give sclw 20 and sclh 33.3. scl is then 20, offw 0, and
     * offh = 2000 − (2000 − 1200) / 2 = 1600.
     */
    static void computeTransform(Canvas canvas) {

        // Transformation already set
        if (bTransformValid) {
            Log.e("computeTransform","Transform already found");
            return;
        }

        // Compute overall mapping and scaling factor if not yet known
        if (FloorPlan.LLCorner == null || FloorPlan.URCorner == null) {
            Log.e("computeTransform", "LLCorner or URCorner null");
            return;
        }
        // dx and dy are the bounding box extents in map units. All floors share the same box.
        double dx = FloorPlan.URCorner[0] - FloorPlan.LLCorner[0];
        double dy = FloorPlan.URCorner[1] - FloorPlan.LLCorner[1];
        if (FloorPlan.nFloorPlans <= 0) {
            Log.e("computeTransform", "nFloorPlans "+ FloorPlan.nFloorPlans);
            return;
        }
        Log.v("computeTransform", "BBox in transform "+ Arrays.toString(MainActivity.BBox));
        if (MainActivity.DBG) Log.i("computeTransform", "dx " + dx + " dy " + dy + " nFloorPlans " + FloorPlan.nFloorPlans);
        int canvasHeight = canvas.getHeight();
        int canvasWidth = canvas.getWidth();

        // Introduce height per floor before scaling

        double sclw =  canvasWidth/dx;
        double sclh =  canvasHeight/(FloorPlan.nFloorPlans*dy);

        // When height limits the scale, the drawing fills the canvas height from the bottom and is
        // centered horizontally. Otherwise it fills the width and is centered vertically.
        if (sclh < sclw) {
            scl = sclh;
            offh = canvasHeight;
            offw = (canvasWidth - scl*dx) / 2.;
        }
        else {
            scl = sclw;
            offw = 0.;
            offh = canvasHeight - (canvasHeight - scl*FloorPlan.nFloorPlans*dy) / 2.;
        }

        // Adjust start of drawing ...
        offw -= FloorPlan.LLCorner[0] * scl;
        // Both offsets shift by LLCorner times scl, so the box's lower left corner lands at the
        // start of the drawing area.
        offh += FloorPlan.LLCorner[1] * scl;
        if (MainActivity.DBG) Log.i("computeTransform",
                "offw " + offw+" offh " + offh+" offsetperfloor " + offsetperfloor);
        bTransformValid = true;
    }

}
