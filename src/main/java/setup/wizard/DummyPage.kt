/*
 * A wizard step that waits for a landscape result from the native UI, logs it, then finishes.
 */
package setup.wizard

import app.common.Log2

class DummyPage : BaseStep() {
    override fun onStop() {
    }

    override fun onStart() {
        host.window.nativeUi.setLandscapeListener { value: String? ->
            Log2.log("dummy result: " + value)
            finish()
        }
    }

}
