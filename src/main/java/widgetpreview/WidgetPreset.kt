/*
 * Describes one widget choice: icon, title, provider and configuration activity classes, and the
 * layout that PresetViewHolder inflates as its preview.
 */
package widgetpreview

class WidgetPreset(
    @kotlin.jvm.JvmField var iconRes: Int,
    @kotlin.jvm.JvmField var title: String,
    @kotlin.jvm.JvmField var providerClass: Class<*>,
    @kotlin.jvm.JvmField var activityClass: Class<*>,
    @kotlin.jvm.JvmField val layoutRes: Int) {
    override fun toString(): String {
        return super.toString() + ": p=" + providerClass
    }
}
