/*
 * Array adapter that fills each row, inflated from the given layout, with a LocationItem's title
 * and summary. Recycled views are reused rather than inflated again. A null item returns the row
 * untouched, and a null summary is shown as empty text. Each filled row stores its item as its
 * tag, so click handlers can read it back from the view.
 */
package app.location

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.TextView
import app.resources2.ResIds
import listitem.LocationItem

class LocationListAdapter(context: Context, private val myResource: Int, objects: List<LocationItem>) :
  ArrayAdapter<LocationItem?>(context, myResource, objects) {
  private val myInflater: LayoutInflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater

  override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
    val view = convertView ?: myInflater.inflate(myResource, parent, false)
    val item = getItem(position) ?: return view
    val name = view.findViewById<TextView>(ResIds.name)!!
    name.text = item.title
    val text = item.summary ?: ""
    val detail = view.findViewById<TextView>(ResIds.summary)!!
    detail.setText(text)

    view.setTag(item)
    return view
  }
}
