/*
 * Settings step for the daydream screen that shows a translated title and icon with no actions. It
 * swaps in a guidance layout whose help text is HTML read from a string resource, and
 * HelpImageGetter turns the inline images in that HTML into drawables from their source names.
 */
package app.settings;

import android.annotation.SuppressLint;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.leanback.widget.GuidanceStylist;
import androidx.leanback.widget.GuidedAction;

import java.util.List;

import yo.app.R;

import app.locale.Localizer;

@SuppressLint("NewApi")
public class DaydreamFragment extends BaseGuidedStepFragment {
    @Override
    public GuidanceStylist.Guidance onCreateGuidance(Bundle savedInstanceState) {
        return new GuidanceStylist.Guidance(Localizer.translate("Daydream"),
			null,
			"YoWindow",
			ContextCompat.getDrawable(getActivity(), R.drawable.ic_settings_system_daydream_white_48dp));
    }

    /**
     * No actions are added; the step only shows guidance.
     */
    @Override
    public void onCreateActions(List<GuidedAction> actions, Bundle savedInstanceState) {
    }

    /**
     * The layout returned by onProvideLayoutId() must contain R.id.help, which onCreateView fills with the help
     * text and its inline icons.
     */
    @Override
    public GuidanceStylist onCreateGuidanceStylist() {
        return new GuidanceStylist() {
            @Override
                public View onCreateView(LayoutInflater inflater, ViewGroup container, GuidanceStylist.Guidance guidance) {
                    View view = super.onCreateView(inflater, container, guidance);
                    TextView helpView = (TextView)view.findViewById(R.id.help);
                    // The image getter turns each img tag in the help string into a drawable; no
                    // tag handler is passed.
                    helpView.setText(Html.fromHtml(DaydreamFragment.this.getString(R.string.daydream_help), 63, new DaydreamFragment.HelpImageGetter(), null));
                return view;
                }

            @Override
            public int onProvideLayoutId() {
                    return R.layout.tv_daydream_guidance;
                }
            };
    }

    @Override
    public boolean hasCustomTheme() {
        return false;
    }

    private class HelpImageGetter implements Html.ImageGetter {

        /**
         * Maps the "settings" and "daydream" sources to their 24px icons; any other source gets
         * null.
         */
        public Drawable getDrawable(String source) {
            int resId;
            if (source.equals("settings")) {
                resId = R.drawable.ic_settings_white_24px;
            } else {
                if (!source.equals("daydream")) {
                    return null;
                }

                resId = R.drawable.ic_settings_system_daydream_white_24px;
            }

            Drawable drawable = DaydreamFragment.this.getResources().getDrawable(resId);
            // Html draws an image with the bounds set here, so intrinsic size shows each icon at
            // its natural size.
            drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
            return drawable;
        }
    }
}
