/*
 * Maps a location list item type to an icon id for search results. NONE yields 0, each other
 * listed type yields its own IconIds constant, and a type missing from the switch throws
 * NoWhenBranchMatchedException. getIconRes is the public entry and only delegates to the private
 * switch.
 */
package search;

import icons.IconIds;

import kotlin.NoWhenBranchMatchedException;

import yo.location.ui.mp.search.LocationListItem;

public final class SearchIcons {
    // NONE has no icon.
    private static final int iconResOf(LocationListItem.LocationItemType type) {
        // Switching on a null type throws NullPointerException before any case runs.
        switch (type) {
            case NONE:
                return 0;
            case TARGET:
                return IconIds.TARGET;
            case GEO_LOCATION:
                return IconIds.GEO_LOCATION;
            case FAVORITE:
                return IconIds.FAVORITE;
            case RECENT:
                return IconIds.RECENT;
            case AIRPORT:
                return IconIds.AIRPORT;
            case DRAG_HANDLE:
                return IconIds.DRAG_HANDLE;
            // Reached only by an enum constant that has no case above.
            default:
                throw new NoWhenBranchMatchedException();
        }
    }

    public static final int getIconRes(LocationListItem.LocationItemType type) {
        return iconResOf(type);
    }
}
