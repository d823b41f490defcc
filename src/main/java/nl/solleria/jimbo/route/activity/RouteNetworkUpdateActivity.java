/*
 * Declares an empty class with no members.
 */
package nl.solleria.jimbo.route.activity;

public class RouteNetworkUpdateActivity {
}
