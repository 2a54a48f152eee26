/*
 * Covers how SecondActivity handles the photo it is given and the write-storage permission. Photos
 * come from Ydust.photo as gradients, so a shown pixel can be checked against Ydust.colour at the
 * same point. Ydust.open's last argument decides whether the permission is already held before the
 * activity is created. That choice lets the tests reach both the save button and the request,
 * grant and denial paths.
 */
package com.alrelin.ydust;

import static com.alrelin.ydust.Ydust.colour;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.Settings;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

/** Opening a photo, and the storage permission. */
@RunWith(RobolectricTestRunner.class)
public class PhotoTest {
	/**
	 * The exact permission list SecondActivity must request. It is compared as a whole array
	 * against the last request the activity made.
	 */
	private static final String[] WRITE = {Manifest.permission.WRITE_EXTERNAL_STORAGE};

	@Test
	public void opensThePhotoGivenOrSharedIn() throws Exception {
		// A photo shared through ACTION_SEND carries its Uri in EXTRA_STREAM rather than in the
		// "imageUri" extra.
		Intent shared = new Intent(Intent.ACTION_SEND).setType("image/png").putExtra(Intent.EXTRA_STREAM, Ydust.photo(300, 200));
		SecondActivity[] activities = {Ydust.open(300, 200, true), Ydust.open(shared)};
		for (SecondActivity activity : activities) {
			Bitmap shown = Ydust.shown(activity);
			assertEquals(300, shown.getWidth());
			assertEquals(200, shown.getHeight());
			// A 300x200 photo is shown at its own size, so each pixel must equal the gradient
			// colour computed for that point.
			assertEquals(colour(0, 0, 300, 200), shown.getPixel(0, 0));
			assertEquals(colour(299, 150, 300, 200), shown.getPixel(299, 150));
			assertEquals("ADD EFFECTS", Ydust.text(activity, R.id.welcome));
			assertEquals("Ydust", activity.getSupportActionBar().getTitle());
			assertFalse(activity.isFinishing());
		}
	}

	@Test
	public void scalesTheLongerSideDownTo2048() throws Exception {
		// Each row gives the input width and height, then the expected shown width and height. The
		// longer side drops to 2048 and the ratio is kept, so 3000x1500 becomes 2048x1024, and a
		// 2100 square becomes 2048x2048.
		int[][] sizes = {{3000, 1500, 2048, 1024}, {1200, 2400, 1024, 2048}, {2100, 2100, 2048, 2048}};
		for (int[] size : sizes) {
			Bitmap shown = Ydust.shown(Ydust.open(size[0], size[1], true));
			assertEquals(size[2], shown.getWidth());
			assertEquals(size[3], shown.getHeight());
		}
	}

	@Test
	public void refusesARatioOfThreeOrMore() throws Exception {
		// Both sizes have a ratio of exactly 3, which is already refused, while the 3:2 photos
		// above open normally.
		int[][] sizes = {{3000, 1000}, {100, 300}};
		for (int[] size : sizes) {
			SecondActivity activity = Ydust.open(size[0], size[1], true);
			assertEquals("The aspect ratio is not supported!", ShadowToast.getTextOfLatestToast());
			assertTrue(activity.isFinishing());
		}
	}

	@Test
	public void closesWithoutAPhotoItCanDecode() throws Exception {
		File text = File.createTempFile("photo", ".jpg");
		Files.write(text.toPath(), "not a photo".getBytes());
		// One intent carries no photo at all, and the other carries a .jpg file holding plain
		// text. Both must close the activity with the same toast.
		Intent[] intents = {new Intent(), new Intent().putExtra("imageUri", Uri.fromFile(text))};
		for (Intent intent : intents) {
			SecondActivity activity = Ydust.open(intent.setClass(RuntimeEnvironment.getApplication(), SecondActivity.class));
			assertEquals("Cannot open this image", ShadowToast.getTextOfLatestToast());
			assertTrue(activity.isFinishing());
		}
	}

	@Test
	public void withoutStorageHidesSaveAndOffersSettings() throws Exception {
		SecondActivity activity = Ydust.open(300, 200, false);
		assertArrayEquals(WRITE, shadowOf(activity).getLastRequestedPermission().requestedPermissions);
		assertEquals(View.GONE, activity.findViewById(R.id.fab).getVisibility());
		assertEquals("Need permissions for saving images", Ydust.text(activity, R.id.snackbar_text));

		TextView enable = (TextView) activity.findViewById(R.id.snackbar_action);
		assertEquals("Enable", Ydust.text(activity, R.id.snackbar_action));
		// Enable opens this app's details page in system settings and then closes the activity
		// with a toast, so the photo has to be added again.
		enable.performClick();
		Intent settings = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
		assertEquals("package:com.alrelin.ydust", settings.getDataString());
		assertEquals("Add photo again", ShadowToast.getTextOfLatestToast());
		assertTrue(activity.isFinishing());
	}

	@Test
	public void aGrantBringsSaveBackOnTheNextEffect() throws Exception {
		SecondActivity activity = Ydust.open(300, 200, false);
		// A grant on its own leaves the save button hidden. It comes back only when the next
		// effect is applied.
		activity.onRequestPermissionsResult(0, WRITE, new int[]{PackageManager.PERMISSION_GRANTED});
		assertEquals(View.GONE, activity.findViewById(R.id.fab).getVisibility());
		Ydust.tap(activity, "snowBtn");
		assertEquals(View.VISIBLE, activity.findViewById(R.id.fab).getVisibility());
	}

	@Test
	public void aDenialKeepsSaveHidden() throws Exception {
		SecondActivity activity = Ydust.open(300, 200, false);
		activity.onRequestPermissionsResult(0, WRITE, new int[]{PackageManager.PERMISSION_DENIED});
		assertEquals("Need Permission for saving", ShadowToast.getTextOfLatestToast());
		Ydust.tap(activity, "snowBtn");
		assertEquals(View.GONE, activity.findViewById(R.id.fab).getVisibility());
	}
}
