/*
 * Builds preset rooms for one house: each preset is a type 1 room whose light is lit by chance 0.6
 * with a delay of 1500000 ms (25 minutes), and a NightWindow is added only when a name is given.
 */
package yo.lib.mp.gl.house

open class RoomFactory(protected val house: House) {
    fun livingEmpty(name: String?): Room {
        val result =  livingRoom()
        result.name = name
        if (name != null) {
            result.addChild(NightWindow(result, name));
        }

        return result
    }

    fun livingRoom(): Room {
        val result = Room(house, 1)
        result.light.setChance(VISITED_CHANCE_1, VISITED_DELAY_MS_1)
        return result
    }

    fun atticClassic(name: String?): Room {
        return livingEmpty(name)
    }

    companion object {
        /**
         * 60% visit chance
         */
        const val VISITED_CHANCE_1 = 0.6f
        const val VISITED_DELAY_MS_1: Long = 1500000
    }
}
