/*
 * Drives the offline pages screens through Robolectric: route selection's button opens the
 * management screen, whose package list is cached to offline_packages.json and read back by a
 * newly built service while the server is stopped. One test installs an update over an older
 * cached install, opens a package page through a routepoint's link, deletes the package, and
 * cancels a slowed download. Another checks that the auto-update switch starts a download on Wi-Fi
 * and that turning it off stops a restarted service from starting one. Started service intents are
 * run by hand through runStartedDownload.
 */
package nl.solleria.jimbo.route.activity;

import static nl.solleria.jimbo.route.activity.RouteDetailTest.confirm;
import static nl.solleria.jimbo.route.activity.RouteDetailTest.start;
import static nl.solleria.jimbo.route.activity.RouteDetailTest.waitFor;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;

import nl.solleria.android.widgets.HtmlTemplateView;
import nl.solleria.jimbo.Screenshots;
import nl.solleria.jimbo.StandIn;
import nl.solleria.jimbo.activity.ViewOfflinePackagePageActivity;
import nl.solleria.jimbo.application.JimboApplication;
import nl.solleria.jimbo.objects.Package;
import nl.solleria.jimbo.route.R;
import nl.solleria.jimbo.route.services.RouteService;
import nl.solleria.jimbo.services.OfflinePackageDownloadService;
import nl.solleria.jimbo.services.OfflinePackageService;
import nl.solleria.jimbo.services.ServicesRegistry;

/**
 * Offline pages: the management screen from route selection's button, and a routepoint's link.
 */
@RunWith(RobolectricTestRunner.class)
public class OfflinePagesTest {

    @BeforeClass
    public static void startServer() {
        // Started once for the class; a test that stops the server starts it again in its finally
        // block.
        StandIn.server();
    }

    JimboApplication app = (JimboApplication) RuntimeEnvironment.getApplication();

    /**
     * Opens the management screen the way a user reaches it and returns once its package has
     * loaded.
     */
    OfflinePagesManagementActivity openManagement() throws Exception {
        // The splash screen has started the route service before route selection opens.
        app.getServicesRegistry().getOrCreateService("RouteService", RouteService.class);
        RouteListAndMapActivity selection = Robolectric.buildActivity(RouteListAndMapActivity.class).setup().get();
        selection.findViewById(R.id.offlinePages).performClick();
        // Robolectric only records started activities, so the recorded intent is handed to start
        // to build the screen.
        final OfflinePagesManagementActivity screen = start(shadowOf(selection).getNextStartedActivity());
        waitFor(() -> screen.offlinePackage != null);
        return screen;
    }

    /** The service as the app builds it when it starts again. */
    OfflinePackageService restartedService() throws Exception {
        // A new ServicesRegistry builds a fresh service instead of reusing the application's, so
        // its package list comes from the server or the cache file.
        final OfflinePackageService service = (OfflinePackageService) new ServicesRegistry(app)
                .getOrCreateService(OfflinePackageService.name, OfflinePackageService.class);
        waitFor(() -> service.getPackages() != null);
        return service;
    }

    /**
     * Robolectric records startService calls without running them, so this checks the recorded
     * intent and then creates and starts the download service directly.
     */
    static void runStartedDownload() {
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(OfflinePackageDownloadService.class.getName(), started.getComponent().getClassName());
        // The package id travels as the intent's data string.
        assertEquals("201", started.getDataString());
        // Flags 0 and start id 1, as for a first start.
        Robolectric.buildService(OfflinePackageDownloadService.class, started).create().startCommand(0, 1);
    }

    @Test
    public void listIsCachedAndReadWhenTheServerIsUnreachable() throws Exception {
        OfflinePagesManagementActivity screen = openManagement();
        assertEquals("201", screen.offlinePackage.getId());
        String html = ((HtmlTemplateView) screen.findViewById(R.id.explanation)).getChunk().toString();
        assertTrue(html, html.contains("Offline pagina's"));
        Screenshots.save(screen, "offline_pages");
        // Opening the screen wrote the fetched list, including package 201, to the cache file.
        assertTrue(new String(Files.readAllBytes(new File(app.getFilesDir(), "offline_packages.json").toPath()),
                StandardCharsets.UTF_8).contains("\"201\""));

        // With the server down, the restarted service can only have package 201 from the cache
        // file.
        StandIn.stop();
        try {
            assertEquals("201", restartedService().getPackages().get(0).getId());
        } finally {
            StandIn.server();
        }
    }

    @Test
    public void updatesDeletesCancelsAndOpensAPage() throws Exception {
        // An older version of the package is installed.
        String older = "{\"creator\":\"redactie\",\"creationTime\":\"2025-04-01 09:00:00\",\"modificator\":\"redactie\","
                + "\"modificationTime\":\"2025-04-01 09:00:00\",\"owner\":\"kennemerland\",\"version\":1}";
        // The cached list records both the server meta and the installed meta at version 1, so the
        // package counts as installed but older.
        Files.write(new File(app.getFilesDir(), "offline_packages.json").toPath(), ("{\"meta\":{\"numFound\":1,\"start\":0,\"count\":1},"
                + "\"objects\":[{\"object\":{\"id\":\"201\",\"name\":[{\"language\":\"nl\",\"value\":\"Offline\"}],"
                + "\"meta\":" + older + ",\"installedMeta\":" + older + ",\"dataLinks\":[]}}]}").getBytes(StandardCharsets.UTF_8));
        File packageDir = new File(app.getFilesDir(), "packages/201");
        packageDir.mkdirs();
        // This file must be gone after the update, which shows the package folder is replaced, not
        // merged.
        new File(packageDir, "old.html").createNewFile();

        final OfflinePagesManagementActivity screen = openManagement();
        assertTrue(Package.PackageUtils.hasUpdate(screen.offlinePackage));
        // The install button's label starts with the update text rather than the install text.
        assertTrue(screen.installButton.getText().toString().startsWith(app.getString(R.string.label_update_route)));
        Screenshots.save(screen, "offline_pages_update");

        screen.installButton.performClick();
        runStartedDownload();
        waitFor(() -> screen.deleteButton.getVisibility() == View.VISIBLE);
        assertFalse(Package.PackageUtils.hasUpdate(screen.offlinePackage));
        // The download's progress for package 201 is published on the application blackboard under
        // package.progress-map.
        Map<String, Package.Progress> progress = app.getBlackboard().getVariable("package.progress-map");
        assertTrue(progress.get("201").progress > 0);
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The download posts a notification with id 43.
        assertNotNull(shadowOf(notifications).getNotification(43));
        assertTrue(new File(packageDir, "duinen.html").exists());
        assertFalse(new File(packageDir, "old.html").exists());
        assertEquals(View.GONE, screen.installButton.getVisibility());
        Screenshots.save(screen, "offline_pages_installed");

        // A routepoint's link opens the page from the package.
        RoutepointDetailActivity routepoint = Robolectric.buildActivity(RoutepointDetailActivity.class).setup().get();
        WebView text = routepoint.htmlTemplateView.getWebView();
        // Returning true means the routepoint's web client handles the jimbo_offline_page link
        // itself and starts the page activity rather than letting the WebView load it.
        assertTrue(shadowOf(text).getWebViewClient().shouldOverrideUrlLoading(text, "jimbo_offline_page://duinen.html"));
        ViewOfflinePackagePageActivity page = start(shadowOf(routepoint).getNextStartedActivity());
        WebView pageView = (WebView) RouteDetailTest.content(page);
        // The page name from the link is resolved inside the installed package folder and loaded
        // as a file URL.
        assertEquals("file://" + new File(packageDir, "duinen.html").getAbsolutePath(), shadowOf(pageView).getLastLoadedUrl());

        screen.deleteButton.performClick();
        // Deleting asks for confirmation before the folder is removed.
        confirm();
        assertFalse(Package.PackageUtils.isInstalled(screen.offlinePackage));
        assertFalse(packageDir.exists());

        // The zip response is delayed by 1000 ms so the download is still running when cancel is
        // pressed.
        StandIn.server().setZipDelay(1000);
        try {
            screen.installButton.performClick();
            // Runs work the click posted to the main looper, so the service intent has been
            // started before it is read.
            shadowOf(Looper.getMainLooper()).idle();
            runStartedDownload();
            // Gives the download 300 ms to begin, well inside the 1000 ms delay, so the cancel
            // button is showing.
            Thread.sleep(300);
            assertEquals(View.VISIBLE, screen.cancelButton.getVisibility());
            screen.cancelButton.performClick();
            confirm();
            waitFor(() -> screen.cancelButton.getVisibility() == View.GONE);
        } finally {
            // Resets the delay so later tests get the zip without waiting.
            StandIn.server().setZipDelay(0);
        }
        assertEquals(View.VISIBLE, screen.installButton.getVisibility());
        assertEquals(View.GONE, screen.cancelButton.getVisibility());
    }

    @Test
    public void autoUpdateSwitchLetsTheAppInstallOnWifi() throws Exception {
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A connected Wi-Fi network is the condition under which the app installs updates on its
        // own.
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));

        OfflinePagesManagementActivity screen = openManagement();
        // Auto update is on by default, so opening the screen already started a download of
        // package 201.
        assertTrue(screen.autoUpdate.isChecked());
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals("201", started.getDataString());

        screen.autoUpdate.performClick();
        // The default of true in this lookup means false can only have been written by the click.
        assertFalse(app.getSharedPreferences().getBoolean("AUTO_UPDATE_OFFLINE_PACKAGES", true));
        // The preference is now off, so a newly built service starts no download even on Wi-Fi.
        restartedService();
        assertNull(shadowOf(app).getNextStartedService());
    }
}
