/*
 * Hands out a new RouteRowViewBinder for every row; the view argument plays no part in the choice.
 */
package nl.solleria.jimbo.route.basevariant;

import android.view.View;

import nl.solleria.jimbo.ListItemViewBindFactory;
import nl.solleria.jimbo.RowViewBinder;

public class RouteListBindFactory implements ListItemViewBindFactory
{
    @Override
    public RowViewBinder createBinder(View view)
    {
        return new RouteRowViewBinder();
    }
}
