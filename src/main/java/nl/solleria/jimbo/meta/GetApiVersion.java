/*
 * Binds GetObjectTask to ApiVersion results that need no request parameter, forwarding the
 * provider and result callback unchanged to the base task.
 */
package nl.solleria.jimbo.meta;

import nl.solleria.jimbo.client.GetObjectTask;
import nl.solleria.jimbo.client.ObjectDataProvider;
import nl.solleria.jimbo.client.ResultCallBack;

public class GetApiVersion extends GetObjectTask<ApiVersion, Void> {

  public GetApiVersion(ObjectDataProvider<ApiVersion, Void> apiProvider, ResultCallBack<ApiVersion> resultCallBack) {
    super(apiProvider, resultCallBack);
  }
}
