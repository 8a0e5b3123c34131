/*
 * Shows the HTML notice for the last played song with cancel and purchase buttons, and reports
 * which one closed it through the activity result. getTextForKey supplies the notice by matching
 * the song id against MyApplication.flysheets. The result is 7111 unless purchase is pressed,
 * which sets 7112 before finishing.
 */
package com.almelio.saxophonesongmaster;

import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;

import java.util.List;

public class AdvertNotiActivity extends FullscreenActivity{

    /**
     * Linear scan of MyApplication.flysheets that returns the first pair whose key matches. With
     * no match the result is an empty string, so the WebView shows an empty page.
     */
    private String getTextForKey( String key ) {
        int i;

        List<SongCatalog.StringPair> flysheets = MyApplication.flysheets;
        for(i=0; i < flysheets.size(); i++) {
            SongCatalog.StringPair flysheet = flysheets.get(i);
            if (flysheet.id.equals(key) == true) {
                return flysheet.htmlText;
            }
        }
        return "";
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if(!MyApplication.isInitialized()) {
            MyApplication.showMemoryErrorAndFinish(this);
            return;
        }

        //prepare ad play..
        String htmlText;
        try {
            // Any failure in the lookup, such as lastSongIndex lying outside songList, leaves the
            // text empty, so the screen still opens with a blank page.
            htmlText = getTextForKey(MyApplication.songList.get(MyApplication.lastSongIndex).songId);
        }
        catch (Exception e){
            htmlText = "";
        }

        setContentView(R.layout.activity_advert_noti);

        WebView web_view = (WebView) findViewById(R.id.webView);
        web_view.getSettings().setDefaultTextEncodingName("UTF-8");
        // The charset in the MIME type makes non-ASCII text in the HTML display correctly; a null
        // encoding means the data is not treated as base64.
        web_view.loadData(htmlText, "text/html; charset=utf-8", null);
        web_view.getSettings().setBuiltInZoomControls(true);
        web_view.getSettings().setDisplayZoomControls(false);

        // Default result for every other way of leaving, including cancel and the back key.
        this.setResult(7111);
        Button btncancel = (Button) findViewById(R.id.btn_cancel);
        MyApplication.applyFont(btncancel, MyApplication.TextSize.MEDIUM);
        if (null != btncancel) {
            btncancel.setOnClickListener(new Button.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finish();
                }
            });
        }

        Button btnpurchase = (Button) findViewById(R.id.btn_purchase);
        MyApplication.applyFont(btnpurchase, MyApplication.TextSize.MEDIUM);
        if (null != btnpurchase) {
            btnpurchase.setOnClickListener(new Button.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Overrides the default so the caller can tell a purchase request apart from a
                    // cancel.
                    AdvertNotiActivity.this.setResult(7112);
                    finish();
                }
            });
        }
    }
}
