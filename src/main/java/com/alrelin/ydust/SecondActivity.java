/*
 * Lets the user lay an effect over a photo, optionally mask that effect, and save the picture as a
 * JPEG. onCreate decodes the photo from the intent, caps its longer side at 2048 and computes
 * offsets that center a square overlay on it. Effect, mask and level taps set drawPrefix,
 * drawSuffix and a level letter, and drawRes turns them into drawableResourceId. That must happen
 * before EffectTask, which screens the drawable over the photo into bmpResult, or MaskTask, which
 * multiplies a mask into the last overlay, starts. The floating button moves the mask field from 0
 * (effect mode) to 1 (mask mode) and from 1 to 2, saving bmpToSave; the back button steps back.
 */
package com.alrelin.ydust;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Typeface;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;

public class SecondActivity extends AppCompatActivity {
	/**
	 * Pipeline: bmp is the decoded photo, bmpResized its scaled working copy, bmpOverlay the
	 * square effect of the last EffectTask, bmpResult the photo screened with it, bmpMask and
	 * bmpMaskedFrame the mask and the overlay multiplied by it, and bmpToSave whichever picture a
	 * save writes.
	 */
	Bitmap bmp, bmpResized, bmpResult, bmpToSave, bmpOverlay, bmpMask, bmpMaskedFrame;
	Uri photoUri = null;
	/**
	 * Set by each save and read by the share button to rebuild the file path.
	 */
	String savedImageName = "";
	/**
	 * Level controls: their labels, percentages and taps pick the drawable variant for the current
	 * effect or mask.
	 */
	TextView tx1 = null;
	TextView tx2 = null;
	TextView tx3 = null;
	TextView tx4 = null;
	TextView tx5 = null;
	TextView tx6 = null;
	TextView t1 = null;
	TextView t2 = null;
	TextView t3 = null;
	TextView t4 = null;
	/**
	 * drawPrefix names the effect or mask family, drawSuffix the level control 1 to 6, and draw
	 * the joined resource name, so "sn" + "1" + "b" gives "sn1b".
	 */
	String drawSuffix, draw, drawPrefix;
	/**
	 * Written on the main thread by drawRes and read by whichever task runs next. getIdentifier
	 * yields 0 when no drawable has the name.
	 */
	int drawableResourceId;
	/**
	 * 1 to 5 are the effects, 92 the rectangular mask and 93 the oval mask. The value chooses the
	 * title, labels, spinning button and which level controls setVis shows.
	 */
	int effect = 0;
	/**
	 * Set to 1 while storage permission is denied, which keeps the save button hidden when an
	 * effect is picked.
	 */
	int permissionMissing = 0;
	/**
	 * 0 is effect mode, 1 mask mode and 2 the state after a save has started. Level taps, the save
	 * button and the back button branch on it.
	 */
	int mask = 0;
	ImageButton snow_btn = null, sun_btn = null, mist_btn = null, star_btn = null, rainbow_btn = null;
	/**
	 * blend1 to blend6 each hold the level letter of one control. "z" means untouched, so the next
	 * tap on that control gives level b.
	 */
	String blend, blend1, blend2, blend3, blend4, blend5, blend6;

	/**
	 * Request code matched again in onRequestPermissionsResult.
	 */
	private static final int MY_PERMISSIONS_REQUEST = 0;


	/**
	 * Shows the level controls the current mode has: six in effect mode, four for the rectangular
	 * mask, three for the oval mask. It only shows views; tx5 and tx6 are hidden by the save
	 * button when it enters mask mode.
	 */
	public void setVis(){
		// mask is tested first, so in effect mode the effect number does not matter.
		if (mask == 0) {
			tx1.setVisibility(View.VISIBLE);
			tx2.setVisibility(View.VISIBLE);
			tx3.setVisibility(View.VISIBLE);
			tx4.setVisibility(View.VISIBLE);
			tx5.setVisibility(View.VISIBLE);
			tx6.setVisibility(View.VISIBLE);
		} else if (effect == 92) {
			tx1.setVisibility(View.VISIBLE);
			tx2.setVisibility(View.VISIBLE);
			tx3.setVisibility(View.VISIBLE);
			tx4.setVisibility(View.VISIBLE);
		} else {
			tx1.setVisibility(View.VISIBLE);
			tx2.setVisibility(View.VISIBLE);
			tx3.setVisibility(View.VISIBLE);
			// The oval mask has only three labels, so its fourth control is hidden.
			tx4.setVisibility(View.GONE);
		}
	}
	/**
	 * Sets the title and resets every level label and typeface for the effect. Callers run it
	 * before drawRes, so only the control just tapped ends up bold and showing a percentage while
	 * the others show their numbers or letters again.
	 */
	public void setTex(int eff) {
		switch (eff) {
			case 1:
				getSupportActionBar().setTitle("SNOWFALL");
				tx1.setText("1");
				tx2.setText("2");
				tx3.setText("3");
				tx4.setText("4");
				tx5.setText("5");
				tx6.setText("6");
				break;
			case 2:
				getSupportActionBar().setTitle("SUNLIGHT");
				tx1.setText("1");
				tx2.setText("2");
				tx3.setText("3");
				tx4.setText("4");
				tx5.setText("5");
				tx6.setText("6");
				break;
			case 3:
				getSupportActionBar().setTitle("MIST");
				tx1.setText("1");
				tx2.setText("2");
				tx3.setText("3");
				tx4.setText("4");
				tx5.setText("5");
				tx6.setText("6");
				break;
			case 4:
				getSupportActionBar().setTitle("STARS");
				tx1.setText("1");
				tx2.setText("2");
				tx3.setText("3");
				tx4.setText("4");
				tx5.setText("5");
				tx6.setText("6");
				break;
			case 5:
				getSupportActionBar().setTitle("RAINBOW");
				tx1.setText("1");
				tx2.setText("2");
				tx3.setText("3");
				tx4.setText("4");
				tx5.setText("5");
				tx6.setText("6");
				break;
			case 92:
				getSupportActionBar().setTitle("RECTANGULAR MASK");
				tx1.setText("B");
				tx2.setText("T");
				tx3.setText("L");
				tx4.setText("R");
				break;
			case 93:
				getSupportActionBar().setTitle("OVAL MASK");
				tx1.setText("C");
				tx2.setText("V");
				tx3.setText("H");
				break;
		}
		// Undoes the bold typeface that drawRes put on the control tapped last.
		tx1.setTypeface(Typeface.create("sans-serif-light", Typeface.NORMAL));
		tx2.setTypeface(Typeface.create("sans-serif-light", Typeface.NORMAL));
		tx3.setTypeface(Typeface.create("sans-serif-light", Typeface.NORMAL));
		tx4.setTypeface(Typeface.create("sans-serif-light", Typeface.NORMAL));
		tx5.setTypeface(Typeface.create("sans-serif-light", Typeface.NORMAL));
		tx6.setTypeface(Typeface.create("sans-serif-light", Typeface.NORMAL));
	}
	/**
	 * Clears the spin on all five effect buttons so that at most one spins.
	 */
	public void stopAnimation(){
		snow_btn.clearAnimation();
		sun_btn.clearAnimation();
		mist_btn.clearAnimation();
		star_btn.clearAnimation();
		rainbow_btn.clearAnimation();
	}
	// Cycles the intensity level (b -> c -> a -> b) and resolves the matching drawable
	public String drawRes(String level, TextView tv){
		// "66%" is the default because both "z" and "a" move to "b". Repeated taps give 66%, 99%,
		// 33%, 66%. An unknown letter stays as it is and shows 66%.
		String perc = "66%";
		switch (level) {
			case "z":
				level = "b";
				break;
			case "b":
				level = "c";
				perc = "99%";
				break;
			case "c":
				level = "a";
				perc = "33%";
				break;
			case "a":
				level = "b";
				break;
		}
		tv.setTypeface(Typeface.create("sans-serif-light", Typeface.BOLD));
		tv.setText(perc);
		// With drawPrefix "su", drawSuffix "3" and level "c" this gives "su3c". The caller stores
		// the returned level back in its blend field, so the cycle continues on its next tap.
		draw = drawPrefix.concat(drawSuffix.concat(level));
		drawableResourceId = getApplicationContext().getResources().getIdentifier(draw,"drawable", getApplicationContext().getPackageName());
		return level;
	}

    /**
     * Builds the whole screen: permission check, photo loading, offsets, the two task classes and
     * every button listener, which share state through the activity's fields.
     */
    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_second);
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		final FloatingActionButton fab = (FloatingActionButton) findViewById(R.id.fab);

		int permissionCheck = ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE);
		// When write access is not granted the request dialog is shown, unless the system asks for
		// a rationale first.
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			if (!ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				ActivityCompat.requestPermissions(this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						MY_PERMISSIONS_REQUEST);
			}
			// permissionCheck comes from the same check, so inside this block it is always DENIED
			// and this branch always runs.
			if(permissionCheck == PackageManager.PERMISSION_DENIED) {
				fab.setVisibility(View.GONE);
				permissionMissing = 1;
				final Snackbar snackbar = Snackbar.make(findViewById(R.id.main_content), "Need permissions for saving images", Snackbar.LENGTH_LONG);
				snackbar.setAction("Enable", new View.OnClickListener() {
					@Override
					public void onClick(View v) {
								// Opens this app's page in the system settings and closes the
								// activity, so the photo has to be added again once permission is
								// enabled.
								Intent i = new Intent();
								i.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
								i.addCategory(Intent.CATEGORY_DEFAULT);
								i.setData(Uri.parse("package:" + getApplicationContext().getPackageName()));
								i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
								i.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
								i.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
								getApplicationContext().startActivity(i);
							   Toast toast = Toast.makeText(getApplicationContext(), "Add photo again", Toast.LENGTH_SHORT);
							   toast.show();
							finish();
					}
				});
				View snackbarView = snackbar.getView();
				snackbar.setActionTextColor(Color.WHITE);
				snackbarView.setBackgroundColor(Color.parseColor("#ff3d00"));
				snackbar.show();
			}
		}
		// One rotation shared by both tasks to spin the button whose work is running.
		final Animation animationRotateCenter = AnimationUtils.loadAnimation(this, R.anim.rotate_center);
		final TextView welcome = (TextView) findViewById(R.id.welcome);

		welcome.setTextColor(Color.parseColor("#ffffff"));
		welcome.setText("ADD EFFECTS");

		tx1 = (TextView) findViewById(R.id.tx1);
		tx2 = (TextView) findViewById(R.id.tx2);
		tx3 = (TextView) findViewById(R.id.tx3);
		tx4 = (TextView) findViewById(R.id.tx4);
		tx5 = (TextView) findViewById(R.id.tx5);
		tx6 = (TextView) findViewById(R.id.tx6);
		t1 = (TextView) findViewById(R.id.t1);
		t2 = (TextView) findViewById(R.id.t2);
		t3 = (TextView) findViewById(R.id.t3);
		t4 = (TextView) findViewById(R.id.t4);
		t1.setTextColor(Color.parseColor("#ffffff"));
		t2.setTextColor(Color.parseColor("#ffffff"));
		t3.setTextColor(Color.parseColor("#ffffff"));
		t4.setTextColor(Color.parseColor("#ffffff"));
		tx1.setTextColor(Color.parseColor("#ffffff"));
		tx2.setTextColor(Color.parseColor("#ffffff"));
		tx3.setTextColor(Color.parseColor("#ffffff"));
		tx4.setTextColor(Color.parseColor("#ffffff"));
		tx5.setTextColor(Color.parseColor("#ffffff"));
		tx6.setTextColor(Color.parseColor("#ffffff"));

		snow_btn = (ImageButton) findViewById(R.id.snowBtn);
		sun_btn = (ImageButton) findViewById(R.id.sunBtn);
		mist_btn = (ImageButton) findViewById(R.id.mistBtn);
		star_btn = (ImageButton) findViewById(R.id.starBtn);
		rainbow_btn = (ImageButton) findViewById(R.id.rainbowBtn);
		final ImageButton m1_btn = (ImageButton) findViewById(R.id.m1Btn);
		// Mask, share and back buttons stay hidden until the save-button flow reveals them.
		m1_btn.setVisibility(View.GONE);
		final ImageButton m2_btn = (ImageButton) findViewById(R.id.m2Btn);
		m2_btn.setVisibility(View.GONE);
		final ImageButton m3_btn = (ImageButton) findViewById(R.id.m3Btn);
		m3_btn.setVisibility(View.GONE);
		final ImageButton share_btn = (ImageButton) findViewById(R.id.shareBtn);
		share_btn.setVisibility(View.GONE);
		final ImageButton back_btn = (ImageButton) findViewById(R.id.backBtn);
		back_btn.setVisibility(View.GONE);

		final LinearLayout innerLay = (LinearLayout) findViewById(R.id.innerLay);
		innerLay.setBackgroundColor(Color.parseColor("#424242"));

		// Level controls stay hidden until an effect is chosen.
		tx1.setVisibility(View.GONE);
		tx2.setVisibility(View.GONE);
		tx3.setVisibility(View.GONE);
		tx4.setVisibility(View.GONE);
		tx5.setVisibility(View.GONE);
		tx6.setVisibility(View.GONE);
		t1.setVisibility(View.GONE);
		t2.setVisibility(View.GONE);
		t3.setVisibility(View.GONE);
		t4.setVisibility(View.GONE);


		Intent intent = getIntent();
		// A photo sent through EXTRA_STREAM is preferred, and otherwise an "imageUri" extra is
		// used.
		Uri imageUri = intent.getParcelableExtra(Intent.EXTRA_STREAM);
			if (imageUri != null) {
				photoUri = imageUri;
			} else {
				photoUri = intent.getParcelableExtra("imageUri");
			}

		// A decode failure is only printed and leaves bmp null, which the next check handles.
		try {
			if (photoUri != null)
				bmp = MediaStore.Images.Media.getBitmap(getContentResolver(), photoUri);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		// Without a photo, or with one that cannot be decoded, there is nothing to edit.
		if (bmp == null) {
			Toast.makeText(getApplicationContext(), "Cannot open this image", Toast.LENGTH_SHORT).show();
			finish();
			return;
		}

		// The cap also sets the overlay size, because the overlay side equals the photo's longer
		// side.
		bmpResized = getResizedBitmap(bmp, 2048);
		final ImageView img = (ImageView) findViewById(R.id.imageView);
		img.setImageBitmap(bmpResized);
		int width = bmpResized.getWidth();
		int height = bmpResized.getHeight();
		// Offsets that center the square effect overlay on the photo
		int offsetX = 0;
		int offsetY = 0;
		// Each side must be less than three times the other. For example, 2048x600 fails because
		// 2048 is not below 1800.
		if (width < height * 3 && height < width * 3) {
			if (width > height) {
				// For example, 2048x1536 gives offsetY = -(512 / 2) = -256. The 2048 square overlay
				// then starts 256 px above the photo and overhangs it equally at the top and
				// bottom.
				offsetY = -(width - height) / 2;
			}
			// For example, 1536x2048 gives offsetX = -256, centering the overlay horizontally.
			if (height > width) {
				offsetX = -(height - width) / 2;
			}
			if (height == width) {
				offsetX = 0;
				offsetY = 0;
			}
		} else {
			Toast toast = Toast.makeText(getApplicationContext(), "The aspect ratio is not supported!", Toast.LENGTH_SHORT);
			toast.show();
			finish();
		}
		// Final copies, so the local task classes can capture them.
		final int left = offsetX;
		final int top = offsetY;

		// Renders the chosen effect at the chosen level. It runs on every effect tap and on level
		// taps in effect mode.
		class EffectTask extends AsyncTask<Void, Void, Void> {

			@Override
			protected void onPreExecute() {
				super.onPreExecute();
				// Spins the tapped effect button and stops any other spin. Mask effects match no
				// case.
				switch (effect) {
					case 1:
						stopAnimation();
						snow_btn.startAnimation(animationRotateCenter);
						break;
					case 2:
						stopAnimation();
						sun_btn.startAnimation(animationRotateCenter);
						break;
					case 3:
						stopAnimation();
						mist_btn.startAnimation(animationRotateCenter);
						break;
					case 4:
						stopAnimation();
						star_btn.startAnimation(animationRotateCenter);
						break;
					case 5:
						stopAnimation();
						rainbow_btn.startAnimation(animationRotateCenter);
						break;
				}

			}
			@Override
			protected Void doInBackground(Void... params) {
				// The overlay becomes a square whose side is the longer side, so with the offsets
				// it covers the whole photo. A square photo takes the height branch. Scaling
				// without filtering keeps hard pixel edges.
				if (width > height) {
					bmpOverlay = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(getApplicationContext().getResources(), drawableResourceId), width, width, false);
				} else {
					bmpOverlay = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(getApplicationContext().getResources(), drawableResourceId), height, height, false);
				}
				// The overlay is drawn at the negative offsets, and whatever overhangs the photo
				// is clipped by the result's photo-sized canvas.
				bmpResult = createScreenedImage(bmpResized, bmpOverlay, left, top);
				// bmpToSave is the bitmap that gets saved. It starts as the unmasked result and
				// is replaced only by MaskTask or reset by the no-mask and back buttons.
				bmpToSave = bmpResult;
				return null;
			}
			@Override
			protected void onPostExecute(Void result) {
				super.onPostExecute(result);
				// Runs on the main thread once the background work ends.
				img.setImageBitmap(bmpResult);
				stopAnimation();
			}
		}
		// Renders the effect through the chosen mask drawable. It runs on a mask tap and on level
		// taps in mask mode.
		class MaskTask extends AsyncTask<Void, Void, Void> {

			@Override
			protected void onPreExecute() {
				super.onPreExecute();
				// Only the tapped mask button spins.
				switch (effect) {
					case 92:
						m3_btn.clearAnimation();
						m2_btn.startAnimation(animationRotateCenter);
						break;
					case 93:
						m2_btn.clearAnimation();
						m3_btn.startAnimation(animationRotateCenter);
						break;
				}
			}
			@Override
			protected Void doInBackground(Void... params) {
				if (width > height) {
					// Scaled to the same square side as bmpOverlay.
					bmpMask = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(getApplicationContext().getResources(), drawableResourceId), width, width, false);
				} else {
					bmpMask = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(getApplicationContext().getResources(), drawableResourceId), height, height, false);
				}
				// The mask is multiplied into bmpOverlay, left by the last EffectTask run. A
				// mask therefore always applies to the effect and level chosen before entering
				// mask mode. Both bitmaps are squares of the same side, so they line up at the
				// origin.
				bmpMaskedFrame = createMultipliedImage(bmpOverlay, bmpMask);
				// The masked overlay is screened onto bmpResized, not bmpResult, so only the
				// masked part of the effect shows.
				bmpToSave = createScreenedImage(bmpResized, bmpMaskedFrame, left, top);
				return null;
			}
			@Override
			protected void onPostExecute(Void result) {
				super.onPostExecute(result);
				img.setImageBitmap(bmpToSave);
				switch (effect) {
					case 92:
						m2_btn.clearAnimation();
						break;
					case 93:
						m3_btn.clearAnimation();
						break;
				}
			}
		}


		// Each effect button resets all six levels to "z" and selects control 1, so picking an
		// effect starts at level b. For snowfall that is drawable "sn1b".
		snow_btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The save button is offered only when storage permission was not found missing.
				if(permissionMissing == 0)
				fab.setVisibility(View.VISIBLE);
				welcome.setVisibility(View.GONE);
				effect = 1;
				drawPrefix = "sn";
				drawSuffix = "1";
				// Clears the levels of a previously chosen effect so they do not carry over.
				blend1 = "z";
				blend2 = "z";
				blend3 = "z";
				blend4 = "z";
				blend5 = "z";
				blend6 = "z";
				setTex(effect);
				blend1 = drawRes(blend1, tx1);
				EffectTask mt = new EffectTask();
				mt.execute();
				// Runs on the main thread while the task still works in the background.
				setVis();
			}
		});
		// Same flow with effect 2 and prefix "su".
		sun_btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(permissionMissing == 0)
				fab.setVisibility(View.VISIBLE);
				welcome.setVisibility(View.GONE);
				effect = 2;
				drawPrefix = "su";
				drawSuffix = "1";
				blend1 = "z";
				blend2 = "z";
				blend3 = "z";
				blend4 = "z";
				blend5 = "z";
				blend6 = "z";
				setTex(effect);
				blend1 = drawRes(blend1, tx1);
				EffectTask mt = new EffectTask();
				mt.execute();
				setVis();
			}
		});
		// Same flow with effect 3 and prefix "mi".
		mist_btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(permissionMissing == 0)
				fab.setVisibility(View.VISIBLE);
				welcome.setVisibility(View.GONE);
				effect = 3;
				drawPrefix = "mi";
				drawSuffix = "1";
				blend1 = "z";
				blend2 = "z";
				blend3 = "z";
				blend4 = "z";
				blend5 = "z";
				blend6 = "z";
				setTex(effect);
				blend1 = drawRes(blend1, tx1);
				EffectTask mt = new EffectTask();
				mt.execute();
				setVis();
			}
		});
		// Same flow with effect 4 and prefix "st".
		star_btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(permissionMissing == 0)
				fab.setVisibility(View.VISIBLE);
				welcome.setVisibility(View.GONE);
				effect = 4;
				drawPrefix = "st";
				drawSuffix = "1";
				blend1 = "z";
				blend2 = "z";
				blend3 = "z";
				blend4 = "z";
				blend5 = "z";
				blend6 = "z";
				setTex(effect);
				blend1 = drawRes(blend1, tx1);
				EffectTask mt = new EffectTask();
				mt.execute();
				setVis();
			}
		});
		// Same flow with effect 5 and prefix "ra".
		rainbow_btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(permissionMissing == 0)
				fab.setVisibility(View.VISIBLE);
				welcome.setVisibility(View.GONE);
				effect = 5;
				drawPrefix = "ra";
				drawSuffix = "1";
				blend1 = "z";
				blend2 = "z";
				blend3 = "z";
				blend4 = "z";
				blend5 = "z";
				blend6 = "z";
				setTex(effect);
				blend1 = drawRes(blend1, tx1);
				EffectTask mt = new EffectTask();
				mt.execute();
				setVis();
			}
		});
		// Picks no mask: bmpToSave goes back to the unmasked result while mask stays 1, so the
		// next save-button tap saves the plain effect.
		m1_btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				welcome.setVisibility(View.VISIBLE);
				bmpToSave = bmpResult;
				img.setImageBitmap(bmpToSave);
				tx1.setVisibility(View.GONE);
				tx2.setVisibility(View.GONE);
				tx3.setVisibility(View.GONE);
				tx4.setVisibility(View.GONE);
				tx5.setVisibility(View.GONE);
				tx6.setVisibility(View.GONE);
				getSupportActionBar().setTitle("WITHOUT A MASK");
				m3_btn.clearAnimation();
				m2_btn.clearAnimation();
				welcome.setText("SAVE");
			}
		});
		// Rectangular mask: effect 92 with prefix "sq" starts at control 1, level b ("sq1b"), and
		// runs MaskTask over the last overlay.
		m2_btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				welcome.setVisibility(View.GONE);
				effect = 92;
				drawPrefix = "sq";
				drawSuffix = "1";
				blend1 = "z";
				blend2 = "z";
				blend3 = "z";
				blend4 = "z";
				blend5 = "z";
				blend6 = "z";
				setTex(effect);
				blend1 = drawRes(blend1, tx1);
				MaskTask mt3 = new MaskTask();
				mt3.execute();
				setVis();
			}
		});
		// Oval mask: effect 93 with prefix "ro", starting at "ro1b".
		m3_btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				welcome.setVisibility(View.GONE);
				effect = 93;
				drawPrefix = "ro";
				drawSuffix = "1";
				blend1 = "z";
				blend2 = "z";
				blend3 = "z";
				blend4 = "z";
				blend5 = "z";
				blend6 = "z";
				setTex(effect);
				blend1 = drawRes(blend1, tx1);
				MaskTask mt3 = new MaskTask();
				mt3.execute();
				setVis();
			}
		});

		// Level control 1 resets the other controls to "z" but keeps cycling its own level. In
		// snowfall, taps after the first give "sn1c", "sn1a" and "sn1b". The mask field decides
		// which task renders the result.
		tx1.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setTex(effect);
				drawSuffix = "1";
				blend2 = "z";
				blend3 = "z";
				blend4 = "z";
				blend5 = "z";
				blend6 = "z";
				blend1 = drawRes(blend1, tx1);
				if (mask == 0) {
					EffectTask mt = new EffectTask();
					mt.execute();
				} else {
					MaskTask mt3 = new MaskTask();
					mt3.execute();
				}
				setVis();
			}
		});
		// As control 1, with suffix "2" and blend2 cycling.
		tx2.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setTex(effect);
				drawSuffix = "2";
				blend1 = "z";
				blend3 = "z";
				blend4 = "z";
				blend5 = "z";
				blend6 = "z";
				blend2 = drawRes(blend2, tx2);
				if (mask == 0) {
					EffectTask mt = new EffectTask();
					mt.execute();
				} else {
					MaskTask mt3 = new MaskTask();
					mt3.execute();
				}
				setVis();
			}
		});
		tx3.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Set before setTex here, which is harmless because setTex does not read
				// drawSuffix.
				drawSuffix = "3";
				blend1 = "z";
				blend2 = "z";
				blend4 = "z";
				blend5 = "z";
				blend6 = "z";
				setTex(effect);
				blend3 = drawRes(blend3, tx3);
				if (mask == 0) {
					EffectTask mt = new EffectTask();
					mt.execute();
				} else {
					MaskTask mt3 = new MaskTask();
					mt3.execute();
				}
				setVis();
			}
		});
		// In mask mode this control is shown only for the rectangular mask.
		tx4.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setTex(effect);
				drawSuffix = "4";
				blend1 = "z";
				blend2 = "z";
				blend3 = "z";
				blend5 = "z";
				blend6 = "z";
				blend4 = drawRes(blend4, tx4);
				if (mask == 0) {
					EffectTask mt = new EffectTask();
					mt.execute();
				} else {
					MaskTask mt3 = new MaskTask();
					mt3.execute();
				}
				setVis();
			}
		});
		tx5.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Suffix "5", with blend5 cycling.
				drawSuffix = "5";
				blend1 = "z";
				blend2 = "z";
				blend3 = "z";
				blend4 = "z";
				blend6 = "z";
				setTex(effect);
				blend5 = drawRes(blend5, tx5);
				// Level controls 5 and 6 are visible only in effect mode, so they always run
				// EffectTask.
				EffectTask mt = new EffectTask();
				mt.execute();
				setVis();
			}
		});
		tx6.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Suffix "6", with blend6 cycling. Like control 5 it always renders through
				// EffectTask.
				drawSuffix = "6";
				blend1 = "z";
				blend2 = "z";
				blend3 = "z";
				blend4 = "z";
				blend5 = "z";
				setTex(effect);
				blend6 = drawRes(blend6, tx6);
				EffectTask mt = new EffectTask();
				mt.execute();
				setVis();
			}
		});
		// The same folder saveImageToExternal writes to. mkdirs does nothing when it already
		// exists.
		final File path = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES + "/Ydust");
		path.mkdirs();

		share_btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Shares the file named by the last save. The button is shown only after a save
				// succeeds.
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("image/jpeg");
				intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(path, savedImageName + ".jpeg")));
				startActivity(Intent.createChooser(intent, "Share"));
			}
		});
		back_btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// After a save, back returns to mask mode and shows the save button again, keeping
				// bmpToSave, so another save can follow.
				if (mask == 2) {
					tx1.setVisibility(View.GONE);
					tx2.setVisibility(View.GONE);
					tx3.setVisibility(View.GONE);
					tx4.setVisibility(View.GONE);
					tx5.setVisibility(View.GONE);
					tx6.setVisibility(View.GONE);
					share_btn.setVisibility(View.GONE);
					m1_btn.setVisibility(View.VISIBLE);
					m2_btn.setVisibility(View.VISIBLE);
					m3_btn.setVisibility(View.VISIBLE);
					mask = 1;
					welcome.setText("EDIT MASK");
					welcome.setVisibility(View.VISIBLE);
					fab.setVisibility(View.VISIBLE);
				} else {
					// From mask mode, back drops any mask and returns to effect mode with the
					// effect buttons.
					bmpToSave = bmpResult;
					img.setImageBitmap(bmpToSave);
					tx1.setVisibility(View.GONE);
					tx2.setVisibility(View.GONE);
					tx3.setVisibility(View.GONE);
					tx4.setVisibility(View.GONE);
					tx5.setVisibility(View.GONE);
					tx6.setVisibility(View.GONE);
					mask = 0;
					back_btn.setVisibility(View.GONE);
					m1_btn.setVisibility(View.GONE);
					m2_btn.setVisibility(View.GONE);
					m3_btn.setVisibility(View.GONE);
					snow_btn.setVisibility(View.VISIBLE);
					mist_btn.setVisibility(View.VISIBLE);
					star_btn.setVisibility(View.VISIBLE);
					sun_btn.setVisibility(View.VISIBLE);
					rainbow_btn.setVisibility(View.VISIBLE);
					welcome.setText("EDIT");
					welcome.setVisibility(View.VISIBLE);
				}
			}
		});
		// Hidden until an effect button shows it, so a save always follows an effect.
		fab.setVisibility(View.GONE);
		fab.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The first tap enters mask mode. A tap in mask mode saves bmpToSave and moves to
				// state 2.
				if (mask == 1) {
					mask = 2;
					Calendar c = Calendar.getInstance();
					SimpleDateFormat df = new SimpleDateFormat("yyyyMMdd_HHmmss");
					String formattedDate = df.format(c.getTime());
					// The name is "YD_" plus the local time as yyyyMMdd_HHmmss. Two saves within
					// one second write to the same file. savedImageName keeps the name for the share
					// button.
					String imageName = "YD_" + formattedDate;
					savedImageName = imageName;

					// Writes bmpToSave on a background thread. Its result says whether the file
					// was written.
					class SaveTask extends AsyncTask<Void, Void, Boolean> {
						@Override
						protected void onPreExecute() {
							super.onPreExecute();
							// Hides every control while the file is written.
							welcome.setText("SAVING...");
							tx1.setVisibility(View.GONE);
							tx2.setVisibility(View.GONE);
							tx3.setVisibility(View.GONE);
							tx4.setVisibility(View.GONE);
							tx5.setVisibility(View.GONE);
							tx6.setVisibility(View.GONE);
							m1_btn.setVisibility(View.GONE);
							m2_btn.setVisibility(View.GONE);
							m3_btn.setVisibility(View.GONE);
							welcome.setVisibility(View.VISIBLE);

						}

						@Override
						protected Boolean doInBackground(Void... params) {
							try {
								// imageName is captured from the enclosing listener.
								saveImageToExternal(imageName, bmpToSave);
							} catch (IOException e) {
								e.printStackTrace();
								return false;
							}
							return true;
						}

						@Override
						protected void onPostExecute(Boolean saved) {
							super.onPostExecute(saved);
								// A failed save offers back, to try again, and nothing to share.
								welcome.setText(saved ? "SUCCESSFULLY" : "SAVE FAILED");
								back_btn.setVisibility(View.VISIBLE);
								share_btn.setVisibility(saved ? View.VISIBLE : View.GONE);
							// Hidden in both outcomes. The back button's mask-2 branch shows it
							// again.
							fab.setVisibility(View.GONE);
						}
					}
					SaveTask mt2 = new SaveTask();
					mt2.execute();
				} else {
					// The first tap swaps the effect buttons for the mask choices and the back
					// button, and hides the level controls.
					mask = 1;
					snow_btn.setVisibility(View.GONE);
					mist_btn.setVisibility(View.GONE);
					star_btn.setVisibility(View.GONE);
					sun_btn.setVisibility(View.GONE);
					rainbow_btn.setVisibility(View.GONE);
					m1_btn.setVisibility(View.VISIBLE);
					m2_btn.setVisibility(View.VISIBLE);
					m3_btn.setVisibility(View.VISIBLE);
					back_btn.setVisibility(View.VISIBLE);
					tx1.setVisibility(View.GONE);
					tx2.setVisibility(View.GONE);
					tx3.setVisibility(View.GONE);
					tx4.setVisibility(View.GONE);
					tx5.setVisibility(View.GONE);
					tx6.setVisibility(View.GONE);
					welcome.setText("ADD MASK");
					welcome.setVisibility(View.VISIBLE);
				}
			}
		});
	}
	/**
	 * An empty grantResults, as when the request is cancelled, counts as denied. Only the flag
	 * changes: the save button appears on the next effect tap.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode,
										   String permissions[], int[] grantResults) {
		switch (requestCode) {
			case (MY_PERMISSIONS_REQUEST): {
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					permissionMissing  = 0;
				} else {
					permissionMissing = 1;
					Toast toast = Toast.makeText(getApplicationContext(), "Need Permission for saving", Toast.LENGTH_SHORT);
					toast.show();
				}
			}
		}
	}


	/**
	 * The result has the size and config of the first image, so any part of the second that falls
	 * outside it is clipped. Screen gives a + b - a·b per channel, so black overlay pixels leave
	 * the photo unchanged and 0.5 over 0.5 gives 0.75.
	 */
	final Bitmap createScreenedImage(Bitmap firstImage, Bitmap secondImage, int left, int top) {
		final Bitmap result = Bitmap.createBitmap(firstImage.getWidth(), firstImage.getHeight(), firstImage.getConfig());
		final Canvas canvas = new Canvas(result);
		canvas.drawBitmap(firstImage, 0, 0, null);
		Paint paint = new Paint();
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SCREEN));
		canvas.drawBitmap(secondImage, left, top, paint);
		return result;
	}
	/**
	 * Both bitmaps are drawn at the origin. Multiply gives a·b per channel and alpha, so 0.8 times
	 * 0.5 gives 0.4. White mask pixels keep the overlay, while black or transparent ones remove
	 * it.
	 */
	final Bitmap createMultipliedImage(Bitmap firstImage, Bitmap secondImage) {
		final Bitmap result = Bitmap.createBitmap(firstImage.getWidth(), firstImage.getHeight(), firstImage.getConfig());
		final Canvas canvas = new Canvas(result);
		canvas.drawBitmap(firstImage, 0, 0, null);
		Paint paint = new Paint();
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.MULTIPLY));
		canvas.drawBitmap(secondImage, 0, 0, paint);
		return result;
	}

	/**
	 * Writes the bitmap as a quality-100 JPEG to <imgName>.jpeg in the Pictures/Ydust folder,
	 * replacing any file of that name.
	 */
	public void saveImageToExternal(String imgName, Bitmap bm) throws IOException {

		File path = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES + "/Ydust");
		path.mkdirs();
		File imageFile = new File(path, imgName + ".jpeg");
		// The stream is opened outside the try, so a failure to create the file propagates as
		// FileNotFoundException. Any later failure closes the stream and is rethrown as an
		// IOException with its cause.
		FileOutputStream out = new FileOutputStream(imageFile);
		try {
			// A write that fails, as on a full storage, makes compress return false.
			if (!bm.compress(Bitmap.CompressFormat.JPEG, 100, out))
				throw new IOException("JPEG not written");
			out.flush();
			out.close();
			// The scan runs after the stream is closed, so the complete file gets indexed for
			// galleries. The callback only logs the path and URI.
			MediaScannerConnection.scanFile(getApplicationContext(),
					new String[]{imageFile.getAbsolutePath()}, null, new MediaScannerConnection.OnScanCompletedListener() {
						@Override
						public void onScanCompleted(String path, Uri uri) {
							Log.i("ExternalStorage", "Scanned " + path + ":");
							Log.i("ExternalStorage", "-> uri=" + uri);
						}
					});
		} catch (Exception e) {
			out.close();
			throw new IOException(e);
		}
	}

	/**
	 * Scales the image so its longer side equals maxSize while keeping the ratio. Smaller images
	 * are returned as they are. For example, 4096x2048 has ratio 2.0 and becomes 2048x1024, and
	 * 3000x6000 becomes 1024x2048. A square image is scaled by the second branch.
	 */
	public Bitmap getResizedBitmap(Bitmap image, int maxSize) {
		int width = image.getWidth();
		int height = image.getHeight();

		// The ratio is kept as a float and the new side is truncated. For example, 3000x2001 gives
		// 2048 / 1.49925, so a height of 1366.
		float bitmapRatio = (float) width / height;
		if (width > height) {
			if (width >= maxSize) {
				width = maxSize;
				height = (int) (width / bitmapRatio);

				image = Bitmap.createScaledBitmap(image, width, height, true);
			}
		} else if (height >= maxSize) {
			height = maxSize;
			width = (int) (height * bitmapRatio);
			image = Bitmap.createScaledBitmap(image, width, height, true);
		}
		return image;
	}
}
