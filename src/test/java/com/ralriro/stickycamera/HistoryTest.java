/*
 * Tests the undo stacks HistoryContour and HistorySticky. add stores the state and hands back a
 * copy to edit, and back drops the newest entry and returns a copy of the one before it. Called on
 * a single entry, back returns null and keeps that entry.
 */
package com.ralriro.stickycamera;

import static org.junit.Assert.*;

import android.graphics.Bitmap;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.opencv.core.MatOfPoint;
import org.opencv.core.Point;
import org.opencv.core.Rect;
import org.robolectric.RobolectricTestRunner;

/** The undo rules that the trim and map screens rest on. */
@RunWith(RobolectricTestRunner.class)
public class HistoryTest {
	/** Starting the app loads OpenCV's native library. */
	private final MainActivity activity = TestSupport.start(true);

	private static List<MatOfPoint> quads(int x) {
		// One 10x10 square whose first corner is (x, 0), so x tells the states apart.
		List<MatOfPoint> list = new ArrayList<MatOfPoint>();
		list.add(new MatOfPoint(new Point(x, 0), new Point(x + 10, 0), new Point(x + 10, 10), new Point(x, 10)));
		return list;
	}

	@Test
	public void contourUndoKeepsFirstAndCopies() {
		HistoryContour history = new HistoryContour();
		List<MatOfPoint> current = history.add(quads(1));
		current.get(0).fromList(Arrays.asList(new Point(5, 5), new Point(6, 5), new Point(6, 6), new Point(5, 6)));
		assertEquals(new Point(1, 0), history.objects.get(0).get(0).toList().get(0));
		assertNull(history.back());
		assertEquals(1, history.objects.size());
		history.add(quads(2));
		history.clearChange();
		assertFalse(history.isChange());
		List<MatOfPoint> previous = history.back();
		assertEquals(new Point(1, 0), previous.get(0).toList().get(0));
		assertEquals(1, history.objects.size());
		// back sets the change flag that clearChange reset, and returns a new object rather than
		// the stored one.
		assertTrue(history.isChange());
		assertNotSame(history.objects.get(0).get(0), previous.get(0));
	}

	@Test
	public void stickyUndoCopiesRectsAndSharesBitmaps() {
		Bitmap bmp = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
		HistorySticky history = new HistorySticky();
		List<Sticky> first = new ArrayList<Sticky>();
		first.add(new Sticky(bmp, new Rect(1, 2, 3, 4)));
		List<Sticky> current = history.add(first);
		// Each sticker in the copy gets its own Rect but shares the bitmap.
		current.get(0).rect.x = 9;
		assertEquals(1, first.get(0).rect.x);
		assertSame(bmp, current.get(0).bmp);
		assertNull(history.back());
		history.add(current);
		List<Sticky> previous = history.back();
		assertEquals(new Rect(1, 2, 3, 4), previous.get(0).rect);
		assertEquals(1, history.objects.size());
	}
}
