/*
 * Acts on an intent opened from a notification. It first logs the notification id to analytics. It
 * then either asks for an app update, offers to open a landscape, or chooses by the id to start
 * one of several guides or open a URL. All of these go through the StartupGuideController obtained
 * by casting the host window's landscape task. detach drops the host reference.
 */
package app.debug;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

import app.guide.PhotoLandscapeGuide;
import app.guide.StartupGuideController;

import tutorial.DeferredGuide;
import tutorial.SkipToMapGuide;

import java.util.HashMap;

import app.display.DisplayUtils2;
import app.state.Devices;

import app.diagnostics.Analytics2;

import app.locale.Localizer;

import text.StringUtils;

import app.log.Logger;

import yo.lib.mp.model.YoModel;

public class NotificationIntentHandler {
    private static String easterPelsaLixAction = "easterPelsaLix";
    private static String photoLandscapeAction = "photoLandscape";
    private static String saleAction = "sale";
    private static String urlAction = "url";
    private MainFragment host;

    public NotificationIntentHandler(MainFragment mainFragment) {
        this.host = mainFragment;
    }

    public void handleIntent(Intent intent) {
        String stringExtra = intent.getStringExtra(NotificationKeys.TITLE_KEY);
        String stringExtra2 = intent.getStringExtra(NotificationKeys.MESSAGE_KEY);
        String stringExtra3 = intent.getStringExtra(NotificationKeys.ID_KEY);
        HashMap hashMap = new HashMap();
        hashMap.put("id", stringExtra3);
        Analytics2.logEvent("notifications", hashMap);
        // -1 means there is no version requirement. A missing or non-numeric "versionCode" extra
        // makes parseInt throw NumberFormatException, which is logged and leaves the value at -1.
        int versionCode = -1;
        try {
            versionCode = Integer.parseInt(intent.getStringExtra("versionCode"));
        } catch (NumberFormatException e) {
            Logger.error(e);
        }
        // Example: with installed version 100 and extra "105" this is true, so only the update
        // alert is shown and nothing else in the intent is handled.
        boolean updateRequired = versionCode != -1 && Devices.INSTANCE.getVersionCode() < versionCode;
        StartupGuideController startupGuideController = (StartupGuideController) this.host.getWin().getLandscapeTask();
        if (updateRequired) {
            startupGuideController.showUpdateRequiredAlert(stringExtra);
            return;
        }
        String stringExtra4 = intent.getStringExtra("landscape");
        // A "landscape" extra takes precedence over the id; the id branches run only when it is
        // absent.
        if (stringExtra4 != null) {
            startupGuideController.showOpenAlert(stringExtra, stringExtra2, stringExtra4);
        } else if (stringExtra3 != null) {
            if (StringUtils.isEqual(stringExtra3, photoLandscapeAction)) {
                PhotoLandscapeGuide photoLandscapeGuide = new PhotoLandscapeGuide(startupGuideController);
                photoLandscapeGuide.launchOnStart = true;
                photoLandscapeGuide.start();
            } else if (StringUtils.isEqual(stringExtra3, saleAction)) {
                // The sale guide starts only when the user has not tried the introductory
                // subscription and the license manager cannot unlock for people; in any other case
                // this notification does nothing.
                if (!YoModel.billingModel.getHasUserTriedIntroductorySubscription() && !YoModel.INSTANCE.getLicenseManager().getCanUnlockForPeople()) {
                    SkipToMapGuide skipToMapGuide = new SkipToMapGuide(startupGuideController);
                    skipToMapGuide.launchOnStart = true;
                    skipToMapGuide.start();
                }
            } else if (StringUtils.isEqual(stringExtra3, easterPelsaLixAction)) {
                DeferredGuide deferredGuide = new DeferredGuide(startupGuideController);
                deferredGuide.launchOnStart = true;
                deferredGuide.start();
            } else if (StringUtils.isEqual(stringExtra3, urlAction)) {
                String stringExtra5 = intent.getStringExtra("url");
                // A url notification without a "url" extra is ignored.
                if (stringExtra5 == null) {
                    return;
                }
                Activity activity = this.host.getActivity();
                Intent intent2 = new Intent("android.intent.action.VIEW", Uri.parse(stringExtra5));
                try {
                    activity.startActivity(intent2);
                } catch (ActivityNotFoundException e) {
                    Toast.makeText(activity, Localizer.translate("Error"), Toast.LENGTH_SHORT).show();
                } catch (Exception e) {
                    Logger.error(e);
                }
            }
        }
    }

    public void detach() {
        // handleIntent reads the host, so it must not be called after detach.
        this.host = null;
    }
}
