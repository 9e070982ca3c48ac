package town

import app.town.houses.AtticHouse
import app.town.houses.CafeHouse
import app.town.houses.FirstLineLandscape
import app.town.houses.FlatHouse
import app.town.houses.FourRoomHouse
import app.town.houses.ShopHouse
import app.town.houses.TwoBlockHouse
import yo.lib.gl.town.house.TownDoor
import yo.lib.mp.gl.house.Room

/*
 * The first line's houses under the names of the shops that the town's street life sends people
 * to, left to right as their doors stand (x 94, 180, 450, 813, 908, 1064); house seven has no door.
 * Each shop's room() is the door people use; the cafe's room() is its cafe room, its front door
 * frontRoom().
 */
val FirstLineLandscape.pizza: ShopHouse get() = houseOne
val FirstLineLandscape.house2: FlatHouse get() = houseTwo
val FirstLineLandscape.cafe: CafeHouse get() = houseThree
val FirstLineLandscape.cafe2: AtticHouse get() = houseFour
val FirstLineLandscape.fineFoods: FourRoomHouse get() = houseFive
val FirstLineLandscape.shoes: TwoBlockHouse get() = houseSix

fun ShopHouse.room(): TownDoor = door
fun FlatHouse.room(): TownDoor = door
fun AtticHouse.room(): TownDoor = door
fun FourRoomHouse.room(): TownDoor = door
fun TwoBlockHouse.room(): TownDoor = door
fun CafeHouse.room(): Room = cafeRoom
fun CafeHouse.frontRoom(): TownDoor = door
