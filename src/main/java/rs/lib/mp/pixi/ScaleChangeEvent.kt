/*
 * Event carrying scale factors, pixel ratio and an index with its source PixiEvent.
 */
package rs.lib.mp.pixi

import rs.lib.mp.event.Event

class ScaleChangeEvent(val sourceEvent: PixiEvent, val scaleX: Float, val scaleY: Float, val pixelRatio: Float, val index: Int) : Event("RsScaleChangeEvent")
