package nl.solleria.jimbo.client;

/**
 * A ListDataProvider provides data to clients, so the client doesn't need to know where the data
 * is coming from (the interface abstracts the physical data source).
 *
 * The interface has two parameters, namely ResultList and Filter. ResultList is the type of list
 * data that is returned. Filter is the type of filter that isrequired to gain access to the
 * desired data.
 *
 *
 * @param <ResultList> the type of list data that is returned
 * @param <Filter> the type of filter used to select the data
 */
public interface ListDataProvider<ResultList, Filter> {

    /**
     * GetListTask passes a null filter when executed without params, so implementations should
     * handle null.
     */
    ResultList getList(Filter filter);

}
