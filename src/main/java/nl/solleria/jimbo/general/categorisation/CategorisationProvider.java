/*
 * Specialises ObjectDataProvider to Categorisation, with Void as the second type argument.
 */
package nl.solleria.jimbo.general.categorisation;

import nl.solleria.jimbo.client.ObjectDataProvider;

public interface CategorisationProvider extends ObjectDataProvider<Categorisation, Void> {

}
