/*
 * Shows one score image in a zoomable view, taken from the path in MyApplication.scorePath. If the
 * app is not initialized or no path is set, the activity ends at once. A path starting with "/" is
 * handed to the view as a URI; any other path is decoded from the app assets. On destroy the
 * displayed bitmap is recycled and cleared.
 */
package com.almelio.saxophonesongmaster;

import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import java.io.IOException;
import java.io.InputStream;

public class ScoreViewActivity extends FullscreenActivity {
    TouchImageView imageView;
    /**
     * Any exception is swallowed, such as a missing drawable or one that is not a BitmapDrawable,
     * so destruction carries on.
     */
    private void recycleImage()
    {
        try {
            imageView = (TouchImageView) findViewById(R.id.bottomImage);
            ((BitmapDrawable) imageView.getDrawable()).getBitmap().recycle();
            imageView.setImageBitmap(null);
        }
        catch(Exception e)
        {

        }
    }
    /**
     * Returns null when the asset cannot be opened, and when decodeStream cannot decode it. The
     * stream is closed in every case.
     */
    private Bitmap loadAssetBitmap(String filePath) {
        AssetManager mgr = getAssets();
        InputStream in = null;
        Bitmap png = null;
        try {
            in = mgr.open(filePath);
            png = BitmapFactory.decodeStream(in);
        } catch (IOException e) {
            Log.v("SongMaster", "Faile to getbitmap " + filePath);
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    //ignore could'nt close inputStream
                }
            }
        }
        return png;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (!MyApplication.isInitialized()) {
            MyApplication.showMemoryErrorAndFinish(this);
            return;
        }
        if(MyApplication.scorePath == null)
        {
            finish();
            return;
        }
        Bitmap bitmap = null;
        View decorView = getWindow().getDecorView();
        int uiOptions = View.SYSTEM_UI_FLAG_FULLSCREEN;
        decorView.setSystemUiVisibility(uiOptions);
        getSupportActionBar().hide();
        setContentView(R.layout.activity_score_view);
        imageView =  (TouchImageView) findViewById(R.id.bottomImage);
        // Paths starting with "/" are treated as file paths and loaded by the view through a URI;
        // anything else is read as an asset name.
        if(MyApplication.scorePath.startsWith("/"))
        {
            imageView.setImageURI(Uri.parse(MyApplication.scorePath));
        }
        else
        {
            bitmap = loadAssetBitmap(MyApplication.scorePath);
            imageView.setImageBitmap(bitmap);
        }

        imageView.setMaxZoom(4f);
        imageView.setMinZoom(0.2f);
        imageView.setScrollPosition(0.5f,0);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Runs after super.onDestroy, looking the view up again before freeing its bitmap.
        recycleImage();
    }


}
