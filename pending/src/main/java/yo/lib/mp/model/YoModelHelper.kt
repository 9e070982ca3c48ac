package yo.lib.mp.model

import android.Manifest
import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build

import androidx.core.content.ContextCompat

import okhttp3.OkHttpClient

import app.xml.XmlResourceLocator

import app.http.OkHttpUtil
import app.http.HttpClientHolder

import app.common.AppContext

import app.diagnostics.CrashReporter

import yo.app.R

import app.xml.XmlLocator

object YoModelHelper {

    val remoteConfigDefaultsXmlLocator: XmlLocator = XmlResourceLocator(AppContext.context.resources, R.xml.remote_config_defaults)

    private fun buildOkHttpClient(): OkHttpClient {
        // On API 21 and lower a missing internet permission is only reported as a crash event; the
        // client is still built.
        if (Build.VERSION.SDK_INT <= 21 && ContextCompat.checkSelfPermission(AppContext.context, Manifest.permission.INTERNET) != PackageManager.PERMISSION_GRANTED) {
            CrashReporter.recordException(IllegalStateException("Internet permission missing"))
        }
        return OkHttpUtil.createClient(false).build()
    }

    @JvmStatic
    fun openStoreRatePage(activity: Activity) {
        // Tries the store page first; the fallback opens a fixed Play web page whatever the store
        // is.
        val uri = StoreUtil.productRatePageUrl
        val goToMarket = Intent(Intent.ACTION_VIEW)
        goToMarket.data = Uri.parse(uri)
        try {
            activity.startActivity(goToMarket)
        } catch (e: ActivityNotFoundException) {
            // No app handles the store link, open the page in a browser
            val browser = Intent(Intent.ACTION_VIEW)
            browser.data = Uri.parse("https://play.google.com/store/apps/details?id=com.example.weather&referrer=utm_source%3Dexample_free")
            activity.startActivity(browser)
        }
    }

    /**
     * Replaces the shared HTTP client; call once during load, before any server requests.
     */
    fun initNetworking() {
        HttpClientHolder.client = buildOkHttpClient()
    }
}
