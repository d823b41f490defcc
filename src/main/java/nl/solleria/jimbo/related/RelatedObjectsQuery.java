/*
 * Builds the request URL for a related-objects lookup. It appends the filter's from-id to the base
 * path, then passes the result through BaseHttpClient.httpUrl.
 */
package nl.solleria.jimbo.related;

import android.net.Uri;

import nl.solleria.jimbo.client.BaseHttpClient;
import nl.solleria.jimbo.util.QueryBuilder;

class RelatedObjectsQuery extends QueryBuilder {
    private RelatedObjectsFilter relatedObjectsFilter;
    private String baseUri;

    public RelatedObjectsQuery(String baseUri, RelatedObjectsFilter relatedObjectsFilter) {
        this.relatedObjectsFilter = relatedObjectsFilter;
        this.baseUri = baseUri;
    }


    public String buildRequestURL() {
        Uri.Builder builder = new Uri.Builder();
        builder.encodedPath(baseUri);
        // appendEncodedPath adds the id as one segment without percent-encoding it, so the id must
        // already be URL-safe.
        builder.appendEncodedPath(relatedObjectsFilter.getFromId());

        return BaseHttpClient.httpUrl(builder.build().toString());
    }
}
