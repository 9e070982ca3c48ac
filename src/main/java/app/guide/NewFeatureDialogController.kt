/*
 * Shows a "new feature" dialog as a guide step. The dialog is created lazily from the host
 * fragment's context, but init touches it, so it is built and given its layout, caption and button
 * text during construction. Launch shows the dialog and finish dismisses it. The dialog's confirm,
 * cancel and dismiss events call the controller's open hooks onOkClicked, onSkipClicked and
 * onCloseClicked.
 */
package app.guide

import android.content.Context
import app.dialogs.TopImageDialog
import app.locale.Localizer
import tutorial.AbstractGuide
import yo.app.R

open class NewFeatureDialogController(host: StartupGuideController) : AbstractGuide(host) {

    /**
     * requireContext throws IllegalStateException if the fragment is not attached. Because init
     * reads the dialog, that check happens when this controller is constructed.
     */
    private val dialogLazy = lazy { NewFeatureDialog(this, host.mainFragment.requireContext()) }

    val dialog: NewFeatureDialog
        get() = dialogLazy.value

    /**
     * The feature the dialog offers.
     */
    open var featureId: String = ""

    fun setFeatureKey(key: String) {
        featureId = key
    }

    /**
     * When set, a skip ends the guide.
     */
    var dismissSkipped = false

    val isShown: Boolean
        get() = dialog.isShown()

    init {
        dialog.setLayoutRes(R.layout.new_feature_dialog_layout)
        dialog.caption = Localizer.get("New")
        dialog.buttonText = Localizer.get("Try")
    }

    /**
     * The base finish runs first, then the dialog is closed.
     */
    override fun onFinish() {
        super.onFinish()
        dialog.dismissDialog()
    }

    override fun onLaunch() {
        dialog.show()
    }

    open fun onOkClicked() {
        throw NullPointerException()
    }

    protected open fun onSkipClicked() {
        throw NullPointerException()
    }

    protected open fun onCloseClicked() {
        throw NullPointerException()
    }


    /**
     * Holds a reference back to its controller so that button events can reach the controller's
     * hooks.
     */
    class NewFeatureDialog(private val host: NewFeatureDialogController, context: Context) : TopImageDialog(context) {

        /**
         * The dialog's "don't offer again" choice; the layout has no check box, so it stays ticked.
         */
        var isChecked = true

        /**
         * Reports the base dialog's isSeen state.
         */
        fun isShown(): Boolean = isSeen

        fun setImageResource(resId: Int) {
            setImageRes(resId)
        }

        fun setTitle(value: CharSequence?) {
            title = value
        }

        /**
         * The small header over the title ("New", "New landscape", "Updated").
         */
        fun setHeader(value: CharSequence?) {
            caption = value
        }

        fun setLabel(value: CharSequence?) {
            caption = value
        }

        /**
         * Confirm calls onOkClicked, cancel calls onSkipClicked, and dismiss calls onCloseClicked.
         */
        override fun onConfirm() {
            host.onOkClicked()
        }

        override fun onCancel() {
            host.onSkipClicked()
        }

        override fun onDismiss() {
            host.onCloseClicked()
        }

    }

}
