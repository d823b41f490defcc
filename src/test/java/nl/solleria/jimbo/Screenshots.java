/*
 * Renders an activity's decor view into an ARGB bitmap and writes it as a PNG to
 * target/screens/<name>.png, returning the file. Tests call it to keep pictures of the screens
 * they check.
 */
package nl.solleria.jimbo;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Saves what an activity shows as a PNG under target/screens/.
 */
public final class Screenshots {

    public static File save(Activity activity, String name) {
        View root = activity.getWindow().getDecorView();
        // Both sizes are clamped to at least 1 because createBitmap rejects a zero size, which a
        // view not yet laid out reports.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The path is relative to the working directory, and a file with the same name is
        // overwritten.
        File file = new File("target/screens/" + name + ".png");
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (IOException e) {
            // Write failures are rethrown unchecked, so callers need no throws clause.
            throw new IllegalStateException(e);
        }
        return file;
    }
}
