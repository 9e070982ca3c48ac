package weather.settings

import rs.lib.mp.RsError

// The form in which the station list reads an error's message.

internal fun RsError.getErrorMessage(): String? = errorMessage
