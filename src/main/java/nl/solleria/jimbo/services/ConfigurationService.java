package nl.solleria.jimbo.services;

import android.app.Application;
import android.content.Context;
import android.content.res.Resources;
import android.util.Log;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.stream.JsonReader;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import nl.solleria.common.R;
import nl.solleria.jimbo.client.BaseHttpClient;
import nl.solleria.jimbo.client.BaseInputHandler;
import nl.solleria.jimbo.client.LocalFileClient;
import nl.solleria.jimbo.client.ObjectDataProvider;
import nl.solleria.jimbo.util.FileUtils;

/**
 * A service for reading/loading basic configuration settings. The configuration settings are loaded from a file.
 * They are loaded during the initialization of the service and kept in memory until the service is destroyed.
 * The url for the configuration settings file has to be configured in the string resource 'CONFIGURATION_URL'.
 * 
 * Once the service has a handle to a valid ConfigurationSettings instance the typed getters can be used to retrieve
 * a specific configuration setting.
 * 
 */
public class ConfigurationService implements Service {

    public static final String name = "ConfigurationService";

    protected final static String TAG = "configuration";
    protected final static String FILE_PREFIX = "file://";

	protected JsonObject configurationValues = new JsonObject();

	/**
	 * Runs once at startup; a load failure is only logged, leaving configurationValues empty so
	 * later lookups find no keys.
	 */
	@Override
	public void initialize(Application application) {
		String configurationUrl = application.getString(R.string.CONFIGURATION_URL);
        try {
            ObjectDataProvider<JsonObject,Void> client;

            if (configurationUrl.startsWith(FileUtils.ASSET_PREFIX)
                    || configurationUrl.startsWith(FileUtils.ASSET_PREFIX2)
                    || configurationUrl.startsWith(FileUtils.ASSET_PREFIX3)
                    || configurationUrl.startsWith(FILE_PREFIX)
                    ) {
                client = new ConfigurationFileClient(application, configurationUrl);
            } else {
                client = new ConfigurationHttpClient(configurationUrl);
            }

            // Both clients ignore the filter argument, so null is passed.
            configurationValues = client.getObject(null);
		} catch(Exception e) {
			Log.e(TAG, "!! Unable to load configuration values from URL '" + configurationUrl + "' !!", e);
		}
	}

    /**
     * Returns null for a missing key instead of throwing.
     */
    protected JsonElement tryGet(String key) {
        return configurationValues.get(key);
    }

    /**
     * Strict lookup: a missing key raises Resources.NotFoundException with the key in the message.
     */
    protected JsonElement get(String key) throws Resources.NotFoundException {
        JsonElement result = configurationValues.get(key);
        if ( result == null ) {
            throw new Resources.NotFoundException("!! Configuration setting '" + key + "' not found !!");
        } else {
            return result;
        }
    }

    /**
     * Retrieve the string configuration setting associated to the specified key.
     * @param key Key of the setting
     * @return the string configuration setting associated to the specified key
     * @throws android.content.res.Resources.NotFoundException if configuration setting isn't found
     */
	public String getAsString(String key) throws Resources.NotFoundException {
        return get(key).getAsString();
    }

    /**
     * Retrieve the boolean configuration setting associated to the specified key.
     * @param key Key of the setting
     * @return the boolean configuration setting associated to the specified key
     * @throws android.content.res.Resources.NotFoundException if configuration setting isn't found
     */
	public boolean getAsBoolean(String key) throws Resources.NotFoundException {
        return get(key).getAsBoolean();
    }

    /**
     * Returns null when the key is absent; a present non-primitive value still fails in
     * getAsString.
     */
    public String tryAsString(String key) {
        JsonElement value = tryGet(key);
        return value != null ? value.getAsString() : null;
    }

    public boolean hasKey(String key) {
        return configurationValues.has(key);
    }

    /**
     * Absent keys read as false, so a missing setting and an explicit false cannot be told apart.
     */
    public boolean tryAsBoolean(String key) {
        JsonElement value = tryGet(key);
        return value != null ? value.getAsBoolean() : false;
    }


    @Override
	public String getName() {
        return name;
    }

    @Override
    public void destroy() {
        // Nothing to do
    }

    private class ConfigurationHttpClient extends BaseHttpClient implements ObjectDataProvider<JsonObject,Void> {

        protected String baseUri;

        public ConfigurationHttpClient(String baseUri) {
            this.baseUri = baseUri;
        }

        @Override
        public JsonObject getObject(Void _ignore) {
            return getAndProcessData(baseUri, new JsonHandler());
        }

    }

    private class ConfigurationFileClient extends LocalFileClient implements ObjectDataProvider<JsonObject,Void> {

        public ConfigurationFileClient(Context context, String baseUri) {
            super(context, baseUri);
        }

        @Override
        public JsonObject getObject(Void _ignore) {
            try {
                return getAndProcessData(new JsonHandler());
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        }

    }

    /**
     * Expects the top-level JSON value to be an object; an array or primitive makes
     * getAsJsonObject throw.
     */
    private class JsonHandler implements BaseInputHandler<JsonObject> {
        @Override
        public JsonObject process(InputStream is) throws IOException {
            JsonReader jr = new JsonReader(new InputStreamReader(is));
            jr.setLenient(true); // Accept non-strict JSON as well
            JsonElement jsonElement = new JsonParser().parse(jr);
            return jsonElement.getAsJsonObject();
        }
    }

}
