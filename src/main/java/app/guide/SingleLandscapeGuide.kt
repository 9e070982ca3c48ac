/*
 * Offers one newly added landscape through a new-feature dialog built by the base class. The
 * constructor fills the dialog from the landscape's manifest, so construction throws unless the id
 * names a loaded landscape whose manifest has a name. OK selects the landscape in the host window,
 * skip finishes the guide, and closing a dialog that was shown marks the feature seen and logs it.
 */
package app.guide

import app.diagnostics.Analytics2
import app.landscape.organizer2.BaseHostController
import app.locale.Localizer
import yo.lib.mp.model.landscape.LandscapeInfo
import yo.lib.mp.model.landscape.LandscapeInfoCollection
import yo.lib.mp.model.options.GeneralOptions
import java.util.HashMap

class SingleLandscapeGuide(host: StartupGuideController, private val landscapeId: String, newFeatureResourceId: Int) :
  NewFeatureDialogController(host) {
  /**
   * The landscape id doubles as the feature id, so each landscape is marked seen separately.
   */
  override var featureId: String = landscapeId

  init {
    dialog.setImageResource(newFeatureResourceId)
    val landscapeInfo = LandscapeInfoCollection.getOrNull(landscapeId) as LandscapeInfo
    val name = landscapeInfo.manifest.name ?: throw IllegalStateException("Required value was null.")
    dialog.setTitle(Localizer.translate(name))
    dialog.setHeader(Localizer.translate("New landscape"))
    dialog.buttonText = Localizer.translate("Open")
  }

  override fun onOkClicked() {
    val win = host.win as BaseHostController
    win.selectLandscape(landscapeId, false)
  }

  override fun onSkipClicked() {
    // Skip is ignored once the guide has ended (also the cancel that its own finish sends).
    if (!isActive) return
    finish()
  }

  override fun onCloseClicked() {
    if (dialog.isShown()) {
      GeneralOptions.markFeatureSeen(featureId)
      val params = HashMap<String,String>()
      params.put("featureId", featureId)
      Analytics2.logEvent("new_landscape_offered", params)
    }
  }

}
