/*
 * Runs Main under Robolectric with native graphics so pixels can be compared exactly. setUp
 * registers MediaProvider for MediaStore.AUTHORITY and runs AsyncTask work on the calling thread;
 * picture writes the quartered PNGs; launch and open bring Main to its grid or to the first
 * picture and leave it in the field main. Each click helper idles the main looper afterwards, so
 * posted results are on screen before the asserts read them.
 */
package com.jalvolin.photoeditorstudio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest.permission;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.MergeCursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.SeekBar;

import com.android.internal.os.BackgroundThread;
import com.android.providers.media.MediaProvider;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.HashMap;
import java.util.concurrent.Executor;

/**
 * The app's jobs, each from Main as Robolectric creates it, on pictures of four coloured
 * quarters (40 x 20) that the test writes under the emulated external storage.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MainTest {

	/**
	 * Expectations below are traced from TOP_LEFT (200, 50, 50); a flip across puts TOP_RIGHT in
	 * the corner, and a flip top to bottom puts BOTTOM_LEFT there.
	 */
	private static final int TOP_LEFT = Color.rgb(200, 50, 50), TOP_RIGHT = Color.rgb(50, 50, 200),
			BOTTOM_LEFT = Color.rgb(50, 200, 50), BOTTOM_RIGHT = Color.rgb(120, 120, 120);
	private static final String[] STORAGE = { permission.READ_EXTERNAL_STORAGE, permission.WRITE_EXTERNAL_STORAGE };

	private Main main;
	private File picture;

	@Before
	public void setUp() {
		// MediaProvider lists the files on disk at each query, so pictures written during a test
		// show at the next load.
		Robolectric.setupContentProvider(MediaProvider.class, MediaStore.AUTHORITY);
		// the effects run where they are started; their results come back through the main looper
		ShadowPausedAsyncTask.overrideExecutor(new Executor() {
			public void execute(Runnable task) {
				task.run();
			}
		});
	}

	private File picture(String name) throws Exception {
		Bitmap bitmap = Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888);
		int[] quarters = { TOP_LEFT, TOP_RIGHT, BOTTOM_LEFT, BOTTOM_RIGHT };
		for (int x = 0; x < 40; x++) {
			for (int y = 0; y < 20; y++) {
				// Integer division picks the quarter: (25, 12) gives 12 / 10 * 2 + 25 / 20 = 3,
				// which is BOTTOM_RIGHT.
				bitmap.setPixel(x, y, quarters[y / 10 * 2 + x / 20]);
			}
		}
		File file = new File(Utils.getFolder("DCIM"), name);
		FileOutputStream out = new FileOutputStream(file);
		// PNG is lossless, so the quarter colours read back exactly; the quality argument has no
		// effect on PNG.
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		return file;
	}

	// a later launch, the policy accepted on the first one
	private void launch(boolean granted) {
		// A throwaway first activity shows the policy dialog; Accept stores "true", so the second
		// activity skips it.
		Robolectric.buildActivity(Main.class).setup();
		click(DialogInterface.BUTTON_POSITIVE);
		if (granted) {
			shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(STORAGE);
		}
		main = Robolectric.buildActivity(Main.class).setup().get();
		shadowOf(main).clearNextStartedActivities();
	}

	// a picture on disk, opened from the grid
	private void open() throws Exception {
		picture = picture("photo.png");
		launch(true);
		grid().performItemClick(null, 0, 0);
		idle();
	}

	private void idle() {
		// Runs what is posted to the main looper, including the results of effects whose work ran
		// inline on the overridden executor.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void click(int button) {
		ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
		idle();
	}

	private void press(int id) {
		main.findViewById(id).performClick();
		idle();
	}

	// opens the effects panel and previews this effect
	private void effect(int id) {
		press(R.id.btnEffects);
		press(id);
	}

	private int visibility(int id) {
		return main.findViewById(id).getVisibility();
	}

	private GridView grid() {
		return (GridView) main.findViewById(R.id.gridView);
	}

	private Bitmap shown() {
		return ((BitmapDrawable) ((ImageView) main.findViewById(R.id.imageView)).getDrawable()).getBitmap();
	}

	private String storedPolicy() {
		// Reads row "1" through a second helper on the database name photoeditorstudio, version 1;
		// onCreate inserts that row whenever it makes the table.
		Cursor c = new DBApp(RuntimeEnvironment.getApplication(), "photoeditorstudio", null, 1).getReadableDatabase()
				.rawQuery("SELECT policy FROM config WHERE idconfig = ?", new String[] { "1" });
		c.moveToFirst();
		return c.getString(0);
	}

	private Intent sent() {
		// Shares go through a chooser that carries the ACTION_SEND intent in EXTRA_INTENT; with
		// nothing started, chooser is null and this line throws.
		Intent chooser = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
	}

	@Test
	public void firstLaunchAsksForThePolicyAndAcceptStoresIt() {
		// A fresh database holds policy "false", so this first launch shows the dialog.
		main = Robolectric.buildActivity(Main.class).setup().get();
		ShadowAlertDialog dialog = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
		assertEquals("Privacy Policy", dialog.getTitle());
		// Not cancelable, so Back cannot get past it.
		assertFalse(dialog.isCancelable());
		click(DialogInterface.BUTTON_POSITIVE);
		assertEquals("true", storedPolicy());
		assertEquals(main.REQUESTCODE_STORAGE_PERMISSION, shadowOf(main).getLastRequestedPermission().requestCode);
		Robolectric.buildActivity(Main.class).setup();
		assertSame(dialog, shadowOf(ShadowAlertDialog.getLatestAlertDialog()));
	}

	@Test
	public void cancelOnThePolicyClosesTheApp() {
		main = Robolectric.buildActivity(Main.class).setup().get();
		click(DialogInterface.BUTTON_NEGATIVE);
		// Cancel finishes the activity and leaves the stored policy at its initial "false".
		assertTrue(main.isFinishing());
		assertEquals("false", storedPolicy());
	}

	@Test
	public void storagePermissionDecidesWhetherTheGridLoads() throws Exception {
		picture("photo.png");
		// The policy is accepted but storage is not granted: Main asks, and the grid gets no
		// adapter until an answer grants it.
		launch(false);
		assertEquals(main.REQUESTCODE_STORAGE_PERMISSION, shadowOf(main).getLastRequestedPermission().requestCode);
		assertNull(grid().getAdapter());
		main.onRequestPermissionsResult(main.REQUESTCODE_STORAGE_PERMISSION, STORAGE, new int[] { PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED });
		assertEquals(Words.get("permissiondenied"), ShadowToast.getTextOfLatestToast());
		assertNull(grid().getAdapter());
		main.onRequestPermissionsResult(main.REQUESTCODE_STORAGE_PERMISSION, STORAGE, new int[] { PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED });
		assertEquals(1, grid().getAdapter().getCount());
		// granted at start, the grid loads at once
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(STORAGE);
		main = Robolectric.buildActivity(Main.class).setup().get();
		assertNull(shadowOf(main).getLastRequestedPermission());
		assertEquals(1, grid().getAdapter().getCount());
		// granted before the policy is accepted, Accept loads the grid
		RuntimeEnvironment.getApplication().deleteDatabase("photoeditorstudio");
		main = Robolectric.buildActivity(Main.class).setup().get();
		click(DialogInterface.BUTTON_POSITIVE);
		assertEquals(1, grid().getAdapter().getCount());
	}

	// a media store that still lists a file that is gone
	public static class StaleMediaProvider extends MediaProvider {
		/**
		 * The stale row comes first in the merged cursor; the count of 2 in the test below
		 * requires the grid to leave it out.
		 */
		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
			MatrixCursor gone = new MatrixCursor(projection);
			// addRow fills columns by position, so this row lines up only with a projection of id,
			// path, name and folder in that order.
			gone.addRow(new Object[] { 99, "/sdcard/DCIM/gone.png", "gone.png", "DCIM" });
			return new MergeCursor(new Cursor[] { gone, super.query(uri, projection, selection, selectionArgs, sortOrder) });
		}
	}

	@Test
	public void gridShowsAThumbnailForEachPictureOnDiskNewestFirst() throws Exception {
		Robolectric.setupContentProvider(StaleMediaProvider.class, MediaStore.AUTHORITY);
		// An early timestamp puts older.png before newer.png whatever the write timing.
		picture("older.png").setLastModified(1000000000000L);
		File newer = picture("newer.png");
		launch(true);
		ListAdapter adapter = grid().getAdapter();
		assertEquals(2, adapter.getCount());
		assertEquals(newer.getPath(), ((HashMap<?, ?>) adapter.getItem(0)).get("path"));
		// Item 1 is older.png; the thumbnail that getView gives it keeps TOP_LEFT at pixel (0, 0).
		ImageView thumb = (ImageView) adapter.getView(1, null, grid()).findViewById(R.id.imgThumb);
		assertEquals(TOP_LEFT, ((BitmapDrawable) thumb.getDrawable()).getBitmap().getPixel(0, 0));
	}

	/**
	 * Parallel to EFFECT_TOP_LEFT. From TOP_LEFT, the colour filter halves each channel to (100,
	 * 25, 25), the saturation filter lifts HSV saturation 0.75 to its cap of 1, giving (200, 0,
	 * 0), and each sepia adds 50 to grey 95 on its channels.
	 */
	private static final int[] EFFECTS = { R.id.btnEffectColorFilter, R.id.btnEffectInvert, R.id.btnEffectEngrave,
			R.id.btnEffectGreyScale, R.id.btnEffectEmboss, R.id.btnEffectSaturationFilter, R.id.btnEffectSepiaBrown,
			R.id.btnEffectSepiaGreen, R.id.btnEffectSepiaBlue, R.id.btnEffectContrast, R.id.btnEffectNoise,
			R.id.btnEffectReflectation, R.id.btnEffectSnow, R.id.btnEffectHue, R.id.btnEffectFlipHorizontal };
	// each effect's top left pixel of the picture; 0 where it is random or not a colour of its own
	private static final int[] EFFECT_TOP_LEFT = { Color.rgb(100, 25, 25), Color.rgb(55, 205, 205), Color.rgb(95, 95, 95),
			Color.rgb(95, 95, 95), Color.rgb(127, 127, 127), Color.rgb(200, 0, 0), Color.rgb(145, 145, 95),
			Color.rgb(95, 145, 95), Color.rgb(95, 95, 145), Color.rgb(255, 0, 0), 0,
			TOP_LEFT, 0, 0, TOP_RIGHT };

	@Test
	public void openingAPictureShowsItWithEachEffectsPreview() throws Exception {
		open();
		assertEquals(View.GONE, visibility(R.id.linearGrid));
		assertEquals(View.VISIBLE, visibility(R.id.relativeImage));
		assertEquals(View.VISIBLE, visibility(R.id.linearMainButtons));
		assertEquals(View.VISIBLE, visibility(R.id.linearOptions));
		assertFalse(main.findViewById(R.id.btnSave).isEnabled());
		assertTrue(main.findViewById(R.id.btnDelete).isEnabled());
		assertTrue(shown().sameAs(BitmapFactory.decodeFile(picture.getPath())));
		for (int i = 0; i < EFFECTS.length; i++) {
			// Each effect button's background must be a bitmap that differs from the picture.
			Bitmap preview = ((BitmapDrawable) main.findViewById(EFFECTS[i]).getBackground()).getBitmap();
			assertFalse("effect " + i, preview.sameAs(shown()));
		}
	}

	@Test
	public void eachEffectPreviewsItsResultFromThePicturesPixels() throws Exception {
		open();
		Bitmap source = shown();
		for (int i = 0; i < EFFECTS.length; i++) {
			press(EFFECTS[i]);
			// Each expected colour is the effect applied to the untouched picture, so a press
			// replaces the last preview instead of adding to it.
			assertFalse("effect " + i, shown().sameAs(source));
			if (EFFECT_TOP_LEFT[i] != 0) {
				// From TOP_LEFT, invert gives 255 - 200 = 55 and 255 - 50 = 205, and grey scale
				// gives 0.299*200 + 0.587*50 + 0.114*50 = 94.85, rounded to 95. Engrave and emboss
				// see only that quarter around the corner, so their kernels sum to 0 and leave the
				// offsets 95 and 127.
				assertEquals("effect " + i, EFFECT_TOP_LEFT[i], shown().getPixel(0, 0));
			}
			assertTrue(main.findViewById(R.id.btnSave).isEnabled());
			assertTrue(main.findViewById(R.id.btnShare).isEnabled());
			assertTrue(main.findViewById(R.id.btnUndo).isEnabled());
		}
		press(R.id.btnEffectReflectation);
		// Reflection adds half the height below: 20 + 20 / 2 = 30.
		assertEquals(30, shown().getHeight());
	}

	// moves a slider to progress and lifts the finger
	private void slide(int id, int progress) {
		SeekBar seekBar = (SeekBar) main.findViewById(id);
		seekBar.setProgress(progress);
		// setProgress from code reports no touch, so the stop-tracking callback is called by hand,
		// as lifting a finger would.
		shadowOf(seekBar).getOnSeekBarChangeListener().onStopTrackingTouch(seekBar);
		idle();
	}

	@Test
	public void slidersPreviewTheirValueAndTheResetPositionsLeaveThePicture() throws Exception {
		open();
		Bitmap source = shown();
		// Rows hold the panel button, slider, test position, reset position and expected top left.
		// Brightness 295 adds 40 per channel (200 + 40 = 240), so 255 adds nothing. Saturation 0
		// leaves the grey 0.213*200 + 0.715*50 + 0.072*50 = 81.95, rounded to 82. Tint 50 matches
		// a red weight of 0.5: 200 + 55 * 0.5 / 2 = 213.75, rounded to 214. Contrast 175 pushes
		// red to the 255 cap and the other channels to 0.
		int[][] sliders = { { R.id.btnBrightness, R.id.seekBarBrightness, 295, 255, Color.rgb(240, 90, 90) },
				{ R.id.btnContrast, R.id.seekBarContrast, 175, 75, Color.rgb(255, 0, 0) },
				{ R.id.btnSaturation, R.id.seekBarSaturation, 0, 100, Color.rgb(82, 82, 82) },
				{ R.id.btnTinte, R.id.seekBarTinte, 50, 0, Color.rgb(214, 50, 50) } };
		for (int[] slider : sliders) {
			press(slider[0]);
			slide(slider[1], slider[2]);
			assertEquals(slider[4], shown().getPixel(0, 0));
			slide(slider[1], slider[3]);
			// The reset position must give back the picture pixel for pixel, so slider moves do
			// not stack.
			assertTrue(shown().sameAs(source));
		}
	}

	@Test
	public void rotatePanelTurnsAndFlipsThePicture() throws Exception {
		open();
		Bitmap source = shown();
		press(R.id.btnRotate);
		// Rotating left turns 40 x 20 into 20 x 40 and brings the top right corner to (0, 0);
		// rotating right then gives back the picture.
		press(R.id.btnRotateLeft);
		assertEquals(20, shown().getWidth());
		assertEquals(40, shown().getHeight());
		assertEquals(TOP_RIGHT, shown().getPixel(0, 0));
		press(R.id.btnRotateRight);
		assertTrue(shown().sameAs(source));
		press(R.id.btnRotateRight);
		assertEquals(20, shown().getWidth());
		// Rotating right brings the bottom left corner to (0, 0).
		assertEquals(BOTTOM_LEFT, shown().getPixel(0, 0));
		// The flips are checked against the unrotated picture, and a second press of the same flip
		// gives it back exactly.
		press(R.id.btnRotateHorizontal);
		assertEquals(TOP_RIGHT, shown().getPixel(0, 0));
		press(R.id.btnRotateHorizontal);
		assertTrue(shown().sameAs(source));
		press(R.id.btnRotateVertical);
		assertEquals(BOTTOM_LEFT, shown().getPixel(0, 0));
		press(R.id.btnRotateVertical);
		assertTrue(shown().sameAs(source));
	}

	@Test
	public void optionButtonsTogglePanelsAndOkOrCancelSetTheBase() throws Exception {
		open();
		int[][] panels = { { R.id.btnEffects, R.id.linearEffects }, { R.id.btnBrightness, R.id.linearBrightness },
				{ R.id.btnContrast, R.id.linearContrast }, { R.id.btnSaturation, R.id.linearSaturation },
				{ R.id.btnTinte, R.id.linearTinte }, { R.id.btnRotate, R.id.linearRotate } };
		// Pressing a panel button twice opens, then closes, that panel together with the OK/Cancel
		// row.
		for (int[] panel : panels) {
			press(panel[0]);
			assertEquals(View.VISIBLE, visibility(panel[1]));
			assertEquals(View.VISIBLE, visibility(R.id.linearEditButtons));
			press(panel[0]);
			assertEquals(View.GONE, visibility(panel[1]));
			assertEquals(View.GONE, visibility(R.id.linearEditButtons));
		}
		effect(R.id.btnEffectInvert);
		// OK makes the inverted picture the base for the next effect.
		press(R.id.btnEditOk);
		Bitmap inverted = shown();
		assertEquals(Color.rgb(55, 205, 205), inverted.getPixel(0, 0));
		effect(R.id.btnEffectFlipHorizontal);
		// Flipped across, the corner is inverted TOP_RIGHT: 255 - 50 = 205 twice and 255 - 200 =
		// 55.
		assertEquals(Color.rgb(205, 205, 55), shown().getPixel(0, 0));
		press(R.id.btnEditCancel);
		// Cancel shows the very same base bitmap again, not a copy.
		assertSame(inverted, shown());
	}

	@Test
	public void undoRestoresThePictureThenReturnsToTheGrid() throws Exception {
		open();
		Bitmap source = shown();
		effect(R.id.btnEffectInvert);
		press(R.id.btnEditOk);
		press(R.id.btnUndo);
		// One undo after OK restores the original bitmap object and disables Save.
		assertSame(source, shown());
		assertFalse(main.findViewById(R.id.btnSave).isEnabled());
		assertEquals(View.VISIBLE, visibility(R.id.relativeImage));
		press(R.id.btnUndo);
		assertEquals(View.VISIBLE, visibility(R.id.linearGrid));
		assertEquals(View.GONE, visibility(R.id.relativeImage));
	}

	@Test
	public void saveWritesTheJpegUnderAFreeNameAndShowsItInTheGrid() throws Exception {
		open();
		effect(R.id.btnEffectInvert);
		press(R.id.btnSave);
		File saved = new File(Environment.getExternalStorageDirectory(), "Images/image.jpg");
		assertEquals(Words.get("imagesavedin") + ": " + saved.getPath(), ShadowToast.getTextOfLatestToast());
		Bitmap written = BitmapFactory.decodeFile(saved.getPath());
		assertEquals(40, written.getWidth());
		// JPEG is lossy, so the inverted red of 55 is checked against a bound rather than matched
		// exactly.
		assertTrue(Color.red(written.getPixel(5, 5)) < 80);
		assertEquals(2, grid().getAdapter().getCount());
		assertEquals(saved.getPath(), ((HashMap<?, ?>) grid().getAdapter().getItem(0)).get("path"));
		// the scan's completion reloads the grid, on the main thread
		main.findViewById(R.id.btnSave).performClick();
		ListAdapter adapter = grid().getAdapter();
		// Idling only the background thread's looper leaves the old adapter in place.
		shadowOf(BackgroundThread.getHandler().getLooper()).idle();
		assertSame(adapter, grid().getAdapter());
		idle();
		assertNotSame(adapter, grid().getAdapter());
		// image.jpg is taken, so the second save picks image_1.jpg.
		assertTrue(new File(saved.getParent(), "image_1.jpg").exists());
		assertEquals(3, grid().getAdapter().getCount());
		// after Cancel, Save writes the picture as shown, not the dropped preview
		press(R.id.btnEditCancel);
		press(R.id.btnSave);
		// The source red of 200 at (5, 5) stays above 150 through JPEG loss; the inverted 55 would
		// not.
		assertTrue(Color.red(BitmapFactory.decodeFile(saved.getParent() + "/image_2.jpg").getPixel(5, 5)) > 150);
	}

	@Test
	public void shareSendsTheSavedFileAndAsksToSaveAnEditedOne() throws Exception {
		open();
		press(R.id.btnShare);
		Intent send = sent();
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals(Uri.fromFile(picture), send.getParcelableExtra(Intent.EXTRA_STREAM));
		assertEquals("image/png", send.getType());
		effect(R.id.btnEffectInvert);
		press(R.id.btnShare);
		assertEquals(Words.get("saveandshare"), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		click(DialogInterface.BUTTON_NEGATIVE);
		assertNull(shadowOf(main).getNextStartedActivity());
		press(R.id.btnShare);
		click(DialogInterface.BUTTON_POSITIVE);
		send = sent();
		assertEquals(Uri.fromFile(new File(Environment.getExternalStorageDirectory(), "Images/image.jpg")), send.getParcelableExtra(Intent.EXTRA_STREAM));
		assertEquals("image/jpeg", send.getType());
	}

	@Test
	public void deleteAsksThenRemovesTheFileAndReturnsToTheGrid() throws Exception {
		picture("other.png");
		open();
		// Written second, photo.png sorts after other.png in MediaProvider, by time or on a tie by
		// path, so it is the newest and grid item 0.
		press(R.id.btnDelete);
		assertEquals(Words.get("areyousuredelete") + " photo.png?", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		click(DialogInterface.BUTTON_POSITIVE);
		assertFalse(picture.exists());
		assertEquals(Words.get("filewasdeleted"), ShadowToast.getTextOfLatestToast());
		assertEquals(1, grid().getAdapter().getCount());
		assertEquals(View.VISIBLE, visibility(R.id.linearGrid));
	}

	@Test
	public void deleteOfAFileThatCannotBeDeletedSaysSo() throws Exception {
		open();
		// Removing the file first makes the delete fail, so the app must show a toast and stay on
		// the picture.
		picture.delete();
		press(R.id.btnDelete);
		click(DialogInterface.BUTTON_POSITIVE);
		assertEquals(Words.get("filecouldnotdeleted"), ShadowToast.getTextOfLatestToast());
		assertEquals(View.VISIBLE, visibility(R.id.relativeImage));
	}

	@Test
	public void backReturnsToTheGridThenCloses() throws Exception {
		open();
		main.onBackPressed();
		assertEquals(View.VISIBLE, visibility(R.id.linearGrid));
		assertFalse(main.isFinishing());
		main.onBackPressed();
		assertTrue(main.isFinishing());
	}

	@Test
	public void landscapeHidesTheTitleBarAndPortraitShowsIt() {
		ActivityController<Main> controller = Robolectric.buildActivity(Main.class).setup();
		main = controller.get();
		RuntimeEnvironment.setQualifiers("+land");
		controller.configurationChange();
		// Same instance: the configuration change did not recreate the activity.
		assertSame(main, controller.get());
		assertEquals(View.GONE, visibility(R.id.linearTitle));
		RuntimeEnvironment.setQualifiers("+port");
		controller.configurationChange();
		assertEquals(View.VISIBLE, visibility(R.id.linearTitle));
	}

	@Test
	public void utilsAndMediaDataHelpersWorkAsWritten() throws Exception {
		assertEquals("photo.jpg", Utils.getFilename("/sdcard/DCIM/photo.jpg"));
		assertEquals("photo.jpg", Utils.getFilename("photo.jpg"));
		// Extensions come back in lower case; a trailing dot or no dot gives the empty text.
		assertEquals("gz", Utils.getExtension("a.tar.GZ"));
		assertEquals("", Utils.getExtension("a."));
		assertEquals("", Utils.getExtension("noextension"));
		// Only the file name counts, checked against DCIM: it stays photo.png while that name is
		// free, and becomes photo_2.png once photo.png and photo_1.png exist.
		assertEquals("photo.png", Utils.getFreeFilename("/elsewhere/photo.png", "DCIM"));
		picture("photo.png");
		picture("photo_1.png");
		assertEquals("photo_2.png", Utils.getFreeFilename("/elsewhere/photo.png", "DCIM"));
		assertEquals("image/jpeg", Utils.getMimeType(new File("a.JPG")));
		assertEquals("*/*", Utils.getMimeType(new File("a.unknown")));
		// 1023 stays in bytes; 1536 = 1.5 * 1024 reads 1.5 KB, and 1572864 = 1.5 * 1024 * 1024
		// reads 1.5 MB.
		assertEquals("1023 B", Utils.convertBytes(1023));
		assertEquals("1.5 KB", Utils.convertBytes(1536));
		assertEquals("1.5 MB", MediaData.convertBytes(1572864));
		assertEquals("2.0 GB", Utils.convertBytes(2L * 1024 * 1024 * 1024));
		assertTrue(Utils.find("photo_12.jpg", "_[0-9]+\\."));
		assertFalse(Utils.find("photo.jpg", "_[0-9]+\\."));
	}
}
