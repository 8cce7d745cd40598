package com.gardarel.ftmrtt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class PictureSiteTest {

    private static double cell(double x, double y) {
        // Rounds a map point to its nearest cell: with xmin 0 and dx 0.5, x 10.0 gives index 20.
        return Bayesian.prob2[(int) ((x - Bayesian.xmin) / Bayesian.dx + 0.5)][(int) ((y - Bayesian.ymin) / Bayesian.dy + 0.5)];
    }

    @Test
    public void aPictureOfTheHallPlacesItsWallsAndAccessPoints() throws Exception {
        File dir = StartApp.install(new File("examples/hall"), new double[] {5, 5});
        // Without floorplans.json, the walls come only from floorplans.png.
        new File(dir, "floorplans.json").delete();
        // the hall at 20 px/m, white, with its inner wall at x = 10 m from y = 0 to 6 m in black
        Bitmap picture = Bitmap.createBitmap(400, 200, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(picture);
        canvas.drawColor(Color.WHITE);
        Paint black = new Paint();
        black.setColor(Color.BLACK);
        // At 20 px/m, x 196..204 is 9.8..10.2 m. Rows 80..200 are 0..6 m up from the bottom,
        // because image rows run downwards.
        canvas.drawRect(196, 80, 204, 200, black);
        try (FileOutputStream out = new FileOutputStream(new File(dir, "floorplans.png"))) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        StartApp.launch();

        // (10, 3) lies on the wall, so its cell must hold zero. (10, 8) lies above the wall's end.
        assertEquals(0., cell(10.0, 3.0), 0.);
        assertTrue(cell(5.0, 5.0) > 0.);
        assertTrue(cell(10.0, 8.0) > 0.);
        // the access point at (1, 1) is drawn at its place (its name is written across the middle)
        Bitmap screen = Bitmap.createBitmap(MainActivity.canvasWidth, MainActivity.canvasHeight, Bitmap.Config.ARGB_8888);
        MainActivity.floorView.draw(new Canvas(screen));
        int meter = MainActivity.canvasWidth / 20;      // the picture fills the width, centred in height
        // meter is pixels per metre. Map y 1 lies 4 m below the centre line (y 5), and 20 px up is
        // the middle of the label.
        assertEquals(ShowGrid.verifiedPaint.getColor(), screen.getPixel(meter, MainActivity.canvasHeight / 2 + 5 * meter - meter - 20));
    }
}
