package tiles

/** Where the radar frames come from: radar api 0 is the NWS radar, 1 the Rallelix radar. */
enum class RadarSource {
    NWS_RADAR,
    RALLELIX;

    companion object {
        fun of(radarApi: Int): RadarSource = if (radarApi == 0) NWS_RADAR else RALLELIX
    }
}
