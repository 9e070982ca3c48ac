package app.landscape.ocean

import ocean.VesselWakeParticles
import rs.lib.mp.gl.actor.Dob

/**
 * The setter call forms of [Dob]'s world and screen positions that the sea lives use.
 */
fun Dob.setWorldX(value: Float) {
    worldX = value
}

fun Dob.setScreenX(value: Float) {
    screenX = value
}

/** The wake's strength, through its getter and setter. */
var VesselWakeParticles.strengthScale: Float
    get() = getStrengthScale()
    set(value) {
        setStrengthScale(value)
    }
