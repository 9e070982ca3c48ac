/*
 * List row showing an error message as text plus a button label.
 */
package weather.settings

class ErrorListItem(
    val buttonText: String,
    errorText: String,
): ListItem(ItemType.TYPE_ERROR, text = errorText)
