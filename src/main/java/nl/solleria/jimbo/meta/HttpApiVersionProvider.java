package nl.solleria.jimbo.meta;

import nl.solleria.jimbo.client.BaseHttpClient;

public class HttpApiVersionProvider extends BaseHttpClient implements ApiVersionProvider {

  private String baseUri;

  public HttpApiVersionProvider(String baseUri) {
    this.baseUri = baseUri;
  }

  @Override
  public ApiVersion getObject(Void param) {
    // Here the scheme is prefixed by hand, so baseUri must not already include one.
    return getAndProcessData("http://" + baseUri, new ApiVersionJsonHandler());
  }
}
