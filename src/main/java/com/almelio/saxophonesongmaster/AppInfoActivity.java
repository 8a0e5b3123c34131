/*
 * Builds the app information screen: a back button, a version line, credit texts in the app's
 * fonts, and image links to a video screen and an external website. Touching the saxophone image
 * feeds a tap counter kept in two fields. Seven quick taps open a dialog showing the registration
 * token from MyApplication followed by a fixed file name. Most of onCreate applies font sizes view
 * by view in the same pattern.
 */
package com.almelio.saxophonesongmaster;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

public class AppInfoActivity extends FullscreenActivity {

    /**
     * Taps counted in the current window; reset to 1 whenever a new window starts.
     */
    private int tapCount = 0;
    /**
     * Time of the tap that opened the current window, in milliseconds; 0 means no tap yet.
     */
    private long lastTapTime = 0;
    /**
     * Activity reference used by the listeners that start other activities.
     */
    private Context activityContext;

    /**
     * Shows a modal dialog whose only content is the token followed by a fixed file name; the
     * button and cancel do nothing beyond closing it.
     */
    private void showInfoDialog()
    {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);

        // set title
        alertDialogBuilder.setIcon(android.R.drawable.ic_dialog_alert);
        alertDialogBuilder.setTitle( getString(R.string.info) );

        // set dialog message
        String msg = MyApplication.getRegistrationToken(this) + "saxophonesongmaster_v13.xml";
        
        alertDialogBuilder
                .setMessage(msg)
                .setPositiveButton("확인", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                    }
                });
        {
            // create alert dialog
            Dialog alertDialog = alertDialogBuilder.create();
            // Touches outside do not dismiss it; the OK button or the back key still do.
            alertDialog.setCanceledOnTouchOutside(false);

            // show it
            alertDialog.show();
        }
    }

    /**
     * Counts finger lifts on the image. The window starts at the first tap and later taps do not
     * move it, so all seven taps must fall within 3000 ms of the first.
     */
    private class TapEasterEggListener implements View.OnTouchListener {

        @Override
        public boolean onTouch(View view, MotionEvent event) {
            if (event.getAction() == MotionEvent.ACTION_UP) {
                long currentTime = System.currentTimeMillis();

                // Example: taps at 0, 400, 800, 1200, 1600, 2000 and 2400 ms reach a count of 7
                // and show the dialog; a tap at 3500 ms starts a new window with a count of 1.
                if (lastTapTime == 0 || (currentTime - lastTapTime) > 3000) {
                    lastTapTime = currentTime;
                    tapCount = 1;
                } else {
                    tapCount++;
                }

                // Equality rather than at-least, so an eighth or ninth tap in the same window does
                // not open the dialog again.
                if (tapCount == 7) {
                    showInfoDialog();
                }
            }
            // Consuming every event, including the initial down, is what makes the view deliver
            // the later up event to this listener.
            return true;
        }
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (!MyApplication.isInitialized()) {
            MyApplication.showMemoryErrorAndFinish(this);
            return;
        }

        // Load Activity layout
        activityContext = this;

        getSupportActionBar().hide();

        setContentView(R.layout.activity_app_info);

        // Back only finishes, returning to whichever screen started this one.
        ImageButton btnBack = (ImageButton) findViewById(R.id.imgBtnBack);
        btnBack.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
            }
        });

        ImageView sax = (ImageView) findViewById(R.id.imageViewSax);
        // Only this image counts taps; the counter lives in the activity's fields, so it persists
        // while the screen stays open.
        sax.setOnTouchListener(new TapEasterEggListener());

        //initVer
        {
            TextView txtView = (TextView) findViewById(R.id.verString);
            MyApplication.applyFont(txtView, MyApplication.TextSize.SMALL);
            try {
                // versionName of the installed package, with MyApplication.versionInfo.xmlVersion
                // appended in parentheses when known: versionName V and xmlVersion X give Ver
                // V(X).
                String version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
                if( MyApplication.versionInfo.xmlVersion != null )
                    version += "(" + MyApplication.versionInfo.xmlVersion + ")";
                txtView.setText("Ver " + version);
            }
            catch (Exception e){
                // A missing package record or a null versionInfo lands here, and a placeholder is
                // shown instead of a version.
                txtView.setText("...");
            }
        }

        // apply custom font
        {
            // The remaining blocks only set fonts: the Task texts use SMALL, the matching Labor
            // texts MEDIUM_SMALL, and the headings MEDIUM.
            TextView txtView = (TextView) findViewById(R.id.textViewCopyRight);
            MyApplication.applyFont(txtView, MyApplication.TextSize.HALF_SMAL);
        }
        {
            TextView txtView = (TextView) findViewById(R.id.textViewAppInfo);
            MyApplication.applyFont(txtView, MyApplication.TextSize.SMALL);
        }
        {
            TextView txtView = (TextView) findViewById(R.id.textViewWWW);
            MyApplication.applyFont(txtView, MyApplication.TextSize.SMALL);
        }
        {
            TextView txtView = (TextView) findViewById(R.id.textViewProducers);

            MyApplication.applyFont(txtView, MyApplication.TextSize.MEDIUM);
        }
        {
            TextView txtView = (TextView) findViewById(R.id.textViewTask1);
            MyApplication.applyFont(txtView, MyApplication.TextSize.SMALL);
        }
        {
            TextView txtView = (TextView) findViewById(R.id.textViewLabor1);
            MyApplication.applyFont(txtView, MyApplication.TextSize.MEDIUM_SMALL);
        }
        {
            TextView txtView = (TextView) findViewById(R.id.textViewTask2);
            MyApplication.applyFont(txtView, MyApplication.TextSize.SMALL);
        }
        {
            TextView txtView = (TextView) findViewById(R.id.textViewLabor2);
            MyApplication.applyFont(txtView, MyApplication.TextSize.MEDIUM_SMALL);
        }
        {
            TextView txtView = (TextView) findViewById(R.id.textViewTask3);
            MyApplication.applyFont(txtView, MyApplication.TextSize.SMALL);
        }
        {
            TextView txtView = (TextView) findViewById(R.id.textViewLabor3);
            MyApplication.applyFont(txtView, MyApplication.TextSize.MEDIUM_SMALL);
        }
        {
            TextView txtView = (TextView) findViewById(R.id.textViewTask4);
            MyApplication.applyFont(txtView, MyApplication.TextSize.SMALL);
        }
        {
            TextView txtView = (TextView) findViewById(R.id.textViewLabor4);
            MyApplication.applyFont(txtView, MyApplication.TextSize.MEDIUM_SMALL);
        }
        {
            TextView txtView = (TextView) findViewById(R.id.textViewTask5);
            MyApplication.applyFont(txtView, MyApplication.TextSize.SMALL);
        }
        {
            TextView txtView = (TextView) findViewById(R.id.textViewLabor5);
            MyApplication.applyFont(txtView, MyApplication.TextSize.MEDIUM_SMALL);
        }
        {
            TextView txtView = (TextView) findViewById(R.id.textViewTask6);
            MyApplication.applyFont(txtView, MyApplication.TextSize.SMALL);
        }
        {
            TextView txtView = (TextView) findViewById(R.id.textViewLabor6);
            MyApplication.applyFont(txtView, MyApplication.TextSize.MEDIUM_SMALL);
        }
        {
            TextView txtView = (TextView) findViewById(R.id.textViewTask7);
            MyApplication.applyFont(txtView, MyApplication.TextSize.SMALL);
        }
        {
            TextView txtView = (TextView) findViewById(R.id.textViewLabor7);
            MyApplication.applyFont(txtView, MyApplication.TextSize.MEDIUM_SMALL);
        }

        {
            TextView txtView = (TextView) findViewById(R.id.textViewCredits);
            MyApplication.applyFont(txtView, MyApplication.TextSize.MEDIUM);
        }
        {
            TextView txtView = (TextView) findViewById(R.id.textViewcrd1);
            MyApplication.applyFont(txtView, MyApplication.TextSize.SMALL);
        }

        {
            TextView txtView = (TextView) findViewById(R.id.textViewCrd2);
            MyApplication.applyFont(txtView, MyApplication.TextSize.SMALL);
        }
        {
            TextView txtView = (TextView) findViewById(R.id.textViewCrd3);
            MyApplication.applyFont(txtView, MyApplication.TextSize.SMALL);
        }
        {
            TextView txtView = (TextView) findViewById(R.id.textViewCrd4);
            MyApplication.applyFont(txtView, MyApplication.TextSize.SMALL);
        }

        ImageView logo4 = (ImageView) findViewById(R.id.imageViewYoutube);
        logo4.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The target is handed over through MyApplication.videoPath rather than the
                // intent, so it must be set before the activity starts.
                MyApplication.videoPath = "S56-9BeYY_0";
                // Uses activityContext rather than this, because inside the listener this refers
                // to the anonymous class.
                Intent intent = new Intent(activityContext, YoutubeViewActivity.class);
                startActivity(intent);
            }
        });

        ImageView superpowered = (ImageView) findViewById(R.id.imageSuperpowered);
        superpowered.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the external site in an app that handles web links, leaving this screen on
                // the back stack.
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://superpowered.com"));
                startActivity(browserIntent);
            }
        });

        {
            TextView txtView = (TextView) findViewById(R.id.textViewPrivInfo);
            MyApplication.applyFont(txtView, MyApplication.TextSize.MEDIUM);
        }
        {
            TextView txtView = (TextView) findViewById(R.id.textViewPrivInfoLink);
            MyApplication.applyFont(txtView, MyApplication.TextSize.SMALL);
        }
    }
}
