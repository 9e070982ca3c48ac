package app.tiles

/** Where a map tile's loading stands: not asked for, loading, or finished (loaded or failed). */
enum class TileLoadState {
    DEFAULT, LOADING, LOADED, ERROR;

    val isLoading: Boolean
        get() = this == LOADING

    val isFinished: Boolean
        get() = this == LOADED || this == ERROR
}
