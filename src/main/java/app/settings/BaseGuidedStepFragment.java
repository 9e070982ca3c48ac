package app.settings;

import android.os.Bundle;

import androidx.fragment.app.FragmentActivity;
import androidx.leanback.app.GuidedStepSupportFragment;
import androidx.leanback.widget.GuidedAction;

import java.util.List;

import app.activity.BaseFragmentActivity;

/**
 * A step of the TV settings: a Leanback guided step (guidance on the left, actions on the right).
 * The settings activity asks the step first on back: hasCustomTheme() true keeps it open.
 */
public abstract class BaseGuidedStepFragment extends GuidedStepSupportFragment {
    /**
     * Asked on back first; true keeps the step open. A step that names it n0() answers through it.
     */
    public boolean hasCustomTheme() {
        return n0();
    }

    /**
     * False while the hosting activity still waits for the app to get ready.
     */
    protected boolean isReady() {
        FragmentActivity activity = getActivity();
        return !(activity instanceof BaseFragmentActivity) || ((BaseFragmentActivity<?>) activity).isAsyncReady();
    }

    // The Leanback step under the short names CurrentProviderFragment calls and overrides.

    public boolean n0() {
        return false;
    }

    protected boolean m0() {
        return isReady();
    }

    /** The step is done: back to the step before it. */
    protected void k0() {
        getParentFragmentManager().popBackStack();
    }

    public List<GuidedAction> y() {
        return getActions();
    }

    public void e0(List<GuidedAction> actions) {
        setActions(actions);
    }

    @Override
    public void onCreateActions(List<GuidedAction> actions, Bundle savedInstanceState) {
        i0(actions, savedInstanceState);
    }

    public void i0(List<GuidedAction> actions, Bundle savedInstanceState) {
    }

    @Override
    public void onGuidedActionClicked(GuidedAction action) {
        R(action);
    }

    public void R(GuidedAction action) {
        super.onGuidedActionClicked(action);
    }
}
