/*
 * Maps a sync status onto a progress bar's visibility, showing the bar only after a sync has
 * started.
 */
package nl.solleria.jimbo.util;

import android.widget.ProgressBar;

import nl.solleria.jimbo.services.Service;

public class ViewHelperUtils {
    public static void updateSyncStatus(ProgressBar progressBar, Service.SyncStatus syncStatus) {
        switch (syncStatus) {
            case start:

                progressBar.setVisibility(android.view.View.VISIBLE);
                break;
            case finish:
                // INVISIBLE rather than GONE keeps the bar's space, so the layout doesn't shift.
                progressBar.setVisibility(android.view.View.INVISIBLE);

                break;
            case error:
                progressBar.setVisibility(android.view.View.INVISIBLE);
                break;
            // Any other status also hides the bar; a null status throws before the switch runs.
            default:
                progressBar.setVisibility(android.view.View.INVISIBLE);
                break;
        }
    }
}
