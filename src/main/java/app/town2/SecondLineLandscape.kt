/*
 * Assembles the "secondLine" landscape part: nine numbered houses, the church, the town hall
 * ClockHouse and a GarlandLamp, all added in its constructor. The part's distance is 310, and each
 * town2 house receives that same value as its second constructor argument. 310 is also the last
 * value the houses pass to ChimneySmoke.spawn. yParallaxDistance is set on its own, to 400.
 */
package app.town2

import app.town.house2.ClockHouse
import sky.light.GarlandLamp
import yo.lib.mp.gl.landscape.core.LandscapePart

class SecondLineLandscape() : LandscapePart("secondLine") {
    companion object {
    }



    init {
        val distance = 310f
        this.setDistance(distance)

        yParallaxDistance = 400f

        add(EmptyHouse("second_line_house_1", distance))
        add(AtticLivingHouse("second_line_house_2", distance))
        add(SevenRoomHouse("second_line_house_3", distance))
        add(AtticLivingEmptyHouse("second_line_house_4", distance))
        add(TwoLivingRoomHouse("second_line_house_5", distance))
        add(FiveRoomHouse("second_line_house_6", distance))
        add(ThreeLivingRoomHouse("second_line_house_7", distance))
        add(WindowedHouse("second_line_house_8", distance))
        add(SingleRoomHouse("second_line_house_9", distance))
        add(ChurchHouse("church", distance))
        // Unlike the houses above, ClockHouse takes only its path and no distance.
        add(ClockHouse("town_hall"))
        val garlandLamp = GarlandLamp("GarlandTownhall")
        garlandLamp.setStyle(2)
        add(garlandLamp)
    }
}
