/*
 * Reads the image location from shared application state rather than from the launching intent, so
 * MyApplication.albumCoverPath must be set before this activity starts.
 */
package com.almelio.saxophonesongmaster;

import android.net.Uri;
import android.os.Bundle;
import android.view.MotionEvent;
import android.widget.ImageView;

/**
 * Full-screen view of the image at MyApplication.albumCoverPath. Any touch closes it.
 */
public class AlbumCoverActivity extends FullscreenActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if(!MyApplication.isInitialized()) {
            MyApplication.showMemoryErrorAndFinish(this);
            return;
        }
        setContentView(R.layout.activity_album_cover);

        ImageView img = (ImageView) findViewById(R.id.imageView2);
        String urlString = MyApplication.albumCoverPath;

        // With no path, the image view keeps whatever the layout gives it.
        if( urlString != null ) {
            Uri imageUri = Uri.parse(urlString);
            img.setImageURI(imageUri);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Finishes on the first touch event that reaches the activity, normally the finger going
        // down, and consumes it.
        finish();
        return true;
    }
}
