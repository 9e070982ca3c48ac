/*
 * Holds two mutable text fields, a title and a subtitle.
 */
package app.debug

class MainScreenTexts {
    var title: String = ""
    var subtitle: String = ""
}
