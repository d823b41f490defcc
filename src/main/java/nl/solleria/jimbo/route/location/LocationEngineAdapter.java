package nl.solleria.jimbo.route.location;

import android.location.Location;
import android.support.annotation.Nullable;
import android.util.Log;

import com.mapbox.services.android.telemetry.location.LocationEngine;
import com.mapbox.services.android.telemetry.location.LocationEngineListener;

/**
 * A location engine that gets its locations pushed in through
 * {@link #onLocationChanged(Location)} and passes them on to its listeners.
 */
public class LocationEngineAdapter extends LocationEngine
{
    /**
     * Connecting does nothing, so activating alone produces no locations.
     */
    @Override
    public void activate()
    {
        connect();
    }

    @Override
    public void deactivate()
    {

    }

    /**
     * This adapter never reports itself as connected.
     */
    @Override
    public boolean isConnected()
    {
        // Always false, even after activate or while updates are being passed on.
        return false;
    }

    /**
     * This adapter keeps no last location.
     *
     * @return Always null.
     */
    @SuppressWarnings( {"MissingPermission"})
    @Nullable
    @Override
    public Location getLastLocation()
    {
        return null;
    }

    /**
     * Starts passing location updates on to the listeners.
     */
    @Override
    public void requestLocationUpdates()
    {
        // Locations pushed in through onLocationChanged are only passed on while this flag is
        // true.
        started = true;

        Log.d("LOCATION_ENGINE_ADAPTER", "start location updates");
    }

    /**
     * Returns the {@link LocationEngine.Type} of this engine.
     *
     * @return Returns a LOST type.
     */
    @Override
    public Type obtainType()
    {
        // Reports itself as the LOST type, although it gets its locations from outside.
        return Type.LOST;
    }

    protected boolean started = false;

    /**
     * Stop the active location requests. Be sure to call removeLocationUpdates
     * when the activity is no longer in focus but also when location updates
     * aren't needed.
     */
    @Override
    public void removeLocationUpdates()
    {
        started  = false;
        Log.d("LOCATION_ENGINE_ADAPTER", "removed location updates");
    }

    /**
     * Passes the new location on to all listeners, as long as location updates
     * have been requested.
     *
     * @param location the new location
     */
    public void onLocationChanged(Location location)
    {
        if (started)
        {
            // Each listener gets the same Location instance, and with no listeners the location is
            // silently dropped.
            for (LocationEngineListener listener : locationListeners)
            {
                Log.d("LOCATION_ENGINE_ADAPTER", "update location");

                listener.onLocationChanged(location);
            }
        }
    }

    private void connect()
    {

    }


}
