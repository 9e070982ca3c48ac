package app.ui

/**
 * The typefaces of the GL UI, by Android family name: the primary face for labels and buttons,
 * the secondary (light) face for the large temperature and time.
 */
object UiFonts {
    fun primaryFont(): String = "sans-serif"

    fun secondaryFont(): String = "sans-serif-light"
}
