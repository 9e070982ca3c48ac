package yo.lib.mp.model.location.moment

import astro.SunMoonState
import astro.SunMoonStateComputer

/**
 * The sun and the moon in the sky of the model's location at its moment.
 */
class MomentAstro(private val model: MomentModel) {
    @JvmField
    val sunMoonState = SunMoonState()

    private val computer = SunMoonStateComputer()

    fun getSunMoonState(): SunMoonState = sunMoonState

    /**
     * The moment the sun and the moon stand at.
     */
    val moment
        get() = model.moment

    /**
     * The moment's local day, with its sunrise and sunset.
     */
    val day
        get() = model.day

    /**
     * Computes the state again; false while the location is not known yet.
     */
    internal fun update(): Boolean {
        val info = model.location.info ?: return false
        computer.setTimeGmt(model.moment.getGmt())
        sunMoonState.setContent(computer.getSunMoonState(info.earthPosition))
        return true
    }
}
