package com.quararex.inote.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

import com.quararex.inote.R;

/**
 * The notice the "out of space" notification opens after a sync: the account's storage is used
 * up. A dialog-themed screen with one button that closes it.
 */
public class OutSizeDialogActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.out_size_dialog_activity);
		findViewById(R.id.ok_button).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}
}
