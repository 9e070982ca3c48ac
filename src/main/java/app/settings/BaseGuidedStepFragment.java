package app.settings;

import androidx.fragment.app.FragmentActivity;
import androidx.leanback.app.GuidedStepSupportFragment;

import app.activity.BaseFragmentActivity;

/**
 * A step of the TV settings: a Leanback guided step (guidance on the left, actions on the right).
 * The settings activity asks the step first on back: hasCustomTheme() true keeps it open.
 */
public abstract class BaseGuidedStepFragment extends GuidedStepSupportFragment {
    public abstract boolean hasCustomTheme();

    /**
     * False while the hosting activity still waits for the app to get ready.
     */
    protected boolean isReady() {
        FragmentActivity activity = getActivity();
        return !(activity instanceof BaseFragmentActivity) || ((BaseFragmentActivity<?>) activity).isAsyncReady();
    }
}
