package town

import app.town.houses.AtticHouse
import app.town.houses.CafeHouse
import app.town.houses.FlatHouse
import app.town.houses.FourRoomHouse
import app.town.houses.ShopHouse
import app.town.houses.TwoBlockHouse
import yo.lib.gl.town.house.TownDoor
import yo.lib.mp.gl.house.Room

/*
 * The first line's shops as the town's street life reaches them: a shop's room() is the door
 * people use; the cafe's room() is its cafe room, and its door is frontRoom().
 */
fun ShopHouse.room(): TownDoor = door
fun FlatHouse.room(): TownDoor = door
fun AtticHouse.room(): TownDoor = door
fun FourRoomHouse.room(): TownDoor = door
fun TwoBlockHouse.room(): TownDoor = door
fun CafeHouse.room(): Room = cafeRoom
fun CafeHouse.frontRoom(): TownDoor = door
