/*
 * Builds tile requests that fetch tile bytes from the radar client when they execute. Each request
 * keeps a reference to its factory, so the client, the decompress flag and offlineMode are read
 * when the request executes, not when it is created. execute fetches the bytes, may decompress
 * them, may drop them under debug failure simulation, and then sets data, hasData and isCompleted
 * before it fires finished.
 */
package request

import app.common.DebugFlags
import app.sound.TimeFormat
import app.tiles.TileOptions
import app.tiles.TileParams
import app.util.ThreadChecks
import compress.Decompressor
import rallelix.RadarAuthManager
import kotlin.random.Random
import tiles.TileRequest

class RallelixRequestFactory(
    private val rallelixClient: RadarAuthManager,
    private val decompress: Boolean
) {
    /**
     * This is read only when DebugFlags.simulateFailures is on.
     */
    var offlineMode: Boolean = false

    fun createRequest(params: TileParams): TileRequest {
        ThreadChecks.assertNotMain()
        // A literal Z is appended to the formatted time, and the result is passed to getTile as
        // its time argument.
        val timeText = TimeFormat.format(params.time().value()) + "Z"
        val options = params.options()
        val requestParams = TileParams(params)
        return RallelixFetchRequest(requestParams, this, options, timeText)
    }

    private class RallelixFetchRequest(
        private val params: TileParams,
        private val parent: RallelixRequestFactory,
        private val options: TileOptions,
        private val timeText: String
    ) : TileRequest(params) {
        private var cancelled = false

        override fun execute() {
            var bytes = parent.rallelixClient.getTile(
                params.tileX(),
                params.tileY(),
                params.zoom(),
                options.scale(),
                timeText
            )

            // Null or empty results skip decompression and pass through unchanged.
            if (parent.decompress && bytes != null && bytes.isNotEmpty()) {
                bytes = Decompressor.decompress(bytes)
            }

            if (DebugFlags.simulateFailures && cancelled) {
                if (shouldSimulateFailure()) {
                    bytes = null
                }
            }

            // When failure simulation is on, offline mode discards every fetched tile, so the
            // request reports no data.
            if (DebugFlags.simulateFailures && parent.offlineMode) {
                bytes = null
            }

            // All three fields are set before finished fires, so its listeners read final values.
            // A null array and an empty array both give hasData false.
            data = bytes
            hasData = bytes != null && bytes.isNotEmpty()
            isCompleted = true
            finished.dispatch(null)
        }

        private fun shouldSimulateFailure(): Boolean {
            return Random.nextInt(100) < 30
        }
    }
}
