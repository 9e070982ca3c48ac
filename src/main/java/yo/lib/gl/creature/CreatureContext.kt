/*
 * Holds the scene objects creatures share: the armature factory registry must be set before it is
 * read, and landscape, view and weather stay null until assigned.
 */
package yo.lib.gl.creature

import rs.lib.gl.dragonBones.ArmatureFactoryRegistry
import yo.lib.mp.gl.landscape.core.Landscape
import yo.lib.mp.gl.landscape.core.LandscapeView
import yo.lib.mp.model.weather.MomentWeather

open class CreatureContext {
    lateinit var armatureFactoryCollection: ArmatureFactoryRegistry
    var landscape: Landscape? = null
    var landscapeView: LandscapeView? = null
    var weather: MomentWeather? = null
}
