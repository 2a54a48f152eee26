/*
 * Provides photos with known pixels, opens SecondActivity on them and predicts what its image view
 * must show. photo writes a gradient in which every pixel is colour(x, y, w, h), so assertShown
 * can rebuild the expected pixel from its coordinates alone. It screens that pixel with the
 * overlay drawable, stretched and centred as overlay places it. open and tap run out all queued
 * main-looper and AsyncTask work, so checks made right after them see finished results.
 */
package com.alrelin.ydust;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.widget.ImageView;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/** The tests' one helper: writes a photo, opens SecondActivity on it and taps views as a user would. */
public final class Ydust {

	/**
	 * MediaStore.Images.Media.getBitmap as a device runs it, the Uri's stream decoded; Robolectric's
	 * own answers a blank 100x100 bitmap. robolectric.properties installs it.
	 */
	@Implements(MediaStore.Images.Media.class)
	public static class ShadowMedia {
		@Implementation
		protected static Bitmap getBitmap(ContentResolver resolver, Uri uri) throws IOException {
			// The stream is closed in finally even if decoding throws. decodeStream returns null
			// rather than throwing for bytes that are not an image.
			InputStream input = resolver.openInputStream(uri);
			try {
				return BitmapFactory.decodeStream(input);
			} finally {
				input.close();
			}
		}
	}

	/** The photo's colour at (x, y): a gradient, so that every part of it differs. */
	static int colour(int x, int y, int w, int h) {
		// Red runs from 40 to 189 across the width and green from 40 to 189 down it, with blue
		// fixed at 90. For example, (299, 150) on 300x200 gives red 40 + 44850/300 = 189 and green
		// 40 + 22500/200 = 152.
		return Color.rgb(40 + x * 150 / w, 40 + y * 150 / h, 90);
	}

	/** Writes a w x h photo to a PNG file and gives its Uri. */
	static Uri photo(int w, int h) throws IOException {
		// Pixels are stored row by row, so (x, y) sits at y * w + x, the layout createBitmap
		// expects.
		int[] pixels = new int[w * h];
		for (int y = 0; y < h; y++) {
			for (int x = 0; x < w; x++) {
				pixels[y * w + x] = colour(x, y, w, h);
			}
		}
		Bitmap bitmap = Bitmap.createBitmap(pixels, w, h, Bitmap.Config.ARGB_8888);
		File file = File.createTempFile("photo", ".png");
		FileOutputStream out = new FileOutputStream(file);
		// PNG is lossless and ignores the quality value, so the decoded photo keeps these exact
		// colours.
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		return Uri.fromFile(file);
	}

	/** Opens SecondActivity on a w x h photo through the "imageUri" extra, as MainActivity does. */
	static SecondActivity open(int w, int h, boolean granted) throws IOException {
		if (granted) {
			// Granting before the activity is built means onCreate already finds the permission
			// held. Without it, the activity asks for the permission when it opens.
			shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		}
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), SecondActivity.class);
		intent.putExtra("imageUri", photo(w, h));
		return open(intent);
	}

	static SecondActivity open(Intent intent) {
		SecondActivity activity = Robolectric.buildActivity(SecondActivity.class, intent).setup().get();
		// setup takes the activity through create, start and resume; idling the main looper then
		// runs anything those steps posted.
		shadowOf(Looper.getMainLooper()).idle();
		return activity;
	}

	/** Taps the views named by their ids in turn, each tap's background work and the main looper run out. */
	static void tap(Activity activity, String... ids) {
		for (String id : ids) {
			// A fresh paused executor for each tap catches every AsyncTask the click starts. Tasks
			// that queue more work run in later rounds, and the looper is idled between rounds so
			// that their main-thread callbacks land.
			PausedExecutorService executor = new PausedExecutorService();
			ShadowPausedAsyncTask.overrideExecutor(executor);
			// Ids are given as resource names such as "fab" and are looked up in the activity's
			// package.
			activity.findViewById(activity.getResources().getIdentifier(id, "id", activity.getPackageName())).performClick();
			while (executor.runAll() > 0) {
				shadowOf(Looper.getMainLooper()).idle();
			}
			// This last idle covers a click that queued no background work at all.
			shadowOf(Looper.getMainLooper()).idle();
			executor.shutdown();
		}
	}

	/** The text of the activity's TextView id. */
	static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/** What the activity's image view shows. */
	static Bitmap shown(Activity activity) {
		return ((BitmapDrawable) ((ImageView) activity.findViewById(R.id.imageView)).getDrawable()).getBitmap();
	}

	/** The colour of drawable name at the photo's (x, y), once scaled to a square of the photo's longer side and centred. */
	static int overlay(String name, int x, int y, int w, int h) {
		Bitmap drawable = BitmapFactory.decodeResource(RuntimeEnvironment.getApplication().getResources(),
				RuntimeEnvironment.getApplication().getResources().getIdentifier(name, "drawable", "com.alrelin.ydust"));
		// The drawable is stretched onto a square as wide as the photo's longer side, with the
		// photo centred in it. On 300x200 the square is 300 and y shifts by 50, so (150, 100)
		// lands at the drawable's middle.
		int side = Math.max(w, h);
		return drawable.getPixel((x + (side - w) / 2) * drawable.getWidth() / side, (y + (side - h) / 2) * drawable.getHeight() / side);
	}

	/** SCREEN, channel by channel: 1 - (1 - a)(1 - b). */
	static int screen(int a, int b) {
		// This is the integer form on 0..255 channels. For example, 100 screened with 100 gives
		// 255 - 155*155/255 = 255 - 94 = 161.
		return Color.rgb(255 - (255 - Color.red(a)) * (255 - Color.red(b)) / 255,
				255 - (255 - Color.green(a)) * (255 - Color.green(b)) / 255,
				255 - (255 - Color.blue(a)) * (255 - Color.blue(b)) / 255);
	}

	/** The shown pixel at (x, y) is the photo screened with the named overlay, or the photo alone. */
	static void assertShown(Activity activity, String overlay, int x, int y) {
		Bitmap shown = shown(activity);
		int photo = colour(x, y, shown.getWidth(), shown.getHeight());
		int expected = overlay == null ? photo : screen(photo, overlay(overlay, x, y, shown.getWidth(), shown.getHeight()));
		// A tolerance of 2 per channel absorbs rounding differences from this integer arithmetic.
		assertColour(expected, shown.getPixel(x, y), 2);
	}

	static void assertColour(int expected, int actual, int tolerance) {
		// Alpha is masked off for the message and never compared.
		String message = String.format("expected #%06x, was #%06x", expected & 0xffffff, actual & 0xffffff);
		// The channel ints widen to doubles, so this delta overload lets each channel differ by up
		// to the tolerance.
		assertEquals(message, Color.red(expected), Color.red(actual), tolerance);
		assertEquals(message, Color.green(expected), Color.green(actual), tolerance);
		assertEquals(message, Color.blue(expected), Color.blue(actual), tolerance);
	}
}
