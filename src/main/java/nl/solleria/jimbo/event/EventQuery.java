/*
 * Turns an EventsFilter into the events request URL. The URL has the base path, optional
 * coordinates, a yyyy-MM-dd start and end period, an optional count, then extra and category
 * parameters. Each instance serves one filter.
 */
package nl.solleria.jimbo.event;

import android.net.Uri;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;

import nl.solleria.jimbo.client.BaseHttpClient;
import nl.solleria.jimbo.general.categorisation.CategoryFilter;
import nl.solleria.jimbo.util.QueryBuilder;

class EventQuery extends QueryBuilder {

    private final EventsFilter eventFilter;
    private String baseUri;
    /**
     * SimpleDateFormat is not thread-safe, so each query has its own instance.
     */
    private final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");

    public EventQuery(String baseUri, EventsFilter eventFilter) {
        this.eventFilter = eventFilter;
        this.baseUri = baseUri;
    }

    public String buildRequestURL() {

        Date startDate = eventFilter.getStartDate();
        Date endDate = eventFilter.getEndDate();

        // The filter's getters fill in defaults, so both dates are non-null here. With no dates
        // set, start is now and end is the following midnight, so the period reads today's date
        // then tomorrow's.
        String startDateStr = dateFormat.format(startDate);
        String endDateStr = dateFormat.format(endDate);

        Uri.Builder builder = new Uri.Builder();

        // encodedPath takes the base URI unescaped, while the query values added below are
        // percent-encoded by Uri.Builder.
        builder.encodedPath(baseUri);
        if (eventFilter.getLocation() != null) {
            builder.appendQueryParameter("location.lat", eventFilter.getLocation().getLatAsString());
            builder.appendQueryParameter("location.lng", eventFilter.getLocation().getLonAsString());
        }
        builder.appendQueryParameter("period.startDate", startDateStr);
        builder.appendQueryParameter("period.endDate", endDateStr);

        // A count of zero or less leaves the parameter out.
        if(eventFilter.getNrResults() > 0) {
            builder.appendQueryParameter("count", "" + eventFilter.getNrResults());
        }

        for (Map.Entry<String, String> extraParam : eventFilter.getExtraParams().entrySet()) {
            builder.appendQueryParameter(extraParam.getKey(), extraParam.getValue());
        }

        // Names are not merged, so two categories with the same filter name add that key twice.
        for (CategoryFilter filter : eventFilter.getFilters()) {
            builder.appendQueryParameter(filter.getName(), filter.getValue());
        }

        return BaseHttpClient.httpUrl(builder.build().toString());
    }
}
