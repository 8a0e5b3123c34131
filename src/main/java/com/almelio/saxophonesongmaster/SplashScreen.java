/*
 * Shows a splash image for at least two seconds while a background thread resolves a host. It then
 * swaps to a second image and moves on. During onCreate it checks whether an update download is
 * needed and a network is available. If so, it fills the first download slot and opens
 * NetworkActivity for a result. Otherwise, or once that result arrives, it opens MainActivity,
 * finishes itself and records the completion time. The handler's messages 1, 2 and 3 sequence
 * these steps on the main thread.
 */
package com.almelio.saxophonesongmaster;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.widget.ImageView;

public class SplashScreen extends Activity {
    private ImageView  logoView;
    private boolean networkSetupNeeded = false;
    private long startTime;
    private Thread loaderThread = null;
    /**
     * Created on the main thread, so its messages run there. Message 1 comes from the loader
     * thread, and each later message is scheduled by the one before it.
     */
    private Handler splashHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch(msg.what) {
                case 1:
                    //: wait until min time of show has passed
                    long diff = 2000 -(System.currentTimeMillis() - startTime);
                    if(diff > 100)
                    {
                        splashHandler.sendEmptyMessageDelayed(2, diff);
                    }
                    else splashHandler.sendEmptyMessageDelayed(2, 100);


                    break;
                case 2:
                    logoView.setImageResource(R.drawable.splash2);
                    splashHandler.sendEmptyMessageDelayed(3, 100);
                    break;
                case 3:
                    proceedToNextScreen();
                    break;
            }
            
        }
    };

    /**
     * Only an active Wi-Fi or mobile connection counts; any other connection type, or none,
     * returns false.
     */
    private boolean isNetworkConnected() {
        ConnectivityManager connManager = (ConnectivityManager)  getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = connManager.getActiveNetworkInfo();
        boolean result = false;
        boolean isWifi = false;
        boolean isMobile = false;

        if (info != null && info.isConnected()) {
            isWifi = info.getType() == ConnectivityManager.TYPE_WIFI;
            isMobile = info.getType() == ConnectivityManager.TYPE_MOBILE;
        }
        result = isWifi || isMobile;

        return result;
    }

    private void proceedToNextScreen() {
        try {
            // This sleep and the fixed one-second sleep below block the main thread while the
            // second splash image is showing.
            long diff = System.currentTimeMillis() - startTime;
            if(diff < 2000 )
            {
                Thread.sleep(2000 - diff);
            }
        } catch (Exception e) {
        }
        try {
            Thread.sleep(1000);
        }
        catch(Exception e){
        }
        if (networkSetupNeeded ) {
            // Only the first download slot is filled; the second is set to null.
            MyApplication.urlPaths[0] = "saxophonesongmaster_v13.xml";
            MyApplication.filePaths[0] = getFilesDir().getAbsolutePath() +  "/saxophonesongmaster_v13.xml";
            MyApplication.urlPaths[1] = null;
            MyApplication.filePaths[1] = null;
            Intent intent = new Intent(this, NetworkActivity.class);
            startActivityForResult(intent, 6539);
        } else {
            Intent mainIntent = new Intent(SplashScreen.this, MainActivity.class);
            mainIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            SplashScreen.this.startActivity(mainIntent);
            SplashScreen.this.finish();
            MyApplication.setSplashCompleteTime(this);
        }
    }

    /**
     * True only when a network is connected, and then only if an update is flagged or the stored
     * XML is stale.
     */
    private boolean checkNetworkRequired() {
        boolean result = MyApplication.isUpdateNeeded(this);
        if(result) {
            result = isNetworkConnected();
        }
        else  {
            if(MyApplication.isXmlStale(this)) {
                if(isNetworkConnected()) {
                    result = true;
                }
            }
        }
        return result;
    }

    @Override
    protected void onActivityResult(int actRequestCode, int result, Intent data) {
        //: clear the update flag if the download succeeded, then go to the main screen
        if(actRequestCode == 6539)
        {
            // The update flag is cleared only for this result code. Any result for this request
            // still goes on to the main screen.
            if(result == 5904) {
                MyApplication.clearXmlUpdateNeeded(SplashScreen.this);
            }
            Intent mainIntent = new Intent(SplashScreen.this, MainActivity.class);
            mainIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            SplashScreen.this.startActivity(mainIntent);
            SplashScreen.this.finish();
            MyApplication.setSplashCompleteTime(this);
        }
    }


     @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.splashscreen);
        logoView = (ImageView)findViewById(R.id.imgLogo);
        startTime = System.currentTimeMillis() ;
        MyApplication.initFontsAndMetrics(this);
        PendingDeleteUtil.deletePendingDirs(this);
        networkSetupNeeded = checkNetworkRequired();

        if(MyApplication.isXmlStale(this))
        {
            final String content = "sentTokenToServer";
            // A stale XML resets this stored preference flag to false.
            android.preference.PreferenceManager.getDefaultSharedPreferences(this).edit().putBoolean(content, false).apply();
        }
        // The host lookup runs off the main thread; message 1 is posted only after
        // resolveHostAsync returns.
        loaderThread = new Thread(new Runnable() {
            @Override
            public void run() {
                MyApplication.hostFinder.resolveHostAsync();
                splashHandler.sendEmptyMessage(1);
            }
        });
        loaderThread.start();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Leaving the screen blocks until the loader thread ends. Its message 1 is then removed in
        // onDestroy if the activity is destroyed.
        if(loaderThread.isAlive()) {
            try {
                loaderThread.join();
            }
            catch(Exception e) {
            }
        }
    }

    @Override
    public void startActivityForResult(Intent intent, int requestCode) {
        // Every request launched from here carries its own request code as an extra named
        // "RequestCode".
        intent.putExtra("RequestCode", requestCode);
        super.startActivityForResult(intent, requestCode);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A splash that is left or recreated before it moves on starts no next screen.
        splashHandler.removeCallbacksAndMessages(null);
    }
}
