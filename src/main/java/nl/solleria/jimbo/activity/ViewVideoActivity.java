/*
 * Shows the video from the intent in a VideoView with standard playback controls, closing on
 * completion when the intent asks for it.
 */
package nl.solleria.jimbo.activity;

import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.widget.MediaController;
import android.widget.VideoView;

/**
 * Plays the video at the "source" extra; with "finishOnCompletion" the screen closes when the
 * video ends.
 */
public class ViewVideoActivity extends BaseActivity {

    protected VideoView videoView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        videoView = new VideoView(this);
        setContentView(videoView);

        MediaController controller = new MediaController(this);
        // Anchoring places the play, pause and seek controls over the video view.
        controller.setAnchorView(videoView);
        videoView.setMediaController(controller);
        videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                if (getIntent().getBooleanExtra("finishOnCompletion", false)) {
                    finish();
                }
            }
        });
        videoView.setVideoURI(Uri.parse(getIntent().getStringExtra("source")));
        // VideoView holds the start back until the source is prepared, so calling start right
        // after setting the URI is enough.
        videoView.start();
    }
}
