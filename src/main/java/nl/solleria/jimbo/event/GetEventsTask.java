/*
 * Fits the generic list task to events: a provider turns an EventsFilter into a list of event
 * results, which a ResultsCallBack receives.
 */
package nl.solleria.jimbo.event;

import java.util.List;

import nl.solleria.jimbo.client.GetListTask;
import nl.solleria.jimbo.client.ListDataProvider;
import nl.solleria.jimbo.client.ResultsCallBack;
import nl.solleria.jimbo.objects.EventResult;

public class GetEventsTask extends GetListTask<EventsFilter, List<EventResult>> {

    public GetEventsTask(ListDataProvider<List<EventResult>, EventsFilter> serverProvider,
                         ResultsCallBack<List<EventResult>> resultsCallBack) {
        super(serverProvider, resultsCallBack);
    }
}
