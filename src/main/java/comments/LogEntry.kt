package comments

import app.comments.CommenterInfo
import org.apache.commons.lang3.builder.HashCodeBuilder

class LogEntry {

	companion object

	var timeMillis: Long = 0

	var pending = 0

	var tag: String? = null

	var marked = false

	var message: CharSequence = ""

	var author: CommenterInfo = CommenterInfo("Vasja Pupkin")

	var children: List<LogEntry> = emptyList()

	var label: String = ""

	var level = 1

	val hasPending: Boolean
		get() = pending > 0

	fun addChild(item: LogEntry) {
		// An ArrayList is appended to in place, so anyone holding that list sees the new child.
		if (children is ArrayList<LogEntry>) {
			(children as MutableList<LogEntry>).add(item)
			return
		}
		// Any other list (read-only or fixed-size): copy it into a mutable one before adding
		val list = ArrayList<LogEntry>(children.size + 1)
		list.addAll(children)
		list.add(item)
		children = list
	}

	override fun toString(): String {
		return "lvl=${level}, msg=${message}"
	}

	/**
	 * Only label, author and message are hashed, so two entries that differ only in time, level or
	 * children get the same hash.
	 */
	override fun hashCode(): Int {
		return HashCodeBuilder().append(label).append(author).append(message).build()
	}

}
