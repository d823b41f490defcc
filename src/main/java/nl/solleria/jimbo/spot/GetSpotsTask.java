package nl.solleria.jimbo.spot;

import java.util.List;

import nl.solleria.jimbo.client.GetListTask;
import nl.solleria.jimbo.client.ListDataProvider;
import nl.solleria.jimbo.client.ResultsCallBack;
import nl.solleria.jimbo.objects.SpotResult;

/**
 * Task that fetches a page of spot results for a SpotsFilter and hands the list to the given
 * results callback; all fetching logic lives in GetListTask.
 */
public class GetSpotsTask extends GetListTask<SpotsFilter, List<SpotResult>> {

    /**
     *
     * @param serverProvider
     *            The object used to provide data from the server
     * @param resultsCallBack
     *            The class defining the data receiver
     */
    public GetSpotsTask(ListDataProvider<List<SpotResult>, SpotsFilter> serverProvider, ResultsCallBack<List<SpotResult>> resultsCallBack) {
        super(serverProvider, resultsCallBack);
    }

}
