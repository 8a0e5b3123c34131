/*
 * Holds the app's process-wide state in static fields, with the helpers that fill and read it.
 * onCreate opens the song database, picks storage directories and gets the billing source; later
 * callers load fonts and screen metrics, the song catalogue and purchases into the statics that
 * activities read. A group of helpers keeps update bookkeeping in the "MyPrefsUpdateApp"
 * preferences (update flags, download and splash timestamps), which isUpdateNeeded, isXmlStale and
 * restartForUpdate consult to decide when the catalogue must be fetched again. Path helpers build
 * URLs and file paths for numbered resources, and locateFile finds a file in assets, the download
 * directory or external storage.
 */
package com.almelio.saxophonesongmaster;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.res.AssetManager;
import android.graphics.Typeface;
import android.os.StatFs;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.widget.TextView;
import android.widget.Toast;

import com.almelio.saxophonesongmaster.billing.BillingDataSource;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class MyApplication extends Application {
	public static List<SongCatalog.SongInfo> songList;
	public static int lastSongIndex = -1;
	public static int maxTabs=2;
	private static SongDbAdapter dataManager;
	private static BillingDataSource billingSource;
	public static String newestItemID;
	public static SongCatalog.SongCollection packData;
	public static List<SongCatalog.StringPair> flysheets;
	
	static String externalBase, urlBase, assetBase, downloadBase;
	
	public static int selectedIndex=-1;
	public static String scorePath=null;
	public static SongActivity.ItemType contentsType=SongActivity.ItemType.CONTENTS_NONE;
	/**
	 * Indexed by resource id 0 to 300 through registerPath; a slot in urlPaths pairs with the same
	 * slot in filePaths, the local file that URL is saved to.
	 */
	public static String[] urlPaths = new String[301];
	public static String[] filePaths = new String[301];
	public static String aboutUrl=null, deleteDir=null, deleteExternalDir=null;
	public static String autoScrollH, hScrollMadiWidth, autoScroll, practiceTitle, sharedPath, autoHighlights;
	public static String externalDir, localBase, internalDir;
	/** The rehearsal's second score-highlight data (auto_highlights_h) and its metronome grid. */
	public static String autoHighlightsH, gridData;
	/** The media to play: a URL, an absolute path, an asset path or a YouTube id. */
	public static String videoPath;
	public static String newstMode, lastDeviceKey;
	public static boolean hasFreeItem=false;
	public static List<Purchase2> songItems;
	public static Purchase2 newestItem;
	public static boolean externalMissing;

	public static Context appContext;
	public static Typeface regularFont, boldFont, saxFont;
	public static float xDpi, yDpi;
	public static int shortSide, longSide;
	public static float shortDp, longDp;
	public static float density;

	public static float smallM0Size, smallSize, mediumSmallSize, mediumM0Size, mediumSize, mediumL0Size, mediumLargeSize, largeSize;
	
	public static SongCatalog.SearchConfig searchConfig;
	public static SongCatalog.MenuTitle menuTitle;
	public static SongCatalog.ColorSets colorSets;
	public static SongCatalog.PitchRange madiConfig;
	public static SongCatalog.VersionInfo versionInfo;
	public static SongCatalog.Advert rehearsalConfig;
	public static SongCatalog.MediaInfo rehearsalAd;
	public static SongCatalog.ContentItem lessonItem;
	public static float xmlVersionMin=-1, xmlVersionMid=-1, xmlVersionMax=-1;
	public static String[] trackPaths=new String[5];
	public static HostFinder hostFinder = new HostFinder();
	public static String albumCoverPath=null;
	/**
	 * Stays false until markInitialized runs; activities check it on creation and finish with the
	 * memory error while it is false.
	 */
	public static boolean initialized=false;
	
	public static boolean isInitialized() {
		return initialized;
	}
	public static void markInitialized() {
		initialized=true;
	}
	
	public static BillingDataSource getBillingSource() {
		return billingSource;
	}
	
	public static SongDbAdapter getDataManager() {
		return dataManager;
	}
	
	@Override
	public void onCreate()
	{
		super.onCreate();

		appContext = getApplicationContext();
		
		dataManager = new SongDbAdapter(this);
		dataManager.open();
		
		// setupStorageDirs returns false when neither external storage nor enough internal space
		// is available, so externalMissing is its negation.
		externalMissing = !setupStorageDirs();
		
		billingSource = BillingDataSource.getInstance(this);
		Log.d("SongMaster","APPLICATION onCreate");
	}
	
	@Override
	public void onTerminate()
	{
		super.onTerminate();
		
		dataManager.close();
		billingSource = null;
		Log.d("SongMaster","APPLICATION onTerminate");
	} 
	
	public static void showMemoryErrorAndFinish(Activity activity) {
		String sStr = (String) activity.getResources().getText(R.string.memory_message);
		Toast.makeText(activity, sStr, Toast.LENGTH_SHORT).show();
		activity.finish();
	}
	
	/**
	 * Stores the whole purchase list in songItems and, among purchases that have a duration, keeps
	 * the one with the latest purchase time as newestItem; for example, times 100 and 250 leave
	 * the 250 purchase. Purchases without a duration are skipped for both newestItem and
	 * hasFreeItem.
	 */
	public static void loadPurchases() {
		ArrayList<Purchase2> list = dataManager.getPurchases();
		newestItem = null;
		songItems = list;
		long newestTime = 0;
		for( Purchase2 item: list ) {
			if( item.hasDuration() ) {
				long time = item.getPurchaseTime();
				if( time>newestTime ) {
					newestItem = item;
					newestTime = time;
				}
				// This loop sets hasFreeItem to true but never back to false, so an earlier true
				// survives a later call.
				if( Purchase2.isLifetimeProduct(item.getProductId()) )
					hasFreeItem = true;
			}
		}
	}
	
	/**
	 * Each version string is parsed on its own, so a missing or non-numeric value, or a null
	 * versionInfo, leaves that field at its previous value (-1 at start) without stopping the
	 * others.
	 */
	public static void parseXmlVersions() {
		try {
			xmlVersionMin = Float.parseFloat(versionInfo.minAppVersion);
		} catch(Exception ex) {}
		try {
			xmlVersionMid = Float.parseFloat(versionInfo.latestAppVersion);
		} catch(Exception ex) {}
		try {
			xmlVersionMax = Float.parseFloat(versionInfo.xmlVersion);
		} catch(Exception ex) {}
	}
	
	/**
	 * Reads the downloaded catalogue song_master_local.xml first; if that gives no list, it warns
	 * the user, flags an XML update and parses the bundled raw song_master resource instead.
	 * Returns false when songList is still null after both attempts; otherwise each song is
	 * matched to a database row and its purchased flag refreshed.
	 */
	public static boolean loadSongList(Context context) {
		SongCatalog catalog = new SongCatalog("");
    	InputStream is=null;
		try {
			is = new FileInputStream(localBase + "/song_master_local.xml");
			try {
				songList = catalog.parseSongList(is);
			} finally {
				if (is != null) {
					is.close();
				}
			}
		} catch (Exception e1) {}
    	if( songList==null ) {
    		Toast.makeText(context, (String) context.getResources().getText(R.string.notnewxml), Toast.LENGTH_LONG).show();
			setXmlUpdateNeeded(context);
			catalog = new SongCatalog("");
			int id = context.getResources().getIdentifier("raw/" + "song_master", "raw", context.getPackageName());
			is = context.getResources().openRawResource(id);
			try {
				songList = catalog.parseSongList(is);
			} catch(Exception ex) {
			} finally {
				if (is != null) {
					try {
						is.close();
					} catch(Exception ex) {}
				}
			}
    	}
			
		if( songList==null )
			return false;
		// The push messages' version filter reads the catalogue's XML version from here.
		context.getSharedPreferences(SHARED_PREFS_NAME, 0).edit().putFloat("MyXmlVersion", xmlVersionMax).commit();
		for( SongCatalog.SongInfo song: songList ){
			//db에서 읽는것
        	if( dataManager.findOrAddSong(song)<0 )
        		continue;
        	// Asked under the member-price id, so that its row and the base id's row both count.
        	song.purchasedFlag = dataManager.isSongPurchased(song.songId + "_m");
		}
		return true;
	}
	
	/**
	 * Loads three typefaces from assets and records screen metrics, with the sides ordered so the
	 * derived sizes do not change with rotation.
	 */
	public static void initFontsAndMetrics(Context context) {
		
		appContext = context.getApplicationContext();
		
		MyApplication.regularFont = Typeface.createFromAsset(context.getResources().getAssets(), "fonts/NanumGothic.ttf");
		MyApplication.boldFont = Typeface.createFromAsset(context.getResources().getAssets(), "fonts/NanumGothicBold.ttf");
		MyApplication.saxFont = Typeface.createFromAsset(context.getResources().getAssets(), "fonts/NanumGothicBold_saxophone.ttf");
		
		DisplayMetrics metrics = context.getResources().getDisplayMetrics();
		
		MyApplication.xDpi = metrics.xdpi;
		MyApplication.yDpi = metrics.ydpi;
		MyApplication.shortSide = metrics.widthPixels;
		MyApplication.longSide = metrics.heightPixels;
		// Orders the sides so shortSide is the smaller whatever the orientation; a 1920x1080
		// landscape screen still gives shortSide 1080.
		if( MyApplication.longSide<MyApplication.shortSide ) {
			MyApplication.shortSide = metrics.heightPixels;
			MyApplication.longSide = metrics.widthPixels;
		}
		// Converts pixels to dp using the horizontal dpi for both sides; at 480 xdpi, 1080 px
		// gives 360 dp and 1920 px gives 640 dp.
		MyApplication.shortDp = MyApplication.shortSide * 160 / MyApplication.xDpi;
		MyApplication.longDp = MyApplication.longSide * 160 / MyApplication.xDpi;
		MyApplication.density = metrics.density;
		
		// Text sizes are pixel fractions of the short side, so they scale with the screen; with a
		// 1080 px short side, mediumSize is 67.5 px and largeSize about 113.7 px.
		MyApplication.smallM0Size = MyApplication.shortSide/30.0f;
		MyApplication.smallSize = MyApplication.shortSide/22.0f;
		MyApplication.mediumSmallSize = MyApplication.shortSide/19.0f;
		MyApplication.mediumM0Size = MyApplication.shortSide/18.0f;
		MyApplication.mediumSize = MyApplication.shortSide/16.0f;
		MyApplication.mediumL0Size = MyApplication.shortSide/14.0f;
		MyApplication.mediumLargeSize = MyApplication.shortSide/12.0f;
		MyApplication.largeSize = MyApplication.shortSide/9.5f;
	}
	enum TextSize {
		HALF_SMAL, SMALL_M0, SMALL, MEDIUM_SMALL, MEDIUM_M0, MEDIUM, MEDIUM_L0, MEDIUM_LARGE, LARGE;
	}
	public static void applyRegularFont(TextView text) {
		if( MyApplication.regularFont!=null && text!=null )
			text.setTypeface(MyApplication.regularFont);
	}
	/**
	 * Keeps bold text bold by switching to boldFont and uses regularFont otherwise; if the current
	 * typeface cannot be read, the catch falls back to regular. The size is applied only inside
	 * this check, so before initFontsAndMetrics has loaded regularFont the call changes nothing.
	 */
	public static void applyFont(TextView text, TextSize size) {
		if( MyApplication.regularFont!=null && text!=null ) {
			try {
				if( text.getTypeface().isBold() )
					text.setTypeface(MyApplication.boldFont);
				else
					text.setTypeface(MyApplication.regularFont);
			}
			catch(Exception ex) {
				text.setTypeface(MyApplication.regularFont);
			}
			applyTextSize(text,size);
		}
	}
	/**
	 * Sizes are set in pixels (COMPLEX_UNIT_PX) because the stored values are already pixel
	 * counts; HALF_SMAL is half of smallSize.
	 */
	public static void applyTextSize(TextView text, TextSize size) {
		if( text==null )
			return;
		switch(size) {
		case HALF_SMAL:
	    	text.setTextSize(TypedValue.COMPLEX_UNIT_PX, MyApplication.smallSize/2.0f);
			break;
		case SMALL_M0:
	    	text.setTextSize(TypedValue.COMPLEX_UNIT_PX, MyApplication.smallM0Size);
			break;
		case SMALL:
	    	text.setTextSize(TypedValue.COMPLEX_UNIT_PX, MyApplication.smallSize);
			break;
		case MEDIUM_SMALL:
	    	text.setTextSize(TypedValue.COMPLEX_UNIT_PX, MyApplication.mediumSmallSize);
			break;
		case MEDIUM_M0:
	    	text.setTextSize(TypedValue.COMPLEX_UNIT_PX, MyApplication.mediumM0Size);
			break;
		case MEDIUM:
	    	text.setTextSize(TypedValue.COMPLEX_UNIT_PX, MyApplication.mediumSize);
			break;
		case MEDIUM_L0:
	    	text.setTextSize(TypedValue.COMPLEX_UNIT_PX, MyApplication.mediumL0Size);
			break;
		case MEDIUM_LARGE:
	    	text.setTextSize(TypedValue.COMPLEX_UNIT_PX, MyApplication.mediumLargeSize);
			break;
		case LARGE:
	    	text.setTextSize(TypedValue.COMPLEX_UNIT_PX, MyApplication.largeSize);
			break;
		default:
	    	text.setTextSize(TypedValue.COMPLEX_UNIT_PX, MyApplication.mediumSize);
			break;
		}
	}

	/**
	 * The versionName must be a plain float such as "1.5"; a name like "1.2.3" fails to parse and
	 * gives -1, which callers skip by testing for a value above 0.
	 */
	public static float getAppVersion(Context context) {
		try {
			PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
		    String version = pInfo.versionName;
		    return Float.parseFloat(version);
		} catch (Throwable e) {
		    return -1;
		}
	}
	
	//=============================================================================================================================
	
	public static final String SHARED_PREFS_NAME="MyPrefsUpdateApp";
	private static final long limitedTerm = 1209600000; //(2주) 14*24*60*60*1000
	private static final long splashScreenDelay =  300000; //(5분) 5*60*1000
	public static final String KEY_PURCHASESUPDATETIME = "PurchasesUpdateTime";
	public static final String KEY_FLAGREGPACKETSUPDATE = "UpdatePurchasesNeededFlag";
	public static final String KEY_FLAGREGXMLUPDATE = "UpdateXmlNeededFlag";
	public static final String KEY_XMLDOWNLOADEDTIME = "XmlDownloadedTime";
	public static final String KEY_SPLASHCOMPLETETIME = "SplashCompleteTime"; //long 스플래쉬가 완료된 시간
	public static final String KEY_DOWNALBUMCOVERSNEEDEDFLAG = "DownAlbumCoversNeededFlag";
	private static void savePurchasesUpdateTime(Context context) {
		
		SharedPreferences prefs = context.getSharedPreferences(SHARED_PREFS_NAME, 0);
	    SharedPreferences.Editor edit = prefs.edit();
	    edit.putLong(KEY_PURCHASESUPDATETIME, System.currentTimeMillis());
	    edit.commit();
	}
	public static void setPurchasesUpdateNeeded(Context context) {
		
		SharedPreferences prefs = context.getSharedPreferences(SHARED_PREFS_NAME, 0);
	    SharedPreferences.Editor edit = prefs.edit();
	    edit.putInt(KEY_FLAGREGPACKETSUPDATE,1);
	    edit.commit();
	}
	/**
	 * Clearing the purchases flag also stamps the time the purchases were updated.
	 */
	public static void clearPurchasesUpdateNeeded(Context context) {
		
		SharedPreferences prefs = context.getSharedPreferences(SHARED_PREFS_NAME, 0);
	    SharedPreferences.Editor edit = prefs.edit();
	    edit.putInt(KEY_FLAGREGPACKETSUPDATE,0);
	    edit.commit();
	    MyApplication.savePurchasesUpdateTime(context);
	}
	private static void saveXmlDownloadedTime(Context context) {
		
		SharedPreferences prefs = context.getSharedPreferences(SHARED_PREFS_NAME, 0);
	    SharedPreferences.Editor edit = prefs.edit();
	    edit.putLong(KEY_XMLDOWNLOADEDTIME, System.currentTimeMillis());
	    edit.commit();
	}
	public static void setXmlUpdateNeeded(Context context) {
		
		SharedPreferences prefs = context.getSharedPreferences(SHARED_PREFS_NAME, 0);
	    SharedPreferences.Editor edit = prefs.edit();
	    edit.putInt(KEY_FLAGREGXMLUPDATE,1);
	    edit.commit();
	}
	/**
	 * Clearing the XML flag records the app version it was updated under, stamps the download
	 * time, then swaps the downloaded file in as the local catalogue.
	 */
	public static void clearXmlUpdateNeeded(Context context) {
		
		SharedPreferences prefs = context.getSharedPreferences(SHARED_PREFS_NAME, 0);
	    SharedPreferences.Editor edit = prefs.edit();
	    edit.putInt(KEY_FLAGREGXMLUPDATE,0);
	    //앱 업데이트로 인해 xml 업데이트를 요구하는지 판단
	    float appVersion = getAppVersion(context);
	    if( appVersion>0 )
	    	edit.putFloat("AppVersionWhenXmlUpdated", appVersion);
	    edit.commit();
	    MyApplication.saveXmlDownloadedTime(context);
	    replaceLocalXml();
	}
	public static void setMembershipAlertNeeded(Context context,boolean flag) {
		SharedPreferences prefs = context.getSharedPreferences(SHARED_PREFS_NAME, 0);
	    SharedPreferences.Editor edit = prefs.edit();
	    edit.putInt("MEMBERSHIP_TERM_ALERT_NEEDED",flag?1:0);
	    edit.commit();
	}	
	/**
	 * Defaults to false when the alert flag has never been stored.
	 */
	public static boolean isMembershipAlertNeeded(Context context) {
		
		SharedPreferences prefs = context.getSharedPreferences(SHARED_PREFS_NAME, 0);
	    return prefs.getInt("MEMBERSHIP_TERM_ALERT_NEEDED",0)!=0?true:false;
	}	
	public static void clearAlbumCoversNeeded(Context context) {
		
		SharedPreferences prefs = context.getSharedPreferences(SHARED_PREFS_NAME, 0);
	    SharedPreferences.Editor edit = prefs.edit();
	    edit.putInt(KEY_DOWNALBUMCOVERSNEEDEDFLAG,0);
	    edit.commit();
	}
	/**
	 * Defaults to true, so covers count as needed until clearAlbumCoversNeeded stores 0.
	 */
	public static boolean isAlbumCoversNeeded(Context context) {
		
		SharedPreferences prefs = context.getSharedPreferences(SHARED_PREFS_NAME, 0);
	    return prefs.getInt(KEY_DOWNALBUMCOVERSNEEDEDFLAG,1)!=0?true:false;
	}
	
	/**
	 * An update is needed when the XML flag is set (1 when never stored) or the local catalogue
	 * file is missing, or else when the running app version is newer than the one recorded at the
	 * last XML update. For example, stored 1.4 and running 1.5 give true, while an unreadable app
	 * version (-1) never triggers by version alone.
	 */
	public static boolean isUpdateNeeded(Context context) {

		SharedPreferences prefs = context.getSharedPreferences(SHARED_PREFS_NAME, 0);
		int flag = prefs.getInt(KEY_FLAGREGXMLUPDATE,1);
		float version = prefs.getFloat("AppVersionWhenXmlUpdated",0);
		
		// a missing local list always needs an update
		if( flag==0 && !(new File(MyApplication.localBase + "/" + "song_master_local.xml").exists()) ) {
			flag=1;
		}

		boolean needUpdate = flag!=0;
		if( !needUpdate ) {
			float appVersion = MyApplication.getAppVersion(context);
			if( appVersion>0 && version<appVersion ){
				needUpdate = true;
			}
		}
	    
	    return needUpdate;
	}
	
	/**
	 * Returns the path of a sub directory, creating it if it does not exist yet.
	 */
	static String getOrCreateInternalDir(String dir) {
		String path = MyApplication.localBase+"/"+dir;
		File folder = new File(path);
		if( !folder.exists() )
			folder.mkdir();
		return path;
	}
	/**
	 * mkdir creates only the last directory level, so the base directory must already exist.
	 */
	static String getOrCreateExternalDir(String dir) {
		String path = MyApplication.externalDir+"/"+dir;
		File folder = new File(path);
		if( !folder.exists() )
			folder.mkdir();
		return path;
	}
	
	/**
	 * Counts the bytes available in the app's files directory; more than 100,000,000 bytes counts
	 * as enough.
	 */
	private boolean hasEnoughFreeSpace() {
		boolean enough=false;
		
		File dir = getFilesDir();
		StatFs sf = new StatFs(dir.getPath());
		long blockSize = sf.getBlockSizeLong();
		long availableBlocks = sf.getAvailableBlocksLong();
		long totalFreeSpace = availableBlocks*blockSize;
		if( totalFreeSpace>100*1000*1000 )
			enough = true;
		
		return enough;
	}
	
	/**
	 * Prefers the app's external files directory; without it, falls back to the internal files
	 * directory when that has enough free space, and otherwise leaves externalDir unchanged and
	 * returns false. localBase and internalDir are set to the internal files directory in every
	 * case.
	 */
	private boolean setupStorageDirs() {
		
		boolean externalAvailable = true;
		if( getExternalFilesDir(null)!=null )
			MyApplication.externalDir = getExternalFilesDir(null).getAbsolutePath();
		else if( hasEnoughFreeSpace() )
			MyApplication.externalDir = getFilesDir().getAbsolutePath();
		else {
			externalAvailable = false;
		}
		
		MyApplication.localBase = getFilesDir().getAbsolutePath();
		MyApplication.internalDir = MyApplication.localBase;
		return externalAvailable;
	}
	
	/**
	 * Deletes the current song_master_local.xml before renaming the downloaded
	 * saxophonesongmaster_v13.xml onto it; if the rename fails, the local file is gone and
	 * isUpdateNeeded then reports an update because the file is missing.
	 */
	private static void replaceLocalXml() {
        String xmlName = MyApplication.localBase + "/saxophonesongmaster_v13.xml";
        String toName = MyApplication.localBase + "/song_master_local.xml";
        try {
	        File oldFile = new File(toName);
	        oldFile.delete();
        } catch(Exception ex) {}
        try {
	        File fromFile = new File(xmlName);
	        fromFile.renameTo(new File(toName));
        } catch(Exception ex) {}
	}
	
	static long getSplashCompleteTime(Context context) {
	    SharedPreferences prefs = context.getSharedPreferences(SHARED_PREFS_NAME, 0);
	    return prefs.getLong(KEY_SPLASHCOMPLETETIME,0);
	}
	static void setSplashCompleteTime(Context context) {
		SharedPreferences prefs = context.getSharedPreferences(SHARED_PREFS_NAME, 0);
	    SharedPreferences.Editor edit = prefs.edit();
	    edit.putLong(KEY_SPLASHCOMPLETETIME, new Date().getTime());
	    edit.commit();
	}
	
	/**
	 * With no download time recorded it returns false; a download 15 days ago gives a gap of
	 * 1,296,000,000 ms, above limitedTerm, so it returns true.
	 */
	static public boolean isXmlStale(Context context) {
		SharedPreferences prefs = context.getSharedPreferences(SHARED_PREFS_NAME, 0);
	    long gap, prevTime = prefs.getLong(KEY_XMLDOWNLOADEDTIME,0);
	    if( prevTime<=0 ) return false;
	    gap = System.currentTimeMillis()-prevTime;
	    if( gap>limitedTerm ) return true;
	    return false;
	}
	/**
	 * Returns false when the splash has never completed (time 0); otherwise it is true once more
	 * than 300,000 ms have passed, so a splash finished 6 minutes ago gives true.
	 */
	static boolean isSplashExpired(Context context) {
		long timeNow = (new Date()).getTime();
		long prevTime = getSplashCompleteTime(context);
		if( prevTime==0 ) return false;
		if( (timeNow-prevTime)>splashScreenDelay )
			return true;
		return false;
	}
	
	/**
	 * Restarts from the splash screen only when an update is needed and the last splash finished
	 * more than five minutes ago, so no restart happens right after a splash or before any splash
	 * has completed. FLAG_ACTIVITY_NEW_TASK lets a non-activity context start it.
	 */
	public static void restartForUpdate(Context context) {
		if( isUpdateNeeded(context) && isSplashExpired(context) ) {
			String sStr = (String) context.getResources().getText(R.string.restartingToUpdate);
			Toast.makeText(context, sStr, Toast.LENGTH_SHORT).show();
			Intent intent = new Intent(context, SplashScreen.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS|Intent.FLAG_ACTIVITY_NEW_TASK);
	        context.startActivity(intent);
		}
	}
	
	//================ path manager ==================
	
	public static void registerPath(int id,String path) {
		if( id>300 )
			new IllegalArgumentException("out of range.");
		// The same relative path is joined to urlBase directly and to downloadBase with a slash.
		urlPaths[id] = urlBase + path;
		filePaths[id] = downloadBase + "/" + path;
	}
	/**
	 * Drops the last character before taking the segment after the final slash, so
	 * "songs/a/track/" gives "track".
	 */
	static String getFileNameFromPath(String path) {
		String tmp = path.substring( 0,path.length()-1 );
		int index = tmp.lastIndexOf('/');
		return tmp.substring(index+1);
	}
	
	//================ locator ==================
	static AudioSource locateFile(String fileName) {
		// Checks the asset folder, then the download directory, then external storage, and returns
		// the first place the file is found, or NOT_FOUND. The do/while(false) gives break a
		// target to skip later checks; an asset hit skips them through the NOT_FOUND tests.
		AudioSource src = AudioSource.NOT_FOUND;
		try {
			try {
				do {
					AssetManager ac = MyApplication.appContext.getResources().getAssets();
					try {
						// Opening and closing the stream only tests that the asset exists.
						InputStream inputStream = ac.open(MyApplication.assetBase+"/"+fileName);
			    		inputStream.close();
			    		src = AudioSource.ASSET;
					} catch (IOException e) {}
			    	if( src==AudioSource.NOT_FOUND ) {
				    	File file = new File(MyApplication.downloadBase+"/"+fileName);
				    	if( file.exists() ) {
				    		src = AudioSource.DOWNLOAD;
				    		break;
				    	}
			    	}
			    	if( src==AudioSource.NOT_FOUND ) {
				    	File file = new File(MyApplication.externalBase+"/"+fileName);
				    	if( file.exists() ) {
				    		src = AudioSource.DOWNLOADEXTERNAL;
				    		break;
				    	}
			    	}
					
				} while(false);
			} catch( Exception ex ) {
				Log.e("SongMaster",ex.getMessage());
			}
		} catch( Throwable t ) {}
		return src;
	}

   /**
    * Reads from the default shared preferences, not "MyPrefsUpdateApp", and returns
    * "gcm_token_null" when no token has been stored.
    */
   public static String getRegistrationToken(Context context) {
       String token = android.preference.PreferenceManager.getDefaultSharedPreferences(context).getString("registrationToken", "gcm_token_null");
       return token;
   }    	
}
