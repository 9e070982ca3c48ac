package app.town.houses

import yo.lib.mp.gl.landscape.core.LandscapePart

/**
 * The first row of town houses, all built at the same scale of 225.
 */
class FirstLineLandscape : LandscapePart() {
    val houseOne = ShopHouse("first_line_house_1", 225f)
    val houseTwo = FlatHouse("first_line_house_2", 225f)
    val houseThree = CafeHouse("first_line_house_3", 225f)
    val houseFour = AtticHouse("first_line_house_4", 225f)
    val houseFive = FourRoomHouse("first_line_house_5", 225f)
    val houseSix = TwoBlockHouse("first_line_house_6", 225f)
    val houseSeven = ThreeRoomHouse("first_line_house_7", 225f)

    /*
     * The houses under the names of the shops that the street life sends people to, left to
     * right as their doors stand; house seven has no door.
     */
    val pizza get() = houseOne
    val house2 get() = houseTwo
    val cafe get() = houseThree
    val cafe2 get() = houseFour
    val fineFoods get() = houseFive
    val shoes get() = houseSix

    init {
        // Children are added in this order, one through seven.
        add(houseOne)
        add(houseTwo)
        add(houseThree)
        add(houseFour)
        add(houseFive)
        add(houseSix)
        add(houseSeven)
    }
}
