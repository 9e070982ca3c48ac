/*
 * A tile's load state: default, loading, loaded or error.
 */
package radar.tile

enum class TileState {
    STATE_DEFAULT,
    STATE_LOADING,
    STATE_LOADED,
    STATE_ERROR,
}
