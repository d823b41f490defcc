/*
 * Holds a latitude/longitude pair in degrees, reads and writes it as JSON, and decodes the encoded
 * polyline format into a list of points.
 */
package nl.solleria.jimbo.objects;

import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class Location extends JsonListSerializer<Location> implements JsonSerializable<Location> {
	private double lat;
	private double lng;

	public double getLat() {
		return this.lat;
	}

	public void setLat(double lat) {
		this.lat = lat;
	}

	public double getLng() {
		return this.lng;
	}

	public void setLng(double lng) {
		this.lng = lng;
	}

	public Location() {
	}

	public Location(double lat, double lng) {
		this.lat = lat;
		this.lng = lng;
	}

	/**
	 * Copy constructor; loc must not be null.
	 */
	public Location(Location loc) {
		this.lat = loc.lat;
		this.lng = loc.lng;
	}

	@Override
	public Location fromJson(JsonReader jr) throws IOException {
		// A missing "lat" or "lng" key leaves that coordinate at 0.0.
		Location location = new Location();
		jr.beginObject();
		while (jr.hasNext()) {
			switch (jr.nextName()) {
				case "lat": {
					location.lat = jr.nextDouble();
					break;
				}
				case "lng": {
					location.lng = jr.nextDouble();
					break;
				}
				default: {
					jr.skipValue();
				}
			}
		}
		jr.endObject();
		return location;
	}

	@Override
	public void toJson(JsonWriter jw) throws IOException {
		jw.beginObject();
		jw.name("lat");
		jw.value(this.lat);
		jw.name("lng");
		jw.value(this.lng);
		jw.endObject();
	}

	/**
	 * Decodes an encoded polyline string into a list of locations.
	 */
	public static List<Location> decodePoly(String encoded) {
		List<Location> poly = new ArrayList<Location>();
		int index = 0, len = encoded.length();
		int lat = 0, lng = 0;
		// Each point is two variable-length numbers, latitude then longitude, so a string ending
		// midway through a pair throws StringIndexOutOfBoundsException.
		while (index < len) {
			int b, shift = 0, result = 0;
			do {
				// Subtracting 63 leaves 5 data bits plus a continuation bit (0x20); chunks are
				// joined low bits first.
				b = encoded.charAt(index++) - 63;
				result |= (b & 0x1f) << shift;
				shift += 5;
			} while (b >= 0x20);
			// The lowest bit holds the sign: 'A' gives 2, so +1, while '@' gives 1, so ~0 = -1.
			int dlat = (((result & 1) != 0) ? ~(result >> 1) : (result >> 1));
			// Each number is a delta from the previous point, so the running sum gives absolute
			// coordinates.
			lat += dlat;

			shift = 0;
			result = 0;
			do {
				b = encoded.charAt(index++) - 63;
				result |= (b & 0x1f) << shift;
				shift += 5;
			} while (b >= 0x20);
			int dlng = (((result & 1) != 0) ? ~(result >> 1) : (result >> 1));
			lng += dlng;

			// Sums are scaled by 100000, so a sum of 1 is 0.00001 degrees.
			Location p = new Location(lat / 1E5, lng / 1E5);
			poly.add(p);
		}
		return poly;
	}
}
