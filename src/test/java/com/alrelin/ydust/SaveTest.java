/*
 * Every test starts with stars at level 6 on a 300x200 photo with storage granted, and with the
 * first fab tap already made, which switches to the mask choice. A second fab tap writes the
 * masked picture to Pictures/Ydust. After that, back and share are offered, or only back if the
 * write fails. saved() fails unless exactly one picture is in that folder, so a test that saves
 * twice must delete the first file in between.
 */
package com.alrelin.ydust;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.view.View;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaScannerConnection;

import java.io.File;
import java.io.FileInputStream;

/** Mask mode, save, share and back, on a 300x200 photo with stars at level 6. */
@RunWith(RobolectricTestRunner.class)
public class SaveTest {
	/**
	 * These two groups swap in mask mode: the effect buttons hide and the mask buttons, including
	 * back, show.
	 */
	private static final int[] EFFECT_BUTTONS = {R.id.snowBtn, R.id.sunBtn, R.id.mistBtn, R.id.starBtn, R.id.rainbowBtn};
	private static final int[] MASK_BUTTONS = {R.id.m1Btn, R.id.m2Btn, R.id.m3Btn, R.id.backBtn};
	private SecondActivity activity;

	@Before
	public void openInMaskMode() throws Exception {
		activity = Ydust.open(300, 200, true);
		Ydust.tap(activity, "starBtn", "tx6", "fab");
	}

	private void assertVisibility(int visibility, int... ids) {
		for (int id : ids) {
			assertEquals(visibility, activity.findViewById(id).getVisibility());
		}
	}

	private String welcome() {
		return Ydust.text(activity, R.id.welcome);
	}

	/** The one picture in Pictures/Ydust. */
	private File saved() {
		// If the folder was never created, listFiles returns null and the next line throws instead
		// of failing the count check.
		File[] files = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES + "/Ydust").listFiles();
		assertEquals(1, files.length);
		return files[0];
	}

	@Test
	public void theFirstSaveTapOpensTheMaskChoice() {
		assertEquals("ADD MASK", welcome());
		assertVisibility(View.GONE, EFFECT_BUTTONS);
		assertVisibility(View.GONE, R.id.tx1, R.id.tx2, R.id.tx3, R.id.tx4, R.id.tx5, R.id.tx6);
		assertVisibility(View.VISIBLE, MASK_BUTTONS);
	}

	@Test
	public void saveWritesTheMaskedPicture() throws Exception {
		Ydust.tap(activity, "m2Btn", "fab");
		File file = saved();
		// The name is YD_, eight digits, an underscore, six digits, then the .jpeg extension.
		assertTrue(file.getName(), file.getName().matches("YD_\\d{8}_\\d{6}\\.jpeg"));
		// The written path must also have been passed to the media scanner.
		assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(file.getAbsolutePath()));
		FileInputStream input = new FileInputStream(file);
		Bitmap picture = BitmapFactory.decodeStream(input);
		input.close();
		Bitmap shown = Ydust.shown(activity);
		assertEquals(300, picture.getWidth());
		assertEquals(200, picture.getHeight());
		// JPEG compression shifts colours slightly, so the saved pixels are compared with the
		// shown ones at a tolerance of 6 per channel. One point lies inside the rectangle and
		// (150, 20) lies outside it.
		for (int[] point : new int[][]{{150, 100}, {150, 20}}) {
			Ydust.assertColour(shown.getPixel(point[0], point[1]), picture.getPixel(point[0], point[1]), 6);
		}
		assertEquals("SUCCESSFULLY", welcome());
		assertVisibility(View.VISIBLE, R.id.backBtn, R.id.shareBtn);
		assertVisibility(View.GONE, R.id.fab, R.id.m1Btn, R.id.m2Btn, R.id.m3Btn);
	}

	@Test
	public void aFailedSaveSaysSoAndOffersNoShare() {
		Ydust.tap(activity, "m2Btn");
		// A recycled bitmap fails to compress, as a full storage fails to write.
		activity.bmpToSave.recycle();
		Ydust.tap(activity, "fab");
		assertEquals("SAVE FAILED", welcome());
		assertVisibility(View.VISIBLE, R.id.backBtn);
		assertVisibility(View.GONE, R.id.shareBtn, R.id.fab);
	}

	@Test
	public void shareSendsTheSavedPicture() {
		Ydust.tap(activity, "m3Btn", "fab", "shareBtn");
		Intent chooser = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("image/jpeg", send.getType());
		assertEquals(Uri.fromFile(saved()), send.getParcelableExtra(Intent.EXTRA_STREAM));
	}

	@Test
	public void backReturnsToTheMaskChoiceThenDropsTheMask() {
		Ydust.tap(activity, "m2Btn", "fab", "backBtn");
		assertEquals("EDIT MASK", welcome());
		assertVisibility(View.VISIBLE, MASK_BUTTONS);
		assertVisibility(View.VISIBLE, R.id.fab);
		assertVisibility(View.GONE, R.id.shareBtn);
		// Deleting the first file proves that the next fab tap writes a new one, since saved()
		// needs exactly one file.
		assertTrue(saved().delete());
		Ydust.tap(activity, "fab");
		assertTrue(saved().exists());

		// The first back tap leaves the new result for the mask choice. The second leaves mask
		// mode for the effect editor and drops the mask.
		Ydust.tap(activity, "backBtn", "backBtn");
		assertEquals("EDIT", welcome());
		assertVisibility(View.VISIBLE, EFFECT_BUTTONS);
		assertVisibility(View.GONE, MASK_BUTTONS);
		// (150, 20) lies outside the rectangular mask: the effect shows there again.
		Ydust.assertShown(activity, "st6b", 150, 20);
	}
}
