/*
 * Loads floor-plan outlines, floor levels, bounding boxes and model parameters from text, JSON,
 * CSV and PNG inputs into static fields that Bayesian, ShowGrid and MainActivity read. The text
 * path sends each line to parseTransformation or parseFloorplanLine, which build nested floor →
 * contour → [x, y] lists and widen LLCorner/URCorner; the JSON path repairs simple syntax errors
 * in parseJsonString, applies parseCommonJson and parseParametersJson, then walks "floorplans".
 * Both paths finish by rounding the corners outward to the grid spacing. The corner arrays must
 * exist before coordinates are parsed, and inverse must be rebuilt by makeInverse whenever trans
 * changes.
 */
package com.gardarel.ftmrtt;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/*
 Several different types of floorplan files can be read in here
 readBBoxCSV 		reads bounding box (only) from a comma-separated file
 readFloorPlansTxt 	reads in floor plan xy points from a special txt file format
 readFloorPlansJson	parses Json format
 readFloorPlanBitmap	reads bitmap in Png format

 The bitmap is scaled to fit the canvas (see makeFloorPlanBitmapFromRaw).
 */
public class FloorPlan {

    /**
     * Marker for a coordinate that is to be ignored; both parsers store it.
     */
    public static final int INVALID = -9999;
    static final boolean bFlushCommentsFlag = false;
    /**
     * When true, parseParametersJson ends by logging the observation-model flags and whichever
     * cusp, default-range or fixed-slope values those flags make relevant, after every parameter
     * read.
     */
    static boolean bShowParameters = true;

    // name of the floor plan and of the bounding box
    public static String floorplanname = null;
    /**
     * Set from the "name" key by readBBoxJsonFile; it stays at its previous value when the
     * bounding-box JSON has no name.
     */
    public static String bboxname = null;

    /**
     * parseCommonJson uses this as the top of a single floor, giving levels {0, 2.6}, only when
     * there is no "floorheight" key and no levels were set earlier.
     */
    public static final double defHeight = 2.6;              // meters floor height if not specified in floor plan

    /**
     * When positive, parseParametersJson writes it over all three squirrel offsets (0, 1 and 2)
     * after reading them, so it beats any value in the JSON.
     */
    public static double forceSquirrelOffset = 0.0;   // 0. => don't force

    /**
     * Applied when nMetric is false: contour values in both parsers and the JSON bbox are
     * multiplied by it, so 100 inches becomes 2.54 m.
     */
    final static double MetersPerInch = 0.0254;     // meters per inch

    /**
     * Three components x, y, z once allocated; the parsers only lower them to the minimum valid
     * point and later round them down to a grid multiple. Only the bbox branch of parseCommonJson
     * allocates these arrays, and every parser writes into them.
     */
    static double[] LLCorner = null;		            // Lower left corner
    static double[] URCorner = null;		            // Upper right corner
    /**
     * Set by a 'C' text line; its length is the number of values on that line minus one, the last
     * value being clipRadius.
     */
    static double[] clipCenter = null;
    /**
     * Each row is [LLx, LLy, URx, URy] already grown by 0.5 m on every side by the parser that
     * filled it.
     */
    static double[][] stairBBoxes = null;               // staircase bounding boxes
    /**
     * Assigned only by the constructor; the parsers fill floorPlans instead.
     */
    static ArrayList<ArrayList<ArrayList<float[]>>> mFloorPlans = null;
    /**
     * Built by both parsers as floorPlans[floor][contour][vertex], each vertex a float[2] of x and
     * y in meters or in degree offsets from origin.
     */
    static	ArrayList<ArrayList<ArrayList<float[]>>> floorPlans = null;
    /**
     * Set from the size of the parsed list, reset to 0 when a read fails, and raised to 1 by
     * readFloorPlanBitmap when a picture is read with no plans.
     */
    static int nFloorPlans = 0;
    /**
     * Number of floors; zFloors holds nFloors + 1 level heights, so floor n lies between
     * zFloors[n] and zFloors[n+1].
     */
    static int nFloors = 1;                            // one floor by default
    /**
     * Becomes 3 only when more than one floor is declared; it limits the corner-rounding loop and
     * how many components a text coordinate may have.
     */
    static int nDim = 2;                               // 2- or 3- dimensional grid
    static double[] zFloors = null;
    /**
     * Set to 0 when only one floor is declared and by the JSON "floor" key, which must lie in
     * 0..nFloors-1.
     */
    static int thisFloor = -1;                          // Floor of this plan from 0 to nFloors

    // coordinate transformation
    static double[][] trans = null;                     // transformation matrix (geographical)
    /**
     * Applied at read time to the JSON bbox, staircases, marks, interior and inaccessible points,
     * and used to turn the JSON angle.
     */
    static double pretrans[][] = null;                  // transformation matrix applied first
    /**
     * Kept in step with trans by makeInverse each time trans changes.
     */
    static double[][] inverse = null;                   // inverse matrix

    // staircase information
    static int nStaircases = 0;
    /**
     * Set true by a 'C' text line together with clipCenter and clipRadius; nothing here clears it.
     */
    static boolean bClippingFlag = false;
    static double clipRadius = 0.;

    // latitude/longitude type floor plans
    static boolean inGeographical = false;                // incoming coordinates are latitude/longitude pairs
    static boolean outGeographical = false;               // outgoing coordinates are geographical
    /**
     * False after "units" mentions inches or imperial; then coordinates and the bbox are
     * multiplied by MetersPerInch.
     */
    static boolean nMetric = true;                      // default input is in meters, not inches
    /**
     * origin[0] is used as the latitude in determineTransform (its cosine scales the other axis),
     * origin[1] as the longitude.
     */
    static double[] origin = {0., 0.};
    /**
     * Degrees; with a pre-matrix present parseCommonJson replaces it with the angle turned through
     * that matrix.
     */
    static double angle = 0.;                           // floorplan rotation in degrees
    static boolean bAngleValid = false;

    // general parsing
    static ArrayList<ArrayList<float[]>> floor = null;
    static ArrayList<float[]> contour = null;
    static float[] coordin = null;
    static int coordIndex = 0;

    // inaccessible areas
    public static double[][] inaccessible = null;
    public static double[][] interior = null;

    /**
     * First error offset reported by logJSONException; it is set only while still 0, and
     * parseJsonString shows it in its warning toast.
     */
    static int perrSaved = 0;

    /**
     * Stores the list in a static field, so every instance shares the last list passed in.
     */
    FloorPlan(ArrayList<ArrayList<ArrayList<float[]>>> floorPlans) {
        mFloorPlans = floorPlans;
    }

        /* Reads one or more floor plans from a text file
                floorPlans[floor#][contour#][vertex#] is the array of two floats [x,y]
                Lines starting with one of M S F C H B are transformation lines,
                the others are nested braces of comma-separated coordinates.
         */
    static ArrayList<ArrayList<ArrayList<float[]>>> readFloorPlansTxt(File fAppDir, String floorPlansFileName) {
        if (fAppDir == null) {
            Log.e("readFloorPlansTxt", "App Directory null?");
            return null;
        }
        if (floorPlansFileName == null || floorPlansFileName.isEmpty()) {
            Log.w("readFloorPlansTxt", "No floor plans (" + floorPlansFileName + ")?");
            return null;
        }
        if(MainActivity.DBG) Log.i("readFloorPlansTxt", "Trying to read floorplans in folder " + fAppDir +" file" + floorPlansFileName + ".txt");

        // For a name "plans" this gives the path <fAppDir>/plans.txt.
        String filename = fAppDir + File.separator + floorPlansFileName + ".txt";
        floorPlans = readFloorPlansTxtFile(filename);
        if(floorPlans == null) {
            nFloorPlans = 0;
            return null;
        }
        nFloorPlans = floorPlans.size();
        if(MainActivity.DBG) Log.i("readFloorPlansTxt", "Have read plans for " + nFloorPlans + " floors  (nFloors " + nFloors + ")");

        // A count that differs from the declared floors is only logged; the plans are still
        // returned.
        if(nFloorPlans != nFloors) Log.e("readFloorPlansTxt", "ERROR: nFloorPlans " + nFloorPlans + " nFloors " + nFloors);
        return floorPlans;
    }   // end readFloorPlansTxt

    /**
     * Feeds every line to the transformation or nested-brace parser, threading ksub (brace depth)
     * and ktrans (M rows seen) through the calls so structures can span lines. It returns the
     * static floorPlans, which is replaced only when a top-level left brace is read, so without
     * braces it returns what that field held before.
     */
    static ArrayList<ArrayList<ArrayList<float[]>>> readFloorPlansTxtFile(String floorplansFileName) {
        String line;
        String TAG = "readFloorPlansTxtFile";
        int ksub = 0;

        if(MainActivity.DBG) Log.v(TAG, floorplansFileName);
        File floorplansFile = new File(floorplansFileName);
        try {
            try (InputStream inputStream = new FileInputStream(floorplansFile)) {
                int kline = 0;
                int ktrans = 0;

                try (InputStreamReader inputStreamReader = new InputStreamReader(inputStream)) {
                    try (BufferedReader reader = new BufferedReader(inputStreamReader)) {

                        // read line by line
                        line = reader.readLine();
                        while (line != null) {
                            char ch;
                            // An empty line is mapped to '#' so it is skipped like a comment and
                            // charAt(0) is never called on it.
                            if(line.isEmpty()) {
                                ch = '#';
                            } else {
                                ch = line.charAt(0);
                            }

                            // A leading space also marks a comment line, so indented data lines
                            // are skipped whole and data must start in the first column.
                            if (ch != '#' && ch != '/' && ch != ';' && ch != '%' && ch != ' ') {
                                // A first letter among M, S, F, C, H, B makes the line a
                                // transformation line; any other first character is treated as
                                // brace data.
                                if ("MSFCHB".indexOf(ch) != -1) {
                                    ktrans = parseTransformation(line, ktrans, kline);
                                } else {    // non-transformation line
                                    ksub = parseFloorplanLine(line, ksub, kline);   // passing in brace level
                                }

                            }
                            // Counts every line, comments included, from 0; the parsers only use
                            // it in their error messages.
                            ++kline;
                            line = reader.readLine();
                        }
                    }       // end of buffered reader

                }       // end of input stream reader

                inputStream.close();
            }       // end of input stream

            catch (FileNotFoundException e) {
                if(MainActivity.DBG) Log.w(TAG, "File " + floorplansFileName + " not found (readFloorPlansTxtFile)");
                return null;
            }
        } catch ( IOException e ) {
            Log.e(TAG, "File " + floorplansFile + " I/O exception (readFloorPlansTxtFile)");
            return null;
        }

        if(MainActivity.DBG) {
            FloorPlan.showVector(LLCorner, "readFloorPlans", "LL floorplans");
            FloorPlan.showVector(URCorner, "readFloorPlans", "UR floorplans");
        }

        // round corners outward to multiples of the grid spacing
        for(int i=0; i<nDim; ++i) {
            double value;
            switch(i) {
                case 0:
                    value = Bayesian.dx;
                    break;
                case 1:
                    value = Bayesian.dy;
                    break;
                case 2:
                    value = Bayesian.dz;
                    break;
                default:
                    Log.e(TAG, "Invalid dimension " + i);
                    value = 0.;
                    break;
            }
            // A zero spacing would divide by zero below, so 0.5 m is used in its place.
            if(value == 0.) value = 0.5;
            // Truncation toward zero then one extra cell: with dx = 0.5, LL = 3.2 gives int(6.4 -
            // 1) = 5, so 2.5, and UR = 7.0 gives int(14 + 1) = 15, so 7.5; LL = -3.2 gives
            // int(-7.4) = -7, so -3.5.
            LLCorner[i] = ((int)(LLCorner[i]/value - 1.)) * value;
            URCorner[i] = ((int)(URCorner[i]/value + 1.)) * value;
        }
        if(MainActivity.DBG) {
            FloorPlan.showVector(LLCorner, "readFloorPlans", "LL floorplans");
            FloorPlan.showVector(URCorner, "readFloorPlans", "UR floorplans");
        }

        return floorPlans;
    }       // end readFloorPlansTxtFile

    /**
     * Scans the levels from the top down and returns the first index whose level lies strictly
     * below zin. With zFloors = {0, 2.6, 5.2} and nFloors 2, zin = 3 fails 5.2, passes 2.6 and
     * gives 1; zin = 2.6 exactly gives 0, and zin above 5.2 gives 2.
     */
    static int whichFloor (double zin) {
        for(int n=nFloors; n>=0 ; --n) {
            if(zin>zFloors[n]) return n;
        }
        return 0;       // below the lowest level
    }   // end whichFloor

    /**
     * Applies the 2x3 affine part of matrix to x and y, writing through temporaries so out and in
     * may be the same array, as callers here do. With [[0,2,10],[2,0,0]] and in (1,3), x = 6 + 10
     * = 16 and y = 2. bTranslation false uses only the linear part, for direction vectors; a null
     * matrix leaves out untouched.
     */
    static void transform(double[][] matrix, double[] out, double[] in, boolean bTranslation) {
        if(matrix == null) {
            Log.e("transform", "transform matrix is null");
            return;
        }
        double xtemp = matrix[0][0]*in[0] + matrix[0][1]*in[1];
        if(bTranslation) xtemp += matrix[0][2];    // translation
        double ytemp = matrix[1][0]*in[0] + matrix[1][1]*in[1];
        if(bTranslation) ytemp += matrix[1][2];    // translation
        out[0] = xtemp; out[1] = ytemp;
        // The z component is copied only when both arrays hold three values; two-element arrays
        // keep just x and y.
        if(in.length > 2 && out.length > 2) out[2] = in[2];         // preserve z-component
    }   // end of transform
    /**
     * Full affine map including translation; most callers use this form.
     */
    static void transform(double[][] matrix, double[] out, double[] in) {
        transform(matrix, out, in, true);
    }

    /**
     * Maps through the current geographical matrix trans.
     */
    static void transform(double[] out, double[] in) {
        transform(trans, out, in);
    }

    /**
     * Uses whatever inverse holds. It is valid only after makeInverse has run on the current
     * trans with a non-zero determinant.
     */
    static void inversetransform(double[] out, double[] in) {
        transform(inverse, out, in);
    }

    /**
     * Inverts the affine map by writing the adjugate of the 2x2 part plus the matching translation
     * terms, then dividing by the determinant, parked in inverse[2][2] so that cell ends at 1. For
     * [[2,0,4],[0,2,6]] the adjugate is [[2,0,-8],[0,2,-12]], det 4, giving
     * [[0.5,0,-2],[0,0.5,-3]]; (1,1) maps to (6,8) and back to (1,1). A zero determinant logs and
     * returns before the division.
     */
    static void makeInverse(double[][] inverse, double[][] trans) {
        // inverse of the 2-D affine transformation (rows 0 and 1 of trans), scaled by 1/determinant
        if(inverse == null) {
            Log.e("makeInverse", "inverse is null");
            return;
        }
        inverse[0][0] = trans[1][1]; 	inverse[0][1] = -trans[0][1];	inverse[0][2] = trans[0][1]*trans[1][2] - trans[1][1]*trans[0][2];
        inverse[1][0] = -trans[1][0]; 	inverse[1][1] = trans[0][0];	inverse[1][2] = trans[1][0]*trans[0][2] - trans[0][0]*trans[1][2];
        inverse[2][2] = trans[0][0]*trans[1][1] - trans[0][1]*trans[1][0];
        double det = inverse[2][2];
        if(det == 0.) {
            Log.e("makeInverse","zero determinant");
            showmatrix(trans,"makeInverse");
            return;
        }

        scalematrix(inverse,1./det);     // divide by determinant

    }       // end makeInverse

    /**
     * Multiplies every element by scl; the column count comes from row 0, so rows are taken to be
     * of equal length.
     */
    static void scalematrix(double[][] M, double scl) {
        for(int i=0; i<M.length; ++i) {
            for(int j=0; j<M[0].length; ++j) M[i][j] *= scl;
        }
    }

    /**
     * Logs one warning line per row as "[ a b c ]".
     */
    static void showmatrix(double[][] M, String TAG) {
        for(double[] x : M) {
            StringBuilder sb = new StringBuilder("[");
            for(double e : x) sb.append(" ").append(e);
            sb.append("]");
            Log.w(TAG, sb.toString());
        }

    }

    /**
     * Returns the number of M rows taken so far. The first character picks the action and the
     * values after the two-character prefix are split on commas. Any exception, such as a bad
     * number, is caught and logged and returns kt as it was on entry, so a failed M line does not
     * advance the row count.
     */
    static int parseTransformation(String line,  int kt, int ln) {        // ln = line number
/*
   Allowed transformation lines:

   M     one row of the transformation matrix (two such lines)
   F     floor levels in meters
   S     scale check: transforms a point and shows the distances
   C     clip center and clip radius
   H     staircase bounding box
   B     bounding box LLx LLy URx URy
 */
        String TAG = "parseTransformation";
        String delims;
        try {
            // A one-character line has no values after the prefix and is ignored.
            if (line.length() < 2) return kt;
            char ch = line.charAt(0);
            delims = "\\s*,\\s*";
            // substring(2) drops the letter and one separator, so "M 1, 0, 5" yields the pieces
            // "1", "0" and "5".
            String[] pieces = line.substring(2).split(delims);
            int npieces = pieces.length;
            switch(ch) {
                case 'M':   // row of 3x3 transformation matrix
                    // Only the first two M lines with at least three values fill rows 0 and 1; any
                    // other M line is logged, though kt still advances.
                    if(npieces >= 3 && (kt == 0 || kt == 1)) {
                        if(trans == null) {
                            trans = new double[][]{{1.,0.,0.},{0.,1.,0.},{0.,0.,1.}};
                        }
                        for(int k=0; k<3; ++k) {
                            trans[kt][k] = Double.parseDouble(pieces[k]);
                        }
                        if(MainActivity.bVerboseLogFlag && MainActivity.DBG) Log.v(TAG," M " + trans[kt][0] + " " + trans[kt][1] + " " + trans[kt][2] + " (ktrans " + kt + ")");
                        // compute inverse matrix corresponding to this transformation
                        if(inverse == null) {
                            inverse = new double[][]{{1.,0.,0.},{0.,1.,0.},{0.,0.,1.}};
                        }
                        // The inverse is recomputed after each row, so it matches the full matrix
                        // only after the second M line.
                        makeInverse(inverse, trans);
                     } else {
                        Log.e(TAG, "Parse error " + ln + " line " + line);
                    }
                    kt++;
                    break;

                case 'F':   // Number of floors, and their individual elevations in meters
                    // "F 0, 3, 6" gives nFloors 2, nDim 3 and zFloors {0, 3, 6}; a single value
                    // gives nFloors 0 and nDim 2.
                    nFloors = npieces - 1;
                    nDim = (nFloors <= 1)? 2: 3;
                    if(nFloors <= 1) thisFloor = 0;     // as parseCommonJson does for one floor
                    if(MainActivity.bVerboseLogFlag && MainActivity.DBG) Log.v(TAG, "nFloors " + nFloors + " nDim " + nDim);
                    FloorPlan.zFloors = new double[nFloors+1];
                    for(int n=0; n < npieces; ++n) {
                        zFloors[n] = Double.parseDouble(pieces[n]);
                        if(MainActivity.bVerboseLogFlag && MainActivity.DBG) Log.v(TAG, "Floor " + n + " " + zFloors[n] + " m");
                    }
                    // Index 2 of the corners is used, so they must already hold three components.
                    if(LLCorner != null && URCorner != null) {
                        // extend the z-range of LLCorner and URCorner
                        if(zFloors[0] < LLCorner[2]) {
                            LLCorner[2] = zFloors[0];
                        }
                        if(zFloors[npieces-1] > URCorner[2]) {
                            URCorner[2] = zFloors[npieces-1];
                        }
                    }   // end if both are not null
                    break;

                case 'C':   // Clipping: center coordinates followed by radius
                    // The last value is the radius and all before it the center: "C 5, 7, 3" gives
                    // center (5, 7) and radius 3.
                    int ndim = npieces - 1;
                    clipCenter = new double[ndim];
                    for(int n=0; n<ndim; ++n) {
                        clipCenter[n] = Double.parseDouble(pieces[n]);
                    }
                    clipRadius = Double.parseDouble(pieces[ndim]);
                    bClippingFlag = true;
                    if(MainActivity.bVerboseLogFlag && MainActivity.DBG) Log.v(TAG, "Clip  " + clipRadius);
                    break;


                // "H 1, 2, 4, 6" gives the box [0.5, 1.5, 4.5, 6.5]; each H line replaces the
                // previous staircase, so only one is kept.
                case 'H':   // Staircase bounding box with 4 arguments
                    if(npieces >= 4) {
                        // margin added around the staircase
                        double margin = 0.5;
                        double[] boundingbox = new double[4];
                        for (int k = 0; k < 4; ++k) {
                            double value = Double.parseDouble(pieces[k]);
                            if (k < 2) {
                                value -= margin;
                            } else {
                                value += margin;
                            }
                            boundingbox[k] = value;
                        }
                        // single staircase bounding box
                        stairBBoxes = new double[1][4];
                        stairBBoxes[0] = boundingbox;
                        nStaircases = 1;
                        if(MainActivity.bVerboseLogFlag && MainActivity.DBG) showVector(boundingbox, "parseTransform", "stair BBox" );
                    } else {
                        Log.e(TAG, "Parse error " + ln + " line " + line);
                    }

                    break;

                // Writes MainActivity.BBox and the x/y of both corners; LLCorner and URCorner must
                // already be allocated, and later contour points can only widen them.
                case 'B':   // Bounding box       LLx LLy URx URy
                    if(npieces >= 4) {
                        MainActivity.BBox = new double[4];
                        for (int k = 0; k < 4; ++k) {
                            MainActivity.BBox[k] = Double.parseDouble(pieces[k]);
                        }
                        if(MainActivity.bVerboseLogFlag && MainActivity.DBG) showVector(MainActivity.BBox, "parseTransform", "BBox");
                        LLCorner[0] = MainActivity.BBox[0];
                        LLCorner[1] = MainActivity.BBox[1];
                        URCorner[0] = MainActivity.BBox[2];
                        URCorner[1] = MainActivity.BBox[3];
                    } else {
                        Log.e(TAG, "Parse error " + ln + " line " + line);
                    }

                    break;

                // Logs how far the transformed point lies from the translation part, which is the
                // size of the point under the linear part of trans; trans must be set or the
                // exception path logs the line.
                case 'S':   // Scale check
                    if(npieces >= 2) {
                        // This option only shows the scale of the transformation
                        double [] xin = new double[2];
                        xin[0] = Double.parseDouble(pieces[0]);
                        xin[1] = Double.parseDouble(pieces[1]);
                        if(MainActivity.bVerboseLogFlag && MainActivity.DBG) Log.v(TAG, "xin " + xin[0] + " yin " + xin[1]);
                        double[] xout = new double[2];
                        transform(trans, xout, xin);
                        double xd = Math.abs(xout[0] - trans[0][2]);
                        double yd = Math.abs(xout[1] - trans[1][2]);
                        if(MainActivity.bVerboseLogFlag && MainActivity.DBG) Log.v(TAG, "xd  " + xd + " m yd  " + yd + " m");
                    } else {
                        Log.e(TAG, "Parse error " + ln + " line " + line);
                    }

                    break;

                default:
                    Log.e(TAG, "Parse error " + ln + " line " + line);
                    break;

            }   // end of switch

        } catch(Exception e) {
            Log.e(TAG, "ERROR: parsing line " + ln + " line " + line);
        }
        return kt;
    }   // end of parseTransformation

    /**
     * Returns the brace depth reached. Left braces at depths 0 to 3 start a new plan list, floor,
     * contour and coordinate; right braces at depths 4, 3 and 2 add the coordinate to its contour,
     * the contour to its floor and the floor to floorPlans. A right brace at depth 1 only returns
     * to depth 0.
     */
    static int parseFloorplanLine(String line, int ksub, int ln){
        /* Parses one line of nested braces
                {	floor plan
                    {	contour
                        {	x , y	}
                        ...
                    }
                }
                ksub is the current left brace depth; a % ends the line.
             */
        if(line.isEmpty()) return ksub;
        double[] coords = new double[2];    // for updating the corners
        double[] coordout = new double[2];  // transformed coordinates
        String TAG = "parseFloorplanLine";
        String delims;
        try {
            char ch = line.charAt(0);
            // The same comment characters as the caller are checked again, so direct calls skip
            // comment lines too.
            if(ch=='#' || ch=='/' || ch==';' || ch=='%' || ch==' ') return ksub;

            // All white space is removed first, so "1 , 2" and "1,2" give the same pieces.
            line = line.replaceAll("\\s+","");      // remove all white space
            // Zero-width look-arounds split before and after each brace, comma and percent sign
            // while keeping them as pieces: "{{1.5,2}}" becomes "{", "{", "1.5", ",", "2", "}",
            // "}".
            delims = "((?<=\\{)|(?=\\{)|(?<=})|(?=})|(?<=,)|(?=,)|(?<=%)|(?=%)|\\s+)";  // we want the delimiters
            String[] pieces = line.split(delims);
            int npieces = pieces.length;
            for(int kpiece=0; kpiece<npieces;kpiece++){
                String piece = pieces[kpiece];
                // The split can yield empty strings between adjacent delimiters; these are
                // skipped.
                if (piece != null && !piece.isEmpty()) {
                    int nPiece;
                    switch (piece) {
                        case "{":
                            nPiece = 1;         // left brace
                            break;
                        case "}":
                            nPiece = 2;         // right brace
                            break;
                        case ",":
                            nPiece = 0;         // comma
                            break;
                        case "%":
                            nPiece = 3;         // comment
                            break;
                        default:
                            nPiece = -1;        // probably numeric
                            break;
                    }
                    switch (nPiece) {
                        // A left brace at depth 4 is only logged; the depth is still increased.
                        case 1:                         // --------------- left braces -----------------
                            switch (ksub) {
                                case 0:
                                    floorPlans = new ArrayList<>();
                                    break;
                                case 1:
                                    floor = new ArrayList<>();
                                    break;
                                case 2:
                                    contour = new ArrayList<>();
                                    break;
                                case 3:
                                    coordin = new float[2];     // array of 2 floats for [x,y]
                                    coordIndex = 0;
                                    break;
                                case 4:
                                    Log.e(TAG, "ERROR: left brace at bottom level (" + piece + ") line " + ln + " " + line);
                                    break;
                            }
                            ++ksub;
                            break;

                        case 2:                         // ------------ right braces ------------------
                            switch (ksub) {
                                case 0:
                                    Log.e(TAG, "ERROR: right brace at top level (" + piece + ") line " + line);
                                    break;
                                case 2:
                                    floorPlans.add(floor);
                                    break;
                                case 3:
                                    floor.add(contour);
                                    break;
                                case 4:
                                    contour.add(coordin);
                                    break;
                            }
                            --ksub;
                            break;

                        // A percent sign ends the line: the pieces after it are ignored and the
                        // current depth is returned.
                        case 3:                         // ------------ comment: ignore rest of line ------------------
                            return ksub;

                        case 0:                         // ------------ commas ------------------
                            switch (ksub) {
                                case 0:
                                    Log.e(TAG, "ERROR: comma at top level (" + piece + ") line " + line);
                                    break;
                                case 1:
                                    break;
                                case 2:
                                    break;
                                case 3:
                                    break;
                                // Commas advance the component index only inside a coordinate; at
                                // depths 1 to 3 they just separate items.
                                case 4:
                                    ++coordIndex;
                                    break;
                            }
                            break;
                        default:
                            switch (ksub) {
                                case 0:
                                case 1:
                                case 2:
                                case 3:
                                    Log.e(TAG, "ERROR: piece (" + piece + ")  depth " + ksub + " line " + line);
                                    break;
                                case 4:
                                    double cnext;
                                    // The component index limit follows nDim, so a z value is
                                    // allowed only when several floors were declared. Since
                                    // coordin holds [x, y], a z value is passed over.
                                    if (coordIndex > nDim-1) {      // more coordinates than dimensions
                                        Log.e(TAG, "Parse error " + ln + " line " + line);
                                        break;
                                    } else if (coordIndex > 1) {
                                        break;
                                    } else if (piece.equals("INVALID")) {
                                        coordin[coordIndex] = INVALID;
                                        break;
                                    }
                                    // A piece that is not a number throws, and the outer catch
                                    // logs it and returns the depth reached so far, so braces
                                    // after it on that line are not counted.
                                    cnext = Double.parseDouble(piece);
                                    // The marker is kept as it is; invalid points do not affect
                                    // the corners.
                                    if(cnext == INVALID) coordin[coordIndex] = INVALID;
                                    else if (inGeographical) {
                                        coordin[coordIndex] = (float) (cnext - origin[coordIndex]);
                                    } else {
                                        if(nMetric) {
                                            coordin[coordIndex] = (float) cnext;
                                        } else {
                                            coordin[coordIndex] = (float) (cnext * MetersPerInch);
                                        }
                                    }
                                    // The corners change once y is stored and both values are
                                    // valid; a geographical offset is first mapped through trans
                                    // into meters. A point (10, 4) with LLCorner (0, 5) lowers
                                    // LLCorner[1] to 4.
                                    if(coordIndex == 1 && coordin[0] != INVALID && coordin[1] != INVALID) {
                                        // have both x and y: update the corners
                                        if (inGeographical) {
                                            coords[0] = coordin[0];
                                            coords[1] = coordin[1];
                                            transform(trans, coordout, coords);
                                        } else {
                                            coordout[0] = coordin[0];
                                            coordout[1] = coordin[1];
                                        }
                                        if(coordout[0] < LLCorner[0]) LLCorner[0] = coordout[0];
                                        if(coordout[1] < LLCorner[1]) LLCorner[1] = coordout[1];
                                        if(coordout[0] > URCorner[0]) URCorner[0] = coordout[0];
                                        if(coordout[1] > URCorner[1]) URCorner[1] = coordout[1];
                                    }
                                    break;
                            }
                            break;
                    }       // end of switch on nPiece
                }           // end of text seen
            }       // end of loop over pieces
        } catch(Exception e) {
            Log.e(TAG, "ERROR: parsing line " + ln + " line " + line);
        }

        return ksub;
    }   // end of parseFloorplanLine

    /**
     * Joins the values with spaces after an optional prefix and logs the line at warning level.
     */
    public static void showVector(double[] vec, String TAG, String prefix) {
        StringBuilder sb = new StringBuilder(256);
        if(prefix != null) sb.append(prefix).append(" ");
        sb.append("[");
        for(double v: vec) sb.append(" ").append(v);
        sb.append("]");
        Log.w(TAG, sb.toString());
    }   // end of showVector with a prefix

    public static void showVector(double[] vec, String TAG) {
        FloorPlan.showVector(vec, TAG, null);
    }   // end of showVector


    /**
     * Returns the whole text with a newline after each line, or null when the file is missing or a
     * read fails. Keeping every character matters because JSON error positions are character
     * offsets into this string.
     */
    static String readJsonFile(File fJsonFile) {
        // Read file into a string
        if(MainActivity.DBG) Log.v("readJsonFile", String.valueOf(fJsonFile));
        StringBuilder sb = new StringBuilder(4096);
        try {
            try (InputStream inputStream = new FileInputStream(fJsonFile)) {

                try (InputStreamReader inputStreamReader = new InputStreamReader(inputStream)) {
                    try (BufferedReader reader = new BufferedReader(inputStreamReader)) {

                        // read line by line
                        String line = reader.readLine();
                        while (line != null) {
                            sb.append(line).append("\n");
                            line = reader.readLine();
                        }
                    }       // end of buffered reader

                }       // end of input stream reader

                inputStream.close();
            }       // end of input stream

            catch (FileNotFoundException e) {
                if(MainActivity.DBG) Log.w("readJsonFile", "File " + fJsonFile + " not found (readJsonFile)");
                return null;
            }
        } catch ( IOException e ) {
            Log.e("readJsonFile", "File " + fJsonFile + " I/O exception (readJsonFile)");
            return null;
        }

        return sb.toString();
    }       // end readJsonFile


    /**
     * Parses s, retrying with small repairs at the reported error position: a comma there that was
     * not inserted by this method is removed, a comma inserted on the previous pass is changed to
     * a colon, and otherwise a comma is inserted. It returns the parsed object, or null when no
     * attempt succeeds.
     */
    public static JSONObject parseJsonString(String s) {
        JSONObject object = null;
        int icycle = 0;
        int lastComma = -1;         // where a comma was last inserted
        int lastRemoved = -1;       // where a comma was last removed
        int lastColon = -1;         // where a comma was last replaced by a colon
        while(object == null) {
            try {
                object = new JSONObject(s);
            } catch (JSONException e) {
                int perr = logJSONException(e);
                // logJSONException returns -1 when no position can be read; then the decrement
                // goes negative, no repair is tried, and the loop ends with a null object.
                if(--perr>=0) {      // may be hanging comma
                    // Steps back over white space and control characters (every char up to ' ') to
                    // the last visible character before the error.
                    for(; perr>=0 && s.charAt(perr)<=' '; --perr) ;     // skip backwards to char before space
                    if(s.charAt(perr) == ',' && perr != lastComma){
                        // try taking it out
                        s = s.substring(0,perr) + s.substring(perr+1);
                        Log.w("parseJson", "Removing comma at " + perr);
                        lastRemoved = perr;
                    } else if(s.charAt(perr) == ',' && perr == lastComma){
                            // try replacing it with a colon
                            s = s.substring(0,perr) + ":" + s.substring(perr+1);
                            Log.w("parseJson", "Replacing comma at " + perr  + " with colon");
                            lastColon = perr;
                    } else {
                        // try inserting it
                        s = s.substring(0,perr) + "," + s.substring(perr);
                        Log.w("parseJson", "Adding a comma at " + perr);
                        lastComma = perr;   // remembered so a second failure here tries a colon instead
                    }
                    // True only on a pass that inserted a comma, since the removal and colon
                    // branches leave no comma at perr.
                    boolean bInserted = perr == lastComma && s.charAt(perr) == ',';    // this edit added a comma
                    // An insertion where a comma was removed earlier, or where a colon was tried,
                    // stops the loop instead of retrying.
                    if(bInserted && lastComma == lastRemoved) {
                        Log.e("parseJson", "not trying comma where we removed a comma " + lastComma + " " + lastRemoved);
                    } else if(bInserted && lastComma == lastColon) {
                        Log.e("parseJson", "not trying a comma where we tried a colon " + lastComma + " " + lastColon);
                    } else {
                        // At most three edited versions are parsed; the fourth edit is made but
                        // the loop then gives up.
                        if(++icycle < 4) continue;
                        Log.e("parseJson", "Giving up - tried four changes to JSON code");
                    }
                }
            }
            // Reached after a successful parse, after giving up, or when no error position is
            // known.
            break;
        }

        // icycle counts edits, so a value above 0 means the text was changed and the warning toast
        // tells whether parsing finally worked.
        if(icycle > 0) {    // we had to make some changes
            String s2 = "JSON error at char " + perrSaved;
            if(object == null) s2 += " - result NOT OK";
            else s2 += " - result MAY BE OK";
            Log.e("parseJson",s2);
            String errorMsg = s2;
            MainActivity.postToast(errorMsg,1);
        }
        return object;
    }   // end of parseJsonString

    /**
     * Same flow as readFloorPlansTxt, but with the .json suffix and readFloorPlansJsonFile as the
     * parser.
     */
    static ArrayList<ArrayList<ArrayList<float[]>>> readFloorPlansJson(File fAppDir, String floorPlansFileName) {
        if (fAppDir == null) {
            Log.e("readFloorPlansJson", "App Directory null?");
            return null;
        }
        if (floorPlansFileName == null || floorPlansFileName.isEmpty()) {
            Log.w("readFloorPlansJson", "No floor plans (" + floorPlansFileName + ")?");
            return null;
        }

        String filename = fAppDir + File.separator + floorPlansFileName + ".json";
        if(MainActivity.DBG) Log.i("readFloorPlansJson", "Trying to read " + filename);
        floorPlans = readFloorPlansJsonFile(filename);
        if(floorPlans == null) {
            nFloorPlans = 0;
            return null;
        }
        nFloorPlans = floorPlans.size();
        if(MainActivity.DBG) Log.i("readFloorPlansJson", "Have read plans for " + nFloorPlans + " floors  (nFloors " + nFloors + ")");

        if(nFloorPlans != nFloors) Log.e("readFloorPlansJson", "ERROR: nFloorPlans " + nFloorPlans + " nFloors " + nFloors);
        return floorPlans;
    }   // end of readFloorPlansJson

    /**
     * Builds trans so that a (latitude, longitude) offset in degrees from origin becomes meters:
     * the longitude term is shrunk by cos(latitude), both rows are turned by angle, and all is
     * scaled by meters per degree. With angle 0 and origin latitude 60°, a longitude offset of
     * 0.001 gives x = 0.001 · 0.5 · 111111.1 ≈ 55.6 m and a latitude offset of 0.001 gives y ≈
     * 111.1 m.
     */
    public static void determineTransform() {
        // meters per degree (10000 km per 90 degrees)
        double mLatLon = 111111.11111111111;

        double clat = Math.cos((origin[0]*Math.PI)/180.);   // longitude scale at this latitude
        double theta = angle*Math.PI/180.;
        double c = Math.cos(theta);
        double s = Math.sin(theta);
        if(trans == null) trans = new double[][] {{1.,0.,0.},{0.,1.,0.},{0.,0.,1.}};

        // The translation is zero because contour values already have origin subtracted before
        // they reach trans.
        trans[0][0] = s;        trans[0][1] = c*clat;   trans[0][2] = 0.;
        trans[1][0] = c;        trans[1][1] = -s*clat;  trans[1][2] = 0.;
        // Set to 1/mLatLon so that the scaling below brings this cell back to 1.
        trans[2][2] = 1./mLatLon;
        scalematrix(trans, mLatLon);
        if(MainActivity.bVerboseLogFlag && MainActivity.DBG) FloorPlan.showmatrix(trans, "transform");

        // compute inverse matrix corresponding to this transformation
        if(inverse == null) inverse = new double[][] {{1.,0.,0.},{0.,1.,0.},{0.,0.,1.}};
        // The inverse is rebuilt from the new trans so that inversetransform maps meters back to
        // degree offsets.
        makeInverse(inverse, trans);
        if(MainActivity.bVerboseLogFlag && MainActivity.DBG) FloorPlan.showmatrix(inverse,"inverse");
    }   // end of determineTransform

    /**
     * Reads size values from the array; a missing or non-numeric entry becomes 0, so [1, 2] read
     * with size 3 gives {1, 2, 0}.
     */
    public static double[] readJsonVector(JSONArray jOrder, int size) {
        double[] vector = new double[size];
        for(int j=0; j<size; ++j) vector[j] = jOrder.optDouble(j, 0.);
        return vector;
    }   // end of readJsonVector
    /**
     * Grows a [LLx, LLy, URx, URy] box on every side: [0, 0, 4, 6] with margin 0.5 becomes [-0.5,
     * -0.5, 4.5, 6.5].
     */
    public static void addBBoxMargin(double[] BBox, double margin) {
        BBox[0] -= margin;
        BBox[1] -= margin;
        BBox[2] += margin;
        BBox[3] += margin;
    }       // end of addBBoxMargin

    /**
     * Multiplies all four box values by scl, e.g. inches to meters with MetersPerInch.
     */
    public static void scaleBBox(double[] BBox, double scl) {
        for(int i=0; i<4; ++i) BBox[i] *= scl;
    }       // end of scaleBBox

    /**
     * Maps the two corners through M and then sorts each axis, so a mirroring matrix still gives
     * LL ≤ UR: negating x turns [1, 2, 3, 4] into corners (-1, 2) and (-3, 4), stored as [-3, 2,
     * -1, 4]. The corners are copied first, so boxin and boxout may be the same array.
     */
    public static void transformBBox(double[][] M, double[] boxin, double[] boxout) {
        double[] LL = new double[2];
        double[] UR = new double[2];
        LL[0] = boxin[0];   LL[1] = boxin[1];
        UR[0] = boxin[2];   UR[1] = boxin[3];
        transform(M, LL, LL);
        transform(M, UR, UR);
        if(LL[0] > UR[0]) {     // swap if out of order
            double temp = LL[0];    LL[0] = UR[0];  UR[0] = temp; }
        if(LL[1] > UR[1]) {     // swap if out of order
            double temp = LL[1];    LL[1] = UR[1];  UR[1] = temp; }
        boxout[0] = LL[0];  boxout[1] = LL[1];
        boxout[2] = UR[0];  boxout[3] = UR[1];
    }   // end of transformBBox

    /**
     * Applies the keys shared by floor-plan and bbox JSON, each optional, leaving the current
     * static values when a key is absent. The order matters: units and pre-matrix come before the
     * bbox, staircases and marks that they convert; type, angle and origin come before the
     * geographical transform; an explicit matrix then overrides it; floor heights come after the
     * bbox has allocated the corners.
     */
    public static void parseCommonJson(JSONObject json, String TAG) {
        if(json == null) return;
        if(MainActivity.bTraceFlag) Log.w(TAG, "Entering FloorPlan: parseCommonJson called from " + TAG);

        // input units
        if(json.has("units")) {
            String inputUnits = json.optString("units");         // metric or imperial
            if(MainActivity.bVerboseLogFlag && MainActivity.DBG) Log.w(TAG, "units \"" + inputUnits + "\"");
            // Matching is by lower-case substring, checking inches, imperial, meters, metric in
            // that order; any other value is logged and nMetric keeps its value.
            if(inputUnits.toLowerCase().contains("inches")) {     // Imperial - Use unit conversion!
                nMetric = false;
            } else if(inputUnits.toLowerCase().contains("imperial")) {     // Imperial - Use unit conversion!
                nMetric = false;
            } else if(inputUnits.toLowerCase().contains("meters")) {      // Metric - use directly
                nMetric = true;
            } else if(inputUnits.toLowerCase().contains("metric")) {      // Metric - use directly
                nMetric = true;
            } else {
                Log.e(TAG, "ERROR units " + inputUnits);

            }
        }

        // pre-matrix transform
        if(json.has("pre-matrix")) {
            JSONArray jPreMatrix = json.optJSONArray("pre-matrix");
            if(jPreMatrix == null || jPreMatrix.length() < 6) {
                Log.e(TAG,"ERROR pre-matrix format " + jPreMatrix);
            } else {
                if(MainActivity.bVerboseLogFlag && MainActivity.DBG) Log.w(TAG, "pre-matrix " + jPreMatrix);
                int k = 0;
                if(pretrans == null) {
                    pretrans = new double[][]{{1.,0.,0.},{0.,1.,0.},{0.,0.,1.}};
                }
                // Six values fill rows 0 and 1 in order: [a, b, c, d, e, f] becomes [[a, b, c],
                // [d, e, f]]; row 2 keeps its identity values.
                for(int i=0; i<2; ++i) for(int j=0; j<3; ++j) pretrans[i][j] = jPreMatrix.optDouble(k++, 0.);

                if(MainActivity.bVerboseLogFlag && MainActivity.DBG) FloorPlan.showmatrix(pretrans,"pre-transform");
            }
        }   // end of pre-matrix transform

        // key "type" with values "geographical", "cartesian" or "mixed"
        if(json.has("type")) {
            String inputType = json.optString("type");
            if(MainActivity.bVerboseLogFlag && MainActivity.DBG) Log.w(TAG, "type \"" + inputType + "\"");
            // "geographical" means latitude/longitude in and out, "cartesian" neither, "mixed"
            // Cartesian input with geographical output.
            if(inputType.toLowerCase().contains("geographical")) {    // Long/Lat - Use transformation
                outGeographical = true;
                inGeographical = true;
            } else if(inputType.toLowerCase().contains("cartesian")) { 	// Cartesian - don't bother with transformation
                outGeographical = false;
                inGeographical = false;
            } else if(inputType.toLowerCase().contains("mixed")) { 	// Cartesian input, geographical output
                outGeographical = true;
                inGeographical = false;
            } else {
                Log.e(TAG, "ERROR type " + inputType);
            }
        }

        // bounding box
        JSONArray jBBox = null;
        // The three spellings are tried in this order and the first key present is used.
        if(json.has("bbox")) {
            jBBox = json.optJSONArray("bbox");
        } else if(json.has("BBox")) {
            jBBox = json.optJSONArray("BBox");
        } else if(json.has("boundingbox")) {
            jBBox = json.optJSONArray("boundingbox");
        }
        if(jBBox != null) {
            if (jBBox.length() >= 4) {
                if(MainActivity.BBox != null) {
                    Log.e(TAG, "WARNING: BBox already defined?");
                    FloorPlan.showVector(MainActivity.BBox, "parseFloorPlan", "pre-existing BBox");
                }
                MainActivity.BBox = readJsonVector(jBBox, 4);       // [left, bottom, right, top]
                // The box is put into meters before the pre-transform, so pretrans works on
                // meters.
                if(!nMetric) FloorPlan.scaleBBox(MainActivity.BBox, MetersPerInch);

                if(MainActivity.DBG) FloorPlan.showVector(MainActivity.BBox, "parseFloorPlan", "BBox from json");
                if(pretrans != null) {
                    transformBBox(pretrans, MainActivity.BBox, MainActivity.BBox);
                    if(MainActivity.DBG) FloorPlan.showVector(MainActivity.BBox, "parseFloorPlan", "BBox from json");
                }
                // Corners that already exist are only widened by the box; otherwise new
                // three-component corners are made with z at 0.
                if (LLCorner != null && URCorner != null) {
                    if (MainActivity.DBG) {
                        Log.e(TAG, "LLCorner or URCorner are not null");
                    }
                    if (MainActivity.BBox[0] < LLCorner[0]) {
                        LLCorner[0] = MainActivity.BBox[0];
                    }
                    if (MainActivity.BBox[1] < LLCorner[1]) {
                        LLCorner[1] = MainActivity.BBox[1];
                    }
                    if (MainActivity.BBox[2] > URCorner[0]) {
                        URCorner[0] = MainActivity.BBox[2];
                    }
                    if (MainActivity.BBox[3] > URCorner[1]) {
                        URCorner[1] = MainActivity.BBox[3];
                    }
                } else {
                    LLCorner = new double[3];
                    URCorner = new double[3];
                    LLCorner[0] = MainActivity.BBox[0];
                    LLCorner[1] = MainActivity.BBox[1];
                    URCorner[0] = MainActivity.BBox[2];
                    URCorner[1] = MainActivity.BBox[3];
                }
                if(MainActivity.DBG) FloorPlan.showVector(LLCorner, "parseCommon", "LL Corner (BBox)");
                if(MainActivity.DBG) FloorPlan.showVector(URCorner, "parseCommon", "UR Corner (BBox)");
            } else {
                Log.e(TAG,"bbox wrong length " + jBBox.length());
            }
        } else if(MainActivity.BBox != null) {
            Log.i(TAG,"BBox already defined");
        } else {
            if(MainActivity.DBG) Log.v(TAG,"No bbox in this file");
        }

        double margin = 0.5;            // expand each staircase by this much
        if(json.has("staircase")) {
            JSONArray jStaircases = json.optJSONArray("staircase");
            if(MainActivity.DBG) Log.v(TAG,"staircase " + jStaircases);
            if(jStaircases != null) {
                // A single staircase is a flat array of four numbers and several are an array of
                // arrays; the test is whether element 0 is itself an array.
                JSONArray jStaircase = jStaircases.optJSONArray(0);
                if(jStaircase == null) {      // single staircase specified
                    if (jStaircases.length() >= 4) {
                        nStaircases = 1;
                        stairBBoxes = new double[nStaircases][4];   // nStaircases by 4
                        double[] stairBBox = readJsonVector(jStaircases, 4);
                        // expand each staircase by this much
                        FloorPlan.addBBoxMargin(stairBBox, margin);
                        if(MainActivity.bVerboseLogFlag && MainActivity.DBG) FloorPlan.showVector(stairBBox, "parseCommon", "stair BBox");
                        if(pretrans != null) {
                            transformBBox(pretrans, stairBBox, stairBBox);
                            if(MainActivity.bVerboseLogFlag && MainActivity.DBG) FloorPlan.showVector(stairBBox, "parseCommon", "stair BBox");
                        }
                        stairBBoxes[0] = stairBBox;
                    } else {
                        Log.e(TAG, "staircase wrong length " + jStaircases.length());
                    }
                } else {
                    nStaircases = jStaircases.length();   // multiple staircases specified
                    stairBBoxes = new double[nStaircases][4];   // nStaircases by 4
                    for(int i=0; i<nStaircases; ++i) {
                        jStaircase = jStaircases.optJSONArray(i);
                        if(jStaircase.length() >= 4) {
                            double[] stairBBox = readJsonVector(jStaircase, 4);
                            // expand each staircase by this much
                            FloorPlan.addBBoxMargin(stairBBox, margin);
                            if(MainActivity.bVerboseLogFlag && MainActivity.DBG) FloorPlan.showVector(stairBBox, "parseCommon", "stair BBox");
                            if(pretrans != null) {
                                transformBBox(pretrans, stairBBox, stairBBox);
                                if(MainActivity.bVerboseLogFlag && MainActivity.DBG) FloorPlan.showVector(stairBBox, "parseCommon", "stair BBox");
                            }
                            stairBBoxes[i] = stairBBox;
                        } else {
                            Log.e(TAG, "staircase wrong length " + jStaircase.length());
                        }
                    }       // end of staircase loop
                }
                if(MainActivity.DBG) Log.v(TAG,"nStaircases " + nStaircases);
            } else {
                Log.e(TAG,"ERROR staircase null");
            }
        }

        // angle of rotation in degrees
        if(json.has("angle")) {
            angle = json.optDouble("angle", 0.);
            if(MainActivity.bVerboseLogFlag && MainActivity.DBG) Log.w(TAG, "angle " + angle + " degrees");
                double rotation = 0.;
                if(pretrans != null){
                    // rotate the unit vector at this angle through the pre-transform (without translation)
                    double[] displacement = new double[2];
                    displacement[0] = Math.cos(Math.toRadians(angle));
                    displacement[1] = Math.sin(Math.toRadians(angle));
                    // invert sine terms
                    pretrans[0][1] = -pretrans[0][1];
                    pretrans[1][0] = -pretrans[1][0];
                    transform(pretrans, displacement, displacement, false);    // kill translation
                    rotation = Math.toDegrees(Math.atan2(displacement[1],displacement[0]));
                    pretrans[0][1] = -pretrans[0][1];
                    pretrans[1][0] = -pretrans[1][0];
                    angle = rotation;
                    if(MainActivity.bVerboseLogFlag && MainActivity.DBG) Log.w(TAG, "angle " + angle + " degrees");
                }
            bAngleValid = true;
        }
        // Only a warning; the angle is kept.
        if(!inGeographical && !outGeographical && angle != 0.) {
            Log.e(TAG, "Non-zero angle in Cartesian context? " + angle);
        }

        // survey origin.  Since it's hard to imagine a Cartesian origin other than (0,0)
        // origin only gets specified for geographical coordinates
        if(json.has("origin")) {
            JSONArray origins = json.optJSONArray("origin");      // latitude/longitude pair

            if(origins == null || origins.length() < 2) {
                Log.e(TAG,"ERROR origin " + origins);
            } else {
                origin[0] = origins.optDouble(0,0.);
                origin[1] = origins.optDouble(1,0.);
                if(MainActivity.bVerboseLogFlag && MainActivity.DBG) Log.w(TAG, "origin " + "[" + origin[0] + ", " + origin[1] + "]");
                if(!inGeographical && !outGeographical && (origin[0] != 0. || origin[1] != 0.)) {
                    Log.e(TAG, "Non-zero origin in Cartesian context? " + origin[0] + " " + origin[1]);
                }
            }
        }
        if(!inGeographical && !outGeographical) {
            Log.i(TAG,"parseCommonJson - No need for geographical transformation");
        } else {
            // Determine transformation implied by angle and origin
            if(origin[0] == 0. || origin[1] == 0.) {
                Log.e(TAG,"ERROR: geographical coordinates origin missing ");
                Log.e(TAG, "latitude0 " + origin[0] + " longitude0 " + origin[1] + " (Angle " + angle + ")");
            }
            // The geographical transform is built only when neither matrix exists, so a matrix set
            // earlier by an M line or an earlier call is kept.
            if(trans == null && inverse == null) {
                determineTransform();
            } else {
                if(MainActivity.DBG) Log.i(TAG,"Transform already defined");
            }
        }

        // explicit transformation matrix (two rows of three)
        if(json.has("matrix")) {
            JSONArray jTransform = json.optJSONArray("matrix");      // matrix format

            if(jTransform == null || jTransform.length() < 6) {
                Log.e(TAG,"ERROR matrix format " + jTransform);
            } else {
                if(MainActivity.bVerboseLogFlag && MainActivity.DBG) Log.w(TAG, "matrix " + jTransform);
                int k = 0;
                if(trans == null) {
                    trans = new double[][]{{1.,0.,0.},{0.,1.,0.},{0.,0.,1.}};
                }
                for(int i=0; i<2; ++i) for(int j=0; j<3; ++j) trans[i][j] = jTransform.optDouble(k++, 0.);

                if(MainActivity.bVerboseLogFlag && MainActivity.DBG) FloorPlan.showmatrix(trans,"transform");

                // compute inverse matrix corresponding to this transformation
                if(inverse == null) {
                    inverse = new double[][]{{1.,0.,0.},{0.,1.,0.},{0.,0.,1.}};
                }
                makeInverse(inverse, trans);
                if(MainActivity.bVerboseLogFlag && MainActivity.DBG) FloorPlan.showmatrix(inverse,"inverse");
            }
        }

        // The position needs at least two values; the third defaults to 0 and is kept as is,
        // because the pre-transform maps only x and y.
        if (json.has("time-position")) {
            JSONArray jposition = json.optJSONArray("time-position");
            if (jposition != null) {
                if (jposition.length() >= 2) {
                    ShowGrid.timeoffset = readJsonVector(jposition, 3);
                    if(MainActivity.bVerboseLogFlag && MainActivity.DBG) FloorPlan.showVector(ShowGrid.timeoffset, "parseCommon", "time position");
                    // transform position
                    if(pretrans != null) {
                        transform(pretrans, ShowGrid.timeoffset, ShowGrid.timeoffset);
                        if(MainActivity.bVerboseLogFlag && MainActivity.DBG) FloorPlan.showVector(ShowGrid.timeoffset, "parseCommon", "time position");
                    }
                }
            }
        }

        if (json.has("com-position")) {
            JSONArray jposition = json.optJSONArray("com-position");
            if (jposition != null) {
                if (jposition.length() >= 2) {
                    ShowGrid.comoffset = readJsonVector(jposition, 3);
                    if(MainActivity.bVerboseLogFlag && MainActivity.DBG) FloorPlan.showVector(ShowGrid.comoffset, "parseCommon", "COM position");
                    // transform position
                    if(pretrans != null) {
                        transform(pretrans, ShowGrid.comoffset, ShowGrid.comoffset);
                        if(MainActivity.bVerboseLogFlag && MainActivity.DBG) FloorPlan.showVector(ShowGrid.comoffset, "parseCommon", "COM position");
                    }
                }
            }
        }

        if (json.has("special-mark")) {
            JSONArray jposition = json.optJSONArray("special-mark");
            if (jposition != null) {
                if (jposition.length() >= 2) {
                    if(MainActivity.bVerboseLogFlag && MainActivity.DBG) Log.w(TAG, "special-mark " + jposition);
                    ShowGrid.specialmark = readJsonVector(jposition, 3);
                    if(MainActivity.bVerboseLogFlag && MainActivity.DBG) FloorPlan.showVector(ShowGrid.specialmark, "parseCommon", "special mark");
                    // transform position
                    if(pretrans != null) {
                        transform(pretrans, ShowGrid.specialmark, ShowGrid.specialmark);
                        if(MainActivity.bVerboseLogFlag && MainActivity.DBG) FloorPlan.showVector(ShowGrid.specialmark, "parseCommon", "special mark");
                    }
                }
            }
        }

        // The integer is used directly as the paint color, with the current color as the default.
        if(json.has("wallcolor")) {
            int wmcolor = ShowGrid.wallPaint.getColor();
            wmcolor = json.optInt("wallcolor", wmcolor);
            ShowGrid.wallPaint.setColor(wmcolor);
            if(MainActivity.DBG) Log.v(TAG,"wallcolor 0X" + Integer.toHexString(wmcolor).toUpperCase());
        }

        if(json.has("maxBlackMask")) {
            Bayesian.maxBlackMask = json.optInt("maxBlackMask", Bayesian.maxBlackMask);
        }


        // N levels give N-1 floors: [0, 3, 6, 9] gives nFloors 3 and nDim 3, while [0, 3] gives
        // one floor, nDim 2 and thisFloor 0.
        if(json.has("floorheight")) {
            JSONArray jZFloors = json.optJSONArray("floorheight");
            if(jZFloors != null) {
                int nLevels = jZFloors.length();
                nFloors = nLevels - 1;
                if(nFloors > 1) {
                    nDim = 3;
                } else {
                    nDim = 2;
                    FloorPlan.thisFloor = 0;
                }
                if(MainActivity.bVerboseLogFlag && MainActivity.DBG) Log.v(TAG, "nFloors " + nFloors + " (nDim " + nDim + ")");
                FloorPlan.zFloors = FloorPlan.readJsonVector(jZFloors, nLevels);
                if(MainActivity.DBG) FloorPlan.showVector(FloorPlan.zFloors, "parseCommon", "Floor levels");
                if(LLCorner != null && URCorner != null) {
                    // extend the z-range of LLCorner and URCorner
                    if(zFloors[0] < LLCorner[2]) {
                        LLCorner[2] = zFloors[0];
                    }
                    if(zFloors[nLevels-1] > URCorner[2]) {
                        URCorner[2] = zFloors[nLevels-1];
                    }
                } else {
                    Log.e(TAG, "LLCorner and URCorner null");
                }
            } else {
                Log.e(TAG, "ERROR floorheight format null");
            }
        } else {
            // Without a floorheight key, levels set by an earlier call or F line are kept; only
            // when none exist is the single default floor made.
            if(FloorPlan.zFloors == null) {
                if(MainActivity.DBG) Log.w(TAG, "parseCommonJson - floorheight missing - using default " + defHeight);
                int nLevels = 2;
                nFloors = nLevels - 1;
                nDim = 2;
                FloorPlan.zFloors = new double[nLevels];
                FloorPlan.zFloors[0] = 0.;
                FloorPlan.zFloors[1] = defHeight;
                if (LLCorner != null && URCorner != null) {
                    if (0. < LLCorner[2]) {
                        LLCorner[2] = 0.;
                    }
                    if (FloorPlan.zFloors[nLevels - 1] > URCorner[2]) {
                        URCorner[2] = FloorPlan.zFloors[nLevels - 1];
                    } else {
                        Log.e(TAG, "LLCorner or URCorner null");
                    }
                }
            } else {
                if(MainActivity.DBG) Log.i(TAG,"Floor height(s) already defined");
            }
        }

        // A floor in 0..nFloors-1 restricts the grid to two dimensions; any other value is logged
        // and becomes 0 with nDim unchanged.
        if (json.has("floor")) {
            thisFloor = json.optInt("floor", -1);
            if(thisFloor >=0 && thisFloor < nFloors) {
                nDim = 2;
                if(MainActivity.DBG) Log.v(TAG, "Restricting to floor number " + thisFloor + " (nDim " + nDim + ")");
            } else {
                Log.e(TAG, "Invalid specification for \"floor\" " + thisFloor + " nFloors " + nFloors);
                thisFloor = 0;
            }
        }

        if(json.has("interior")) {
            int nInterior;
            JSONArray jInteriors = json.optJSONArray("interior");
            if(jInteriors != null) {
                // As with staircases, element 0 decides between one flat point and an array of
                // points.
                JSONArray jInterior = jInteriors.optJSONArray(0);
                if(jInterior == null) {      // single interior point specified
                    nInterior = 1;
                    interior = new double[nInterior][];
                    double[] inpoint = FloorPlan.readJsonVector(jInteriors, 3);
                    if (MainActivity.DBG) FloorPlan.showVector(inpoint, "parseCommon", "interior");
                    if(pretrans != null) {
                        transform(pretrans, inpoint, inpoint);
                        if (MainActivity.DBG) FloorPlan.showVector(inpoint, "parseCommon", "interior");
                    }
                    interior[0] = inpoint;
                } else {                      // multiple interior points specified
                    nInterior = jInteriors.length();
                    interior = new double[nInterior][];   // 3 coordinates X/Y/floor
                    for(int i=0; i<nInterior; ++i) {
                        jInterior = jInteriors.optJSONArray(i);
                        if(jInterior != null) {
                            double[] inpoint = FloorPlan.readJsonVector(jInterior, 3);
                            if (MainActivity.DBG) FloorPlan.showVector(inpoint, "parseCommon", "interior");
                            if(pretrans != null) {
                                transform(pretrans, inpoint, inpoint);
                                if (MainActivity.DBG) FloorPlan.showVector(inpoint, "parseCommon", "interior");
                            }
                            interior[i] = inpoint;
                        } else {
                            Log.e(TAG,"ERROR ");
                        }
                    }       // end of interior loop
                }
            } else {
                Log.e(TAG,"ERROR " + json);
            }
        }   // end if interior items

        // Same single-or-list handling as interior; a list element that is not an array leaves a
        // null row.
        if(json.has("inaccessible")) {
            int nInaccessible;
            JSONArray jInaccessibles = json.optJSONArray("inaccessible");
            if(jInaccessibles != null) {
                nInaccessible = jInaccessibles.length();
                JSONArray jInaccessible = jInaccessibles.optJSONArray(0);
                if(jInaccessible == null) {      // single inaccessible point specified
                    inaccessible = new double[1][];
                    double[] inpoint = FloorPlan.readJsonVector(jInaccessibles, 3);
                    if (MainActivity.DBG) FloorPlan.showVector(inpoint, "parseCommon", "inaccessible");
                    if(pretrans != null) {
                        transform(pretrans, inpoint, inpoint);
                        if (MainActivity.DBG) FloorPlan.showVector(inpoint, "parseCommon", "inaccessible");
                    }
                    inaccessible[0] = inpoint;
                } else {                      // multiple inaccessible specified
                    inaccessible = new double[nInaccessible][];   // 3 coordinates X/Y/floor
                    for(int i=0; i<nInaccessible; ++i) {
                        jInaccessible = jInaccessibles.optJSONArray(i);
                        if(jInaccessible != null) {
                            double[] inpoint = FloorPlan.readJsonVector(jInaccessible, 3);
                            if (MainActivity.DBG) FloorPlan.showVector(inpoint, "parseCommon", "inaccessible");
                            if(pretrans != null) {
                                transform(pretrans, inpoint, inpoint);
                                if (MainActivity.DBG) FloorPlan.showVector(inpoint, "parseCommon", "inaccessible");
                            }
                            inaccessible[i] = inpoint;
                        } else {
                            Log.e(TAG,"ERROR ");
                        }
                    }       // end of inaccessible loop
                }
            } else {
                Log.e(TAG,"ERROR " + json);
            }
        }   // end if inaccessible items

        // Stored as the raw string; it is logged at error level so it shows up in the log.
        if(json.has("group-mask")) {
            MainActivity.mGroupMask = json.optString("group-mask");
            Log.e(TAG,"group-mask " + MainActivity.mGroupMask);
        }

        if(MainActivity.bTraceFlag) Log.w(TAG, "Exiting parseCommonJson");
    }       // end of parseCommonJson


    /**
     * Reads each optional key with its current value as the default, so absent keys keep their
     * settings, and writes the results into static fields of MainActivity, Responder,
     * FTMRTT_Service, ShowGrid and Bayesian. After the model parameters are read, the one- or
     * two-sided set is selected.
     */
    public static void parseParametersJson(JSONObject json, String TAG) {
        if(MainActivity.bTraceFlag) Log.w(TAG, "Entering FloorPlan: parseParametersJson called from " + TAG);
        if(json == null) return;

        MainActivity.nDimSeconds = json.optInt("DimSeconds", MainActivity.nDimSeconds);
        MainActivity.bMLflag = json.optBoolean("MostLikely", MainActivity.bMLflag);

        MainActivity.mRangingWaitMsec = json.optInt("rangingWaitMsec", MainActivity.mRangingWaitMsec);

        MainActivity.bUseLocationFlag = json.optBoolean("useLocation", MainActivity.bUseLocationFlag);
            MainActivity.bKeepTrackOfHeading = json.optBoolean("keepTrackOfHeading",MainActivity.bKeepTrackOfHeading);
            MainActivity.bShowHeading = json.optBoolean("showHeading", MainActivity.bShowHeading);
            MainActivity.bShowNorth = json.optBoolean("showNorth", MainActivity.bShowNorth);

        Responder.bCheckValidity = json.optBoolean("checkValidity", Responder.bCheckValidity);
        Responder.bSuppressOffsets = json.optBoolean("suppressOffsets", Responder.bSuppressOffsets);
            Responder.bUseMedianFlag = json.optBoolean("useMedianFlag", Responder.bUseMedianFlag);
                Responder.nRTThistory = json.optInt("RTThistory", Responder.nRTThistory);
            FTMRTT_Service.bResortRequestResponders = json.optBoolean("resortRequestResponders", FTMRTT_Service.bResortRequestResponders);

        ShowGrid.bShowBSSID = json.optBoolean("ShowBSSID", ShowGrid.bShowBSSID);
        ShowGrid.bShowAltitude = json.optBoolean("ShowAltitude", ShowGrid.bShowAltitude);
        ShowGrid.bShowBorderFlag = json.optBoolean("ShowBorder", ShowGrid.bShowBorderFlag);
        ShowGrid.bShowTileGaps = json.optBoolean("ShowTileGaps", ShowGrid.bShowTileGaps);
        ShowGrid.bShowRespondersFlag = json.optBoolean("ShowResponders", ShowGrid.bShowRespondersFlag);
        Bayesian.bInsertWallsFlag = json.optBoolean("InsertWalls", Bayesian.bInsertWallsFlag);
        Bayesian.bFillExteriorFlag = json.optBoolean("FillExterior", Bayesian.bFillExteriorFlag);

        Bayesian.stdevmax = json.optDouble("stdevmax", Bayesian.stdevmax);
        Bayesian.stdevmin = json.optDouble("stdevmin", Bayesian.stdevmin);

        Bayesian.phoneLevel = json.optDouble("phoneLevel", Bayesian.phoneLevel);

        Bayesian.dx = json.optDouble("dx", Bayesian.dx);
        Bayesian.dy = json.optDouble("dy", Bayesian.dy);
        Bayesian.dz = json.optDouble("dz", Bayesian.dz);
        Bayesian.drange = json.optDouble("drange", Bayesian.drange);
        Bayesian.fillDelta = json.optInt("fillDelta", Bayesian.fillDelta);
        Bayesian.rttResponseTime = json.optInt("rttResponseTime", Bayesian.rttResponseTime);
        Bayesian.rttOverheadTime = json.optInt("rttOverheadTime", Bayesian.rttOverheadTime);
        Bayesian.walkingSpeed = json.optDouble("walkingSpeed", Bayesian.walkingSpeed);
        Bayesian.emptyFraction = json.optDouble("emptyFraction", Bayesian.emptyFraction);
        Bayesian.fillFraction = json.optDouble("fillFraction", Bayesian.fillFraction);
        Bayesian.pFloor = json.optDouble("pFloor", Bayesian.pFloor);
        Bayesian.phoneLevel = json.optDouble("phoneLevel", Bayesian.phoneLevel);

        // burst sizes are clamped to 2..31 unless 0
        MainActivity.nForcedBurstSize = json.optInt("burst",MainActivity.nForcedBurstSize);
        if(MainActivity.nForcedBurstSize != 0) {
            if(MainActivity.nForcedBurstSize < 2) {
                MainActivity.nForcedBurstSize = 2;
            } else if(MainActivity.nForcedBurstSize > 31) {
                MainActivity.nForcedBurstSize = 31;
            }
        }
        MainActivity.nForcedOnesidedBurstSize = json.optInt("burst-onesided",MainActivity.nForcedOnesidedBurstSize);
        if(MainActivity.nForcedOnesidedBurstSize != 0) {
            if(MainActivity.nForcedOnesidedBurstSize < 2) {
                MainActivity.nForcedOnesidedBurstSize = 2;
            } else if(MainActivity.nForcedOnesidedBurstSize > 31) {
                MainActivity.nForcedOnesidedBurstSize = 31;
            }
        }


        MainActivity.mScanInterval = json.optInt("scanInterval",MainActivity.mScanInterval);
        // The scan interval is raised to at least 3, so 1 becomes 3.
        if(MainActivity.mScanInterval< 3) {
            MainActivity.mScanInterval = 3;
        }
        MainActivity.mKeepAlive = json.optInt("keepAlive",MainActivity.mKeepAlive);

        // Gaussian and HP observation model parameters
        Bayesian.bGaussianObsModel = json.optBoolean("GaussianObsModel",Bayesian.bGaussianObsModel);
        Bayesian.muGaussian = json.optDouble("muGaussian",Bayesian.muGaussian);
        Bayesian.sigmaGaussian = json.optDouble("sigmaGaussian",Bayesian.sigmaGaussian);

        Bayesian.bHPObsModel = json.optBoolean("HPObsModel", Bayesian.bHPObsModel);
        Bayesian.HPxo = json.optDouble("HPxo",Bayesian.HPxo);
        Bayesian.HPA = json.optDouble("HPA",Bayesian.HPA);
        Bayesian.HPalpha = json.optDouble("HPalpha",Bayesian.HPalpha);
        Bayesian.HPsigmazero = json.optDouble("HPsigmazero",Bayesian.HPsigmazero);
        Bayesian.HPsigmaslope = json.optDouble("HPsigmaslope",Bayesian.HPsigmaslope);
        Bayesian.HPbeta = json.optDouble("HPbeta",Bayesian.HPbeta);

        Bayesian.bFlatTopFlag2 = json.optBoolean("FlatTopFlag2", Bayesian.bFlatTopFlag2);
        Bayesian.bLinearFitFlag2 = json.optBoolean("LinearFitFlag2", Bayesian.bLinearFitFlag2);

        Bayesian.alphaleftCuspFixed2 = json.optDouble("alphaLeftCuspFixed2", Bayesian.alphaleftCuspFixed2);
        Bayesian.alpharightCuspFixed2 = json.optDouble("alphaRightCuspFixed2", Bayesian.alpharightCuspFixed2);
        Bayesian.alphaleftCuspOffset2 = json.optDouble("alphaLeftCuspOffset2", Bayesian.alphaleftCuspOffset2);
        Bayesian.alpharightCuspOffset2 = json.optDouble("alphaRightCuspOffset2", Bayesian.alpharightCuspOffset2);
        Bayesian.alphaleftCuspSlope2 = json.optDouble("alphaLeftCuspSlope2", Bayesian.alphaleftCuspSlope2);
        Bayesian.alpharightCuspSlope2 = json.optDouble("alphaRightCuspSlope2", Bayesian.alpharightCuspSlope2);

        Bayesian.rleftDefault2 = json.optDouble("rleftDefault2", Bayesian.rleftDefault2);
        Bayesian.rrightDefault2 = json.optDouble("rrightDefault2", Bayesian.rrightDefault2);
        Bayesian.alphaleftFixed2 = json.optDouble("alphaleftFixed2", Bayesian.alphaleftFixed2);
        Bayesian.alpharightFixed2 = json.optDouble("alpharightFixed2", Bayesian.alpharightFixed2);
        Bayesian.alphaleftOffset2 = json.optDouble("alphaleftOffset2", Bayesian.alphaleftOffset2);
        Bayesian.alpharightOffset2 = json.optDouble("alpharightOffset2", Bayesian.alpharightOffset2);
        Bayesian.alphaleftSlope2 = json.optDouble("alphaleftSlope2", Bayesian.alphaleftSlope2);
        Bayesian.alpharightSlope2 = json.optDouble("alpharightSlope2", Bayesian.alpharightSlope2);
        Bayesian.squirrelOffset2 = json.optDouble("squirrelOffset2", Bayesian.squirrelOffset2);
        // A positive forced offset replaces the value just read; the check that follows only logs
        // values outside the open range 0 to 1.
        if(FloorPlan.forceSquirrelOffset > 0.) Bayesian.squirrelOffset2 = FloorPlan.forceSquirrelOffset;
        if(Bayesian.squirrelOffset2 <= 0. || Bayesian.squirrelOffset2 >= 1.) Log.e(TAG, "ERROR squirrelOffset2 " + Bayesian.squirrelOffset2);
        Bayesian.stdevmin2 = json.optDouble("stdevmin2", Bayesian.stdevmin2);
        Bayesian.stdevmax2 = json.optDouble("stdevmax2", Bayesian.stdevmax2);
        Bayesian.RSSImin2 = json.optInt("RSSImin2", Bayesian.RSSImin2);

        Bayesian.bFlatTopFlag1 = json.optBoolean("FlatTopFlag1", Bayesian.bFlatTopFlag1);
        Bayesian.bLinearFitFlag1 = json.optBoolean("LinearFitFlag1", Bayesian.bLinearFitFlag1);

        Bayesian.alphaleftCuspFixed1 = json.optDouble("alphaLeftCuspFixed1", Bayesian.alphaleftCuspFixed1);
        Bayesian.alpharightCuspFixed1 = json.optDouble("alphaRightCuspFixed1", Bayesian.alpharightCuspFixed1);
        Bayesian.alphaleftCuspOffset1 = json.optDouble("alphaLeftCuspOffset1", Bayesian.alphaleftCuspOffset1);
        Bayesian.alpharightCuspOffset1 = json.optDouble("alphaRightCuspOffset1", Bayesian.alpharightCuspOffset1);
        Bayesian.alphaleftCuspSlope1 = json.optDouble("alphaLeftCuspSlope1", Bayesian.alphaleftCuspSlope1);
        Bayesian.alpharightCuspSlope1 = json.optDouble("alphaRightCuspSlope1", Bayesian.alpharightCuspSlope1);

        Bayesian.rleftDefault1 = json.optDouble("rleftDefault1", Bayesian.rleftDefault1);
        Bayesian.rrightDefault1 = json.optDouble("rrightDefault1", Bayesian.rrightDefault1);
        Bayesian.alphaleftFixed1 = json.optDouble("alphaleftFixed1", Bayesian.alphaleftFixed1);
        Bayesian.alpharightFixed1 = json.optDouble("alpharightFixed1", Bayesian.alpharightFixed1);
        Bayesian.alphaleftOffset1 = json.optDouble("alphaleftOffset1", Bayesian.alphaleftOffset1);
        Bayesian.alpharightOffset1 = json.optDouble("alpharightOffset1", Bayesian.alpharightOffset1);
        Bayesian.alphaleftSlope1 = json.optDouble("alphaleftSlope1", Bayesian.alphaleftSlope1);
        Bayesian.alpharightSlope1 = json.optDouble("alpharightSlope1", Bayesian.alpharightSlope1);
        Bayesian.squirrelOffset1 = json.optDouble("squirrelOffset1", Bayesian.squirrelOffset1);
        if(FloorPlan.forceSquirrelOffset > 0.) Bayesian.squirrelOffset1 = FloorPlan.forceSquirrelOffset;
        if(Bayesian.squirrelOffset1 <= 0. || Bayesian.squirrelOffset1 >= 1.) Log.e(TAG, "ERROR squirrelOffset1 " + Bayesian.squirrelOffset1);
        Bayesian.stdevmin1 = json.optDouble("stdevmin1", Bayesian.stdevmin1);
        Bayesian.stdevmax1 = json.optDouble("stdevmax1", Bayesian.stdevmax1);
        Bayesian.RSSImin1 = json.optInt("RSSImin1", Bayesian.RSSImin1);

        Bayesian.bFlatTopFlag0 = json.optBoolean("FlatTopFlag0", Bayesian.bFlatTopFlag0);
        Bayesian.bLinearFitFlag0 = json.optBoolean("LinearFitFlag0", Bayesian.bLinearFitFlag0);
        Bayesian.alphaleftCuspFixed0 = json.optDouble("alphaLeftCuspFixed0", Bayesian.alphaleftCuspFixed0);
        Bayesian.alpharightCuspFixed0 = json.optDouble("alphaRightCuspFixed0", Bayesian.alpharightCuspFixed0);
        Bayesian.alphaleftCuspOffset0 = json.optDouble("alphaLeftCuspOffset0", Bayesian.alphaleftCuspOffset0);
        Bayesian.alpharightCuspOffset0 = json.optDouble("alphaRightCuspOffset0", Bayesian.alpharightCuspOffset0);
        Bayesian.alphaleftCuspSlope0 = json.optDouble("alphaLeftCuspSlope0", Bayesian.alphaleftCuspSlope0);
        Bayesian.alpharightCuspSlope0 = json.optDouble("alphaRightCuspSlope0", Bayesian.alpharightCuspSlope0);

        Bayesian.rleftDefault0 = json.optDouble("rleftDefault0", Bayesian.rleftDefault0);
        Bayesian.rrightDefault0 = json.optDouble("rrightDefault0", Bayesian.rrightDefault0);
        Bayesian.alphaleftFixed0 = json.optDouble("alphaleftFixed0", Bayesian.alphaleftFixed0);
        Bayesian.alpharightFixed0 = json.optDouble("alpharightFixed0", Bayesian.alpharightFixed0);
        Bayesian.alphaleftOffset0 = json.optDouble("alphaleftOffset0", Bayesian.alphaleftOffset0);
        Bayesian.alpharightOffset0 = json.optDouble("alpharightOffset0", Bayesian.alpharightOffset0);
        Bayesian.alphaleftSlope0 = json.optDouble("alphaleftSlope0", Bayesian.alphaleftSlope0);
        Bayesian.alpharightSlope0 = json.optDouble("alpharightSlope0", Bayesian.alpharightSlope0);
        Bayesian.squirrelOffset0 = json.optDouble("squirrelOffset0", Bayesian.squirrelOffset0);
        if(FloorPlan.forceSquirrelOffset > 0.) Bayesian.squirrelOffset0 = FloorPlan.forceSquirrelOffset;
        if(Bayesian.squirrelOffset0 <= 0. || Bayesian.squirrelOffset0 >= 1.) Log.e(TAG, "ERROR squirrelOffset2 " + Bayesian.squirrelOffset0);
        Bayesian.stdevmin0 = json.optDouble("stdevmin0", Bayesian.stdevmin0);
        Bayesian.stdevmax0 = json.optDouble("stdevmax0", Bayesian.stdevmax0);
        Bayesian.RSSImin0 = json.optInt("RSSImin0", Bayesian.RSSImin0);

        // The choice uses bTwoSidedFlag as it stands before the "TwoSided" key is read further
        // down.
        if(MainActivity.bTwoSidedFlag) {
            Bayesian.selectTwoSidedRTT();
        } else {
            Bayesian.selectOneSidedRTT();
        }

        MainActivity.bUseServiceFlag = json.optBoolean("UseService", MainActivity.bUseServiceFlag);
        MainActivity.bWiFiScanFlag = json.optBoolean("DoWifiScan", MainActivity.bWiFiScanFlag);
            MainActivity.bShowRangingFlag = json.optBoolean("DoRanging", MainActivity.bShowRangingFlag);
            MainActivity.bShowPositionFlag = json.optBoolean("DoPosition", MainActivity.bShowPositionFlag);

            MainActivity.bUseFixedResponders = json.optBoolean("FixedResponders", MainActivity.bUseFixedResponders);

            MainActivity.bForce80211mcFlag = json.optBoolean("Force80211mc", MainActivity.bForce80211mcFlag);
            MainActivity.bIgnore24GHzFlag = json.optBoolean("Ignore24GHz", MainActivity.bIgnore24GHzFlag);
            MainActivity.bIgnore5GHzFlag = json.optBoolean("Ignore5GHz", MainActivity.bIgnore5GHzFlag);
            MainActivity.bIgnore6GHzFlag = json.optBoolean("Ignore6GHz", MainActivity.bIgnore6GHzFlag);
            MainActivity.bIgnoreUnadvertized = json.optBoolean("IgnoreUnadvertized", MainActivity.bIgnoreUnadvertized);

            MainActivity.bFloorPlanFlag = json.optBoolean("ShowFloorPlan", MainActivity.bFloorPlanFlag);
                MainActivity.bShowAPInfoFlag = json.optBoolean("ShowText", MainActivity.bShowAPInfoFlag);
                    MainActivity.bShowDistanceDifference = json.optBoolean("ShowDifference", MainActivity.bShowDistanceDifference);

            MainActivity.bSendToActivityFlag = json.optBoolean("UseMainScreen", MainActivity.bSendToActivityFlag);
            MainActivity.bShowNotificationsFlag = json.optBoolean("UseNotification", MainActivity.bShowNotificationsFlag);

                MainActivity.bDimScreenFlag = json.optBoolean("DimScreen", MainActivity.bDimScreenFlag);

            MainActivity.bTwoSidedFlag = json.optBoolean("TwoSided", MainActivity.bTwoSidedFlag);

            MainActivity.bUseFilePicker = json.optBoolean("FilePicker", MainActivity.bUseFilePicker);

        // Each cusp, default-range or fixed-slope pair is logged only under the flag combination
        // listed beside it.
        if(bShowParameters) {
            Log.i(TAG,"parseParameters: bShowParameters true");
            Log.i(TAG, "bGaussianObsModel " + Bayesian.bGaussianObsModel);

            Log.i(TAG, "bHPObsModel " + Bayesian.bHPObsModel);

            Log.i(TAG, "bFlatTopFlag0 " + Bayesian.bFlatTopFlag0 + " (one-sided 2.4 GHz) " + " bLinearFitFlag0 " + Bayesian.bLinearFitFlag0);
            Log.i(TAG, "bFlatTopFlag1 " + Bayesian.bFlatTopFlag1 + " (one-sided 5 GHz) " + " bLinearFitFlag1 " + Bayesian.bLinearFitFlag1);
            Log.i(TAG, "bFlatTopFlag2 " + Bayesian.bFlatTopFlag2 + " (two-sided) " + " bLinearFitFlag2 " + Bayesian.bLinearFitFlag2);

            if(!Bayesian.bFlatTopFlag0 && ! Bayesian.bLinearFitFlag0) {
                Log.i(TAG, "alphaleftCuspFixed0 " + Bayesian.alphaleftCuspFixed0 + "alpharightCuspFixed0 " + Bayesian.alpharightCuspFixed0);
            }
            if(!Bayesian.bFlatTopFlag1 && ! Bayesian.bLinearFitFlag1) {
                Log.i(TAG, "alphaleftCuspFixed1 " + Bayesian.alphaleftCuspFixed1 + "alpharightCuspFixed1 " + Bayesian.alpharightCuspFixed1);
            }
            if(!Bayesian.bFlatTopFlag2 && ! Bayesian.bLinearFitFlag2) {
                Log.i(TAG, "alphaleftCuspFixed2 " + Bayesian.alphaleftCuspFixed2 + "alpharightCuspFixed2 " + Bayesian.alpharightCuspFixed2);
            }

            if(Bayesian.bFlatTopFlag0 && ! Bayesian.bLinearFitFlag0) {
                Log.i(TAG, "rleftDefault0 " + Bayesian.rleftDefault0 + " rrightDefault0 " + Bayesian.rrightDefault0);
            }
            if(Bayesian.bFlatTopFlag0 && ! Bayesian.bLinearFitFlag0) {
                Log.i(TAG, "alphaleftFixed0 " + Bayesian.alphaleftFixed0 + " alpharightFixed0 " + Bayesian.alpharightFixed0);
            }

            if(Bayesian.bFlatTopFlag1 && ! Bayesian.bLinearFitFlag1) {
                Log.i(TAG, "rleftDefault1 " + Bayesian.rleftDefault1 + " rrightDefault1 " + Bayesian.rrightDefault1);
            }
            if(Bayesian.bFlatTopFlag1 && ! Bayesian.bLinearFitFlag1) {
                Log.i(TAG, "alphaleftFixed1 " + Bayesian.alphaleftFixed1 + " alpharightFixed1 " + Bayesian.alpharightFixed1);
            }

            if(Bayesian.bFlatTopFlag2 && ! Bayesian.bLinearFitFlag2) {
                Log.i(TAG, "rleftDefault2 " + Bayesian.rleftDefault2 + " rrightDefault2 " + Bayesian.rrightDefault2);
            }
            if(Bayesian.bFlatTopFlag2 && ! Bayesian.bLinearFitFlag2) {
                Log.i(TAG, "alphaleftFixed2 " + Bayesian.alphaleftFixed2 + " alpharightFixed2 " + Bayesian.alpharightFixed2);
            }
        }
        if(MainActivity.bTraceFlag) Log.w(TAG, "Exiting FloorPlan: parseParametersJson");
    }       // end of parseParametersJson

    /**
     * Finds "at character N" in the exception text, logs up to 64 characters before and after that
     * spot, and returns N, or -1 when the phrase or the space after the number is absent or N is
     * not an integer.
     */
    static int logJSONException(JSONException e) {
        // logs the text around the error position; returns the character index reported by the exception
        final int nWindow = 64;
        String s = e.toString();
        if(s.length()>nWindow)Log.e("JSONException","Unable to parse Json "+s.substring(0,nWindow)+"...");
        else Log.e("JSONException","Unable to parse Json "+s);
        String substring = "at character ";
        int indxStart = s.indexOf(substring);
        if(indxStart<0)return -1;
        indxStart += substring.length();
        int indxEnd = s.indexOf(" ",indxStart);
        if(indxEnd<0)return -1;
        int perr0 = -1;
        try{
            perr0 = Integer.parseInt(s.substring(indxStart,indxEnd));
            // The message echoes the source after "at character N of ", so N plus the index after
            // the number plus 4 points to the error inside the message itself.
            int perr = perr0 + indxEnd + " of ".length();     // position within the exception string
            // Only the first error is kept, so the toast in parseJsonString reports the original
            // position rather than one in edited text.
            if (perrSaved==0)perrSaved= perr0;
            // An offset beyond the echoed text returns -1, which makes parseJsonString stop trying
            // repairs.
            if(perr>=s.length())return -1;
            if (perr - nWindow > 0) {
                Log.e("JSONException", "Before: ..." + s.substring(perr - nWindow, perr));
            } else {
                Log.e("JSONException", "Before: " + s.substring(0, perr));
            }
            if (perr + nWindow < s.length()) {
                Log.e("JSONException", "After:  " + s.substring(perr, perr + nWindow) + "...");
            } else {
                Log.e("JSONException", "After:  " + s.substring(perr));
            }
        }catch(Exception ee){
            Log.e("JSONException","Parse of "+s.substring(indxStart,indxEnd)+" failed");
        }
        return perr0;
    }   // end of logJSONException

    /**
     * Reads and repairs the JSON, applies parseCommonJson and parseParametersJson, then walks
     * "floorplans": [{"floorname": ..., "contours": [[[x, y], ...], ...]}, ...] into floor,
     * contour and vertex lists while widening the corners. It returns null when the file is
     * missing or cannot be parsed, and a responder file only triggers a warning toast.
     */
    public static ArrayList<ArrayList<ArrayList<float[]>>> readFloorPlansJsonFile(String floorplansFileName) {
        double[] coords = new double[2];    // input of the geographical transformation
        File fJsonFile = new File(floorplansFileName);
        String sJson = readJsonFile(fJsonFile);  // get the data in string form
        if(sJson == null) return null;
        JSONObject jObject = parseJsonString(sJson);
        if(jObject == null) return null;
        if(jObject.has("APS") || jObject.has("APs")) {
            String errorMsg = "Expecting floorplans file, not file for responders";
            Log.e("readFloorPlansJsonFile", errorMsg);
            MainActivity.postToast(errorMsg,1);
        }

        parseCommonJson(jObject, "readFloorPlansJsonFile");

        if(jObject.has("name")) {
            floorplanname = jObject.optString("name");
            if(MainActivity.bVerboseLogFlag && MainActivity.DBG) Log.w("readFloorPlansJsonFile", "name \"" + floorplanname + "\"");
        }

        // parse the parameters
        parseParametersJson(jObject, "readFloorPlansJsonFile");

        // Loop thru the floor plans
        if(jObject.has("floorplans")) {
            double[] coordout = new double[2];
            // This local count of plans in the array hides the static nFloors, which stays as set
            // from "floorheight".
            int nFloors = 0;
            JSONArray jFloorPlans = jObject.optJSONArray("floorplans");
            if(jFloorPlans == null) {
                Log.e("readFloorPlansJsonFile", "ERROR floorplans null");
            } else {
                nFloors = jFloorPlans.length();
            }
            if(MainActivity.bVerboseLogFlag && MainActivity.DBG) Log.w("readFloorPlansJsonFile", "There appear to be " + nFloors + " floors");
            floorPlans = new ArrayList<>();
            for(int i=0; i<nFloors; ++i) {
                JSONObject jFloorPlan = jFloorPlans.optJSONObject(i);

                // floor name
                if(jFloorPlan.has("floorname")) {
                    String floorname = jFloorPlan.optString("floorname");
                    if(MainActivity.bVerboseLogFlag && MainActivity.DBG) Log.w("readFloorPlansJsonFile", "Floorplan number " + i + " floorname \"" + floorname + "\"");
                }

                // loop thru the contours for the current floor plan
                floor = new ArrayList<>();
                if(jFloorPlan.has("contours")) {
                    JSONArray jContours = jFloorPlan.optJSONArray("contours");
                    int nContours = 0;
                    if(jContours == null) {
                        Log.e("readFloorPlansJsonFile", "ERROR there appear to be no contours " + jFloorPlan);
                    } else {
                        nContours = jContours.length();
                    }
                    floor = new ArrayList<>();
                    for(int j=0; j<nContours; ++j) {
                        JSONArray jContour = jContours.optJSONArray(j);
                        if(jContour != null) {
                            // Each element is expected to be an [x, y] array; elements that are
                            // not arrays are skipped with a log entry.
                            int nContour = jContour.length();	// jContour is a JSON array of coordinate pairs
                            if(nContour == 0) {
                                Log.e("readFloorPlansJsonFile", "Contour appears to be empty " + jContours);
                            }
                            contour = new ArrayList<>();    // initialize the contour for later addition to floor
                            for(int k=0; k<nContour; ++k) {
                                JSONArray jcoordinate = jContour.optJSONArray(k);
                                if(jcoordinate != null) {
                                    if(jcoordinate.length() < 2) {
                                        Log.e("readFloorPlansJsonFile", "Invalid coordinate pair " + jcoordinate);
                                    } else {	// length ok
                                        coordin = new float[2];
                                        for(int n=0; n<2; ++n) {
                                            // A missing or non-numeric component becomes the INVALID
                                            // marker.
                                            double cnext = jcoordinate.optDouble(n,INVALID);
                                            if(cnext == INVALID) {
                                                coordin[n] = INVALID;
                                            } else if (inGeographical) {
                                                coordin[n] = (float) (cnext - origin[n]);
                                            } else {
                                                if(nMetric) {
                                                    coordin[n] = (float) cnext;
                                                } else {
                                                    coordin[n] = (float) (cnext * MetersPerInch);
                                                }
                                            }
                                        }
                                        // invalid points are kept but do not affect the corners
                                        if(coordin[0] != INVALID && coordin[1] != INVALID) {
                                            if (inGeographical) {
                                                coords[0] = coordin[0];
                                                coords[1] = coordin[1];
                                                transform(trans, coordout, coords);
                                            } else {
                                                coordout[0] = coordin[0];
                                                coordout[1] = coordin[1];
                                            }
                                            if(coordout[0] < LLCorner[0]) LLCorner[0] = coordout[0];
                                            if(coordout[1] < LLCorner[1]) LLCorner[1] = coordout[1];
                                            if(coordout[0] > URCorner[0]) URCorner[0] = coordout[0];
                                            if(coordout[1] > URCorner[1]) URCorner[1] = coordout[1];
                                        }
                                        contour.add(coordin);
                                    }
                                } else {
                                    if(MainActivity.DBG) Log.e("readFloorPlansJsonFile", "jcoordinate is null - jcontour " + k + " " + jContour);
                                }

                            }   // end of points loop
                            // A contour is added even when empty, so contour indices follow the
                            // JSON order.
                            floor.add(contour);
                        } else {
                            if(MainActivity.DBG) Log.w("readFloorPlansJsonFile", "jcontour is null - jcontours " + j + " " + jContours);
                        }
                    }   // end of contour loop
                    // A floor entry with no "contours" key is left out, so later floors move down
                    // one index in floorPlans.
                    floorPlans.add(floor);
                } else {
                    Log.e("readFloorPlansJsonFile", "ERROR: no contours in floor plan number " + i);
                }

            }   // end of floor-plan loop
        } else {
            Log.e("readFloorPlansJsonFile", "ERROR: no floorplans!");
        }

        if(MainActivity.DBG) {
            FloorPlan.showVector(LLCorner, "parseFloorPlans", "LL floorplans");
            FloorPlan.showVector(URCorner, "parseFloorPlans", "UR floorplans");
        }

        // round corners outward to multiples of the grid spacing
        for(int i=0; i<nDim; ++i) {
            double value;
            switch(i) {
                case 0:
                    value = Bayesian.dx;
                    break;
                case 1:
                    value = Bayesian.dy;
                    break;
                case 2:
                    value = Bayesian.dz;
                    break;
                default:
                    Log.e("readFloorPlansJsonFile", "Invalid dimension " + i);
                    value = 0.;
                    break;
            }
            if(value == 0.) value = 0.5;
            LLCorner[i] = ((int)(LLCorner[i]/value - 1.)) * value;
            URCorner[i] = ((int)(URCorner[i]/value + 1.)) * value;
        }
        if(MainActivity.DBG) {
            FloorPlan.showVector(LLCorner, "parseFloorPlans", "LL floorplans");
            FloorPlan.showVector(URCorner, "parseFloorPlans", "UR floorplans");
        }

        return floorPlans;
    }       // end of readFloorPlansJsonFile


    /**
     * Appends the alternate suffix when its flag is set, then ".png", and decodes
     * <fAppDir>/<name><suffix>.png; a null directory or empty name returns null.
     */
    public static Bitmap readFloorPlanBitmap(File fAppDir, String pictureFileName) {
        if (fAppDir == null) {
            Log.e("readFloorPlanBitmap", "App Directory null?");
            return null;
        }
        if (pictureFileName == null || pictureFileName.isEmpty()) {
            Log.w("readFloorPlanBitmap", "No floor plan image file (" + pictureFileName + ")?");
            return null;
        }
        if(MainActivity.bAlternateFileSuffixFlag) pictureFileName += MainActivity.mAlternateFileSuffix;

        String floorplanspng = fAppDir + File.separator + pictureFileName + ".png";
        return readFloorPlanBitmap(floorplanspng);
    }       // end of readFloorPlanBitmap(fAppDir, pictureFileName)

    public static Bitmap readFloorPlanBitmap(String floorplanspng) {
        if(MainActivity.DBG) Log.i("readFloorPlanBitmap", "Trying to read floorplan bitmap " + floorplanspng + " (BitmapFactory)");

        // BitmapFactory.decodeFile returns null when the file is missing or cannot be decoded,
        // which the next test treats as not found.
        Bitmap floorplanBitmap = BitmapFactory.decodeFile(floorplanspng);

        if (floorplanBitmap == null) {
            if(MainActivity.DBG) Log.w("readFloorPlanBitmap", "File not found " + floorplanspng + " (readFloorPlanBitmap)");
            return null;
        } else {
            int height = floorplanBitmap.getHeight();
            int width = floorplanBitmap.getWidth();
            int bytecount = floorplanBitmap.getByteCount();
            int density = floorplanBitmap.getDensity();
            if(MainActivity.DBG) Log.w("readFloorPlanBitmap", floorplanspng + " " + height + " X " + width + " " + bytecount + " bytes " + density + " density" );
            // With no plan read from a file, the picture is the floor plan, so the transform has one
            if(nFloorPlans == 0) nFloorPlans = 1;
        }
        return floorplanBitmap;
    }       // end of readFloorPlanBitmap(floorplanspng)

    /**
     * Scales the raw bitmap by the smaller of the height and width ratios so it fits the canvas
     * with its aspect kept, then centers it on a new canvas-sized bitmap. With a raw bitmap 500
     * high by 1000 wide and a canvas 800 by 400, the ratios are 1.6 and 0.4, so it becomes 200 by
     * 400 placed 300 pixels from the top. Non-positive canvas sizes return null.
     */
    public static Bitmap makeFloorPlanBitmapFromRaw(Bitmap rawbmap, int nHeight, int nWidth) {  // from readFloorPlanBitmap
        if(MainActivity.DBG) Log.w("makeFloorPlanBitmapFromRaw","canvasHeight " + nHeight + " canvasWidth " + nWidth);
        if(nWidth <= 0 || nHeight <=0) {
            Log.e("makeFloorPlanBitmapFromRaw","canvasHeight " + nHeight + " canvasWidth " + nWidth);
            return null;
        }
        int refheight = rawbmap.getHeight();
        int refwidth =  rawbmap.getWidth();
        if(MainActivity.DBG) Log.w("makeFloorPlanBitmapFromRaw","bitmap height " + refheight + " bitmap width " + refwidth);

        int newheight = refheight;
        int newwidth = refwidth;
        float sclh = (float)nHeight/refheight;
        float sclw = (float)nWidth/refwidth;
        if(sclw < sclh) {
            newheight = (int)(refheight*sclw);
            newwidth = nWidth;
        } else {
            newheight = nHeight;
            newwidth = (int)(refwidth*sclh);
        }

        // The true argument turns on filtering while scaling.
        Bitmap bm_floorplan = Bitmap.createScaledBitmap(rawbmap, newwidth, newheight, true);
        Bitmap floorplanBitmap = Bitmap.createBitmap(nWidth, nHeight, Bitmap.Config.ARGB_8888);
        insertBitmapCentered(floorplanBitmap, bm_floorplan);
        // Only the scaled copy is recycled; the raw bitmap stays with the caller.
        bm_floorplan.recycle();     // don't need this intermediate anymore
        return floorplanBitmap;
    }   // end of makeFloorPlanBitmapFromRaw

    /**
     * Copies every pixel of the small bitmap into the middle of the large one through an int
     * array, at offsets of half the size difference. The small bitmap must fit inside the large
     * one. A mismatch in both dimensions is logged, as the fitted bitmap normally matches the
     * canvas in one of them.
     */
    public static void insertBitmapCentered(Bitmap bmapLarge, Bitmap bmapSmall)  {
        int widthSmall = bmapSmall.getWidth();
        int heightSmall = bmapSmall.getHeight();
        int widthLarge = bmapLarge.getWidth();
        int heightLarge = bmapLarge.getHeight();
        if(heightSmall != heightLarge && widthSmall != widthLarge) {
            Log.e("insertBitmapCentered","ERROR: srcHeight " + heightSmall + " dstHeight " + heightLarge);
            Log.e("insertBitmapCentered","ERROR: srcWidth " + widthSmall + " dstWidth " + widthLarge);
        }
        int woffset = (widthLarge - widthSmall)/2;
        int hoffset = (heightLarge - heightSmall)/2;
        if(MainActivity.DBG) Log.w("insertBitmapCentered","woffset " + woffset + " hoffset " + hoffset);
        int pix[] = new int[widthSmall*heightSmall];
        bmapSmall.getPixels(pix, 0, widthSmall, 0, 0, widthSmall, heightSmall );
        bmapLarge.setPixels(pix, 0, widthSmall, woffset, hoffset, widthSmall, heightSmall );
    }


    /**
     * Appends the alternate suffix when its flag is set, then ".csv", and returns the four values
     * [LLx, LLy, URx, URy], or null when the file is missing or no valid line is found.
     */
    public static double[] readBBoxCSV(File fAppDir, String bboxFileName) {
        // Read a bounding box of four values
        if (fAppDir == null) {
            Log.e("readBBoxCSV", "fAppDir is null");
            return null;
        }
        if(MainActivity.bAlternateFileSuffixFlag) bboxFileName += MainActivity.mAlternateFileSuffix;
        if(MainActivity.DBG) Log.d("readBBoxCSV","Trying to read BBox in file " + fAppDir + " " + bboxFileName + ".csv");

        String filename = fAppDir + File.separator + bboxFileName + ".csv";
        double[] BBox = readBBoxCSVFile(filename);
        if (BBox == null) {
            Log.e("readBBoxCSV", "No BBox (bad CSV file or file not found?) " + bboxFileName + ".csv");
            return null;
        } else {
            if(MainActivity.DBG) FloorPlan.showVector(BBox, "parseCSV", "BBox from CSV file");
        }

        return BBox;
    }       // end readBBoxCSV

    /**
     * Each non-comment line replaces the result, so the last such line decides and a bad last line
     * gives null. Comment lines start with #, /, ;, % or a space.
     */
    static double[] readBBoxCSVFile(String bboxFileName) {
        String line;
        String TAG = "readBBoxCSVFile";
        double[] BBox=null;

        File bboxFile = new File(bboxFileName);
        if(MainActivity.DBG) Log.v(TAG, "file " + bboxFile);
        try {
            try (InputStream inputStream = new FileInputStream(bboxFile)) {
                try (InputStreamReader inputStreamReader = new InputStreamReader(inputStream)) {
                    try (BufferedReader reader = new BufferedReader(inputStreamReader)) {

                        // read line by line
                        line = reader.readLine();
                        while (line != null) {
                            char ch;
                            if(line.isEmpty()) {
                                ch = '#';
                            } else {
                                ch = line.charAt(0);
                            }

                            if (ch != '#' && ch != '/' && ch != ';' && ch != '%' && ch != ' ') {
                                BBox = parseBBoxLine(line);
                            }
                            line = reader.readLine();
                        }
                    }       // end of buffered reader

                }       // end of input stream reader

                inputStream.close();
            }       // end of input stream

            catch (FileNotFoundException e) {
                if(MainActivity.DBG) Log.w(TAG, "File " + bboxFile + " not found (readBBoxCSVFile");
                return null;
            }
        } catch ( IOException e ) {
            Log.e(TAG, "File " + bboxFile + " I/O exception  (readBBoxCSVFile)");
            return null;
        }

        return BBox;
    }   // end readBBoxCSVFile

    /**
     * Splits on commas with any surrounding white space, so "1, 2 ,10,20" gives [1, 2, 10, 20];
     * extra fields are ignored and fewer than four return null. It also writes the x and y of
     * LLCorner and URCorner, which must already be allocated.
     */
    static double[] parseBBoxLine(String line) {
        String TAG = "parseBBoxLine";
        String delims;
        double[] BBox = new double[4];

        if(line.isEmpty()) return null;

        // comma or comma surrounded by whitespace
        delims = "\\s*,\\s*";
        String[] ar = line.split(delims);
        int nlen = ar.length;
        if(nlen > 4) nlen = 4;
        if(nlen < 4) {
            Log.e(TAG, "ERROR: bad bbox line " + line + " nlen " + nlen);
            return null;
        }

        for(int k=0; k<4; ++k) {
            try {
                BBox[k] = Double.parseDouble(ar[k]);
            } catch(Exception e) {
                Log.e(TAG, "ERROR: bad bbox line " + line + " k " + k + " arg " + ar[k]);
                return null;
            }
            LLCorner[0] = BBox[0];
            LLCorner[1] = BBox[1];
            URCorner[0] = BBox[2];
            URCorner[1] = BBox[3];
        }

        if(MainActivity.DBG) FloorPlan.showVector(BBox, "parseCSV", "BBox");
        return BBox;
    }   // end parseBBoxLine

    /**
     * Appends the alternate suffix when its flag is set, then ".json", and returns the box parsed
     * by readBBoxJsonFile, or null.
     */
    public static double[] readBBoxJson(File fAppDir, String bboxFileName) {
        if (fAppDir == null) {
            Log.e("readBBoxJson", "fAppDir is null");
            return null;
        }

        if(MainActivity.bAlternateFileSuffixFlag) bboxFileName += MainActivity.mAlternateFileSuffix;
        String filename = fAppDir + File.separator + bboxFileName + ".json";
        if(MainActivity.DBG) Log.d("readBBoxJson","Trying to read BBox in file " + filename);

        double[] BBox = readBBoxJsonFile(filename);
        if (BBox == null) {
            Log.e("readBBoxJson", "No BBox (bad JSON file or file not found?) " + bboxFileName + ".json");
            return null;
        }

        return BBox;
    }       // end readBBoxJson


    /**
     * The box comes from MainActivity.BBox as set by parseCommonJson. When the JSON cannot be
     * parsed, whatever BBox already held is returned. A responder file or a missing bbox key only
     * raises a toast, and the common keys and parameters in the file are applied as well.
     */
    static double[] readBBoxJsonFile(String bboxFileName) {
        File fJsonFile = new File(bboxFileName);
        if(MainActivity.DBG) Log.v("readBBoxJsonFile", "file " + fJsonFile);
        String sJson = readJsonFile(fJsonFile);
        if(sJson == null) return null;

        JSONObject jObject = FloorPlan.parseJsonString(sJson);
        if(jObject == null) return MainActivity.BBox;

        if(jObject.has("APS") || jObject.has("APs")) {
            String errorMsg = "Expecting bounding box file, not responder file";
            Log.e("readBBoxJsonFile", errorMsg);
            MainActivity.postToast(errorMsg,1);
        }

        if(!jObject.has("bbox") && !jObject.has("BBox") &&   !jObject.has("boundingbox")) {
            String errorMsg = "Missing bounding box in BBox file";
            Log.e("readBBoxJsonFile", errorMsg);
            MainActivity.postToast(errorMsg,1);
        }
        if(jObject.has("name")) {
            bboxname = jObject.optString("name");
            if(MainActivity.DBG) Log.w("readBBoxJsonFile", "name \"" + bboxname + "\"");
        } else {
            if(MainActivity.DBG) Log.e("readBBoxJsonFile", "No name field in BBox JSON file");
        }

        parseCommonJson(jObject, "readBBoxJsonFile");
        parseParametersJson(jObject, "readBBoxJsonFile");

        return MainActivity.BBox;     // the common-read value of MainActivity.BBox
    }   // end readBBoxJsonFile
}
