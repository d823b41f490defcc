/*
 * Draws a rounded rectangle with a bitmap on a map overlay canvas and tests touches against the
 * button's rectangle. Each instance holds bitmaps and paints for the enabled, disabled and pressed
 * states. draw picks among them from the flags that overlays set through enableIf and setPressed.
 * The static helpers give density-scaled spacing and corner radius, and draw uses isDragging to
 * skip frames where the canvas is scaled.
 */
package nl.solleria.jimbo.overlay;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.MotionEvent;

public class Button {
    /**
     * These scratch objects are shared by every instance and reused on every draw and drag check
     * instead of being allocated each frame.
     */
    private static Matrix bitmapTransform_ = new Matrix();
    private static final Matrix canvasTransform_ = new Matrix();
    private static final float transformValues_[] = new float[9];

    static Paint defaultEnabledPaint;

    static {
        defaultEnabledPaint = new Paint();
        defaultEnabledPaint.setAntiAlias(true);
        defaultEnabledPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        defaultEnabledPaint.setARGB(255, 255, 255, 255);
    };

    static Paint defaultDisabledPaint;

    static {
        defaultDisabledPaint = new Paint();
        defaultDisabledPaint.setAntiAlias(true);
        defaultDisabledPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        defaultDisabledPaint.setARGB(255, 100, 100, 100);
    };

    static Paint defaultPressedPaint;

    static {
        defaultPressedPaint = new Paint();
        defaultPressedPaint.setAntiAlias(true);
        defaultPressedPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        defaultPressedPaint.setARGB(255, 192, 192, 192);
    };

    private Rect rect;
    private Bitmap enabledImage;
    private Bitmap disabledImage;
    private Bitmap pressedImage;
    private Paint enabledPaint;
    private Paint disabledPaint;
    private Paint pressedPaint;
    private float radius;
    private boolean enabled = true;
    private boolean pressed = false;

    public Button(Bitmap enabledImage, Bitmap disabledImage, Bitmap pressedImage, int left, int top, float radius,
                  Paint enabledPaint, Paint disabledPaint, Paint pressedPaint) {
        // The rectangle's size comes from the enabled image only; the disabled and pressed images
        // are drawn at the same origin.
        rect = new Rect(left, top, left + enabledImage.getWidth(), top + enabledImage.getHeight());

        this.enabledImage = enabledImage;
        this.disabledImage = disabledImage;
        this.pressedImage = pressedImage;
        this.enabledPaint = enabledPaint;
        this.disabledPaint = disabledPaint;
        this.pressedPaint = pressedPaint;
        this.radius = radius;
    }

    /**
     * Converts 8 dp to whole pixels by truncation; at density 2.0 the result is 16.
     */
    static int offset(Context context) {
        return (int) (context.getResources().getDisplayMetrics().density * 8.f);
    }

    /**
     * Returns 4 dp as a float; at density 1.5 the result is 6.0.
     */
    static float cornerRadius(Context context) {
        return context.getResources().getDisplayMetrics().density * 4.f;
    }

    /**
     * Reads the canvas matrix into the shared array and treats any horizontal scale other than 1
     * as the map being scaled.
     */
    static boolean isDragging(Canvas canvas) {
        canvas.getMatrix(canvasTransform_);
        canvasTransform_.getValues(transformValues_);
        return (transformValues_[Matrix.MSCALE_X] != 1.f);
    }

    public Button(Bitmap image, int left, int top, float radius) {
        this(image, image, image, left, top, radius, defaultEnabledPaint, defaultDisabledPaint, defaultPressedPaint);
    }

    public void draw(Canvas canvas) {
        if (!isDragging(canvas)) {
            // The position is relative to the clip bounds. For example, clip left/top (100, 50)
            // with a 48x48 button at (16, 200) gives the screen rectangle (116, 250, 164, 298).
            Rect screen = canvas.getClipBounds();

            screen.offset(rect.left, rect.top);
            screen.right = screen.left + rect.width();
            screen.bottom = screen.top + rect.height();

            // The matrix becomes a pure translation, so the bitmap is drawn unscaled at the
            // rectangle's top-left corner.
            bitmapTransform_.setTranslate(0, 0);
            bitmapTransform_.postTranslate(screen.left, screen.top);

            // Disabled takes precedence, so a disabled button uses the disabled paint and image
            // even while pressed is true.
            canvas.drawRoundRect(new RectF(screen), radius, radius, enabled ? (pressed ? pressedPaint : enabledPaint) : disabledPaint);
            canvas.drawBitmap((enabled ? (pressed ? pressedImage : enabledImage) : disabledImage), bitmapTransform_, null);
        }
    }

    public Rect getRect() {
        return rect;
    }

    public boolean isTargetted(MotionEvent event) {
        // The hit test uses the rectangle as constructed, not the clip-offset position that draw
        // uses.
        return rect.contains((int) event.getX(), (int) event.getY());
    }

    public void enable() {
        enabled = true;
    }

    public void disable() {
        enabled = false;
    }

    public void enableIf(boolean condition) {
        if (condition) {
            enable();
        } else {
            disable();
        }
    }

    public boolean isEnabled() {
        return enabled;
    }

    public boolean isPressed() {
        return pressed;
    }

    public void setPressed(boolean pressed) {
        this.pressed = pressed;
    }

}
