package nl.solleria.jimbo.client;

/**
 * Top level interface for providing data to clients. As there are different interfaces for providing
 * lists or (single) items this is the container interface for ListDataProvider and ObjectDataProvider.
 *
 * The parameters are ResultList (the type of list data), Filter (the type of filter for list retrieval),
 * Result (the type of single object data) and UriFilter (the type of filter for single object retrieval).
 */

public interface DataProvider<ResultList, Filter, Result, UriFilter>
        extends ListDataProvider<ResultList, Filter>, ObjectDataProvider<Result, UriFilter> {
}
