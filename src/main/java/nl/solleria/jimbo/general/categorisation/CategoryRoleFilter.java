/*
 * Filter subtype marking role filters, built by copying name and value from a plain filter.
 */
package nl.solleria.jimbo.general.categorisation;

public class CategoryRoleFilter extends CategoryFilter {

	public CategoryRoleFilter(CategoryFilter filter)
	{
		this.name = filter.getName();
		this.value = filter.getValue();
	}
	
}
