/*
 * Builds the long-press dialogs for a recording, an options menu that leads to delete or rename
 * confirmations, and carries out those file operations. Each create method styles an AlertDialog
 * with the same teal title and registers it through replaceDialog, so only the newest dialog is
 * tracked. Renames run on the calling thread, while deletion runs on a DeleteTask thread behind a
 * progress dialog that can't be cancelled. Both report back by posting toasts and a list refresh
 * through the shared Handler to the pager adapter. release dismisses the tracked dialog and blocks
 * until any deletion thread ends.
 */
package com.milelia.sound.audiofile;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Handler;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;

class FileDialogs {
	private Context context;
	/**
	 * Most recently started deletion thread, joined by release; null until a delete is confirmed.
	 */
	private DeleteTask deleteTask;
	private RecorderPagerAdapter pagerAdapter;
	private AlertDialog currentDialog;
	private Typeface typeface;
	/**
	 * Receives every toast and list refresh, including those from the deletion thread, so that UI
	 * work reaches the handler's thread.
	 */
	private Handler handler;

	public FileDialogs(Context context, Handler handler, RecorderPagerAdapter pagerAdapter) {
		this.context = context;
		this.handler = handler;
		this.pagerAdapter = pagerAdapter;
		typeface = Typeface.create("sans-serif", Typeface.NORMAL);
	}

	/**
	 * Dismisses the dialog from the previous create call before tracking the new one.
	 */
	private void replaceDialog(AlertDialog dialog) {
		if (currentDialog != null) currentDialog.dismiss();
		currentDialog = dialog;
	}

	/**
	 * Renames only when the new name keeps the same extension and no file of that name exists in
	 * the directory: 001.wav to take1.wav succeeds, take1.mp3 gives Invalid file name. A missing
	 * source file does nothing and shows no toast.
	 */
	private void renameFile(String path, String newName) {
		final String extension = getExtension(newName);
		File file = new File(path);
		if (file.exists()) {
			if (getExtension(path).equals(extension)) {
				// The new name replaces everything after the last slash, so the file stays in its
				// directory.
				int lastSlash = path.lastIndexOf('/');
				String newPath = path.substring(0, lastSlash) + "/" + newName;
				File newFile = new File(newPath);
				if (newFile.exists()) {
					handler.post(toastRunnable("File already exists"));
				} else {
					boolean success = file.renameTo(newFile);
					if (success) {
						handler.post(refreshListRunnable());
					} else {
						handler.post(toastRunnable("Invalid file name"));
					}
				}
			} else {
				handler.post(toastRunnable("Invalid file name"));
			}
		}
	}

	/**
	 * Repeats the join whenever the wait is interrupted, so the caller never returns while the
	 * thread still runs; a null or finished thread returns at once.
	 */
	private void waitForThread(Thread thread) {
		if (thread != null && thread.isAlive()) {
			boolean retry = true;
			while (retry) {
				try {
					thread.join();
					retry = false;
				} catch (InterruptedException ignore) {
				}
			}
		}
	}

	private Runnable refreshListRunnable() {
		return new Runnable() {
			@Override
			public void run() {
				pagerAdapter.refreshList();
			}
		};
	}

	/**
	 * A path that no longer exists opens nothing; otherwise the DeleteTask takes the progress
	 * dialog and dismisses it when done.
	 */
	private void deleteFile(String path) {
		File f = new File(path);
		if (f.exists()) {
			ProgressDialog progressDialog = ProgressDialog.show(context, "Deleting File", "", true);
			progressDialog.setCanceledOnTouchOutside(false);
			progressDialog.setCancelable(false);
			deleteTask = new DeleteTask(path, progressDialog);
			deleteTask.start();
		}
	}

	private String getFileName(String path) {
		int slashIndex = path.lastIndexOf('/');
		return path.substring(slashIndex + 1);
	}

	/**
	 * Returns the text after the last dot, or an empty string when there is no dot or the dot ends
	 * the name. The scan stops before index 0, so a leading dot doesn't count: track.wav gives
	 * wav, while .wav and track. give an empty string.
	 */
	private String getExtension(String fileName) {
		int lastDot = -1;
		for (int i = fileName.length() - 1; i > 0; i--) {
			if (fileName.charAt(i) == '.') {
				lastDot = i;
				break;
			}
		}
		String ext;
		if (lastDot != -1 && lastDot + 1 < fileName.length()) {
			ext = fileName.substring(lastDot + 1);
		} else {
			ext = "";
		}
		return ext;
	}

	/**
	 * Padding is 10 dp converted by screen density, e.g. 20 px at density 2.0.
	 */
	private TextView createTitleView(String title) {
		float density = context.getResources().getDisplayMetrics().density;
		TextView view = new TextView(context);
		view.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 28f);
		view.setGravity(Gravity.CENTER);
		view.setBackgroundColor(Color.rgb(0, 128, 128));
		view.setTextColor(Color.WHITE);
		int padding = (int) (10 * density);
		view.setPadding(padding, padding, padding, padding);
		view.setTypeface(typeface);
		view.setText(title);
		return view;
	}

	private Runnable toastRunnable(final String text) {
		return new Runnable() {
			@Override
			public void run() {
				Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
			}
		};
	}

	/**
	 * Treats a file that vanished since confirmation as a failure, then keeps the progress dialog
	 * up for 800 ms before dismissing it and refreshing the list.
	 */
	private class DeleteTask extends Thread {
		private String path;
		private ProgressDialog progressDialog;

		public DeleteTask(String path, ProgressDialog progressDialog) {
			this.path = path;
			this.progressDialog = progressDialog;
		}

		@Override
		public void run() {
			File f = new File(path);
			boolean result = f.exists();
			if (result) {
				result = f.delete();
			}
			if (!result) {
				handler.post(toastRunnable("Operation failed"));
			}
			try {
				Thread.sleep(800);
			} catch (InterruptedException ignore) {
			}
			progressDialog.dismiss();
			handler.post(refreshListRunnable());
		}
	}

	/**
	 * The chosen label decides which confirmation dialog opens next; touches outside don't close
	 * this one.
	 */
	public AlertDialog createOptionsDialog(final String path) {
		final CharSequence[] items = {"Delete", "Rename"};
		AlertDialog.Builder ad = new AlertDialog.Builder(context);
		ad.setItems(items, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (items[which].toString()) {
					case "Delete":
						dialog.dismiss();
						AlertDialog deleteDialog = createDeleteDialog(path);
						deleteDialog.show();
						break;
					case "Rename":
						dialog.dismiss();
						AlertDialog renameDialog = createRenameDialog(path);
						renameDialog.show();
						break;
					default:
						dialog.dismiss();
						break;
				}
			}
		});
		ad.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				dialog.dismiss();
			}
		});
		AlertDialog result = ad.create();
		TextView view = createTitleView("File Options");
		result.setCustomTitle(view);
		result.setCanceledOnTouchOutside(false);
		replaceDialog(result);
		return result;
	}

	/**
	 * Confirm closes this dialog first and then starts the deletion with its own progress dialog.
	 */
	public AlertDialog createDeleteDialog(final String path) {
		AlertDialog.Builder ad = new AlertDialog.Builder(context);
		int padding = (int) (10 * context.getResources().getDisplayMetrics().density);
		TextView view = new TextView(context);
		view.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20f);
		String name = getFileName(path);
		view.setText(name);
		view.setPadding(padding, padding * 2, padding, padding);
		view.setGravity(Gravity.CENTER);
		view.setTypeface(typeface);
		view.setTextColor(Color.rgb(80, 80, 80));
		ad.setView(view);
		ad.setPositiveButton("Confirm", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				deleteFile(path);
			}
		});
		ad.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		ad.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				dialog.dismiss();
			}
		});
		AlertDialog result = ad.create();
		TextView titleView = createTitleView("Delete File");
		result.setCustomTitle(titleView);
		result.setCanceledOnTouchOutside(false);
		replaceDialog(result);
		return result;
	}

	public AlertDialog createRenameDialog(final String path) {
		AlertDialog.Builder ad = new AlertDialog.Builder(context);
		int padding = (int) (10 * context.getResources().getDisplayMetrics().density);
		final EditText input = new EditText(context);
		input.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18f);
		input.setPadding(padding, padding, padding, padding);
		input.setGravity(Gravity.CENTER);
		final String name = getFileName(path);
		input.setText(name);
		String extension = getExtension(path);
		// Places the cursor just before the extension dot: 001.wav has length 7 and a 3-letter
		// extension, so the cursor goes to 3.
		input.setSelection(name.length() - extension.length() - 1);
		// Focus and the soft keyboard are requested in a post so they run once the field is
		// attached, after the dialog shows.
		input.post(new Runnable() {
			@Override
			public void run() {
				input.setFocusableInTouchMode(true);
				input.requestFocusFromTouch();
				InputMethodManager inputManager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
				inputManager.showSoftInput(input, 0);
			}
		});
		ad.setView(input);
		ad.setPositiveButton("Confirm", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// The name is read only when Confirm is pressed.
				String newName = input.getText().toString();
				renameFile(path, newName);
				dialog.dismiss();
			}
		});
		ad.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		ad.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				dialog.dismiss();
			}
		});
		AlertDialog result = ad.create();
		TextView titleView = createTitleView("Rename File");
		result.setCustomTitle(titleView);
		result.setCanceledOnTouchOutside(false);
		replaceDialog(result);
		return result;
	}

	/**
	 * May block the caller until a running deletion finishes.
	 */
	public void release() {
		if (currentDialog != null) currentDialog.dismiss();
		waitForThread(deleteTask);
	}
}
