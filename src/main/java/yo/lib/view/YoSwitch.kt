/*
 * Row widget that inflates a PropertyView next to a SwitchCompat and makes the whole row a toggle,
 * so a click anywhere on it flips the switch. Title, summary, checked state, listener and enabled
 * state are passed on to the two children. The children are looked up by id on each access rather
 * than cached.
 */
package yo.lib.view

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.CompoundButton
import android.widget.FrameLayout
import androidx.appcompat.widget.SwitchCompat
import views.ViewUtils
import app.resources.TextDialogIds
import app.resources.TextDialogLayouts
import viewres.ViewStyleables

class YoSwitch @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr) {

    /**
     * Looked up on every access; the !! throws if the inflated layout lacks this id.
     */
    private val propertyView: PropertyView
        get() = findViewById<PropertyView>(TextDialogIds.property)!!

    private val toggle: SwitchCompat
        get() = findViewById<SwitchCompat>(TextDialogIds.toggle)!!

    init {
        initView(attrs, defStyleAttr)
    }

    private fun initView(attrs: AttributeSet?, defStyleAttr: Int) {
        val layoutInflater =
            context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater

        layoutInflater.inflate(TextDialogLayouts.yoSwitch, this, true)
        val ta = context.obtainStyledAttributes(attrs, ViewStyleables.propertyView, defStyleAttr, 0)

        // Defaults to true, so the summary stays visible unless the attribute says otherwise.
        val isSummaryVisible = ta.getBoolean(ViewStyleables.yoSwitchShowSummary, true)
        ta.recycle()

        propertyView.setSummaryVisible(isSummaryVisible)
        // Row clicks change isChecked on the switch, so a checked-change listener set through
        // setOnCheckedChangeListener fires for them as well.
        setOnClickListener { view -> toggle(view) }
    }

    override fun setEnabled(enabled: Boolean) {
        // The frame, the switch and the property view change together, so neither child stays out
        // of step with the row.
        super.setEnabled(enabled)
        toggle.isEnabled = enabled
        propertyView.isEnabled = enabled
    }

    fun setSummary(text: CharSequence?) {
        propertyView.setSummary(text)
        // Visibility follows only whether text is null, so an empty string still counts as a
        // summary.
        ViewUtils.setVisible(propertyView.summary, text != null)
    }

    fun isChecked():Boolean {
        return toggle.isChecked
    }

    fun setChecked(value: Boolean) {
        toggle.isChecked = value
    }

    fun setOnCheckedChangeListener(listener: CompoundButton.OnCheckedChangeListener?) {
        toggle.setOnCheckedChangeListener(listener)
    }

    fun setText(text: CharSequence?) {
        propertyView.setTitle(text)
    }

    fun getText(): CharSequence? = propertyView.title.text

    private fun toggle(view: View) {
        // The local copy avoids a second id lookup through the getter.
        val toggle = toggle
        toggle.isChecked = !toggle.isChecked
    }
}
