package com.milelia.sound.audiofile;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Handler;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Locale;

/**
 * Records the microphone as 16-bit mono PCM into a WAV file in the chosen directory. State codes
 * as MainActivity uses them: 1 is ready, 2 is recording.
 */
class AudioRecorder {
	private static final int HEADER_SIZE = 44;

	private Handler handler;
	private RecorderPagerAdapter adapter;
	private String directory = "";
	private String baseName = "";
	private int sampleRate = 44100;
	private volatile int state = 0;
	private boolean supports8000, supports16000, supports44100;

	private AudioRecord audioRecord;
	private RandomAccessFile output;
	private File outputFile;
	private RecordingThread recordingThread;

	public AudioRecorder(Context context, Handler handler, RecorderPagerAdapter adapter) {
		this.handler = handler;
		this.adapter = adapter;
	}

	/**
	 * Reads a tenth of a second at a time, appends it little-endian to the file and hands it
	 * big-endian to the wave view, whose batches it fills exactly at 8000, 16000 and 44100 Hz.
	 */
	private class RecordingThread extends Thread {
		public volatile boolean running = true;

		@Override
		public void run() {
			short[] samples = new short[sampleRate / 10];
			ByteBuffer fileBytes = ByteBuffer.allocate(samples.length * 2).order(ByteOrder.LITTLE_ENDIAN);
			ByteBuffer waveBytes = ByteBuffer.allocate(samples.length * 2).order(ByteOrder.BIG_ENDIAN);
			long totalSamples = 0;
			long shownSeconds = 0;

			while (running) {
				int read = audioRecord.read(samples, 0, samples.length);
				if (read < 0) {
					break;
				}
				fileBytes.clear();
				waveBytes.clear();
				for (int i = 0; i < read; i++) {
					fileBytes.putShort(samples[i]);
					waveBytes.putShort(samples[i]);
				}
				try {
					output.write(fileBytes.array(), 0, read * 2);
				} catch (IOException e) {
					break;
				}
				if (read == samples.length) {
					adapter.getWaveView().pushAudioSamples(waveBytes.array(), read * 2, read * 2);
				}

				totalSamples += read;
				long seconds = totalSamples / sampleRate;
				if (seconds != shownSeconds) {
					shownSeconds = seconds;
					handler.post(timeUpdater(formatTime(seconds)));
				}
			}
		}
	}

	private String formatTime(long seconds) {
		return String.format(Locale.US, "%02d : %02d", seconds / 60, seconds % 60);
	}

	// defer ui manipulation to main thread
	private Runnable timeUpdater(final String text) {
		return new Runnable() {
			@Override
			public void run() {
				adapter.getTimeView().setText(text);
			}
		};
	}

	/**
	 * 44-byte RIFF/WAVE header for 16-bit mono PCM at the current rate, holding dataSize bytes.
	 */
	private byte[] createHeader(long dataSize) {
		ByteBuffer header = ByteBuffer.allocate(HEADER_SIZE).order(ByteOrder.LITTLE_ENDIAN);
		header.put("RIFF".getBytes());
		header.putInt((int) (36 + dataSize));
		header.put("WAVE".getBytes());
		header.put("fmt ".getBytes());
		header.putInt(16);
		header.putShort((short) 1);
		header.putShort((short) 1);
		header.putInt(sampleRate);
		header.putInt(sampleRate * 2);
		header.putShort((short) 2);
		header.putShort((short) 16);
		header.put("data".getBytes());
		header.putInt((int) dataSize);
		return header.array();
	}

	private boolean isRateSupported(int rate) {
		return AudioRecord.getMinBufferSize(rate, AudioFormat.CHANNEL_IN_MONO,
				AudioFormat.ENCODING_PCM_16BIT) > 0;
	}

	public void setDirectory(String directory) {
		this.directory = directory;
	}

	public void setBaseName(String baseName) {
		this.baseName = baseName;
	}

	public void setState(int state) {
		this.state = state;
	}

	public int getState() {
		return state;
	}

	public void checkSupportedRates() {
		supports8000 = isRateSupported(8000);
		supports16000 = isRateSupported(16000);
		supports44100 = isRateSupported(44100);
	}

	public boolean supports8000Hz() {
		return supports8000;
	}

	public boolean supports16000Hz() {
		return supports16000;
	}

	public boolean supports44100Hz() {
		return supports44100;
	}

	/**
	 * Later recordings use the rate; the wave view is set up on the main thread, after its size is
	 * known.
	 */
	public void configure(final int rate) {
		sampleRate = rate;
		handler.post(new Runnable() {
			@Override
			public void run() {
				adapter.getWaveView().setupVisualDataStructures(rate);
			}
		});
	}

	/**
	 * Opens the microphone and the file directory/baseName, writes an empty header and starts the
	 * recording thread. Stays ready, state 1, if either cannot be opened.
	 */
	public void startRecording() {
		int bufferSize = Math.max(AudioRecord.getMinBufferSize(sampleRate, AudioFormat.CHANNEL_IN_MONO,
				AudioFormat.ENCODING_PCM_16BIT), sampleRate);
		audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, sampleRate,
				AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, bufferSize);
		outputFile = new File(directory + "/" + baseName);
		try {
			if (audioRecord.getState() != AudioRecord.STATE_INITIALIZED) {
				throw new IOException("microphone not available");
			}
			output = new RandomAccessFile(outputFile, "rw");
			output.setLength(0);
			output.write(createHeader(0));
		} catch (IOException e) {
			audioRecord.release();
			audioRecord = null;
			return;
		}
		audioRecord.startRecording();
		state = 2;

		handler.post(new Runnable() {
			@Override
			public void run() {
				adapter.updateRecordButton(0);
				adapter.getWaveView().setRecording(true);
			}
		});

		recordingThread = new RecordingThread();
		recordingThread.start();
	}

	/**
	 * Ends the recording thread and frees the microphone, then completes the header when keep is
	 * true or deletes the file when it is false. Returns to state 1 and shows the next name.
	 */
	public void stopRecording(boolean keep) {
		if (state != 2) {
			return;
		}
		recordingThread.running = false;
		MainActivity.joinThread(recordingThread);
		audioRecord.stop();
		audioRecord.release();
		audioRecord = null;

		try {
			if (keep) {
				output.seek(0);
				output.write(createHeader(output.length() - HEADER_SIZE));
			}
			output.close();
		} catch (IOException e) {
		}
		if (!keep) {
			outputFile.delete();
		}
		state = 1;

		handler.post(new Runnable() {
			@Override
			public void run() {
				adapter.updateRecordButton(1);
				adapter.getWaveView().setRecording(false);
				adapter.getTimeView().setText(formatTime(0));
				adapter.refreshList();
				adapter.prepareFileName();
			}
		});
	}

	/**
	 * A recording in progress is stopped and kept.
	 */
	public void release() {
		stopRecording(true);
	}
}
