/*
 * View state for a settings row built on a progress state. The id reads the base level, the title
 * reads the label, visibility is the negated hidden flag, and the summary is the public subtitle.
 */
package weather.settings;

import app.data.result.ProgressState;

public final class PropertyViewState extends ProgressState {
    public String subtitle = "";

    public PropertyViewState(boolean loading, int id, String text) {
        super(loading, id, text);
    }

    public PropertyViewState(boolean isLoading) {
        super(isLoading);
    }

    /** The row the state is for. */
    public int getId() {
        // The id is read from the base class's level value.
        return getLevel();
    }

    public String getTitle() {
        CharSequence label = getLabel();
        // A null label gives an empty title, so callers never receive null.
        return label == null ? "" : label.toString();
    }

    public String getSummary() {
        return subtitle;
    }

    public boolean getVisible() {
        return !getHidden();
    }

    @Override
    public String toString() {
        return "PropertyViewState: " +
                "id=" + getLevel() +
                ", text=" + getLabel() +
                ", s=" + subtitle;
    }
}
