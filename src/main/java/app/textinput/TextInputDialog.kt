/*
 * Builds an AlertDialog with one text field and hands trimmed, non-empty text to confirmCallback.
 * The three callbacks are read only when events fire, so they can be set before or after
 * buildDialog. Once the dialog is shown, the positive button's click listener is replaced so that
 * blank input keeps the dialog open. RequiredTextWatcher disables that button while the field is
 * empty. Dismissal and cancellation are reported through dismissCallback and cancelCallback.
 */
package app.textinput

import android.app.Activity
import android.app.AlertDialog
import android.content.DialogInterface
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.EditText
import app.locale.Localizer
import yo.app.R

class TextInputDialog(private val activity: Activity) {
    /**
     * Runs on every dismissal, including the one that follows a confirm.
     */
    var dismissCallback: (() -> Unit)? = null
    var cancelCallback: (() -> Unit)? = null
    var confirmCallback: ((String) -> Unit)? = null

    /**
     * Only bit 0x10 of options is checked. A null fieldText leaves the field empty. Non-empty text
     * puts the cursor at its end, e.g. "abc" puts it at 3.
     */
    fun buildDialog(
        title: String,
        hint: String,
        fieldText: String?,
        options: Int
    ): AlertDialog {
        val builder = AlertDialog.Builder(activity)
        builder.setTitle(title)
        val inflater = LayoutInflater.from(activity)
        // With a null parent the inflated root gets no layout params; setView attaches it.
        val parent: ViewGroup? = null
        val dialogView = inflater.inflate(R.layout.input_text_dialog, parent)
        val textField = dialogView.findViewById<EditText>(R.id.text_input)!!
        textField.setHint(hint)
        textField.setText(fieldText)
        if (fieldText != null && fieldText.length != 0) {
            textField.setSelection(fieldText.length)
        }
        builder.setView(dialogView)
        val dialog = builder.create()
        dialog.setOnDismissListener({ dialogInterface: DialogInterface -> run {
            dismissCallback?.invoke()
        } })
        // Flag 0x10: a single "Next" button instead of "Ok" and "Cancel"
        if ((options and 0x10) != 0) {
            // These click handlers do nothing. The real positive handling is installed in the show
            // listener, because a button set through setButton dismisses the dialog after any
            // click.
            dialog.setButton(
                DialogInterface.BUTTON_POSITIVE,
                Localizer.translate("Next"),
                { dialogInterface: DialogInterface?, i: Int -> run {} }
            )
        } else {
            dialog.setButton(
                DialogInterface.BUTTON_POSITIVE,
                Localizer.translate("Ok"),
                { dialogInterface: DialogInterface?, i: Int -> run {} }
            )
            dialog.setButton(DialogInterface.BUTTON_NEGATIVE, Localizer.translate("Cancel")) { dialog: DialogInterface?, which: Int -> run { cancelCallback?.invoke() } }
        }
        // Back presses and outside touches that cancel the dialog also report through
        // cancelCallback.
        dialog.setOnCancelListener({ dialogInterface: DialogInterface? -> run { cancelCallback?.invoke() } })
        dialog.setOnShowListener({ dialogInterface: DialogInterface? ->
            run {
                // getButton only returns the button once the dialog is shown, which is why this is
                // wired here.
                val button = dialog.getButton(DialogInterface.BUTTON_POSITIVE)
                button.setOnClickListener({ view: View ->
                    run {
                        var text = textField.text.toString()
                        if (!TextUtils.isEmpty(text)) {
                            // Trimming drops every char up to ' ', e.g. "  ab \n" becomes "ab",
                            // while "   " becomes "" and the click is ignored.
                            text = text.trim { it <= ' ' }
                        }
                        if (text.length <= 0) {
                            return@setOnClickListener
                        }
                        val callback: ((String) -> Unit)? = confirmCallback
                        if (callback != null) {
                            callback(text)
                        }
                        // The dismissal fires dismissCallback after confirmCallback has run.
                        dialog.dismiss()
                    }
                })
                // The watcher reacts only to later edits. Prefilled text keeps the button enabled
                // until the first change, and whitespace-only text also enables it, though a click
                // then rejects it.
                val watcher = RequiredTextWatcher(button)
                textField.addTextChangedListener(watcher)
                val context = button.context
                val imm = context.getSystemService("input_method") as InputMethodManager
                imm.showSoftInput(textField, 0)
            }
        })
        textField.onFocusChangeListener = View.OnFocusChangeListener { view: View, hasFocus: Boolean ->
            run {
                // Posting defers the keyboard change to the view's message queue instead of
                // running it inside the focus callback.
                view.post({ run {
                    val value = activity.getSystemService("input_method")
                    val imm = value as InputMethodManager
                    if (hasFocus) {
                        imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT)
                    } else {
                        val token = view.windowToken
                        val options = 0
                        imm.hideSoftInputFromWindow(token, options)
                    }
                } })
            }
        }
        textField.requestFocus()
        return dialog
    }

    /**
     * Enables the button exactly when the untrimmed text is non-empty.
     */
    class RequiredTextWatcher(button: Button) : TextWatcher {
        private val button: Button

        init {
            this.button = button
        }

        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
        }

        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            button.setEnabled(s != null && s.length != 0)
        }

        override fun afterTextChanged(editable: Editable?) {
        }
    }
}
