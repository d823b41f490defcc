/*
 * Route holds the data for one route package: localized texts, images, start locations, data links
 * for route data and map tiles, themes, roles and the encoded parts that draw the track. It is
 * read and written with the Gson streaming JsonReader and JsonWriter. fromJson always builds and
 * returns a fresh Route instead of filling the receiver, and toJson writes the same keys back, so
 * the two can round-trip. The nested MediaThemes and RouteThemes turn JSON arrays of small objects
 * into a map and a list, and back again. Package state, distance to the current location and the
 * vectorTiles flag are never written or read, so a route parsed from JSON always starts as
 * NOT_INSTALLED with distance 0.0.
 */
package nl.solleria.jimbo.route.model;

import android.graphics.Bitmap;
import android.support.annotation.NonNull;

import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import nl.solleria.jimbo.general.BoundingBox;
import nl.solleria.jimbo.general.categorisation.Categorisation;
import nl.solleria.jimbo.objects.DataLink;
import nl.solleria.jimbo.objects.Imagable;
import nl.solleria.jimbo.objects.Image;
import nl.solleria.jimbo.objects.JsonListSerializer;
import nl.solleria.jimbo.objects.JsonSerializable;
import nl.solleria.jimbo.objects.Link;
import nl.solleria.jimbo.objects.LocalizedString;
import nl.solleria.jimbo.objects.LocalizedTextProperties;
import nl.solleria.jimbo.objects.Meta;
import nl.solleria.jimbo.objects.Role;
import nl.solleria.jimbo.objects.json.JsonParseUtils;

public class Route extends JsonListSerializer<Route> implements Imagable, nl.solleria.jimbo.objects.Package, JsonSerializable<Route> {

    protected Meta meta = null;
    protected Meta installedMeta = null;

    protected String id = null;
    protected String guid = null;

    /**
     * Part of equals and hashCode, so changing it through setState changes the route's identity in
     * hash-based collections.
     */
    protected nl.solleria.jimbo.objects.Package.State state = nl.solleria.jimbo.objects.Package.State.NOT_INSTALLED;

    protected LocalizedString name = new LocalizedString();
    protected LocalizedString description = new LocalizedString();
    protected LocalizedString lengthDescription = new LocalizedString();
    protected LocalizedTextProperties localizedCharacteristics = new LocalizedTextProperties();
    protected LocalizedString summary = new LocalizedString();

    protected List<Image> images = new ArrayList<>();

    /**
     * Default eight-digit hex colour string, kept only while the JSON has no "color" key.
     */
    protected String color = "#ffff0000";

    /**
     * Ordered list whose first entry counts as the route's start (see getStartLocation); in JSON
     * it comes either from "startingSpots" or from a single "startingSpot" key.
     */
    protected List<StartLocation> startingSpots = new ArrayList<>();

    /**
     * Boxed so setLength accepts null; it stays 0 when the JSON has no "length" key.
     */
    protected Integer length = 0;

    /**
     * Optional; getBbox substitutes a box around the start location while this is null.
     */
    protected BoundingBox bbox = null;

    protected Link link = null;

    protected DataLink routeDataLink = null;
    protected DataLink tilesDataLink = null;
    protected DataLink vectorTilesLink = null;

    protected List<Role> roles = new ArrayList<>();

    protected MediaThemes mediaThemes = new MediaThemes();
    protected RouteThemes routeThemes = new RouteThemes();
    protected boolean isPrivate = false;

    /**
     * Not initialised, so a route built with the constructor has null parts until setRouteParts or
     * fromJson sets them; in JSON it lives under the key "polylines".
     */
    protected List<RoutePart> routeParts;
    protected boolean isPlanned = false;
    protected boolean dogsAllowed = false;

    /**
     * Independent of vectorTilesLink: getDataLinks chooses the tile link by checking the link
     * itself, not this flag.
     */
    protected boolean vectorTiles = false;

    protected double distanceToCurrentLocation = 0.0;

    @Override
    public List<DataLink> getDataLinks() {
        // Always returns exactly two entries in this order: the route data link, then a tile link.
        // The vector tile link wins over tilesDataLink when both are set. Either slot holds null
        // when its links are unset, so callers get a null element rather than a shorter list.
        ArrayList<DataLink> links = new ArrayList<>();
        links.add(routeDataLink);
        links.add(vectorTilesLink != null ? vectorTilesLink : tilesDataLink);
        return links;
    }

    public StartLocation getStartLocation() {
        // Returns the first starting spot, or null when the list is null or empty; getBbox relies
        // on this for its fallback.
        return (startingSpots != null && startingSpots.size() > 0) ? startingSpots.get(0) : null;
    }

    @Override
    public String getThumbNailImageUrl() {
        return Image.getThumbnailUrl(getImages());
    }

    public String getImageUrl() {
        return Image.getImageUrl(getImages());
    }

    @Override
    public String toString() {
        return nl.solleria.jimbo.objects.Package.PackageUtils.toString(this);
    }

    public Route() {
    }

    @Override
    public void toJson(JsonWriter jw) throws IOException {
        // Keys here must match the case labels in fromJson. Two are renamed: "characteristics"
        // holds localizedCharacteristics and "polylines" holds routeParts. Object fields go
        // through jwValueOrNull; the numeric and boolean fields are written directly after them.
        jw.beginObject();
        JsonParseUtils.jwValueOrNull(jw, "meta", meta);
        JsonParseUtils.jwValueOrNull(jw, "installedMeta", installedMeta);
        JsonParseUtils.jwValueOrNull(jw, "id", id);
        JsonParseUtils.jwValueOrNull(jw, "guid", guid);
        JsonParseUtils.jwValueOrNull(jw, "link", link);
        JsonParseUtils.jwValueOrNull(jw, "routeDataLink", routeDataLink);
        JsonParseUtils.jwValueOrNull(jw, "tilesDataLink", tilesDataLink);
        JsonParseUtils.jwValueOrNull(jw, "vectorTilesLink", vectorTilesLink);
        JsonParseUtils.jwValueOrNull(jw, "name", name);
        JsonParseUtils.jwValueOrNull(jw, "description", description);
        JsonParseUtils.jwValueOrNull(jw, "lengthDescription", lengthDescription);
        JsonParseUtils.jwValueOrNull(jw, "characteristics", localizedCharacteristics);
        JsonParseUtils.jwValueOrNull(jw, "summary", summary);
        JsonParseUtils.jwValueOrNull(jw, "color", color);
        JsonParseUtils.jwValueOrNull(jw, "startingSpots", startingSpots);
        JsonParseUtils.jwValueOrNull(jw, "images", images);
        JsonParseUtils.jwValueOrNull(jw, "bbox", bbox);
        JsonParseUtils.jwValueOrNull(jw, "polylines", routeParts);
        JsonParseUtils.jwValueOrNull(jw, "roles", roles);
        // The casts fix the static type to JsonSerializable for overload resolution, because
        // MediaThemes is also a HashMap and RouteThemes also an ArrayList. The raw fields are
        // passed, not the getters' empty fallbacks.
        JsonParseUtils.jwValueOrNull(jw, "mediaThemeIds", (JsonSerializable) mediaThemes);
        JsonParseUtils.jwValueOrNull(jw, "routeThemeIds", (JsonSerializable) routeThemes);
        // length is a boxed Integer, so this call resolves to JsonWriter.value(Number).
        jw.name("length");
        jw.value(length);
        jw.name("isPrivate");
        jw.value(isPrivate);
        jw.name("isPlanned");
        jw.value(isPlanned);
        jw.name("dogsAllowed");
        jw.value(dogsAllowed);
        jw.endObject();
    }

    @Override
    public boolean equals(Object o) {
        // Equality uses only id, guid and state; names, links, parts and every other field are
        // ignored.
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        Route route = (Route) o;

        // The id must be non-null on this route, because equals is called on it directly. The
        // guid, by contrast, is compared null-safely, and two null guids count as equal.
        if (!getId().equals(route.getId())) return false;
        if (getGuid() != null ? !getGuid().equals(route.getGuid()) : route.getGuid() != null) return false;
        return getState() == route.getState();
    }

    @Override
    public int hashCode() {
        // Mixes the same three fields as equals using the usual 31 multiplier, so equal routes
        // hash equally; like equals, it needs a non-null id.
        int result = getId().hashCode();
        result = 31 * result + (getGuid() != null ? getGuid().hashCode() : 0);
        result = 31 * result + getState().hashCode();
        return result;
    }

    @Override
    public Route fromJson(JsonReader jr) throws IOException {
        Route route = new Route();
        jr.beginObject();
        while (jr.hasNext()) {
            // The local name shadows the name field. Every assignment below goes through route.,
            // so the receiver is never changed and any instance, even a default one, can act as
            // the parser.
            String name = jr.nextName();
            switch (name) {
                case "meta":
                    route.meta = JsonParseUtils.jrNextValueOrNull(jr, Meta.class);
                    break;
                case "installedMeta":
                    route.installedMeta = JsonParseUtils.jrNextValueOrNull(jr, Meta.class);
                    break;
                case "id":
                    route.id = JsonParseUtils.jrNextStringOrNull(jr);
                    break;
                case "guid":
                    route.guid = JsonParseUtils.jrNextStringOrNull(jr);
                    break;
                case "link":
                    route.link = JsonParseUtils.jrNextValueOrNull(jr, Link.class);
                    break;
                case "routeDataLink":
                    route.routeDataLink = JsonParseUtils.jrNextValueOrNull(jr, DataLink.class);
                    break;
                case "tilesDataLink":
                    route.tilesDataLink = JsonParseUtils.jrNextValueOrNull(jr, DataLink.class);
                    break;
                case "vectorTilesLink":
                    route.vectorTilesLink = JsonParseUtils.jrNextValueOrNull(jr, DataLink.class);
                    break;
                case "name":
                    route.name = JsonParseUtils.jrNextValueOrNull(jr, LocalizedString.class);
                    break;
                case "description":
                    route.description = JsonParseUtils.jrNextValueOrNull(jr, LocalizedString.class);
                    break;
                case "lengthDescription":
                    route.lengthDescription = JsonParseUtils.jrNextValueOrNull(jr, LocalizedString.class);
                    break;
                case "summary":
                    route.summary = JsonParseUtils.jrNextValueOrNull(jr, LocalizedString.class);
                    break;
                case "characteristics":
                    // The JSON key "characteristics" maps to localizedCharacteristics.
                    route.localizedCharacteristics = JsonParseUtils.jrNextValueOrNull(jr, LocalizedTextProperties.class);
                    break;
                case "color":
                    route.color = JsonParseUtils.jrNextStringOrNull(jr);
                    break;
                case "images":
                    route.images = JsonParseUtils.jrNextListOrNull(jr, Image.class);
                    break;
                case "startingSpots":
                    // A "startingSpots" list replaces the whole list, including any spot added
                    // earlier from a "startingSpot" key.
                    route.startingSpots = JsonParseUtils.jrNextListOrNull(jr, StartLocation.class);
                    break;
                case "startingSpot":
                    // single starting spot, only used when no list was read
                    if (route.startingSpots.size() == 0) {
                        // Trace: {"startingSpot":A} gives [A];
                        // {"startingSpots":[B],"startingSpot":A} keeps [B] and skips A;
                        // {"startingSpot":A,"startingSpots":[B,C]} ends as [B,C] because the later
                        // list replaces it. A second "startingSpot" key is skipped, since by then
                        // the list holds one entry.
                        route.startingSpots.add(JsonParseUtils.jrNextValueOrNull(jr, StartLocation.class));
                    } else {
                        // The unused value still has to be consumed, or the next nextName call
                        // would land on it instead of a key.
                        jr.skipValue();
                    }
                    break;
                case "bbox":
                    route.bbox = JsonParseUtils.jrNextValueOrNull(jr, BoundingBox.class);
                    break;
                case "polylines":
                    route.routeParts = JsonParseUtils.jrNextListOrNull(jr, RoutePart.class);
                    break;
                case "roles":
                    route.roles = JsonParseUtils.jrNextListOrNull(jr, Role.class);
                    break;
                case "mediaThemeIds":
                    route.mediaThemes = JsonParseUtils.jrNextValueOrNull(jr, MediaThemes.class);
                    break;
                case "routeThemeIds":
                    route.routeThemes = JsonParseUtils.jrNextValueOrNull(jr, RouteThemes.class);
                    break;
                case "length":
                    // These fields are read directly rather than through the OrNull helpers, so a
                    // JSON null here makes the reader throw instead of leaving the default.
                    route.length = jr.nextInt();
                    break;
                case "isPrivate":
                    route.isPrivate = jr.nextBoolean();
                    break;
                case "isPlanned":
                    route.isPlanned = jr.nextBoolean();
                    break;
                case "dogsAllowed":
                    route.dogsAllowed = jr.nextBoolean();
                    break;
                default:
                    // Unknown keys are consumed and dropped, so JSON with extra fields still
                    // parses; those fields do not reappear on the next toJson.
                    jr.skipValue();
                    break;
            }
        }
        jr.endObject();
        return route;
    }

    public double getDistanceToCurrentLocation() {
        return distanceToCurrentLocation;
    }

    public void setDistanceToCurrentLocation(double distanceToCurrentLocation) {

        this.distanceToCurrentLocation = distanceToCurrentLocation;
    }

    @Override
    public Meta getMeta() {
        return meta;
    }

    public void setMeta(Meta meta) {
        this.meta = meta;
    }

    @Override
    public Meta getInstalledMeta() {
        return installedMeta;
    }

    @Override
    public void setInstalledMeta(Meta installedMeta) {
        this.installedMeta = installedMeta;
    }

    @Override
    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    @Override
    public LocalizedString getName() {
        return name;
    }

    public void setName(LocalizedString name) {
        this.name = name;
    }

    @Override
    public @NonNull
    nl.solleria.jimbo.objects.Package.State getState() {
        return state;
    }

    @Override
    public void setState(@NonNull nl.solleria.jimbo.objects.Package.State state) {
        this.state = state;
    }

    public String getGuid() {
        return guid;
    }

    public void setGuid(String guid) {
        this.guid = guid;
    }

    public LocalizedString getDescription() {
        return description;
    }

    public void setDescription(LocalizedString description) {
        this.description = description;
    }

    public LocalizedString getLengthDescription() {
        return lengthDescription;
    }

    public void setLengthDescription(LocalizedString lengthDescription) {
        this.lengthDescription = lengthDescription;
    }

    public LocalizedTextProperties getLocalizedCharacteristics() {
        return localizedCharacteristics;
    }

    public void setLocalizedCharacteristics(LocalizedTextProperties localizedCharacteristics) {
        this.localizedCharacteristics = localizedCharacteristics;
    }

    public LocalizedString getSummary() {
        return summary;
    }

    public void setSummary(LocalizedString summary) {
        this.summary = summary;
    }

    public List<Image> getImages() {
        return images;
    }

    public void setImages(List<Image> images) {
        this.images = images;
    }

    public String getColor() {
        return color;
    }

    public void setColor(String color) {
        this.color = color;
    }

    public List<StartLocation> getStartingSpots() {
        return startingSpots;
    }

    public void setStartingSpots(List<StartLocation> startingSpots) {
        this.startingSpots = startingSpots;
    }

    public Integer getLength() {
        return length;
    }

    public void setLength(Integer length) {
        this.length = length;
    }

    public BoundingBox getBbox() {
        // With no bbox read or set, this builds a new box around the first starting spot's
        // location on every call and does not store it. That path needs at least one starting
        // spot, since getStartLocation returns null otherwise.
        return (bbox == null) ? new BoundingBox(getStartLocation().getLocation()) : bbox;
    }

    public void setBbox(BoundingBox bbox) {
        this.bbox = bbox;
    }

    public DataLink getRouteDataLink() {
        return routeDataLink;
    }

    public void setRouteDataLink(DataLink routeDataLink) {
        this.routeDataLink = routeDataLink;
    }

    public DataLink getTilesDataLink() {
        return tilesDataLink;
    }

    public void setTilesDataLink(DataLink tilesDataLink) {
        this.tilesDataLink = tilesDataLink;
    }

    public DataLink getVectorTilesLink() {
        return vectorTilesLink;
    }

    public void setVectorTilesLink(DataLink vectorTilesLink) {
        this.vectorTilesLink = vectorTilesLink;
    }

    public List<Role> getRoles() {
        return roles;
    }

    public void setRoles(List<Role> roles) {
        this.roles = roles;
    }

    public MediaThemes getMediaThemes() {
        // A null field yields a new empty MediaThemes that is not stored, so entries put into it
        // are lost; call setMediaThemes to keep changes.
        return mediaThemes == null ? new MediaThemes() : mediaThemes;
    }

    public void setMediaThemes(MediaThemes mediaThemes) {
        this.mediaThemes = mediaThemes;
    }

    public RouteThemes getRouteThemes() {
        // Same null fallback as getMediaThemes: changes made to the returned empty list are not
        // kept.
        return routeThemes == null ? new RouteThemes() : routeThemes;
    }

    public void setRouteThemes(RouteThemes routeThemes) {
        this.routeThemes = routeThemes;
    }

    public boolean isPrivate() {
        return isPrivate;
    }

    public void setPrivate(boolean aPrivate) {
        isPrivate = aPrivate;
    }

    public boolean isPlanned() {
        return isPlanned;
    }

    public void setPlanned(boolean planned) {
        isPlanned = planned;
    }

    public boolean isDogsAllowed() {
        return dogsAllowed;
    }

    public void setDogsAllowed(boolean dogsAllowed) {
        this.dogsAllowed = dogsAllowed;
    }

    public boolean isVectorTiles() {
        return vectorTiles;
    }

    public void setVectorTiles(boolean vectorTiles) {
        this.vectorTiles = vectorTiles;
    }

    public Link getLink() {
        return link;
    }

    public void setLink(Link link) {
        this.link = link;
    }

    public List<RoutePart> getRouteParts() {
        return routeParts;
    }

    public void setRouteParts(List<RoutePart> routeParts) {
        this.routeParts = routeParts;
    }

    /**
     * Container for media-theme combinations, keyed by media id.
     */
    public static class MediaThemes extends HashMap<String, String> implements JsonSerializable<MediaThemes> {

        @Override
        public MediaThemes fromJson(JsonReader jr) throws IOException {
            // Expects a JSON array of objects, each carrying a media id and a theme id; other keys
            // inside an object are skipped. It returns a new map and leaves the receiver
            // unchanged.
            MediaThemes mediaThemes = new MediaThemes();
            jr.beginArray();
            while (jr.hasNext()) {
                String mediaId = null;
                String themeId = null;

                jr.beginObject();
                while (jr.hasNext()) {
                    switch (jr.nextName()) {
                        case "mediaId":
                            mediaId = JsonParseUtils.jrNextStringOrNull(jr);
                            break;
                        case "themeId":
                            themeId = JsonParseUtils.jrNextStringOrNull(jr);
                            break;
                        default:
                            jr.skipValue();
                            break;
                    }
                }
                jr.endObject();

                // Objects missing either id are dropped, and a repeated media id keeps the last
                // theme. Example:
                // [{"mediaId":"m1","themeId":"t1"},{"mediaId":"m1","themeId":"t2"},{"themeId":"t3"}]
                // yields {m1=t2}.
                if (mediaId != null && themeId != null) {
                    mediaThemes.put(mediaId, themeId);
                }
            }
            jr.endArray();
            return mediaThemes;
        }

        @Override
        public void toJson(JsonWriter jw) throws IOException {
            jw.beginArray();
            // Writes one object per entry in HashMap iteration order, so the array order can
            // differ from the order it was read in. fromJson does not depend on that order,
            // because it rebuilds the map by key.
            for (Map.Entry<String, String> entry : entrySet()) {
                jw.beginObject();
                jw.name("mediaId");
                jw.value(entry.getKey());
                jw.name("themeId");
                jw.value(entry.getValue());
                jw.endObject();
            }
            jw.endArray();
        }

        public Bitmap getIconFor(Categorisation routeThemes, String mediaId) {
            // Looks up the theme for this media id and asks the given Categorisation for that
            // theme's icon. It returns null without calling it when the media has no theme.
            String themeId = get(mediaId);
            return themeId != null ? routeThemes.getIconForCategoryId(themeId) : null;
        }

        public Bitmap getMapIconFor(Categorisation routeThemes, String mediaId) {
            // Same lookup as getIconFor, but delegates to the map-icon method.
            String themeId = get(mediaId);
            return themeId != null ? routeThemes.getMapIconForCategoryId(themeId) : null;
        }
    }

    /**
     * Theme ids are stored as plain strings, while in JSON each id is wrapped in an object under
     * "guid".
     */
    public static class RouteThemes extends ArrayList<String> implements JsonSerializable<RouteThemes> {

        @Override
        public RouteThemes fromJson(JsonReader jr) throws IOException {
            // Every "guid" key found adds one entry, so duplicates are kept in order and an object
            // without "guid" adds nothing; other keys are skipped. Example:
            // [{"guid":"a"},{"x":1},{"guid":"a"}] gives [a, a].
            RouteThemes routeThemes = new RouteThemes();
            jr.beginArray();
            while (jr.hasNext()) {
                jr.beginObject();
                while (jr.hasNext()) {
                    if ("guid".equals(jr.nextName())) {
                        String routeThemeId = JsonParseUtils.jrNextStringOrNull(jr);
                        routeThemes.add(routeThemeId);
                    } else {
                        jr.skipValue();
                    }
                }
                jr.endObject();
            }
            jr.endArray();
            return routeThemes;
        }

        @Override
        public void toJson(JsonWriter jw) throws IOException {
            jw.beginArray();
            // Mirrors fromJson: each id becomes {"guid": id}, written in list order.
            for (String routeThemeId : this) {
                jw.beginObject();
                jw.name("guid");
                jw.value(routeThemeId);
                jw.endObject();
            }
            jw.endArray();
        }

    }
}
