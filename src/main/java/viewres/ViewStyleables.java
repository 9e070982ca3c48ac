package viewres;

import yo.app.R;

/**
 * Styleable attributes of the property rows.
 */
public final class ViewStyleables {
    public static final int[] propertyView = R.styleable.PropertyView;

    public static final int propertyViewShowSummary = R.styleable.PropertyView_showSummary;
    /** YoSwitch reads the PropertyView array, so its index is the same attribute. */
    public static final int yoSwitchShowSummary = R.styleable.PropertyView_showSummary;
}
