package app.pritavan;

import java.util.ArrayList;
import java.util.List;

import app.locale.Localizer;

/**
 * The actions a landscape menu shows, in the order added; isActive false stands for no menu.
 */
public final class ActionModeState {

    ////
    // DATA
    ///
    public boolean isActionModeOn;
    public final ActionList actions = new ActionList();
    public final List<ActionItem> extraActions = new ArrayList<>();
    /**
     * Which items a menu shows: those of the state, while it is active.
     */
    public final Visibility visibility = new Visibility();

    ////
    // CONSTRUCT
    ///
    public ActionModeState(final boolean isActive) {
        this.isActionModeOn = isActive;
    }

    /**
     * Whether a menu is shown, under the name the controllers read.
     */
    public boolean isActive() {
        return isActionModeOn;
    }

    public void setActive(final boolean value) {
        isActionModeOn = value;
    }

    ////
    // ACCESS
    ///
    public void addAction(final int id, final boolean showAsAction) {
        actions.add(new ActionItem(id, labelFor(id), showAsAction));
    }

    public ActionItem itemFor(final int id) {
        for (ActionItem item : actions) {
            if (item.id == id) {
                return item;
            }
        }
        for (ActionItem item : extraActions) {
            if (item.id == id) {
                return item;
            }
        }
        return null;
    }

    public static String labelFor(final int id) {
        switch (id) {
            case 1:
                return Localizer.translate("Properties");
            case 2:
                return Localizer.translate("Surprise");
            case 16:
                return Localizer.translate("Share");
            case 256:
                return Localizer.translate("Info");
            case 4096:
                return Localizer.translate("Delete");
            case 65536:
                return Localizer.translate("Crop");
            case 1048576:
                return Localizer.translate("Horizon level");
            case 16777216:
                return Localizer.translate("Outline");
            case 268435456:
                return Localizer.translate("Sky eraser");
        }
        throw new IllegalArgumentException("Unknown action " + id);
    }

    public final class Visibility {
        public boolean isShown(final int id) {
            return isActionModeOn && itemFor(id) != null;
        }
    }

    /**
     * The actions in the order added; getItems is the list itself.
     */
    public static final class ActionList extends ArrayList<ActionItem> {
        public List<ActionItem> getItems() {
            return this;
        }
    }
}
