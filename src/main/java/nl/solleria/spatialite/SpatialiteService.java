/*
 * Wraps a Spatialite database opened read-write at construction, and builds and runs SQL on it for
 * subclasses. performQuery steps a prepared statement and hands each row to a callback,
 * executeQuery runs SQL with bound parameters through exec, and createQuery assembles a select
 * statement from clause lists. A failed open is only logged, and destroy sets the database field
 * to null, so queries made after destroy find no database.
 */
package nl.solleria.spatialite;

import android.text.TextUtils;
import android.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import jsqlite.Callback;
import jsqlite.Database;
import jsqlite.Stmt;

public class SpatialiteService {

	public interface ResultSetCallback {
		void handleResult(Stmt stmt) throws jsqlite.Exception;
	}

	protected static final String TAG = "spatialite_service";

	protected Database database;
	protected boolean logSQL = true;

	public SpatialiteService(String databaseFile) {
		synchronized (this) {
			try {
				this.database = new Database();
				this.database.open(databaseFile, jsqlite.Constants.SQLITE_OPEN_READWRITE);

			} catch (jsqlite.Exception e) {
				Log.e(TAG, "Exception opening database", e);
			}
		}
	}

	public void destroy() {
		if (database != null) {
			try {
				database.close();
			} catch (jsqlite.Exception e) {
				Log.e(TAG, "Error closing database", e);
			}
		}
		database = null;
	}

	protected void performQuery(String query, ResultSetCallback callback) throws jsqlite.Exception {
		Stmt stmt = null;
		try {
			if (logSQL) {
				Log.d(TAG, "[SQL] Executing: '" + query + "'.");
			}

			stmt = database.prepare(query);
			while (stmt.step()) {
				// The callback reads the current row's columns from stmt; the statement is closed
				// in finally even when the callback throws, so it is useless after this method
				// returns.
				callback.handleResult(stmt);
			}
		} finally {
			if (stmt != null) {
				stmt.close();
			}
		}
	}

	protected void executeQuery(String query, Callback callback, String[] parameters) throws jsqlite.Exception {
		if (logSQL) {
			Log.d(TAG, "[SQL] Executing: '" + query + "' with parameters '" + Arrays.toString(parameters) + "'.");
		}

		database.exec(query, callback, parameters);
	}

	protected String createQuery(List<String> what, List<String> from, List<String> where, List<String> order, List<String> group) {
		// An empty column list selects *, e.g. what=[], from=[t], where=[a=1] gives "select * from
		// t where a=1;".
		String whatPart = TextUtils.join(", ", what.size() == 0 ? new ArrayList<String>(Collections.singletonList("*")) : what);
		String fromPart = TextUtils.join(", ", from);
		String wherePart = TextUtils.join(" and ", where);
		String orderPart = TextUtils.join(", ", order);
		String groupPart = TextUtils.join(", ", group);

		String query = "select " + whatPart + " from " + fromPart;
		if (wherePart != null && wherePart.length() > 0) {
			query += " where " + wherePart;
		}
		// SQL requires the group by clause before the order by clause
		if (groupPart != null && groupPart.length() > 0) {
			query += " group by " + groupPart;
		}
		if (orderPart != null && orderPart.length() > 0) {
			query += " order by " + orderPart;
		}

		query += ";";

		return query;
	}

	/**
	 * Set iteration order becomes clause order, so an unordered set can yield different column or
	 * order-by sequences.
	 */
	protected String createQuery(Set<String> what, Set<String> from, Set<String> where, Set<String> order, Set<String> group) {
		return createQuery(new ArrayList<String>(what), new ArrayList<String>(from), new ArrayList<String>(where), new ArrayList<String>(order), new ArrayList<String>(group));
	}

}
