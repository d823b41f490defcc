/*
 * Adds no members of its own, so all behaviour comes from RouteDetailActivity.
 */
package nl.solleria.jimbo.route.activity;

public class PlannedRouteDetailActivity extends RouteDetailActivity {

}
