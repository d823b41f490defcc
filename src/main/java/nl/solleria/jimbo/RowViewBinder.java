package nl.solleria.jimbo;

import android.content.Context;
import android.view.View;

import nl.solleria.jimbo.application.Blackboard;

/**
 * Responsible for binding a View to an ItemType for an ItemizedOverlay, and for unregistering when needed (so that
 * eventlisteners with to much memory footprint will not give memory leaks).
 *
 */

public interface RowViewBinder<ListType>
{
	/**
	 * Binds a view to an ItemType of an ItemizedOverlay.
	 */
	void bindViewTo(Context context, Blackboard blackboard, View view, ListType object);

	/**
	 * Unbinds the currently bound object.
	 */
	void unBind();
}
