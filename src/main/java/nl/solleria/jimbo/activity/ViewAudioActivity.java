/*
 * Plays the audio named in the intent with a MediaPlayer that the screen holds from creation until
 * it is destroyed, showing only a centred label meanwhile. Preparation runs asynchronously,
 * playback starts from the prepared callback, and completion may close the screen.
 */
package nl.solleria.jimbo.activity;

import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.widget.TextView;

import java.io.IOException;

import nl.solleria.jimbo.route.R;

/**
 * Plays the audio at the "source" extra; with "finishOnCompletion" the screen closes when the
 * audio ends. Leaving the screen stops the audio.
 */
public class ViewAudioActivity extends BaseActivity {

    protected static final String TAG = "viewAudio";
    protected MediaPlayer mediaPlayer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextView label = new TextView(this);
        label.setGravity(Gravity.CENTER);
        label.setText(R.string.playing_audio);
        setContentView(label);

        mediaPlayer = new MediaPlayer();
        // Both listeners are attached before prepareAsync, so neither callback can be missed.
        mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                mp.start();
            }
        });
        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                // The extra defaults to false, so without it the screen stays open on its label
                // after the audio ends.
                if (getIntent().getBooleanExtra("finishOnCompletion", false)) {
                    finish();
                }
            }
        });
        try {
            mediaPlayer.setDataSource(this, Uri.parse(getIntent().getStringExtra("source")));
            mediaPlayer.prepareAsync();
        } catch (IOException e) {
            Log.e(TAG, "Cannot play " + getIntent().getStringExtra("source"), e);
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        // Frees the player, which also ends playback when the screen goes away before the audio
        // ends.
        mediaPlayer.release();
        super.onDestroy();
    }
}
