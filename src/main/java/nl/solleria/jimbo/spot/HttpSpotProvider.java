package nl.solleria.jimbo.spot;

import java.util.List;

import nl.solleria.jimbo.client.BaseHttpClient;
import nl.solleria.jimbo.objects.Spot;
import nl.solleria.jimbo.objects.SpotResult;
import nl.solleria.jimbo.objects.json.SpotResponseJsonHandler;

/**
 * Data Provider for retrieving spots from the server
 */
public class HttpSpotProvider extends BaseHttpClient implements SpotsProvider {

    /**
     * Path set on the Uri builder for every list query; single-spot lookups use the full uri
     * passed to getObject instead.
     */
    private String baseUri;

    /**
     * Initialise the spot provider object
     * 
     * @param baseUri
     *            The base uri for all spot calls
     */
    public HttpSpotProvider(String baseUri) {
        this.baseUri = baseUri;
    }

    @Override
    public List<SpotResult> getList(SpotsFilter spotsFilter) {
        // The filter is turned into a request URL by SpotsQuery, so any new filter field must also
        // be emitted there to reach the server.
        SpotsQuery spotsQuery = new SpotsQuery(baseUri, spotsFilter);

        String request = spotsQuery.buildRequestURL();
        return getAndProcessData(request, new SpotResponseJsonHandler.ListResponseJsonHandler());
    }

    @Override
    public Spot getObject(String uri) {
        // The uri is used as is, without the base uri, so callers must pass a complete spot
        // address.
        return getAndProcessData(uri, new SpotResponseJsonHandler.ObjectResponseJsonHandler());
    }

}
