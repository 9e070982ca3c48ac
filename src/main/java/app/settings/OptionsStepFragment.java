package app.settings;

/**
 * A TV settings step that edits options.
 */
public abstract class OptionsStepFragment extends BaseGuidedStepFragment {
}
