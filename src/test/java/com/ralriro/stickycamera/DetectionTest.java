/*
 * Tests MainActivity's quad finding: sampleContour on single-channel masks built from filled
 * polygons, and getContour on whole RGBA pictures, where a note must be seen on two calls in a row
 * before it counts. JUnit builds a new instance, and so a new activity, for each test, so
 * getContour's memory of earlier frames starts empty.
 */
package com.ralriro.stickycamera;

import static com.ralriro.stickycamera.TestSupport.*;
import static org.junit.Assert.*;

import android.graphics.Bitmap;
import android.graphics.Color;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.opencv.android.Utils;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.MatOfPoint;
import org.opencv.core.Point;
import org.opencv.core.Scalar;
import org.opencv.imgproc.Imgproc;
import org.robolectric.RobolectricTestRunner;

/** The quad rules of sampleContour and getContour, on 640x480 pictures. */
@RunWith(RobolectricTestRunner.class)
public class DetectionTest {
	private final MainActivity activity = start(true);

	private static Mat mask(Point[]... quads) {
		// Mat.zeros takes rows then columns, so the mask is 640 wide and 480 high, matching a
		// frame.
		Mat mat = Mat.zeros(480, 640, CvType.CV_8UC1);
		for (Point[] quad : quads) {
			Imgproc.fillPoly(mat, Arrays.asList(new MatOfPoint(quad)), new Scalar(255));
		}
		return mat;
	}

	private static Point[] rect(int x0, int y0, int x1, int y1) {
		// Corners run clockwise on screen: top-left, top-right, bottom-right, bottom-left; x1 and
		// y1 are the far corner, not a size.
		return new Point[] {new Point(x0, y0), new Point(x1, y0), new Point(x1, y1), new Point(x0, y1)};
	}

	@Test
	public void quadsComeInTrimCornerOrder() {
		List<MatOfPoint> found = MainActivity.sampleContour(mask(rect(100, 100, 300, 250)));
		assertEquals(1, found.size());
		assertEquals(Arrays.asList(new Point(100, 100), new Point(300, 100), new Point(300, 250), new Point(100, 250)),
				found.get(0).toList());
	}

	@Test
	public void smallBorderAndSkewedShapesAreDropped() {
		// A 60x60 square is kept and a 49x49 one dropped; rectangles touching column 0 or column
		// 639 are dropped, as are a parallelogram and a triangle.
		assertEquals(1, MainActivity.sampleContour(mask(rect(100, 100, 160, 160))).size());
		assertEquals(0, MainActivity.sampleContour(mask(rect(100, 100, 149, 149))).size());
		assertEquals(0, MainActivity.sampleContour(mask(rect(0, 100, 200, 300))).size());
		assertEquals(0, MainActivity.sampleContour(mask(rect(400, 200, 639, 400))).size());
		Point[] skewed = {new Point(100, 100), new Point(300, 100), new Point(500, 300), new Point(300, 300)};
		assertEquals(0, MainActivity.sampleContour(mask(skewed)).size());
		Point[] triangle = {new Point(100, 100), new Point(400, 100), new Point(250, 400)};
		assertEquals(0, MainActivity.sampleContour(mask(triangle)).size());
	}

	@Test
	public void newNoteCountsOnlyOnSecondFrame() {
		Bitmap blank = Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888);
		blank.eraseColor(Color.rgb(200, 200, 200));
		Mat empty = new Mat();
		Utils.bitmapToMat(blank, empty, true);
		Mat two = new Mat();
		Utils.bitmapToMat(notes(), two, true);
		// getContour remembers the previous call: the first notes picture gives 0, the same
		// picture again gives 2, and a blank one brings it back to 0.
		assertEquals(0, activity.getContour(empty).size());
		assertEquals(0, activity.getContour(two).size());
		assertEquals(2, activity.getContour(two).size());
		assertEquals(0, activity.getContour(empty).size());
	}

	@Test
	public void colourSurvivesBitmapMatRoundTrip() {
		Bitmap bmp = notes();
		Mat mat = new Mat();
		Utils.bitmapToMat(bmp, mat, true);
		// Mat.get takes (row, column), so (200, 150) is bitmap pixel (150, 200); the yellow
		// arrives as RGBA (250, 220, 40, 255) and comes back exactly.
		assertArrayEquals(new double[] {250, 220, 40, 255}, mat.get(200, 150), 0);
		Bitmap back = Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888);
		Utils.matToBitmap(mat, back);
		assertEquals(YELLOW, back.getPixel(150, 200));
		assertEquals(PINK, back.getPixel(450, 250));
	}
}
