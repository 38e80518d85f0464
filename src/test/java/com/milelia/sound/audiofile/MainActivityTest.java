/*
 * Drives MainActivity inside Robolectric and checks recording, playback, file listing, rename,
 * delete and the option dialogs against files in the Recordings directory of external storage.
 * Each test builds the activity with start(), which waits for setupThread and then drains the main
 * looper, because the setup, recorder and player threads post their view changes there. feedAudio
 * makes the microphone yield a counting ramp, so assertRecording can require every written sample
 * to equal its index. writeRecording builds WAV files with the same header layout as AudioRecorder
 * for the player tests. Work on other threads is observed by sleeping or joining and then idling
 * the looper.
 */
package com.milelia.sound.audiofile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.ReflectionHelpers.getField;

import android.app.AlertDialog;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Environment;
import android.os.Looper;
import android.support.design.widget.TabLayout;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

/**
 * Every job driven from MainActivity as Robolectric hosts it, with Robolectric's microphone,
 * speaker and storage figures.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	/**
	 * Kept so tests can call pause() on the same activity, which ends a recording or a playback in
	 * progress.
	 */
	private ActivityController<MainActivity> controller;
	private MainActivity activity;

	/**
	 * Runs everything queued on the main looper; without it, posted text, button and dialog
	 * changes are not yet applied when asserted.
	 */
	private void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Joining setupThread before idling makes sure the recorder exists and its posted UI work is
	 * already queued. A second call replaces both controller and activity.
	 */
	private void start() throws Exception {
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		activity = controller.get();
		((Thread) getField(activity, "setupThread")).join();
		idle();
	}

	/**
	 * Polls up to 100 times at 50 ms, about five seconds, idling each time so posted results land;
	 * the final assert fails the test if the condition never held.
	 */
	private void waitFor(BooleanSupplier condition) throws Exception {
		for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
			Thread.sleep(50);
			idle();
		}
		assertTrue(condition.getAsBoolean());
	}

	/**
	 * Reads the private recorder by reflection; 1 means ready and 2 means recording, as
	 * AudioRecorder sets them.
	 */
	private int recorderState() {
		return ((AudioRecorder) getField(activity, "recorder")).getState();
	}

	private File recordings() {
		return new File(Environment.getExternalStorageDirectory(), "Recordings");
	}

	private String text(int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	// a microphone that gives 0, 1, 2, ... at the pace of a real one, as the recorder reads a tenth
	// of a second at a time
	private void feedAudio() {
		// Registers plenty of free blocks so the storage check passes; the low-storage test
		// registers 8191 instead and expects a refusal.
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100000, 100000, 100000);
		ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
			// The short wraps from 32767 to -32768, matching the (short) i cast in
			// assertRecording. A 1300 ms take at 44100 Hz is 13 reads of 4410, or 57330 samples,
			// so the wrap is actually reached.
			short next = 0;

			@Override
			public int readInShortArray(short[] data, int offset, int size, boolean blocking) {
				for (int i = 0; i < size; i++) {
					data[offset + i] = next++;
				}
				try {
					// One read per 100 ms matches the recorder's tenth-of-a-second reads, so the
					// time view advances about once per real second.
					Thread.sleep(100);
				} catch (InterruptedException ignore) {
				}
				return size;
			}
		});
	}

	/**
	 * Idles after the click so the posted button change is visible, then asserts state 2 and the
	 * stop drawable before letting the thread record.
	 */
	private void pressRecord(long recordMillis) throws Exception {
		Button recordButton = activity.findViewById(R.id.recordButton);
		recordButton.performClick();
		idle();
		assertEquals(2, recorderState());
		assertEquals(R.drawable.stop_background, shadowOf(recordButton.getBackground()).getCreatedFromResId());
		Thread.sleep(recordMillis);
		idle();
	}

	// checks the header of a 16-bit mono WAV at the rate and that its samples are the fed ones
	private void assertRecording(File file, int rate) throws Exception {
		byte[] wav = Files.readAllBytes(file.toPath());
		ByteBuffer bytes = ByteBuffer.wrap(wav).order(ByteOrder.LITTLE_ENDIAN);
		assertTrue(wav.length > 44);
		assertEquals("RIFF", new String(wav, 0, 4));
		// The RIFF size at byte 4 and the data size at byte 40 start as 36 and 0; they match the
		// file length only after stopRecording rewrote the header with keep true.
		assertEquals(wav.length - 8, bytes.getInt(4));
		assertEquals("WAVEfmt ", new String(wav, 8, 8));
		// Offsets 22, 24 and 34 are channel count, sample rate and bits per sample.
		assertEquals(1, bytes.getShort(22));
		assertEquals(rate, bytes.getInt(24));
		assertEquals(16, bytes.getShort(34));
		assertEquals(wav.length - 44, bytes.getInt(40));
		for (int i = 0; i < (wav.length - 44) / 2; i++) {
			assertEquals((short) i, bytes.getShort(44 + 2 * i));
		}
	}

	// a WAV of the given seconds of a ramp at the rate, as the recorder writes it
	private File writeRecording(String name, int rate, int seconds) throws Exception {
		recordings().mkdirs();
		// Capacity is 44 plus two bytes per sample, e.g. 8000 Hz for 125 s gives 2000044 bytes.
		ByteBuffer wav = ByteBuffer.allocate(44 + rate * 2 * seconds).order(ByteOrder.LITTLE_ENDIAN);
		wav.put("RIFF".getBytes()).putInt(wav.capacity() - 8).put("WAVEfmt ".getBytes()).putInt(16)
				.putShort((short) 1).putShort((short) 1).putInt(rate).putInt(rate * 2)
				.putShort((short) 2).putShort((short) 16).put("data".getBytes()).putInt(wav.capacity() - 44);
		while (wav.hasRemaining()) {
			// Each sample is the low 16 bits of its own byte position, so the data after the
			// header is a ramp 44, 46, 48 and so on.
			wav.putShort((short) wav.position());
		}
		File file = new File(recordings(), name);
		Files.write(file.toPath(), wav.array());
		return file;
	}

	private ListView list() {
		return activity.findViewById(R.id.listView);
	}

	/**
	 * Builds a fresh row view from the list adapter, only to read its text fields.
	 */
	private View row(int position) {
		return list().getAdapter().getView(position, null, list());
	}

	private String rowText(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	/**
	 * Calls the long-click listener directly with a built row and an id of 0.
	 */
	private void longPress(int position) {
		list().getOnItemLongClickListener().onItemLongClick(list(), row(position), position, 0);
	}

	@Test
	public void startShowsTabsNextNameAndReadyRecorder() throws Exception {
		start();
		TabLayout tabs = activity.findViewById(R.id.tabs);
		assertEquals("RECORDER", tabs.getTabAt(0).getText());
		assertEquals("PLAYER", tabs.getTabAt(1).getText());
		assertEquals("001.wav", text(R.id.fileNameView));
		assertEquals("00 : 00", text(R.id.timeView));
		assertEquals(1, recorderState());
	}

	@Test
	public void recordTwiceSavesWavListsItAndShowsNextName() throws Exception {
		start();
		feedAudio();
		// After ten reads the counter passes 44100 samples and the view shows one second; 1300 ms
		// leaves a margin.
		pressRecord(1300);
		assertEquals("00 : 01", text(R.id.timeView));
		activity.findViewById(R.id.recordButton).performClick();
		idle();

		assertEquals(1, recorderState());
		assertEquals(R.drawable.record_background,
				shadowOf(activity.findViewById(R.id.recordButton).getBackground()).getCreatedFromResId());
		// No rate was chosen, so the file carries the default 44100 Hz.
		assertRecording(new File(recordings(), "001.wav"), 44100);
		assertEquals("00 : 00", text(R.id.timeView));
		assertEquals("002.wav", text(R.id.fileNameView));
		assertEquals("001.wav", rowText(row(0), R.id.fileName));
	}

	// taps that come before the setup thread has made the recorder do nothing
	@Test
	public void recordOptionsAndCancelBeforeSetupDoNothing() {
		// Only create() runs, with no join on setupThread, so the recorder is still null when the
		// three handlers are called with a null view.
		activity = Robolectric.buildActivity(MainActivity.class).create().get();
		feedAudio();
		assertNull(getField(activity, "recorder"));
		activity.onRecord(null);
		activity.onOptions(null);
		activity.onCancel(null);
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}

	// a loud push of a byte count that is no multiple of the 105 points per batch at 44100 Hz
	// scrolls out after the twelve pushes of silence that fill the width
	@Test
	public void waveViewScrollsOutPushesOfAnySize() throws Exception {
		start();
		WaveView waveView = activity.findViewById(R.id.waveView);
		byte[] loud = new byte[8822];
		Arrays.fill(loud, (byte) 0x40);
		waveView.pushAudioSamples(loud, 8821, 8821);
		for (int i = 0; i < 12; i++) {
			waveView.pushAudioSamples(new byte[8822], 8821, 8821);
		}
		float[][] drawn = new float[1][];
		// Captures the points passed to drawLines instead of drawing them.
		waveView.drawWaveform(new Canvas() {
			@Override
			public void drawLines(float[] points, Paint paint) {
				drawn[0] = points;
			}
		});
		// Points come as x0, y0, x1, y1 groups; equal y ends mean each segment is flat, so none of
		// the loud push remains on screen.
		for (int i = 0; i < drawn[0].length; i += 4) {
			assertEquals(drawn[0][i + 1], drawn[0][i + 3], 0);
		}
	}

	@Test
	public void recordWithLowStorageShowsToastAndRecordsNothing() throws Exception {
		start();
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100000, 8191, 8191);
		activity.findViewById(R.id.recordButton).performClick();
		assertEquals("Low storage space", ShadowToast.getTextOfLatestToast());
		assertEquals(1, recorderState());
		// Needs the Recordings directory to exist after start(), since File.list returns null for
		// a missing directory.
		assertEquals(0, recordings().list().length);
	}

	@Test
	public void cancelOnlyWhileRecordingAndDiscardsTheFile() throws Exception {
		start();
		activity.onCancel(null);
		assertNull(ShadowAlertDialog.getLatestAlertDialog());

		feedAudio();
		pressRecord(100);
		activity.onCancel(null);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Cancel Recording", shadowOf(dialog).getTitle());
		// Confirming discards the take; the next name stays 001.wav because no file was kept.
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();

		assertEquals(1, recorderState());
		assertEquals(0, recordings().list().length);
		assertEquals("001.wav", text(R.id.fileNameView));
	}

	@Test
	public void samplingRateIsUsedAndSurvivesARestart() throws Exception {
		start();
		activity.onOptions(null);
		// The first click picks the options entry for the rate, the second picks the first rate
		// offered, which the asserts show to be 8000 Hz.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		idle();
		feedAudio();
		pressRecord(100);
		// Pausing while recording stops and keeps the file, so its header is complete before it is
		// checked.
		controller.pause();
		assertRecording(new File(recordings(), "001.wav"), 8000);

		// A new activity records at 8000 Hz without choosing again, showing the rate outlives the
		// restart.
		start();
		feedAudio();
		pressRecord(100);
		activity.findViewById(R.id.recordButton).performClick();
		assertRecording(new File(recordings(), "002.wav"), 8000);
	}

	@Test
	public void policyAndAboutShowRawTexts() throws Exception {
		start();
		String[] titles = { "Privacy Policy", "About" };
		String[] texts = { "Recordings stay on your device", "Records the microphone" };
		for (int i = 0; i < 2; i++) {
			activity.onOptions(null);
			shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(i + 1);
			((Thread) getField(activity, "textThread")).join();
			idle();
			AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
			assertTrue(dialog.isShowing());
			assertEquals(titles[i], ((TextView) shadowOf(dialog).getCustomTitleView()).getText().toString());
			String shown = ((TextView) ((ScrollView) shadowOf(dialog).getView()).getChildAt(0)).getText().toString();
			assertTrue(shown, shown.contains(texts[i]));
			assertFalse(shown, shown.contains("<br>"));
		}
	}

	@Test
	public void playerListsLongEnoughWavFilesSortedWithSizeAndDuration() throws Exception {
		writeRecording("002.wav", 8000, 125);
		writeRecording("001.wav", 44100, 1);
		// Header-only 003.wav and notes.txt are both left out of the list, which holds only two
		// rows.
		Files.write(new File(recordings(), "003.wav").toPath(), new byte[44]);
		Files.write(new File(recordings(), "notes.txt").toPath(), new byte[100]);
		start();

		assertEquals(2, list().getAdapter().getCount());
		View first = row(0);
		assertEquals("001.wav", rowText(first, R.id.fileName));
		// 88244 bytes divided by 1024 is 86.17, shown as 86.2 KB.
		assertEquals("86.2 KB", rowText(first, R.id.fileSize));
		assertEquals("0:01", rowText(first, R.id.recordingLength));
		View second = row(1);
		assertEquals("002.wav", rowText(second, R.id.fileName));
		assertEquals("2:05", rowText(second, R.id.recordingLength));
		// 2000044 bytes is 1.907 MiB, shown as 1.9 MB; 125 seconds shows as 2:05.
		assertEquals("1.9 MB", rowText(second, R.id.fileSize));
	}

	@Test
	public void tapPlaysSamplesAtFileRateAndPauseStopsPlayback() throws Exception {
		File file = writeRecording("001.wav", 16000, 2);
		ByteArrayOutputStream played = new ByteArrayOutputStream();
		int[] rate = new int[1];
		// Each write sleeps 20 ms, slowing playback so the second play can be cut short.
		ShadowAudioTrack.addAudioDataListener((track, data, format) -> {
			played.write(data, 0, data.length);
			rate[0] = format.getSampleRate();
			try {
				Thread.sleep(20);
			} catch (InterruptedException ignore) {
			}
		});
		start();

		list().performItemClick(row(0), 0, 0);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		assertEquals("001.wav", ((TextView) shadowOf(dialog).getCustomTitleView()).getText().toString());
		// levelMeter holds the PlaybackController; joining its thread waits for the data to end,
		// and the idle then runs the posted dismiss.
		Thread playback = getField(getField(activity, "levelMeter"), "playbackThread");
		playback.join();
		idle();
		assertFalse(dialog.isShowing());
		assertEquals(16000, rate[0]);
		byte[] wav = Files.readAllBytes(file.toPath());
		// At 16000 Hz for 2 s there are 64000 data bytes in 3200-byte chunks; they must arrive
		// exactly, with the 44 header bytes skipped.
		assertEquals(wav.length - 44, played.size());
		for (int i = 0; i < played.size(); i++) {
			assertEquals(wav[44 + i], played.toByteArray()[i]);
		}

		played.reset();
		list().performItemClick(row(0), 0, 0);
		// 50 ms covers only a few 20 ms writes, so pausing must close the dialog with part of the
		// data unplayed.
		Thread.sleep(50);
		controller.pause();
		assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());
		assertTrue(played.size() < wav.length - 44);
	}

	@Test
	public void renameKeepsExtensionAndRefusesExistingNames() throws Exception {
		writeRecording("001.wav", 8000, 1);
		writeRecording("002.wav", 8000, 1);
		start();
		String[] names = { "take.mp3", "002.wav", "take.wav" };
		// A null toast means take.wav was accepted; the failed tries leave 001.wav at row 0, so
		// the third try renames it.
		String[] toasts = { "Invalid file name", "File already exists", null };
		for (int i = 0; i < 3; i++) {
			longPress(0);
			// Item 1 of the long-press menu is Rename; the delete test uses item 0.
			assertEquals("Rename", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getItems()[1]);
			shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
			AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
			((EditText) shadowOf(dialog).getView()).setText(names[i]);
			ShadowToast.reset();
			dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
			idle();
			assertEquals(toasts[i], ShadowToast.getTextOfLatestToast());
		}
		assertFalse(new File(recordings(), "001.wav").exists());
		assertEquals("002.wav", rowText(row(0), R.id.fileName));
		assertEquals("take.wav", rowText(row(1), R.id.fileName));
	}

	@Test
	public void deleteAfterConfirmRemovesFileAndRefreshesList() throws Exception {
		writeRecording("001.wav", 8000, 1);
		writeRecording("002.wav", 8000, 1);
		start();
		longPress(0);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// The list refreshes after the deletion asynchronously, so the count is polled rather than
		// read once.
		waitFor(() -> list().getAdapter().getCount() == 1);
		assertFalse(new File(recordings(), "001.wav").exists());
		assertEquals("002.wav", rowText(row(0), R.id.fileName));
	}

	@Test
	public void pauseWhileRecordingKeepsAFinishedWav() throws Exception {
		start();
		feedAudio();
		pressRecord(100);
		// Pausing mid-recording must leave a complete WAV and finish the activity.
		controller.pause();
		assertRecording(new File(recordings(), "001.wav"), 44100);
		assertTrue(activity.isFinishing());
	}
}
