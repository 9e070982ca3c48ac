/*
 * Plain mutable holder for one menu entry. It carries the id used as the action key, an integer
 * kind, an optional icon name, a label, and optional emoji, subtitle, extra text and start/end
 * times. Builders set most fields after construction.
 */
package app.menu

class MenuItem2 {
    @JvmField
    var id: String
    @JvmField
    var icon: String?
    @JvmField
    var kind: Int
    @JvmField
    var label: String?
    @JvmField
    var emoji: String? = null

    @JvmField
    var isFeatured: Boolean = false
    @JvmField
    var extra: String? = null

    @JvmField
    var promoted: Boolean = false
    private var subtitle: String? = null

    /**
     * -1 means the time is unset until setStartTime or setEndTime is called.
     */
    private var startTime: Long = -1
    private var endTime: Long = -1

    /**
     * Defaults kind to 0. Callers pass other kinds explicitly, such as 3 for the buy and
     * ad-notification items.
     */
    constructor(id: String, icon: String?, label: String?) : this(id, 0, icon, label)

    constructor(id: String, kind: Int, icon: String?, label: String?) {
        this.id = id
        this.kind = kind
        this.icon = icon
        this.label = label
    }

    fun getEndTime(): Long {
        return endTime
    }

    fun getStartTime(): Long {
        return startTime
    }

    fun getSubtitle(): String? {
        return subtitle
    }

    fun setEndTime(endTime: Long) {
        this.endTime = endTime
    }

    fun setStartTime(startTime: Long) {
        this.startTime = startTime
    }

    fun setSubtitle(subtitle: String?) {
        this.subtitle = subtitle
    }

    override fun toString(): String {
        return "item id=" + id
    }

    companion object {
        fun createSeparator(): MenuItem2 {
            // Separators have an empty id, so they cannot collide with an action id.
            val item: MenuItem2 = MenuItem2("", null, "separator")
            // kind 1 marks a separator
            item.kind = 1
            return item
        }
    }
}
