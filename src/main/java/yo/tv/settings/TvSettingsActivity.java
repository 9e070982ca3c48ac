/*
 * Hosts a leanback guided-step settings flow in the activity's content view, rooted at
 * MainOptionsFragment. Restoring from saved state is not supported, so a saved bundle makes the
 * activity finish. Back presses go to the current guided step first, and only fall through to
 * default handling when nothing on top intercepts them.
 */
package yo.tv.settings;

import android.annotation.TargetApi;
import android.os.Build;
import android.os.Bundle;

import androidx.leanback.app.GuidedStepSupportFragment;

import app.settings.BaseGuidedStepFragment;
import app.settings.OptionsStepFragment;
import app.settings.MainOptionsFragment;

import app.host.YoHost;

import app.activity.BaseFragmentActivity;

import app.common.Log2;

@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class TvSettingsActivity extends BaseFragmentActivity<OptionsStepFragment> {

  public TvSettingsActivity() {
    super(YoHost.getInstance().launchListener, android.R.id.content);
  }

  @Override
  protected void initContent(Bundle savedInstanceState) {
    if (savedInstanceState != null) {
      Log2.write(logTag, "doCreate: restoring activity is NOT supported now");
      finish();
    }
    GuidedStepSupportFragment.addAsRoot(this, new MainOptionsFragment(), android.R.id.content);
  }

  @Override
  public void onBackPressed() {
    GuidedStepSupportFragment fragment = GuidedStepSupportFragment.getCurrentGuidedStepSupportFragment(getSupportFragmentManager());
    // With no guided step on top, the default back behaviour applies.
    if (fragment == null) {
      super.onBackPressed();
      return;
    }
    if (fragment instanceof BaseGuidedStepFragment) {
      // the step may consume the back press
      BaseGuidedStepFragment step = (BaseGuidedStepFragment)fragment;
      // A step whose hasCustomTheme() returns true swallows the press: super is skipped, so
      // neither a pop nor a finish happens.
      if (step.hasCustomTheme()) return;
    }

    super.onBackPressed();
  }
}
