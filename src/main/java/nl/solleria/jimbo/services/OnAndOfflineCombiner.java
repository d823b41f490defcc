/*
 * Contract for merging local and HTTP results, and for persisting the result.
 */
package nl.solleria.jimbo.services;

interface OnAndOfflineCombiner<Result, Filter> {
    Result combine(Result localResults, Result httpResults);
    void store(Result results, Filter filter);
}
