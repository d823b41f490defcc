/*
 * Holds a count for each filter option (themes, roles, and the fixed all, nothing and instructions
 * entries) and turns them into labelled, sorted lists for display. Each set method stores an entry
 * keyed by its id, so a later call with the same id replaces the earlier entry, whatever its type.
 * Labels are resolved only when displayed: theme labels come from the categorisation given to
 * setRouteThemes, role labels from RouteFilter.RouteRole, and the fixed entries from Android
 * string resources.
 */
package nl.solleria.jimbo.route.model;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import nl.solleria.jimbo.general.categorisation.Categorisation;
import nl.solleria.jimbo.general.categorisation.Category;
import nl.solleria.jimbo.route.R;
import nl.solleria.jimbo.route.services.RouteFilter;

public class RoleThemeAmounts
{
	/**
	 * Keyed by theme id, role id or one of the fixed keys. Theme and role ids share this key space
	 * with the fixed keys. Insertion order is kept, but getAmounts sorts a copy anyway.
	 */
	protected Map<String, RoleThemeAmount> filterAmounts = new LinkedHashMap<>();
	protected Categorisation routeThemes;

	public void setThemeAmount( String themeId, int amount )
	{
		filterAmounts.put( themeId, new RoleThemeAmount( themeId, amount, AmountType.Theme ) );
	}

	public void setRoleAmount( String roleId, int amount )
	{
		filterAmounts.put( roleId, new RoleThemeAmount( roleId, amount, AmountType.Role ) );
	}

	public void setAll( int amount )
	{
		filterAmounts.put( ALL, new RoleThemeAmount( ALL, amount, AmountType.All ) );
	}
	public void setInstructions( int amount )
	{
		filterAmounts.put( INSTRUCTIONS, new RoleThemeAmount( INSTRUCTIONS, amount, AmountType.Instructions ) );
	}

	public void setNothing( )
	{
		// The nothing entry always carries an amount of zero.
		filterAmounts.put( NOTHING, new RoleThemeAmount( NOTHING, 0, AmountType.Nothing ) );
	}

	public static final String ALL = "all";
	public static final String NOTHING = "nothing";
	public static final String INSTRUCTIONS = "instructions";

	public void setRouteThemes(Categorisation routeThemes )
	{
		this.routeThemes = routeThemes;
	}

	public enum AmountType
	{
		All,
		Nothing,
		Instructions,
		Role,
		Theme
	}

	/**
	 * Non-static so that each entry reads the outer routeThemes when displayed. Themes set after
	 * an entry was added still apply to it.
	 */
	public class RoleThemeAmount
	{
		String filterId;
		int amount;
		AmountType amountType;

		RoleThemeAmount( String filterId, int amount, AmountType type )
		{
			this.filterId = filterId;
			this.amount = amount;
			amountType = type;
		}

		public String displayValue( Context context )
		{
			// Falls back to the raw id when a theme or role can't be resolved, and appends the
			// amount. For example, a theme resolving to "Forest" with amount 3 shows as "Forest
			// (3)".
			String result = filterId;

			if (amountType == AmountType.Theme)
			{
				// Without routeThemes, theme ids are shown raw.
				if ( routeThemes != null )
				{
					Category theme = routeThemes.find( filterId );
					if ( theme != null )
					{
						result = theme.getDescription().getLocalizedValue();
					}
				}
			}

			else if (amountType == AmountType.Role)
			{
				RouteFilter.RouteRole role = RouteFilter.RouteRole.byId( filterId );
				if ( role != null )
				{
					result = role.toString();
				}
			}
			else if (amountType == AmountType.All)
			{
				result = context.getResources().getString( R.string.all );
			}
			else if (amountType == AmountType.Nothing)
			{
				result = context.getString( R.string.nothing );
			}
			else if (amountType == AmountType.Instructions)
			{
				result = context.getString( R.string.instructions );
			}

			return result + " (" + amount + ")";
		}

		public AmountType getAmountType()
		{
			return amountType;
		}

		public int getAmount()
		{
			return amount;
		}

		public String getFilterId()
		{
			return filterId;
		}
	}

	/**
	 * An unknown id gives 0, the same as a stored zero.
	 */
	public int getAmount( String roleThemeId )
	{
		int result = 0;

		RoleThemeAmount roleThemeAmount = filterAmounts.get( roleThemeId );

		if ( roleThemeAmount != null )
		{
			result = roleThemeAmount.getAmount();
		}

		return result;
	}

	public List<RoleThemeAmount> getAmounts( final Context context, boolean sortOnAmount )
	{
		List<RoleThemeAmount> amounts = new ArrayList<>( filterAmounts.values() );
		// Sorts first by AmountType declaration order (All, Nothing, Instructions, Role, Theme).
		// Within a type it then sorts by case-sensitive comparison of the full display label,
		// which includes the amount suffix. Labels are rebuilt on every comparison.
		Collections.sort( amounts, new Comparator<RoleThemeAmount>()
		{
			@Override
			public int compare( RoleThemeAmount lhs, RoleThemeAmount rhs )
			{
				return lhs.amountType == rhs.amountType ? lhs.displayValue( context ).compareTo( rhs.displayValue( context ) ) : lhs.amountType.ordinal() - rhs.amountType.ordinal();
			}
		} );

		return amounts;
	}

	public List<RoleThemeAmount> getAmounts( Context context )
	{
		return getAmounts( context, false );
	}
}
