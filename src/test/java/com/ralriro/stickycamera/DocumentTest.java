/*
 * Robolectric tests of saving, listing, opening and deleting documents in the StickyCamera folder
 * of external storage. Before each test, openMap grants storage, opens the two-note picture on the
 * trim screen, clicks done and advances the main looper 2 seconds so the map screen is built.
 * saveAs and saved go through the save dialog. Results that appear after yes() returns, such as
 * the success toast, the loaded stickers or a removed file, are polled for with waitFor.
 */
package com.ralriro.stickycamera;

import static com.ralriro.stickycamera.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.FileWriter;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class DocumentTest {
	private MainActivity activity;
	private File root;

	@Before
	public void openMap() throws Exception {
		grantStorage();
		activity = trimScreen();
		click(activity, R.id.fab_trim_done);
		idleFor(2000);
		root = new File(Environment.getExternalStorageDirectory(), "StickyCamera");
	}

	/** Opens the save dialog, types the title and answers yes. */
	private void saveAs(String title) {
		click(activity, R.id.fab_map_save);
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		// getLatestDialog returns whichever dialog is newest, so the title is checked before its
		// view is cast to EditText.
		assertEquals(activity.getString(R.string.save_as), shadowOf(dialog).getTitle().toString());
		((EditText) shadowOf(dialog).getView()).setText(title);
		yes();
	}

	private void saved(String title) throws Exception {
		saveAs(title);
		waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
		assertEquals(activity.getString(R.string.success), ShadowToast.getTextOfLatestToast());
	}

	private ListView openList() {
		click(activity, R.id.fab_doc_open);
		// The file list lives inside the dialog that the open button shows.
		return (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.list_filename);
	}

	@Test
	public void saveWritesAllParts() throws Exception {
		saved("memo");
		File dir = new File(root, "memo");
		// The folder named by the title holds org.png, cap.png, doc.xml and one trim image per
		// sticker, 000 and 001 for the two notes; saving also clears the map's change flag.
		for (String part : new String[] {"org.png", "cap.png", "doc.xml", "trim/000.png", "trim/001.png"}) {
			assertTrue(part, new File(dir, part).exists());
		}
		assertFalse(((MapView) activity.findViewById(R.id.MapView)).isChange());
	}

	@Test
	public void saveRefusesEmptyTitleAndSlash() throws Exception {
		// An empty title and one with a slash both fail with failed_save, and the StickyCamera
		// folder is never created.
		for (String title : new String[] {"", "a/b"}) {
			ShadowToast.reset();
			saveAs(title);
			assertEquals(activity.getString(R.string.failed_save), ShadowToast.getTextOfLatestToast());
		}
		assertFalse(root.exists());
	}

	@Test
	public void saveAsksBeforeOverwriting() throws Exception {
		saved("memo");
		ShadowToast.reset();
		saveAs("memo");
		// Saving again under an existing title asks save_exist first; yes overwrites and reports
		// success.
		assertEquals(activity.getString(R.string.save_exist), dialogMessage());
		yes();
		waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
		assertEquals(activity.getString(R.string.success), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void openRestoresSavedDocument() throws Exception {
		saved("memo");
		// x is moved by 7 after the save and the expected value is taken back from it, so passing
		// shows that the saved value was reloaded.
		activity.mListSticky.get(0).rect.x += 7;
		int x = activity.mListSticky.get(0).rect.x - 7;
		click(activity, R.id.fab_trim_back);
		ListView list = openList();
		assertEquals(1, list.getAdapter().getCount());
		assertEquals("memo", ((FileData) list.getAdapter().getItem(0)).getTitle());
		// Both lists are cleared so whatever they hold after the click came from the file.
		activity.mListSticky.clear();
		activity.mListContour.clear();
		list.performItemClick(null, 0, 0);
		waitFor(() -> activity.mListSticky.size() == 2 && activity.findViewById(R.id.MapView).getVisibility() == View.VISIBLE);
		assertEquals(x, activity.mListSticky.get(0).rect.x);
		assertEquals(2, activity.mListContour.size());
		assertEquals(640, activity.mCurBitmap.getWidth());
		assertFalse(((MapView) activity.findViewById(R.id.MapView)).isChange());
	}

	@Test
	public void openWaitsForRunningWorker() throws Exception {
		saved("memo");
		ListView list = openList();
		activity.mListSticky.clear();
		Thread worker = lateWorker(activity, 1500);
		list.performItemClick(null, 0, 0);
		waitFor(() -> activity.mListSticky.size() == 2);
		worker.join();
		assertEquals(2, activity.mListContour.size());
	}

	@Test
	public void listShowsOnlyCompleteFolders() throws Exception {
		saved("memo");
		// Each of four folders lacks one part; for trim, mkdirs made it and delete removes it
		// because it is still empty. With a plain file added as well, only memo is listed.
		for (String part : new String[] {"org.png", "cap.png", "doc.xml", "trim"}) {
			File dir = new File(root, "no " + part);
			new File(dir, "trim").mkdirs();
			for (String file : new String[] {"org.png", "cap.png", "doc.xml"}) new File(dir, file).createNewFile();
			File missing = new File(dir, part);
			missing.delete();
		}
		new File(root, "plain file").createNewFile();
		ListView list = openList();
		assertEquals(1, list.getAdapter().getCount());
		View row = list.getAdapter().getView(0, null, list);
		assertEquals("memo", ((TextView) row.findViewById(R.id.cell_title)).getText().toString());
		// The second text is the saved time as yyyy/MM/dd HH:mm:ss; the thumbnail is set later, so
		// it is polled for.
		assertTrue(((TextView) row.findViewById(R.id.cell_user)).getText().toString().matches("\\d{4}/\\d\\d/\\d\\d \\d\\d:\\d\\d:\\d\\d"));
		final ImageView thumbnail = (ImageView) row.findViewById(R.id.cell_image);
		waitFor(() -> ((BitmapDrawable) thumbnail.getDrawable()).getBitmap() != null);
	}

	@Test
	public void openWithNothingSavedSaysNoFile() {
		click(activity, R.id.fab_doc_open);
		// With no saved folder, the open button shows the nofile message instead of a list.
		assertEquals(activity.getString(R.string.nofile), dialogMessage());
	}

	@Test
	public void unreadableDocumentReturnsToCamera() throws Exception {
		saved("memo");
		// doc.xml is replaced by text that is not XML, so opening it returns to the camera screen
		// with not_support.
		FileWriter writer = new FileWriter(new File(root, "memo/doc.xml"));
		writer.write("not a document");
		writer.close();
		openList().performItemClick(null, 0, 0);
		waitFor(() -> activity.findViewById(R.id.fab_camera_layout).getVisibility() == View.VISIBLE);
		assertEquals(activity.getString(R.string.not_support), dialogMessage());
	}

	@Test
	public void deleteFromListAsksThenRemoves() throws Exception {
		saved("memo");
		ListView list = openList();
		View row = list.getAdapter().getView(0, null, list);
		row.findViewById(R.id.delete_button).performClick();
		idle();
		// The confirmation starts with dialog_mes_delete and carries more text after it; the list
		// entry goes at once, while the file's removal is polled for.
		assertTrue(dialogMessage().startsWith(activity.getString(R.string.dialog_mes_delete)));
		yes();
		assertEquals(0, list.getAdapter().getCount());
		waitFor(() -> !new File(root, "memo/doc.xml").exists());
	}

	@Test
	public void storageGrantResumesSaveAndOpen() {
		shadowOf(activity.getApplication()).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		click(activity, R.id.fab_map_save);
		assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
		grantStorage();
		// Request code 3 with storage granted brings back the save dialog, and code 2 runs the
		// open path, which shows nofile because nothing is saved yet.
		activity.onRequestPermissionsResult(3, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[] {0});
		assertEquals(activity.getString(R.string.save_as), shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getTitle().toString());
		activity.onRequestPermissionsResult(2, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[] {0});
		idle();
		assertEquals(activity.getString(R.string.nofile), dialogMessage());
	}

	@Test
	public void storageDenialOffersRetry() {
		shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE, true);
		// Denied (-1) with a rationale shows permission_retry; yes then shows
		// permission_request_file.
		activity.onRequestPermissionsResult(2, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[] {-1});
		assertEquals(activity.getString(R.string.permission_retry), dialogMessage());
		yes();
		assertEquals(activity.getString(R.string.permission_request_file), dialogMessage());
	}
}
