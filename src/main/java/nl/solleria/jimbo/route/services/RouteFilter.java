/*
 * Holds a route search filter: selected theme and role ids, a sort order, an optional location and
 * an installed-only flag, on top of the generic package filter. The isChecked and toggle methods
 * let a list of theme and role entries behave as checkboxes, with an entry of any other type
 * standing for "everything", which counts as checked exactly when no theme or role is selected.
 * For HTTP requests only the published state and the count are added as query parameters.
 */
package nl.solleria.jimbo.route.services;

import android.net.Uri;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import nl.solleria.jimbo.objects.Location;
import nl.solleria.jimbo.route.model.RoleThemeAmounts.RoleThemeAmount;
import nl.solleria.jimbo.services.FilterWithHttpSupport;
import nl.solleria.jimbo.services.PackageFilter;

import static nl.solleria.jimbo.route.model.RoleThemeAmounts.AmountType.Role;
import static nl.solleria.jimbo.route.model.RoleThemeAmounts.AmountType.Theme;

public class RouteFilter extends PackageFilter implements FilterWithHttpSupport {

    /**
     * Each role pairs a server-side id with a Dutch label; toString returns the label so the enum
     * can be shown directly in a list.
     */
    public enum RouteRole {
        Car("uso.db.route_roles.CarRouteRole", "Auto"),
        Bike("uso.db.route_roles.BikeRouteRole", "Fietsen"),
        Walk("uso.db.route_roles.WalkRouteRole", "Wandelen"),
        Boat("uso.db.route_roles.BoatRouteRole", "Boot"),
        Horse("uso.db.route_roles.HorseRouteRole", "Paardrijden");

        private final String id;
        private final String displayName;

        RouteRole(String id, String displayName) {
            this.id = id;
            this.displayName = displayName;
        }

        @Override
        public String toString(){
            return displayName;
        }

        public String getId() {
            return id;
        }

        /**
         * Linear search by id; returns null when nothing matches, including for a null id.
         */
        public static RouteRole byId(String id) {
            for(RouteRole role : RouteRole.values()){
                if(role.id.equals(id)){
                    return role;
                }
            }
            return null;
        }
    };

    public enum SortOrder {
        Location("Nabijheid"),
        Alphabet("Alfabetisch (A-Z)"),
        Length("Lengte");

        private final String displayName;

        SortOrder(String displayName) {
            this.displayName = displayName;
        }
        @Override
        public String toString(){
            return displayName;
        }
    };

    /**
     * Offered sort orders, listed as Alphabet, Length, Location rather than in declaration order.
     */
    public static final List<SortOrder> sortOrders = Arrays.asList(SortOrder.Alphabet, SortOrder.Length, SortOrder.Location);

    protected List<String> themeIds = new ArrayList<String>();
    protected List<String> roleIds = new ArrayList<String>();
    protected SortOrder sortOrder;
    protected boolean filterInstalled;
    protected Location location;

    public RouteFilter(){
        super();
        sortOrder = SortOrder.Alphabet;
    }

    /**
     * The id lists are new ArrayLists, so toggling the copy leaves the original's selections
     * unchanged, and the location is copied through Location's own constructor.
     */
    public RouteFilter(RouteFilter other){
        super(other);
        filterInstalled = other.filterInstalled;
        themeIds = new ArrayList<>(other.themeIds);
        roleIds = new ArrayList<>(other.roleIds);
        sortOrder = other.sortOrder;
        location = other.location != null ? new Location(other.location) : null;
    }

    @Override
    public Uri.Builder addParametersForHttpRequest(Uri.Builder uriBuilder) {
        return uriBuilder
                .appendQueryParameter("route.publishedState", isLive() ? "live" : "test")
                .appendQueryParameter("count", Integer.toString(getCount()));
    }

    public boolean isFilterInstalled() {
        return filterInstalled;
    }

    public void setFilterInstalled(boolean filterInstalled) {
        this.filterInstalled = filterInstalled;
    }

    public List<String> getThemeIds() {
        return themeIds;
    }

    public void setThemeIds(List<String> themeIds) {
        this.themeIds = themeIds;
    }

    public List<String> getRoleIds() {
        return roleIds;
    }

    public void setRoleIds(List<String> roleIds) {
        this.roleIds = roleIds;
    }

    public SortOrder getSortOrder() {
        return sortOrder;
    }

    public void setSortOrder(SortOrder sortOrder) {
        this.sortOrder = sortOrder;
    }

    public Location getLocation() {
        return location;
    }

    public void setLocation(Location location) {
        this.location = location;
    }

    public boolean isChecked(RoleThemeAmount roleThemeAmount) {
        if (roleThemeAmount.getAmountType() == Theme) {
            return (themeIds.contains(roleThemeAmount.getFilterId()));
        }

        if (roleThemeAmount.getAmountType() == Role) {
            return roleIds.contains(roleThemeAmount.getFilterId());
        }

        // Any other amount type means "everything": checked while no theme or role is selected
        return themeIds.isEmpty() && roleIds.isEmpty();
    }


    /**
     * Flips one entry: a checked theme or role is removed, an unchecked one is added, and an
     * unchecked "everything" entry clears both lists. For example, with one role id selected,
     * toggling the everything entry empties roleIds, after which isChecked returns true for it;
     * toggling it again while checked changes nothing. Because ids are added only while absent,
     * toggling never creates duplicates.
     */
    public void toggle(RoleThemeAmount roleThemeAmount) {

        if(isChecked(roleThemeAmount)){
            if (roleThemeAmount.getAmountType() == Theme) {
                themeIds.remove(roleThemeAmount.getFilterId());
            } else if (roleThemeAmount.getAmountType() == Role) {
                roleIds.remove(roleThemeAmount.getFilterId());
            }
        } else {
            if (roleThemeAmount.getAmountType() == Theme) {
                themeIds.add(roleThemeAmount.getFilterId());
            } else if (roleThemeAmount.getAmountType() == Role) {
                roleIds.add(roleThemeAmount.getFilterId());
            } else {
                roleIds.clear();
                themeIds.clear();
            }
        }
    }
}
