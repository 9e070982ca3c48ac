/*
 * Runs the wallpaper settings screen. Its fragment binds switches and the sound level from
 * WallpaperOptions after the model loads, and writes them back on pause. Tapping the landscape
 * item opens a chooser with request code 1. The activity's result handler reads the chosen id and
 * geo-location flag. A content: landscape is imported in the background behind a blocking progress
 * dialog; any other id is assigned to the home location at once. In geo-location mode the
 * landscape goes to the geo-location info and the home location is set to "#global".
 */
package yo.wallpaper;

import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;

import androidx.preference.Preference;
import androidx.preference.PreferenceScreen;
import androidx.preference.SwitchPreferenceCompat;
import androidx.preference.TwoStatePreference;

import app.activity.BaseHostActivity;

import app.device.DeviceDensity;

import app.host.YoHost;

import app.landscape.importer2.LandscapeImportTask;

import app.locale.Localizer;

import app.menu.IntentFactory;

import app.state.Devices;

import rs.lib.mp.event.Event;
import rs.lib.mp.event.EventListener;

import rs.lib.mp.file.PathUtils;

import rs.lib.mp.task.Task;

import settings.BaseSettingsFragment;

import app.common.AppContext;
import app.log.Logger;

import yo.host.ui.options.AboutActivity;
import yo.host.ui.options.SoundPreference;
import yo.lib.mp.model.StoreUtil;
import yo.lib.mp.model.YoModel;
import yo.lib.mp.model.landscape.LandscapeInfo;
import yo.lib.mp.model.landscape.LandscapeInfoCollection;
import yo.lib.mp.model.landscape.LandscapeManifestLoadTask;
import yo.lib.mp.model.location.LocationInfo;
import yo.lib.mp.model.location.LocationInfoCollection;
import yo.lib.mp.model.location.LocationManager;
import yo.lib.mp.model.location.geo.GeoLocationInfo;
import yo.wallpaper2.WallpaperOptions;

public class WallpaperSettingsActivity extends BaseHostActivity<WallpaperSettingsActivity.SettingsFragment> {
  /**
   * Non-null only while shown; showProgressDialog creates it once and dismissProgressDialog nulls
   * it, so repeated calls of either are no-ops.
   */
  private ProgressDialog progressDialog;
  /**
   * Set from the chooser result before selectLandscape runs; setHomeLandscape reads it to decide
   * where the landscape is stored.
   */
  private boolean geoLocationMode;
  private LandscapeImportTask loadTask;

  public WallpaperSettingsActivity() {
    super(YoHost.getInstance().launchListener, android.R.id.content);
  }

  private void dismissProgressDialog() {
    if (progressDialog == null) return;
    progressDialog.cancel();
    progressDialog = null;
  }

  /**
   * Handles the end of the landscape import. It detaches itself so it fires once per task, then
   * posts the UI work to the app context's handler.
   */
  final EventListener<Event> landscapeLoadListener = new EventListener<Event>() {
    private void applyHomeLandscape(final String landscapeId) {
      WallpaperSettingsActivity.this.dismissProgressDialog();
      setHomeLandscape(landscapeId);
    }

    @Override
    public void onEvent(Event e) {
      if (loadTask == null) return;
      loadTask.onFinishSignal.remove(this);

      final String landscapeId = loadTask.getResult();
      // A null result means the import produced no landscape id: only the dialog is closed and the
      // home landscape is left unchanged.
      if (landscapeId == null) {
        AppContext.getInstance().getHandler().post(() -> WallpaperSettingsActivity.this.dismissProgressDialog());
        return;
      }
      AppContext.getInstance().getHandler().post(() -> applyHomeLandscape(landscapeId));
    }
  };

  private void selectLandscape(String landscapeId) {
    String resolvedId = YoModel.INSTANCE.getLandscapeManager().resolveLandscapeIdOrNull(landscapeId);

    // Only ids that resolve to a content: URL are imported. Any other id, including one that
    // resolves to null, is stored as passed in, and the preferences are rebound right away.
    if (resolvedId != null && PathUtils.isUrl(resolvedId) && resolvedId.startsWith("content:")) {
      loadTask = new LandscapeImportTask(resolvedId);
      loadTask.onFinishSignal.add(landscapeLoadListener);
      showProgressDialog();
      // The listener is attached before start so a task that finishes quickly still reaches it.
      loadTask.start();
    } else {
      setHomeLandscape(landscapeId);
      getFragment().bindPreferences();
    }
  }

  private void setHomeLandscape(String landscapeId) {
    LocationManager locationManager = YoHost.getInstance().getModel().getLocationManager();
    // The home id is resolved to a city id, whose LocationInfo receives the landscape.
    LocationInfo locationInfo = LocationInfoCollection.get(locationManager.resolveCityIdOrNull(locationManager.resolveHomeId()));
    if (this.geoLocationMode) {
      GeoLocationInfo geoLocationInfo = locationManager.getGeoLocationInfo();
      locationInfo.setLandscapeId("#global");
      geoLocationInfo.setLandscape(landscapeId);
    } else {
      locationInfo.setLandscapeId(landscapeId);
    }
    // The edited location record is committed first; then the manager is invalidated and applied.
    locationInfo.apply();
    locationManager.invalidate();
    locationManager.apply();
  }


  private void showProgressDialog() {
    if (progressDialog == null) {
      progressDialog = new ProgressDialog(this);
      progressDialog.setMessage(Localizer.translate("Please wait..."));
      // The dialog can't be cancelled by the user, so it is closed only from
      // landscapeLoadListener.
      progressDialog.setCancelable(false);
      progressDialog.setIndeterminate(true);
      progressDialog.show();
    }
  }

  @Override
  protected void initContent(Bundle savedInstanceState) {
    // Hardware volume keys adjust the music stream while this screen is shown.
    setVolumeControlStream(AudioManager.STREAM_MUSIC);
    setTitle(Localizer.translate("Wallpaper"));
  }

  /**
   * Ignores a null intent or any result other than RESULT_OK. Otherwise it reads the selected id
   * and the geo flag, which defaults to false when the extra is absent.
   */
  public void onPritaVanResult(int code, Intent data) {
    if (data == null) {
      Logger.warning("onPritaVanFinish(), intent is null, skipped");
      return;
    }
    if (code != RESULT_OK) {
      return;
    }
    this.geoLocationMode = data.getBooleanExtra("extra_select_to_geo_location", false);
    String landscapeId = data.getStringExtra("selectedLandscapeId");
    selectLandscape(landscapeId);
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    // Results that arrive before the async host is ready are dropped.
    if (!isAsyncReady()) return;

    switch (requestCode) {
      // Request code 1 is the one openLandscapeChooser uses.
      case 1:
        onPritaVanResult(resultCode, data);
        break;
    }
  }

  @Override
  protected SettingsFragment createFragment(Bundle savedInstanceState) {
    return new SettingsFragment();
  }

  public static class SettingsFragment extends BaseSettingsFragment {
    /**
     * At most one manifest load is pending; bindPreferences checks this field to avoid starting a
     * second.
     */
    private Task manifestTask;
    private boolean configured;
    /**
     * Read from the "inApp" launch extra; setupPreferenceItems uses it to decide which items are
     * removed.
     */
    private boolean fromApp = false;
    private LandscapeSelection landscapeSelection;
    /**
     * Detaches itself and clears manifestTask before checking the outcome. It rebinds only on
     * success, so a failed load leaves the landscape summary empty until the next bindPreferences.
     */
    private EventListener manifestListener = new EventListener<Event>() {
      @Override
      public void onEvent(Event e) {
        Task task = manifestTask;
        manifestTask.onFinishSignal.remove(manifestListener);
        manifestTask = null;
        if (!task.isSuccess()) return;
        bindPreferences();
      }
    };

    /**
     * Copies each switch into WallpaperOptions and then persists them with
     * YoModel.options.apply(). Two values are converted: full_screen is inverted into shift, and
     * the 0–100 volume is scaled to 0..1 (75 becomes 0.75). full_screen is null-checked because
     * setupPreferenceItems may remove it.
     */
    private void applyPreferencesToSettings() {
      WallpaperOptions.setDynamicMode(((SwitchPreferenceCompat)findPreference("enable_animations")).isChecked());

      TwoStatePreference parallaxPreference = (SwitchPreferenceCompat)findPreference("parallax_effect");
      WallpaperOptions.parallax.setEnabled(parallaxPreference.isChecked());

      WallpaperOptions.setDarkGlass(((SwitchPreferenceCompat)findPreference("darkGlass")).isChecked());

      WallpaperOptions.setDarkStatusBarBackground(((SwitchPreferenceCompat)findPreference("darkStatusBarBackground")).isChecked());

      WallpaperOptions.setCentered(((SwitchPreferenceCompat)findPreference("centered")).isChecked());

      WallpaperOptions.setLocked(((SwitchPreferenceCompat)findPreference("fix_position")).isChecked());

      TwoStatePreference fullScreenPreference = (SwitchPreferenceCompat)findPreference("full_screen");
      if (fullScreenPreference != null) {
        WallpaperOptions.shift.setEnabled(!fullScreenPreference.isChecked());
      }

      TwoStatePreference showWeatherPreference = (SwitchPreferenceCompat)findPreference("show_weather");
      WallpaperOptions.inspector.setVisible(showWeatherPreference.isChecked());

      SoundPreference soundPreference = (SoundPreference)findPreference("sound");
      WallpaperOptions.sound.setVolume(soundPreference.getVolume()/100f);
      // Any sound preview still playing is stopped when settings are saved on pause.
      soundPreference.stopPreview();

      YoModel.options.apply();
    }

    /**
     * Does the reverse of applyPreferencesToSettings. enable_animations is bound first. Everything
     * else waits until the home location resolves in LocationInfoCollection; if it doesn't, the
     * method returns with configured still false.
     */
    private void bindPreferences() {
      ((SwitchPreferenceCompat)findPreference("enable_animations")).setChecked(WallpaperOptions.isDynamicMode());
      Preference preference = findPreference("landscape");
      if (LocationInfoCollection.getOrNull(YoHost.getInstance().getModel().getLocationManager().resolveId("#home")) == null) return;
      // Set once the home location resolves, so onPause writes preferences back only after they
      // have been bound from the stored options.
      configured = true;

      String homeLandscapeId = YoModel.INSTANCE.getLandscapeManager().resolveLandscapeIdForLocationId("#home");
      LandscapeInfo info = LandscapeInfoCollection.getOrNull(homeLandscapeId);
      this.landscapeSelection = new LandscapeSelection(homeLandscapeId, false);
      String summary = "";
      // The summary is the translated manifest name. If the landscape id is an http(s) id with no
      // manifest loaded yet, the manifest is fetched and its listener reruns this method on
      // success. If a fetch is already pending, the rest of the binding is skipped.
      if (info != null && info.getHasManifest()) {
        String title = info.getManifest().getName();
        if (title != null) {
          summary = Localizer.translate(title);
        }
      } else if (homeLandscapeId != null && (homeLandscapeId.startsWith("http") || homeLandscapeId.startsWith("https"))) {
        // web asset
        // load manifest first
        if (manifestTask != null) return;
        Task task = new LandscapeManifestLoadTask(homeLandscapeId);
        task.onFinishSignal.add(manifestListener);
        manifestTask = task;
        task.start();
      }
      preference.setSummary(summary);

      TwoStatePreference parallaxPreference = (SwitchPreferenceCompat)findPreference("parallax_effect");
      parallaxPreference.setChecked(WallpaperOptions.parallax.isEnabled());
      // The checked state is still bound, but the switch is disabled on devices flagged
      // samsungNewAndroid.
      parallaxPreference.setEnabled(!Devices.samsungNewAndroid);

      ((SwitchPreferenceCompat)findPreference("darkGlass")).setChecked(WallpaperOptions.isDarkGlass());

      ((SwitchPreferenceCompat)findPreference("darkStatusBarBackground")).setChecked(WallpaperOptions.isDarkStatusBarBackground());

      ((SwitchPreferenceCompat)findPreference("centered")).setChecked(WallpaperOptions.isCentered());

      ((SwitchPreferenceCompat)findPreference("fix_position")).setChecked(WallpaperOptions.isLocked());

      TwoStatePreference fullScreenPreference = (SwitchPreferenceCompat)findPreference("full_screen");
      if (fullScreenPreference != null){
        // full_screen is checked when shift is disabled, the inverse of the stored flag.
        fullScreenPreference.setChecked(!WallpaperOptions.shift.isEnabled());
      }

      SoundPreference soundPreference = (SoundPreference)findPreference("sound");
      // The volume is scaled back to 0–100 and truncated by the int cast, so 0.756 becomes 75.
      soundPreference.setSavedVolume((int)(WallpaperOptions.sound.getVolume() * 100));

      ((SwitchPreferenceCompat)findPreference("show_weather")).setChecked(WallpaperOptions.inspector.isVisible());
    }

    /**
     * Sets translated titles and summaries and removes items by context. set_as_wallpaper stays
     * only when fromApp. vote is removed when fromApp or when store linking is avoided. about is
     * removed when fromApp. full_screen is removed when getDpi() returns -1.
     */
    private void setupPreferenceItems() {
      PreferenceScreen root = ((PreferenceScreen)findPreference("root"));
      Preference setAsWallpaperPref = findPreference("set_as_wallpaper");
      setAsWallpaperPref.setTitle(Localizer.translate("Set As Wallpaper"));
      if (!fromApp) {
        root.removePreference(setAsWallpaperPref);
      }

      Preference votePref = findPreference("vote");
      votePref.setTitle(Localizer.translate("Vote!"));
      votePref.setSummary(Localizer.translate("Vote for YoWindow, thank you") + " :)");
      votePref.setOnPreferenceClickListener(this);

      if (fromApp || YoModel.getToAvoidStoreLinking()) {
        root.removePreference(votePref);
      }

      Preference about = findPreference("about");
      about.setTitle(Localizer.translate("About"));
      about.setOnPreferenceClickListener(this);

      if (fromApp) {
        root.removePreference(about);
      }

      Preference landscapePref = findPreference("landscape");
      landscapePref.setTitle(Localizer.translate("Landscape"));
      landscapePref.setOnPreferenceClickListener(this);

      Preference animations = findPreference("enable_animations");
      animations.setTitle(Localizer.translate("Enable animations"));
      animations.setSummary(Localizer.translate("No animation - almost no battery power consumed."));
      animations.setOnPreferenceClickListener(this);

      Preference parallaxPref = findPreference("parallax_effect");
      parallaxPref.setTitle(Localizer.translate("Parallax effect"));
      parallaxPref.setSummary(Localizer.translate("An illusion of 3D space when you tilt the device"));

      Preference darkPref = findPreference("darkGlass");
      darkPref.setTitle(Localizer.translate("Dark glass"));
      darkPref.setSummary(Localizer.translate("App icons are easy to see"));

      findPreference("darkStatusBarBackground").setTitle(Localizer.translate("Dark background under Status Bar"));

      findPreference("centered").setTitle(Localizer.translate("Centered"));

      findPreference("fix_position").setTitle(Localizer.translate("Fix position"));

      Preference fullScreenPref = findPreference("full_screen");
      fullScreenPref.setTitle(Localizer.translate("Full Screen"));
      if (DeviceDensity.getInstance().getDpi() == -1) {
        root.removePreference(fullScreenPref);
      }

      Preference soundPreference = findPreference("sound_category");
      if (soundPreference != null){
        soundPreference.setTitle(Localizer.translate("Sound"));
      }

      findPreference("show_weather").setTitle(Localizer.translate("Show weather"));
    }

    /**
     * The intent is limited to this app's package and started through the activity, so the result
     * reaches the activity's onActivityResult with code 1.
     */
    private void openLandscapeChooser() {
      Intent intent = IntentFactory.createPickLandscapeIntent(YoHost.getInstance().getModel().getLocationManager().resolveId("#home"));
      intent.setPackage(getActivity().getPackageName());
      intent.putExtra("openEnabled", true);
      getActivity().startActivityForResult(intent, 1);
    }

    @Override
    protected void onLoadSettings(Bundle savedInstanceState) {
      // Load the preferences from an XML resource
      addPreferencesFromResource(yo.app.R.xml.wallpaper_settings);

      Intent intent = getActivity().getIntent();
      this.fromApp = intent.getBooleanExtra("inApp", false);

      // Items are set up only after the model is loaded, because titles and removals depend on
      // model state.
      YoHost.getInstance().loadModel(() -> onSettingsReady());

    }

    @Override
    public void onDestroyView() {
      // A manifest load still running is cancelled along with the view.
      Task task = this.manifestTask;
      if (task != null) {
        task.cancel();
      }
      super.onDestroyView();
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
      String key = preference.getKey();

      // handled is never set, so every key except set_as_wallpaper returns false.
      boolean handled = false;
      if ("vote".equalsIgnoreCase(key)) {
        String link = StoreUtil.getProductRatePageUrl();
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(link));
        try {
          startActivity(intent);
        } catch (ActivityNotFoundException e1) {
          intent = new Intent(Intent.ACTION_VIEW);
          intent.setData(Uri.parse("https://play.google.com/store/apps/details?id=yo.app&referrer=utm_source%3Dyowindow_free"));
          try {
            startActivity(intent);
          } catch (ActivityNotFoundException e2) {
            Logger.error(String.valueOf(e1));
          }
        }
      } else if ("about".equalsIgnoreCase(key)) {
        Intent intent = new Intent(getActivity(), AboutActivity.class);
        intent.setFlags(intent.getFlags() | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
      } else if ("landscape".equalsIgnoreCase(key)) {
        openLandscapeChooser();
      }

      // This check is independent of the branches above. Result code 7 hands control back to the
      // caller and closes the screen.
      if ("set_as_wallpaper".equalsIgnoreCase(key)) {
        getActivity().setResult(7);
        getActivity().finish();
        return true;
      }

      return handled;
    }

    @Override
    public void onPause() {
      // Without this guard, an early pause would overwrite WallpaperOptions with the XML defaults
      // before they were bound.
      if (configured) {
        applyPreferencesToSettings();
      }
      super.onPause();
    }

    @Override
    public void onResume() {
      super.onResume();
      // The item is absent when fromApp is false, hence the null check.
      Preference preference = findPreference("set_as_wallpaper");
      if (preference != null) {
        preference.setOnPreferenceClickListener(this);
      }
    }

    @Override
    public void onStart() {
      Logger.info("WallpaperSettingsActivity.onStart()");
      super.onStart();
      // The model load is awaited on every start before rebinding, so returning from the landscape
      // chooser refreshes the summary and switches.
      YoHost.getInstance().loadModel(() -> onStartRefresh());
    }

    private void onSettingsReady() {
      setupPreferenceItems();
    }

    private void onStartRefresh() {
      refreshLandscapePrefs();
    }

    private void refreshLandscapePrefs() {
      bindPreferences();
    }

    private static class LandscapeSelection {
      public String landscapeId;
      public boolean geoLocation;

      public LandscapeSelection(String landscapeIdValue, boolean geoLocationValue) {
        landscapeId = landscapeIdValue;
        geoLocation = geoLocationValue;
      }
    }
  }
}
