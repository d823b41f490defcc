package nl.solleria.android.widgets;

import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PixelFormat;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;

/**
 * An ImageView alternative that provides high-quality alpha blended image from a resource provided in the "src" attribute, bringing the optimal
 * color and alpha values for PNG files instead of flattening it onto a solid background.
 * 
 * It works by changing the window format to RGBA_8888 and decoding the resource as an ARGB_8888 bitmap. When the view is removed from the
 * screen, the bitmap is recycled.
 * 
 */
public class HiQImageView extends ImageView {

  private static String TAG = "jimbo.components";

  private int srcId;

  /**
   * Bitmap retained only when the view is attached; it is recycled when the view is detached.
   */
  private Bitmap hiQBitmap;

  public HiQImageView(final Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    int[] srcAttr = new int[] { android.R.attr.src };
    TypedArray styledAttrs = context.obtainStyledAttributes(attrs, srcAttr, defStyle, 0);
    // -1 marks a missing src, as for a view made in code with no attributes.
    srcId = styledAttrs.getResourceId(0, -1);
    styledAttrs.recycle();
    // The drawable inflated from src is cleared so that only the ARGB_8888 decode is shown.
    setImageDrawable(null);
  }

  public HiQImageView(Context context, AttributeSet attrs) {
    this(context, attrs, 0);
  }

  public HiQImageView(Context context) {
    this(context, null);
  }

  @Override
  protected void onAttachedToWindow() {
    super.onAttachedToWindow();

    // This assumes the context is an Activity; any other context throws ClassCastException.
    Window window = ((Activity) getContext()).getWindow();
    if (window != null) {
      // The window is switched to 32-bit RGBA with dithering so that alpha-blended PNGs are not
      // reduced to a lower colour depth.
      window.setFormat(PixelFormat.RGBA_8888);
      window.addFlags(WindowManager.LayoutParams.FLAG_DITHER);

      BitmapFactory.Options options = new BitmapFactory.Options();
      options.inPreferredConfig = Bitmap.Config.ARGB_8888;
      if (srcId != -1) {
        hiQBitmap = BitmapFactory.decodeResource(getResources(), srcId, options);
        setImageDrawable(new BitmapDrawable(hiQBitmap));
      } else {
        Log.e(TAG, "src attribute does not have a valid resource Id");
      }
    }
  }

  @Override
  protected void onDetachedFromWindow() {
    super.onDetachedFromWindow();

    if (hiQBitmap != null) {
      // The bitmap is recycled on detach; reattaching decodes it again in onAttachedToWindow.
      hiQBitmap.recycle();
    }
    hiQBitmap = null;
  }
}
