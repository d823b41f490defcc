/*
 * Binds the generic list-fetching task to related objects: a RelatedObjectsFilter goes in and a
 * list of RelatedObject comes back through the results callback.
 */
package nl.solleria.jimbo.related;

import java.util.List;

import nl.solleria.jimbo.client.GetListTask;
import nl.solleria.jimbo.client.ListDataProvider;
import nl.solleria.jimbo.client.ResultsCallBack;
import nl.solleria.jimbo.objects.RelatedObject;

public class GetRelatedObjectsTask extends GetListTask<RelatedObjectsFilter, List<RelatedObject>> {
    public GetRelatedObjectsTask(ListDataProvider<List<RelatedObject>, RelatedObjectsFilter> dataProvider, ResultsCallBack<List<RelatedObject>> resultCallBack) {
        // All fetching behaviour comes from GetListTask; this constructor only fixes the type
        // arguments.
        super(dataProvider, resultCallBack);
    }
}
