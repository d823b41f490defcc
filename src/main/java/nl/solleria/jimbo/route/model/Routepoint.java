package nl.solleria.jimbo.route.model;

import android.content.Context;

import com.x5.template.Chunk;

import java.util.Date;

import nl.solleria.jimbo.objects.Imagable;
import nl.solleria.jimbo.objects.Location;

/**
 * A point shown along a route, with display data and template filling.
 */
public interface Routepoint extends Imagable {
    /**
     * @return an id that uniquely identifies this point of interest
     */
    String getCombinedId();

    String getGuid();

    /**
     * @return the default name
     */
    String getDefaultName();

    /**
     * @return the name shown to the user
     */
    String getName();

    /**
     * @return the description that should be shown to the user based on the provided context.
     */
    String getDescription(Context context);

    String getFullImageUrl();

    /**
     * Fill a template chunk with data from this instance.
     */
    void fillTemplate(Chunk template, Context context);

    /**
     * @param date to check the opening times for
     * @return true if this point of interest is open, false if it's closed
     */
    boolean isOpen(Date date);

    /**
     * @return the location of this point of interest
     */
    Location getLocation();

    // location where a trigger for the map should be shown
    Location getTriggerLocation();

}
