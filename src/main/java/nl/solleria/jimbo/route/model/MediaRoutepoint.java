package nl.solleria.jimbo.route.model;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.provider.MediaStore;

import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;
import com.x5.template.Chunk;

import java.io.IOException;
import java.util.Date;
import java.util.List;
import java.util.Objects;

import nl.solleria.jimbo.objects.Image;
import nl.solleria.jimbo.objects.JsonListSerializer;
import nl.solleria.jimbo.objects.LocalizedString;
import nl.solleria.jimbo.objects.Location;
import nl.solleria.jimbo.objects.json.JsonParseUtils;

/**
 * A routepoint that presents an image, video or audio fragment stored in the
 * local filesystem.
 */

public class MediaRoutepoint extends JsonListSerializer<MediaRoutepoint> implements Routepoint
{
    public static final String MEDIA_TYPE_AUDIO = "audio";
    public static final String MEDIA_TYPE_IMAGE = "image";
    public static final String MEDIA_TYPE_VIDEO = "video";

    /**
     * The guid of this MediaRoutepoint
     */
    protected String guid;

    /**
     * The geolocation of this MediaRoutepoint.
     */
    protected Location location;

    /**
     * The geolocation that triggers this routepoint to become visible.
     */
    protected Location trigger;

    /**
     * The name of this MediaRoutepoint
     */
    protected LocalizedString name;

    /**
     * The description of this MediaRoutepoint
     */
    protected LocalizedString description;

    /**
     * If there are illustrative images/movies this can provide a reference to
     * the copyright owner (otherwise this field is empty)
     */
    protected LocalizedString source;

    /**
     * The times when this media point is open.
     */
    protected List<OpeningPeriod> openingPeriods;

    /**
     * The images of this MediaRoutepoint, used for the thumbnail.
     */
    protected List<Image> images;

    /**
     * The local base path that replaces the "media/" prefix of image urls.
     */
    protected String mediaBasePath;

    /**
     * The local path of the image, video or sound of this MediaRoutepoint.
     */
    protected String mediaPath;

    /**
     * The media type (audio, image or video), or null if unknown.
     */
    protected String type;

    public MediaRoutepoint()
    {
    }

    /**
     * Both paths are only stored here; the media base path replaces the "media/" prefix of
     * thumbnail urls later.
     */
    public MediaRoutepoint(String mediaBasePath, String mediaPath)
    {
        setMediaPaths(mediaBasePath, mediaPath);
    }

    public void setMediaPaths(String mediaBasePath, String mediaPath)
    {
        this.mediaBasePath = mediaBasePath;
        this.mediaPath = mediaPath;
    }

    @Override
    public boolean equals(Object o)
    {
        // Compares by guid, which is only set from JSON, so a point made without parsing throws
        // here.
        return (o != null) && (o instanceof MediaRoutepoint)
                && guid.equals(((MediaRoutepoint) o).guid);
    }

    @Override
    public int hashCode()
    {
        return Objects.hashCode(guid);
    }

    public String getType()
    {
        return this.type;
    }

    public void setType(String type)
    {
        this.type = type;
    }

    @Override
    public String getGuid()
    {
        return guid;
    }

    @Override
    public String getCombinedId()
    {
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
        String thumbnailUrl = Image.getThumbnailUrl(images);

        if (thumbnailUrl != null)
        {
            if (thumbnailUrl.startsWith("media/"))
            {
                // Only the leading "media/" is replaced by the media folder.
                thumbnailUrl = mediaBasePath + thumbnailUrl.substring("media/".length());
            }

            thumbnailUrl = "file://" + thumbnailUrl;
        }

        return thumbnailUrl;
    }

    @Override
    public String getFullImageUrl()
    {
        return "file://" + mediaPath;
    }

    public Bitmap getBitMap()
    {
        Uri uri = Uri.parse(getFullImageUrl());
        // Makes a small video frame from the local file path; the call returns null when no frame
        // can be made, for example for audio.
        Bitmap bm = ThumbnailUtils.createVideoThumbnail(uri.getPath(), MediaStore.Video.Thumbnails.MINI_KIND);
        return bm;
    }

    @Override
    public String getName()
    {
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
        // Empty string only when there is no description at all; a description without a localized
        // value still gives null.
        return description == null ? "" : description.getLocalizedValue();
    }

    @Override
    public void fillTemplate(Chunk chunk, Context context)
    {
        chunk.set("displayName", getName());
        chunk.set("description", getDescription(context));
        // No source in the JSON gives an empty value, like the other point kinds.
        chunk.set("source", source == null ? "" : source.getLocalizedValue());
    }

    @Override
    public boolean isOpen(Date date)
    {
        // Unlike the other point kinds, whether this one is open depends on its opening periods.
        return OpeningPeriod.periodsContains(openingPeriods, date);
    }

    @Override
    public MediaRoutepoint fromJson(JsonReader jr) throws IOException
    {
        // The new point takes this instance's paths, so the instance doing the parsing must
        // already have its media paths set.
        MediaRoutepoint media = new MediaRoutepoint(mediaBasePath, mediaPath);

        jr.beginObject();
        while (jr.hasNext())
        {
            switch (jr.nextName())
            {
                case "description":
                    media.description = JsonParseUtils.jrNextValueOrNull(jr, LocalizedString.class);
                    break;

                case "name":
                    media.name = JsonParseUtils.jrNextValueOrNull(jr, LocalizedString.class);
                    break;

                case "source":
                    media.source = JsonParseUtils.jrNextValueOrNull(jr, LocalizedString.class);
                    break;

                case "trigger":
                    media.trigger = JsonParseUtils.jrNextValueOrNull(jr, Location.class);
                    break;

                case "location":
                    media.location = JsonParseUtils.jrNextValueOrNull(jr, Location.class);
                    break;

                case "images":
                    media.images = JsonParseUtils.jrNextListOrNull(jr, Image.class);
                    break;

                case "guid":
                    media.guid = JsonParseUtils.jrNextStringOrNull(jr);
                    break;

                case "_clazz":
                    String type = JsonParseUtils.jrNextStringOrNull(jr);
                    // Only these three server class names give a media type; any other name leaves
                    // the type null.
                    if ("uso.components.route.model.RouteMediaMovie".equals(type))
                    {
                        media.type = MEDIA_TYPE_VIDEO;
                    }
                    else if ("uso.components.route.model.RouteMediaImage".equals(type))
                    {
                        media.type = MEDIA_TYPE_IMAGE;
                    }
                    else if ("uso.components.route.model.RouteMediaAudio".equals(type))
                    {
                        media.type = MEDIA_TYPE_AUDIO;
                    }
                    break;

                case "openingPeriods":
                    media.openingPeriods = JsonParseUtils.jrNextListOrNull(jr, OpeningPeriod.class);
                    break;

                default:
                    jr.skipValue();
            }
        }
        jr.endObject();

        return media;
    }

    @Override
    public void toJson(JsonWriter jw) throws IOException
    {
        // Points of this kind can only be read from JSON, never written.
        throw new IOException("Not implemented");
    }
}
