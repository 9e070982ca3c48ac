package viewres;

import yo.app.R;

/**
 * Styleable attributes of the property rows.
 */
public final class ViewStyleables {
    public static final int[] propertyView = R.styleable.PropertyView;

    public static final int propertyViewShowSummary = R.styleable.PropertyView_showSummary;
}
