package app.landscape.view

import android.view.View
import app.pritavan.CategoryStatus

/**
 * What the create-landscape row asks its screen: its create and random buttons and the row
 * click, whether its buttons are shown (status), and showing or hiding the hint over them.
 */
interface BannerActionListener {
    val status: CategoryStatus?

    fun onCreateClick()

    fun onRandomClick()

    fun onItemClick()

    fun showButtons(buttons: View)

    fun hideButtons()
}
