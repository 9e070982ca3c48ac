/*
 * A preference row with a title and a separate button whose clicks call onButtonClick, while the
 * row itself is made non-clickable.
 */
package yo.host.ui.options

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.TextView
import androidx.preference.Preference
import androidx.preference.PreferenceViewHolder
import yo.app.R

class AlertPreference @JvmOverloads constructor(
  context: Context,
  attrs: AttributeSet? = null,
) : Preference(context, attrs, 0) {

  private var titleView: TextView? = null
  private var buttonView: TextView? = null

  var onButtonClick: (() -> Unit)? = null

  /**
   * Each setter updates the bound view at once if there is one. Before the first bind, the value
   * is only stored and applied later in onBindViewHolder.
   */
  var titleText: CharSequence = "[Text]"
    set(value) {
      field = value
      titleView?.text = value
    }

  var buttonText: CharSequence = "[Button]"
    set(value) {
      field = value
      buttonView?.text = value
    }

  private fun onButtonClicked(view: View) {
    onButtonClick?.invoke()
  }

  override fun onBindViewHolder(holder: PreferenceViewHolder) {
    super.onBindViewHolder(holder)

    val itemView = holder.itemView

    // The views are cached for the setters. The row layout must contain the text and button ids,
    // or the assertion throws.
    val titleView = itemView.findViewById<TextView>(R.id.text)!!
    titleView.text = titleText
    this.titleView = titleView

    val buttonView = itemView.findViewById<TextView>(R.id.button)!!
    buttonView.text = buttonText
    buttonView.setOnClickListener { v -> onButtonClicked(v) }
    this.buttonView = buttonView

    itemView.isClickable = false
  }
}
