/*
 * Declares a source that returns one object for a given key or filter.
 */
package nl.solleria.jimbo.client;

public interface ObjectDataProvider<Result, UriFilter> {
    Result getObject(UriFilter resultUri);
}
