/*
 * When invoked, attaches the fragment's weather cells controller to the seek bar's cells view and
 * then shows placeholders in it.
 */
package app.radar.fragment

import yo.radar.view.TimeLineSeekBar

internal class WeatherCellsUpdater(private val bar: TimeLineSeekBar, private val fragment: RadarFragment) : () -> Unit {
    override fun invoke() {
        val cellsView = bar.weatherCellsBar
        val cells = fragment.weatherCellsController

        cells.attach(cellsView)

        cellsView.showPlaceholders()
    }

}
