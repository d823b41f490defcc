package nl.solleria.jimbo.routes.routeapp;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "nl.solleria.jimbo.altijdwadpad";
    public static final String BUILD_TYPE = "release";
    public static final String FLAVOR = "altijd_wad_pad";
    public static final int VERSION_CODE = 201;
    public static final String VERSION_NAME = "2.0.1";
}
