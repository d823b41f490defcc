/*
 * Names the DataProvider shape for related objects: lists are fetched by RelatedObjectsFilter, and
 * single objects are looked up by a String key.
 */
package nl.solleria.jimbo.related;

import java.util.List;

import nl.solleria.jimbo.client.DataProvider;
import nl.solleria.jimbo.objects.RelatedObject;

public interface RelatedObjectsProvider extends DataProvider<List<RelatedObject>, RelatedObjectsFilter, RelatedObject, String> {
}
