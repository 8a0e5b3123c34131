/*
 * Wraps a SQLite database with three tables, SONGS, MYLIST and PURCHASES, each keyed by an
 * autoincrement _id and looked up by song_id. open() must run before any other method, because it
 * creates the helper and the database handle that every query uses; close() releases them. Each
 * purchase row carries an AppServerClient.md5 hash of product id, order id, time and duration plus
 * a fixed suffix. insertPurchase and updatePurchase write that hash, and isHashValid rejects rows
 * whose hash no longer matches, so getPurchases and findPurchaseId ignore them. Most lookups
 * recreate a missing table on a "no such table" error and retry once.
 */
package com.almelio.saxophonesongmaster;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * Database access helper for the songs, the user's list and the stored
 * purchases.
 */

public class SongDbAdapter {

	public static final String KEY_SID = "song_id";
	public static final String KEY_BIRTHDAY = "birthday";
	public static final String KEY_BASEURL = "base_url";
	public static final String KEY_CATEGORY = "category";
	public static final String KEY_TITLE = "title";
	public static final String KEY_COLOR = "color";
	public static final String KEY_COMP = "comp";
	public static final String KEY_PURCHASED = "purchased";
	public static final String KEY_ROWID = "_id";

	private static final String TAG = "SongDbAdapter";
	/**
	 * Both stay null until open(), and every method that touches the database assumes open() has
	 * run.
	 */
	private DatabaseHelper dbHelper;
	private SQLiteDatabase database;

	/**
	 * Database creation sql statement
	 */
	private static final String DATABASE_CREATE = "CREATE TABLE IF NOT EXISTS SONGS ("
			+ KEY_ROWID
			+ " integer primary key autoincrement, "
			+ KEY_SID
			+ " text not null, "
			+ KEY_BIRTHDAY
			+ " text not null, "
			+ KEY_BASEURL
			+ " text not null, "
			+ KEY_CATEGORY
			+ " text not null, "
			+ KEY_TITLE
			+ " text not null, "
			+ KEY_COLOR
			+ " text not null, "
			+ KEY_COMP
			+ " text not null, "
			+ KEY_PURCHASED
			+ " text not null, "
			+ "lesson_id"
			+ " text not null, "
			+ "rehearsal_id"
			+ " text not null, "
			+ "practice_ids"
			+ " text not null, "
			+ "practice_complete"
			+ " text not null, "
			+ "reserved" + " text);";
	private static final String MyList_CREATE = "CREATE TABLE IF NOT EXISTS MYLIST ("
			+ KEY_ROWID
			+ " integer primary key autoincrement, "
			+ KEY_SID
			+ " text not null, "
			+ "_index"
			+ " text not null, "
			+ "reserved1"
			+ " text not null, "
			+ "reserved" + " text);";

	/**
	 * Column order matters: isHashValid reads song_id, type, time, period and hash by positions 1,
	 * 2, 3, 4 and 8 of SELECT * rows, so a column added before hash shifts those indexes.
	 */
	private static final String PURCHASES_CREATE = "CREATE TABLE IF NOT EXISTS PURCHASES ("
			+ KEY_ROWID
			+ " integer primary key autoincrement, "
			+ KEY_SID
			+ " text not null, "
			+ "type"
			+ " text not null, "
			+ "time"
			+ " text not null, "
			+ "period"
			+ " text not null, "
			+ "reserved1"
			+ " text not null, "
			+ "reserved2"
			+ " text not null, "
			+ "reserved3"
			+ " text not null, "
			+ "hash"
			+ " text not null, "
			+ "reserved" + " text);";

	private final Context context;

	private static class DatabaseHelper extends SQLiteOpenHelper {

		DatabaseHelper(Context context) {
			// Raising this schema version makes the next open call onUpgrade.
			super(context, "SongMaster.db", null, 2);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {

			db.execSQL(DATABASE_CREATE);
			db.execSQL(MyList_CREATE);
			db.execSQL(PURCHASES_CREATE);
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			Log.w(TAG, "Upgrading database from version " + oldVersion + " to "
					+ newVersion + ", which will destroy all old data");
			// Only SONGS and MYLIST are dropped. PURCHASES survives an upgrade because onCreate's
			// CREATE TABLE IF NOT EXISTS leaves the existing table and its rows in place.
			db.execSQL("DROP TABLE IF EXISTS SONGS");
			db.execSQL("DROP TABLE IF EXISTS MYLIST");
			onCreate(db);
		}
	}

	/**
	 * Constructor - takes the context to allow the database to be
	 * opened/created
	 * 
	 * @param ctx
	 *            the Context within which to work
	 */
	public SongDbAdapter(Context ctx) {
		this.context = ctx;
	}

	/**
	 * Opens the song database, creating it if needed.
	 * 
	 * @return this (self reference, allowing this to be chained in an
	 *         initialisation call)
	 */
	public SongDbAdapter open() {
		dbHelper = new DatabaseHelper(context);
		// getWritableDatabase runs onCreate on first use, or onUpgrade when the stored version is
		// older.
		database = dbHelper.getWritableDatabase();
		return this;
	}

	public void close() {
		dbHelper.close();
	}

	public long insertSong(SongCatalog.SongInfo song) {
		ContentValues args = new ContentValues();
		args.put(KEY_SID, song.songId);
		args.put(KEY_BIRTHDAY, song.birthday);
		args.put(KEY_BASEURL, song.urlBase);
		args.put(KEY_CATEGORY, song.category);
		args.put(KEY_TITLE, song.title);
		args.put(KEY_COLOR, song.color);
		args.put(KEY_COMP, song.comp);
		args.put(KEY_PURCHASED, song.purchasedFlag);
		// The lesson, rehearsal and practice columns are not null, so a new song gets empty
		// strings and a fixed 30-character practice_complete value; the result is the new row id,
		// or -1 if SQLite rejects the insert.
		args.put("lesson_id", "");
		args.put("rehearsal_id", "");
		args.put("practice_ids", "");
		args.put("practice_complete", "XXXXXXXXXXXXXXXXXXXXXXXXXXXXXX");
		return database.insert("SONGS", null, args);
	}

	public long insertMyList(String songID, String category) {

		ContentValues args = new ContentValues();
		args.put(KEY_SID, songID);
		// The category goes into the _index column, and reserved1 gets an empty string to satisfy
		// its not-null rule.
		args.put("_index", category);
		args.put("reserved1", "");
		return database.insert("MYLIST", null, args);
	}

	/**
	 * Rebuilds the hash from the current row in the same field order insertPurchase uses and
	 * compares it with column 8. A null hash, a short row or any other exception counts as
	 * invalid. The cursor must already sit on a row.
	 */
	private boolean isHashValid(Cursor purchasesCursor) {
		try {
			String s0 = purchasesCursor.getString(1);
			String s1 = purchasesCursor.getString(2);
			String s2 = purchasesCursor.getString(3);
			String s3 = purchasesCursor.getString(4);
			String hash = purchasesCursor.getString(8);
			String checkHash = AppServerClient
					.md5(s0
							+ s1
							+ s2
							+ s3
							+ "KzyTdSTsnX5QpGy0bVb8quoGZpDK+pMBccFh+iACqavSpgVXL4ezwFMp5CxZCNtnD1pMwxMtdUHd7zKy0x+BSh9rlz");
			if (hash.equals(checkHash)) {
				return true;
			}
			return false;
		} catch (Throwable x) {
			return false;
		}
	}
	public String isSongPurchased(String sid){
		if (findPurchaseId(sid) > 0) return "true";
		// An id ending in _m also counts as bought when its base id is: "abc_m" checks "abc_m",
		// then "abc". The results are the strings "true" and "false", not booleans.
		if (sid.endsWith("_m")) {
			if (findPurchaseId(sid.substring(0, sid.length()-2)) > 0 ) return "true";
		}
		return "false";
	}
	// inserts the purchase if it is missing, otherwise updates its row
	public long savePurchase(Purchase2 purchase) {
		Cursor songCursor = null;
		try {
			// A null product id cannot be keyed, so nothing is stored and -1 is returned.
			if (purchase.productId == null)
				return -1;
			try {
				songCursor = database.query(true, "PURCHASES", null, "song_id=?",
						new String[] { purchase.productId }, null, null, null, null);
			} catch (SQLiteException e) {
				// Only the missing-table case is recovered, by recreating the table and retrying
				// the query; any other SQLiteException leaves the cursor null and the method
				// returns -1.
				if (e.getMessage().toString().contains("no such table")) { // table
																			// doesn't
																			// exist?
					database.execSQL(PURCHASES_CREATE); // re-create it
					songCursor = database.query(true, "PURCHASES", null, "song_id=?",
							new String[] { purchase.productId }, null, null, null, null);
				}
			}
			if (songCursor == null)
				return -1;
			if (songCursor.getCount() == 0) {
				return insertPurchase(purchase);
			}
			// Duplicates are only logged; the first row is the one updated.
			if (songCursor.getCount() > 1) {
				Log.e(TAG, "DB corrupted1. count = "
						+ Integer.toString(songCursor.getCount()));
			}
			songCursor.moveToFirst();
			int rowId = songCursor.getInt(songCursor.getColumnIndexOrThrow("_id"));
			// Returns the existing row id when the update changed a row, otherwise falls through
			// to -1.
			if (updatePurchase(purchase, rowId) > 0)
				return rowId;
		} finally {
			if (songCursor != null)
				songCursor.close();
		}
		return -1;
	}

	// returns the song's row id, inserting the song if it is missing
	public long findOrAddSong(SongCatalog.SongInfo song) {
		List<SongCatalog.SongInfo> songList = MyApplication.songList;

		Cursor songCursor = null;
		if (song.songId == null)
			return -1;
		try {
			// Unlike the purchase and list lookups, this query has no missing-table recovery, so
			// an SQLiteException reaches the caller.
			songCursor = database.query(true, "SONGS", null, "song_id=?",
					new String[] { song.songId }, null, null, null, null);
			if (songCursor == null)
				return -1;
			if (songCursor.getCount() == 0) {
				// A new song is inserted only when it has a birthday, because that column is not
				// null; otherwise -1 is returned and nothing is stored.
				if (song.songId != null && song.birthday != null) {
					long ret = insertSong(song);
					return ret;
				}
				return -1;
			}
			if (songCursor.getCount() > 1) {
				Log.e(TAG, "DB corrupted1. count = "
						+ Integer.toString(songCursor.getCount()));
			}
			songCursor.moveToFirst();
			int rowId = songCursor.getInt(songCursor.getColumnIndexOrThrow("_id"));
			return rowId;

		} finally {
			if (songCursor != null)
				songCursor.close();
		}

	}

	public ArrayList<Purchase2> getPurchases() {
		Cursor purchasesCursor = null;
		try {
			String sql = "select * from PURCHASES;";
			// SELECT * keeps the table's column order, which isHashValid and the getString indexes
			// below rely on.
			purchasesCursor = database.rawQuery(sql, null);
			purchasesCursor.moveToFirst();
			ArrayList<Purchase2> ret = new ArrayList<Purchase2>();
			while (!purchasesCursor.isAfterLast()) {
				// Rows that fail the hash check are skipped silently. Each Purchase2 is built from
				// product id, order id and the time column parsed as a long; the stored period is
				// not passed.
				if (isHashValid(purchasesCursor)) {
					ret.add(new Purchase2(purchasesCursor.getString(1), purchasesCursor
							.getString(2), Long.parseLong(purchasesCursor.getString(3))));
				}
				purchasesCursor.moveToNext();
			}
			return ret;
		} finally {
			if (purchasesCursor != null)
				purchasesCursor.close();
		}
	}
	public long removePurchase(String sid) {
		if (sid == null)
			return -1;
		Cursor playlistCursor = null;
		try {
			// Deletes every purchase row with this id. On a missing table it recreates PURCHASES,
			// and the follow-up query is only opened and closed. Returns 0 however many rows went,
			// or -1 for a null id.
			database.delete("PURCHASES", "song_id=?", new String[] { sid });
		} catch (SQLiteException e) {
			if (e.getMessage().toString().contains("no such table")) { // table doesn't exist?
				database.execSQL(PURCHASES_CREATE); // re-create it
				playlistCursor = database.query(true, "PURCHASES", null, "song_id=?",
						new String[] { sid }, null, null, null, null);
			}
		}
		if (playlistCursor != null) {
			playlistCursor.close();
		}

		return 0;
	}

	public long removeFromMyList(String sid, String index) {
		if (sid == null)
			return -1;
		Cursor playlistCursor = null;
		try {
			// Only sid selects the rows, so every MYLIST entry for the song is deleted whatever
			// index is given; the result is 0, or -1 for a null sid.
			database.delete("MYLIST", "song_id=?", new String[] { sid });
		} catch (SQLiteException e) {
			if (e.getMessage().toString().contains("no such table")) { // table doesn't exist?
				database.execSQL(MyList_CREATE); // re-create it
				playlistCursor = database.query(true, "MYLIST", null, "song_id=?",
						new String[] { sid }, null, null, null, null);
			}
		}
		if (playlistCursor != null) {
			playlistCursor.close();
		}

		return 0;
	}

	public long findMyListId(String sid) {
		if (sid == null)
			return -1;
		Cursor playlistCursor = null;
		try {
			try {
				playlistCursor = database.query(true, "MYLIST", null, "song_id=?",
						new String[] { sid }, null, null, null, null);
			} catch (SQLiteException e) {
				if (e.getMessage().toString().contains("no such table")) { // table
																			// doesn't
																			// exist?
					database.execSQL(MyList_CREATE); // re-create it
					playlistCursor = database.query(true, "MYLIST", null, "song_id=?",
							new String[] { sid }, null, null, null, null);
				}
			}
			if (playlistCursor == null)
				return -1;

			if (playlistCursor.getCount() == 0)
				return -1;

			if (playlistCursor.getCount() > 1) {
				Log.e(TAG, "DB corrupted1. count = "
						+ Integer.toString(playlistCursor.getCount()));
			}
			// With duplicates the first row's _id is returned; -1 means a null sid, no row, or a
			// query error that could not be recovered.
			playlistCursor.moveToFirst();
			int rowId = playlistCursor.getInt(playlistCursor.getColumnIndexOrThrow("_id"));

			return rowId;
		} finally {
			if (playlistCursor != null)
				playlistCursor.close();
		}
	}

	public long findPurchaseId(String sid) {
		if (sid == null)
			return -1;
		Cursor purchaseCursor = null;
		try {
			try {
				purchaseCursor = database.query(true, "PURCHASES", null, "song_id=?",
						new String[] { sid }, null, null, null, null);
			} catch (SQLiteException e) {
				if (e.getMessage().toString().contains("no such table")) { // table
																			// doesn't
																			// exist?
					database.execSQL(PURCHASES_CREATE); // re-create it
					purchaseCursor = database.query(true, "PURCHASES", null, "song_id=?",
							new String[] { sid }, null, null, null, null);
				}
			}
			if (purchaseCursor == null)
				return -1;

			if (purchaseCursor.getCount() == 0)
				return -1;

			if (purchaseCursor.getCount() > 1) {
				Log.e(TAG, "DB corrupted1. count = "
						+ Integer.toString(purchaseCursor.getCount()));
			}
			purchaseCursor.moveToFirst();
			// A row that exists but fails the hash check is treated as absent, so isSongPurchased
			// reports "false" for it.
			if (!isHashValid(purchaseCursor))
				return -1;
			int rowId = purchaseCursor.getInt(purchaseCursor.getColumnIndexOrThrow("_id"));
			return rowId;
		} finally {
			if (purchaseCursor != null)
				purchaseCursor.close();
		}
	}

	public long findOrAddMyList(String songID, String category) {
		if (songID == null)
			return -1;
		Cursor playlistCursor = null;
		try {
			// A null category is stored as "-1" because _index is not null.
			if (category == null)
				category = "-1";

			try {
				playlistCursor = database.query(true, "MYLIST", null, "song_id=?",
						new String[] { songID }, null, null, null, null);
			} catch (SQLiteException e) {
				if (e.getMessage().toString().contains("no such table")) { // table
																			// doesn't
																			// exist?
					database.execSQL(MyList_CREATE); // re-create it
					playlistCursor = database.query(true, "MYLIST", null, "song_id=?",
							new String[] { songID }, null, null, null, null);
				}
			}
			if (playlistCursor == null)
				return -1;

			if (playlistCursor.getCount() == 0) {
				long ret = insertMyList(songID, category);
				return ret;
			}
			if (playlistCursor.getCount() > 1) {
				Log.e(TAG, "DB corrupted1. count = "
						+ Integer.toString(playlistCursor.getCount()));
			}
			// Here -1 means the song is already listed; a non-negative result only comes from a
			// fresh insert.
			return -1; // already exists
		} finally {
			if (playlistCursor != null)
				playlistCursor.close();
		}
	}
	public long countPurchases() {
		// Counts every row, including ones whose hash fails, so it can exceed the size of the
		// getPurchases() list.
		return DatabaseUtils.queryNumEntries(database, "PURCHASES");
	}

	public long insertPurchase(Purchase2 purchase) {
		String sid = purchase.productId;
		String au = purchase.orderId;
		String ud = Long.toString(purchase.purchaseTime);
		String up = Long.toString(purchase.durationMs);
		// Times are stored as decimal strings. The hash input is product id, order id, time and
		// duration in that order plus the suffix, the same concatenation isHashValid rebuilds from
		// columns 1 to 4, so changing either side invalidates stored rows.
		String hash = AppServerClient.md5(sid
				+ au
				+ ud
				+ up
				+ "KzyTdSTsnX5QpGy0bVb8quoGZpDK+pMBccFh+iACqavSpgVXL4ezwFMp5CxZCNtnD1pMwxMtdUHd7zKy0x+BSh9rlz");
		ContentValues args = new ContentValues();
		args.put(KEY_SID, sid);
		args.put("type", au);
		args.put("time", ud);
		args.put("period", up);
		args.put("reserved1", "");
		args.put("reserved2", "");
		args.put("reserved3", "");
		args.put("hash", hash);
		return database.insert("PURCHASES", null, args);
	}

	public long updatePurchase(Purchase2 purchase, long rowId) {
		String sid = purchase.productId;
		String au = purchase.orderId;
		String ud = Long.toString(purchase.purchaseTime);
		String up = Long.toString(purchase.durationMs);
		String hash = AppServerClient.md5(sid
				+ au
				+ ud
				+ up
				+ "KzyTdSTsnX5QpGy0bVb8quoGZpDK+pMBccFh+iACqavSpgVXL4ezwFMp5CxZCNtnD1pMwxMtdUHd7zKy0x+BSh9rlz");
		ContentValues args = new ContentValues();
		args.put(KEY_SID, sid);
		args.put("type", au);
		args.put("time", ud);
		args.put("period", up);
		args.put("reserved1", "");
		args.put("reserved2", "");
		args.put("reserved3", "");
		args.put("hash", hash);
		// Matches the row by its numeric _id and returns the number of rows changed, 0 when that
		// row no longer exists.
		int res = database.update("PURCHASES", args, "_id=" + rowId, null);
		if (res < 1) {
			Log.e(TAG, "Pur-update Failed!");
		}
		return res;

	}

	public void clearPurchases() {
		try {
			// A null where clause deletes every purchase row; if the table is missing it is
			// recreated empty instead.
			database.delete("PURCHASES", null, null);
		} catch (SQLiteException e) {
			if (e.getMessage().toString().contains("no such table")) { // table doesn't exist?
				Log.e(TAG, "Delete table PURCHASESbecause it doesn't exist!");
				database.execSQL(PURCHASES_CREATE); // re-create it
			}
		}
	}
}
