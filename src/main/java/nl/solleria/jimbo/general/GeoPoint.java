/*
 * Latitude/longitude point held as int microdegrees (degrees times one million), with double
 * getters and setters converting on each call. Equality and hashing use those ints, so two points
 * are equal when they match to the microdegree. decodePoly turns an encoded polyline string into a
 * list of points. toJson and fromJson use an object with "lat" and "lng" in degrees.
 */
package nl.solleria.jimbo.general;

import android.location.Location;

import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import nl.solleria.jimbo.objects.JsonSerializable;

/**
 * Geographic point with coordinates stored as integer microdegrees.
 */
public class GeoPoint implements JsonSerializable<GeoPoint> {
	private int lat;
	private int lon;

	public GeoPoint() {
	}

	public GeoPoint(int lat, int lon) {
		this.lat = lat;
		this.lon = lon;
	}

	/**
	 * The cast truncates toward zero, so the fraction beyond six decimals is lost; for example,
	 * 52.3702157 becomes 52370215.
	 */
	public GeoPoint(double lat, double lon) {
		this.lat = (int) (lat * 1E6);
		this.lon = (int) (lon * 1E6);
	}

	public GeoPoint(Location aLocation) {
		this(aLocation.getLatitude(), aLocation.getLongitude());
	}

	public GeoPoint(GeoPoint aGeopoint) {
		this.lat = aGeopoint.lat;
		this.lon = aGeopoint.lon;
	}

	public int getLon() {
		return lon;
	}

	public int getLat() {
		return lat;
	}

	public double getLatitude() {
		return lat / 1E6;
	}

	public double getLongitude() {
		return lon / 1E6;
	}

	public String getLonAsString() {
		return "" + getLongitude();
	}

	public String getLatAsString() {
		return "" + getLatitude();
	}

	/**
	 * The int setters take microdegrees and the double overloads below take degrees. Java picks by
	 * argument type, so setLat(5) stores 5 microdegrees, not 5 degrees.
	 */
	public void setLon(int lon) {
		this.lon = lon;
	}

	public void setLat(int lat) {
		this.lat = lat;
	}

	public void setCoords(int lat, int lon) {
		this.lat = lat;
		this.lon = lon;
	}
	
	public void setLon(double lon) {
		this.lon = (int)(1E6*lon);
	}

	public void setLat(double lat) {
		this.lat = (int)(1E6*lat);
	}

	public void setCoords(double lat, double lon) {
		this.lat = (int)(lat * 1E6);
		this.lon = (int)(lon * 1E6);
	}
	
	public String toString() {
		return getLatitude()+", "+getLongitude();
	}

	@Override
	public boolean equals(Object obj) {

		boolean result = false;

		if (obj != null) {
			if (obj == this) {
				result = true;
			} else if (obj.getClass() == this.getClass()) {
				GeoPoint rhs = (GeoPoint) obj;
				if (rhs.lat != this.lat || rhs.lon != this.lon)
					result = false;
				else {
					result = true;
				}
			}
		}

		return result;
	}

	public int hashCode() {
		// Uses only lat and lon, so it agrees with equals.
		return (lat * 17 + lon) * 37;
	}

	/**
	 * Each value is a run of 5-bit groups, one per character offset by 63, with bit 0x20 set while
	 * more groups follow. Each decoded value is a delta added to a running lat or lng total in
	 * units of 1e-5 degrees. A string that ends mid-value throws StringIndexOutOfBoundsException.
	 */
	public static final List<GeoPoint> decodePoly(String encoded) {

		List<GeoPoint> poly = new ArrayList<GeoPoint>();
		int index = 0, len = encoded.length();
		int lat = 0, lng = 0;

		while (index < len) {
			int b, shift = 0, result = 0;
			do {
				b = encoded.charAt(index++) - 63;
				result |= (b & 0x1f) << shift;
				shift += 5;
			} while (b >= 0x20);
			// The low bit marks a negative value. For example, result 4 gives 2 and result 3 gives
			// ~1 = -2.
			int dlat = (((result & 1) > 0) ? ~(result >> 1) : (result >> 1));
			lat += dlat;

			shift = 0;
			result = 0;
			do {
				b = encoded.charAt(index++) - 63;
				result |= (b & 0x1f) << shift;
				shift += 5;
			} while (b >= 0x20);
			int dlng = (((result & 1) > 0) ? ~(result >> 1) : (result >> 1));
			lng += dlng;

			// Totals in 1e-5 degrees times 10 give microdegrees.
			GeoPoint p = new GeoPoint(lat * 10, lng * 10);
			poly.add(p);
		}
		return poly;
	}
	
	@Override
	public void toJson(JsonWriter jw) throws IOException {
		jw.beginObject();
		jw.name("lat");jw.value(getLatitude());
		jw.name("lng");jw.value(getLongitude());
		jw.endObject();
	}

	@Override
	public GeoPoint fromJson(JsonReader jr) throws IOException {
		// Missing keys leave 0.0 and unknown keys are skipped.
		jr.beginObject();
		double lat = 0.0, lng=0.0;
		while(jr.hasNext()) {
			switch(jr.nextName()) {
				case "lat":
					lat = jr.nextDouble();
					break;
				case "lng":
					lng = jr.nextDouble();
					break;
				default:
					jr.skipValue();
					break;
			}
		}
		jr.endObject();
		
		return new GeoPoint(lat,lng);
	}	
}
