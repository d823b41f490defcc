/*
 * Fetches a Categorisation over HTTP: getObject ignores its Void parameter, passes the base URI
 * given at construction through BaseHttpClient.httpUrl, and hands the response to the
 * categorisation JSON object handler.
 */
package nl.solleria.jimbo.general.categorisation;

import nl.solleria.jimbo.client.BaseHttpClient;

public class HttpCategorisationProvider extends BaseHttpClient implements CategorisationProvider {

  private String baseUri;

  public HttpCategorisationProvider(String baseUri) {
    this.baseUri = baseUri;
  }

  @Override
  public Categorisation getObject(Void param) {
    return getAndProcessData(BaseHttpClient.httpUrl(baseUri), new CategorisationResponseJsonHandler.ObjectResponseJsonHandler());
  }
}
