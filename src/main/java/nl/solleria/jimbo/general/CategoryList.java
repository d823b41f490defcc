/*
 * ArrayList of Category that adds only a fixed serialVersionUID for serialization.
 */
package nl.solleria.jimbo.general;

import java.util.ArrayList;

import nl.solleria.jimbo.general.categorisation.Category;

public class CategoryList extends ArrayList<Category> {
	private static final long serialVersionUID = 6660584373501928598L;

}
