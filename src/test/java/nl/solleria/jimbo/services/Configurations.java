package nl.solleria.jimbo.services;

import nl.solleria.jimbo.application.JimboApplication;

/**
 * Test helper: sets a configuration value before the services read it, as another configuration file would.
 */
public final class Configurations {

    /**
     * Creates the configuration service if it isn't running yet, so this can run before the
     * services under test start.
     */
    public static void set(JimboApplication app, String key, boolean value) {
        ConfigurationService config = (ConfigurationService) app.getServicesRegistry().getOrCreateService("ConfigurationService", ConfigurationService.class);
        config.configurationValues.addProperty(key, value);
    }
}
