package app.screenshot

import yo.app.R

/**
 * The locale dictionaries the app ships as raw resources, by locale id: English only (the
 * device's own dictionary, R.raw.locale, has no fixed id).
 */
object LocaleResources {
    val resourceIds: Map<String, Int> = mapOf("en" to R.raw.locale_en)
}
