/*
 * Shows one song's menu screen: a left list of media entries (preview, lecture, rehearsal, score,
 * album cover) and a right list of purchase and practice entries. loadSongData builds both lists
 * from the catalogue record, and the two adapters render them with colours and dimming that depend
 * on hasAccess. Taps go to open* methods. When a file is missing, these fill the shared
 * MyApplication.urlPaths/filePaths download list, start NetworkActivity with a request code, and
 * onActivityResult resumes the action. The song XML must be parsed by ensureSongLoaded before its
 * content fields are read, and pendingAction remembers which action to replay once that XML
 * arrives. Purchases arrive through billingListener, and applyPurchase then rebuilds the lists.
 */
package com.almelio.saxophonesongmaster;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.util.StateSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;

import com.android.billingclient.api.BillingClient.BillingResponseCode;
import com.android.billingclient.api.Purchase;
import com.almelio.saxophonesongmaster.billing.BillingDataSource;
import com.jaedongchicken.ytplayer.YoutubePlayerView;
import com.jaedongchicken.ytplayer.model.PlayerParams;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.xmlpull.v1.XmlPullParserException;

public class SongActivity extends FullscreenActivity {
	/**
	 * Row kinds. PREVIEW_GHOSTS, LECTURE, REHEARSAL, NOTE and ALBUMCOVER go in the left list;
	 * BUY_GHOSTS, BUY_GHOSTS_HOWTO and PRACTICE go in the right. The tapped kind is also copied to
	 * MyApplication.contentsType before any screen is started.
	 */
	enum ItemType {
		PREVIEW_GHOSTS, LECTURE, BUY_GHOSTS, BUY_GHOSTS_HOWTO, REHEARSAL, NOTE, PRACTICE, ALBUMCOVER, CONTENTS_NONE
	}

	/**
	 * Catalogue entry chosen by MyApplication.lastSongIndex in loadSongData. Its purchasedFlag,
	 * comp and event fields are strings compared with "true".
	 */
	SongCatalog.SongInfo songRecord;
	SongCatalog.CoverInfo coverInfo;
	/**
	 * Static so the static helpers findEntryIndex and startPractice can read it. loadSongData
	 * replaces it each time, so it always belongs to the song opened most recently.
	 */
	static List<SongCatalog.SongEntry> practiceEntries;
	/**
	 * One of the three conditions in hasAccess. It is set from purchasedFlag at load time and
	 * flipped once by applyPurchase.
	 */
	boolean unlocked = false;
	int selectedIndex = -1;
	boolean playerStarted;
	String videoId;

	private SongItemLists itemLists;
	private LeftListAdapter leftAdapter;
	private RightListAdapter rightAdapter;
	private ListView leftList;
	private ListView rightList;
	private Context appContext;
	private SongDbAdapter purchaseStore;
	/**
	 * Last value returned by updateTrashVisibility. onRestart uses it to skip the directory scan
	 * while the icon is already shown.
	 */
	private boolean trashVisible;
	/**
	 * Set when the delete confirmation opens, so the next onRestart rescans even though the icon
	 * was visible.
	 */
	private boolean awaitingTrashRefresh;

	/**
	 * onWifi and onMobile are overwritten by every isNetworkAvailable call. onWifi being true
	 * skips the mobile-data warning dialogs.
	 */
	boolean networkChecked;
	boolean onWifi;
	boolean onMobile;
	/**
	 * Set in onCreate when the song id matches one of two product ids. It makes the album cover
	 * row a full shortSide tall instead of half.
	 */
	boolean fingeringProduct;

	boolean unusedFlag;

	/**
	 * Non-null only while video mode is open. onBackPressed tests it to close the video instead of
	 * finishing the activity.
	 */
	private YoutubePlayerView youtubePlayer = null;

	/**
	 * Extracts every entry under directory, creating folders as needed and overwriting existing
	 * files. Each entry's canonical path must stay inside the canonical target, so an entry named
	 * "../x" throws before anything is written for it. Both the archive stream and each output
	 * stream are closed in finally blocks, even when an entry fails.
	 */
	public static void unzip(File zipfile, File directory) throws IOException {
		ZipInputStream zfile = new ZipInputStream(new BufferedInputStream(new FileInputStream(zipfile)));
		try {
			ZipEntry ze = null;
			byte[] buffer = new byte[8192];
			// Resolved once so that every entry is compared against the same canonical form, with
			// symlinks and ".." already removed.
			String basePath = directory.getCanonicalPath();
			while ((ze = zfile.getNextEntry()) != null) {
				File file = new File(directory, ze.getName());
				String filePath = file.getCanonicalPath();
				// The separator is appended so that a sibling folder sharing the prefix is
				// refused. For base /d/song, the path /d/song2/a starts with "/d/song" but not
				// with "/d/song/".
				if (!filePath.equals(basePath) && !filePath.startsWith(basePath + File.separator)) {
					throw new IOException("Entry outside target directory: " + ze.getName());
				}
				// A file entry needs its parent folder to exist; a directory entry needs itself.
				// Archives do not have to list folders before the files inside them.
				File dir = ze.isDirectory() ? file : file.getParentFile();
				if (!dir.isDirectory() && !dir.mkdirs()) {
					throw new FileNotFoundException("Failed to ensure directory: " + dir.getAbsolutePath());
				}
				if (ze.isDirectory())
					continue;

				FileOutputStream fout = new FileOutputStream(file);
				try {
					int bytes;
					// ZipInputStream.read returns -1 at the end of the current entry, not the
					// whole archive, so this loop copies exactly one entry.
					while ((bytes = zfile.read(buffer)) != -1) {
						fout.write(buffer, 0, bytes);
					}
				} finally {
					fout.close();
				}
			}
		} finally {
			zfile.close();
		}
	}

	/**
	 * Unpacks downloadBase/name into downloadBase itself and reports success as a boolean; any
	 * exception becomes false. The archive is deleted in finally whatever the outcome, so a failed
	 * package has to be downloaded again. Request 5539 calls this with "madi.zip".
	 */
	public static boolean unzipPackage(String name) {

		File zipFile = null;

		try {
			zipFile = new File(MyApplication.downloadBase + "/" + name);
			unzip(zipFile, new File(MyApplication.downloadBase));

			return true;
		} catch (Exception e) {
			return false;
		} finally {
			zipFile.delete();
		}
	}

	private void showMembershipEnded() {
		// The dialog is sized with setLayout(-1, -1), which is MATCH_PARENT in both directions. It
		// is applied after show() so that the window has been created. OK leads straight on to the
		// membership join dialog.
		final Dialog dialog = new Dialog(this, R.style.Dialog);
		dialog.setContentView(R.layout.membership_alert_ended);
		TextView textView = (TextView) dialog.findViewById(R.id.textView3);
		MyApplication.applyFont(textView, MyApplication.TextSize.MEDIUM);
		Button button1 = (Button) dialog.findViewById(R.id.btn_ok);
		MyApplication.applyFont(button1, MyApplication.TextSize.MEDIUM);
		button1.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				showMembershipJoin();
				dialog.dismiss();
			}
		});
		dialog.show();
		dialog.getWindow().setLayout(-1, -1);
	}

	/*
	 * Unlocks the song and records the purchase.
	 */
	private void applyPurchase(boolean success, String itemname, Purchase purchase) {
		// Converts the billing Purchase into a Purchase2 using its first product id, the type
		// "inapp" and the purchase time. A null purchase, which is the already-owned path, leaves
		// purchase2 null. A false success does nothing at all.
		Purchase2 purchase2 = null;

		if (purchase != null) {
			long time = purchase.getPurchaseTime();
			String iden = (String)purchase.getProducts().get(0);
			String sign = purchase.getPurchaseToken();
			purchase2 = new Purchase2(iden, "inapp", time);
		}

		if (success) {
			// The guard makes repeated callbacks for the same song rebuild the lists only once.
			// Rebuilding drops the preview and buy rows and marks the record purchased in memory.
			if (unlocked == false) {
				unlocked = true;

				refreshLeftList();
				refreshRightList();

				leftAdapter.notifyDataSetChanged();
				rightAdapter.notifyDataSetChanged();
				songRecord.purchasedFlag = "true";
			}
			// Without a Purchase object, the store is queried by item name. An id of zero or less
			// means it has no record yet, so a purchases update is requested instead of saving
			// here.
			if (purchase == null) {
				long id = purchaseStore.findPurchaseId(itemname);
				if (id <= 0)
					MyApplication.setPurchasesUpdateNeeded(this);
			} else {
				if (purchase2 != null)
					purchaseStore.savePurchase(purchase2);
			}

		}
	}

	/**
	 * Holds the two row lists that loadSongData fills in display order: the first for the left
	 * adapter, the second for the right. The adapters receive LinkedList copies, so a removal here
	 * only shows once refreshLeftList or refreshRightList builds new adapters.
	 */
	private class SongItemLists {

		private ArrayList<SongItem> firstItems;

		private ArrayList<SongItem> secondItems;

		public SongItemLists() {
			firstItems = new ArrayList<SongItem>();
			secondItems = new ArrayList<SongItem>();
		}

		/**
		 * Left rows always get the app_white resource as text colour, written as "#" plus its ARGB
		 * hex, and position index -1.
		 */
		public void addPreviewItem(String title, String subtitle, String startColor, String endColor, ItemType type) {
			SongItem item;
			item = new SongItem(title, subtitle, startColor, endColor, "#"
					+ Integer.toHexString(getResources().getColor(R.color.app_white)), -1, type);
			firstItems.add(item);
		}

		public void addPracticeItem(String title, String subtitle, String startColor, String endColor, String textColor, int index, ItemType type) {
			SongItem item;
			item = new SongItem(title, subtitle, startColor, endColor, textColor, index, type);
			secondItems.add(item);
		}

		public void removeFromFirst(ItemType type) {
			for (int i = 0; i < firstItems.size(); i++)
				if (firstItems.get(i).getType() == type)
					firstItems.remove(i);
		}

		public void removeFromSecond(ItemType type) {
			for (int i = 0; i < secondItems.size(); i++)
				if (secondItems.get(i).getType() == type)
					secondItems.remove(i);
		}

		public ArrayList<SongItem> getFirstItems() {
			return firstItems;
		}

		public ArrayList<SongItem> getSecondItems() {
			return secondItems;
		}
	}

	/*****
	 * Deletes every file in the folder except the cover image and the song metadata.
	 ****/
	private void clearDirectory(String folderName) {
		// Deletes only the top-level names in the folder and keeps the cover file and the dIcon
		// metadata file. File.delete removes only empty directories, so subfolders that still hold
		// files stay. It is called for both base folders by deleteTempFiles.
		File dir = new File(folderName);
		if (dir.isDirectory()) {
			String filesname[] = dir.list();
			for (int i = 0; i < filesname.length; i++) {
				if (!filesname[i].equals(coverInfo.url) && !filesname[i].equals(songRecord.dIcon)) {
					File fileManager = new File(dir, filesname[i]);
					fileManager.delete();
				}

			}

		}
	}

	/**
	 * Recurses through every subfolder but only ever deletes plain files, never folders. Cover and
	 * metadata files are skipped. Any other file last modified before lastdate is removed: with
	 * lastdate 2000 ms, a file stamped 1000 ms goes and one stamped 3000 ms stays.
	 */
	private void deleteOlderThan(String folderName, long lastdate) {
		File dir = new File(folderName);
		if (dir.isDirectory()) {
			String listf[] = dir.list();
			for (int i = 0; i < listf.length; i++) {
				deleteOlderThan(dir + "/" + listf[i], lastdate);
			}
		} else {
			if (coverInfo.url != null && folderName.endsWith(coverInfo.url)) ; // Cover files are kept
			else if (folderName.endsWith(songRecord.dIcon)) ; // metadata kept
			else {
				// new Date(t).getTime() returns t unchanged, so this is the file's modification
				// time in milliseconds.
				long date = new Date(dir.lastModified()).getTime();
				if (lastdate > date)
					dir.delete();
			}
		}
	}

	/**
	 * Returns the position of the first practice entry whose inclusive [startSeconds, endSeconds]
	 * range holds second, or -1. Entries with endSeconds 0 never match. With ranges 0–10 and
	 * 11–20, second 10 gives 0 and second 15 gives 1.
	 */
	static int findEntryIndex(int second) {
		int i=0;
		for (SongCatalog.SongEntry item : practiceEntries) {
			if (second >= item.startSeconds && second <= item.endSeconds && item.endSeconds != 0)
				return i;
			i++;
		}
		return -1;
	}

	private void openDeleteConfirm() {
		// Both base folders are stored in MyApplication so that deleteTempFiles can clear them
		// when request 3789 returns result 1112.
		MyApplication.deleteDir = MyApplication.downloadBase;
		MyApplication.deleteExternalDir = MyApplication.externalBase;
		Intent intent = new Intent(this, MsgBoxActivity.class);
		startActivityForResult(intent, 3789);
		awaitingTrashRefresh = true;
	}

	/**
	 * Needs the song XML first. If it is absent, the XML is downloaded with pendingAction 2, and
	 * request 5545 calls this method again. Score, MR, AR and the optional H score get fixed
	 * trackPaths slots 0–3, and every missing file is queued in the next free download slot. A
	 * missing ad image is queued as well. Anything queued goes through NetworkActivity (5540)
	 * before PracticeFullActivityV2; otherwise that screen starts directly.
	 */
	private void openRehearsal(Activity act, SongCatalog.Song song) {
		if (needsDownload(song)) {
			startNetworkDownload(act, song);
			pendingAction = 2;
			return;
		}
		if (!ensureSongLoaded(song))
			return;
		final String scoreUrl = song.rehearsal.urlScore;
		AudioSource site = MyApplication.locateFile(scoreUrl);
		int index = 0;
		// index counts queued downloads, and the download slots pack together while the trackPaths
		// slots stay fixed. With the score present and MR and AR missing, MR goes to download slot
		// 0, AR to slot 1, and index ends at 2.
		if (site == AudioSource.NOT_FOUND) {
			MyApplication.registerPath(index, scoreUrl);
			index++;
		}
		setLocalPath(0, site, scoreUrl);
		final String mrUrl = song.rehearsal.urlMr;
		site = MyApplication.locateFile(mrUrl);
		if (site == AudioSource.NOT_FOUND) {
			MyApplication.registerPath(index, mrUrl);
			index++;
		}
		setLocalPath(1, site, mrUrl);
		final String arUrl = song.rehearsal.urlAr;
		site = MyApplication.locateFile(arUrl);
		if (site == AudioSource.NOT_FOUND) {
			MyApplication.registerPath(index, arUrl);
			index++;
		}
		setLocalPath(2, site, arUrl);

		final String scoreUrlH = song.rehearsal.urlScoreH;
		if (scoreUrlH != null && !scoreUrlH.isEmpty()) {
			site = MyApplication.locateFile(scoreUrlH);
			if (site == AudioSource.NOT_FOUND) {
				MyApplication.registerPath(index, scoreUrlH);
				index++;
			}
			setLocalPath(3, site, scoreUrlH);
		} else
			setEmptyLocalPath(3, "");
		// The ad image lives in an internal folder named after the ad's urlBase. It is queued only
		// when the file is absent, and any failure deriving that folder skips the ad without
		// stopping the rehearsal.
		if (song.rehearsal != null) {
			if (song.rehearsal.ad != null) {
				String fileName, filePath = null;
				String url = song.rehearsal.ad.urlBase;
				fileName = song.rehearsal.ad.image;
				String extName = null;
				boolean errflag = false;
				try {
					extName = MyApplication.getFileNameFromPath(url);
					filePath = MyApplication.getOrCreateInternalDir(extName);
				} catch (Exception e) {
					errflag = true;
				}
				if (!errflag) {
					File file = new File(filePath + "/" + fileName);
					if (!file.exists()) {
						MyApplication.urlPaths[index] = url + fileName;
						MyApplication.filePaths[index] = filePath + "/" + fileName;
						index++;
					}
				}
			}
		}
		// Nulls the slot after the last queued download, the same end marker the single-file
		// callers write at slot 1.
		MyApplication.urlPaths[index] = null;
		MyApplication.filePaths[index] = null;
		// Rehearsal settings are published through MyApplication statics before either launch
		// branch, so they are in place whether a download runs first or not.
		MyApplication.autoScroll = song.rehearsal.autoScroll;
		MyApplication.autoScrollH = song.rehearsal.autoScrollH;
		MyApplication.autoHighlights = song.rehearsal.autoHighlights;
		MyApplication.autoHighlightsH = song.rehearsal.autoHighlightsH;
		MyApplication.hScrollMadiWidth = song.rehearsal.hScrollMadiWidth;
		MyApplication.rehearsalAd = song.rehearsal.ad;
		MyApplication.gridData = song.metronome;

		if (index > 0) {
			Intent intent = new Intent(act, NetworkActivity.class);
			act.startActivityForResult(intent, 5540);
		} else {
			Intent intent = new Intent(act, PracticeFullActivityV2.class);
			MyApplication.rehearsalConfig = null;
			act.startActivity(intent);
		}
	}

	/*****
	 * Plays the lecture video, downloading it first when it is missing.
	 ****/
	private void openLecture() {
		// Lecture videos are kept under externalBase, unlike scores, which use downloadBase. A
		// missing file is queued alone as download slot 0 for request 5537, which then plays
		// filePaths[0]. Asset and local files play at once from assetBase or externalBase.
		if (needsDownload(songRecord.song)) {
			startNetworkDownload(this, songRecord.song);
			pendingAction = 1;
			return;
		}
		if (!ensureSongLoaded(songRecord.song))
			return;
		final String lectureUrl = songRecord.song.lecture.url;
		AudioSource site = MyApplication.locateFile(lectureUrl);
		if (site == AudioSource.NOT_FOUND) {
			MyApplication.urlPaths[0] = MyApplication.urlBase + lectureUrl;
			MyApplication.filePaths[0] = MyApplication.externalBase + "/" + lectureUrl;
			MyApplication.urlPaths[1] = null;
			MyApplication.filePaths[1] = null;

			Intent intent = new Intent(this, NetworkActivity.class);
			startActivityForResult(intent, 5537);

		} else if (site == AudioSource.ASSET) {
			MyApplication.videoPath = MyApplication.assetBase + "/" + lectureUrl;
			Intent intent = new Intent(this, PlayVideo.class);
			startActivity(intent);

		} else {
			MyApplication.videoPath = MyApplication.externalBase + "/" + lectureUrl;
			Intent intent = new Intent(this, PlayVideo.class);
			startActivity(intent);
		}
	}

	/*****
	 * Handles a tap on the left menu.
	 *****/
	private boolean onLeftItemClick(ListView leftList, View parent, int position, long id) {
		// Looks the row up through the adapter so that the current list, after any rebuild,
		// decides the type. The preview needs no access. Lecture, rehearsal and score need
		// hasAccess and otherwise open the purchase info box (3787, result ignored). The cover is
		// downloaded (5541) when albumCoverPath is null. Always reports the tap as handled.
		ListAdapter listAdapter = leftList.getAdapter();
		SongItem songItem = (SongItem) listAdapter.getItem(position);
		ItemType type = songItem.getType();
		MyApplication.contentsType = type;
		if (type == ItemType.PREVIEW_GHOSTS) {
			String videoId = songRecord.song.preview.url;
			confirmVideoDownload(videoId);
		} else if (type == ItemType.LECTURE) {
			boolean allowed = hasAccess();
			if (allowed)
				openLecture();
			else
				openPurchaseInfo();

		} else if (type == ItemType.REHEARSAL) {
			boolean allowed = hasAccess();
			if (!allowed)
				openPurchaseInfo();
			else
				openRehearsal(this, songRecord.song);

		} else if (type == ItemType.NOTE) {
			boolean allowed = hasAccess();
			if (!allowed)
				openPurchaseInfo();
			else
				openScore();

		} else if (type == ItemType.ALBUMCOVER) {
			if (MyApplication.albumCoverPath == null) {
				Intent intent = new Intent(this, NetworkActivity.class);
				MyApplication.urlPaths[0] = MyApplication.urlBase + coverInfo.url;
				MyApplication.filePaths[0] = MyApplication.downloadBase + "/" + coverInfo.url;
				MyApplication.urlPaths[1] = null;
				MyApplication.filePaths[1] = null;

				startActivityForResult(intent, 5541);
			} else
				openAlbumCover();
		}
		return true;
	}

	/**
	 * Same flow as openLecture, but with pendingAction 3, files under downloadBase, request 5538
	 * and ScoreViewActivity.
	 */
	private void openScore() {
		if (needsDownload(songRecord.song)) {
			startNetworkDownload(this, songRecord.song);
			pendingAction = 3;
			return;
		}
		if (!ensureSongLoaded(songRecord.song))
			return;
		final String noteUrl = songRecord.song.note.url;
		AudioSource site = MyApplication.locateFile(noteUrl);
		if (site == AudioSource.NOT_FOUND) {
			MyApplication.urlPaths[0] = MyApplication.urlBase + noteUrl;
			MyApplication.filePaths[0] = MyApplication.downloadBase + "/" + noteUrl;
			MyApplication.urlPaths[1] = null;
			MyApplication.filePaths[1] = null;

			Intent intent = new Intent(this, NetworkActivity.class);
			startActivityForResult(intent, 5538);

		} else if (site == AudioSource.ASSET) {
			MyApplication.scorePath = MyApplication.assetBase + "/" + noteUrl;
			Intent intent = new Intent(this, ScoreViewActivity.class);
			startActivity(intent);
		} else {
			MyApplication.scorePath = MyApplication.downloadBase + "/" + noteUrl;
			Intent intent = new Intent(this, ScoreViewActivity.class);
			startActivity(intent);
		}
	}

	/*****
	 * Warns about mobile data use before playing the preview.
	 ****/
	private void confirmVideoDownload(final String videoId) {
		// With no Wi-Fi or mobile connection, only an alert is shown. On Wi-Fi, or after the user
		// has turned the warning off, the preview plays immediately. Otherwise a dialog offers
		// play or cancel.
		boolean networkflag = isNetworkAvailable();
		if (!networkflag) {
			AlertDialog.Builder builder = new AlertDialog.Builder(SongActivity.this);
			builder.setIcon(android.R.drawable.ic_dialog_alert);
			builder.setTitle(R.string.networknotusabletitle);
			builder.setMessage(R.string.networknotusable);
			builder.setPositiveButton(R.string.inapp_ok, new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
				}
			});
			AlertDialog alert = builder.create();
			alert.setCanceledOnTouchOutside(false);
			alert.show();
		} else {
			SharedPreferences buyurlPrefs;
			int buyurlPrefsFlag = 0;
			buyurlPrefs = getSharedPreferences("MyNetworkPrefsFile", MODE_PRIVATE);
			buyurlPrefsFlag = buyurlPrefs.getInt("DonotShowNetworkUsageWarning", 0);
			// onWifi is current because isNetworkAvailable has just refreshed it.
			boolean onWifiFlag = onWifi;
			if (onWifiFlag) {
				buyurlPrefsFlag = 1;
			}
			if (buyurlPrefsFlag == 0) {
				final Dialog dialog = new Dialog(appContext, R.style.Dialog);
				dialog.setContentView(R.layout.network_warning);
				TextView textView = (TextView) dialog.findViewById(R.id.textView1);
				MyApplication.applyFont(textView, MyApplication.TextSize.MEDIUM);
				TextView textView2 = (TextView) dialog.findViewById(R.id.textView2);
				MyApplication.applyFont(textView2, MyApplication.TextSize.MEDIUM);
				final ToggleButton checkNoti = (ToggleButton) dialog.findViewById(R.id.check_noti);
				checkNoti.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// The opt-out is written on every toggle tap with commit, which is
						// synchronous, so it is saved even if the dialog is cancelled afterwards.
						SharedPreferences.Editor editor = getSharedPreferences("MyNetworkPrefsFile", MODE_PRIVATE).edit();
						editor.putInt("DonotShowNetworkUsageWarning", checkNoti.isChecked() ? 1 : 0);
						editor.commit();
					}
				});
				Button button1 = (Button) dialog.findViewById(R.id.download);
				MyApplication.applyFont(button1, MyApplication.TextSize.MEDIUM);
				button1.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						dialog.dismiss();
						playPreview(videoId);

					}
				});
				Button button2 = (Button) dialog.findViewById(R.id.cancel);
				MyApplication.applyFont(button2, MyApplication.TextSize.MEDIUM);
				button2.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						dialog.dismiss();
					}
				});
				dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

					@Override
					public void onCancel(DialogInterface dialog) {
						dialog.dismiss();
					}
				});
				dialog.show();
				dialog.getWindow().setLayout(-1, -1);
			} else {
				playPreview(videoId);

			}
		}
	}

	// Asks before streaming the preview video in the YouTube player.
	private void confirmPlayVideo() {
		// Runs the same network and opt-out checks as confirmVideoDownload but uses the
		// buy_info_dialog layout, which has no opt-out toggle. Confirming calls loadVideo, which
		// loads videoId into the player that enterVideoMode has already created.
		boolean networkflag = isNetworkAvailable();
		if (!networkflag) {
			AlertDialog.Builder builder = new AlertDialog.Builder(SongActivity.this);
			builder.setIcon(android.R.drawable.ic_dialog_alert);
			builder.setTitle(R.string.networknotusabletitle);
			builder.setMessage(R.string.networknotusable);
			builder.setPositiveButton(R.string.inapp_ok, new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
				}
			});
			AlertDialog alert = builder.create();
			alert.setCanceledOnTouchOutside(false);
			alert.show();
		} else {
			SharedPreferences buyurlPrefs;
			int buyurlPrefsFlag = 0;
			buyurlPrefs = getSharedPreferences("MyNetworkPrefsFile", MODE_PRIVATE);
			buyurlPrefsFlag = buyurlPrefs.getInt("DonotShowNetworkUsageWarning", 0);
			boolean onWifiFlag = onWifi;
			if (onWifiFlag) {
				buyurlPrefsFlag = 1;
			}
			if (buyurlPrefsFlag == 0) {
				final Dialog dialog = new Dialog(SongActivity.this, R.style.Dialog);
				dialog.setContentView(R.layout.buy_info_dialog);
				TextView textView = (TextView) dialog.findViewById(R.id.textView1);
				MyApplication.applyFont(textView, MyApplication.TextSize.MEDIUM);
				TextView textView2 = (TextView) dialog.findViewById(R.id.textView2);
				MyApplication.applyFont(textView2, MyApplication.TextSize.MEDIUM);
				Button button1 = (Button) dialog.findViewById(R.id.download);
				MyApplication.applyFont(button1, MyApplication.TextSize.MEDIUM);
				button1.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						dialog.dismiss();
						loadVideo();

					}
				});
				Button button2 = (Button) dialog.findViewById(R.id.cancel);
				MyApplication.applyFont(button2, MyApplication.TextSize.MEDIUM);
				button2.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						dialog.dismiss();
					}
				});
				dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

					@Override
					public void onCancel(DialogInterface dialog) {
						dialog.dismiss();
					}
				});
				dialog.show();
				dialog.getWindow().setLayout(-1, -1);
			} else {
				loadVideo();

			}
		}
	}

	// MP4 previews open in the video player, anything else is treated as a YouTube id.
	private void playPreview(String videoId) {
		// Any id containing "mp4" is treated as a file under urlBase: it is resolved through
		// hostFinder.buildUrl and played by PlayVideo (5542, result ignored). Any other value is
		// kept in videoId for the embedded player.
		if (videoId.contains("mp4")) {
			MyApplication.videoPath = MyApplication.hostFinder.buildUrl(MyApplication.urlBase + videoId);
			Intent intent = new Intent(this, PlayVideo.class);
			startActivityForResult(intent, 5542);
		} else {
			this.videoId = videoId;
			try {
				// The player is created and shown full screen first; the confirmation then loads
				// the video into it. Exceptions from player setup are ignored, and the song screen
				// stays as it was.
				enterVideoMode();
				confirmPlayVideo();
			} catch (Exception e) {
			}
		}
	}

	/**
	 * True only when the folder holds something besides the cover and metadata files; .db files
	 * are not counted. A single cover file, or exactly cover plus dIcon, gives false. Cover plus
	 * an audio file gives true, and any three files give true. A null or non-directory path gives
	 * false.
	 */
	private boolean hasDownloadedContent(String folderName) {
		if (folderName == null) return false;
		File dir = new File(folderName);
		if (dir.isDirectory()) {
			String filesname[];
			filesname = dir.list(new FilenameFilter() {

				public boolean accept(File dir, String name) {
					return !name.endsWith(".db");
				}
			});
			if (filesname.length <= 0) return false;
			if (filesname.length == 1) { // When there is one file in the download folder.
				if (filesname[0].equals(coverInfo.url)) return false; // Cover art is one
				if (filesname[0].equals(songRecord.dIcon)) return false; // Metadata is one
				return true;
			} else if (filesname.length > 2) return true; // At least one content
			else { // When there is two file in the download folder.
				if(filesname[0].equals(coverInfo.url)) {
					if (filesname[1].equals(songRecord.dIcon)) return false; // One cover and one metadata
				} else if (filesname[0].equals(songRecord.dIcon)) {
					if (filesname[1].equals(coverInfo.url)) return false; // One metadata and one cover
				}
				return true;
			}
		}
		return false;

	}

	/**
	 * Must run before any path building, because it sets urlBase, assetBase, downloadBase and
	 * externalBase in MyApplication. Any exception, such as a bad index or a folder that cannot be
	 * created, returns false, and onCreate then shows the memory error and finishes.
	 */
	private boolean loadSongData() {
		try {
			songRecord = MyApplication.songList.get(MyApplication.lastSongIndex);
			unlocked = songRecord.purchasedFlag.equals("true");
			MyApplication.urlBase = songRecord.urlBase;
			MyApplication.assetBase = MyApplication.getFileNameFromPath(MyApplication.urlBase);
			MyApplication.downloadBase = MyApplication.getOrCreateInternalDir(MyApplication.assetBase);
			MyApplication.externalBase = MyApplication.getOrCreateExternalDir(MyApplication.assetBase);
		} catch (Exception e) {
			return false;
		}
		// The parse result is not checked, so the menu is built from whatever fields the song
		// already holds when no cached XML exists yet.
		ensureSongLoaded(songRecord.song);
		SongCatalog.PreviewInfo previewInfo = songRecord.song.preview;
		SongCatalog.LectureInfo lessonInfo = songRecord.song.lecture;
		SongCatalog.BuyInfo buyInfo = songRecord.song.buy;
		SongCatalog.RehearsalInfo rehearsalInfo = songRecord.song.rehearsal;
		SongCatalog.NoteInfo noteInfo = songRecord.song.note;
		coverInfo = songRecord.song.cover;
		practiceEntries = songRecord.song.practices;
		// albumCoverPath stays set only when the cover file is already on disk, and the ALBUMCOVER
		// row is added only in that case.
		if (coverInfo.url != null && !coverInfo.url.isEmpty()) {
			MyApplication.albumCoverPath = MyApplication.downloadBase + "/" + coverInfo.url;
			File temp = new File(MyApplication.albumCoverPath);
			if (!temp.exists())
				MyApplication.albumCoverPath = null;
		} else
			MyApplication.albumCoverPath = null;

		itemLists = new SongItemLists();

		// The preview entry is only offered while the song is locked
		if (!hasAccess() && previewInfo != null) {
			if (previewInfo.title != null)
				itemLists.addPreviewItem("", previewInfo.title, null, null, ItemType.PREVIEW_GHOSTS);
		}
		if (lessonInfo != null)
			if (lessonInfo.title != null)
				itemLists.addPreviewItem("", lessonInfo.title, null, null, ItemType.LECTURE);
		if (rehearsalInfo != null) {
			if (rehearsalInfo.title != null) {
				itemLists.addPreviewItem("", rehearsalInfo.title, rehearsalInfo.color, rehearsalInfo.color2, ItemType.REHEARSAL);
			}
		}
		if (noteInfo != null) {
			if (noteInfo.title != null)
				itemLists.addPreviewItem("", noteInfo.title, null, null, ItemType.NOTE);
		}
		if (MyApplication.albumCoverPath != null) {
			itemLists.addPreviewItem("", "", "#FFFFFFFF", "#FF808080", ItemType.ALBUMCOVER);
		}
		// Buy rows are added only while access is lacking. In trial event state 1, the title and
		// prompt are swapped for the start-trial texts, the same condition onRightItemClick uses
		// to call confirmTrial.
		if (!hasAccess() && buyInfo != null) {
			if (buyInfo.title != null) {
				String buyprompt1 = getString(R.string.noteOnPurchase);
				String title1 = buyInfo.title;
				if (songRecord.event.equals("true") && NotificationFilter.isActiveAndNotExpired(this) &&
					NotificationFilter.getEventState(this) == 1) {
					title1 = getString(R.string.trialevent_starttrial);
					buyprompt1 = getString(R.string.trialevent_about);
				}
				itemLists.addPracticeItem(title1, "", buyInfo.color, buyInfo.color2, "#"
						+ Integer.toHexString(getResources().getColor(R.color.app_white)), -1, ItemType.BUY_GHOSTS);
				itemLists.addPracticeItem(buyprompt1, "", buyInfo.color, buyInfo.color2,
						"#" + Integer.toHexString(getResources().getColor(R.color.app_white)), -1, ItemType.BUY_GHOSTS_HOWTO);
			}
		}
		// Each practice row keeps its position in practiceEntries, in the same order, so a row's
		// position among the practice rows equals the entry index that openPracticeEntry looks up.
		int i = 0;
		for (SongCatalog.SongEntry item : practiceEntries) {
			itemLists.addPracticeItem(item.title, item.subtitle, item.color, item.color2, item.fgColor, i, ItemType.PRACTICE);
			i++;
		}

		LinkedList<SongItem> items = new LinkedList<SongItem>(itemLists.getFirstItems());
		leftAdapter = new LeftListAdapter(this, items);

		LinkedList<SongItem> items2 = new LinkedList<SongItem>(itemLists.getSecondItems());
		rightAdapter = new RightListAdapter(this, items2);

		return true;
	}

	// A flysheet in the catalogue is shown before the song is bought
	private boolean hasFlysheet() {
		// Linear search of the catalogue's flysheet ids for this song's id.
		for (SongCatalog.StringPair flysheet : MyApplication.flysheets) {
			if (songRecord.songId.equals(flysheet.id))
				return true;
		}
		return false;
	}

	private boolean hasAccess() {
		// Evaluated for every row in both adapters' getView, so notifyDataSetChanged is enough to
		// redraw the dimming after any of the three conditions changes.
		return unlocked ||
			songRecord.comp.equals("true") ||
			isTrialForThisSong();
	}

	private boolean isTrialForThisSong() {
		// Event state 2 grants access only when the stored trial song id matches this song. State
		// 1 is the state in which the buy row offers confirmTrial instead.
		return songRecord.event.equals("true") && NotificationFilter.isActiveAndNotExpired(this) &&
			NotificationFilter.getEventState(this) == 2 &&
			NotificationFilter.getSongId(this).equals(songRecord.songId);
	}

	// Starts the practice entry at the given position
	static void startPractice(Activity act, int position) {
		// Static variant of openPracticeEntry without the song XML check. It reads the static
		// practiceEntries, so loadSongData must have run.
		SongCatalog.SongEntry item = practiceEntries.get(position);
		String label = item.title + " " + item.subtitle;
		MyApplication.practiceTitle = label.replace('\n', ' ');
		MyApplication.selectedIndex = position;
		MyApplication.contentsType = ItemType.PRACTICE;

		startPracticeEntry(act, item);
	}

	static void startPracticeEntry(Activity act, SongCatalog.SongEntry item) {
		// Five files get fixed trackPaths slots 0–4, and missing ones are counted in idx. When any
		// file is missing, the queued list is replaced by the single "madi.zip" package. For
		// example, guide and MR missing give idx 2, and slot 0 is then overwritten by madi.zip
		// while slot 1 is nulled. Request 5539 unzips the package before PracticeActivity2 starts.
		final String noteUrl = item.noteUrl;
		AudioSource site = MyApplication.locateFile(noteUrl);
		int idx = 0;
		if (site == AudioSource.NOT_FOUND) {
			MyApplication.registerPath(idx, noteUrl);
			idx++;
		}
		setLocalPath(0, site, noteUrl);
		final String metronomeUrl = item.metronomeUrl;
		site = MyApplication.locateFile(metronomeUrl);
		if (site == AudioSource.NOT_FOUND) {
			MyApplication.registerPath(idx, metronomeUrl);
			idx++;
		}
		setLocalPath(1, site, metronomeUrl);
		final String guideUrl = item.guideUrl;
		site = MyApplication.locateFile(guideUrl);
		if (site == AudioSource.NOT_FOUND) {
			MyApplication.registerPath(idx, guideUrl);
			idx++;
		}
		setLocalPath(2, site, guideUrl);
		final String mrUrl = item.mrUrl;
		site = MyApplication.locateFile(mrUrl);
		if (site == AudioSource.NOT_FOUND) {
			MyApplication.registerPath(idx, mrUrl);
			idx++;
		}
		setLocalPath(3, site, mrUrl);
		final String introUrl = item.introUrl;
		site = MyApplication.locateFile(introUrl);
		if (site == AudioSource.NOT_FOUND) {
			MyApplication.registerPath(idx, introUrl);
			idx++;
		}
		setLocalPath(4, site, introUrl);

		MyApplication.urlPaths[idx] = null;
		MyApplication.filePaths[idx] = null;
		if (idx > 0) {
			MyApplication.registerPath(0, "madi.zip");
			// Slot 1 is nulled again because only the package entry remains, whatever idx was.
			MyApplication.urlPaths[1] = null;
			MyApplication.filePaths[1] = null;
			Intent intent = new Intent(act, NetworkActivity.class);
			act.startActivityForResult(intent, 5539);
		} else {
			Intent intent = new Intent(act, PracticeActivity2.class);
			MyApplication.madiConfig = null;
			act.startActivity(intent);
		}
	}

	/**
	 * Parses downloadBase/xml once and caches the outcome in song.loaded. A null song gives false.
	 * Every parse or I/O exception is ignored, and loaded stays false, so the next call tries
	 * again. On success the parsed contents are merged into the catalogue object, and the stream
	 * is always closed.
	 */
	private boolean ensureSongLoaded(SongCatalog.Song song) {
		if (song == null)
			return false;
		if (song.loaded)
			return true;
		String path = MyApplication.downloadBase + "/" + song.xml;
		SongCatalog parser = new SongCatalog("");
		FileInputStream fdesc = null;
		SongCatalog.Song contents = null;
		try {
			fdesc = new FileInputStream(path);
			contents = parser.parseSongContentsStream(fdesc);
		} catch (IOException ioexc) {
		} catch (XmlPullParserException xexc) {
		} catch (Exception exc) {
		} finally {
			if (fdesc != null)
				try {
					fdesc.close();
				} catch (Exception e) {
				}
		}
		if (contents != null) {
			song.mergeFrom(contents);
			song.loaded = true;
		}
		return song.loaded;
	}

	private boolean needsDownload(SongCatalog.Song song) {
		// The song must be non-null. Once the XML is loaded or locateFile finds it anywhere, no
		// download is needed.
		if (song.loaded)
			return false;
		return MyApplication.locateFile(song.xml) == AudioSource.NOT_FOUND;
	}

	private boolean isNetworkAvailable() {
		// As a side effect, it refreshes onWifi and onMobile. Only Wi-Fi and mobile networks
		// count, so any other connected network type returns false.
		onWifi = false;
		onMobile = false;
		ConnectivityManager connectivity = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetwork = connectivity.getActiveNetworkInfo();
		if (activeNetwork != null && activeNetwork.isConnected()) {
			onWifi = activeNetwork.getType() == ConnectivityManager.TYPE_WIFI;
			onMobile = activeNetwork.getType() == ConnectivityManager.TYPE_MOBILE;
		} else {
			onWifi = false;
			onMobile = false;
		}
		return onWifi || onMobile;
	}

	/**
	 * The first call builds the player, which initialises with videoId itself. Later calls reuse
	 * it and start videoId at 0 seconds, and only that path sets playerStarted.
	 */
	void loadVideo() {
		if (youtubePlayer == null)
			createYoutubePlayer();
		else {
			youtubePlayer.loadVideo(videoId, 0.0f);
			playerStarted = true;
		}
	}

	void releasePlayer() {
		// Nulling the field makes the next loadVideo build a fresh player, and makes onBackPressed
		// finish the activity again.
		if(youtubePlayer != null) {
			youtubePlayer.destroy();
			youtubePlayer = null;
		}
	}

	/**
	 * Action to replay after the song XML download (5545): 1 lecture, 2 rehearsal, 3 score, and 30
	 * plus the entry position for practice. Position 4 is stored as 34 and replayed as
	 * openPracticeEntry(4).
	 */
	int pendingAction;
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		// Result 5904 is the value every download request waits for before continuing. Any other
		// result leaves the screen unchanged.
		switch (requestCode) {
			case 5536:
				if (resultCode == 7112)
					onBuyClicked();
				break;
			case 3789:

				if (resultCode == 1112) {
					deleteTempFiles();
					showDeleteDone();
					updateTrashVisibility();
					// After the files are deleted, loaded is cleared so the next open checks for
					// the XML again and downloads it if it is gone.
					songRecord.song.loaded = false;
				}
				break;
			case 3787:
				break;
			case 5537:
				if (resultCode == 5904) {
					updateTrashVisibility();
					// filePaths[0] still holds the target path written before NetworkActivity
					// started.
					MyApplication.videoPath = MyApplication.filePaths[0];
					Intent lecture = new Intent(this, PlayVideo.class);

					startActivity(lecture);
				}
				break;

			case 5538:
				if (resultCode == 5904) {
					updateTrashVisibility();
					MyApplication.scorePath = MyApplication.filePaths[0];
					Intent lecture = new Intent(this, ScoreViewActivity.class);

					startActivity(lecture);
				}
				break;
			case 5535:
			case 5544:
				break;
			case 5539:
				if (resultCode == 5904) {
					// A failed unzip shows an error toast and leaves the screen without opening
					// practice.
					if (!unzipPackage("madi.zip")) {

						Toast.makeText(this,
								(String) getResources().getText(
										R.string.errorincontents), Toast.LENGTH_LONG)
								.show();

						break;
					}
					updateTrashVisibility();
					Intent practice = new Intent(this, PracticeActivity2.class);
					MyApplication.madiConfig = null;
					startActivity(practice);
				}
				break;
			case 5540:
				if (resultCode == 5904) {
					updateTrashVisibility();
					Intent full = new Intent(this, PracticeFullActivityV2.class);
					MyApplication.rehearsalConfig = null;
					startActivity(full);
				}
				break;
			case 5541:
				if (resultCode == 5904) {
					// The cover path is recomputed from disk, so a finished download that did not
					// produce the file leaves it null.
					MyApplication.albumCoverPath = MyApplication.downloadBase + "/" + coverInfo.url;
					File temp = new File(MyApplication.albumCoverPath);
					if (!temp.exists())
						MyApplication.albumCoverPath = null;
					else
						openAlbumCover();
					leftAdapter.notifyDataSetChanged();
				}
				break;
			case 5542:
				break;
			case 5543:
				rightAdapter.notifyDataSetChanged();
				// Returns from the membership screen. The right list is redrawn, and a
				// confirmation is shown when a membership is now active.
				boolean mbrflg = Purchase2.isActive(MyApplication.newestItem);
				if (mbrflg) {
					String prompt = (String) getResources().getText(R.string.membership_purchased_buy_as_member);
					ConfirmDialogs.showConfirmDialog(appContext, prompt);
				}
				break;

			case 5545:
				// If the XML is still not found, the download failed or was cancelled, and nothing
				// is replayed. Otherwise the stored action runs again, and its needsDownload check
				// now passes.
				if (MyApplication.locateFile(songRecord.song.xml) == AudioSource.NOT_FOUND)
					break;
				switch (pendingAction) {
					case 1:
						openLecture();
						break;
					case 2:
						openRehearsal(this, songRecord.song);
						break;
					case 3:
						openScore();
						break;
					default:
						// Values below 30 other than 1–3, such as 0, replay nothing.
						if (pendingAction >= 30)
							openPracticeEntry(this, pendingAction - 30);
						break;
				}
				break;

			default:
				super.onActivityResult(requestCode, resultCode, intent);
				break;
		}
	}

	void onPurchaseSuccess(String message) {
	}

	void onPurchaseError(String message) {
	}

	/******
	 * Receives purchase results from the billing source.
	 ******/
	BillingDataSource.PurchasesUpdatedCallback billingListener = new BillingDataSource.PurchasesUpdatedCallback() {

		@Override
		public void onPurchasesUpdated(int e, List<Purchase> purchases, String productKey) {
			showWait(false);

			switch (e) {
				case BillingResponseCode.OK:
					onPurchaseSuccess(SongActivity.this.getString(R.string.inapp_purchased));
					if (purchases != null) {
						for (Purchase purchase : purchases) {
							String product = (String)purchase.getProducts().get(0);
							if (product != null && product.equals(productKey)) {
								if (MyApplication.getBillingSource().isPurchased(productKey)) {
									applyPurchase(true, productKey, purchase);
									purchaseStore.findOrAddMyList(songRecord.songId, "-1");
								}
							}
						}
					}
					break;
				case BillingResponseCode.USER_CANCELED:
					onPurchaseError(SongActivity.this.getString(R.string.inapp_buycancelled)
							+ e);
					break;
				case BillingResponseCode.ITEM_ALREADY_OWNED:
					onPurchaseError(SongActivity.this.getString(R.string.inapp_alreadypurchased)
							+ e);
					String message = (String) getResources().getText(
							R.string.inapp_alreadypurchased);
					Toast.makeText(appContext, message, Toast.LENGTH_SHORT).show();
					// An already owned item unlocks without a Purchase object, so applyPurchase
					// consults the stored purchase ids instead.
					applyPurchase(true, productKey, null);
					break;
				case BillingResponseCode.DEVELOPER_ERROR:
					onPurchaseError(SongActivity.this.getString(R.string.inapp_certerror)
							+ e);
					break;
				default:
					onPurchaseError(SongActivity.this
							.getString(R.string.inapp_error) + e);
					break;
			}
		}
	};

	// Create a membership alert screen
	private void showMembershipJoin() {
		// Offers two ways forward: join the membership (MembershipActivity, 5543) or buy this song
		// at the regular price.
		final Dialog dialog = new Dialog(this, R.style.Dialog);
		dialog.setContentView(R.layout.membership_join);
		TextView textView1 = (TextView) dialog.findViewById(R.id.textView4);
		MyApplication.applyFont(textView1, MyApplication.TextSize.MEDIUM);
		TextView textView2 = (TextView) dialog.findViewById(R.id.textView6);
		MyApplication.applyFont(textView2, MyApplication.TextSize.SMALL);
		TextView textView3 = (TextView) dialog.findViewById(R.id.textView7);
		MyApplication.applyFont(textView3, MyApplication.TextSize.SMALL);

		Button button1 = (Button) dialog.findViewById(R.id.btn_join_mbr);
		MyApplication.applyFont(button1, MyApplication.TextSize.MEDIUM);
		button1.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				openMembership();
				dialog.dismiss();
			}
		});
		Button button2 = (Button) dialog.findViewById(R.id.btn_buy_nonmbr);
		MyApplication.applyFont(button2, MyApplication.TextSize.MEDIUM);
		button2.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				buyNonMember();
				dialog.dismiss();
			}
		});
		dialog.show();
		dialog.getWindow().setLayout(-1, -1);
	}

	// Purchasable only while the song is neither free nor unlocked
	boolean canBuy() {
		// Free songs (comp "true") and unlocked songs cannot be bought.
		boolean okFlg = !songRecord.comp.equals("true") && !unlocked;
		if (!okFlg) {
			return false;
		}
		return true;
	}

	// Starts the in-app purchase flow for the given product
	private void launchPurchase(String entry) {
		// The wait overlay stays visible when the purchase flow starts, until billingListener
		// hides it. A false return or an IllegalStateException falls through to the setup error
		// toast; the exception also reports a purchase error first. Any other throwable shows the
		// toast, hides the overlay and is rethrown.
		try {
			try {
				showWait(true);
				if (MyApplication.getBillingSource().startPurchaseFlow(this, entry,
					new String[]{null})) {
					return;
				}
			} catch (IllegalStateException e) {
				onPurchaseError(getString(R.string.inapp_purchaseerror) + e.getMessage());
				showWait(false);
			}
		} catch (Throwable t) {
			Toast.makeText(this,
					(String) getResources().getText(R.string.inapp_setup_error_msg),
					Toast.LENGTH_LONG).show();
			showWait(false);
			throw t;
		}
		Toast.makeText(this,
				(String) getResources().getText(R.string.inapp_setup_error_msg),
				Toast.LENGTH_LONG).show();
		showWait(false);
	}

	// Buys the song at the regular price
	private void buyNonMember() {
		launchPurchase(songRecord.songId);
	}

	// Buys the song with the member product id
	private void buyMember() {
		launchPurchase(songRecord.songId + "_m");
	}

	/**
	 * Writes through setMembershipAlertNeeded, and hasDownloadPermission reads the same value
	 * back.
	 */
	private void setNetworkAllowed(boolean flag) {
		MyApplication.setMembershipAlertNeeded(this, flag);
	}

	// Shows or hides the waiting overlay
	void showWait(boolean flg) {
		findViewById(R.id.screen_wait).setVisibility(flg ? View.VISIBLE : View.GONE);
	}

	private void showDeleteDone() {
		Toast toast = Toast.makeText(this,
				(String) getResources().getText(R.string.deletedone),
				Toast.LENGTH_LONG);
		toast.show();
	}

	private boolean hasDownloadPermission() {
		return MyApplication.isMembershipAlertNeeded(this);
	}

	private void openMembership() {
		Intent mbrIntent = new Intent(SongActivity.this, MembershipActivity.class);
		startActivityForResult(mbrIntent, 5543);
	}

	private void openPurchaseInfo() {
		Intent intent = new Intent(SongActivity.this, MsgBoxActivity.class);
		startActivityForResult(intent, 3787);
	}

	private void deleteTempFiles() {
		// The folders are the ones openDeleteConfirm stored, normally downloadBase and
		// externalBase.
		clearDirectory(MyApplication.deleteDir);
		clearDirectory(MyApplication.deleteExternalDir);
	}

	// Drops the purchase entries from the right menu
	private void refreshRightList() {
		// Builds a new adapter instead of notifying the old one, because the adapter holds its own
		// copy of the list. applyPurchase's later notifyDataSetChanged therefore acts on this new
		// adapter.
		itemLists.removeFromSecond(ItemType.BUY_GHOSTS);
		itemLists.removeFromSecond(ItemType.BUY_GHOSTS_HOWTO);
		LinkedList<SongItem> items = new LinkedList<SongItem>(itemLists.getSecondItems());
		rightAdapter = new RightListAdapter(this, items);
		rightList.setAdapter(rightAdapter);
	}

	// Drops the preview entry from the left menu
	private void refreshLeftList() {
		// Needs leftList, which onCreate assigns, so it must not run before onCreate.
		itemLists.removeFromFirst(ItemType.PREVIEW_GHOSTS);
		LinkedList<SongItem> items = new LinkedList<SongItem>(itemLists.getFirstItems());
		leftAdapter = new LeftListAdapter(this, items);
		leftList.setAdapter(leftAdapter);
	}

	private void cleanOldFiles() {
		// Removes cached files older than the record's lastModified text. The text is parsed with
		// the pattern "yyyy-MM-dd hh:mm Z". A missing or unparseable value skips the deletion
		// silently, but the trash icon is refreshed either way.
		try {
			String lastUpdate = songRecord.lastModified;
			SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd hh:mm Z");
			long lastdate = format.parse(lastUpdate).getTime();
			deleteOlderThan(MyApplication.downloadBase, lastdate);
			deleteOlderThan(MyApplication.externalBase, lastdate);
		} catch (Exception e) {
		}
		trashVisible = updateTrashVisibility();
	}

	static void setLocalPath(int index, AudioSource site, String fileName) {
		// Every source other than ASSET, including NOT_FOUND, maps to downloadBase, where the
		// pending download will put the file. For example, "a.mp3" found as an asset maps to
		// assetBase/a.mp3.
		if (site != AudioSource.ASSET) {
			MyApplication.trackPaths[index] = MyApplication.downloadBase + "/" + fileName;
		} else
			MyApplication.trackPaths[index] = MyApplication.assetBase + "/" + fileName;
	}

	static void setEmptyLocalPath(int index, String fileName) {
		MyApplication.trackPaths[index] = fileName;
	}

	// Shows the album cover
	private void openAlbumCover() {
		Intent intent = new Intent(this, AlbumCoverActivity.class);
		startActivity(intent);
	}

	/**
	 * Returns at once for free or unlocked songs. After the network and billing-ready checks, an
	 * active membership buys the member product and first sets the stored flag to true. An expired
	 * membership with the flag still set clears it and shows the ended dialog. Otherwise the join
	 * dialog is shown.
	 */
	public void onBuyClicked() {
		if (!canBuy()) {
			return;
		}
		boolean networkflag = isNetworkAvailable();
		if (!networkflag) {
			AlertDialog.Builder builder = new AlertDialog.Builder(SongActivity.this);
			builder.setIcon(android.R.drawable.ic_dialog_alert);
			builder.setTitle(R.string.networknotusabletitle);
			builder.setMessage(R.string.networknotusable);
			builder.setPositiveButton(R.string.inapp_ok, new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
				}
			});
			AlertDialog alert = builder.create();
			alert.setCanceledOnTouchOutside(false);
			alert.show();
		} else {
			Boolean setupFlag = BillingDataSource.isBillingReady();
			if (!setupFlag) {
				String message = (String) getResources().getText(
						R.string.networknotgood);

				Toast.makeText(appContext, message, Toast.LENGTH_SHORT).show();
				return;
			}
			boolean activeflg = Purchase2.isActive(MyApplication.newestItem);

			if (activeflg) {
				boolean allowdownload = hasDownloadPermission();
				if (allowdownload == false) {
					setNetworkAllowed(true);
				}
				buyMember();
			} else {
				boolean expiredflg = Purchase2.isExpired(MyApplication.newestItem);
				if (expiredflg && hasDownloadPermission()) {
					setNetworkAllowed(false);
					showMembershipEnded();
				} else {
					showMembershipJoin();

				}
			}
		}
	}

	/**
	 * State of the title tap counter. lastTapTime 0 means no run has started yet.
	 */
	private int tapCount = 0;
	private long lastTapTime = 0;


	/*****
	 * Builds both menus, the custom action bar and the billing listener.
	 *****/
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Order matters. The initialisation check comes first. purchaseStore and appContext are
		// set before loadSongData, and the adapters it creates are attached before their click
		// listeners. cleanOldFiles runs last because it needs songRecord and both base folders.
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_song);
		selectedIndex = MyApplication.maxTabs;

		if (!MyApplication.isInitialized()) {
			MyApplication.showMemoryErrorAndFinish(this);
			return;
		}

		purchaseStore = MyApplication.getDataManager();
		appContext = this;

		if (!loadSongData()) {
			MyApplication.showMemoryErrorAndFinish(this);
			return;
		}

		// Compared with exact product id strings, so any other id leaves the flag false.
		fingeringProduct = songRecord.songId.equals("product.id.fingering_t") ||
			songRecord.songId.equals("product.id.fingering");

		leftList = (ListView) findViewById(R.id.listViewSongLeft);
		leftList.setAdapter(leftAdapter);
		final ListView list = leftList;
		leftList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				onLeftItemClick(list, view, position, id);
			}
		});

		rightList = (ListView) findViewById(R.id.listViewSongRight);
		rightList.setAdapter(rightAdapter);
		final ListView rightView = rightList;
		rightList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				onRightItemClick(rightView, view, position, id);
			}
		});

		ActionBar actionBar = getSupportActionBar();

		actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
		actionBar.setCustomView(R.layout.actionbar_icon);
		actionBar.setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.actionbar2)));
		TextView iconABTView = (TextView) findViewById(R.id.textViewABTIcon);
		iconABTView.setOnTouchListener(new TapCounterListener());
		TextView textView = (TextView) findViewById(R.id.textViewABTIcon);
		if (textView != null) {
			textView.setText(songRecord.title);
			MyApplication.applyRegularFont(textView);
		}
		ImageButton iconTrashView = (ImageButton) findViewById(R.id.imageButtonTrash);
		iconTrashView.setOnClickListener(new TrashClickListener());
		// Stored so that onRestart can skip the directory scan while the icon is already shown.
		trashVisible = updateTrashVisibility();

		ImageButton iconArrowView = (ImageButton) findViewById(R.id.imageButtonArrow);
		iconArrowView.setOnClickListener(new BackClickListener());
		// Listener arguments other than the callback are passed as null.
		MyApplication.getBillingSource().addListener(null, billingListener, null);
		cleanOldFiles();
	}

	/**
	 * Buy row: trial state 1 asks to start the trial; a flysheet opens AdvertNotiActivity (5536),
	 * whose result 7112 leads to onBuyClicked; otherwise buying starts directly. The how-to row
	 * points AboutActivity at the trial page or the payment help page.
	 */
	private boolean onRightItemClick(ListView listView, View view, int position, long id) {
		ListAdapter listAdapter = listView.getAdapter();
		SongItem songItem = (SongItem) listAdapter.getItem(position);
		boolean trialFlg = songRecord.event.equals("true")
			&& NotificationFilter.isActiveAndNotExpired(appContext)
			&& NotificationFilter.getEventState(this) == 1;

		if (songItem.getType() == ItemType.BUY_GHOSTS) {
			if (trialFlg)
				confirmTrial();
			else if (hasFlysheet())
				startActivityForResult(new Intent(this, AdvertNotiActivity.class), 5536);
			else
				onBuyClicked();

		} else if (songItem.getType() == ItemType.BUY_GHOSTS_HOWTO) {
			if (trialFlg)
				MyApplication.aboutUrl = "http://www.app-vendor.example/trial";
			else
				MyApplication.aboutUrl = "http://www.app-vendor.example/faq-payment";
			startActivity(new Intent(this, AboutActivity.class));

		} else {
			boolean allowed = hasAccess();
			if (!allowed)
				openPurchaseInfo();
			else {
				MyApplication.contentsType = songItem.getType();
				// ArrayAdapter.getItemId returns the row position. Buy rows exist only while
				// access is lacking, and then this branch opens purchase info instead, so with
				// access the row id equals the practiceEntries index.
				if(MyApplication.contentsType == ItemType.PRACTICE)
					openPracticeEntry(this, (int)id);
			}
		}
		return true;
	}

	private class LeftListAdapter extends ArrayAdapter<SongItem> {

		private LayoutInflater inflater;

		public LeftListAdapter(Context context, List<SongItem> objects) {
			super(context, R.layout.list_item_practice_left, objects);
			inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		/**
		 * Picks the top, bottom or middle frame. A one-row list gets the top frame because
		 * position 0 is checked first.
		 */
		private int frameForPosition(int pos) {
			int numItems = this.getCount();
			if (pos == 0) return R.drawable.song_menu_button_frame_lt;
			if (pos >= numItems - 1) return R.drawable.song_menu_button_frame_lb;
			return R.drawable.song_menu_button_frame_lc;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View rowView = convertView;
			float shortSide = MyApplication.shortSide;
			if (rowView == null) {
				rowView = inflater.inflate(R.layout.list_item_practice_left, parent, false);
			}

			ImageView menu_frame_left = null;
			menu_frame_left = (ImageView)rowView.findViewById(R.id.menu_frame_left);
			menu_frame_left.setImageResource(frameForPosition(position));

			boolean allowed = hasAccess();
			SongItem item = getItem(position);
			ItemType type = item.getType();
			int textColor = 0;

			int[] colors = null;
			int[] altColors = null;

			if (MyApplication.colorSets.menuColors != null) {
				// Palette index is position modulo (count − 1). With access it shifts by one,
				// keeping index 0 for a locked first row. With count 5, position 5 gives 1, then 2
				// when allowed. Locked position 0 gives 0, and locked position 2 stays 2.
				int idx = position % (MyApplication.colorSets.menuColors.count - 1);
				if (allowed)
					idx += 1;
				else if (position == 0)
					idx = 0;
				int startColor = ColorParser.parseColorAt(MyApplication.colorSets.menuColors.normalColors[idx], 0);
				int endColor = ColorParser.parseColorAt(MyApplication.colorSets.menuColors.pressedColors[idx], 0);

				textColor = ColorParser.parseColorAt(MyApplication.colorSets.menuColors.fgColors[idx], 0);
				colors = new int[] { startColor, startColor };
				altColors = new int[] { endColor, endColor };

			}
			// 0x00000002 is compared as the "not set" value: an item colour equal to it leaves the
			// palette colour in place.
			if (item.getTextColor() != 0x00000002)
				textColor = item.getTextColor();
			if (item.getStartColor() != 0x00000002 && item.getEndColor() != 0x00000002)
				colors = new int[] { item.getStartColor(), item.getEndColor() };
			if (item.getAltStartColor() != 0x00000002 && item.getAltEndColor() != 0x00000002)
				altColors = new int[] { item.getAltStartColor(), item.getAltEndColor() };

			// Row height is set in pixels on every bind, because recycled rows keep old
			// parameters. With shortSide 800, a lecture row is 600, a fingering cover row 800 and
			// any other row 400.
			if (type == ItemType.LECTURE) rowView.getLayoutParams().height = (int)(0.75f * shortSide);
			else if (fingeringProduct && type == ItemType.ALBUMCOVER) rowView.getLayoutParams().height = (int)(1.0f * shortSide);
			else rowView.getLayoutParams().height = (int)(0.5f * shortSide);

			// The cover row only shows the image and returns, skipping background, logo, dimming
			// and text.
			if (type == ItemType.ALBUMCOVER) {
				ImageView image = (ImageView)rowView.findViewById(R.id.imageView);
				String URI = MyApplication.albumCoverPath;
				if (URI != null)
					image.setImageURI(Uri.parse(URI));

				image.setVisibility(View.VISIBLE);
				return rowView;
			} else {
				ImageView cryView = (ImageView)rowView.findViewById(R.id.imageView);
				cryView.setVisibility(View.INVISIBLE);
			}
			GradientDrawable gd = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, colors);
			GradientDrawable gd2 = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, altColors);
			StateListDrawable sd = new StateListDrawable();
			// StateListDrawable uses the first matching state. The not-pressed gradient must
			// therefore come before the wildcard, which then only catches pressed rows.
			sd.addState(new int[] { -android.R.attr.state_pressed }, gd);
			sd.addState(StateSet.WILD_CARD, gd2);

			rowView.setBackgroundDrawable(sd);
			int logo_id = 0;
			if (type == ItemType.PREVIEW_GHOSTS) logo_id = R.drawable.audio;
			else if (type == ItemType.LECTURE) logo_id = R.drawable.teacher;
			else if (type == ItemType.REHEARSAL) logo_id = R.drawable.noteback;
			else if (type == ItemType.NOTE) logo_id = R.drawable.score;

			ImageView practice_logo = (ImageView)rowView.findViewById(R.id.practice_logo_item);
			if (logo_id != 0) {
				practice_logo.setVisibility(View.VISIBLE);
				practice_logo.setImageResource(logo_id);
				practice_logo.getLayoutParams().height = (int)(shortSide / 8.0f);
				practice_logo.getLayoutParams().width = practice_logo.getLayoutParams().height;
			} else
				practice_logo.setVisibility(View.INVISIBLE);

			TextView textView = (TextView) rowView.findViewById(R.id.label_title_sub);

			// Rows the user cannot open yet are dimmed; the preview row never is.
			if (allowed || type == ItemType.PREVIEW_GHOSTS)
				rowView.findViewById(R.id.dimLayer).setVisibility(View.INVISIBLE);
			else {
				rowView.findViewById(R.id.dimLayer).setVisibility(View.VISIBLE);
			}
			textView.setText(item.getSubtitle());
			textView.setTextColor(textColor);
			MyApplication.applyRegularFont(textView);
			textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, shortSide / 12.0f);
			return rowView;
		}
	}

	private class RightListAdapter extends ArrayAdapter<SongItem> {

		private LayoutInflater inflater;

		public RightListAdapter(Context context, List<SongItem> objects) {
			super(context, R.layout.list_item_practice_right, objects);
			inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		private int frameForPosition(int pos) {
			int numItems = this.getCount();
			if (pos == 0) return R.drawable.song_menu_button_frame_rt;
			if (pos >= numItems - 1) return R.drawable.song_menu_button_frame_rb;
			return R.drawable.song_menu_button_frame_rc;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View rowView = convertView;
			float shortSide = MyApplication.shortSide;
			if (rowView == null) {
				rowView = inflater.inflate(R.layout.list_item_practice_right, parent, false);
			}
			boolean allowed = hasAccess();
			SongItem item = getItem(position);
			ItemType type = item.getType();
			rowView.getLayoutParams().height = (int)(0.5f * shortSide);
			ImageView menu_frame_right = (ImageView)rowView.findViewById(R.id.menu_frame_right);
			menu_frame_right.setImageResource(frameForPosition(position));

			int textColor = 0;
			int[] colors = null;
			int[] altColors = null;

			if (MyApplication.colorSets.madiPracticeColors != null) {
				// Same scheme as the left list with two reserved slots for the locked buy rows.
				// With count 6, position 5 gives 5 % 4 = 1, then 3 when allowed. Locked positions
				// 0 and 1 use slots 0 and 1, and locked position 3 stays 3.
				int idx = position % (MyApplication.colorSets.madiPracticeColors.count - 2);
				if (allowed)
					idx += 2;
				else if (position < 2)
					idx = position;
				int startColor = ColorParser.parseColorAt(MyApplication.colorSets.madiPracticeColors.normalColors[idx], 0);
				int endColor = ColorParser.parseColorAt(MyApplication.colorSets.madiPracticeColors.pressedColors[idx], 0);
				textColor = ColorParser.parseColorAt(MyApplication.colorSets.madiPracticeColors.fgColors[idx], 0);

				colors = new int[] { startColor, startColor };
				altColors = new int[] { endColor, endColor };

			}
			if (item.getTextColor() != 0x00000002)
				textColor = item.getTextColor();
			if (item.getStartColor() != 0x00000002 && item.getEndColor() != 0x00000002)
				colors = new int[] { item.getStartColor(), item.getEndColor() };
			if (item.getAltStartColor() != 0x00000002 && item.getAltEndColor() != 0x00000002)
				altColors = new int[] { item.getAltStartColor(), item.getAltEndColor() };

			GradientDrawable gd = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, colors);
			GradientDrawable gd2 = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, altColors);
			StateListDrawable sd = new StateListDrawable();
			sd.addState(new int[] { -android.R.attr.state_pressed }, gd);
			sd.addState(StateSet.WILD_CARD, gd2);

			rowView.setBackgroundDrawable(sd);

			int logo_id = 0;
			// Both buy rows switch to trial icons under the same event-state-1 test that
			// onRightItemClick uses.
			if (type == ItemType.BUY_GHOSTS) {
				if(songRecord.event.equals("true") && NotificationFilter.isActiveAndNotExpired(appContext) &&
					NotificationFilter.getEventState(appContext) == 1)
					logo_id = R.drawable.cart2_trial;
				else
					logo_id = R.drawable.cart2;
			} else if(type == ItemType.BUY_GHOSTS_HOWTO) {
				if(songRecord.event.equals("true") && NotificationFilter.isActiveAndNotExpired(appContext) &&
					NotificationFilter.getEventState(appContext) == 1)
					logo_id = R.drawable.card_trial;
				else
					logo_id = R.drawable.card;
			}

			ImageView practice_logo = (ImageView)rowView.findViewById(R.id.practice_logo_item);
			if (logo_id != 0) {
				practice_logo.setVisibility(View.VISIBLE);
				practice_logo.setImageResource(logo_id);
				practice_logo.getLayoutParams().height = (int)(shortSide / 8.0f);
				practice_logo.getLayoutParams().width = practice_logo.getLayoutParams().height;
			} else
				practice_logo.setVisibility(View.INVISIBLE);

			TextView titleText = (TextView) rowView.findViewById(R.id.label_title_main);
			if (item.getType() == ItemType.PRACTICE)
				titleText.setTextColor(textColor);
			else
				titleText.setTextColor(getResources().getColor(R.color.item_title_color));
			titleText.setText(item.getTitle());
			MyApplication.applyRegularFont(titleText);
			titleText.setTextSize(TypedValue.COMPLEX_UNIT_PX, shortSide / 12.0f);

			TextView textView = (TextView) rowView.findViewById(R.id.label_title_sub);
			int numberColor = getResources().getColor(R.color.madi_number);
			if (item.getType() == ItemType.PRACTICE)
				textView.setTextColor(numberColor);
			else
				textView.setTextColor(getResources().getColor(R.color.item_title_color));
			// Buy rows stay bright while the rest of the list is dimmed, so the way to unlock is
			// always visible.
			if (allowed || type == ItemType.BUY_GHOSTS || item.getType() == ItemType.BUY_GHOSTS_HOWTO)
				rowView.findViewById(R.id.dimLayer).setVisibility(View.INVISIBLE);
			else
				rowView.findViewById(R.id.dimLayer).setVisibility(View.VISIBLE);

			textView.setText(item.getSubtitle());
			textView.setTextColor(numberColor);
			MyApplication.applyRegularFont(textView);
			textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, shortSide / 12.0f);
			return rowView;
		}
	}

	// One row of the left or right menu
	private class SongItem {
		private String title;
		private String subtitle;
		private int startColor;
		private int endColor;
		private int altStartColor;
		private int altEndColor;
		private int textColor;
		private ItemType type;
		private int index;

		public SongItem(String pTitle, String pSubtitle, String startColorText, String pAltColorText, String pTextColorText, int pIndex,
				ItemType pType) {
			title = pTitle;
			subtitle = pSubtitle;

			startColor = ColorParser.parseColorAt(startColorText, 0);
			endColor = ColorParser.parseColorAt(startColorText, 1);

			altStartColor = ColorParser.parseColorAt(pAltColorText, 0);
			altEndColor = ColorParser.parseColorAt(pAltColorText, 1);

			textColor = ColorParser.parseColorAt(pTextColorText, 0);

			type = pType;
			index = pIndex;
		}

		public int getEndColor() {
			return endColor;
		}

		public int getAltEndColor() {
			return altEndColor;
		}

		public int getStartColor() {
			return startColor;
		}

		public int getAltStartColor() {
			return altStartColor;
		}

		public int getTextColor() {
			return textColor;
		}

		public ItemType getType() {
			return type;
		}

		public String getTitle() {
			return title;
		}

		public String getSubtitle() {
			return subtitle;
		}
	}

	/**
	 * Counts finger releases (action 1, MotionEvent.ACTION_UP). lastTapTime is only set when a run
	 * starts, so the three-second window is measured from the first tap of the run. The count
	 * drops back to 1 when it reaches 7.
	 */
	private class TapCounterListener implements View.OnTouchListener {
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			// Counts taps that follow each other within three seconds
			if (event.getAction() == 1) {
				long now = System.currentTimeMillis();
				if (lastTapTime == 0 || now - lastTapTime > 3000) {
					lastTapTime = now;
					tapCount = 1;
				} else {
					++tapCount;
				}
				if (tapCount == 7) {
					tapCount = 1;
				}
				// The release is passed on; every other touch action is consumed here.
				return false;
			}
			return true;
		}
	}

	// Confirm trial box
	public void confirmTrial() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(getResources().getText(R.string.confirm));
		builder.setMessage(getResources().getText(R.string.wanna_try_this_song));

		builder.setPositiveButton(getResources().getText(R.string.yes), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				NotificationFilter.startEvent(appContext, songRecord.songId);
				dialog.dismiss();
				purchaseStore.findOrAddMyList(songRecord.songId, "-1");
				recreate();
			}
		});
		builder.setNegativeButton(getResources().getText(R.string.no), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		AlertDialog alert = builder.create();
		alert.show();
	}

	private class TrashClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			// The delete confirmation result comes back as request 3789.
			openDeleteConfirm();
		}
	}

	private class BackClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			onBackPressed();
		}
	}

	@Override
	public void onBackPressed() {
		if(youtubePlayer != null) {
			releasePlayer();
			setFullscreenVideo(false);
		}
		else
			finish();
	}

	/**
	 * Shows the trash icon when either base folder holds content beyond the cover and metadata,
	 * and returns that visibility.
	 */
	private boolean updateTrashVisibility() {
		View iconTrashView = findViewById(R.id.imageButtonTrash);
		boolean hasFiles = false;

		if (hasDownloadedContent(MyApplication.downloadBase) || hasDownloadedContent(MyApplication.externalBase)) {
			hasFiles = true;
			iconTrashView.setVisibility(View.VISIBLE);
		} else {
			iconTrashView.setVisibility(View.GONE);
		}
		return hasFiles;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if(youtubePlayer != null)
			youtubePlayer.destroy();
	}

	@Override
	protected void onPause() {
		// A finishing activity destroys the player. Otherwise the player is only paused, and
		// onResume resumes it.
		if(this.isFinishing()) {
			if(youtubePlayer != null) {
				youtubePlayer.destroy();
				youtubePlayer = null;
			}
		}
		if(youtubePlayer != null)
			youtubePlayer.pause();

		super.onPause();
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		if (!MyApplication.isInitialized()) {
			MyApplication.showMemoryErrorAndFinish(this);
			return;
		}
		if (awaitingTrashRefresh || !trashVisible) {
			trashVisible = updateTrashVisibility();
			awaitingTrashRefresh = false;
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		if(youtubePlayer != null)
			youtubePlayer.onResume();

		// The billing listener is registered again on every resume, so purchase results reach this
		// screen after it returns to the foreground.
		MyApplication.restartForUpdate(this);
		MyApplication.getBillingSource().addListener(null, billingListener, null);
	}

	void enterVideoMode() {
		// Releasing first forces a new player, which initialises with the current videoId.
		releasePlayer();
		loadVideo();
		setFullscreenVideo(true);
	}

	void setFullscreenVideo(boolean flag) {
		// Video mode hides the action bar, locks landscape using the sensor, and swaps the song
		// screen for the video container. false reverses all three steps.
		if(flag) {
			this.getSupportActionBar().hide();
			this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
			findViewById(R.id.youtubeContainer).setVisibility(View.VISIBLE);
			findViewById(R.id.screen_song).setVisibility(View.GONE);
			return;
		}
		this.getSupportActionBar().show();
		this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
		findViewById(R.id.screen_song).setVisibility(View.VISIBLE);
		findViewById(R.id.youtubeContainer).setVisibility(View.GONE);
	}

	void createYoutubePlayer() {
		try {
			// The player fills the container's width and initialises with the watch address built
			// from videoId at 720p quality. Any exception releases it, so youtubePlayer is null
			// again.
			youtubePlayer = new YoutubePlayerView(this);
			youtubePlayer.setLayoutParams(
					new ViewGroup.LayoutParams(
							ViewGroup.LayoutParams.MATCH_PARENT,
							ViewGroup.LayoutParams.WRAP_CONTENT));
			FrameLayout youtubeContainer = (FrameLayout) findViewById(R.id.youtubeContainer);
			youtubeContainer.addView(youtubePlayer);
			youtubePlayer.setAutoPlayerHeightLandscape(this);
			PlayerParams.PlayerParamsBuilder paramsBuilder = new PlayerParams.PlayerParamsBuilder();
			paramsBuilder.setQuality(PlayerParams.VideoQuality.hd720);

			youtubePlayer.initialize("https://www.youtube.com/watch?v="+videoId,
				paramsBuilder,
				new YoutubePlayerView.YouTubeListener() {
					@Override
					public void onReady() {
						Log.i("SongMaster", "onReady()");
					}

					@Override
					public void onError(String message) {
						Log.i("SongMaster", message);
					}

					@Override
					public void onCurrentSecond(double second) {

					}

					@Override
					public void onStateChange(YoutubePlayerView.STATE state) {
						Log.i("SongMaster", "onStateChange(" + state + ")");
					}

					@Override
					public void onDuration(double duration) {
						Log.i("SongMaster", "onDuration(" + duration + ")");
					}

					@Override
					public void onPlaybackQualityChange(String s) {

					}

					@Override
					public void onPlaybackRateChange(String s) {

					}

					@Override
					public void logs(String s) {

					}

					@Override
					public void onApiChange(String message) {

					}
				});
		} catch (Exception exc) {
			releasePlayer();
		}
	}

	/**
	 * Downloads the song XML first when needed, storing position + 30 so that request 5545 replays
	 * this entry. It then sets the practice title, with line breaks turned into spaces, and the
	 * selection before starting the entry.
	 */
	void openPracticeEntry(Activity act, int position) {

		if (needsDownload(songRecord.song)) {
			startNetworkDownload(act, songRecord.song);
			pendingAction = position + 30;
			return;
		}
		if (!ensureSongLoaded(songRecord.song))
			return;
		SongCatalog.SongEntry item = practiceEntries.get(position);
		String label = item.title + " " + item.subtitle;
		MyApplication.practiceTitle = label.replace('\n', ' ');
		MyApplication.selectedIndex = position;
		MyApplication.contentsType = ItemType.PRACTICE;

		startPracticeEntry(act, item);
	}

	@Override
	public void startActivityForResult(Intent intent, int code) {
		intent.putExtra("RequestCode", code);
		super.startActivityForResult(intent, code);
	}

	private void startNetworkDownload(Activity act, SongCatalog.Song song) {
		// Queues only the song XML in slot 0 and ends the list at slot 1. The 5545 result is
		// handled by act's onActivityResult.
		MyApplication.urlPaths[0] = MyApplication.urlBase + song.xml;
		MyApplication.filePaths[0] = MyApplication.downloadBase + "/" + song.xml;
		MyApplication.urlPaths[1] = null;
		MyApplication.filePaths[1] = null;

		Intent intentN = new Intent(act, NetworkActivity.class);
		act.startActivityForResult(intentN, 5545);
	}

	@Override
	protected Dialog onCreateDialog(int keycode) {
		switch (keycode) {
			case 78765:
				final Calendar c = Calendar.getInstance();
				int year = c.get(Calendar.YEAR);
				int month = c.get(Calendar.MONTH);
				int day = c.get(Calendar.DAY_OF_MONTH);
				return new DatePickerDialog(this, dateSetListener, year, month, day);
		}
		return null;
	}

	private DatePickerDialog.OnDateSetListener dateSetListener = new DatePickerDialog.OnDateSetListener() {
		public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
			// DatePicker months count from 0, hence the + 1. The result is stored as
			// day-month-year followed by midnight.
			MyApplication.sharedPath = dayOfMonth + "-" + (monthOfYear + 1) + "-" + year + " 00:00:00";
		}
	};
}
