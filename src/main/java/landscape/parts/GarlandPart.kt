/*
 * Builds six GarlandLamp children at construction time, two for each name array, all at distance
 * 225 but tuned per group.
 */
package landscape.parts

import sky.light.GarlandLamp
import yo.lib.mp.gl.landscape.core.LandscapePart

class GarlandPart : LandscapePart() {
    init {
        // Only this group sets a phase (2000), and its threshold of 0.3 is higher than the house
        // group's.
        for (lampName in lampNames) {
            val lamp = GarlandLamp(lampName)
            lamp.setDistance(225f)
            lamp.phase = 2000
            lamp.threshold = 0.3f
            lamp.setContrast(0.5f)
            lamp.setStyle(1)
            add(lamp)
        }
        // House garlands use style 4, with a lower threshold of 0.2 and the same 0.5 contrast.
        for (houseName in houseNames) {
            val lamp = GarlandLamp(houseName)
            lamp.setDistance(225f)
            lamp.setStyle(4)
            lamp.threshold = 0.2f
            lamp.setContrast(0.5f)
            add(lamp)
        }
        // Tree garlands set only their style, so threshold, contrast and phase keep GarlandLamp's
        // own values.
        for (treeName in treeNames) {
            val lamp = GarlandLamp(treeName)
            lamp.setDistance(225f)
            lamp.setStyle(2)
            add(lamp)
        }
    }

    companion object {
        private val lampNames = arrayOf("GarlandLamps", "GarlandHouse3")
        private val houseNames = arrayOf("GarlandHouse2", "GarlandFineFood")
        private val treeNames = arrayOf("GarlandTree4", "GarlandTree5")
    }
}
