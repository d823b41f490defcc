/*
 * Appends required OR-groups of term:value clauses to query text for subclasses.
 */
package nl.solleria.jimbo.util;

import java.util.List;

public abstract class QueryBuilder {

    protected StringBuffer appendList(final StringBuffer b, final String term, final List<String> list) {
        if (list != null && list.size() > 0) {
            b.append(" +(");

            for (final String entry : list) {
                b.append(term + ":" + entry + " OR ");
            }
            // Closes the trailing OR, e.g. term t with entries a, b gives " +(t:a OR t:b OR false)
            // "; a null or empty list appends nothing.
            b.append("false) ");
        }

        return b;
    }
}
