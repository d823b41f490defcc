package nl.solleria.jimbo.route.basevariant;

import nl.solleria.jimbo.route.R;

/**
 * The pages of the route selection pager, in pager order: the route list, then the route map.
 */
public enum MapListPagerEnum {

    /**
     * The declaration order is the pager order: LIST is page 0 and MAP page 1. AppStart selects
     * page 1 for the map.
     */
    LIST(R.layout.route_list_page, R.string.tab_list),
    MAP(R.layout.route_map_page, R.string.tab_map);

    private final int layoutResId;
    private final int titleResId;

    MapListPagerEnum(int layoutResId, int titleResId) {
        this.layoutResId = layoutResId;
        this.titleResId = titleResId;
    }

    public int getLayoutResId() {
        return layoutResId;
    }

    public int getTitleResId() {
        return titleResId;
    }
}
