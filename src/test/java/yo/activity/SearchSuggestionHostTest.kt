package yo.activity

import android.app.Activity
import android.app.SearchManager
import android.app.SearchableInfo
import android.content.ComponentName
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import app.debug.MainFragment
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.annotation.LooperMode
import yo.app.R
import yo.host.HostStart
import yo.lib.mp.model.options.GeneralSettings
import yo.tv.TvActivity
import yo.tv.TvRootFragment

/**
 * The system's search as it runs for [activity]'s searchable config (read as the system reads it): it asks the
 * config's suggestion provider for [text], and for the row named [city] makes the intent of a picked row (the config's
 * action, the row's data, the searchable activity).
 */
internal fun pickSuggestion(activity: Class<out Activity>, text: String, city: String): Intent {
    val context = RuntimeEnvironment.getApplication()
    val info = context.packageManager.getActivityInfo(ComponentName(context, activity), PackageManager.GET_META_DATA)
    val searchable = checkNotNull(SearchableInfo.getActivityMetaData(context, info, 0))
    val cursor = checkNotNull(context.getSystemService(SearchManager::class.java).getSuggestions(searchable, text))
    val rows = generateSequence { if (cursor.moveToNext()) cursor.getString(cursor.getColumnIndexOrThrow(SearchManager.SUGGEST_COLUMN_TEXT_1)) to
        cursor.getString(cursor.getColumnIndexOrThrow(SearchManager.SUGGEST_COLUMN_INTENT_DATA)) else null }.toList()
    val data = rows.first { it.first == city }.second
    return Intent(searchable.suggestIntentAction).setData(Uri.parse(data)).setComponent(searchable.searchActivity)
}

/**
 * The phone's search: the main activity's searchable config leads the search to the location suggestion provider, and
 * the row picked there opens its city on the main screen.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w891dp-h411dp-land-xxhdpi")
@LooperMode(LooperMode.Mode.PAUSED)
class SearchSuggestionHostTest : ServerStart() {
    @Test
    fun aPickedSuggestionOpensItsCityOnTheMainScreen() {
        GeneralSettings.userRootDomain = server.rootDomain
        HostStart.loadHost()
        val intent = pickSuggestion(MainActivity::class.java, "Ber", "Berlin")
        assertEquals(Intent.ACTION_VIEW, intent.action)
        val fragment = launchMain(server.rootDomain, intent).mainFragment()
        runUntil { fragment.win.landscapeView.screen.hud.isWorldEnabled }
        fragment.assertHudShows("Berlin")
    }
}

/**
 * Android TV's search: the TV activity's searchable config leads it to the TV suggestion provider, and the row picked
 * there (Berlin, whose info the app does not have yet) opens its city in the TV's main window.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "television")
@LooperMode(LooperMode.Mode.PAUSED)
class TvSearchSuggestionHostTest : ServerStart() {
    @Test
    fun aPickedSuggestionOpensItsCityInTheTvMainWindow() {
        GeneralSettings.userRootDomain = server.rootDomain
        HostStart.loadHost()
        val intent = pickSuggestion(TvActivity::class.java, "Ber", "Berlin")
        val activity = Robolectric.buildActivity(TvActivity::class.java, intent).setup().get()
        val main = { (activity.supportFragmentManager.findFragmentById(R.id.tv_root_fragment) as TvRootFragment)
            .childFragmentManager.findFragmentById(R.id.tv_main) as MainFragment }
        HostStart.waitFor(40000) { runCatching { main().win.model.location.mainInfo?.formatTitle() == "Berlin" }.getOrDefault(false) }
    }
}
