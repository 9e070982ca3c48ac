/*
 * Names a font and size; instances compare by reference, not value.
 */
package font

class TextStyle(val fontName: String, val size: Int) {
    companion object
}
