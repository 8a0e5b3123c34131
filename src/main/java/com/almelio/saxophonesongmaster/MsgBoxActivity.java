/*
 * Shows one of four confirmation dialogs as a full-screen activity, choosing the layout from the
 * "RequestCode" int extra, and reports the outcome through the activity result. Request code 3785
 * sets result 1111 as soon as it opens, and only its ok button changes that to 1112; the confirm
 * and cancel buttons just close. The notification toggle, where a layout has one, writes a 1/0
 * flag to the "MyNetworkPrefsFile" preferences each time it is clicked.
 */
package com.almelio.saxophonesongmaster;

import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.ToggleButton;

public class MsgBoxActivity extends FullscreenActivity {
	
	/**
	 * Stays -1 when the intent carries no extras, which falls to the default branch and closes the
	 * activity.
	 */
	private int _requestCode = -1;
	ToggleButton checkNoti;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // Application state is checked first; when it is not set up, the activity shows an error
        // and finishes before touching any layout.
        if( !MyApplication.isInitialized() ) {
			MyApplication.showMemoryErrorAndFinish(this);
			return;
		}

        Bundle extras = getIntent().getExtras();
        if( extras!=null )
        	_requestCode = extras.getInt("RequestCode");
        // Codes 3786 and 3785 also lock the screen to landscape before inflating their layout.
        switch( _requestCode ) {
        case 3786:
        	setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        	setContentView(R.layout.activity_msgbox_nomadi_confirm);
        	break;
        case 3787:
        	setContentView(R.layout.activity_msgbox_unpurchased_confirm);
        	break;
        case 3789:
        	setContentView(R.layout.activity_msgbox_delete_cancel);
        	break;
        case 3785:
        	setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
			// Set before any button is pressed, so leaving by back, confirm or cancel still
			// returns 1111 to the caller.
			setResult(1111);
			setContentView(R.layout.activity_msgbox_cancel_connect);
        	break;
        default:
        	// finish() does not end onCreate, so the lookups below still run; applyFont ignores a
        	// null view and every button is null-checked.
        	finish();
        	break;
        }
        // Only the 3785 layout uses the smaller text size for its two message lines.
        if( _requestCode == 3785 ) {
            TextView msgView = (TextView) findViewById(R.id.textView1);
            MyApplication.applyFont(msgView, MyApplication.TextSize.MEDIUM_SMALL);
            msgView = (TextView) findViewById(R.id.textView2);
            MyApplication.applyFont(msgView, MyApplication.TextSize.MEDIUM_SMALL);
        }
        else {
            TextView msgView = (TextView) findViewById(R.id.textView1);
            MyApplication.applyFont(msgView, MyApplication.TextSize.MEDIUM);
            msgView = (TextView) findViewById(R.id.textView2);
            MyApplication.applyFont(msgView, MyApplication.TextSize.MEDIUM);
        }

		// A layout holds only some of the three buttons, so each lookup is null-checked before a
		// listener is attached.
		Button btn = (Button) findViewById(R.id.btn_confirm);
        MyApplication.applyFont(btn, MyApplication.TextSize.MEDIUM);
        if( btn!=null ) {
        	btn.setOnClickListener(new View.OnClickListener() {				
				@Override
				public void onClick(View v) {
					finish();
				}
			});
        }
        btn = (Button) findViewById(R.id.btn_cancel);
        MyApplication.applyFont(btn, MyApplication.TextSize.MEDIUM);
        if( btn!=null ) {
        	btn.setOnClickListener(new View.OnClickListener() {				
				@Override
				public void onClick(View v) {
					finish();
				}
			});
        }
        btn = (Button) findViewById(R.id.btn_ok);
        MyApplication.applyFont(btn, MyApplication.TextSize.MEDIUM);
        if( btn!=null ) {
        	btn.setOnClickListener(new View.OnClickListener() {				
				@Override
				public void onClick(View v) {
					setResult(1112);
					finish();
				}
			});
        }
        
        checkNoti = (ToggleButton) findViewById(R.id.check_noti);
        if( checkNoti!=null ) {
        	checkNoti.setOnClickListener(new View.OnClickListener() {				
				@Override
				public void onClick(View v) {
					// commit() writes synchronously, so the choice is stored before the dialog can
					// close.
					SharedPreferences pref = getSharedPreferences("MyNetworkPrefsFile", 0);
				    SharedPreferences.Editor edit = pref.edit();
					if( checkNoti.isChecked() )
						edit.putInt("DonotAskUserSelectionForMadiPractice",1);
					else
						edit.putInt("DonotAskUserSelectionForMadiPractice",0);
					edit.commit();
				}
			});
        }
    }
}
