/*
 * Shows one of two contact screens, chosen by the RequestCode extra of the launching intent. 9243
 * selects the partner layout; any other value, or no extra, selects the business tie-up layout.
 * Both have a back button, a header image sized from the screen's short side, and contact texts in
 * the app's fonts. The partner layout adds four more texts, while the tie-up layout has a second
 * contact block with its own image and a photo credit with clickable links. requestCode is read
 * once in onCreate and steers every branch after it.
 */
package com.almelio.saxophonesongmaster;

import android.content.Intent;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

public class BizTieUpActivity extends FullscreenActivity {

    /**
     * Stays 0 when the intent has no extras, which selects the tie-up layout.
     */
    int requestCode = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if(!MyApplication.isInitialized()) {
            MyApplication.showMemoryErrorAndFinish(this);
            return;
        }

        getSupportActionBar().hide();

        Intent intent = getIntent();
        Bundle extras = intent.getExtras();
        if (extras != null){
            // getInt gives 0 when the key is absent, so extras without RequestCode behave like no
            // extras.
            requestCode = extras.getInt("RequestCode");
        }

        if( requestCode == 9243 ) {
            setContentView(R.layout.activity_partner);
        }
        else
        {
            setContentView(R.layout.activity_biz_tie_up);
        }

        ImageButton btnBack = (ImageButton) findViewById(R.id.imgBtnBack);
        btnBack.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Finishes without setting a result.
                finish();
            }
        });

        ImageView guy1 = (ImageView) findViewById(R.id.imageViewGuy1);
        ViewGroup.LayoutParams params1 = guy1.getLayoutParams();
        // Height is two thirds of MyApplication.shortSide in integer math: 1080 gives 720, and
        // 1000 gives 666; the width keeps whatever the layout declares.
        params1.height = MyApplication.shortSide * 2 / 3;
        guy1.setLayoutParams(params1);

        {
            TextView txtView = (TextView) findViewById(R.id.joinus);
            MyApplication.applyFont(txtView, MyApplication.TextSize.MEDIUM_LARGE);
        }
        {
            TextView txtView = (TextView) findViewById(R.id.textViewC1);
            MyApplication.applyFont(txtView, MyApplication.TextSize.MEDIUM);
        }
        {
            TextView txtView = (TextView) findViewById(R.id.textViewC2);
            MyApplication.applyFont(txtView, MyApplication.TextSize.MEDIUM_SMALL);
        }
        // Ids C3 to C5 are looked up only when 9243 selected the partner layout.
        if( requestCode == 9243 ) {
            {
                TextView txtView = (TextView) findViewById(R.id.textViewC2);
                MyApplication.applyFont(txtView, MyApplication.TextSize.MEDIUM_SMALL);
            }
            {
                TextView txtView = (TextView) findViewById(R.id.textViewC3);
                MyApplication.applyFont(txtView, MyApplication.TextSize.MEDIUM_SMALL);
            }

            {
                TextView txtView = (TextView) findViewById(R.id.textViewC4);
                MyApplication.applyFont(txtView, MyApplication.TextSize.MEDIUM_SMALL);
            }
            {
                TextView txtView = (TextView) findViewById(R.id.textViewC5);
                MyApplication.applyFont(txtView, MyApplication.TextSize.MEDIUM_SMALL);
            }
        }
        {
            TextView txtView = (TextView) findViewById(R.id.textViewEmail1);
            MyApplication.applyFont(txtView, MyApplication.TextSize.MEDIUM_SMALL);
        }
        {
            TextView txtView = (TextView) findViewById(R.id.textViewEmail2);
            MyApplication.applyFont(txtView, MyApplication.TextSize.MEDIUM);
        }
        {
            TextView txtView = (TextView) findViewById(R.id.textViewPhone1);
            MyApplication.applyFont(txtView, MyApplication.TextSize.MEDIUM_SMALL);
        }

        {
            TextView txtView = (TextView) findViewById(R.id.textViewPhone2);
            MyApplication.applyFont(txtView, MyApplication.TextSize.MEDIUM);
        }

        // Second contact block with the same structure as the first, set up only for the tie-up
        // layout.
        if( requestCode != 9243 ) {
            ImageView guy2 = (ImageView) findViewById(R.id.imageViewGuy2);
            ViewGroup.LayoutParams params2 = guy2.getLayoutParams();
            params2.height = MyApplication.shortSide * 2 / 3;
            // The second image gets the same two-thirds height as the first.
            guy2.setLayoutParams(params2);


            {
                TextView txtView = (TextView) findViewById(R.id.joinus2);

                MyApplication.applyFont(txtView, MyApplication.TextSize.MEDIUM_LARGE);
            }
            {
                TextView txtView = (TextView) findViewById(R.id.textViewC12);

                MyApplication.applyFont(txtView, MyApplication.TextSize.MEDIUM);
            }
            {
                TextView txtView = (TextView) findViewById(R.id.textViewC22);

                MyApplication.applyFont(txtView, MyApplication.TextSize.MEDIUM_SMALL);
            }

            {
                TextView txtView = (TextView) findViewById(R.id.textViewEmail12);

                MyApplication.applyFont(txtView, MyApplication.TextSize.MEDIUM_SMALL);
            }
            {
                TextView txtView = (TextView) findViewById(R.id.textViewEmail22);

                MyApplication.applyFont(txtView, MyApplication.TextSize.MEDIUM);
            }
            {
                TextView txtView = (TextView) findViewById(R.id.textViewPhone12);

                MyApplication.applyFont(txtView, MyApplication.TextSize.MEDIUM_SMALL);
            }
            {
                TextView txtView = (TextView) findViewById(R.id.textViewPhone22);

                MyApplication.applyFont(txtView, MyApplication.TextSize.MEDIUM);
            }
            {
                TextView txtView = (TextView) findViewById(R.id.PhotoCredit);

                MyApplication.applyFont(txtView, MyApplication.TextSize.HALF_SMAL);

                // Makes links in the credit text respond to taps; without a movement method the
                // links are shown but do nothing when tapped.
                txtView.setMovementMethod(LinkMovementMethod.getInstance());
            }
        }
    }
}
