package yo.host.ui.options

import app.activity.BaseHostActivity
import yo.lib.view.YoSwitch

// The forms in which the settings screens reach their host state and switch rows.

internal fun BaseHostActivity<*>.isAsyncReady(): Boolean = isAsyncReady

internal var YoSwitch.text: CharSequence?
    get() = getText()
    set(value) = setText(value)

internal var YoSwitch.isChecked: Boolean
    get() = isChecked()
    set(value) = setChecked(value)
