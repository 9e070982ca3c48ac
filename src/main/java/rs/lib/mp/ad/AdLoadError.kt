/*
 * An RsError for a failed ad load, with id "error", the translated "Error" message and an integer
 * code that defaults to -1.
 */
package rs.lib.mp.ad

import app.locale.Localizer
import rs.lib.mp.RsError

class AdLoadError: RsError {
    var errorCode: Int
        private set

    constructor(
            errorCode: Int = -1
    ): super("error", Localizer.translate("Error")) {
        this.errorCode = errorCode
    }
}
