/*
 * Joins list and single-object provider contracts so one client serves both, each with its own
 * filter.
 */
package nl.solleria.jimbo.services;

import nl.solleria.jimbo.client.ListDataProvider;
import nl.solleria.jimbo.client.ObjectDataProvider;

interface ListAndObjectDataProvider <Result, ResultList, Filter, ListFilter> extends ListDataProvider<ResultList, ListFilter>, ObjectDataProvider<Result, Filter> {

}
