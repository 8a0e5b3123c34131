/*
 * Home screen with a single button that opens the PlayVideo activity.
 */
package com.almelio.saxophonesongmaster;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

public class Home extends Activity {

    Button playButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home);

        playButton = (Button)findViewById(R.id.playmovie);
        playButton.setOnClickListener(new PlayClickListener());
    }

    private class PlayClickListener implements View.OnClickListener {

        @Override
        public void onClick(View view) {
            // Uses the clicked view's context to build an explicit intent for PlayVideo.
            Intent intent = new Intent(view.getContext(),PlayVideo.class);
            startActivity(intent);


        }

    }

}
