/*
 * Checks that routes and offline packages keep their values after a JSON write and read, and that
 * the model's smaller rules hold: category icon inheritance, subcategory order, language fallback,
 * date parsing and time zones, null names, routepoint templates and set equality. It also checks
 * that unzipping refuses entries that escape the target folder and that copying files rebuilds a
 * directory tree. Each test reads its input from stub files or inline JSON and asserts on the
 * parsed objects. The rewrite helper drives every round trip by writing an object into a string
 * and reading it back into a fresh instance.
 */
package nl.solleria.jimbo.objects;

import static org.junit.Assert.*;

import android.content.Context;

import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;
import com.x5.template.Chunk;
import com.x5.template.Theme;
import com.x5.template.providers.AndroidTemplates;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import nl.solleria.jimbo.application.ApplicationLocale;
import nl.solleria.jimbo.general.categorisation.Categorisation;
import nl.solleria.jimbo.route.R;
import nl.solleria.jimbo.route.model.AmenityRoutepoint;
import nl.solleria.jimbo.route.model.InstructionRoutepoint;
import nl.solleria.jimbo.route.model.MediaRoutepoint;
import nl.solleria.jimbo.general.categorisation.Category;
import nl.solleria.jimbo.route.model.Route;
import nl.solleria.jimbo.route.model.SpotRoutepoint;
import nl.solleria.jimbo.util.DateUtils;
import nl.solleria.jimbo.util.FileUtils;

/**
 * The data model's JSON, language and date rules and the unzip of packages.
 */
@RunWith(RobolectricTestRunner.class)
public class ModelTest {

    /**
     * Gives each test its own scratch directory, which JUnit deletes afterwards, so the unzip and
     * copy tests never touch a shared path.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * The second argument only supplies a fresh instance whose fromJson result is returned, so a
     * field that toJson skips or fromJson ignores comes back at its default.
     */
    private static <T extends JsonSerializable<T>> T rewrite(T object, T reader) throws IOException {
        StringWriter out = new StringWriter();
        object.toJson(new JsonWriter(out));
        return reader.fromJson(new JsonReader(new StringReader(out.toString())));
    }

    @Test
    public void routeSurvivesWritingAndReading() throws IOException {
        // The stub file is read relative to the working directory, so the test must run from the
        // module root.
        Route read = new Route().fromJson(new JsonReader(new FileReader("stubs/server/data/routes/101/route.json")));
        // The id is set before the round trip, so the equality check below also covers it.
        read.setId("101");
        Route route = rewrite(read, new Route());

        assertEquals(read, route);
        // The first language is the one wanted and the second is the fallback, as
        // localizedStringChoosesTheLanguage checks.
        assertEquals("Dune walk Kopje van Bloemendaal", route.getName().getLocalizedValue("en", "nl"));
        assertEquals(4.5866, route.getStartingSpots().get(0).getLocation().getLongitude(), 1e-6);
        assertEquals(1, route.getRouteParts().size());
        assertEquals(1, route.getRoles().size());
        assertEquals("theme-historie", route.getRouteThemes().get(1));
        assertEquals("theme-natuur", route.getMediaThemes().get("media-101-1"));
        assertEquals(3, route.getRouteDataLink().getVersion());
        assertEquals(Integer.valueOf(3329), route.getLength());
        assertTrue(route.isDogsAllowed());
        assertEquals(read.getMeta().getModificationTime(), route.getMeta().getModificationTime());
    }

    @Test
    public void offlinePackageSurvivesWritingAndReading() throws IOException {
        OfflinePackage read = new OfflinePackage().fromJson(new JsonReader(new FileReader("stubs/server/data/packages/201/package.json")));
        read.setId("201");
        OfflinePackage offlinePackage = rewrite(read, new OfflinePackage());

        assertEquals("201", offlinePackage.getId());
        assertEquals("pages", offlinePackage.getDataLinks().get(0).getHref());
        assertEquals(2, offlinePackage.getMeta().getVersion());
        assertEquals("Offline pagina's Kennemerland", offlinePackage.getName().getLocalizedValue("nl", "en"));
    }

    @Test
    public void categoriesWithoutIconsShowTheirParentsIcon() throws IOException {
        // The child duinen has no icon of its own, while bos has one.
        Categorisation categorisation = Categorisation.fromJson(new JsonReader(new StringReader(
                "{\"id\":\"themes\",\"rootCategories\":[{\"id\":\"natuur\",\"icon\":[{\"imageUrl\":\"natuur.png\"}],"
                        + "\"categories\":[{\"id\":\"duinen\",\"categories\":[]},"
                        + "{\"id\":\"bos\",\"icon\":[{\"imageUrl\":\"bos.png\"}],\"categories\":[]}]}]}")));

        // A category without an icon takes its parent's, so duinen shows natuur.png.
        assertEquals("natuur.png", categorisation.find("duinen").getIconImageUrl());
        assertEquals("bos.png", categorisation.find("bos").getIconImageUrl());
        // Neither category has a map icon, and the plain icon does not stand in for one, so the
        // result stays null.
        assertNull(categorisation.find("duinen").getMapIconImageUrl());
    }

    @Test
    public void localizedStringChoosesTheLanguage() {
        // A LinkedHashMap keeps en as the first entry, which is what the no-match case below falls
        // back to.
        Map<String, String> values = new LinkedHashMap<>();
        values.put("en", "Dunes");
        values.put("nl", "Duinen");
        LocalizedString text = new LocalizedString(values);

        assertEquals("Dunes", text.getLocalizedValue("en", "nl"));
        // The wanted language de is missing, so the fallback nl is used.
        assertEquals("Duinen", text.getLocalizedValue("de", "nl"));
        // With neither de nor fr present, the first stored value, en, is expected.
        assertEquals("Dunes", text.getLocalizedValue("de", "fr"));
        // The no-argument form reads the process-wide locale set through ApplicationLocale, and
        // with de it falls back to nl as before.
        ApplicationLocale.setLocaleValue("en");
        assertEquals("Dunes", text.getLocalizedValue());
        ApplicationLocale.setLocaleValue("de");
        assertEquals("Duinen", text.getLocalizedValue());
    }

    @Test
    public void datesAreReadInEachFormatAndWrittenInOne() {
        // Both the space and the T separator are read, but dateToString always writes the space
        // form.
        assertEquals("2025-06-01 12:00:00", DateUtils.dateToString(DateUtils.dateFromString("2025-06-01 12:00:00")));
        assertEquals("2025-06-01 12:00:00", DateUtils.dateToString(DateUtils.dateFromString("2025-06-01T12:00:00")));
        // An unknown format yields null instead of an exception.
        assertNull(DateUtils.dateFromString("1 juni 2025"));
    }

    @Test
    public void unzipRefusesEntriesOutsideTheTarget() throws IOException {
        File archive = folder.newFile("package.zip");
        // The archive holds one valid entry first and then one that climbs out of the target.
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(archive))) {
            zip.putNextEntry(new ZipEntry("pages/index.html"));
            zip.write("<p>duinen</p>".getBytes("UTF-8"));
            // The sibling folder target2 shares the prefix target, so the expectation holds only
            // if paths are compared by whole components rather than by string prefix.
            zip.putNextEntry(new ZipEntry("../target2/evil.html"));
            zip.write("x".getBytes("UTF-8"));
        }
        File target = new File(folder.getRoot(), "target");
        // The unzip must throw; if it returns normally, fail ends the test. The empty catch
        // accepts only IOException.
        try {
            FileUtils.unzip(archive, target);
            fail("an entry outside the target was written");
        } catch (IOException expected) {
        }
        // The entry read before the bad one stays extracted, while nothing is written beside the
        // target.
        assertTrue(new File(target, "pages/index.html").isFile());
        assertFalse(new File(folder.getRoot(), "target2/evil.html").exists());
    }

    @Test
    public void routepointsWithoutTextsFillTheirTemplateAndCountOnceInASet() throws IOException {
        Context context = RuntimeEnvironment.getApplication();
        // The JSON is left unclosed so that each routepoint can append its own fields and the
        // closing brace.
        String name = "{\"name\":[{\"language\":\"nl\",\"value\":\"Halte\"}]";
        AmenityRoutepoint bus = new AmenityRoutepoint("a1").fromJson(new JsonReader(new StringReader(name + ",\"subtype\":\"bus\"}")));
        // A bus amenity with no text of its own gets the app's bus string as its description.
        assertEquals(context.getString(R.string.bus), bus.getDescription(context));
        InstructionRoutepoint turn = new InstructionRoutepoint("i1").fromJson(new JsonReader(new StringReader(name + "}")));
        // An instruction routepoint without text gives an empty string, not null.
        assertEquals("", turn.getInstruction(context));
        MediaRoutepoint media = new MediaRoutepoint("/m/", "/m/a.png").fromJson(new JsonReader(new StringReader(name + ",\"guid\":\"m1\"}")));
        // The routepoint template is loaded from the app's html templates, and fillTemplate must
        // put the name into its heading.
        Chunk chunk = new Theme(new AndroidTemplates(context, "html")).makeChunk("routepoint");
        media.fillTemplate(chunk, context);
        assertTrue(chunk.toString().contains("<h2>Halte</h2>"));

        Spot spot = new Spot();
        spot.setUsoId("3001");
        Spot same = new Spot();
        same.setUsoId("3001");
        // The two spots are separate objects with the same usoId, so a set keeps one only if
        // SpotRoutepoint equality and hash code agree for them.
        assertEquals(1, new HashSet<>(Arrays.asList(new SpotRoutepoint("/p/", spot), new SpotRoutepoint("/p/", same))).size());
    }

    @Test
    public void eventsAndSpotsWithANullNameOrDescription() throws IOException {
        // Explicit JSON nulls, including those in the nested spot, must read as null fields and
        // not make the reader fail.
        Event event = new Event().fromJson(new JsonReader(new StringReader(
                "{\"name\":null,\"description\":null,\"spot\":{\"name\":null,\"description\":null}}")));
        assertNull(event.getName());
        assertNull(event.getDescription());
        assertNull(event.getSpot().getName());
        assertNull(event.getSpot().getDescription());
    }

    @Test
    public void eachSubcategoryIsListedOnce() throws IOException {
        // Tree: natuur holds duinen, which holds strand, and bos.
        Categorisation categorisation = Categorisation.fromJson(new JsonReader(new StringReader(
                "{\"id\":\"themes\",\"rootCategories\":[{\"id\":\"natuur\",\"categories\":["
                        + "{\"id\":\"duinen\",\"categories\":[{\"id\":\"strand\",\"categories\":[]}]},"
                        + "{\"id\":\"bos\",\"categories\":[]}]}]}")));
        List<String> ids = new ArrayList<>();
        for (Category category : categorisation.find("natuur").getAllSubCategories()) {
            ids.add(category.getId());
        }
        // The expected order is depth-first: each subcategory is followed by its own descendants
        // before the next sibling, and none appears twice.
        assertEquals(Arrays.asList("duinen", "strand", "bos"), ids);
    }

    @Test
    public void utcTimesAreReadAsUtcInAnyZone() {
        // The default zone is process-wide, so it is saved here and restored in the finally block
        // for the tests that follow.
        TimeZone zone = TimeZone.getDefault();
        TimeZone.setDefault(TimeZone.getTimeZone("Europe/Amsterdam"));
        try {
            // 2025-06-01 12:00 UTC
            assertEquals(1748779200000L, DateUtils.dateFromString("2025-06-01T12:00:00Z").getTime());
            // Without a Z the time is read in the default zone, and Amsterdam is two hours ahead
            // of UTC in summer, so the epoch value is 1748779200000 - 7200000 = 1748772000000.
            assertEquals(1748779200000L - 2 * 3600_000L, DateUtils.dateFromString("2025-06-01T12:00:00").getTime());
        } finally {
            TimeZone.setDefault(zone);
        }
    }

    @Test
    public void copyFilesMirrorsTheTree() throws IOException {
        // The source holds one nested folder with a three-byte file, and the target does not exist
        // yet, so the copy has to create both folder levels.
        File source = folder.newFolder("source");
        new File(source, "media").mkdirs();
        Files.write(new File(source, "media/duinen.png").toPath(), new byte[] {1, 2, 3});
        File target = new File(folder.getRoot(), "copy");

        FileUtils.copyFiles(source, target, false);

        assertTrue(new File(target, "media/duinen.png").isFile());
        assertEquals(3, new File(target, "media/duinen.png").length());
    }
}
