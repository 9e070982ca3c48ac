/*
 * A list preference that never shows a summary: getSummary returns null in every case.
 */
package yo.host.ui.options

import android.content.Context
import android.util.AttributeSet
import androidx.preference.ListPreference

class CustomListPreference : ListPreference {

  constructor(context: Context) : super(context) {
    setSummaryProvider(null)
  }

  constructor(context: Context, attrs: AttributeSet) : super(context, attrs)

  override fun getSummary(): CharSequence? {
    return null
  }
}
