/*
 * Decides whether a server message lets a song purchase through and tracks an event lifecycle,
 * keeping all state in the private "MyPrefsEventData" preferences file. processPurchase,
 * startEvent and tryStartEvent first write event state and a pending report state, then call
 * sendReport, which builds a payload and starts a ReportTask. That task posts to the app server
 * and clears the pending report only on success. A report that is not cleared is sent again on the
 * next sendReport call. Event state moves from none to nonexclusive or exclusive, then to
 * completed once tryStartEvent finds the end time passed.
 */
package com.almelio.saxophonesongmaster;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.TimeUnit;

public class NotificationFilter {
	/**
	 * Event state values stored under EVENT_DATA_EVENT_STATE; getEventState treats anything
	 * outside 0..3 as none.
	 */
	private static int EVENT_STATE_NONE = 0;
	private static int EVENT_STATE_NONEXCLUSIVE = 1;
	private static int EVENT_STATE_EXCLUSIVE = 2;
	private static int EVENT_STATE_COMPLETED = 3;
	
	/**
	 * Pending report states stored under EVENT_DATA_REPORT_DELAYED; 0 means nothing to send, and
	 * sendReport returns early on it.
	 */
	private static int REPORT_STATE_EMPTY_X = 0;
	private static int REPORT_STATE_NONEXCLUSIVE = 1;
	private static int REPORT_STATE_EXCLUSIVE = 2;	
	private static int REPORT_STATE_FIRST = 3;
	private static int REPORT_STATE_SECOND = 4;	
	
	
	/**
	 * A non-empty period is a day count from now; otherwise the end date is used. For example,
	 * period "3" gives now + 259,200,000 ms. Any parse failure returns 0, which isEventExpired
	 * treats as already past.
	 */
	static long computeEndTime( ServerMessage messagePayload ) {
		long endTime = 0;
    	String periodday = messagePayload.getPeriod();
    	if( !periodday.equals( "" ) ) {
    		try {    			
    			int days = Integer.parseInt( periodday );    		
    			endTime = currentTimeMillis() + days * 24 * 60 * 60 * 1000L;
    		}
    		catch( Exception e ) {
    		}
    	}
    	else {
    		String endday = messagePayload.getEndDate();    	
        	DateFormat format = new SimpleDateFormat("yyyy-MM-dd hh:mm:ss");
    		try {
    			// Appending the end-of-day time lets the event run through the whole end date
    			// instead of ending at its start.
    			Date convertedDate = format.parse( endday + " 23:59:59" );
    			endTime = convertedDate.getTime();
    		} catch( Exception e ) {
    		}
    	}
    	return endTime;
	}
	
	/**
	 * Falls back to 365 days when the text is not an integer. For example, "30" gives
	 * 2,592,000,000 ms.
	 */
	static long daysToMillis( String days ) {
		long threshold = TimeUnit.DAYS.toMillis( 365 );
		try {
			threshold = Integer.parseInt( days ) * 24 * 60 * 60 * 1000L;
		}
		catch( Exception e ) {
			// If conversion failed use default
		}
		return threshold;
	}
	
	static int getPurchaseCount() {
    	SongDbAdapter dataManager = MyApplication.getDataManager(); 
    	return (int) dataManager.countPurchases();
	}
	
	
	/**
	 * An end time that was never stored reads as 0, so it always counts as expired.
	 */
	public static boolean isEventExpired( Context activity ) {
    	return getEndTime( activity ) < currentTimeMillis();
	}
	
	
	/**
	 * Active means nonexclusive or exclusive; none and completed both count as inactive.
	 */
	public static boolean isEventActive( Context activity ) {
		int stat = getEventState( activity );
		return !( stat == EVENT_STATE_NONE || stat == EVENT_STATE_COMPLETED );
	}
	
	public static boolean isActiveAndNotExpired( Context activity ) {
		return isEventActive( activity ) && !isEventExpired( activity );
	}

	static void markEventCompleted( Context activity ) {
    	setEventState( activity, EVENT_STATE_COMPLETED );    		
	}

	/**
	 * With no stored purchase time the default 0 is used, so the difference is the whole epoch
	 * time and exceeds any realistic threshold.
	 */
	static boolean isCooldownOver( Context activity, long threshold ) {
		// Check threshold period since last purchase
		long lastPurchase = NotificationFilter.getLastNonMbrPurchaseTime( activity );
		Date currentDate = new Date();
		long diff = currentDate.getTime() - lastPurchase;
		return diff > threshold;
	}
	

	/**
	 * The cooldown threshold comes from the message's threshold field in days, with a 365-day
	 * default.
	 */
	static boolean isPurchaseAllowed( Context activity, ServerMessage messagePayload ) {		
		int songTotal = getPurchaseCount( );

		return ( songTotal >= 0 )
			&& isCooldownOver( activity, daysToMillis( messagePayload.getThreshold() ) );

	}
	
	/**
	 * Stored with commit, so the value is written before sendReport reads it back as the report
	 * payload.
	 */
	public static void setResponse( Context activity, String resp ) {
		SharedPreferences.Editor editor = activity.getSharedPreferences("MyPrefsEventData", Context.MODE_PRIVATE).edit();
		editor.putString( "EVENT_DATA_RESPONCE", resp );
		editor.commit();
	}
	public static String getResponse( Context activity ) {
		SharedPreferences prefs = activity.getSharedPreferences("MyPrefsEventData", Context.MODE_PRIVATE);
		return prefs.getString( "EVENT_DATA_RESPONCE", "" );
	}	

	public static void setSongId( Context activity, String songid ) {
		SharedPreferences.Editor editor = activity.getSharedPreferences("MyPrefsEventData", Context.MODE_PRIVATE).edit();
		editor.putString( "EVENT_DATA_SONG_ID", songid );
		editor.commit();
	}


	/**
	 * Returns "0" when no song id has been stored.
	 */
	public static String getSongId( Context activity ) {
		SharedPreferences prefs = activity.getSharedPreferences("MyPrefsEventData", Context.MODE_PRIVATE);
		return prefs.getString( "EVENT_DATA_SONG_ID", "0" );
	}
	
	/**
	 * Payload precedence: the stored response, else the song id when the response is empty, and
	 * for the first and second report states, the first bought song id in place of both.
	 */
	static void sendReport( Context activity ) {
		int reportState = getReportDelayed( activity );
		if( reportState == REPORT_STATE_EMPTY_X ) {
			return;
		}

		String token = MyApplication.getRegistrationToken( activity );
		String response = getResponse( activity );
		String songid = getSongId( activity );
		if( response.equals( "" ) ) {
			response = songid;
		}
		if( reportState == REPORT_STATE_FIRST || reportState == REPORT_STATE_SECOND ) {
			// report the first purchased song of the event
			response = getFirstBuySongId( activity );
		}
		
		// When the token equals this value, nothing is sent but the pending report state stays
		// stored, so a later call can still send it.
		if( !token.equals("gcm_token_null") ) {
	        new ReportTask( activity ).execute( token, Integer.toString( reportState ), response );
		}
	}
	
	/**
	 * Exclusive state is written before sendReport runs; processPurchase later keeps it rather
	 * than downgrading it to nonexclusive.
	 */
	public static void startEvent( Context activity, String songid ) {
		setEventState( activity, EVENT_STATE_EXCLUSIVE );
		setSongId( activity, songid );
		setReportDelayed( activity, REPORT_STATE_EXCLUSIVE );
		sendReport( activity );
	}
	
	/**
	 * Returns true only when this call moved an active, past-end event to completed. Any pending
	 * report is sent in either case.
	 */
	public static boolean tryStartEvent( Context activity ) {
		boolean wasExpired = false;
		
		if( isEventActive( activity ) ) {
			if( isEventExpired( activity ) ) {
				markEventCompleted( activity );
				wasExpired = true;
			}
		}
		sendReport( activity );
		return wasExpired;
	}
	
	
	/**
	 * The end time is computed before any state changes, and the purchase count is read again for
	 * the response. For example, 5 purchases give "Y5" when allowed and "N5" when not. Both
	 * branches queue a nonexclusive report.
	 */
	public static boolean processPurchase( Context activity, ServerMessage messagePayload ) {
		long endTime = computeEndTime( messagePayload );		

		boolean allowed = isPurchaseAllowed( activity, messagePayload );
		int songTotal = getPurchaseCount( );
		
		if( allowed ) {
			// Allow this song through
        	setFirstBuySongMarked( activity, false );
        	setStartTime( activity, new Date().getTime() );
        	setEndTime( activity, endTime );
        	if( getEventState( activity ) != EVENT_STATE_EXCLUSIVE ) {
        		setEventState( activity, EVENT_STATE_NONEXCLUSIVE );
        	}
			setReportDelayed( activity, REPORT_STATE_NONEXCLUSIVE );
			setResponse( activity, "Y" + Integer.toString( songTotal ) );
			sendReport( activity );
			return true;
		}
		else {
			// Don't allow song through
			setReportDelayed( activity, REPORT_STATE_NONEXCLUSIVE );
			setResponse( activity, "N" + Integer.toString( songTotal ) );
			sendReport( activity );
			return false;
		}
	}
	
	
	
	

    static void setEventState( Context activity, int state ) {
    	SharedPreferences.Editor editor = activity.getSharedPreferences("MyPrefsEventData", Context.MODE_PRIVATE).edit();
    	editor.putInt( "EVENT_DATA_EVENT_STATE", state );
        editor.commit();    	
	}

    /**
     * A missing key reads as 0, which is the none state.
     */
    static int getEventState( Context activity ) {
    	SharedPreferences prefs = activity.getSharedPreferences("MyPrefsEventData", Context.MODE_PRIVATE);
    	int state = prefs.getInt( "EVENT_DATA_EVENT_STATE", 0 );
    	if( state < EVENT_STATE_NONE || state > EVENT_STATE_COMPLETED ) {
    		state = EVENT_STATE_NONE;
    	}
		return state;
	}
		
    static void setFirstBuySongMarked( Context activity, boolean marked ) {
    	SharedPreferences.Editor editor = activity.getSharedPreferences("MyPrefsEventData", Context.MODE_PRIVATE).edit();
    	editor.putBoolean( "EVENT_DATA_FIRST_BUYSONG_ID_MARKED", marked );
        editor.commit();
	}
    
    static boolean isFirstBuySongMarked( Context activity ) {
    	SharedPreferences prefs = activity.getSharedPreferences("MyPrefsEventData", Context.MODE_PRIVATE);
    	return prefs.getBoolean( "EVENT_DATA_FIRST_BUYSONG_ID_MARKED", false );
	}
    
	public static void setFirstBuySongId( Context activity, String id ) {
		SharedPreferences.Editor editor = activity.getSharedPreferences("MyPrefsEventData", Context.MODE_PRIVATE).edit();
		editor.putString( "EVENT_DATA_FIRST_BUYSONG_ID", id );
		editor.commit();
	}


	/**
	 * Returns "fbs" when no first bought song id has been stored.
	 */
	public static String getFirstBuySongId( Context activity ) {
		SharedPreferences prefs = activity.getSharedPreferences("MyPrefsEventData", Context.MODE_PRIVATE);
		return prefs.getString( "EVENT_DATA_FIRST_BUYSONG_ID", "fbs" );
	}

	
	static void setLastNonMbrPurchaseTime( Context activity, long time ) {
		SharedPreferences.Editor editor = activity.getSharedPreferences("MyPrefsEventData", Context.MODE_PRIVATE).edit();
		editor.putLong( "LAST_NON_MBR_PURCHASE_TIME", time );
		editor.commit();
	}

	static long getLastNonMbrPurchaseTime( Context activity ) {
		SharedPreferences prefs = activity.getSharedPreferences("MyPrefsEventData", Context.MODE_PRIVATE);
		return prefs.getLong( "LAST_NON_MBR_PURCHASE_TIME", 0 );
	}
	
	
	static void setStartTime( Context activity, long time ) {
		SharedPreferences.Editor editor = activity.getSharedPreferences("MyPrefsEventData", Context.MODE_PRIVATE).edit();
		editor.putLong( "EVENT_DATA_START_TIME", time );
		editor.commit();
	}


	static long getStartTime( Context activity ) {
		SharedPreferences prefs = activity.getSharedPreferences("MyPrefsEventData", Context.MODE_PRIVATE);
		return prefs.getLong( "EVENT_DATA_START_TIME", 0 );
	}


	static void setEndTime( Context activity, long time ) {
		SharedPreferences.Editor editor = activity.getSharedPreferences("MyPrefsEventData", Context.MODE_PRIVATE).edit();
		editor.putLong( "EVENT_DATA_END_TIME", time );
		editor.commit();
	}


	static long getEndTime( Context activity ) {
		SharedPreferences prefs = activity.getSharedPreferences("MyPrefsEventData", Context.MODE_PRIVATE);
		return prefs.getLong( "EVENT_DATA_END_TIME", 0 );
	}
	
	
	static void setReportDelayed( Context activity, int delay ) {
		SharedPreferences.Editor editor = activity.getSharedPreferences("MyPrefsEventData", Context.MODE_PRIVATE).edit();
		editor.putInt( "EVENT_DATA_REPORT_DELAYED", delay );
		editor.commit();
	}


	/**
	 * Out-of-range values read as 0, so sendReport treats them as nothing pending.
	 */
	static int getReportDelayed( Context activity ) {
		SharedPreferences prefs = activity.getSharedPreferences("MyPrefsEventData", Context.MODE_PRIVATE);
		int delay = prefs.getInt( "EVENT_DATA_REPORT_DELAYED", 0 );
		if( delay < REPORT_STATE_EMPTY_X || delay > REPORT_STATE_SECOND ) {
			delay = 0;
		}
		return delay;
	}

	
	static long currentTimeMillis() {
		return new Date().getTime();
	}
	
	/**
	 * Expects three parameters in order: token, report state as text, and payload. The Context is
	 * kept so that results can be written back on the main thread.
	 */
	static class ReportTask extends AsyncTask<String, Void, Boolean> {
		Context context;
	 
	    public ReportTask( Context context ) {
	        this.context = context;
	    }
	 
	    @Override
	    protected Boolean doInBackground( String... params ) {
	    	// Stays false if any exception is thrown, which leaves the pending report in place for
	    	// a later attempt.
	    	Boolean bResult = false;
	        try {
	        	String token = params[ 0 ];
	        	String reportState = params[ 1 ];
	        	String songId = params[ 2 ];       	
	            AppServerClient tokenSender = new AppServerClient(null);
	    		String result = tokenSender.sendEventHistory(token, reportState, songId);
				if( result == "" ) {
					bResult = true;
				}
	        } 
	        catch (Exception e) {
	        	e.printStackTrace();
	        }
	        
	        return bResult;
	    }
	 
	    @Override
	    protected void onPostExecute( Boolean result ) {
	    	// Clearing both the report state and the response makes the next sendReport return
	    	// early until new state is queued.
	    	if( result ) {
	    		// clear report data
	    		NotificationFilter.setReportDelayed( context, 0 );
	    		NotificationFilter.setResponse( context, "" );
	    	}
	    }
	}
}
