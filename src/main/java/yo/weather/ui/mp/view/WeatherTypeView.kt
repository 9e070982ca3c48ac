/*
 * Compound view that inflates a layout holding selector, icon and text children and exposes the
 * icon and text as properties that write through to those children. Focus changes toggle the
 * selector's selected state. setHighLighted toggles its activated state and switches the text and
 * icon between a white bold style and the defaults captured at init. Children are looked up by id
 * on every access, not cached.
 */
package yo.weather.ui.mp.view

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import app.weather.ui.IdRes
import app.weather.ui.LayoutRes
import views.ViewUtils

class WeatherTypeView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyle: Int = 0
) : FrameLayout(context, attrs, defStyle) {
    /**
     * Read once in init, before any highlighting, so un-highlighting can restore the original
     * color.
     */
    private var defaultTextColor = 0

    var iconResId: Int = 0
        set(value) {
            iconView().setImageResource(value)
            field = value
        }

    var text: CharSequence = ""
        set(value) {
            textView().text = value
            field = value
        }

    init {
        View.inflate(context, LayoutRes.weather_type_view, this)

        this.onFocusChangeListener = OnFocusChangeListener { _, selected ->
            getSelector().isSelected = selected
        }

        // Must run after inflate, because the text child exists only from then on.
        defaultTextColor = textView().currentTextColor
        ViewUtils.configureTextView(textView(), false)
    }

    private fun updateStyle(selected: Boolean) {
        if (selected) {
            // -1 as an ARGB int is opaque white, the same value as Color.WHITE.
            textView().setTextColor(-1)
            textView().setTypeface(Typeface.DEFAULT_BOLD)
            iconView().setColorFilter(Color.WHITE)
        } else {
            textView().setTextColor(defaultTextColor)
            textView().setTypeface(Typeface.DEFAULT)
            // Color 0 is fully transparent, so the default SRC_ATOP filter leaves the icon pixels
            // unchanged, which removes the white tint.
            iconView().setColorFilter(0)
        }
    }

    fun setHighLighted(selected: Boolean) {
        // Highlight uses the activated state and focus uses the selected state, so the two can be
        // on independently.
        getSelector().isActivated = selected
        updateStyle(selected)
    }


    @SuppressLint("WrongViewCast")
    private fun getSelector(): View {
        return findViewById<View>(IdRes.selector)!!
    }

    private fun iconView(): ImageView {
        return findViewById<ImageView>(IdRes.icon)!!
    }

    @SuppressLint("WrongViewCast")
    private fun textView(): TextView {
        return findViewById<TextView>(IdRes.text)!!
    }

}
