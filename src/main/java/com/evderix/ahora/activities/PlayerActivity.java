/*
 * Plays a video full screen: a VideoView built in code becomes the whole content view, gets
 * playback controls, and starts on the URI parsed from the "url" extra of the starting Intent.
 */
package com.evderix.ahora.activities;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.widget.MediaController;
import android.widget.VideoView;

/**
 * Reproduce el video de la url recibida en el extra "url".
 */
public class PlayerActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        VideoView videoView = new VideoView(this);
        setContentView(videoView);
        videoView.setMediaController(new MediaController(this));
        videoView.setVideoURI(Uri.parse(getIntent().getStringExtra("url")));
        videoView.start();
    }
}
