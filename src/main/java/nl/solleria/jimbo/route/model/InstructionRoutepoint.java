/*
 * A routepoint holding an instruction text, a location and an optional trigger location, read from
 * JSON. fromJson acts as a factory: it builds a new point carrying this instance's guid and fills
 * its description, name, location and trigger from one JSON object. Identity rests on the guid
 * alone. The point has no images, counts as open at any time, and cannot be written back to JSON.
 */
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

/**
 * InstructionRoutepoint routepoints specified instructions for the user to follow,
 * for instance during navigation.
 */

public class InstructionRoutepoint extends JsonListSerializer<InstructionRoutepoint> implements Routepoint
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
     * The location that can trigger this instruction
     */
    protected Location trigger;

    /**
     * The name of this routepoint as will be shown in popups and lists.
     */
    protected LocalizedString name;

    /**
     * The instruction text of this routepoint. In case of an Instruction routepoint, e.g. "Follow the
     * yellow lane turning right to ...."
     */
    protected LocalizedString description;

    public InstructionRoutepoint(String guid)
    {
        this.guid = guid;
    }

    @Override
    public boolean equals(Object o)
    {
        // Only guids are compared; a null guid on this point makes equals throw, while hashCode
        // gives 0 for it.
        return (o != null) && (o instanceof InstructionRoutepoint)
                && guid.equals(((InstructionRoutepoint) o).guid);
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
        // getClass() formats as "class " plus the full class name, giving for example "abc-class
        // nl.solleria.jimbo.route.model.InstructionRoutepoint". This keeps points of different
        // kinds that share a guid apart.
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
        return trigger;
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

    public String getInstruction(Context context)
    {
        // The instruction is just the description text, which is "" when missing.
        return getDescription(context);
    }

    @Override
    public String getName()
    {
        // Throws if the JSON had no name, because name is then null.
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
        // Returns "" when there is no description or it has no localized value, so templates never
        // receive null.
        return ((description == null) || (description.getLocalizedValue() == null)) ? "" : description.getLocalizedValue();
    }

    @Override
    public void fillTemplate(Chunk chunk, Context context)
    {
        chunk.set("displayName", getName());
        chunk.set("description", getDescription(context));
        chunk.set("source", "");
    }

    @Override
    public boolean isOpen(Date timestamp)
    {
        // No opening periods are kept, so every timestamp counts as open.
        return true;
    }

    @Override
    public InstructionRoutepoint fromJson(JsonReader jr) throws IOException
    {
        // The guid is not read from JSON here; it comes from the instance fromJson is called on,
        // so every point parsed through one instance shares that guid.
        InstructionRoutepoint instruction = new InstructionRoutepoint(guid);

        jr.beginObject();
        // Keys may come in any order. Unknown keys are skipped with skipValue so the reader stays
        // on the next name.
        while (jr.hasNext())
        {
            switch (jr.nextName())
            {
                case "description":
                    instruction.description = JsonParseUtils.jrNextValueOrNull(jr, LocalizedString.class);
                    break;

                case "name":
                    instruction.name = JsonParseUtils.jrNextValueOrNull(jr, LocalizedString.class);
                    break;

                case "location":
                    instruction.location = JsonParseUtils.jrNextValueOrNull(jr, Location.class);
                    break;

                case "trigger":
                    instruction.trigger = JsonParseUtils.jrNextValueOrNull(jr, Location.class);
                    break;

                default:
                    jr.skipValue();
            }
        }
        // endObject consumes the closing brace, leaving the reader just past this object.
        jr.endObject();

        return instruction;
    }

    @Override
    public void toJson(JsonWriter jw) throws IOException
    {
        throw new IOException("Not implemented");
    }
}
