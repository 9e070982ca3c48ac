/*
 * Chooses the app locale from the device default on a background dispatcher. English strings are
 * always loaded, and a second locale resource is loaded only for another supported language. On
 * finish, the chosen id becomes both the translation locale and the formatting locale.
 */
package app.startup

import app.common.App
import app.common.DebugFlags
import app.common.Log2
import app.host.YoHost
import app.locale.Localizer
import app.common.AppContext
import rs.lib.mp.task.CoroutineTask
import rs.lib.mp.task.TaskEvent
import yo.app.R
import yo.lib.mp.model.YoModel
import java.util.Locale

class LocaleLoadTask : CoroutineTask(App.backgroundDispatcher) {
    private var language: String? = null
    private lateinit var localeId: String

    override fun doRun() {
        val locale = Locale.getDefault()
        localeId = Localizer.makeLocale(locale.language, locale.country)
        language = Localizer.getLanguage(localeId)
        // Any device language not in SUPPORTED_LANGUAGES resets both language and localeId to
        // "en", so doFinish then sets an English locale.
        if (ArrayList(listOf(*YoModel.SUPPORTED_LANGUAGES)).indexOf(language) == -1) {
            language = "en"
            localeId = "en"
        }

        val context = AppContext.instance.context
        val en = context.resources.openRawResource(R.raw.locale_en)
        YoHost.instance.localeController.load(en, "en")
        if (!DebugFlags.silent) {
            Log2.info("locale lang=$language")
        }

        val language = this.language
        // English is already loaded above, so only another language reads the second raw resource.
        if (language == null || language == "en") return

        val localeInputStream = context.resources.openRawResource(R.raw.locale)
        YoHost.instance.localeController.load(localeInputStream, localeId)
    }

    override fun doFinish(e: TaskEvent) {
        super.doFinish(e)
        Localizer.setLocale(localeId)
        Localizer.formatLocale = localeId
    }
}
