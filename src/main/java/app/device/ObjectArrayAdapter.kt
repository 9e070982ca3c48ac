/*
 * Feeds an array of NamedItem objects to Android list views through the stock ArrayAdapter, adding
 * no behaviour.
 */
package app.device

import android.content.Context
import android.widget.ArrayAdapter

import app.menu.NamedItem

class ObjectArrayAdapter(
	context: Context,
	resource: Int,
	textViewResourceId: Int,
	objects: Array<NamedItem>
) :
		ArrayAdapter<NamedItem>(context, resource, textViewResourceId, objects)
