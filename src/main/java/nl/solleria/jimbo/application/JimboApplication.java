package nl.solleria.jimbo.application;

import android.app.Application;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import com.squareup.leakcanary.LeakCanary;

import java.net.MalformedURLException;
import java.util.HashMap;
import java.util.Locale;
import java.util.UUID;

import nl.solleria.android.utils.CustomExceptionHandler;
import nl.solleria.common.R;
import nl.solleria.jimbo.services.ServicesRegistry;

import org.piwik.sdk.DownloadTracker;
import org.piwik.sdk.Piwik;
import org.piwik.sdk.TrackHelper;
import org.piwik.sdk.Tracker;

import timber.log.Timber;

import uk.co.chrisjenx.calligraphy.CalligraphyConfig;

/**
 * JimboApplication has the following items:
 * 1) The blackboard
 * 2) The test mode status
 * 3) locale
 *
 * These items are global settings and accessible from every
 * fragment or activity of the application.
 */
public class JimboApplication extends Application {

    public static final String APPLICATION_ERROR = "application.error";

    public static final String TEST_MODE_STATUS_CHANGE = "TEST_MODE_STATUS_CHANGE";

    protected static final String TAG = "jimbo_application";

    // Storage for the current and default locale
    public static String currentLocale;
    public static String defaultLocale;

    // Blackboard and status
    protected Blackboard blackboard = new Blackboard(this);

    protected boolean testMode = false;
    protected HashMap<String,Class> activityClasses;
    protected ServicesRegistry servicesRegistry;
    private String applicationInstance;

    // Piwik tracker
    private Tracker mPiwikTracker;

    public Blackboard getBlackboard() {
        return blackboard;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Start leak canary
        if (LeakCanary.isInAnalyzerProcess(this)) {
            // In the analyzer process the app skips all setup, so fields like servicesRegistry and
            // activityClasses stay null there.
            return;
        }
        LeakCanary.install(this);

        // check if uses custom font
        String defaultFontPath = getString(R.string.DEFAULT_FONT_PATH);
        // An empty font path leaves Calligraphy unconfigured, so the platform default font is
        // used.
        if(!defaultFontPath.equals("")) {
            CalligraphyConfig.initDefault(new CalligraphyConfig.Builder()
                    .setDefaultFontPath(defaultFontPath)
                    .setFontAttrId(R.attr.fontPath)
                    .build());
        }

        // set's application instance id
        initInstanceIdentifier();

        // Sent logging to web
        initExceptionLogging();

        // Determine locale from phone's locale
        initLocale();

        // Identify if we're in test mode
        initTestMode();

        // Determine activity classes from manifest
        initActivityClasses();

        // init Piwik Tracker
        initPiwik();

        // Setup services
        servicesRegistry = new ServicesRegistry(this);
    }

    // --------------------------------
    // Blackboard & status
    // --------------------------------
    @Override
    public void onTerminate() {
        blackboard.removeAllListeners();
        super.onTerminate();
    }

    // -----------------------
    //  M E T H O D S
    // -----------------------
    public ServicesRegistry getServicesRegistry() {
        return servicesRegistry;
    }

    /**
     * Picks the first supported language matching the phone's locale, otherwise the default locale.
     */
    protected void initLocale() {

        defaultLocale = getString(R.string.DEFAULT_LOCALE);

        String locales = getString(R.string.SUPPORTED_LANGUAGES);
        // Splits on space, comma, slash or pipe, so "en,nl" and "en nl|de" both give the list en,
        // nl, de in order.
        String[] localeValues = locales.split("[ ,/|]");
        // First try current locale
        Locale phoneLocale = Locale.getDefault();
        for (String localeValue : localeValues) {
            // The first listed language that the phone language starts with wins. An empty entry
            // from doubled separators matches any phone language.
            if (phoneLocale.getLanguage().startsWith(localeValue)) {
                currentLocale = localeValue;
                // Returning here skips saving the locale to preferences; only the fallback path
                // below stores it.
                return;
            }
        }
        currentLocale = getString(R.string.DEFAULT_LOCALE);

        // Save last use locale to shared preferences
        ApplicationLocale.getLocale();
        ApplicationLocale.setLocaleValue(currentLocale);
    }

    /**
     *  getter for current locale
     */
    public static String getCurrentLocale() {
        return currentLocale;
    }

    /**
     * getter for default locale
     */
    public static String getDefaultLocale() {
        return defaultLocale;
    }

    /**
     * Keeps one random UUID per install in shared preferences, so the id stays the same across
     * launches until app data is cleared.
     */
    protected void initInstanceIdentifier() {
        String appInstanceKey = getString(R.string.APP_INSTANCE_KEY);
        String uuid;

        SharedPreferences prefs = getSharedPreferences();
        if (!prefs.contains(appInstanceKey)) {
            // Generate new UUID & store it
            UUID uniqueUUID = UUID.randomUUID();
            uuid = uniqueUUID.toString();
            applicationInstance = uuid;

            SharedPreferences.Editor editor = prefs.edit();
            editor.putString(appInstanceKey, uuid);
            // apply() writes asynchronously, but the in-memory preferences already hold the value
            // for later reads in this process.
            editor.apply();

            Log.d(TAG, "New UUID = " + uuid);
        } else {
            // Retrieve UUID
            uuid = prefs.getString(appInstanceKey, "");
            applicationInstance = uuid;
            Log.d(TAG, "UUID = " + uuid);
        }

    }

    /**
     * Must run after initInstanceIdentifier(), because the handler receives applicationInstance by
     * value at construction.
     */
    protected void initExceptionLogging() {
        // Initialise custom exception logging
        String version = "unknown";

        try {
            PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            // If the package lookup fails, the version reported stays "unknown".
            version = pInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
        }

        // Exception logging to our own server; the scheme (https for a real server) is part of the
        // EXCEPTION_LOG_URL setting
        String logUrl = getResources()
                .getString(R.string.EXCEPTION_LOG_URL, getResources()
                        .getString(R.string.EXCEPTION_LOG_HOST));

        // This replaces any default handler set earlier in the process for all threads.
        Thread.setDefaultUncaughtExceptionHandler(new CustomExceptionHandler(
                getPackageName(),  /* Package name */
                applicationInstance,             /* Instance identifier */
                version,           /* App version */
                null,              /* field separator */
                logUrl             /* Server side script to send exceptions to */
        ));
    }

    /**
     * The first launch stores false and leaves testMode at false; later launches read the stored
     * value.
     */
    protected void initTestMode() {
        SharedPreferences prefs = getSharedPreferences();
        if (!prefs.contains("testMode")) {

            SharedPreferences.Editor editor = prefs.edit();
            editor.putBoolean("testMode", false);
            editor.apply();
        } else {
            testMode = prefs.getBoolean("testMode", false);
        }
    }

    /**
     * Builds the key-to-activity map from the application meta-data. An unknown class name is
     * logged and skipped, but a class with no resolvable activity stops startup with a
     * RuntimeException.
     */
    protected void initActivityClasses() {
        ApplicationInfo ai = null;
        try {
            ai = getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA);
            Bundle bundle = ai.metaData;
            Intent intent;
            Class activityClass;
            activityClasses = new HashMap<String,Class>();
            // If the manifest has no application meta-data, bundle is null and the outer catch
            // turns this into a RuntimeException.
            for (String key : bundle.keySet()) {
                String activityName = bundle.getString(key);
                try {
                    activityClass = Class.forName(activityName);
                    intent = new Intent(this, activityClass);
                    if (intent.resolveActivityInfo(getPackageManager(), 0) != null)
                        activityClasses.put(key, activityClass);
                    else
                        throw new ActivityNotFoundException("!! Activity '" + activityName + "' does not exist !!");
                } catch (ClassNotFoundException cfe) {
                    Log.e(TAG, "!! Class '" + activityName + "' for key '" + key + "' does not exist. Ignoring it.", cfe);
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "Exception initialising activity classes", e);
            throw new RuntimeException(e);
        }
    }

    public boolean isTestMode() {
        return testMode;
    }

    /**
     * Persists the flag and then posts it on the blackboard, so listeners see the new value after
     * it is saved.
     */
    public void setTestMode(boolean testMode) {
        this.testMode = testMode;

        SharedPreferences prefs = getSharedPreferences();

        // Save testMode status to shared preferences
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("testMode", this.testMode);
        editor.apply();

        // Send testMode status change to blackboard
        getBlackboard().putVariable(JimboApplication.TEST_MODE_STATUS_CHANGE, this.testMode);
    }

    /**
     * Returns an Intent for the requested activity. The identifier of the activity is the key
     * from the metadata specified in the <application> element of the AndroidManifest.xml.
     *
     * @param  activityId Key from metadata indicating the activity
     * @return Intent to be used to create the requested activity
     */
    public Intent getIntentForActivity(String activityId) {
        Intent intent;
        // An unknown or rejected key returns null, so callers must check for it before starting an
        // activity.
        if (activityClasses.get(activityId) == null) {
            Log.e(TAG, "!! No activity class found for '" + activityId + "'.");
            intent = null;
        } else {
            intent = new Intent(this,activityClasses.get(activityId));
        }
        return intent;
    }

    /**
     * Returns the class for the requested activity. The identifier of the activity is the key
     * from the metadata specified in the <application> element of the AndroidManifest.xml.
     *
     * @param  activityId Key from metadata indicating the activity
     * @return Class for the requested activity
     */
    public Class getActivityClass(String activityId) {
          return activityClasses.get(activityId);
    }

    /**
     * return reference to shared preferences
     * used to save application settings
     */
    public SharedPreferences getSharedPreferences() {
        return getSharedPreferences(getPackageName(), MODE_PRIVATE);
    }

    public boolean connectedToWifi() {
        ConnectivityManager cm =
                (ConnectivityManager)getSystemService(CONNECTIVITY_SERVICE);

        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        boolean isConnected = activeNetwork != null &&
                activeNetwork.isConnectedOrConnecting();
        // Only an active network that is connected or connecting counts; with no network this
        // returns false.
        return isConnected ? activeNetwork.getType() == ConnectivityManager.TYPE_WIFI : false;
    }

    public Piwik getPiwik() {
        // get Piwik instance
        return Piwik.getInstance(this);
    }

    /**
     * Synchronized so concurrent first calls create only one tracker. A bad URL aborts with a
     * RuntimeException.
     */
    public synchronized Tracker getTracker() {
        // initialise tracker
        if (mPiwikTracker == null) {
            try {
                Integer analiticsTrackerSiteId = getSiteId();
                mPiwikTracker = getPiwik().newTracker(getTrackerUrl(), analiticsTrackerSiteId);
            } catch (MalformedURLException e) {
                e.printStackTrace();
                throw new RuntimeException("Tracker URL was malformed.");
            }
        }
        return mPiwikTracker;
    }

    @Override
    public void onLowMemory() {

        // Dump analytics if not running on ICS and above.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            if (mPiwikTracker != null) {
                mPiwikTracker.dispatch();
            }
        }

        super.onLowMemory();
    }

    @Override
    public void onTrimMemory(int level) {
        // Only UI-hidden and complete trim levels flush queued hits; other levels only reach the
        // superclass.
        if (level == TRIM_MEMORY_UI_HIDDEN || level == TRIM_MEMORY_COMPLETE) {

            // dispatch any queued hits when UI is hidden.
            if (mPiwikTracker != null) {
                mPiwikTracker.dispatch();
            }
        }
        super.onTrimMemory(level);
    }

    public String getTrackerUrl(){
        return this.getResources().getString(R.string.ANALYTICS_TRACKER_URL);
    }

    public Integer getSiteId(){
        return this.getResources().getInteger(R.integer.ANALYTICS_TRACKER_SITE_ID);
    }

    private void initPiwik() {

        Timber.plant(new Timber.DebugTree());

        // init APK download tracker
        TrackHelper.track().download().identifier(DownloadTracker.Extra.APK_CHECKSUM).with(getTracker());

        // Dispatch any tracked events every 12 seconds.
        getTracker().setDispatchInterval(12 * 1000);

        // Dispatch any hits that weren't sent in the previous session.
        getTracker().dispatch();
    }
}
