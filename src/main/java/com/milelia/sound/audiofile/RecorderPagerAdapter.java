/*
 * Drives a two-page pager, a recorder page and a list of saved recordings, and owns the recording
 * directory and the file list shown on the second page. The first instantiateItem call inflates
 * both page views, keeps them for reuse, picks the directory, fills the list and loads the ad.
 * refreshList, isReady and prepareFileName all depend on that call having run. Taps play a .wav
 * through the PlaybackController set with setListener, and long presses open FileDialogs, which
 * calls refreshList here after a rename or delete.
 */
package com.milelia.sound.audiofile;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Environment;
import android.os.Handler;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;

class RecorderPagerAdapter extends PagerAdapter {
	/**
	 * Shared with RecordingsAdapter, so refreshList clears and refills this same list in place.
	 */
	private ArrayList<File> files;
	private RecordingsAdapter listAdapter;
	private Context context;
	/**
	 * Empty until initDirectory runs; isReady treats the empty value as not ready.
	 */
	private String directory = "";
	private PlaybackController listener;
	private FileDialogs dialogs;

	private LinearLayout recorderView, recordingsView;
	private ListView listView;
	private Button recordButton;
	private TextView timeView, fileNameView;
	private WaveView waveView;
	private AdView adView;

	public RecorderPagerAdapter(Context context, Handler handler) {
		this.context = context;
		dialogs = new FileDialogs(context, handler, this);
	}

	/**
	 * Returns the first unused numbered .wav name, filling gaps: with 001.wav and 003.wav present
	 * it returns 002.wav. Nothing is created, so repeated calls return the same name until a file
	 * with that name exists.
	 */
	private String nextFileName(String directory) {
		String result;
		int i = 1;
		result = padNumber(i) + ".wav";
		File f = new File(directory + "/" + result);
		while (f.exists()) {
			result = padNumber(++i) + ".wav";
			f = new File(directory + "/" + result);
		}
		return result;
	}

	private void setupListListeners(ListView listView) {
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The path is rebuilt from the displayed name because the list adapter's getItem
				// returns null.
				String name = ((TextView) view.findViewById(R.id.fileName)).getText().toString();
				String path = directory + "/" + name;
				File f = new File(path);
				if (f.exists() && f.isFile()) {
					int length = name.length();
					// Only names ending in wav are played; taps on other files do nothing.
					if (name.charAt(length - 1) == 'v' && name.charAt(length - 2) == 'a' && name.charAt(length - 3) == 'w') {
						listener.play(f);
					}
				}
			}
		});

		this.listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				String name = ((TextView) view.findViewById(R.id.fileName)).getText().toString();
				String path = directory + "/" + name;
				File f = new File(path);
				if (f.exists() && f.isFile()) {
					AlertDialog dialog = dialogs.createOptionsDialog(path);
					dialog.show();
				}
				// Returning true consumes the long press, so a plain click isn't delivered as
				// well.
				return true;
			}
		});
	}

	/**
	 * Zero-pads to three digits, 7 to 007 and 42 to 042, so names from 1 to 999 sort in numeric
	 * order under the string sort in refreshList.
	 */
	private String padNumber(int i) {
		String result;
		if (i < 10) {
			result = "00" + i;
		} else if (i >= 10 && i < 100) {
			result = "0" + i;
		} else if (i >= 100) {
			result = String.valueOf(i);
		} else {
			result = String.valueOf(i);
		}
		return result;
	}

	/**
	 * Uses a Recordings folder on external storage and creates it if needed; if it can't be
	 * created, the storage root itself is used.
	 */
	private void initDirectory() {
		String externalDir = Environment.getExternalStorageDirectory().getAbsolutePath();
		String directory = externalDir + "/Recordings";
		File recorderDir = new File(directory);
		if (!recorderDir.exists()) {
			boolean created = recorderDir.mkdir();
			if (!created) {
				this.directory = externalDir;
			} else {
				this.directory = directory;
			}
		} else {
			this.directory = directory;
		}
	}

	@Override
	public int getCount() {
		return 2;
	}

	@Override
	public CharSequence getPageTitle(int position) {
		String title = null;
		switch (position) {
			case 0:
				title = "RECORDER";
				break;
			case 1:
				title = "PLAYER";
				break;
		}
		return title;
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		LayoutInflater inflater = LayoutInflater.from(context);
		// Both pages are built on the first call whatever the position, so later calls only
		// reattach the kept views.
		if (recorderView == null || recordingsView == null) {
			if (recorderView == null) {
				recorderView = (LinearLayout) inflater.inflate(R.layout.recorder_layout, container, false);
				recordButton = (Button) recorderView.findViewById(R.id.recordButton);
				fileNameView = (TextView) recorderView.findViewById(R.id.fileNameView);
				waveView = (WaveView) recorderView.findViewById(R.id.waveView);
				timeView = (TextView) recorderView.findViewById(R.id.timeView);
				timeView.setText("00 : 00");
			}
			if (recordingsView == null) {
				recordingsView = (LinearLayout) inflater.inflate(R.layout.recordings_layout, container, false);
				listView = (ListView) recordingsView.findViewById(R.id.listView);
				files = new ArrayList<>();
				listAdapter = new RecordingsAdapter(context, files);
				listView.setAdapter(listAdapter);
				setupListListeners(listView);
				// The directory must be set before refreshList, which reads it.
				initDirectory();
				refreshList();
				adView = (AdView) recordingsView.findViewById(R.id.adView);
				AdRequest adRequest = new AdRequest.Builder().build();
				adView.loadAd(adRequest);
			}
		}
		View v = null;
		switch (position) {
			case 0:
				container.addView(recorderView);
				v = recorderView;
				break;
			case 1:
				container.addView(recordingsView);
				v = recordingsView;
				break;
		}
		return v;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		switch (position) {
			case 0:
				container.removeView(recorderView);
				break;
			case 1:
				container.removeView(recordingsView);
				break;
		}
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		// instantiateItem returns the page view itself as its key, so an identity check is enough.
		return view == object;
	}

	public void setListener(PlaybackController listener) {
		this.listener = listener;
	}

	public void refreshList() {
		// Does nothing before the recordings page is built, since files is still null then.
		if (files != null) {
			files.clear();
			File recorderDir = new File(directory);
			if (recorderDir.exists() && recorderDir.isDirectory()) {
				File[] listedFiles = recorderDir.listFiles();
				// null when the directory can't be read, which lists nothing
				if (listedFiles == null) listedFiles = new File[0];
				ArrayList<String> fileNames = new ArrayList<>();
				for (int i = 0; i < listedFiles.length; i++) {
					String name = listedFiles[i].getName();
					int length = name.length();
					// only .wav files holding more than the 44-byte header
					if (listedFiles[i].isFile() && length > 3 && name.charAt(length - 1) == 'v' && name.charAt(length - 2) == 'a' && name.charAt(length - 3) == 'w' && listedFiles[i].length() > 44) {
						fileNames.add(listedFiles[i].getName());
					}
				}
				// Sorting the names and then looking each one up in listedFiles yields the File
				// objects in name order.
				Collections.sort(fileNames);
				for (int i = 0; i < fileNames.size(); i++) {
					String name = fileNames.get(i);
					for (int n = 0; n < listedFiles.length; n++) {
						if (listedFiles[n].getName().equals(name)) {
							files.add(listedFiles[n]);
							break;
						}
					}
				}
				listAdapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * State 0 shows the stop background and 1 the record background; other values leave the button
	 * unchanged.
	 */
	public void updateRecordButton(int state) {
		if (state == 0) {
			recordButton.setBackgroundResource(R.drawable.stop_background);
		} else if (state == 1) {
			recordButton.setBackgroundResource(R.drawable.record_background);
		}
	}

	public boolean isReady() {
		return recorderView != null && waveView != null && timeView != null && fileNameView != null && recordButton != null &&
													recordingsView != null && listView != null && listAdapter != null && files != null &&
													!directory.equals("");
	}

	public TextView getTimeView() {
		return timeView;
	}

	public WaveView getWaveView() {
		return waveView;
	}

	public String getDirectory() {
		return directory;
	}

	/**
	 * Requires the recorder page to be built, since the name is written into fileNameView.
	 */
	public String prepareFileName() {
		String name = nextFileName(directory);
		fileNameView.setText(name);
		return name;
	}

	public void dismissDialogs() {
		dialogs.release();
	}

	public void destroyAds() {
		// adView is set only once the recordings page has been built.
		if (adView != null) {
			adView.pause();
			adView.destroy();
		}
	}
}
