/*
 * Chains the helpers the tests use into one run that ends in a screenshot. The picker result goes
 * back to MainActivity with a file Uri, and the Intent MainActivity then starts is opened through
 * Ydust.open. The permission is both granted to the application and reported to the activity. The
 * decor view is then drawn into an ARGB bitmap at the configured 360x640dp xhdpi screen and
 * written as a PNG.
 */
package com.alrelin.ydust;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.TimeUnit;

/**
 * The README's start command: runs Ydust in its host, Robolectric, doing only the host's part. It starts
 * MainActivity as the launcher would, taps its button, answers the picker with the photo -Dphoto names,
 * starts the activity MainActivity asked for, grants the storage permission as a user who allows it,
 * taps the views -Dtaps names (ids, comma-separated) and writes the screen to target/ydust-screen.png.
 * Not a test: the plain test command runs only the *Test classes.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class YdustHost {

	@Test
	public void run() throws Exception {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		main.findViewById(R.id.addBtn).performClick();
		// receiveResult finds the request code from this picker intent and routes the result back
		// to onActivityResult.
		ShadowActivity.IntentForResult pick = shadowOf(main).getNextStartedActivityForResult();
		// The photo property must name a file: without it, getProperty returns null and new File
		// throws.
		Uri photo = Uri.fromFile(new File(System.getProperty("photo")));
		shadowOf(main).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(photo));
		Intent started = shadowOf(main).getNextStartedActivity();
		SecondActivity second = Ydust.open(started);

		String write = Manifest.permission.WRITE_EXTERNAL_STORAGE;
		// Granting changes what permission checks answer, and calling onRequestPermissionsResult
		// as well delivers the answer the dialog would have given.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(write);
		second.onRequestPermissionsResult(0, new String[]{write}, new int[]{PackageManager.PERMISSION_GRANTED});
		// The user takes a few seconds over the permission dialog.
		ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
		// An empty taps property, the default, taps nothing, since splitting it would yield one
		// empty id.
		String taps = System.getProperty("taps", "");
		if (!taps.isEmpty()) {
			Ydust.tap(second, taps.split(","));
		}

		View screen = second.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(bitmap));
		// The path is relative to the working directory, and FileOutputStream creates no folders,
		// so target/ must already exist.
		File file = new File("target/ydust-screen.png");
		FileOutputStream out = new FileOutputStream(file);
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		System.out.println("Ydust's screen: " + file.getAbsolutePath());
	}
}
