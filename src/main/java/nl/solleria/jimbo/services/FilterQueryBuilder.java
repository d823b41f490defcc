/*
 * Turns a base URI and a filter into a request URL string: the URI is parsed into a builder and
 * the filter appends its own query parameters. buildRequestURL rethrows MalformedURLException as
 * RuntimeException.
 */
package nl.solleria.jimbo.services;

import android.net.Uri;

import java.net.MalformedURLException;

import nl.solleria.jimbo.util.QueryBuilder;

public class FilterQueryBuilder<FilterType extends FilterWithHttpSupport> extends QueryBuilder {

    protected FilterType filter;
    protected String uri;

    public FilterQueryBuilder(String uri, FilterType filter) {
        this.filter = filter;
        this.uri = uri;
    }

    protected Uri.Builder getBuilder() throws MalformedURLException {
        Uri.Builder builder = Uri.parse(uri).buildUpon();
        return builder;
    }

    protected Uri.Builder addParameters(Uri.Builder builder) {
        // What is added and in what form is decided wholly by the filter's implementation.
        return filter.addParametersForHttpRequest(builder);

    }

    public String buildRequestURL() {
        try {
            return addParameters(getBuilder())
                        .build().toString();
        } catch (MalformedURLException m) {
            throw new RuntimeException(m);
        }
    }
}
