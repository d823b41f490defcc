/*
 * Binds the generic GetObjectTask to Categorisation results that need no request parameter,
 * passing the provider and the callback that receives the result straight to the base task.
 */
package nl.solleria.jimbo.general.categorisation;

import nl.solleria.jimbo.client.GetObjectTask;
import nl.solleria.jimbo.client.ObjectDataProvider;
import nl.solleria.jimbo.client.ResultCallBack;

public class GetCategorisationTask extends GetObjectTask<Categorisation, Void> {

  public GetCategorisationTask(ObjectDataProvider<Categorisation, Void> categorisationProvider, ResultCallBack<Categorisation> resultCallBack) {
    super(categorisationProvider, resultCallBack);
  }
}
