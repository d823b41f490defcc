/*
 * Keeps a registry of named categorisation sources, each reading one Categorisation from an HTTP
 * address and from a local file. A NamedCategorisationService gets an HTTP client for the uri and
 * a local file client for localSource. combine keeps the HTTP result whenever there is one and
 * falls back to the local copy. store writes the combined result back to that local file.
 * initialize must run before addNamedService, because the cast application is handed to each new
 * service as the file client's Context.
 */
package nl.solleria.jimbo.services;

import android.app.Application;
import android.content.Context;

import java.util.HashMap;
import java.util.Map;

import nl.solleria.jimbo.application.JimboApplication;
import nl.solleria.jimbo.client.BaseHttpClient;
import nl.solleria.jimbo.client.LocalFileClient;
import nl.solleria.jimbo.client.ObjectDataProvider;
import nl.solleria.jimbo.general.categorisation.Categorisation;
import nl.solleria.jimbo.general.categorisation.CategorisationResponseJsonHandler;

public class CategorisationService implements Service {

    public static final String name = "CategorisationService";
    protected JimboApplication application;

    protected Map<String, Categorisation> categorisations = new HashMap<String, Categorisation>();
    /**
     * Keyed by the name given to addNamedService; adding a name that is already present replaces
     * the earlier service.
     */
    protected Map<String, NamedCategorisationService> categorisationServices = new HashMap<String, NamedCategorisationService>();

    @Override
    public void initialize(Application application) {
        this.application = (JimboApplication) application;
    }

    /**
     * Needs initialize to have set application first; the returned service is the same instance
     * that getNamedService later gives out for this name.
     */
    public NamedCategorisationService addNamedService(String name, String uri, String localSource) {
        NamedCategorisationService service = new NamedCategorisationService(application, uri, localSource);
        categorisationServices.put(name, service);
        return service;
    }

    /**
     * Returns null for a name that was never added.
     */
    public NamedCategorisationService getNamedService(String name) {
        return categorisationServices.get(name);
    }

    public class NamedCategorisationService extends OnAndOfflineObjectService<Categorisation,Void> {

        protected String localSource;

        public NamedCategorisationService(JimboApplication application, String uri, String localSource) {
            CategorisationHttpClient httpClient = new CategorisationHttpClient(uri);
            setHttpClient(httpClient);

            this.localSource = localSource;

            LocalCategorisationClient localClient = new LocalCategorisationClient(application, localSource);
            setLocalClient(localClient);
        }

        @Override
        public Categorisation combine(Categorisation localResults, Categorisation httpResults) {
            return httpResults == null ? localResults : httpResults;
        }

        /**
         * The filter is not used; the cast holds because the constructor installs a
         * LocalCategorisationClient, so the combined result is written to the local file and a
         * later offline read returns it.
         */
        @Override
        public void store(Categorisation combinedResults, Void filter) {
            ((LocalCategorisationClient)getLocalClient()).store(combinedResults, localSource);
        }

        private class CategorisationHttpClient extends BaseHttpClient implements ObjectDataProvider<Categorisation,Void> {

            protected String baseUri;

            CategorisationHttpClient(String baseUri) {
                this.baseUri = baseUri;
            }

            /**
             * The filter is ignored; the single baseUri is fetched and parsed by the
             * categorisation JSON handler.
             */
            public Categorisation getObject(Void filter) {
                return getAndProcessData(baseUri, new CategorisationResponseJsonHandler.ObjectResponseJsonHandler());
            }
        }

        private class LocalCategorisationClient extends LocalFileClient implements ObjectDataProvider<Categorisation,Void> {

            LocalCategorisationClient(Context context, String filename) {
                super(context, filename);
            }

            @Override
            public Categorisation getObject(Void filter) {
                // Any checked read or parse failure is rethrown unchecked, so callers see a
                // RuntimeException wrapping the cause.
                try {
                    return getAndProcessData(new CategorisationResponseJsonHandler.ObjectResponseJsonHandler());
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            }

            void store(Categorisation categorisation, String localSource) {
                try {
                    writeData(new CategorisationResponseJsonHandler.ObjectJsonWriter(), categorisation);
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            }
        }
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public void destroy() {
    }

}
