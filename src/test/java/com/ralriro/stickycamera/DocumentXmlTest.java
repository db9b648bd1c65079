/*
 * Round-trip tests of MainActivity.createXml and parseXml. written() fills the sticker and quad
 * lists and builds the DOM, and image() writes the 8x8 PNGs that parseXml loads from the cache
 * trim folder. Each test edits the DOM or the files before parsing, passing that folder's path
 * with a trailing slash.
 */
package com.ralriro.stickycamera;

import static com.ralriro.stickycamera.TestSupport.*;
import static org.junit.Assert.*;

import android.graphics.Bitmap;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.opencv.core.MatOfPoint;
import org.opencv.core.Point;
import org.opencv.core.Rect;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/** doc.xml as createXml writes it and parseXml reads it back. */
@RunWith(RobolectricTestRunner.class)
public class DocumentXmlTest {
	private final MainActivity activity = start(true);
	private final File dir = new File(RuntimeEnvironment.getApplication().getCacheDir(), "trim");

	private void image(String name) throws Exception {
		dir.mkdirs();
		FileOutputStream out = new FileOutputStream(new File(dir, name));
		Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
	}

	private Document written() {
		Bitmap bmp = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
		// OpenCV's Rect takes x, y, width, height; both stickers share one bitmap.
		activity.mListSticky.add(new Sticky(bmp, new Rect(10, 20, 30, 40)));
		activity.mListSticky.add(new Sticky(bmp, new Rect(50, 60, 70, 80)));
		activity.mListContour.add(new MatOfPoint(new Point(1, 2), new Point(3, 2), new Point(3, 4), new Point(1, 4)));
		return activity.createXml();
	}

	@Test
	public void roundTripRestoresStickersAndQuads() throws Exception {
		Document doc = written();
		image("000.png");
		image("001.png");
		// Fresh lists make sure the stickers and quad checked below came from parsing; the third
		// point coming back as (3, 4) shows corner order is kept.
		activity.mListSticky = new ArrayList<Sticky>();
		activity.mListContour = new ArrayList<MatOfPoint>();
		activity.parseXml(doc, dir.getPath() + "/");
		assertEquals(2, activity.mListSticky.size());
		assertEquals(new Rect(50, 60, 70, 80), activity.mListSticky.get(1).rect);
		assertEquals(1, activity.mListContour.size());
		assertEquals(new Point(3, 4), activity.mListContour.get(0).toList().get(2));
	}

	@Test
	public void parseDropsMissingImagesAndOddQuads() throws Exception {
		Document doc = written();
		image("001.png");
		// 000.png is deleted so only 001.png can load, and removing the fourth point leaves a
		// three-corner contour. Parsing then keeps just the second sticker and no quad, replacing
		// the lists that written() filled.
		new File(dir, "000.png").delete();
		Element contour = (Element) doc.getElementsByTagName("contour").item(0);
		contour.removeChild(contour.getElementsByTagName("point").item(3));
		activity.parseXml(doc, dir.getPath() + "/");
		assertEquals(1, activity.mListSticky.size());
		assertEquals(new Rect(50, 60, 70, 80), activity.mListSticky.get(0).rect);
		assertEquals(0, activity.mListContour.size());
	}

	@Test
	public void parseKeepsListsWithoutTheirElement() throws Exception {
		Document doc = written();
		Element root = doc.getDocumentElement();
		// With the map and trim elements removed, parseXml leaves both lists as written() filled
		// them.
		root.removeChild(doc.getElementsByTagName("map").item(0));
		root.removeChild(doc.getElementsByTagName("trim").item(0));
		activity.parseXml(doc, dir.getPath() + "/");
		assertEquals(2, activity.mListSticky.size());
		assertEquals(1, activity.mListContour.size());
	}
}
