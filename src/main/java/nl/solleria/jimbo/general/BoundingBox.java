/*
 * Rectangle of two GeoPoint corners, written to and read from JSON as a single string in the form
 * "swLon swLat,neLon neLat". toString builds that string and fromString parses it back; toJson and
 * fromJson only wrap these two. extend grows the box to cover another box or a point by changing
 * this box's own corner objects and wrapping them in a new box, except when called on the shared
 * emptyBoundingBox, which is copied instead.
 */
package nl.solleria.jimbo.general;

import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;

import nl.solleria.jimbo.objects.JsonSerializable;
import nl.solleria.jimbo.objects.json.JsonParseUtils;

public class BoundingBox implements JsonSerializable<BoundingBox>
{
	/**
	 * Shared sentinel that extend recognises by identity only, so a separately built box at (0,0)
	 * is extended like any other and keeps (0,0) inside it.
	 */
	public static final BoundingBox emptyBoundingBox = new BoundingBox(new GeoPoint(0,0),new GeoPoint(0,0));
	private GeoPoint northEast = null;
	private GeoPoint southWest = null;

	public BoundingBox(GeoPoint southWest, GeoPoint northEast)
	{
		this.northEast = northEast;
		this.southWest = southWest;
	}

	public BoundingBox(BoundingBox boundingBox)
	{
		this.northEast = new GeoPoint(boundingBox.getNorthEast());
		this.southWest = new GeoPoint(boundingBox.getSouthWest());
	}

	public BoundingBox(GeoPoint location)
	{
		this.northEast = new GeoPoint(location);
		this.southWest = new GeoPoint(location);
	}

	public BoundingBox()
	{
		this.northEast = new GeoPoint(0,0);
		this.southWest = new GeoPoint(0,0);
	}

	public GeoPoint getNorthEast()
	{
		return northEast;
	}

	public GeoPoint getSouthWest()
	{
		return southWest;
	}

	@Override
	public String toString()
	{
		// Example: -73.770675 -24.63395,-68.1555 -21.327202
		return String.format("%s %s,%s %s",southWest.getLongitude(),southWest.getLatitude(), northEast.getLongitude(), northEast.getLatitude());
	}
	
	/**
	 * Expects two "lon lat" pairs split by a comma with single spaces. For example, "-73.77
	 * -24.63,-68.15 -21.32" gives a southWest of lat -24.63 and lon -73.77. A missing comma or
	 * space throws ArrayIndexOutOfBoundsException, and non-numbers throw NumberFormatException.
	 */
	public static BoundingBox fromString(String bboxString)
	{
		String[] coordinates = bboxString.split(",");
		GeoPoint sw = new GeoPoint(Double.parseDouble(coordinates[0].split(" ")[1]),Double.parseDouble(coordinates[0].split(" ")[0]));
		GeoPoint ne = new GeoPoint(Double.parseDouble(coordinates[1].split(" ")[1]),Double.parseDouble(coordinates[1].split(" ")[0]));
		return new BoundingBox(sw, ne);
	}
	
	public BoundingBox extend(BoundingBox with)
	{
		BoundingBox box = null;
		// Copies the other box, so the sentinel's shared corners are never changed.
		if(this==emptyBoundingBox)
		{
			box = new BoundingBox(with);
		}
		else
		{
			// The corners are the same objects as this box's, not copies, so the setters below
			// change this box as well as the returned one.
			GeoPoint sw = this.southWest;
			GeoPoint ne = this.northEast;
			// North-east takes the larger latitude and longitude, and south-west takes the
			// smaller. For example, NE (10,20) extended by NE (12,15) becomes (12,20).
			if(this.northEast.getLatitude()<with.getNorthEast().getLatitude())
			{
				ne.setLat(with.getNorthEast().getLatitude());
			}
			if(this.northEast.getLongitude()<with.getNorthEast().getLongitude())
			{
				ne.setLon(with.getNorthEast().getLongitude());
			}
			if(this.southWest.getLatitude()>with.getSouthWest().getLatitude())
			{
				sw.setLat(with.getSouthWest().getLatitude());
			}
			if(this.southWest.getLongitude()>with.getSouthWest().getLongitude())
			{
				sw.setLon(with.getSouthWest().getLongitude());
			}
			
			box = new BoundingBox(sw,ne);			
		}
		
		return box;
	}
	
	/**
	 * A point becomes a zero-size box, so the same min/max logic applies.
	 */
	public BoundingBox extend(GeoPoint point)
	{
		return this.extend(new BoundingBox(point,point));
	}

	@Override
	public void toJson(JsonWriter jw) throws IOException
	{
		jw.value(toString());
	}

	@Override
	public BoundingBox fromJson(JsonReader jr) throws IOException
	{
		String bbox = JsonParseUtils.jrNextStringOrNull(jr);
		// A JSON null yields null rather than a box.
		return (bbox!=null) ? fromString(bbox) : null;
	}
}
