/*
 * Specialises GetObjectTask for one Spot looked up by a String key, adding no behaviour beyond
 * this typed constructor.
 */
package nl.solleria.jimbo.spot;

import nl.solleria.jimbo.client.GetObjectTask;
import nl.solleria.jimbo.client.ObjectDataProvider;
import nl.solleria.jimbo.client.ResultCallBack;
import nl.solleria.jimbo.objects.Spot;

/**
 * Class for retrieving a single spot from the server
 */
public class SpotRetrievalTask extends GetObjectTask<Spot, String> {

    /**
     * Both the data provider and the callback are passed unchanged to the base task.
     */
    public SpotRetrievalTask(ObjectDataProvider<Spot, String> dataProvider, ResultCallBack<Spot> resultCallBack) {
        super(dataProvider, resultCallBack);
    }

}
