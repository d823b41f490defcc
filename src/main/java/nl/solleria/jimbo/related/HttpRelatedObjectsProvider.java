/*
 * Fetches related objects over HTTP. getList turns a filter into a request URL via
 * RelatedObjectsQuery, then hands that URL and a JSON list handler to the inherited
 * getAndProcessData and returns its result.
 */
package nl.solleria.jimbo.related;

import java.util.List;

import nl.solleria.jimbo.client.BaseHttpClient;
import nl.solleria.jimbo.objects.RelatedObject;
import nl.solleria.jimbo.objects.json.RelatedObjectsResponseJsonHandler;

public class HttpRelatedObjectsProvider extends BaseHttpClient implements RelatedObjectsProvider {
    /**
     * Path prefix that every request URL starts from; set once in the constructor.
     */
    private String baseUri;

    public HttpRelatedObjectsProvider(String baseUri) {
        this.baseUri = baseUri;
    }

    @Override
    public List<RelatedObject> getList(RelatedObjectsFilter filter) {
        RelatedObjectsQuery query = new RelatedObjectsQuery(baseUri, filter);
        String requestURL = query.buildRequestURL();
        // A new list handler is created for each call.
        return getAndProcessData(requestURL, new RelatedObjectsResponseJsonHandler.ListResponseJsonHandler());
    }

    @Override
    public RelatedObject getObject(String uri) {
        return null;
    }
}
