/*
 * Downloads the files listed in MyApplication.urlPaths and MyApplication.filePaths, shows their
 * progress, and finishes with a result code for the caller. onCreate checks the active network and
 * may ask for confirmation on mobile data. startDownload then fills the shared downloadPairs array
 * with URL/path pairs and runs DownloadTask on it. The task writes each file to a ".tmp" sibling,
 * resuming with an HTTP Range request, and renames it only after a size check. It reports back
 * through the Handler, whose messages 1 to 4 show the progress dialog, dismiss it, update its bars
 * and finish the activity.
 */
package com.almelio.saxophonesongmaster;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import androidx.appcompat.app.AlertDialog;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

public class NetworkActivity extends FullscreenActivity {

	/**
	 * Smallest size in bytes that a finished file must exceed unless its URL ends in ".html";
	 * files of this size or less are deleted by the check in doInBackground.
	 */
	private static long minValidSize = 1024;

	/**
	 * Written by checkNetworkType; static, so the result of the last check is shared by every
	 * instance.
	 */
	private static boolean wifiConnected = false;
	private static boolean mobileConnected = false;

	/**
	 * Stays -1 when the intent has no extras; with extras but no "RequestCode" key, getInt gives
	 * 0.
	 */
	private int requestCode = -1;

	/**
	 * Set in onCreate before super, so dialogs and toasts built later from the handler and
	 * onCreateDialog have a context.
	 */
	static Context activityContext;
	private static NetworkActivity currentActivity;
	private static Dialog progressDialog = null;
	private DownloadTask downloadTask = null;
	/**
	 * Built without a Looper argument, so messages run on the thread that constructs the activity,
	 * the main thread, where dialogs may be touched.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {

			// Messages are dropped until onCreate has stored an activity to show or dismiss
			// dialogs on.
			if ( currentActivity == null )
				return;

			switch (msg.what) {
			case 1:
				downloadSucceeded = false;
				// Exceptions from showDialog are swallowed; the download still runs without a
				// visible dialog.
				try {
					currentActivity.showDialog(1);
				} catch (Exception ex) {
				}

				break;

			case 2:
				try {
					currentActivity.dismissDialog(1);
				} catch (Exception ex) {
				}
				break;

			case 3:
				DownloadProgress downloadProgress = (DownloadProgress) msg.obj;
				updateProgress(progressDialog, downloadProgress);
				break;

			case 4:
				// onPostExecute stores the task's result before posting message 4, so this branch
				// reads the final outcome.
				if (downloadSucceeded) {

					setResult(5904);
					finish();
				} else {

					Toast.makeText(activityContext, "다운로드 실패!", Toast.LENGTH_SHORT)
							.show();
					setResult(5905);
					finish();
				}
				break;
			}
		}
	};

	@Override
	public void onConfigurationChanged(Configuration newConfig) {

		super.onConfigurationChanged(newConfig);
	}

	/**
	 * One progress step: barIndex is the file's position (pair index / 2), totalLength the file
	 * count, progress the bytes so far, maxProgress the expected bytes or -1 when unknown.
	 */
	public static class DownloadProgress {
		public final int barIndex;
		public final int totalLength;
		public final int progress;
		public final int maxProgress;

		private DownloadProgress(int barIndex, int totalLength, int progress,
				int maxProgress) {
			this.barIndex = barIndex;
			this.totalLength = totalLength;
			this.progress = progress;
			this.maxProgress = maxProgress;
		}
	}

	private List<ProgressBar> progressBars = null;

	/**
	 * Fills every bar before the active one and sets the active one; the last bar stands for all
	 * files past the other bars and counts files instead of bytes.
	 */
	private void updateProgress(Dialog progressDialog,
			DownloadProgress downloadProgress) {
		int maxIndex = downloadProgress.barIndex;
		int totalLength = downloadProgress.totalLength;
		int currentProgress = downloadProgress.progress;
		int maxProgress = downloadProgress.maxProgress;
		int others = progressBars.size() - 1;

		// Example: 8 bars (others = 7), 20 files, barIndex 10: bar 7 is used and shows 10 - 7 + 1
		// = 4 of 20 - 7 = 13.
		if (downloadProgress.barIndex >= others) {
			maxIndex = others;
			currentProgress = downloadProgress.barIndex - others + 1;
			maxProgress = totalLength - others;
		}

		// Files are fetched in order, so every bar before the active one is drawn full at 100 of
		// 100.
		for (int i = 0; i < maxIndex; i++) {
			ProgressBar bar = progressBars.get(i);
			if (bar != null) {
				bar.setMax(100);
				bar.setIndeterminate(false);
				bar.setProgress(100);
			}
		}

		ProgressBar bar = progressBars.get(maxIndex);
		if (bar != null) {
			// An unknown length (-1) gives a spinning bar instead of a fraction.
			if (maxProgress <= 0) {
				bar.setIndeterminate(true);
			} else {
				bar.setMax(maxProgress);
				bar.setIndeterminate(false);
				bar.setProgress(currentProgress);
			}
		}
	}

	/**
	 * Collects the dialog's bars in layout order, skipping any the layout lacks, so the last one
	 * found becomes the overflow bar of updateProgress.
	 */
	private void setupProgressBars(Dialog progressDialog) {
		progressBars = new ArrayList<ProgressBar>();
		ProgressBar bar;

		bar = (ProgressBar) progressDialog.findViewById(R.id.progressBar1);
		if (bar != null)
			progressBars.add(bar);

		bar = (ProgressBar) progressDialog.findViewById(R.id.progressBar2);
		if (bar != null)
			progressBars.add(bar);

		bar = (ProgressBar) progressDialog.findViewById(R.id.progressBar3);
		if (bar != null)
			progressBars.add(bar);

		bar = (ProgressBar) progressDialog.findViewById(R.id.progressBar4);
		if (bar != null)
			progressBars.add(bar);

		bar = (ProgressBar) progressDialog.findViewById(R.id.progressBar5);
		if (bar != null)
			progressBars.add(bar);

		bar = (ProgressBar) progressDialog.findViewById(R.id.progressBar6);
		if (bar != null)
			progressBars.add(bar);

		bar = (ProgressBar) progressDialog.findViewById(R.id.progressBar7);
		if (bar != null)
			progressBars.add(bar);

		bar = (ProgressBar) progressDialog.findViewById(R.id.progressBarOthers);
		if (bar != null)
			progressBars.add(bar);

		// Hides bars with no file: with 3 files, bars 3 onward are GONE. fileCount is already set,
		// since startDownload finishes before message 1 is handled.
		int startIndex = 0;
		if (fileCount > progressBars.size())
			startIndex = progressBars.size();
		else
			startIndex = fileCount;

		for (int i = startIndex; i < progressBars.size(); i++)
			progressBars.get(i).setVisibility(View.GONE);
	}

	/**
	 * URL then local path for each file, ended by a null; 601 slots hold at most 300 pairs plus
	 * the terminator. The task reads this same array.
	 */
	private static String[] downloadPairs = new String[601];
	private static boolean downloadSucceeded = false;
	private static int fileCount = 0;

	private static class DownloadTask extends
			AsyncTask<String[], DownloadProgress, Boolean> {

		enum FileStatus {
			NEVER, COMPLETE, UNKOWN
		}

		private Handler handler;

		public DownloadTask(Handler handler) {
			this.handler = handler;
		}

		/**
		 * Any file at the final path counts as complete, whatever its size; in this class a file
		 * reaches that path only through a rename after a check.
		 */
		private FileStatus checkFileStatus(String urlPath, String filePath) {

			File file = new File(filePath);

			// check exist.
			if (!file.exists())
				return FileStatus.NEVER;

			return FileStatus.COMPLETE;
		}

		/**
		 * Waits 3 seconds, lets hostFinder pick a reachable host, and rebuilds the list. execute
		 * wraps downloadPairs itself as refPairs[0], so doInBackground reads the new URLs at the
		 * same index.
		 */
		private void delayAndPrepare() {
			try {
				Thread.sleep(3000);
			} catch (Exception ex) {
			}

			MyApplication.hostFinder.selectReachableHost();
			prepareDownloadList();
		}

		private void prepareDownloadList() {
			int index = 0;
			// Fills pairs until urlPaths hits a null, then writes the null terminator after the
			// last pair.
			for (int i = index = 0; MyApplication.urlPaths[index] != null; i += 2, index++) {
				downloadPairs[i] = MyApplication.hostFinder
						.buildUrl(MyApplication.urlPaths[index]);
				downloadPairs[i + 1] = MyApplication.filePaths[index];
			}
			fileCount = index;
			downloadPairs[index * 2] = null;
		}

		@Override
		protected Boolean doInBackground(String[]... refPairs) {

			int index = 0;
			boolean succeeded = true;
			String[] pairs = refPairs[0];
			InputStream inputStream = null;
			OutputStream outputStream = null;
			boolean redirected = true;

			boolean isCancelled = false;
			byte[] data = new byte[8192];
			// When true, the finally block retries without closing streams or checking the file.
			boolean errorReending = false;

			while (pairs[index] != null && !isCancelled) {
				long expected = -1;
				// set when the file already exists and is skipped
				boolean alreadyComplete = false;
				// set on socket errors and timeouts; the file is retried after a delay
				boolean networkError = false;
				// set when this file fails; the files after it are still downloaded
				boolean error = false;
				try {
					URL url = new URL(pairs[index]);

					if (checkFileStatus(pairs[index], pairs[index + 1]) == FileStatus.COMPLETE) {
						index = index + 2;
						alreadyComplete = true;
						continue;
					}

					// Partial data lives in path + ".tmp"; its length is the resume offset.
					File file = new File(pairs[index + 1] + ".tmp");
					long downloaded = 0;

					if (file.exists())
						downloaded = file.length();

					HttpURLConnection conn;

					conn = (HttpURLConnection) url.openConnection();

					// set timeout to 5 seconds
					conn.setConnectTimeout(5000);
					conn.setReadTimeout(5000);

					// No content encoding is asked for, so the reported length matches the bytes
					// written.
					conn.setRequestProperty("Accept-Encoding", "identity");

					// Example: a 4000-byte tmp file sends "bytes=4000-".
					if (downloaded > 0)
						conn.setRequestProperty("Range", "bytes="
								+ Long.toString(downloaded) + "-");

					conn.connect();

					// A server that ignores the range sends the whole file, which replaces the
					// temp file instead of following it.
					if (downloaded > 0 && conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
						file.delete();
						downloaded = 0;
					}

					// might be -1: server did not report the length
					int fileLength = conn.getContentLength();

					// get the expected length
					expected = fileLength;

					// On resume the reported length is only the rest: 4000 stored plus 6000 sent
					// makes expected 10000.
					if (downloaded > 0) {
						// check Invalid range case!
						if (fileLength < 0) {
							// With no length on resume, a request from the last stored byte tells
							// whether the tmp file is already whole: a one-byte answer means
							// nothing follows it.
							if (fileLength == -1) {
								HttpURLConnection testCon = (HttpURLConnection) url
										.openConnection();
								testCon.setConnectTimeout(5000);
								testCon.setReadTimeout(5000);

								testCon.setRequestProperty("Accept-Encoding",
										"identity");

								testCon.setRequestProperty("Range", "bytes="
										+ Long.toString(downloaded - 1) + "-");
								testCon.connect();

								int testLength = testCon.getContentLength();

								// check POSSIBLE COMPLETE: length is 1.
								if (testLength == 1) {
									// this file is COMPLETE! rename to it.
									File renameTo = new File(pairs[index + 1]);
									file.renameTo(renameTo);
									// index has already moved on, and errorReending makes finally
									// skip the close and check for this renamed file.
									index = index + 2;
									errorReending = true;
									continue;
								}
							}

							// DELETE FILE and TRY DOWNLOAD AGAIN!
							file.delete();
							// Any other negative length discards the tmp file; index is unchanged,
							// so the file is fetched again from zero.
							Log.e("SongMaster",
									"deleting tmp file, and trying download again!!");
							// retry this file
							errorReending = true;
							continue;
						} else
							expected = fileLength + downloaded;
					} else {
						// Turns any negative length into -1, the value the check in finally treats
						// as unknown.
						if (expected < 0)
							expected = -1;
						downloaded = 0;
					}

					// Streams left from an earlier file or attempt are closed before new ones
					// open.
					if (inputStream != null) {
						try {
							inputStream.close();
							inputStream = null;
						} catch (IOException e) {
						}
					}

					inputStream = new BufferedInputStream(
							conn.getInputStream(), data.length);

					if (outputStream != null) {
						try {
							outputStream.flush();
							outputStream.close();
							outputStream = null;
						} catch (IOException e) {
						}
					}

					// Append mode keeps the resumed bytes after the stored ones.
					outputStream = new FileOutputStream(pairs[index + 1]
							+ ".tmp", true);
					redirected = false;

					// A final URL that differs from the requested one, or a failed comparison,
					// marks the file as redirected, and the check in finally then deletes it.
					try {
						// redirect case!
						redirected = !url.equals(conn.getURL());
					} catch (Exception ex) {
						redirected = true;
					}

					int errorCount = 0;

					while (!isCancelled) {
						int count = 0;

						// TimeoutException can be thrown here
						try {
							count = inputStream.read(data);
							// a read after a timeout went on, so the file is finished as usual
							errorReending = false;
						} catch (SocketTimeoutException e) {
							// retry up to twice
							if (errorCount < 2) {
								errorCount++;
								errorReending = true;
								isCancelled = isCancelled();
								continue;
							} else
								throw e;
						}

						if (count == -1)
							break;

						downloaded += count;

						// Update dialog
						if (expected > 0) {

							// Progress counts all bytes of the file, resumed ones included; the
							// int casts follow the int fields of DownloadProgress.
							int progress = (int) (downloaded);
							int progMax = (int) expected;

							DownloadProgress[] values = new DownloadProgress[1];
							values[0] = createProgress(index / 2, fileCount,
									progress, progMax);
							publishProgress(values);

						} else {

							DownloadProgress[] values = new DownloadProgress[1];
							values[0] = createProgress(index / 2, fileCount,
									(int) downloaded, -1);
							publishProgress(values);
						}

						outputStream.write(data, 0, count);
						errorCount = 0;
						isCancelled = isCancelled();

						if (isCancelled)
							Log.e("SongMaster", "Canncelled!!");
					}
				} catch (SocketTimeoutException | SocketException e) {
					// SocketException also covers subclasses such as ConnectException, so failed
					// connections take this path too.
					networkError = true;
				} catch (Exception e) {
					error = true;
				} finally {
					if (alreadyComplete)
						continue;

					// The same file is tried again after delayAndPrepare; this repeats until the
					// file gets past the network error or the task is cancelled.
					if (networkError) {
						// wait, rebuild the download list and try this file again
						delayAndPrepare();
						isCancelled = isCancelled();

						if (isCancelled)
							Log.e("SongMaster", "Canncelled!!");
						errorReending = false;
						redirected = true;
						continue;
					}

					// Retries the current index, or goes on to the next file after the early
					// rename.
					if (errorReending) {
						errorReending = false;
						redirected = true;
						continue;
					}

					// close the streams if they have been opened
					try {
						if (outputStream != null) {
							outputStream.flush();
							outputStream.close();
						}
						if (inputStream != null)
							inputStream.close();
					} catch (Exception ex) {
						error = true;
					}

					// Example: unknown length with 900 bytes is deleted; expected 5000 with 5000
					// written is renamed; a 300-byte ".html" file matching its expected length is
					// renamed.
					if (!isCancelled && !error) {
						File file = new File(pairs[index + 1] + ".tmp");
						long downloaded = file.length();

						boolean isHtml = pairs[index].endsWith(".html");
						if (!redirected
								&& ((expected < 0 && downloaded > minValidSize)
										|| (expected > minValidSize && expected == downloaded) || (isHtml && expected == downloaded))) {
							if (file.exists()) {
								File renameTo = new File(pairs[index + 1]);
								file.renameTo(renameTo);
							}
						} else {
							file.delete();
							succeeded = false;
						}
					} else {
						// On cancel or error the tmp file is kept, so a later run resumes from it.
						succeeded = false;
					}
					// redirected starts true for the next file, so only a response that matches
					// its URL clears it.
					index = index + 2;
					redirected = true;
				}
			}
			return succeeded;
		}

		private DownloadProgress createProgress(int barIndex, int totalLength,
				int progress, int maxProgress) {
			return new DownloadProgress(barIndex, totalLength, progress,
					maxProgress);
		}

		@Override
		protected void onPostExecute(Boolean success) {
			// Runs on the main thread, and messages are handled in order: dismiss, then finish
			// with the result stored on the next line. AsyncTask skips this method after cancel,
			// so the cancel handlers finish the activity themselves.
			handler.sendEmptyMessage(2);
			downloadSucceeded = success;

			for (int index = 0; downloadPairs[index] != null; index += 2) {
				new File(downloadPairs[index + 1]).exists();
			}

			handler.sendEmptyMessage(4);
		}

		@Override
		protected void onProgressUpdate(DownloadProgress... values) {
			// Hands the one progress value to the handler as message 3, where updateProgress draws
			// it.
			handler.sendMessage(Message.obtain(handler, 3, values[0]));
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}
	}

	/**
	 * Message 1 is queued before the list is built. This method runs on the main thread, so the
	 * dialog is created after it returns, when fileCount is set.
	 */
	private void startDownload() {

		// send message for showing dialog
		handler.sendEmptyMessage(1);

		// start download
		int index = 0;
		for (int i = index = 0; MyApplication.urlPaths[index] != null; i += 2, index++) {
			downloadPairs[i] = MyApplication.hostFinder.buildUrl(MyApplication.urlPaths[index]);
			downloadPairs[i + 1] = MyApplication.filePaths[index];
		}
		fileCount = index;
		downloadPairs[index * 2] = null;

		downloadTask = new DownloadTask(handler);
		downloadTask.execute(downloadPairs);
	}

	/**
	 * No connected network sets both flags false; other network types also leave both false.
	 */
	private void checkNetworkType() {

		ConnectivityManager connMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();

		if (networkInfo != null && networkInfo.isConnected()) {

			wifiConnected = networkInfo.getType() == ConnectivityManager.TYPE_WIFI;
			mobileConnected = networkInfo.getType() == ConnectivityManager.TYPE_MOBILE;
		} else {
			wifiConnected = false;
			mobileConnected = false;
		}
	}

	/**
	 * Any result from a started activity ends this one, whatever the code.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		finish();
	}

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {

		activityContext = this;
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_network);
		currentActivity = this;

		Bundle extras = getIntent().getExtras();
		if (extras != null)
			requestCode = extras.getInt("RequestCode");

		// Request code 6539 is allowed through even before the application is initialized.
		if ((!MyApplication.isInitialized())
				&& requestCode != 6539) {
			MyApplication.showMemoryErrorAndFinish(this);
		} else {
			// Default result, so early finishes and back presses report 5906.
			setResult(5906);
			checkNetworkType();

			// check network type is usable now? check if it is WIFI, -> OK.
			if (wifiConnected || mobileConnected) {
				SharedPreferences prefs = getSharedPreferences(
						"MyNetworkPrefsFile", 0);

				boolean donotShowAgain = prefs.getInt(
						"DonotShowNetworkUsageWarning", 0) != 0;

				// Wi-Fi never shows the warning; it appears only on mobile data with the
				// preference at 0 and other request codes.
				if (wifiConnected)
					donotShowAgain = true;

				if (donotShowAgain
						|| requestCode == 6539
						|| requestCode == MainActivity.REQUEST_ALBUM_COVERS) {
					startDownload();
				} else {
					// ask network waring pop up.
					final Dialog dialog = new Dialog(activityContext,
							R.style.Dialog);
					dialog.setContentView(R.layout.network_warning);

					TextView text1 = (TextView) dialog
							.findViewById(R.id.textView1);
					MyApplication.applyFont(text1, MyApplication.TextSize.MEDIUM);

					TextView text2 = (TextView) dialog
							.findViewById(R.id.textView2);
					MyApplication.applyFont(text2, MyApplication.TextSize.MEDIUM);

					final ToggleButton dontShowCheck = (ToggleButton) dialog
							.findViewById(R.id.check_noti);
					// Each tap stores the toggle state: 1 hides the warning on later mobile
					// downloads.
					dontShowCheck.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							SharedPreferences prefs = getSharedPreferences(
									"MyNetworkPrefsFile", 0);
							SharedPreferences.Editor editor = prefs.edit();
							editor.putInt(
									"DonotShowNetworkUsageWarning",
									dontShowCheck.isChecked() ? 1 : 0);
							editor.commit();
						}
					});

					Button download = (Button) dialog
							.findViewById(R.id.download);
					MyApplication.applyFont(download, MyApplication.TextSize.MEDIUM);
					download.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							dialog.dismiss();
							startDownload();
						}
					});
					Button cancel = (Button) dialog.findViewById(R.id.cancel);
					MyApplication.applyFont(cancel, MyApplication.TextSize.MEDIUM);
					cancel.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							dialog.dismiss();

							setResult(5906);
							finish();
						}
					});
					dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

						@Override
						public void onCancel(DialogInterface arg0) {
							arg0.dismiss();
							setResult(5906);
							finish();
						}
					});

					dialog.show();
					dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT,
							ViewGroup.LayoutParams.MATCH_PARENT);
				}
			} else {

				// For these request codes a missing network ends the activity silently with result
				// 5906.
				if ( requestCode == 6539 || requestCode == MainActivity.REQUEST_ALBUM_COVERS || requestCode == 5541 )
				{
					finish();
					return;
				}

				AlertDialog.Builder helpBuilder = new AlertDialog.Builder(this);
				helpBuilder.setIcon(android.R.drawable.ic_dialog_alert);
				helpBuilder.setTitle(R.string.networknotusabletitle);
				helpBuilder.setMessage(R.string.networknotusable);

				helpBuilder.setPositiveButton(R.string.inapp_ok,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {

								setResult(5906);
								finish();
							}
						});
				helpBuilder.setOnCancelListener(new DialogInterface.OnCancelListener() {

					@Override
					public void onCancel(DialogInterface dialog) {
						setResult(5906);
						finish();
					}
				});

				// Remember, create doesn't show the dialog
				Dialog helpDialog = helpBuilder.create();
				// Touches outside are ignored; back still cancels and reaches the cancel listener.
				helpDialog.setCanceledOnTouchOutside(false);
				helpDialog.show();
			}
		}
	}

	/**
	 * Builds the progress dialog for id 1; progressDialog is static so updateProgress reaches the
	 * same dialog the handler shows.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {

		switch (id) {
		case 1:
			progressDialog = new Dialog(activityContext, R.style.Dialog);
			progressDialog.setContentView(R.layout.down_progress);
			progressDialog.setCanceledOnTouchOutside(false);

			TextView text = (TextView) progressDialog
					.findViewById(R.id.textView1);
			MyApplication.applyFont(text, MyApplication.TextSize.MEDIUM);
			setupProgressBars(progressDialog);
			Button btn_Cancel = (Button) progressDialog
					.findViewById(R.id.btn_cancel);
			MyApplication.applyFont(btn_Cancel, MyApplication.TextSize.MEDIUM);

			btn_Cancel.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View arg0) {
					// cancel(true) interrupts the task, which also stops at its next isCancelled
					// check. onPostExecute then never runs, so the result is set here.
					progressDialog.dismiss();

					if (downloadTask != null)
						downloadTask.cancel(true);

					if (progressDialog != null)
						progressDialog.cancel();

					downloadSucceeded = false;
					setResult(5906);
					finish();
				}
			});
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

				@Override
				public void onCancel(DialogInterface arg0) {

					if (downloadTask != null)
						downloadTask.cancel(true);

					if (progressDialog != null)
						progressDialog.cancel();

					downloadSucceeded = false;

					setResult(5906);
					finish();
				}
			});
			return progressDialog;
		}
		return null;
	}

	/**
	 * The download is not tied to onStart or onStop; only the dialog's cancel handlers stop it.
	 */
	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}
}
