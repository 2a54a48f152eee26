/*
 * Lets the user pick an image through the system content picker and, once a photo comes back,
 * opens SecondActivity with its Uri in the "imageUri" extra. onCreate wires the add button to the
 * picker, and onActivityResult forwards only results that carry this screen's request code.
 */
package com.alrelin.ydust;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;

public class MainActivity extends AppCompatActivity {

	/**
	 * onActivityResult checks for this request code, so results of any other request pass through
	 * without starting the editor.
	 */
	private static final int PICK_IMAGE_REQUEST = 1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		final Button add_btn = (Button) findViewById(R.id.addBtn);
		add_btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
				intent.setType("image/*");
				startActivityForResult(intent, PICK_IMAGE_REQUEST);
			}
		});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A cancelled pick comes back without a photo and leaves this screen as it is.
		if (requestCode == PICK_IMAGE_REQUEST && resultCode == RESULT_OK && data != null && data.getData() != null) {
			Intent intent = new Intent(this, SecondActivity.class);
			intent.putExtra("imageUri", data.getData());
			startActivity(intent);
		}
	}
}
