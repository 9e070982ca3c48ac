package yo.lib.mp.ui.view

import android.content.Context
import android.util.AttributeSet
import android.view.KeyEvent
import androidx.appcompat.widget.AppCompatEditText

/**
 * An edit text that reports the back key pressed while the soft keyboard is up (IME back).
 */
class EditTextWithBackListener @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyle: Int = android.R.attr.editTextStyle) :
    AppCompatEditText(context, attrs, defStyle) {

    interface OnEditTextImeBackListener {
        fun onImeBack(listener: EditTextWithBackListener?, originalText: String?): Boolean
    }

    private var imeBackListener: OnEditTextImeBackListener? = null

    fun setOnEditTextImeBackListener(listener: OnEditTextImeBackListener?) {
        imeBackListener = listener
    }

    /**
     * The listener sees the back key on its way up; when it returns true the key is consumed.
     */
    override fun onKeyPreIme(keyCode: Int, event: KeyEvent): Boolean {
        if (keyCode == KeyEvent.KEYCODE_BACK && event.action == KeyEvent.ACTION_UP) {
            val listener = imeBackListener
            if (listener != null && listener.onImeBack(this, text?.toString())) return true
        }
        return super.onKeyPreIme(keyCode, event)
    }
}
