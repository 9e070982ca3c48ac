/*
 * Provider list row, an IdNameItem whose secondary constructor fixes the type to TYPE_PROVIDER.
 */
package weather.settings

open class ProviderItem(type: ItemType, id: String, name: String, description: String?) : IdNameItem(type, id, name, description) {
    constructor(id: String, name: String, description: String?) : this(ItemType.TYPE_PROVIDER, id, name, description)
}
