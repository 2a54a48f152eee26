/*
 * Drives MainActivity under Robolectric by clicking its add button, which must start a GET_CONTENT
 * picker for images. The picker's answer is then fed back twice: a cancelled result must start
 * nothing, and an OK result with a photo Uri must start SecondActivity carrying that same Uri
 * under "imageUri".
 */
package com.alrelin.ydust;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The start: adding a photo hands it to SecondActivity. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	@Test
	public void aPickedPhotoStartsTheEditorAndACancelledPickNothing() {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		activity.findViewById(R.id.addBtn).performClick();
		Intent pick = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
		assertEquals("image/*", pick.getType());

		// getNextStartedActivity already took the picker intent off the queue, so a null result
		// here means the cancel started nothing new.
		shadowOf(activity).receiveResult(pick, Activity.RESULT_CANCELED, null);
		assertNull(shadowOf(activity).getNextStartedActivity());

		// The Uri is only forwarded and compared, never opened here, so no such file needs to
		// exist.
		Uri photo = Uri.parse("content://media/external/images/media/7");
		shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(photo));
		Intent started = shadowOf(activity).getNextStartedActivity();
		assertEquals(SecondActivity.class.getName(), started.getComponent().getClassName());
		assertEquals(photo, started.getParcelableExtra("imageUri"));
	}
}
