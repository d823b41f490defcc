/*
 * Intent extra keys that carry the selected route id and routepoint id from one activity to the
 * next.
 */
package nl.solleria.jimbo.route;

import android.support.annotation.NonNull;

public class ActivityConstants {
    @NonNull
    public static final String SELECTED_ROUTE_ID = "nl.solleria.jimbo.route.id";

    @NonNull
    public static final String SELECTED_ROUTEPOINT_ID = "nl.solleria.jimbo.route.point.id";
}
