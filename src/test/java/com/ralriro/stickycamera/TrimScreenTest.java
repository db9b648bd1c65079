/*
 * Drives the trim screen under Robolectric on a photo of two notes. Each test gets a fresh
 * activity with its view already drawn, acts through touch, click and key helpers in view
 * coordinates, then checks the activity's quad list, bitmap or sticker list in bitmap coordinates.
 * Undo through the back button is checked after a drag, a delete and a rotate.
 */
package com.ralriro.stickycamera;

import static com.ralriro.stickycamera.TestSupport.*;
import static org.junit.Assert.*;

import android.graphics.Bitmap;
import android.view.KeyEvent;
import android.view.View;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.opencv.core.MatOfPoint;
import org.opencv.core.Point;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

/**
 * The trim screen with the picture of two notes: at scale 0.5 a bitmap point (x, y) is at
 * (x / 2, y / 2 + 115) on the 320x470 view.
 */
@RunWith(RobolectricTestRunner.class)
public class TrimScreenTest {
	private MainActivity activity;
	private TrimView view;

	@Before
	public void openPhoto() throws Exception {
		activity = trimScreen();
		view = activity.findViewById(R.id.TrimView);
		draw(view);
	}

	/**
	 * Returns the index-th point of the given quad, in bitmap coordinates.
	 */
	private Point corner(int quad, int index) {
		return activity.mListContour.get(quad).toList().get(index);
	}

	/**
	 * Treats points 0 and 2 as the top-left and bottom-right corners and returns the first quad
	 * whose box holds bitmap point (x, y), or -1 when none does.
	 */
	private int quadAt(double x, double y) {
		for (int i = 0; i < activity.mListContour.size(); i++) {
			List<Point> p = activity.mListContour.get(i).toList();
			if (p.get(0).x <= x && x <= p.get(2).x && p.get(0).y <= y && y <= p.get(2).y) return i;
		}
		return -1;
	}

	@Test
	public void dragCornerThenUndo() {
		int yellow = quadAt(180, 200);
		// View (40, 165) is bitmap (80, 100), the yellow quad's first corner, and the drop at (60,
		// 185) maps to bitmap (120, 140).
		drag(view, 40, 165, 60, 185);
		assertEquals(new Point(120, 140), corner(yellow, 0));
		click(activity, R.id.fab_trim_back);
		assertEquals(new Point(80, 100), corner(yellow, 0));
		// With nothing left to undo, a second back keeps the corner at (80, 100).
		click(activity, R.id.fab_trim_back);
		assertEquals(new Point(80, 100), corner(yellow, 0));
	}

	@Test
	public void longPressOnEmptySpaceAddsQuad() {
		// View (165, 140) is bitmap (330, 50), outside both quads, so a 100 by 100 square centred
		// there is added.
		longPress(view, 165, 140);
		assertEquals(3, activity.mListContour.size());
		List<Point> added = activity.mListContour.get(2).toList();
		assertEquals(new Point(280, 0), added.get(0));
		assertEquals(new Point(380, 100), added.get(2));
	}

	@Test
	public void longPressInQuadAsksThenDeletes() {
		// View (235, 247) is bitmap (470, 264), inside the second note.
		longPress(view, 235, 247);
		assertEquals(activity.getString(R.string.dialog_mes_delete), dialogMessage());
		yes();
		assertEquals(1, activity.mListContour.size());
		assertEquals(-1, quadAt(470, 265));
		click(activity, R.id.fab_trim_back);
		assertEquals(2, activity.mListContour.size());
	}

	@Test
	public void resetAsksAndRescans() {
		longPress(view, 235, 247);
		yes();
		click(activity, R.id.fab_trim_reset);
		assertEquals(activity.getString(R.string.dialog_mes_reset), dialogMessage());
		yes();
		assertEquals(2, activity.mListContour.size());
	}

	@Test
	public void rotateTurnsPictureAndQuads() {
		int yellow = quadAt(180, 200);
		click(activity, R.id.fab_trim_rotate);
		// The 640x480 picture turns clockwise, so pixel (x, y) moves to (479 - y, x) and the old
		// height of 480 becomes the width.
		assertEquals(480, activity.mCurBitmap.getWidth());
		assertColor(YELLOW, activity.mCurBitmap.getPixel(479 - 200, 180));
		List<Point> p = activity.mListContour.get(yellow).toList();
		// The old corners (80, 299) and (279, 100) become the new top-left and bottom-right.
		assertEquals(new Point(479 - 299, 80), p.get(0));
		assertEquals(new Point(479 - 100, 279), p.get(2));
		// Back does not undo the turn.
		click(activity, R.id.fab_trim_back);
		assertEquals(480, activity.mCurBitmap.getWidth());
	}

	@Test
	public void panAndPinchZoom() {
		// The drag starts at bitmap (320, -190), above the picture, so it pans the view without
		// moving any corner.
		drag(view, 160, 20, 160, 60);
		assertEquals(80, (int) ReflectionHelpers.<Integer>getField(view, "mScrollSlideY"), 4);
		assertEquals(2, activity.mListContour.size());
		pinch(view, 160, 235, 90, 155);
		assertTrue(ReflectionHelpers.<Float>getField(view, "mScale") > 0.6f);
	}

	@Test
	public void doneCutsStraightStickers() throws Exception {
		click(activity, R.id.fab_photo_open);
		pick(activity, tilted());
		assertEquals(1, activity.mListContour.size());
		click(activity, R.id.fab_trim_done);
		assertEquals(View.VISIBLE, activity.findViewById(R.id.MapView).getVisibility());
		assertEquals(1, activity.mListSticky.size());
		Bitmap sticker = activity.mListSticky.get(0).bmp;
		// Pixels 4 px in from opposite corners are both yellow, so the tilted note was warped
		// straight.
		assertColor(YELLOW, sticker.getPixel(4, 4));
		assertColor(YELLOW, sticker.getPixel(sticker.getWidth() - 5, sticker.getHeight() - 5));
	}

	@Test
	public void backAsksThenReturnsToCamera() {
		activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		// Lets the posted dialog appear before its message is read.
		idle();
		assertEquals(activity.getString(R.string.dialog_mes_back), dialogMessage());
		yes();
		assertEquals(View.VISIBLE, activity.findViewById(R.id.fab_camera_layout).getVisibility());
		assertTrue(activity.mListContour.isEmpty());
	}
}
