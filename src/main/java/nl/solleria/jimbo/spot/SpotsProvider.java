/*
 * Fixes DataProvider's types for spots: SpotResult lists from a SpotsFilter, and single Spots by
 * String.
 */
package nl.solleria.jimbo.spot;

import java.util.List;

import nl.solleria.jimbo.client.DataProvider;
import nl.solleria.jimbo.objects.Spot;
import nl.solleria.jimbo.objects.SpotResult;

public interface SpotsProvider extends DataProvider<List<SpotResult>, SpotsFilter, Spot, String> {

}
