/*
 * Each test gets a fresh SecondActivity from Ydust.open with storage granted, and then taps views
 * through Ydust.tap so that background work has finished before anything is checked. Pixels are
 * checked with Ydust.assertShown, which recomputes the gradient photo at a point and screens it
 * with a named overlay drawable. A null overlay means the photo must show alone at that point.
 */
package com.alrelin.ydust;

import static org.junit.Assert.assertEquals;

import android.view.View;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Adding an effect, setting its level and adding a mask, on a 300x200 photo. */
@RunWith(RobolectricTestRunner.class)
public class EffectTest {
	private SecondActivity activity;

	@Before
	public void open() throws Exception {
		activity = Ydust.open(300, 200, true);
	}

	private String text(int id) {
		return Ydust.text(activity, id);
	}

	private void assertShown(String overlay, int x, int y) {
		Ydust.assertShown(activity, overlay, x, y);
	}

	@Test
	public void eachEffectScreensItsOverlayOntoThePhoto() {
		// Each row holds a button id, the expected action-bar title and a drawable prefix. The
		// overlay name is that prefix, the level number, and then a letter for the intensity, so
		// "sn1b" is snowfall at level 1 and 66%.
		String[][] effects = {{"snowBtn", "SNOWFALL", "sn"}, {"sunBtn", "SUNLIGHT", "su"}, {"mistBtn", "MIST", "mi"},
				{"starBtn", "STARS", "st"}, {"rainbowBtn", "RAINBOW", "ra"}};
		int[] levels = {R.id.tx1, R.id.tx2, R.id.tx3, R.id.tx4, R.id.tx5, R.id.tx6};
		for (String[] effect : effects) {
			Ydust.tap(activity, effect[0]);
			assertEquals(effect[1], activity.getSupportActionBar().getTitle());
			for (int level : levels) {
				assertEquals(View.VISIBLE, activity.findViewById(level).getVisibility());
			}
			assertEquals("66%", text(R.id.tx1));
			// (150, 100) is the centre of the photo and lies inside even the level-1 disc of
			// radius 25. The corner (5, 5) lies outside it, so only the photo shows there.
			assertShown(effect[2] + "1b", 150, 100);
			assertShown(null, 5, 5);
		}
	}

	@Test
	public void levelTapsCycleTheIntensity() {
		// A disc of level n has a radius of 25n pixels here: (240, 100) is outside level 3 and
		// (265, 100) inside level 5, both outside level 4.
		Ydust.tap(activity, "mistBtn");
		// The first tap on tx3 selects level 3 at 66%, and each later tap moves to 99%, then 33%,
		// then 66% again. The letter follows the percentage: a for 33%, b for 66%, c for 99%.
		String[][] cycle = {{"66%", "mi3b"}, {"99%", "mi3c"}, {"33%", "mi3a"}, {"66%", "mi3b"}};
		for (String[] step : cycle) {
			Ydust.tap(activity, "tx3");
			assertEquals(step[0], text(R.id.tx3));
			assertShown(step[1], 150, 100);
			assertShown(step[1], 240, 100);
		}
		// Picking another level starts that level at 66% and returns tx3 to its plain number.
		Ydust.tap(activity, "tx5");
		assertEquals("66%", text(R.id.tx5));
		assertEquals("3", text(R.id.tx3));
		assertShown("mi5b", 150, 100);
		assertShown("mi5b", 265, 100);
	}

	@Test
	public void masksKeepTheEffectOnlyWhereTheyAreWhite() {
		// Level 6 covers nearly all the photo; (150, 100) is inside both masks, (150, 20) outside
		// the rectangle (bottom band) and (20, 100) outside the oval.
		Ydust.tap(activity, "starBtn", "tx6", "fab", "m2Btn");
		assertEquals("RECTANGULAR MASK", activity.getSupportActionBar().getTitle());
		assertEquals("66% T L R", text(R.id.tx1) + " " + text(R.id.tx2) + " " + text(R.id.tx3) + " " + text(R.id.tx4));
		assertEquals(View.VISIBLE, activity.findViewById(R.id.tx4).getVisibility());
		assertEquals(View.GONE, activity.findViewById(R.id.tx5).getVisibility());
		assertShown("st6b", 150, 100);
		assertShown(null, 150, 20);

		// The oval uses one level view fewer than the rectangle, so tx4 hides.
		Ydust.tap(activity, "m3Btn");
		assertEquals("OVAL MASK", activity.getSupportActionBar().getTitle());
		assertEquals("66% V H", text(R.id.tx1) + " " + text(R.id.tx2) + " " + text(R.id.tx3));
		assertEquals(View.GONE, activity.findViewById(R.id.tx4).getVisibility());
		assertShown("st6b", 150, 100);
		assertShown(null, 20, 100);
		assertShown("st6b", 150, 20);

		// Once the mask is dropped, the point outside the oval at (20, 100) shows the effect
		// again.
		Ydust.tap(activity, "m1Btn");
		assertEquals("WITHOUT A MASK", activity.getSupportActionBar().getTitle());
		assertShown("st6b", 20, 100);
	}
}
