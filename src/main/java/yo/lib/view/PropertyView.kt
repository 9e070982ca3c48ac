/*
 * Vertical LinearLayout that inflates a title and summary pair of TextViews into itself and keeps
 * references to both. It reads one styled boolean that decides whether the summary shows. Callers
 * set the texts and the summary visibility through the setters, or reach the TextViews directly
 * through title and summary.
 */
package yo.lib.view

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import app.resources.TextDialogIds
import app.resources.TextDialogLayouts
import viewres.ViewStyleables

class PropertyView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : LinearLayout(context, attrs, defStyleAttr) {
    /**
     * Both are assigned in initViews, which runs from init, so they are set before any caller can
     * read them.
     */
    private lateinit var titleView: TextView
    private lateinit var summaryView: TextView

    val summary: TextView
        get() = summaryView

    val title: TextView
        get() = titleView

    init {
        initViews(attrs, defStyleAttr)
    }

    private fun initViews(attrs: AttributeSet?, defStyleAttr: Int) {
        orientation = VERTICAL
        val layoutInflater =
            context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        // With attachToRoot true the children land inside this view, which the findViewById calls
        // below rely on; if either id is missing, the !! throws.
        layoutInflater.inflate(TextDialogLayouts.propertyView, this, true)
        titleView = findViewById<TextView>(TextDialogIds.title)!!
        summaryView = findViewById<TextView>(TextDialogIds.summary)!!
        val ta = context.obtainStyledAttributes(attrs, ViewStyleables.propertyView, defStyleAttr, 0)
        // Defaults to true, so the summary shows unless the attribute turns it off.
        setSummaryVisible(ta.getBoolean(ViewStyleables.propertyViewShowSummary, true))
        ta.recycle()
    }

    fun setSummary(text: CharSequence?) {
        summary.text = text
    }

    fun setSummaryVisible(isVisible: Boolean) {
        // GONE rather than INVISIBLE, so a hidden summary takes no space.
        summary.visibility = if (isVisible) View.VISIBLE else View.GONE
    }

    fun setTitle(text: CharSequence?) {
        title.setText(text)
    }

    fun setTopBottomPadding(padding: Int) {
        // Only top and bottom change; the current left and right padding are kept.
        setPadding(paddingLeft, padding, paddingRight, padding)
    }
}
