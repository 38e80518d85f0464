/*
 * Hosts a recording screen whose recorder is built off the main thread. onStart launches a setup
 * thread that polls until the pager adapter is ready, then creates the recorder and level meter,
 * applies the saved sampling rate and sets recorder state 1. The record, cancel and options taps
 * check that state: 1 lets a recording start, 2 lets it be stopped or cancelled, and 1 or 3 opens
 * options. Every dialog passes through replaceDialog, so at most one is tracked at a time. Policy
 * and about text is read from raw resources on a loader thread and posted back through the
 * main-thread handler. onPause tears everything down, saves the rate and finishes the activity, so
 * the next start runs setup from scratch.
 */
package com.milelia.sound.audiofile;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Typeface;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.StatFs;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.text.Spanned;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;

public class MainActivity extends AppCompatActivity {
	/**
	 * Assigned by the setup thread; it stays null until setup finishes.
	 */
	private PlaybackController levelMeter;

	private Context context;
	/**
	 * Null until the setup thread creates it, which is why every tap handler checks it for null
	 * first.
	 */
	private AudioRecorder recorder;
	/**
	 * Hertz; the picker offers only 8000, 16000 or 44100, and 44100 is the fallback when nothing
	 * is saved.
	 */
	private int sampleRate = 44100;
	private RecorderSetupThread setupThread;
	private TextLoaderThread textThread;
	private Typeface typeface;
	private Handler handler;
	/**
	 * The last dialog passed to replaceDialog; onPause dismisses it.
	 */
	private AlertDialog activeDialog;
	private RecorderPagerAdapter pagerAdapter;
	private ViewPager viewPager;

	private class RecorderSetupThread extends Thread {
		private RecorderPagerAdapter adapter;

		public boolean running = false;

		public RecorderSetupThread(RecorderPagerAdapter pagerAdapter) {
			adapter = pagerAdapter;
		}

		@Override
		public void run() {
			// The loop body runs once: setup ends by clearing running. onPause clears it early so
			// the thread stops without building a recorder if the adapter never becomes ready.
			while (running) {
				// wait until the pager adapter is ready

				if (!adapter.isReady()) {
					try {
						// Polls every 10 ms; an interrupt ends the wait by stopping the loop.
						Thread.sleep(10);
					} catch (InterruptedException e) {
						running = false;

					}
					continue;
				}
				// Loaded before configure so the rate saved by the previous onPause is applied.
				loadSampleRate();

				// setup on this thread
                recorder = new AudioRecorder(context,handler,adapter);
                levelMeter = new PlaybackController(context,handler);
				adapter.setListener(levelMeter);

				// The directory is set before checkSupportedRates and configure.
				recorder.setDirectory(adapter.getDirectory());
				recorder.checkSupportedRates();
				adapter.prepareFileName();

				// setup sampling rate based on user selection
				recorder.configure(sampleRate);

				// set recorder ready for user input
				 recorder.setState(1);

				// Ends the loop after a single setup pass.
				running = false;

			}
		}
	};

	private class TextLoaderThread extends Thread {
		private TextView target;
		private int kind;

		TextLoaderThread(TextView v, int kind) {
			target = v;
			this.kind = kind;
		}

		@Override
		public void run() {
			InputStream inputStream = null;
			BufferedReader bufferReader = null;

			String filename = "";
			StringBuilder builder = null;

			// kind 0 selects the policy resource and kind 1 the about resource; any other value
			// leaves the name empty.
			if (kind == 0) {
				filename = "policy";
			} else if (kind == 1) {
				filename = "about";
			}

			try {
				// get ids from text files from application
				Resources resources = context.getResources();
				// getIdentifier returns 0 when no raw resource has this name; openRawResource then
				// throws, the catch closes the streams, and nothing is posted.
				int id = resources.getIdentifier(filename, "raw",
						context.getPackageName());

				inputStream = resources.openRawResource(id);
				bufferReader = new BufferedReader(new InputStreamReader(
						inputStream));

				builder = new StringBuilder();

				String line;

				while ((line = bufferReader.readLine()) != null) {
					// Each trimmed line is parsed as HTML and only its plain characters are kept,
					// so styling is dropped and lines are joined without separators; line breaks
					// survive only where the markup produces them.
					Spanned text = Html.fromHtml(line.trim());
					builder.append(text);
				}

				bufferReader.close();
				inputStream.close();

				String textToLoad = builder.toString();

				// setText must run on the main thread, so the text is posted through the handler
				// created in onCreate.
				handler.post(textUpdater(target, textToLoad));
			} catch (Exception e) {
				try {

					if (bufferReader != null)
						bufferReader.close();

					if (inputStream != null)
						inputStream.close();
				} catch (Exception ee) {
				}
			}
		}
	};

	private TextView createStyledLabel(String label) {
		float scale = context.getResources().getDisplayMetrics().density;
		TextView labelView = new TextView(context);
		labelView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 28);
		labelView.setGravity(Gravity.CENTER);
		labelView.setBackgroundColor(Color.rgb(0, 128, 128));
		labelView.setTextColor(Color.WHITE);
		// Converts 10 dp to pixels; at density 2.0 the padding is 20 px on each side.
		int dp_10 = (int) (10 * scale);
		labelView.setPadding(dp_10, dp_10, dp_10, dp_10);
		labelView.setText(label);
		labelView.setTypeface(typeface);
		return labelView;
	}

	// defer ui manipulation to main thread
	private Runnable textUpdater(final TextView v, final String text) {
		return new Runnable() {
			@Override
			public void run() {
				v.setText(text);
			}
		};
	}

	// ensure only one dialog is active at a time
	private void replaceDialog(AlertDialog newDialog) {
		// Dismisses the previous dialog before the new one is shown by its caller, so two dialogs
		// never stack.
		if (activeDialog != null)
			activeDialog.dismiss();

		activeDialog = newDialog;
	}

	/**
	 * Blocks the calling thread, often the main thread, until t ends, and retries the join
	 * whenever it is interrupted. A null or finished thread returns at once.
	 */
	static void joinThread(Thread t) {
		if (t != null && t.isAlive()) {
			boolean retry = true;
			while (retry) {
				try {
					t.join();
					retry = false;
				} catch (InterruptedException e) {
				}
			}
		}
	}

	private AlertDialog createCancelDialog() {
		AlertDialog.Builder cancelDialogBuilder = new AlertDialog.Builder(this);
		cancelDialogBuilder.setTitle("Cancel Recording");

		// confirm cancelling the recording
		cancelDialogBuilder.setPositiveButton("Ok",
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						// The cancel path passes false, while the record button's stop passes
						// true.
						recorder.stopRecording(false);
					}
				});

		cancelDialogBuilder
				.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						dialog.dismiss();
					}
				});

        AlertDialog dialog = cancelDialogBuilder.create();
        dialog.setCanceledOnTouchOutside(false);
				
		replaceDialog(dialog);
		
		return dialog;
	}

	//load default sampling rate settings if it exists
	private void loadSampleRate() {
		SharedPreferences settings = getPreferences(MODE_PRIVATE);
		
		// With no saved key the rate falls back to 44100.
		if (settings.contains("sampleRate")) {
			sampleRate = settings.getInt("sampleRate", 44100);
		} else {
			sampleRate = 44100;
		}
	}

	//save user selected sampling rate settings
	private void saveSampleRate() {
		SharedPreferences.Editor settings = getPreferences(MODE_PRIVATE).edit();
		settings.putInt("sampleRate", sampleRate);
		// commit writes synchronously, so the value is stored before onPause goes on to finish the
		// activity.
		settings.commit();
	}

	private AlertDialog createOptionsDialog() {
		CharSequence[] options = { "Sampling Rate", "Privacy Policy", "About" };
		AlertDialog.Builder builder = new AlertDialog.Builder(context);

		builder.setItems(options, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int selection) {
				// The indices follow the order of the options array: rate, policy, about.
				switch (selection) {
				case 0:
					dialog.dismiss();
					createSampleRateDialog().show();
					break;
				case 1:
					dialog.dismiss();
					createPolicyDialog().show();
					break;
				case 2:
					dialog.dismiss();
					createAboutDialog().show();
					break;
				}
			}
		});

		builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				dialog.dismiss();
			}
		});

		AlertDialog dialog = builder.create();
		dialog.setCanceledOnTouchOutside(false);
		dialog.setCustomTitle(createStyledLabel("Options"));

		replaceDialog(dialog);

		return dialog;
	}

	private AlertDialog createSampleRateDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		CharSequence[] items = { " 8000 Hz", " 16000 Hz", " 44100 Hz" };

		// build proper default option

		int selectedIndex = -1;

		// A rate outside the three choices leaves selectedIndex at -1, so no item starts checked.
		switch (sampleRate) {
		case 8000:
			selectedIndex = 0;
			break;
		case 16000:
			selectedIndex = 1;
			break;
		case 44100:
			selectedIndex = 2;
			break;
		}

		builder.setSingleChoiceItems(items, selectedIndex,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int selection) {
						// Tapping an item does not close the dialog. sampleRate changes only when
						// the recorder reports support, and the new value is stored only by
						// saveSampleRate in onPause.
						switch (selection) {
						case 0: // 8000 hz
							if (recorder.supports8000Hz()) {
								sampleRate = 8000;
								recorder.configure(sampleRate);
							} else {
								Toast.makeText(context, "8000 Hz not supported",
										Toast.LENGTH_SHORT).show();
							}

							break;

						case 1: // 16000 hz
							if (recorder.supports16000Hz()) {
								sampleRate = 16000;
								recorder.configure(sampleRate);
							} else {
								Toast.makeText(context,
										"16000 Hz not supported",
										Toast.LENGTH_SHORT).show();
							}

							break;

						case 2: // 44100 hz
							if (recorder.supports44100Hz()) {
								sampleRate = 44100;
								recorder.configure(sampleRate);
							} else {
								Toast.makeText(context,
										"44100 Hz not supported",
										Toast.LENGTH_SHORT).show();
							}

							break;
						}
					}
				});

		builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				dialog.dismiss();
			}
		});

		AlertDialog dialog = builder.create();
		dialog.setCustomTitle(createStyledLabel("Sampling Rate"));		
		dialog.setCanceledOnTouchOutside(false);

		replaceDialog(dialog);

		return dialog;
	}

	private AlertDialog createPolicyDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);

		// create content view
		ScrollView scrollView = new ScrollView(context);
		scrollView.setPadding(20, 0, 20, 0);
		TextView textView = new TextView(context);
		textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
		textView.setTextColor(Color.rgb(50, 50, 50));
		textView.setTypeface(typeface);

		scrollView.addView(textView);

		builder.setView(scrollView);

		AlertDialog dialog = builder.create();

		// ensure only one loader thread is running
		if (textThread != null && textThread.isAlive()) {
			// Blocks the main thread until the previous loader finishes, so two loaders never
			// write to textThread or the handler at once.
			joinThread(textThread);
		}

		// The loader starts before the dialog is shown; its text arrives later through the
		// handler.
		textThread = new TextLoaderThread(textView, 0);
		textThread.start();

		dialog.setCustomTitle(createStyledLabel("Privacy Policy"));
		dialog.setCanceledOnTouchOutside(false);

		replaceDialog(dialog);

		return dialog;
	}

	private AlertDialog createAboutDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);

		// create content view
		ScrollView scrollView = new ScrollView(context);
		scrollView.setPadding(20, 0, 20, 0);
		TextView textView = new TextView(context);
		textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
		textView.setTextColor(Color.rgb(50, 50, 50));
		textView.setTypeface(typeface);

		scrollView.addView(textView);

		builder.setView(scrollView);

		AlertDialog dialog = builder.create();

		// only one loader thread running at a time
		if (textThread != null && textThread.isAlive()) {
			joinThread(textThread);
		}

		textThread = new TextLoaderThread(textView, 1);
		textThread.start();

		dialog.setCustomTitle(createStyledLabel("About"));
		dialog.setCanceledOnTouchOutside(false);

		replaceDialog(dialog);

		return dialog;
	}

	// Initialize Recorder Activity
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		context = this;
		// Created on the main thread, so every runnable posted to it runs there.
		handler = new Handler();
		typeface = Typeface.create("sans-serif", Typeface.NORMAL);

		pagerAdapter = new RecorderPagerAdapter(context, handler);

		viewPager = (ViewPager) findViewById(R.id.viewPager);

		viewPager.setAdapter(pagerAdapter);		

		TabLayout tabLayout = (TabLayout) findViewById(R.id.tabs);

		tabLayout.setupWithViewPager(viewPager);

		// init volume
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
	}

	public void onCancel(View view) {
		// Only state 2 offers cancelling, because that is the state in which onRecord stops a
		// recording.
		if (recorder != null && recorder.getState() == 2) {
			createCancelDialog().show();
		}
	}

	// Triggered on destruction of Activity
	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	// Setting dialog
	public void onOptions(View view) {
		// recorder is null until the setup thread finishes; taps before that do nothing.
		if (recorder != null && (recorder.getState() == 1
				|| recorder.getState() == 3)) {
			createOptionsDialog().show();
		}
	}

	// Triggered on pause Activity
	@Override
	public void onPause() {
		// ensure active dialog is dismissed
		if (activeDialog != null) {
			activeDialog.dismiss();
		}

		// cancel recorder setup thread
		if (setupThread != null) {
			// Clearing the flag does not interrupt a setup pass already under way. The join waits
			// for it, so recorder and levelMeter are settled before they are released below.
			setupThread.running = false;
			joinThread(setupThread);
		}

		// allow pager to dismiss its dialogs and destroy ads
		if (pagerAdapter != null) {
			pagerAdapter.dismissDialogs();
			pagerAdapter.destroyAds();
		}

		// store sample rate setting
		saveSampleRate();

		// allow recorder to release recording resources
		if (recorder != null)
			recorder.release();

		// dismiss level meter dialog and stop it
		if (levelMeter != null) {
			levelMeter.dismissDialog();
			levelMeter.stop();
		}

		// ensure text thread finishes
		if (textThread != null)
			joinThread(textThread);

		// if messages still to send, destroy them
		if (handler != null) {
			// Runs after the text thread is joined, so any text update it posted is dropped along
			// with other pending messages.
			handler.removeCallbacksAndMessages(null);
		}
		super.onPause();
		// The activity finishes on every pause, so onStart always builds a new recorder.
		finish();
	}

	// Handle user input microphone output
	public void onRecord(View view) {
		StatFs sf = new StatFs(Environment.getExternalStorageDirectory()
				.getAbsolutePath());
		long bSize = sf.getBlockSizeLong();
		long bCount = sf.getAvailableBlocksLong();
		// Available bytes converted to whole megabytes by integer division. For example, 8000
		// blocks of 4096 bytes is 32,768,000 bytes, which gives 31 MB, below 32, so the
		// low-storage message is shown.
		long diskCount = (bCount * bSize) / (1024 * 1024);

		// less than 32 MB of space on user platform
		if (diskCount < 32) {
			Toast.makeText(context, "Low storage space", Toast.LENGTH_SHORT)
					.show();
		} else if (recorder != null && recorder.getState() == 1) {
			// A fresh base name is taken from the adapter before each recording starts.
			recorder.setBaseName(pagerAdapter.prepareFileName());
			recorder.startRecording();
		} else if (recorder != null && recorder.getState() == 2) {
			recorder.stopRecording(true);
		}
	}

	// Start recorder setup thread when activity starts
	@Override
	public void onStart() {
		super.onStart();

		// start thread to init recorder, that updates main ui thread when
		// finished
		if (setupThread != null) {
			// Waits for any earlier setup thread to end before a new one replaces it.
			joinThread(setupThread);
		}
		setupThread = new RecorderSetupThread(pagerAdapter);
		// Set before start so the run loop enters at least once.
		setupThread.running = true;
		setupThread.start();
	}
}
