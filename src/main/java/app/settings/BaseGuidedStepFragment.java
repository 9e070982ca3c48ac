package app.settings;

import androidx.leanback.app.GuidedStepSupportFragment;

/**
 * A step of the TV settings: a Leanback guided step (guidance on the left, actions on the right).
 * The settings activity asks the step first on back: hasCustomTheme() true keeps it open.
 */
public abstract class BaseGuidedStepFragment extends GuidedStepSupportFragment {
    public abstract boolean hasCustomTheme();
}
