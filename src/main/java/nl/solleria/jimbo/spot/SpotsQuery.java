package nl.solleria.jimbo.spot;

import android.net.Uri;

import java.util.Map;

import nl.solleria.jimbo.client.BaseHttpClient;
import nl.solleria.jimbo.general.BoundingBox;
import nl.solleria.jimbo.general.categorisation.CategoryFilter;
import nl.solleria.jimbo.util.QueryBuilder;

/**
 * Turns a SpotsFilter into the request URL for the spot list call.
 */
class SpotsQuery extends QueryBuilder {

    private SpotsFilter spotsFilter;
    private String baseUri;

    /**
     * Fill the query with given query from filter
     *
     * @param baseUri     The base URI for the query
     * @param spotsFilter The parameters of the query
     */
    public SpotsQuery(String baseUri, SpotsFilter spotsFilter) {
        this.spotsFilter = spotsFilter;
        this.baseUri = baseUri;
    }

    /**
     * Build the query string using the filters set for this object.
     */
    public String buildRequestURL() {
        // add parts
        Uri.Builder builder = new Uri.Builder();
        builder.encodedPath(this.baseUri);

        if ( spotsFilter.isLocationFilter() ) {
            // Add the location part
            builder.appendQueryParameter("location.lat", spotsFilter.getLocation().getLatAsString());
            builder.appendQueryParameter("location.lng", spotsFilter.getLocation().getLonAsString());
        } else {
            BoundingBox bbox = spotsFilter.getBoundingBox();
            // Add bounding box part
            if ( bbox != null ) {
                builder.appendQueryParameter("bbox.ne.lat", bbox.getNorthEast().getLatAsString());
                builder.appendQueryParameter("bbox.ne.lng", bbox.getNorthEast().getLonAsString());
                builder.appendQueryParameter("bbox.sw.lat", bbox.getSouthWest().getLatAsString());
                builder.appendQueryParameter("bbox.sw.lng", bbox.getSouthWest().getLonAsString());
            }
        }

        // limit number of results
        if (spotsFilter.getNrResults() > 0) {
            builder.appendQueryParameter("count", "" + spotsFilter.getNrResults());
        }

        // When ids are given, search and category filters are left out
        if ((spotsFilter.getIds() != null) && (spotsFilter.getIds().size() > 0)) {
            // Ids are joined with a trailing separator, for example ids a and b give "a;b;".
            String ids = "";
            for (String id : spotsFilter.getIds()) {
                ids += id + ";";
            }
            builder.appendQueryParameter("ids", ids);
        } else {
            // Do full text search only when no ids have been set
            if (spotsFilter.getSearch() != null) {
                builder.appendQueryParameter("search.all", spotsFilter.getSearch());
                builder.appendQueryParameter("sort", "relevance");
            }

            for (CategoryFilter filter : spotsFilter.getFilters()) {
                builder.appendQueryParameter(filter.getName(), filter.getValue());
            }
        }

        // Add extra parameters (if any)
        for (Map.Entry<String, String> extraParam : spotsFilter.getExtraParams().entrySet()) {
            builder.appendQueryParameter(extraParam.getKey(), extraParam.getValue());
        }

        // Add language URI (if any)
        String language = spotsFilter.getLanguage();
        if (language!=null) {
            builder.appendQueryParameter("language", language);
        }

        // Generate URI string from Uri builder
        return BaseHttpClient.httpUrl(builder.build().toString());
    }

}
