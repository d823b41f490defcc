package nl.solleria.jimbo.route.model;

import android.content.Context;

import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;
import com.x5.template.Chunk;

import java.io.IOException;
import java.util.Date;
import java.util.Objects;

import nl.solleria.jimbo.objects.JsonListSerializer;
import nl.solleria.jimbo.objects.LocalizedString;
import nl.solleria.jimbo.objects.Location;
import nl.solleria.jimbo.objects.json.JsonParseUtils;
import nl.solleria.jimbo.route.R;

/**
 * AmenityRoutepoint routepoints specify spots on the route nearby amenities to
 * help visitors from or to the route. (Parking lots, busstops, etc)
 */
public class AmenityRoutepoint extends JsonListSerializer<AmenityRoutepoint> implements Routepoint
{
    /**
     * The ID of this routepoint, used to compare routepoints.
     */
    protected String guid;

    /**
     * The exact GPS location of this routepoint.
     */
    protected Location location;

    /**
     * The name of this routepoint as will be shown in popups and lists.
     */
    protected LocalizedString name;

    /**
     * The description of this routepoint. In case of an Amenity routepoint, e.g. "This is the
     * main parking lot".
     */
    protected LocalizedString description;

    /**
     * The type of this AmenityRoutepoint.
     */
    protected String type;

    public AmenityRoutepoint(String guid)
    {
        this.guid = guid;
    }

    @Override
    public boolean equals(Object o)
    {
        // Two points are equal when their guids are equal; a null guid makes this throw. hashCode
        // follows the guid.
        return (o != null) && (o instanceof AmenityRoutepoint)
                && guid.equals(((AmenityRoutepoint) o).guid);
    }

    @Override
    public int hashCode()
    {
        return Objects.hashCode(guid);
    }

    @Override
    public String getGuid()
    {
        return guid;
    }

    @Override
    public String getCombinedId()
    {
        // Adds the class to the guid, so points of different kinds with the same guid still get
        // different ids.
        return String.format("%s-%s", guid, getClass());
    }

    @Override
    public Location getLocation()
    {
        return location;
    }

    @Override
    public Location getTriggerLocation()
    {
        return null;
    }

    @Override
    public String getThumbNailImageUrl()
    {
        return null;
    }

    @Override
    public String getFullImageUrl()
    {
        return null;
    }

    @Override
    public String getName()
    {
        // Throws when no name was parsed, because name stays null in that case.
        return name.getLocalizedValue();
    }

    @Override
    public String getDefaultName()
    {
        return name.getDefaultValue();
    }

    @Override
    public String getDescription(Context context)
    {
        String result;
        if ((description == null) || (description.getLocalizedValue() == null))
        {
            // The fallback text depends on the subtype; a null type makes the switch throw, and an
            // unknown one gives an empty string.
            switch (type)
            {
                case "bus":
                    result = context.getResources().getString(R.string.bus);
                    break;

                case "train":
                    result = context.getResources().getString(R.string.train);
                    break;

                case "parking":
                    result = context.getResources().getString(R.string.parking);
                    break;

                default:
                    result = "";
            }
        }
        else
        {
            result = description.getLocalizedValue();
        }
        return result;
    }

    @Override
    public void fillTemplate(Chunk chunk, Context context)
    {
        chunk.set("displayName", getName());
        chunk.set("description", getDescription(context));
        chunk.set("source", "");
    }

    public String getType()
    {
        return type;
    }

    @Override
    public boolean isOpen(Date timestamp)
    {
        // no openingperiods yet, so for amenitypoints this is always true.
        return true;
    }

    @Override
    public AmenityRoutepoint fromJson(JsonReader jr) throws IOException
    {
        // The new point keeps this instance's guid, because the JSON guid key is not read here.
        AmenityRoutepoint amenity = new AmenityRoutepoint(guid);

        jr.beginObject();
        while (jr.hasNext())
        {
            switch (jr.nextName())
            {
                case "description":
                    amenity.description = JsonParseUtils.jrNextValueOrNull(jr, LocalizedString.class);
                    break;

                case "name":
                    amenity.name = JsonParseUtils.jrNextValueOrNull(jr, LocalizedString.class);
                    break;

                case "location":
                    amenity.location = JsonParseUtils.jrNextValueOrNull(jr, Location.class);
                    break;

                case "subtype":
                    // The JSON key "subtype" fills the type field.
                    amenity.type = JsonParseUtils.jrNextStringOrNull(jr);
                    break;

                default:
                    jr.skipValue();
            }
        }
        jr.endObject();

        return amenity;
    }

    @Override
    public void toJson(JsonWriter jw) throws IOException
    {
        // Points of this kind can only be read from JSON, never written.
        throw new IOException("Not implemented");
    }
}
