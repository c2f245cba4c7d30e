/*
 * Plays audio files one after another from a list, using a single MediaPlayer. onCreate builds the
 * list and starts the chosen entry. The three buttons share one click listener: previous and next
 * move the index through play, and the play/pause button pauses or resumes the current player.
 * play releases the previous player before it makes a new one, and onDestroy releases the last, so
 * at most one player is held. The play/pause icon shows pause while playing, and play after
 * completion, after a pause or after a failure.
 */
package com.quararex.inote.activity;

import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.quararex.inote.R;

import java.io.File;
import java.util.ArrayList;

/**
 * Plays a recording: the file in the intent's data. "Audio" lists the note's recordings; previous
 * and next step through it.
 */
public class PlayRecordingActivity extends BaseActivity implements MediaPlayer.OnCompletionListener {
	private ArrayList<String> mList;
	private int mIndex;
	private MediaPlayer mPlayer;
	private TextView mNameText;
	private ImageButton mPlayPause;
	private View mPreButton;
	private View mNextButton;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.playrecordinglayout);
		mNameText = (TextView) findViewById(R.id.nameText);
		mPlayPause = (ImageButton) findViewById(R.id.playpause);
		mPreButton = findViewById(R.id.preButton);
		mNextButton = findViewById(R.id.nextButton);
		View.OnClickListener listener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (v == mPreButton) {
					play(mIndex - 1);
				} else if (v == mNextButton) {
					play(mIndex + 1);
				} else if (mPlayer != null && mPlayer.isPlaying()) {
					mPlayer.pause();
					mPlayPause.setImageResource(android.R.drawable.ic_media_play);
				} else if (mPlayer != null) {
					mPlayer.start();
					mPlayPause.setImageResource(android.R.drawable.ic_media_pause);
				}
			}
		};
		mPlayPause.setOnClickListener(listener);
		mPreButton.setOnClickListener(listener);
		mNextButton.setOnClickListener(listener);

		String path = getIntent().getData().getPath();
		mList = getIntent().getStringArrayListExtra("Audio");
		if (mList == null) {
			mList = new ArrayList<String>();
		}
		// The opened file is put first when the list lacks it, so indexOf below never returns -1;
		// with no list at all, it becomes a one-entry list.
		if (!mList.contains(path)) {
			mList.add(0, path);
		}
		play(mList.indexOf(path));
	}

	private void play(int index) {
		// Next on the last of 3 entries asks for index 3, which is rejected here, so the current
		// recording keeps playing.
		if (index < 0 || index >= mList.size()) {
			return;
		}
		mIndex = index;
		// Releasing first stops the previous recording; without it the old player would keep
		// playing alongside the new one.
		release();
		String path = mList.get(index);
		mNameText.setText(new File(path).getName());
		// For 3 entries, index 0 disables previous and index 2 disables next.
		mPreButton.setEnabled(index > 0);
		mNextButton.setEnabled(index < mList.size() - 1);
		mPlayer = new MediaPlayer();
		mPlayer.setOnCompletionListener(this);
		try {
			mPlayer.setDataSource(path);
			// prepare() is synchronous, so start() right after it is valid; a failure in
			// setDataSource, prepare or start lands in the catch.
			mPlayer.prepare();
			mPlayer.start();
			mPlayPause.setImageResource(android.R.drawable.ic_media_pause);
		} catch (Exception e) {
			// A file that fails leaves mPlayer null until another entry plays.
			release();
			mPlayPause.setImageResource(android.R.drawable.ic_media_play);
			Toast.makeText(this, R.string.playback_failed, Toast.LENGTH_LONG).show();
		}
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		// The player is kept after completion, so the next play/pause tap calls start() and plays
		// the file again from the beginning.
		mPlayPause.setImageResource(android.R.drawable.ic_media_play);
	}

	private void release() {
		if (mPlayer != null) {
			mPlayer.release();
			mPlayer = null;
		}
	}

	@Override
	protected void onDestroy() {
		release();
		super.onDestroy();
	}
}
