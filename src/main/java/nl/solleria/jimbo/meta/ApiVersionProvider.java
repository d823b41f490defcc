package nl.solleria.jimbo.meta;

import nl.solleria.jimbo.client.ObjectDataProvider;

/**
 * Interface for Api Version functionality
 */
public interface ApiVersionProvider extends ObjectDataProvider<ApiVersion, Void> {
}
