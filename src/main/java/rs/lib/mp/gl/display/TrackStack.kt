/*
 * Keeps MovieClipPlayer tracks keyed by name, with only the selected track's clip as a child.
 * Selecting a track stops and removes the previous clip before adding the new one. clearTracks,
 * which also runs before the children are disposed, removes the selected clip and disposes every
 * track.
 */
package rs.lib.mp.gl.display

import app.common.Log2
import rs.lib.mp.pixi.DisplayContainer
import rs.lib.mp.pixi.MovieClip
import rs.lib.mp.pixi.MovieClipPlayer

/**
 * Holds tracks by name and shows the selected one.
 */
class TrackStack(clips: Array<MovieClip>) : DisplayContainer() {
	private var tracksByName = HashMap<String, MovieClipPlayer>()
	private var selectedName: String? = null

	init {
		addClips(clips)
	}

	private fun addClips(clips: Array<MovieClip>) {
		for (mc in clips) {
			addTrack(MovieClipPlayer(mc))
		}
	}

	fun addTrack(track: MovieClipPlayer) {
		// Tracks with no name, or with a name already present, are skipped with a warning, so the
		// first track added under a name is kept.
		val name = track.name ?: run {
			Log2.warn("TrackStack.add(), name missing, track.mc=${track.clip}")
			return
		}
		if (tracksByName[name] != null) {
			Log2.warn("TrackStack.add(), track is already added, name=$name")
			return
		}
		tracksByName[name] = track
		// If this name is already selected, its clip is shown at once.
		if (selectedName == name) addChild(track.clip)
	}

	val selectedTrack: MovieClipPlayer?
		get() {
			val selectedName = this.selectedName
			return if (selectedName == null) null else tracksByName[selectedName]
		}

	fun requireTrack(name: String): MovieClipPlayer = checkNotNull(findTrack(name))

	fun findTrack(name: String): MovieClipPlayer? = tracksByName[name]

	fun clearTracks() {
		val selectedTrack = this.selectedTrack
		if (selectedTrack != null) {
			removeChild(selectedTrack.clip)
		}
		for (name in tracksByName.keys) {
			val track = tracksByName[name]
			if (track != null) {
				// Disposal is allowed only on the thread that owns each clip; any other thread
				// raises an error.
				if (!track.clip.threadController.isOwnerThread()) {
					error("not an mc thread")
				}
				track.dispose()
			}
		}
		tracksByName.clear()
		selectedName = null
	}

	/**
	 * Select track to render. Deselects current track.
	 */
	fun selectTrack(track: MovieClipPlayer) {
		selectTrackByName(track.name)
	}

	fun selectTrackByName(name: String?): MovieClipPlayer {
		if (isDisposed) error("Disposed")
		// Reselecting the current name returns that track without changing the children.
		if (selectedName == name) return checkNotNull(tracksByName[selectedName])
		selectedName?.let {
			val track: MovieClipPlayer = checkNotNull(tracksByName[it]) { "TrackStack.selectTrackByName(), not found, name=$selectedName" }.apply {
				setPlaying(false)
			}
			removeChild(track.clip)
		}
		// The name is stored before the lookup, so a null or unknown name throws after the old
		// track has already been stopped and removed.
		selectedName = name
		if (name == null) error("name is null")
		val track: MovieClipPlayer = checkNotNull(tracksByName[name]) { "track not found, name=$selectedName" }
		addChild(track.clip)
		return track
	}

	override fun doBeforeChildrenDispose() {
		clearTracks()
	}
}
