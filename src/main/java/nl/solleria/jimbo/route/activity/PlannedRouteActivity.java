/*
 * An empty class with no base type, fields or methods.
 */
package nl.solleria.jimbo.route.activity;

public class PlannedRouteActivity {
}
