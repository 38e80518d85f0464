/*
 * Binds the shared list of recording files to list rows showing name, modification date, size and
 * a duration read from the WAV header. getView inflates a row once, caches its child views in a
 * ViewHolder stored as the row's tag, and refills them for each position. RecorderPagerAdapter
 * owns and refills the list, then calls notifyDataSetChanged.
 */
package com.milelia.sound.audiofile;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.StateListDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

class RecordingsAdapter extends BaseAdapter {
	private ArrayList<File> files;
	private Context context;
	private SimpleDateFormat dateFormat;
	private DecimalFormat sizeFormat;

	public RecordingsAdapter(Context context, ArrayList<File> files) {
		this.context = context;
		this.files = files;
		sizeFormat = new DecimalFormat("#.#");
		// Locale.US keeps month names in English whatever the device locale.
		dateFormat = new SimpleDateFormat("d MMMM yyyy  HH:mm", Locale.US);
	}

	private static class ViewHolder {
		public ImageView icon;
		public TextView nameView, dateView, fileSizeView, lengthView;
	}

	/**
	 * Formats whole seconds as minutes:seconds with two-digit seconds: 5 gives 0:05, 42 gives
	 * 0:42, 125 gives 2:05. Minutes aren't capped, so 3725 gives 62:05.
	 */
	private String formatDuration(int seconds) {
		int minutes = (int) Math.floor(seconds / 60.0);
		int remainderSeconds = seconds - minutes * 60;
		String result = "";
		if (seconds < 10) {
			result = "0:0" + seconds;
		} else if (seconds >= 10 && seconds < 60) {
			result = "0:" + seconds;
		} else if (minutes != 0) {
			if (remainderSeconds < 10) {
				result = minutes + ":0" + remainderSeconds;
			} else if (remainderSeconds >= 10 && remainderSeconds < 60) {
				result = minutes + ":" + remainderSeconds;
			}
		}
		return result;
	}

	/**
	 * Uses 1024-based units with at most one decimal and drops a trailing zero: 1536 gives 1.5 KB
	 * and 2048 gives 2 KB.
	 */
	private String formatSize(long size) {
		String result;
		if (size < 1024) {
			result = Long.toString(size) + " B";
		} else if (size >= 1024 && size < 1048576) {
			result = sizeFormat.format((double) size / 1024) + " KB";
		} else if (size >= 1048576 && size < 1073741824) {
			result = sizeFormat.format((double) size / 1048576) + " MB";
		} else if (size >= 1073741824 && size <= 1099511627776L) {
			result = sizeFormat.format((double) size / 1073741824) + " GB";
		} else {
			result = " > 1 TB";
		}
		return result;
	}

	@Override
	public int getCount() {
		return files.size();
	}

	@Override
	public Object getItem(int position) {
		// No item object is exposed; the click handlers read the file name from the row's view
		// instead.
		return null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	private String fileSizeText(File f) {
		return f.isFile() ? formatSize(f.length()) : "";
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View row;
		ViewHolder holder;
		if (convertView == null) {
			LayoutInflater inflater = (LayoutInflater)
					                          context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			row = inflater.inflate(R.layout.recording_item, parent, false);
			holder = new ViewHolder();
			holder.icon = (ImageView) row.findViewById(R.id.icon);
			holder.nameView = (TextView) row.findViewById(R.id.fileName);
			holder.dateView = (TextView) row.findViewById(R.id.date);
			holder.fileSizeView = (TextView) row.findViewById(R.id.fileSize);
			holder.lengthView = (TextView) row.findViewById(R.id.recordingLength);
			row.setTag(holder);
			StateListDrawable drawable = new StateListDrawable();
			drawable.addState(new int[]{android.R.attr.state_pressed}, new ColorDrawable(Color.rgb(211, 211, 211)));
			// The empty state set matches every state, so it must follow the pressed entry,
			// because the first matching entry wins.
			drawable.addState(new int[]{}, new ColorDrawable(Color.rgb(238, 238, 238)));
			row.setBackground(drawable);
		} else {
			row = convertView;
			holder = (ViewHolder) row.getTag();
		}
		File f = files.get(position);
		String nameText = f.getName();
		TextView nameView = holder.nameView;
		nameView.setTextColor(Color.rgb(80, 80, 80));
		nameView.setText(nameText);
		String modifiedText = dateFormat.format(new Date(f.lastModified()));
		TextView dateView = holder.dateView;
		dateView.setTextColor(Color.rgb(110, 110, 110));
		dateView.setText(modifiedText);
		String sizeText = fileSizeText(f);
		TextView sizeView = holder.fileSizeView;
		sizeView.setTextColor(Color.rgb(110, 110, 110));
		sizeView.setText(sizeText);
		holder.icon.setImageResource(R.drawable.icon_recordings);
		String lengthText = getDurationText(f);
		TextView lengthView = holder.lengthView;
		lengthView.setTextColor(Color.rgb(110, 110, 110));
		lengthView.setText(lengthText);
		return row;
	}

	private void closeQuietly(InputStream input) {
		if (input != null) {
			try {
				input.close();
			} catch (IOException ignore) {
			}
		}
	}

	/**
	 * Reads the 44-byte header and, for a RIFF file at 8000, 16000 or 44100 Hz, divides the whole
	 * file length by two bytes per sample. For example, 882044 bytes at 44100 Hz gives 10 seconds,
	 * shown as 0:10. Any other rate, an unopenable file or a non-RIFF header gives an empty
	 * string.
	 */
	private String getDurationText(File f) {
		String result = "";
		InputStream in;
		try {
			in = new FileInputStream(f);
		} catch (FileNotFoundException e) {
			return result;
		}
		byte[] header = new byte[100];
		int bytesRead = 0;
		try {
			while (bytesRead < 44) {
				bytesRead += in.read(header, bytesRead, 44 - bytesRead);
			}
			closeQuietly(in);
		} catch (IOException e) {
			closeQuietly(in);
			return result;
		}
		if (header[0] == 'R' && header[1] == 'I' && header[2] == 'F' && header[3] == 'F') {
			// sample rate, little-endian in bytes 24-25 of the WAV header
			int SR = (header[25] << 8) & 0xFFFF;
			SR |= header[24] & 0xFF;
			if (SR == 8000 || SR == 16000 || SR == 44100) {
				result = formatDuration((int) (f.length() / (SR * 2)));
			}
		}
		return result;
	}
}
