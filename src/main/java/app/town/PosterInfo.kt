/*
 * Pairs a poster's shown title with the symbol name for its sprite.
 */
package app.town

class PosterInfo (
    val title: String,
    val symbolName: String
) {

}
