/*
 * Robolectric tests of the map screen's touch editing, dialogs and layout. Before each test the
 * two-note picture is opened, done is clicked, the looper runs 2 seconds and the view is drawn
 * once so its pan offsets are set. Touches are then given in view coordinates and checked against
 * sticker rects in bitmap coordinates, given as (x, y, width, height).
 */
package com.ralriro.stickycamera;

import static com.ralriro.stickycamera.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.support.design.widget.CoordinatorLayout;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.opencv.core.Rect;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

/**
 * The map screen with the stickers of two notes: at scale 0.5 a bitmap point (x, y) is at
 * (x / 2, y / 2 + 115) on the 320x470 view. The yellow sticker is (80, 100, 200, 200).
 */
@RunWith(RobolectricTestRunner.class)
public class MapScreenTest {
	private MainActivity activity;
	private MapView view;

	@Before
	public void openMap() throws Exception {
		activity = trimScreen();
		click(activity, R.id.fab_trim_done);
		view = activity.findViewById(R.id.MapView);
		idleFor(2000);
		draw(view);
	}

	private Rect yellow() {
		for (Sticky sticky : activity.mListSticky) {
			// The yellow sticker is found by a width of 200 or a green channel above 200; pink's
			// green is 90 and yellow's is 220.
			if (sticky.rect.width == 200 || Color.green(sticky.bmp.getPixel(2, 2)) > 200) return sticky.rect;
		}
		return null;
	}

	private void select() {
		// View (90, 215) is bitmap (180, 200), inside the yellow sticker.
		longPress(view, 90, 215);
		draw(view);
	}

	@Test
	public void dragStickerThenUndo() {
		// A 20-pixel drag each way is 40 in the bitmap, moving yellow from (80, 100) to (120,
		// 140); the back button undoes it.
		drag(view, 90, 215, 110, 235);
		assertEquals(new Rect(120, 140, 200, 200), yellow());
		click(activity, R.id.fab_map_back);
		assertEquals(new Rect(80, 100, 200, 200), yellow());
	}

	@Test
	public void longPressSelectsWithHandles() {
		select();
		assertEquals(View.VISIBLE, activity.findViewById(R.id.fab_sticky_rotate).getVisibility());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.fab_sticky_delete).getVisibility());
		assertEquals(8, ReflectionHelpers.<java.util.List<?>>getField(view, "mSelectPoint").size());
		click(activity, R.id.fab_map_back);
		draw(view);
		assertEquals(View.GONE, activity.findViewById(R.id.fab_sticky_rotate).getVisibility());
		assertEquals(2, activity.mListSticky.size());
	}

	@Test
	public void handleResizesKeepingShape() {
		select();
		// View (140, 265) is the bottom-right corner (280, 300), and dragging it 50 each way adds
		// 100 to width and height. View (115, 315) is then the middle of the bottom edge (230,
		// 400), and dragging it up 50 takes 100 off the height only.
		drag(view, 140, 265, 190, 315);
		assertEquals(new Rect(80, 100, 300, 300), yellow());
		drag(view, 115, 315, 115, 265);
		assertEquals(new Rect(80, 100, 300, 200), yellow());
	}

	@Test
	public void narrowStickerShortensFromBottomAsFromTop() {
		yellow().width = 60;
		longPress(view, 50, 215);
		draw(view);
		// With width 60, view (55, 165) is the middle of the top edge (110, 100); dragging it down
		// 45 moves y to 190 and leaves height 110. After dragging it back, the bottom edge at (55,
		// 265) dragged up 45 gives the same height 110 with y kept at 100.
		drag(view, 55, 165, 55, 210);
		assertEquals(new Rect(80, 190, 60, 110), yellow());
		drag(view, 55, 210, 55, 165);
		drag(view, 55, 265, 55, 220);
		assertEquals(new Rect(80, 100, 60, 110), yellow());
	}

	@Test
	public void rotateTurnsSelectedSticker() {
		activity.mListSticky.get(0).rect.width = 100;
		select();
		Sticky sticky = activity.mListSticky.get(view.mSelectIndex);
		int width = sticky.bmp.getWidth(), height = sticky.bmp.getHeight();
		Rect before = sticky.rect.clone();
		click(activity, R.id.fab_sticky_rotate);
		sticky = activity.mListSticky.get(view.mSelectIndex);
		assertEquals(height, sticky.bmp.getWidth());
		assertEquals(width, sticky.bmp.getHeight());
		assertEquals(before.height, sticky.rect.width);
		// The bitmap's sides swap, the rect width takes the old height, and the centre x stays
		// within 1.
		assertEquals(before.x + before.width / 2, sticky.rect.x + sticky.rect.width / 2, 1);
	}

	@Test
	public void deleteAsksThenRemoves() {
		select();
		click(activity, R.id.fab_sticky_delete);
		assertEquals(activity.getString(R.string.dialog_mes_delete), dialogMessage());
		// Yes removes the yellow sticker and sets the selection index to -1.
		yes();
		assertEquals(1, activity.mListSticky.size());
		assertNull(yellow());
		assertEquals(-1, view.mSelectIndex);
	}

	@Test
	public void resetAsksAndRebuildsFromQuads() {
		select();
		click(activity, R.id.fab_sticky_delete);
		yes();
		click(activity, R.id.fab_map_reset);
		assertEquals(activity.getString(R.string.dialog_mes_reset), dialogMessage());
		// Reset rebuilds both stickers from the quads even after one was deleted.
		yes();
		assertEquals(2, activity.mListSticky.size());
	}

	@Test
	public void panAndPinchZoom() {
		drag(view, 160, 20, 160, 60);
		// A 40-pixel drag gives mScrollSlideY about 80, and spreading the pinch from 90 to 155
		// raises mScale above 0.6.
		assertEquals(80, (int) ReflectionHelpers.<Integer>getField(view, "mScrollSlideY"), 4);
		pinch(view, 160, 235, 90, 155);
		assertTrue(ReflectionHelpers.<Float>getField(view, "mScale") > 0.6f);
	}

	@Test
	public void photoStickerIsCentredOnPress() throws Exception {
		// View (165, 140) is bitmap (330, 50), outside both stickers; the 100x60 photo is centred
		// there, giving x = 330 - 50 = 280 and y = 50 - 30 = 20.
		longPress(view, 165, 140);
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals(activity.getString(R.string.add), shadowOf(dialog).getTitle().toString());
		assertEquals(View.GONE, dialog.findViewById(R.id.add_text).getVisibility());
		dialog.findViewById(R.id.add_photo).performClick();
		Bitmap photo = Bitmap.createBitmap(100, 60, Bitmap.Config.ARGB_8888);
		photo.eraseColor(Color.BLUE);
		pick(activity, photo);
		assertEquals(3, activity.mListSticky.size());
		assertEquals(new Rect(280, 20, 100, 60), activity.mListSticky.get(2).rect);
	}

	@Test
	public void landscapeMovesDoneAndSaveRight() {
		Configuration config = new Configuration(activity.getResources().getConfiguration());
		config.orientation = Configuration.ORIENTATION_LANDSCAPE;
		activity.onConfigurationChanged(config);
		// Landscape moves done and save to the right; portrait puts save back at the bottom.
		assertEquals(Gravity.RIGHT, ((CoordinatorLayout.LayoutParams) activity.findViewById(R.id.fab_trim_done).getLayoutParams()).gravity);
		assertEquals(Gravity.RIGHT, ((CoordinatorLayout.LayoutParams) activity.findViewById(R.id.fab_map_save).getLayoutParams()).gravity);
		config.orientation = Configuration.ORIENTATION_PORTRAIT;
		activity.onConfigurationChanged(config);
		assertEquals(Gravity.BOTTOM, ((CoordinatorLayout.LayoutParams) activity.findViewById(R.id.fab_map_save).getLayoutParams()).gravity);
	}

	@Test
	public void backAsksThenReturnsToTrim() {
		activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		idle();
		assertEquals(activity.getString(R.string.dialog_mes_back), dialogMessage());
		yes();
		// Yes returns to the trim view with the two quads kept.
		assertEquals(View.VISIBLE, activity.findViewById(R.id.TrimView).getVisibility());
		assertEquals(2, activity.mListContour.size());
	}
}
