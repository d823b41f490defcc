/*
 * Creates the RowViewBinder that BaseListAdapter2 stores on each newly inflated row.
 */
package nl.solleria.jimbo;

import android.view.View;

public interface ListItemViewBindFactory
{
	RowViewBinder createBinder(View view);
}
