/*
 * Shows the About page by reading an HTML asset, loading it into a WebView with JavaScript
 * enabled, and covering the load with a progress dialog that closes at full progress. The page
 * calls back into the activity through the bridge registered as javaApi. The bridge returns text
 * from an AboutInfo instance and can toggle debug mode. If the layout fails to inflate, the
 * activity finishes before any of this starts. onPreDestroy destroys the WebView.
 */
package yo.host.ui.options

import android.annotation.SuppressLint
import android.app.ProgressDialog
import android.content.Context
import android.os.Build
import android.os.Bundle
import android.view.View
import android.webkit.JavascriptInterface
import android.webkit.WebChromeClient
import android.webkit.WebView
import androidx.fragment.app.Fragment
import app.activity.BaseHostActivity
import app.common.App
import app.common.Log2
import app.diagnostics.CrashReporter
import app.host.YoHost
import java.io.IOException
import java.io.InputStream
import app.locale.Localizer
import settings.AboutInfo
import uikit.LayoutUtils
import yo.app.R
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.options.DebugOptions

/**
 * Activity that shows html About WebView loaded from assets.
 */
@SuppressLint("SetJavaScriptEnabled")
class AboutActivity : BaseHostActivity<Fragment>(YoHost.instance.launchListener) {
  /**
   * Created in initContent before the page load starts, so it exists by the time
   * ProgressChromeClient receives progress events.
   */
  private lateinit var progressDialog: ProgressDialog
  private var destroyed3: Boolean = false
  private val aboutInfo: AboutInfo

  init {
    this.aboutInfo = AboutInfo()
  }

  override fun initContent(savedInstanceState: Bundle?) {
    try {
      setContentView(R.layout.about_activity)
    } catch (e: UnsatisfiedLinkError) {
      finish()
      return
    } catch (e: Exception) {
      Log2.logSevere(e)
      finish()
      return
    }

    LayoutUtils.setupRootLayout(this, findViewById<View>(R.id.about_layout)!!)
    val actionBar = supportActionBar ?: throw IllegalStateException("Required value was null.")
    actionBar.setDisplayHomeAsUpEnabled(true)
    title = Localizer.translate("About")
    val webView = findViewById<WebView>(R.id.web_content)!!

    // A device flag on YoModel selects a shorter page. Either way, the base URL below sits in the
    // about folder, so relative references in the page resolve there.
    val htmlResource = "about/" + if (YoModel.isSberDevice) "about_ru_short.html" else "about.html"
    var inputStream: InputStream? = null
    try {
      inputStream = assets.open(htmlResource)
    } catch (e: IOException) {
      CrashReporter.report(e)
    }

    val contentSource = inputStream!!.bufferedReader().readText()
    webView.setWebChromeClient(ProgressChromeClient())
    val interface1 = JavascriptBridge(applicationContext)
    webView.getSettings().javaScriptEnabled = true
    webView.addJavascriptInterface(interface1, "javaApi")
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
      // On Android 10 and later, force dark is allowed only when the isNightMode resource is true.
      val nightModeFlags = resources.getBoolean(R.bool.isNightMode)
      if (nightModeFlags) webView.setForceDarkAllowed(true)
    }
    progressDialog = ProgressDialog(this)
    progressDialog.setMessage(Localizer.translate("Please wait..."))
    progressDialog.setProgress(0)
    progressDialog.show()
    webView.loadDataWithBaseURL("file:///android_asset/about/about.html", contentSource, "text/html", "utf-8", null)
  }

  override fun onPreDestroy() {
    destroyed3 = true
    val webView = findViewById<WebView>(R.id.web_content)
    webView?.destroy()
  }

  companion object

  private inner class ProgressChromeClient : WebChromeClient() {

    /**
     * Copies WebView progress (0 to 100) into the dialog and dismisses it only when exactly 100 is
     * reported.
     */
    override fun onProgressChanged(view: WebView, newProgress: Int) {
      progressDialog.setProgress(newProgress)
      if (newProgress == 100) {
        progressDialog.dismiss()
      }
      super.onProgressChanged(view, newProgress)
    }
  }

  inner class JavascriptBridge(context: Context) {

    @JavascriptInterface
    fun getBuildVersion(): String {
      return aboutInfo.buildVersion()
    }

    @JavascriptInterface
    fun getFacebookString(): String {
      return aboutInfo.facebookString()
    }

    @JavascriptInterface
    fun getForPdaString(): String {
      return aboutInfo.forPdaString()
    }

    @JavascriptInterface
    fun getMadeInRussia(): String {
      return aboutInfo.madeInRussia()
    }

    @JavascriptInterface
    fun enableDebug() {
      // Bridge methods run off the main thread, so the flag change is posted to the app's thread
      // controller. Each call flips the flag, so calling twice restores the previous value.
      App.threadController().post {
        DebugOptions.isDebugMode = !DebugOptions.isDebugMode
      }
      finish()
    }
  }

}
