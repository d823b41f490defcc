package nl.solleria.jimbo.route.basevariant;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import nl.solleria.jimbo.application.Blackboard;
import nl.solleria.jimbo.objects.Package.PackageUtils;
import nl.solleria.jimbo.route.R;

/**
 * Route row helper that also shows the route description.
 */
public class RouteViewHelper extends nl.solleria.jimbo.route.view.overlay.RouteViewHelper
{
    protected TextView description;

    public RouteViewHelper(Context context, View view, Blackboard owner)
    {
        super(context, view, owner);
    }

    @Override
    public void setView(View view)
    {
        super.setView(view);

        // The description view is looked up after the superclass has stored the view, so it
        // follows every call to setView.
        description = view.findViewById(R.id.routedescription);
    }

    @Override
    public void displayRoute()
    {
        /*
         * 		Set all texts, whether visible or not.
		 */

        if (thumbnail != null)
        {
		    /* if a thumbnail url is in the route, we will display it; else (null) the placeholder. */
            Picasso.with(context)
                    .load(route.getThumbNailImageUrl())
                    .placeholder(R.drawable.image_notavailable_resized)
                    .into(thumbnail);
        }

        if (routeName != null)
        {
            /* if a name exists, we will display this in the textView; else clear a recycled row's. */
            routeName.setText((route.getName() != null) ? route.getName().getLocalizedValue() : "");
        }

        if (routeLength != null)
        {
            routeLength.setText((route.getLengthDescription() != null) ? route.getLengthDescription().getLocalizedValue() : "");
        }

        /*
         * if the route is new, we will make an imageView visible
         */
        if (newRoute != null)
        {
            // INVISIBLE rather than GONE keeps the space for the marker, so rows line up whether
            // or not a route is new.
            newRoute.setVisibility(PackageUtils.isNew(route) ? View.VISIBLE : View.INVISIBLE);
        }

        if (description != null)
        {
            description.setText((route.getDescription() != null) ? route.getDescription().getLocalizedValue() : "");
        }
    }
}
