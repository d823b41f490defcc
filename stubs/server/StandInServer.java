// Stand-in for the app's HTTP server (routes, offline packages, route themes, spots, events,
// related objects, API version, crash reports and analytics). Every answer is computed from the
// request and the files in its data folder; links in the answers are built from the Host header.
package server;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * GET  /api/routes?route.publishedState=live|test&count=N  {meta, routes: [{route}]} from data/routes/{id}/route.json
 * GET  /api/routes/{id}                                    the bare route (its link.href)
 * GET  /api/packages?status=live|test&count=N              {meta, objects: [{object}]} from data/packages/{id}/package.json
 * GET  /data/{path}.zip                                    zip of the folder data/{path}, built on each request
 *                                                          (after the delay setZipDelay sets, if any)
 * GET  /data/{path}, /icons/{file}, /images/{file}         files of the data folder
 * GET  /api/themes                                         the categorisation of data/themes.json
 * GET  /api/spots?location.lat&location.lng|bbox.*&count&ids&search.all&language&{field}={value}
 *                                                          {spots: [{distance, spot}]} from data/spots.json
 * GET  /api/spots/{id}, /api/events/{id}                   one bare spot or event
 * GET  /api/events?period.startDate&period.endDate&location.lat&location.lng&count&{field}={value}
 *                                                          {events: [{distance, event}]} from data/events.json
 * GET  /api/related/{fromId}                               {objectRelations: [{_clazz, id, link}]}
 * GET  /api/version                                        [data/api.json]
 * POST /crash (form appname, version, clientUid, stacktrace), GET /piwik.php?idsite&rec=1&...,
 * POST /piwik.php {"requests": ["?idsite&rec=1&...", ...]}  recorded for tests to read
 */
public class StandInServer {

    /** Related objects are the spots and events within this many kilometres. */
    static final double RELATED_KM = 3.0;
    /** Query parameters with a meaning of their own; any other name filters on an object field. */
    static final Set<String> CONTROL = new HashSet<>(Arrays.asList("location.lat", "location.lng", "bbox.ne.lat",
            "bbox.ne.lng", "bbox.sw.lat", "bbox.sw.lng", "count", "start", "ids", "search.all", "sort", "language",
            "period.startDate", "period.endDate"));
    static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();

    private final HttpServer http;
    private final ExecutorService executor = Executors.newCachedThreadPool();
    private final File data;
    private volatile long zipDelayMillis;
    private final List<Map<String, String>> crashReports = new CopyOnWriteArrayList<>();
    private final List<Map<String, String>> analyticsHits = new CopyOnWriteArrayList<>();

    public static void main(String[] args) throws IOException {
        StandInServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8089,
                new File(args.length > 1 ? args[1] : "stubs/server/data"));
        System.out.println("Stand-in server on http://localhost:" + server.getPort() + "/ with data " + server.data);
    }

    /** Starts listening on localhost; port 0 takes a free port. */
    public static StandInServer start(int port, File dataFolder) throws IOException {
        return new StandInServer(port, dataFolder);
    }

    private StandInServer(int port, File dataFolder) throws IOException {
        data = dataFolder;
        http = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        http.createContext("/", this::handle);
        http.setExecutor(executor);
        http.start();
    }

    public int getPort() {
        return http.getAddress().getPort();
    }

    public File getDataFolder() {
        return data;
    }

    public void stop() {
        http.stop(0);
        executor.shutdownNow();
    }

    /** Makes each zip answer wait this long first, like a slow network (0: no wait). */
    public void setZipDelay(long millis) {
        zipDelayMillis = millis;
    }

    private static void pause(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /** Form fields (appname, version, clientUid, stacktrace) of each crash report received. */
    public List<Map<String, String>> getCrashReports() {
        return crashReports;
    }

    /** Parameters of each analytics hit received, single (GET) or from a bulk POST. */
    public List<Map<String, String>> getAnalyticsHits() {
        return analyticsHits;
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            Map<String, List<String>> q = params(ex.getRequestURI().getRawQuery());
            String host = ex.getRequestHeaders().getFirst("Host");
            String base = "http://" + (host != null ? host : "localhost:" + getPort());
            String[] p = path.substring(1).split("/");
            boolean post = "POST".equals(ex.getRequestMethod());
            if (path.equals("/crash") && post) {
                crashReports.add(hit(new String(readAll(ex.getRequestBody()), StandardCharsets.UTF_8), "appname", "stacktrace"));
                send(ex, 200, "text/plain", new byte[0]);
            } else if (path.equals("/piwik.php")) {
                analyticsHits.addAll(post ? bulkHits(ex) : Collections.singletonList(hit(ex.getRequestURI().getRawQuery(), "idsite", "rec")));
                // Both kinds of hit get 200 with no body here, unlike a Piwik server, which by
                // default answers a single GET hit with a 1x1 GIF image and a bulk POST with a
                // JSON status giving how many requests it tracked.
                send(ex, 200, "text/plain", new byte[0]);
            } else if (post) {
                send(ex, 405, "text/plain", new byte[0]);
            } else if (path.equals("/api/routes")) {
                json(ex, page(routes(base, q), count(q, Integer.MAX_VALUE), "routes", "route"));
            } else if (p.length == 3 && path.startsWith("/api/routes/")) {
                json(ex, route(base, id(p[2])));
            } else if (path.equals("/api/packages")) {
                json(ex, page(packages(base, q), count(q, Integer.MAX_VALUE), "objects", "object"));
            } else if (path.equals("/api/themes")) {
                json(ex, absolute(read("themes.json"), base));
            } else if (path.equals("/api/spots")) {
                json(ex, results("spots", "spot", spots(base, q), q, 50, ids(q)));
            } else if (p.length == 3 && path.startsWith("/api/spots/")) {
                json(ex, find(spots(base, q), id(p[2])));
            } else if (path.equals("/api/events")) {
                json(ex, results("events", "event", events(base, q), q, 100, null));
            } else if (p.length == 3 && path.startsWith("/api/events/")) {
                json(ex, find(events(base, q), id(p[2])));
            } else if (p.length == 3 && path.startsWith("/api/related/")) {
                json(ex, related(base, id(p[2])));
            } else if (path.equals("/api/version")) {
                JsonArray versions = new JsonArray();
                versions.add(read("api.json"));
                json(ex, versions);
            } else if (path.startsWith("/data/") || path.startsWith("/icons/") || path.startsWith("/images/")) {
                file(ex, path.startsWith("/data/") ? path.substring("/data/".length()) : path.substring(1));
            } else {
                send(ex, 404, "text/plain", new byte[0]);
            }
        } catch (FileNotFoundException e) {
            send(ex, 404, "text/plain", String.valueOf(e.getMessage()).getBytes(StandardCharsets.UTF_8));
        } catch (RuntimeException e) {
            send(ex, 400, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        } finally {
            ex.close();
        }
    }

    // Routes and packages ////////////////////////////////////////////////////////////////////

    private List<JsonObject> routes(String base, Map<String, List<String>> q) throws IOException {
        List<JsonObject> found = new ArrayList<>();
        for (String id : folders("routes")) {
            JsonObject route = route(base, id);
            if (!q.containsKey("route.publishedState") || first(q, "route.publishedState").equals(route.get("publishedState").getAsString())) {
                found.add(route);
            }
        }
        return found;
    }

    /**
     * The route of data/routes/{id}/route.json with its id and link; each data link (routeDataLink,
     * tilesDataLink, vectorTilesLink, ...) names a folder of the route and points at its zip.
     */
    private JsonObject route(String base, String id) throws IOException {
        JsonObject route = read("routes/" + id + "/route.json").getAsJsonObject();
        route.addProperty("id", id);
        route.add("link", link(base + "/api/routes/" + id));
        for (Map.Entry<String, JsonElement> member : route.entrySet()) {
            if (member.getKey().endsWith("Link") && member.getValue().isJsonObject()) {
                dataLink(member.getValue().getAsJsonObject(), base, "routes/" + id + "/");
            }
        }
        return absolute(route, base).getAsJsonObject();
    }

    private List<JsonObject> packages(String base, Map<String, List<String>> q) throws IOException {
        List<JsonObject> found = new ArrayList<>();
        for (String id : folders("packages")) {
            JsonObject pkg = read("packages/" + id + "/package.json").getAsJsonObject();
            pkg.addProperty("id", id);
            for (JsonElement link : pkg.getAsJsonArray("dataLinks")) {
                dataLink(link.getAsJsonObject(), base, "packages/" + id + "/");
            }
            if (!q.containsKey("status") || first(q, "status").equals(pkg.get("status").getAsString())) {
                found.add(absolute(pkg, base).getAsJsonObject());
            }
        }
        return found;
    }

    /** A data link's href names a folder next to the json; it becomes the URL of that folder's zip. */
    private void dataLink(JsonObject link, String base, String dir) throws IOException {
        String folder = dir + link.get("href").getAsString();
        link.addProperty("href", base + "/data/" + folder + ".zip");
        link.addProperty("size", zip(new File(data, folder)).length);
    }

    private JsonObject page(List<JsonObject> found, int count, String listTag, String objectTag) {
        JsonArray list = new JsonArray();
        for (JsonObject o : found.subList(0, Math.min(count, found.size()))) {
            JsonObject wrapper = new JsonObject();
            wrapper.add(objectTag, o);
            list.add(wrapper);
        }
        JsonObject meta = new JsonObject();
        meta.addProperty("numFound", found.size());
        meta.addProperty("start", 0);
        meta.addProperty("count", list.size());
        JsonObject result = new JsonObject();
        result.add("meta", meta);
        result.add(listTag, list);
        return result;
    }

    // Spots, events and relations ////////////////////////////////////////////////////////////

    private List<JsonObject> spots(String base, Map<String, List<String>> q) throws IOException {
        List<JsonObject> spots = new ArrayList<>();
        for (JsonElement spot : absolute(language(read("spots.json"), first(q, "language")), base).getAsJsonArray()) {
            spots.add(spot.getAsJsonObject());
        }
        return spots;
    }

    /**
     * The events, each with a link to itself; with period.startDate only those overlapping
     * [startDate, endDate), where a missing or not later endDate means the start day.
     */
    private List<JsonObject> events(String base, Map<String, List<String>> q) throws IOException {
        boolean anyTime = !q.containsKey("period.startDate");
        LocalDate start = anyTime ? LocalDate.now() : LocalDate.parse(first(q, "period.startDate"));
        LocalDate end = q.containsKey("period.endDate") ? LocalDate.parse(first(q, "period.endDate")) : start;
        String from = start + " 00:00:00";
        String to = (end.isAfter(start) ? end : start.plusDays(1)) + " 00:00:00";
        List<JsonObject> events = new ArrayList<>();
        for (JsonElement e : absolute(language(read("events.json"), first(q, "language")), base).getAsJsonArray()) {
            JsonObject event = e.getAsJsonObject();
            JsonObject time = event.getAsJsonObject("eventTime");
            String eventStart = time.get("startDateTime").getAsString();
            String eventEnd = time.has("endDateTime") ? time.get("endDateTime").getAsString() : eventStart;
            if (anyTime || (eventStart.compareTo(to) < 0 && eventEnd.compareTo(from) >= 0)) {
                event.add("link", link(base + "/api/events/" + id(event)));
                events.add(event);
            }
        }
        return events;
    }

    /**
     * {listTag: [{distance, objectTag: ...}]}: objects passing ids or (search and field filters),
     * inside the bbox if one is given, nearest first when a location is given, at most count.
     */
    private JsonObject results(String listTag, String objectTag, List<JsonObject> all, Map<String, List<String>> q, int defaultCount, List<String> ids) {
        double[] from = null;
        double[] sw = null, ne = null;
        if (q.containsKey("location.lat")) {
            from = new double[]{Double.parseDouble(first(q, "location.lat")), Double.parseDouble(first(q, "location.lng"))};
        } else if (q.containsKey("bbox.sw.lat")) {
            sw = new double[]{Double.parseDouble(first(q, "bbox.sw.lat")), Double.parseDouble(first(q, "bbox.sw.lng"))};
            ne = new double[]{Double.parseDouble(first(q, "bbox.ne.lat")), Double.parseDouble(first(q, "bbox.ne.lng"))};
            from = new double[]{(sw[0] + ne[0]) / 2, (sw[1] + ne[1]) / 2};
        }
        List<JsonObject> found = new ArrayList<>();
        for (JsonObject o : all) {
            double[] at = location(o);
            boolean inBox = sw == null || (at[0] >= sw[0] && at[0] <= ne[0] && at[1] >= sw[1] && at[1] <= ne[1]);
            boolean wanted = ids != null ? ids.contains(id(o)) : matchesSearch(o, first(q, "search.all")) && matchesFields(o, all, q);
            if (inBox && wanted) {
                found.add(o);
            }
        }
        final double[] origin = from;
        if (origin != null && sw == null) {
            Collections.sort(found, Comparator.comparingDouble(o -> km(origin, location(o))));
        }
        JsonArray list = new JsonArray();
        for (JsonObject o : found.subList(0, Math.min(count(q, defaultCount), found.size()))) {
            JsonObject result = new JsonObject();
            if (origin != null) {
                result.addProperty("distance", km(origin, location(o)));
            }
            result.add(objectTag, o);
            list.add(result);
        }
        JsonObject answer = new JsonObject();
        answer.add(listTag, list);
        return answer;
    }

    /** Every search word occurs in the object's name or description (in any language answered). */
    private static boolean matchesSearch(JsonObject o, String search) {
        if (search == null) {
            return true;
        }
        String text = (flat(o.get("name")) + " " + flat(o.get("description"))).toLowerCase();
        for (String word : search.toLowerCase().split("\\s+")) {
            if (!text.contains(word)) {
                return false;
            }
        }
        return true;
    }

    /**
     * A parameter naming a field (e.g. roles=uso.db.spot_roles.NatureSpotRole, subcategories=museum)
     * keeps objects whose field holds one of its values; names no object has are ignored.
     */
    private static boolean matchesFields(JsonObject o, List<JsonObject> all, Map<String, List<String>> q) {
        for (Map.Entry<String, List<String>> param : q.entrySet()) {
            String name = param.getKey();
            if (CONTROL.contains(name) || all.stream().noneMatch(x -> x.has(name))) {
                continue;
            }
            if (!o.has(name) || param.getValue().stream().noneMatch(value -> holds(o.get(name), value))) {
                return false;
            }
        }
        return true;
    }

    private static boolean holds(JsonElement e, String value) {
        if (e.isJsonPrimitive()) {
            return e.getAsString().equals(value);
        }
        for (JsonElement part : parts(e)) {
            if (holds(part, value)) {
                return true;
            }
        }
        return false;
    }

    /** {objectRelations: [{_clazz, id, link}]}: the spots and events within RELATED_KM, nearest first. */
    private JsonObject related(String base, String fromId) throws IOException {
        Map<String, List<String>> none = Collections.emptyMap();
        List<JsonObject> all = new ArrayList<>(spots(base, none));
        all.addAll(events(base, none));
        final double[] from = location(find(all, fromId));
        List<JsonObject> near = new ArrayList<>();
        for (JsonObject o : all) {
            if (!id(o).equals(fromId) && km(from, location(o)) <= RELATED_KM) {
                near.add(o);
            }
        }
        Collections.sort(near, Comparator.comparingDouble(o -> km(from, location(o))));
        JsonArray relations = new JsonArray();
        for (JsonObject o : near) {
            JsonObject relation = new JsonObject();
            relation.add("_clazz", o.get("_clazz"));
            relation.addProperty("id", id(o));
            relation.add("link", link(base + (o.has("eventTime") ? "/api/events/" : "/api/spots/") + id(o)));
            relations.add(relation);
        }
        JsonObject answer = new JsonObject();
        answer.add("objectRelations", relations);
        return answer;
    }

    private static JsonObject link(String href) {
        JsonObject link = new JsonObject();
        link.addProperty("rel", "self");
        link.addProperty("href", href);
        return link;
    }

    private static JsonObject find(List<JsonObject> all, String id) throws FileNotFoundException {
        for (JsonObject o : all) {
            if (id(o).equals(id)) {
                return o;
            }
        }
        throw new FileNotFoundException("No object " + id);
    }

    private static String id(JsonObject o) {
        return o.get("usoId").getAsString();
    }

    /** A spot's location, or for an event that of its spot. */
    private static double[] location(JsonObject o) {
        JsonObject location = (o.has("location") ? o : o.getAsJsonObject("spot")).getAsJsonObject("location");
        return new double[]{location.get("lat").getAsDouble(), location.get("lng").getAsDouble()};
    }

    /** Great-circle distance in kilometres. */
    static double km(double[] a, double[] b) {
        double dLat = Math.toRadians(b[0] - a[0]);
        double dLng = Math.toRadians(b[1] - a[1]);
        double h = Math.pow(Math.sin(dLat / 2), 2)
                + Math.cos(Math.toRadians(a[0])) * Math.cos(Math.toRadians(b[0])) * Math.pow(Math.sin(dLng / 2), 2);
        return 6371.0 * 2 * Math.asin(Math.sqrt(h));
    }

    // Crash reports and analytics ////////////////////////////////////////////////////////////

    /** The parameters of a form body or query string; the required ones must be there (rec must be 1). */
    private static Map<String, String> hit(String encoded, String... required) {
        Map<String, String> hit = new LinkedHashMap<>();
        for (Map.Entry<String, List<String>> param : params(encoded).entrySet()) {
            hit.put(param.getKey(), param.getValue().get(0));
        }
        for (String name : required) {
            if (!hit.containsKey(name) || ("rec".equals(name) && !"1".equals(hit.get(name)))) {
                throw new IllegalArgumentException("Missing " + name);
            }
        }
        return hit;
    }

    /** A bulk POST {"requests": ["?idsite=..&rec=1&..", ...]} gives one hit per request. */
    private static List<Map<String, String>> bulkHits(HttpExchange ex) throws IOException {
        JsonObject body = JsonParser.parseString(new String(readAll(ex.getRequestBody()), StandardCharsets.UTF_8)).getAsJsonObject();
        List<Map<String, String>> hits = new ArrayList<>();
        for (JsonElement request : body.getAsJsonArray("requests")) {
            String url = request.getAsString();
            hits.add(hit(url.substring(url.indexOf('?') + 1), "idsite", "rec"));
        }
        return hits;
    }

    // Files and JSON /////////////////////////////////////////////////////////////////////////

    /** A file of the data folder, or for name.zip a zip of the folder name. */
    private void file(HttpExchange ex, String path) throws IOException {
        if (Arrays.asList(path.split("/")).contains("..")) {
            throw new FileNotFoundException(path);
        }
        File file = new File(data, path);
        if (path.endsWith(".zip") && !file.exists()) {
            pause(zipDelayMillis);
            send(ex, 200, "application/zip", zip(new File(data, path.substring(0, path.length() - 4))));
        } else if (file.isFile()) {
            String type = path.endsWith(".png") ? "image/png" : path.endsWith(".json") ? "application/json" : "application/octet-stream";
            send(ex, 200, type, Files.readAllBytes(file.toPath()));
        } else {
            throw new FileNotFoundException(path);
        }
    }

    /** The folder's files under their paths relative to it, in name order, with their own times. */
    static byte[] zip(File folder) throws IOException {
        if (!folder.isDirectory()) {
            throw new FileNotFoundException(folder.getPath());
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            addToZip(zip, folder, "");
        }
        return bytes.toByteArray();
    }

    private static void addToZip(ZipOutputStream zip, File folder, String prefix) throws IOException {
        File[] files = folder.listFiles();
        Arrays.sort(files);
        for (File file : files) {
            if (file.isDirectory()) {
                addToZip(zip, file, prefix + file.getName() + "/");
            } else {
                ZipEntry entry = new ZipEntry(prefix + file.getName());
                entry.setTime(file.lastModified());
                zip.putNextEntry(entry);
                Files.copy(file.toPath(), zip);
                zip.closeEntry();
            }
        }
    }

    private List<String> folders(String dir) {
        String[] names = new File(data, dir).list();
        List<String> folders = new ArrayList<>(names != null ? Arrays.asList(names) : Collections.<String>emptyList());
        Collections.sort(folders);
        return folders;
    }

    private JsonElement read(String path) throws IOException {
        File file = new File(data, path);
        if (!file.isFile()) {
            throw new FileNotFoundException(path);
        }
        try (Reader reader = Files.newBufferedReader(file.toPath(), StandardCharsets.UTF_8)) {
            return JsonParser.parseReader(reader);
        }
    }

    /** Relative imageUrl, thumbnailUrl and href values become URLs on this server. */
    private static JsonElement absolute(JsonElement e, String base) {
        if (e.isJsonArray()) {
            for (JsonElement part : e.getAsJsonArray()) {
                absolute(part, base);
            }
        } else if (e.isJsonObject()) {
            for (Map.Entry<String, JsonElement> member : e.getAsJsonObject().entrySet()) {
                String key = member.getKey();
                JsonElement value = member.getValue();
                if ((key.equals("imageUrl") || key.equals("thumbnailUrl") || key.equals("href"))
                        && value.isJsonPrimitive() && !value.getAsString().contains("://")) {
                    member.setValue(new JsonPrimitive(base + "/" + value.getAsString()));
                } else {
                    absolute(value, base);
                }
            }
        }
        return e;
    }

    /** With a language, localized texts ([{language, value}]) keep only that language when they have it. */
    private static JsonElement language(JsonElement e, String language) {
        if (language != null && e.isJsonArray()) {
            JsonArray kept = new JsonArray();
            for (JsonElement part : e.getAsJsonArray()) {
                if (part.isJsonObject() && part.getAsJsonObject().has("language")
                        && language.equals(part.getAsJsonObject().get("language").getAsString())) {
                    kept.add(part);
                }
            }
            if (kept.size() > 0) {
                return kept;
            }
            JsonArray copy = new JsonArray();
            for (JsonElement part : e.getAsJsonArray()) {
                copy.add(language(part, language));
            }
            return copy;
        } else if (language != null && e.isJsonObject()) {
            for (Map.Entry<String, JsonElement> member : e.getAsJsonObject().entrySet()) {
                member.setValue(language(member.getValue(), language));
            }
        }
        return e;
    }

    /** All strings inside, joined by spaces. */
    private static String flat(JsonElement e) {
        if (e == null || e.isJsonNull()) {
            return "";
        }
        if (e.isJsonPrimitive()) {
            return e.getAsString();
        }
        StringBuilder text = new StringBuilder();
        for (JsonElement part : parts(e)) {
            text.append(flat(part)).append(' ');
        }
        return text.toString();
    }

    /** The elements of an array or the member values of an object. */
    private static List<JsonElement> parts(JsonElement e) {
        List<JsonElement> parts = new ArrayList<>();
        if (e.isJsonArray()) {
            for (JsonElement part : e.getAsJsonArray()) {
                parts.add(part);
            }
        } else if (e.isJsonObject()) {
            for (Map.Entry<String, JsonElement> member : e.getAsJsonObject().entrySet()) {
                parts.add(member.getValue());
            }
        }
        return parts;
    }

    // Requests and responses /////////////////////////////////////////////////////////////////

    private static Map<String, List<String>> params(String rawQuery) {
        Map<String, List<String>> params = new LinkedHashMap<>();
        if (rawQuery != null && !rawQuery.isEmpty()) {
            for (String pair : rawQuery.split("&")) {
                int eq = pair.indexOf('=');
                String name = decode(eq < 0 ? pair : pair.substring(0, eq));
                params.computeIfAbsent(name, k -> new ArrayList<>()).add(eq < 0 ? "" : decode(pair.substring(eq + 1)));
            }
        }
        return params;
    }

    private static String decode(String s) {
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (java.io.UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String first(Map<String, List<String>> q, String name) {
        return q.containsKey(name) ? q.get(name).get(0) : null;
    }

    private static int count(Map<String, List<String>> q, int defaultCount) {
        return q.containsKey("count") ? Integer.parseInt(first(q, "count")) : defaultCount;
    }

    /** The ids of "ids=a;b;", or null when no ids are asked for. */
    private static List<String> ids(Map<String, List<String>> q) {
        String ids = first(q, "ids");
        return ids == null || ids.isEmpty() ? null : Arrays.asList(ids.split(";"));
    }

    /** A path segment used as an id must be a plain name. */
    private static String id(String segment) throws FileNotFoundException {
        if (!segment.matches("[\\w.-]+") || segment.startsWith(".")) {
            throw new FileNotFoundException(segment);
        }
        return segment;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) != -1) {
            bytes.write(buffer, 0, n);
        }
        return bytes.toByteArray();
    }

    private static void json(HttpExchange ex, JsonElement answer) throws IOException {
        send(ex, 200, "application/json; charset=utf-8", GSON.toJson(answer).getBytes(StandardCharsets.UTF_8));
    }

    /** Always with a Content-Length (-1 tells HttpServer there is no body). */
    private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            try (OutputStream out = ex.getResponseBody()) {
                out.write(body);
            }
        }
    }
}
