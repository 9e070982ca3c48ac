/*
 * Assembles the town block landscape part. At construction, it creates each house and two flag
 * parts and adds them in a fixed order, setting every house visible right after adding it. The
 * first flag is a snow ground part added hidden and non-interactive; the second is a flag part
 * placed by vector coordinates. The lateinit fields are all assigned in the init block, so they
 * are set once construction finishes.
 */
package app.town

import app.town.house.GarlandTownHouse
import yo.lib.gl.effects.flag.FlagPart
import yo.lib.mp.gl.landscape.core.LandscapePart
import yo.lib.mp.gl.landscape.parts.SnowGroundPart

class TownBlock(path:String): LandscapePart(path) {
    private val secondLineHouse1: LivingRoomsHouse
    lateinit var churchHouse: ChurchHouse
    private val cinemaHouse: CinemaHouse
    lateinit var townHall: GarlandTownHouse
    private val schoolHouse: SchoolHouse
    lateinit var secondLineHouse2: SecondLineHouse2
    private val secondLineHouse3: SecondLineHouse3

    init {
        setDistance(300f)


        secondLineHouse1 = LivingRoomsHouse("second_line_house_1", 310f)
        add(secondLineHouse1)
        secondLineHouse1.isVisible = true

        churchHouse = ChurchHouse("church", 310f)
        add(churchHouse)
        churchHouse.isVisible = true

        cinemaHouse = CinemaHouse("cinema", 310f)
        add(cinemaHouse)
        cinemaHouse.isVisible = true

        townHall = GarlandTownHouse("town_hall")
        add(townHall)
        townHall.isVisible = true

        val flag = SnowGroundPart("flag", 310f)
        flag.interactive = false
        flag.isVisible = false
        add(flag)

        val flag2 = FlagPart("flag2", 310f)
        // Sets the top, height and position of the flag in vector units.
        flag2.vectorTopY = 860f
        flag2.vectorHeight = 40f
        flag2.vectorX = 650f
        flag2.vectorY = 1030f
        add(flag2)

        schoolHouse = SchoolHouse("school", 310f)
        add(schoolHouse)
        schoolHouse.isVisible = true

        secondLineHouse2 = SecondLineHouse2("second_line_house_2", 310f)
        add(secondLineHouse2)
        secondLineHouse2.isVisible = true

        secondLineHouse3 = SecondLineHouse3("second_line_house_3", 310f)
        add(secondLineHouse3)
        secondLineHouse3.isVisible = true



    }

    companion object {

    }

}
