package com.milelia.sound.audiofile;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Typeface;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Handler;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Plays a 16-bit mono WAV file through an AudioTrack on a worker thread, with a dialog showing the
 * level of what is playing. The dialog goes when the data ends; cancelling it stops playback.
 */
class PlaybackController {
	private Context context;
	private Handler handler;
	private Typeface typeface;
	private AlertDialog dialog;
	private PlaybackThread playbackThread;

	public PlaybackController(Context context, Handler handler) {
		this.context = context;
		this.handler = handler;
		typeface = Typeface.create("sans-serif", Typeface.NORMAL);
	}

	/**
	 * Writes the samples after the 44-byte header a tenth of a second at a time and posts the peak
	 * of each chunk to the level bar.
	 */
	private class PlaybackThread extends Thread {
		public volatile boolean running = true;
		private File file;
		private ProgressBar levelBar;
		private AlertDialog playDialog;

		PlaybackThread(File file, ProgressBar levelBar, AlertDialog playDialog) {
			this.file = file;
			this.levelBar = levelBar;
			this.playDialog = playDialog;
		}

		@Override
		public void run() {
			InputStream in = null;
			AudioTrack track = null;
			try {
				in = new FileInputStream(file);
				byte[] header = new byte[44];
				readFully(in, header);
				// sample rate, little-endian in bytes 24-27 of the WAV header
				int rate = (header[24] & 0xFF) | (header[25] & 0xFF) << 8 | (header[26] & 0xFF) << 16
						| (header[27] & 0xFF) << 24;
				int bufferSize = Math.max(AudioTrack.getMinBufferSize(rate, AudioFormat.CHANNEL_OUT_MONO,
						AudioFormat.ENCODING_PCM_16BIT), rate / 5);
				track = new AudioTrack(AudioManager.STREAM_MUSIC, rate, AudioFormat.CHANNEL_OUT_MONO,
						AudioFormat.ENCODING_PCM_16BIT, bufferSize, AudioTrack.MODE_STREAM);
				track.play();

				byte[] chunk = new byte[rate / 5];
				int length;
				while (running && (length = readFully(in, chunk)) > 0) {
					track.write(chunk, 0, length);
					int peak = 0;
					for (int i = 0; i + 1 < length; i += 2) {
						peak = Math.max(peak, Math.abs((short) ((chunk[i] & 0xFF) | chunk[i + 1] << 8)));
					}
					handler.post(levelUpdater(levelBar, peak));
				}
				track.stop();
			} catch (IOException | IllegalArgumentException e) {
			} finally {
				if (track != null)
					track.release();
				try {
					if (in != null)
						in.close();
				} catch (IOException e) {
				}
			}

			// playback over, the dialog goes unless stop() ended it
			if (running) {
				handler.post(new Runnable() {
					@Override
					public void run() {
						playDialog.dismiss();
					}
				});
			}
		}
	}

	// fills the buffer unless the stream ends first; returns the bytes read
	private int readFully(InputStream in, byte[] buffer) throws IOException {
		int total = 0;
		int read;
		while (total < buffer.length && (read = in.read(buffer, total, buffer.length - total)) > 0) {
			total += read;
		}
		return total;
	}

	// defer ui manipulation to main thread
	private Runnable levelUpdater(final ProgressBar bar, final int level) {
		return new Runnable() {
			@Override
			public void run() {
				bar.setProgress(level);
			}
		};
	}

	private TextView createStyledLabel(String label) {
		int padding = (int) (10 * context.getResources().getDisplayMetrics().density);
		TextView labelView = new TextView(context);
		labelView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 28);
		labelView.setGravity(Gravity.CENTER);
		labelView.setBackgroundColor(Color.rgb(0, 128, 128));
		labelView.setTextColor(Color.WHITE);
		labelView.setPadding(padding, padding, padding, padding);
		labelView.setText(label);
		labelView.setTypeface(typeface);
		return labelView;
	}

	/**
	 * Ends any playback before starting this one.
	 */
	public void play(File file) {
		stop();
		dismissDialog();

		int padding = (int) (20 * context.getResources().getDisplayMetrics().density);
		ProgressBar levelBar = new ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal);
		levelBar.setMax(32768);
		levelBar.setPadding(padding, padding, padding, padding);

		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setView(levelBar);
		builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				stop();
				dialog.dismiss();
			}
		});
		dialog = builder.create();
		dialog.setCustomTitle(createStyledLabel(file.getName()));
		dialog.setCanceledOnTouchOutside(false);
		dialog.show();

		playbackThread = new PlaybackThread(file, levelBar, dialog);
		playbackThread.start();
	}

	/**
	 * Ends playback and waits until the track is freed.
	 */
	public void stop() {
		if (playbackThread != null) {
			playbackThread.running = false;
			MainActivity.joinThread(playbackThread);
			playbackThread = null;
		}
	}

	public void dismissDialog() {
		if (dialog != null)
			dialog.dismiss();
	}
}
