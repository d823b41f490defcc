/*
 * Holds a route, a date and a list of selected media theme ids that decides which route points are
 * shown. An empty list means everything passes; a list holding NOTHING means neither instructions
 * nor media; otherwise a point passes only when its theme, looked up by guid in the route's
 * media-theme map, is selected. toggle edits the list by the amount's type, and isChecked reports
 * the state of each amount.
 */
package nl.solleria.jimbo.route.services;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import nl.solleria.jimbo.route.model.MediaRoutepoint;
import nl.solleria.jimbo.route.model.RoleThemeAmounts;
import nl.solleria.jimbo.route.model.Route;

public class RoutepointFilter {

    protected Route route;
    protected List<String> selectedThemes;

    public RoutepointFilter() {
        selectedThemes = new ArrayList<>();
        date = new Date();
    }

    /**
     * The list is copied so toggling the copy leaves the original untouched; route and date are
     * shared.
     */
    public RoutepointFilter(RoutepointFilter routepointFilter) {
        this.route = routepointFilter.route;
        this.selectedThemes = new ArrayList<>(routepointFilter.selectedThemes);
        this.date = routepointFilter.getDate();
    }

    protected Date date;

    public Route getRoute() {
        return route;
    }

    public void setRoute(Route route) {
        this.route = route;
    }

    public Date getDate() {
        return date;
    }

    public void setDate(Date date) {
        this.date = date;
    }

    public boolean instructions() {
        return selectedThemes == null || selectedThemes.isEmpty() || selectedThemes.contains(RoleThemeAmounts.INSTRUCTIONS);
    }

    public boolean passesFilter(MediaRoutepoint mediaRoutepoint) {
        boolean result = true;
        // An empty selection, or no route or theme map, lets every point pass.
        if (!selectedThemes.isEmpty() && route != null && route.getMediaThemes() != null) {
            String themeId = route.getMediaThemes().get(mediaRoutepoint.getGuid());
            result = (themeId != null && selectedThemes.contains(themeId));
        }
        return result;
    }

    public boolean noInstructionsAndMedia() {
        return selectedThemes.contains(RoleThemeAmounts.NOTHING);
    }

    public void setSelectedThemes(List<String> selectedThemes) {
        // The caller's list itself is stored, so later toggles change it.
        this.selectedThemes = selectedThemes;
    }

    public boolean isChecked(RoleThemeAmounts.RoleThemeAmount themeAmount) {
        // All counts as checked exactly when nothing is selected.
        return  themeAmount.getAmountType() == RoleThemeAmounts.AmountType.All ? this.selectedThemes.isEmpty() : this.selectedThemes.contains(themeAmount.getFilterId());
    }

    public void toggle(RoleThemeAmounts.RoleThemeAmount themeAmount) {
        // Choosing Nothing replaces any selection with its single id.
        if (themeAmount.getAmountType() == RoleThemeAmounts.AmountType.Nothing) {
            this.selectedThemes.clear();
            this.selectedThemes.add(themeAmount.getFilterId());
        } else {
            // Any other choice drops NOTHING first; checking All clears the list, e.g. ["t1"]
            // becomes [], while unchecking All changes nothing.
            selectedThemes.remove(RoleThemeAmounts.NOTHING);
            if (isChecked(themeAmount)) {
                if (themeAmount.getAmountType() == RoleThemeAmounts.AmountType.Theme || themeAmount.getAmountType() == RoleThemeAmounts.AmountType.Instructions) {
                    selectedThemes.remove(themeAmount.getFilterId());
                }
            } else {
                if (themeAmount.getAmountType() == RoleThemeAmounts.AmountType.Theme || themeAmount.getAmountType() == RoleThemeAmounts.AmountType.Instructions) {
                    selectedThemes.add(themeAmount.getFilterId());
                } else {
                    selectedThemes.clear();
                }
            }
        }
    }
}
