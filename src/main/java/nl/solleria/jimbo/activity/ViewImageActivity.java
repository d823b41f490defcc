package nl.solleria.jimbo.activity;

import android.os.Bundle;
import android.widget.ImageView;

import com.squareup.picasso.Picasso;

/**
 * Shows the image at the URL of the "source" extra, fitted to the screen.
 */
public class ViewImageActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ImageView imageView = new ImageView(this);
        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        setContentView(imageView);

        // The image is loaded off the main thread and set on the view when it arrives.
        Picasso.with(this).load(getIntent().getStringExtra("source")).into(imageView);
    }
}
