package nl.solleria.jimbo.services;

import android.app.Application;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import nl.solleria.jimbo.application.JimboApplication;

/**
 * A service for tracking the location of the user.
 *
 * If location updates have been resumed, use 'startRetrievingLocation'
 * to retrieve the latest known location once. If that is not enough to
 * fulfill your needs use 'addListener' to retrieve a callback every
 * time the location is changed.
 *
 * For normal updates it's necessary for the activity to connect and disconnect
 * on onPause/onResume or retrieve location information will continue when
 * the activity is in the background.
 */
public class LocationTrackingService implements Service, android.location.LocationListener {

    public static final String name = "LocationTrackingService";
	protected static final String TAG = "LocationTrackingService";

    public static final String GPS_DISABLED = "location.gps_disabled";
    public static final String LOCATION = "location.location";
    public static final String LATEST_ALERT = "location.latest.alert";

	/**
	 * Minimum time in milliseconds between location updates.
	 */
	public static final long LOCATION_UPDATE_MIN_TIME = 500;
	public static final float LOCATION_UPDATE_MIN_DISTANCE = 0;
	/**
	 * When retrieving the most recent location it should be below this many meters to be considered.
	 */
	public final static int MAX_ACCURACY_METERS = 65;
	/**
	 * When retrieving the most recent location it should not be older than this number of milliseconds to be considered
	 */
	public final static long MAX_TIME_THRESHOLD = DateUtils.MINUTE_IN_MILLIS;

	public static final float DEFAULT_RADIUS = 30;

	protected JimboApplication application;
	protected LocationManager locationManager;

    /**
     * Counts active users of location updates; the provider is registered at 0 to 1 (and on a
     * later start while no registration succeeded, e.g. before the location permission was
     * granted) and removed at 1 to 0, so start and stop calls must be paired.
     */
    protected int locationReferenceCounter = 0;
    protected boolean locationUpdatesRegistered = false;

    protected Location location;

    protected boolean gpsProviderEnabled=true;
    protected boolean networkProviderEnabled=true;

	protected List<LocationListener> oneTimeListeners = new ArrayList<LocationListener>(0);
	protected List<LocationListener> listeners = new ArrayList<LocationListener>(1);

	protected Set<ProximityAlertPoint> proximityAlerts = new HashSet<ProximityAlertPoint>(0);
	/**
	 * Points currently considered entered; used so enter and exit are reported once per crossing.
	 */
	protected Set<ProximityAlertPoint> proximitySet = new HashSet<ProximityAlertPoint>(0);

	@Override
	public String getName() {
		return name;
	}

    /**
     * Marks GPS as disabled on the blackboard only at startup, and seeds location from last known
     * fixes.
     */
    @Override
    public void initialize(Application application) {
        this.application = (JimboApplication) application;

		locationManager = (LocationManager) application.getSystemService(Context.LOCATION_SERVICE);
		if ( !locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) ) {
			this.application.getBlackboard().putVariable(GPS_DISABLED, true);
		}
		getLocation();
	}

	public boolean gpsEnabled() {
		return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
	}

	@Override
	public void destroy() {
		locationManager.removeUpdates(this);
	}

    public void addProximityAlert(ProximityAlertPoint proximityAlertPoint) {
        proximityAlerts.add(proximityAlertPoint);
    }

    public void removeProximityAlert(ProximityAlertPoint proximityAlertPoint) {
        proximityAlerts.remove(proximityAlertPoint);
    }

    public void clearProximityAlerts() {
        proximityAlerts.clear();
    }

    public void addListener(LocationListener listener) {
        listeners.add(listener);
    }

    public void removeListener(LocationListener listener) {
        listeners.remove(listener);
    }

	public void startLocationUpdates() {
        if (locationReferenceCounter == 0 || !locationUpdatesRegistered) {
            Log.d(TAG, "Connecting to location service");
            locationUpdatesRegistered = connectToLocationService();
        }
        locationReferenceCounter++;
        Log.d(TAG, "Started location service, counter = " + locationReferenceCounter);
	}

    /**
     * Calling this more often than startLocationUpdates drives the counter negative, after which
     * updates are never removed again.
     */
    public void stopLocationUpdates() {
        if (locationReferenceCounter == 1) {
            Log.d(TAG, "Disconnecting from location service");
            try {
                locationManager.removeUpdates(this);
            } catch(SecurityException e) {
                // This exception will only be thrown when the developer failed to add the proper uses-permission
                // statement in the manifest file. This should be taken care of during development and not catched.
            }
            locationUpdatesRegistered = false;
        }
        locationReferenceCounter--;
        Log.d(TAG, "Stopped location service, counter = " + locationReferenceCounter);
    }

    /**
     * Retrieve the location of the user. If a location is already known the
     * callback is called immediately; otherwise location updates are started
     * and the callback is called once the first location arrives.
     *
     * The callback will be removed after it has been called to free any
     * resources associated with the callback reference.
     *
     * @param callback a listener that needs recent location details.
     */
    public void startRetrievingLocation(LocationListener callback) {
        // A known location is delivered at once, even if it is stale; the callback is then not
        // kept.
        if ( location != null ) {
            callback.onWorldLocationChange(location);
        } else {
            // Only the first waiting one-time listener takes a reference, matching the single stop
            // call made after they are notified; a later one registers again if that start could
            // not.
            if (oneTimeListeners.size() == 0) {
                startLocationUpdates();
            } else if (!locationUpdatesRegistered) {
                locationUpdatesRegistered = connectToLocationService();
            }
            oneTimeListeners.add(callback);
        }
    }

    /**
     * Withdraws a callback given to startRetrievingLocation that has not been called yet; the
     * updates started for it stop when no other callback is waiting.
     *
     * @param callback the listener given to startRetrievingLocation.
     */
    public void stopRetrievingLocation(LocationListener callback) {
        if (oneTimeListeners.remove(callback) && oneTimeListeners.isEmpty()) {
            stopLocationUpdates();
        }
    }

    /**
     * Indicates if the location service has one or more listeners.
     * @return true when the location services has subscriptions for updates - false otherwise
     */
    public boolean locationUpdatesActive() {
        return locationReferenceCounter > 0;

    }

    /**
     * Once a location is known this returns it unchanged; the last known fixes are consulted only
     * while it is null.
     */
    public Location getLocation() {
		if ( location == null ) {
			Log.d(TAG, "Location hasn't been determined yet. Trying last known location.");

			try {
				Location network = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
				Location passive = locationManager.getLastKnownLocation(LocationManager.PASSIVE_PROVIDER);
				Location gps = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);

				// The first candidate is accepted unconditionally because location is still null,
				// even if that candidate is null itself.
				if ( isBetterLocation(location, passive) ) {
					Log.d(TAG, "Using passive location: " + passive);
					location = passive;
				}
				if ( isBetterLocation(location, network) ) {
					Log.d(TAG, "Using network location: " + network);
					location = network;
				}
				if ( isBetterLocation(location, gps) ) {
					Log.d(TAG, "Using GPS location: " + gps);
					location = gps;
				}
			} catch(SecurityException e) {
				// This exception will only be thrown when the developer failed to add the proper uses-permission
				// statement in the manifest file. This should be taken care of during development and not catched.
			}
		}

		return location;
	}

	/**
	 * Returns whether any provider was registered; none is while the location permission is not
	 * granted.
	 */
	private boolean connectToLocationService() {
		boolean registered = false;
		List<String> providers = locationManager.getProviders( true );
		for (String provider : providers) {
			// Only GPS and network providers are subscribed; passive is used solely through last
			// known locations.
			if ( (LocationManager.GPS_PROVIDER.equals(provider) ) || (LocationManager.NETWORK_PROVIDER.equals(provider) ) ) {
				try {
					locationManager.requestLocationUpdates(provider, LOCATION_UPDATE_MIN_TIME, LOCATION_UPDATE_MIN_DISTANCE, this);
					registered = true;
				} catch(SecurityException e) {
					// Thrown while the user has not granted the location permission (or when it is
					// missing from the manifest); a later start tries again.
				}
			}
		}
		return registered;
	}

	@Override
	public void onLocationChanged(Location newLocation) {
		if(isBetterLocation(location, newLocation)){
		    location = newLocation;

			Log.v(TAG, "New location received: " + newLocation);
			application.getBlackboard().putVariable(LOCATION, newLocation);

            // One-time listeners take precedence: when any are waiting, regular listeners and
            // proximity checks skip this update.
            if ( oneTimeListeners.size() > 0 ) {
                for (LocationListener listener : oneTimeListeners) {
                    listener.onWorldLocationChange(location);
                }
                oneTimeListeners.clear();
                stopLocationUpdates();
            } else {
                for (LocationListener listener : listeners) {
                    listener.onWorldLocationChange(newLocation);
                }

                for (ProximityAlertPoint point : proximityAlerts) {
                    if (inProximityOf(point)) {
                        if (!proximitySet.contains(point)) alertEntered(point);
                    } else {
                        // Exit needs 1.5 times the radius, e.g. 45 m for the default 30 m radius,
                        // so jitter near the edge does not toggle enter and exit.
                        if (proximitySet.contains(point) && outOfRangeOf(point)) alertExited(point);
                    }
                }
            }

		}
	}

    /**
     * An alert equal to the last one recorded on the blackboard is ignored, so re-entering the
     * same point after leaving it is not reported again.
     */
    protected void alertEntered(ProximityAlertPoint alert) {
		// Register an entrance only once and not for each call to onLocationChanged (yes: it will be too often...)
        boolean isNewGeofenceAlert = !alert.equals(application.getBlackboard().getVariable(LATEST_ALERT));

        if ( isNewGeofenceAlert ) {
            Log.d(TAG, "Adding point to proximity set " + alert);
            proximitySet.add(alert);
            for (LocationListener listener : listeners) {
                listener.enteredProximityAlert(alert);
            }
            application.getBlackboard().putVariable(LATEST_ALERT, alert);
        }
    }

    protected void alertExited(ProximityAlertPoint alert) {
        Log.d(TAG, "Removing point from proximity set: " + alert);
        proximitySet.remove(alert);
        for (LocationListener listener : listeners) {
            listener.exitedProximityAlert(alert);
        }
    }

	protected boolean inProximityOf(ProximityAlertPoint point) {
		Location loc = getLocation();
		return (loc != null && point != null)
				&& loc.distanceTo(point.getTriggerLocation()) <= point.getRadius();
	}

	protected boolean outOfRangeOf(ProximityAlertPoint point) {
		Location loc = getLocation();
		return (loc != null && point != null)
				&& loc.distanceTo(point.getTriggerLocation()) > point.getRadius()*1.5;
	}

	/**
	 * Accepts a fix only if it is within 65 m; a more accurate fix may be up to one minute older,
	 * and a less accurate one must be more than one minute newer.
	 */
	protected boolean isBetterLocation(Location oldLocation, Location newLocation) {
		if(oldLocation == null) {
			return true;
		}
		if ( (newLocation == null) || (newLocation.getAccuracy() > MAX_ACCURACY_METERS) ) {
			Log.v(TAG, "Discarded inaccurate location data: " + newLocation);
			return false;
		}

		long timeDelta = newLocation.getTime() - oldLocation.getTime();
		// Elapsed realtime is monotonic, so wall-clock changes cannot make a newer fix look older;
		// e.g. 2,000,000,000 ns gives a 2000 ms delta.
		if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 ) {
			// Elapsed realtime is in nanoseconds; convert to milliseconds
			timeDelta = (newLocation.getElapsedRealtimeNanos() - oldLocation.getElapsedRealtimeNanos()) / 1000000L;
		}
		boolean isNewer = timeDelta >= 0;

		boolean isMoreAccurate = newLocation.getAccuracy() <= oldLocation.getAccuracy();
		if ( isMoreAccurate && isNewer ) {
			return true;
		} else if ( isMoreAccurate ) {
			if ( timeDelta > -MAX_TIME_THRESHOLD ) {
				return true;
			} else {
				Log.v(TAG, "Discarded more accurate but too old location data: " + newLocation);
				return false;
			}
		} else { // Less accurate
			if ( timeDelta > MAX_TIME_THRESHOLD ) {
				Log.v(TAG, "Old location data too old, using less accurate but newer location data: " + newLocation);
				return true;
			} else {
				Log.v(TAG, "Discarded newer but less accurate location data: " + newLocation);
				return false;
			}
		}
	}

	@Override public void onProviderEnabled(String provider) {}
	@Override public void onProviderDisabled(String provider) {}
	@Override public void onStatusChanged(String provider, int status, Bundle extras) {}


	public static interface ProximityAlertPoint {
		public Location getTriggerLocation();
		public Object getObject();
		public float getRadius();
	}

	public static abstract class LocationListener {

        public void onWorldLocationChange(Location location) {
			/* Do nothing by default */
		}
		public void enteredProximityAlert(ProximityAlertPoint point) {
			/* Do nothing by default */
		}
		public void exitedProximityAlert(ProximityAlertPoint point) {
			/* Do nothing by default */
		}
	}


	/**
	 * Identity is the wrapped object alone; two alerts for the same object with different
	 * positions or radii are equal.
	 */
	public static class SimpleProximityAlert implements ProximityAlertPoint {
		public SimpleProximityAlert(nl.solleria.jimbo.objects.Location location, Object object) {
			this(location, object, DEFAULT_RADIUS);
		}
		public SimpleProximityAlert(nl.solleria.jimbo.objects.Location location, Object object, float radius) {
			this.location.setLatitude(location.getLat());
			this.location.setLongitude(location.getLng());
			this.object = object;
            this.radius = radius;
        }
		/**
		 * Initialised before the constructor body runs, so the constructors can set coordinates on
		 * it directly.
		 */
		protected Location location = new Location(LocationManager.GPS_PROVIDER);
		protected Object object;
        protected float radius;

        @Override
		public Location getTriggerLocation() {
			return location;
		}

		@Override
		public Object getObject() {
			return object;
		}

		@Override
		public float getRadius() {
			return radius;
		}

		@Override
		public String toString() {
			return "SimpleProximityAlert [" + getObject() + " (" + getRadius() + ")]";
		}

		@Override
		public boolean equals(Object o) {
			if (this == o) return true;
			if (o == null || getClass() != o.getClass()) return false;

			SimpleProximityAlert that = (SimpleProximityAlert) o;

			return getObject().equals(that.getObject());

		}

		@Override
		public int hashCode() {
			return getObject().hashCode();
		}
	}

}
