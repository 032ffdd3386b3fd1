/*
 * Launches the system camera app to write a new JPEG into a hidden folder on external storage.
 * Without "talking" the photo goes straight to NewConversation; with it, the photo is shown and
 * the screen waits for the user to record a clip. The recorder field doubles as the "recording in
 * progress" flag: non-null means started and not yet stopped, so every button checks it and stops
 * the recording first. handOn passes on the photo, the optional clip path and the rounded clip
 * length, then finishes so this screen leaves the back stack.
 */
package com.bravemex.flywheel;

import android.app.Activity;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Toast;

import com.bravemex.flywheel.util.ImageFileManipulation;

import java.io.File;

/**
 * Takes a photo for channel "id" with the camera app and hands it on to NewConversation. With
 * "talking" the user first records a voice clip for the photo (a talking photo).
 */
public class CameraActivity extends Activity implements View.OnClickListener {

	/**
	 * The only request this activity starts for a result, so onActivityResult does not check the
	 * code.
	 */
	private static final int CAPTURE_CODE = 1;

	private int channelId;
	private boolean talking;
	/**
	 * photo is replaced on each takePhoto, so a retake points at a new file; audio stays null
	 * until a recording starts and is set back to null if starting fails, which the Use-picture
	 * check relies on.
	 */
	private File dir, photo = null, audio = null;
	private MediaRecorder recorder = null;
	/**
	 * Wall-clock milliseconds at recorder.start(), read by stopRecording; audioLength is whole
	 * seconds and stays 0 until a clip is stopped.
	 */
	private long recordStart;
	private int audioLength = 0;
	private ImageView preview = null;
	private Button record = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.cameraactivity);
		channelId = getIntent().getIntExtra("id", 0);
		talking = getIntent().getBooleanExtra("talking", false);
		dir = new File(Environment.getExternalStorageDirectory(), ".BraveMex");
		// The result of mkdirs is ignored; the folder may already exist from an earlier run.
		dir.mkdirs();

		preview = (ImageView) findViewById(R.id.preview);
		record = (Button) findViewById(R.id.recording);
		record.setOnClickListener(this);
		findViewById(R.id.retake).setOnClickListener(this);
		findViewById(R.id.usepic).setOnClickListener(this);
		// The camera opens at once, so the layout is seen only after returning from it.
		takePhoto();
	}

	private void takePhoto() {
		// A new file for each shot, so a retake never writes over the earlier picture's path.
		photo = new File(dir, ImageFileManipulation.getFileName() + ".jpeg");
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		// EXTRA_OUTPUT makes the camera app write the full image to this file, which is why
		// onActivityResult checks the file and ignores the returned data.
		intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(photo));
		startActivityForResult(intent, CAPTURE_CODE);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A cancelled capture, or one that wrote no file, ends the activity, and this also happens
		// after a retake.
		if (resultCode != RESULT_OK || !photo.exists()) {
			finish();
		} else if (!talking) {
			handOn();
		} else {
			preview.setImageBitmap(BitmapFactory.decodeFile(photo.getAbsolutePath()));
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.recording:
			if (recorder == null)
				startRecording();
			else
				stopRecording();
			break;
		case R.id.retake:
			// Stopping first closes the clip file before the camera takes over; the clip already
			// recorded stays in audio and is still handed on.
			if (recorder != null)
				stopRecording();
			takePhoto();
			break;
		case R.id.usepic:
			if (recorder != null)
				stopRecording();
			// A talking photo needs a clip; a plain photo is handed on without one.
			if (talking && audio == null)
				Toast.makeText(this, R.string.recaudio, Toast.LENGTH_LONG).show();
			else
				handOn();
			break;
		}
	}

	private void startRecording() {
		try {
			audio = new File(dir, ImageFileManipulation.getFileName() + ".3gp");
			// MediaRecorder needs this order: source, format, encoder, output file, prepare,
			// start; any other order makes the calls throw.
			recorder = new MediaRecorder();
			recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
			recorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
			recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
			recorder.setOutputFile(audio.getAbsolutePath());
			recorder.prepare();
			recorder.start();
			recordStart = System.currentTimeMillis();
			record.setText(R.string.recording);
		} catch (Exception e) {
			e.printStackTrace();
			// Clearing both fields lets the next tap on the button try a fresh start and keeps Use
			// picture asking for a clip.
			recorder = null;
			audio = null;
			Toast.makeText(this, "Could not record", Toast.LENGTH_LONG).show();
		}
	}

	private void stopRecording() {
		recorder.stop();
		recorder.release();
		recorder = null;
		// At least one second, so a short clip still shows a length.
		audioLength = (int) Math.max(1, (System.currentTimeMillis() - recordStart + 500) / 1000);
		record.setText(R.string.recordagain);
	}

	/** Opens NewConversation with the photo (and clip); its result goes to whoever started this. */
	private void handOn() {
		Intent intent = new Intent(this, NewConversation.class);
		// This activity finishes right away, so forwarding sends NewConversation's setResult to
		// whoever started CameraActivity for a result.
		intent.addFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);
		intent.putExtra("imagePath", photo.getAbsolutePath());
		intent.putExtra("currentFileName", photo.getName());
		intent.putExtra("imageUri", Uri.fromFile(photo).toString());
		intent.putExtra("calledFrom", 1);
		// An empty string stands for "no clip"; NewConversation ignores an empty path.
		intent.putExtra("audioname", audio == null ? "" : audio.getAbsolutePath());
		intent.putExtra("length", audioLength);
		intent.putExtra("talking", talking);
		intent.putExtra("id", channelId);
		startActivity(intent);
		finish();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Frees the microphone if the screen closes while a recording is running.
		if (recorder != null) {
			recorder.release();
			recorder = null;
		}
	}
}
