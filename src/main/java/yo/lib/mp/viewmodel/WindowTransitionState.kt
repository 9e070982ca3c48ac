package yo.lib.mp.viewmodel

/** A request to open another screen; the request code names the screen and comes back with its result. */
class WindowTransitionState(val requestCode: Int)
