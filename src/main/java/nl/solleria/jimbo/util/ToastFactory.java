package nl.solleria.jimbo.util;

import android.content.Context;
import android.support.annotation.IdRes;
import android.support.annotation.LayoutRes;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

public abstract class ToastFactory {

    /**
     * Shared by every caller of makeText until setToastFactory replaces it.
     */
    private static ToastFactory toastFactory = new DefaultToastFactory();

    /**
     * Creates a toast, and shows it. For more advanced usages, use {@link android.widget.Toast#makeText(android.content.Context, CharSequence, int)}
     *
     * @param context  The context to use. Usually your {@link android.app.Application}
     *                 or {@link android.app.Activity} object.
     * @param text     The text to show. Can be formatted text.
     * @param duration How long to display the message.  Either {@link android.widget.Toast#LENGTH_SHORT} or {@link android.widget.Toast#LENGTH_LONG}
     */
    public static void makeText(Context context, CharSequence text, int duration) {
        // Delegates to whichever factory is installed at call time, so a replacement takes effect
        // for the next toast.
        Toast toast = toastFactory.createToast(context, text, duration);
        toast.show();
    }

	/**
	 * Set the {@link nl.solleria.jimbo.util.ToastFactory} that will be used for subsequent
	 * calls to {@link #makeText(android.content.Context, CharSequence, int)}.
	 */
	public static void setToastFactory(ToastFactory toastFactory) {
		// Applies to all later makeText calls in the process. Passing null makes the next makeText
		// throw.
		ToastFactory.toastFactory = toastFactory;
	}

    public abstract Toast createToast(Context context,
                                      CharSequence text,
                                      int duration);

    /**
     * Creates toasts from a custom layout, with the text placed in the given text field.
     */
    public static class CustomToastFactory extends ToastFactory {

        @LayoutRes
        private int toastLayout;

        @IdRes
        private int textFieldId;

        /**
         * Package-private, so only code in this package can build one directly.
         */
        CustomToastFactory(@LayoutRes int toastLayout, @IdRes int textFieldId) {
            this.toastLayout = toastLayout;
            this.textFieldId = textFieldId;
        }

        public Toast createToast(Context context, CharSequence text, int duration) {
            LayoutInflater inflater = LayoutInflater.from(context);

            // Inflated with no parent, so the layout's own root layout parameters are not applied.
            final View layout = inflater.inflate(toastLayout,null);
            // The layout must contain a TextView with this id, or setText throws.
            TextView txtView = layout.findViewById(textFieldId);

            txtView.setText(text);

            final Toast toast = new Toast(context);
            // Centered vertically and stretched across the full width, with zero offsets.
            toast.setGravity(Gravity.CENTER_VERTICAL | Gravity.FILL_HORIZONTAL, 0, 0);
            toast.setDuration(duration);
            toast.setView(layout);
            return toast;
        }

    }

    /**
     * Default factory that produces the platform's standard text toast.
     */
    private static class DefaultToastFactory extends ToastFactory {

        @Override
        public Toast createToast(Context context, CharSequence text, int duration) {
            return Toast.makeText(context, text, duration);
        }
    }
}
