/*
 * Fits the generic single-object task to events: a provider looks up one Event by string key, and
 * the result goes to a ResultCallBack.
 */
package nl.solleria.jimbo.event;

import nl.solleria.jimbo.client.GetObjectTask;
import nl.solleria.jimbo.client.ObjectDataProvider;
import nl.solleria.jimbo.client.ResultCallBack;
import nl.solleria.jimbo.objects.Event;

public class GetEventTask extends GetObjectTask<Event, String> {

    public GetEventTask(ObjectDataProvider<Event, String> dataProvider,
                        ResultCallBack<Event> resultCallBack) {
        super(dataProvider, resultCallBack);
    }
}
