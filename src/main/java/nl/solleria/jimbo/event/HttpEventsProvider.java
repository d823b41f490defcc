/*
 * Fetches events over HTTP through BaseHttpClient. For a list, EventQuery builds the request URL
 * from the filter and the base URI. A single event is fetched from the given URI, and each reply
 * type has its own JSON handler.
 */
package nl.solleria.jimbo.event;

import java.util.List;

import nl.solleria.jimbo.client.BaseHttpClient;
import nl.solleria.jimbo.objects.Event;
import nl.solleria.jimbo.objects.EventResult;
import nl.solleria.jimbo.objects.json.EventResponseJsonHandler;
import nl.solleria.jimbo.objects.json.EventsResponseJsonHandler;

public class HttpEventsProvider extends BaseHttpClient implements EventsProvider {

    private String baseUri;

    public HttpEventsProvider(String baseUri) {
        this.baseUri = baseUri;
    }

    @Override
    public List<EventResult> getList(EventsFilter eventFilter) {

       // A new query per call keeps its date formatter out of reach of other calls.
       EventQuery eventQuery = new EventQuery(baseUri, eventFilter);
       String requestUrl = eventQuery.buildRequestURL();

       return getAndProcessData(requestUrl, new EventsResponseJsonHandler());
    }

    @Override
    public Event getObject(String uri) {
        return getAndProcessData(BaseHttpClient.httpUrl(uri), new EventResponseJsonHandler());
    }
}
