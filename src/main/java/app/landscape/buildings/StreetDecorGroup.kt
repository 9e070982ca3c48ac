/*
 * Groups six street-side parts (houses, a shop, a cafe, a street area and a lounge area) under one
 * landscape part at distance 245, adding them in a fixed order and showing each one immediately.
 * The street life object and the street are passed only to the street area and the lounge area.
 */
package app.landscape.buildings

import app.town.americana.AmericanaStreetLife
import yo.lib.gl.town.street.Street
import yo.lib.mp.gl.landscape.core.LandscapePart

class StreetDecorGroup(streetLife: AmericanaStreetLife, street: Street) : LandscapePart() {
    lateinit var firstLineHouse1: FirstLineHouse1Group
    lateinit var streetArea: StreetArea
    lateinit var shopGroup: ShopGroup
    lateinit var cafeGroup: CafeGroup
    lateinit var loungeArea: LoungeArea
    lateinit var firstLineHouse4: FirstLineHouse4Group

    init {
        distance = 245f
        this.firstLineHouse1 = FirstLineHouse1Group()
        add(this.firstLineHouse1)
        this.firstLineHouse1.isVisible = true
        // StreetArea and LoungeArea are given the street right after construction, before they are
        // added to the group.
        this.streetArea = StreetArea(streetLife)
        this.streetArea.street = street
        add(this.streetArea)
        this.streetArea.isVisible = true
        this.shopGroup = ShopGroup()
        add(this.shopGroup)
        this.shopGroup.isVisible = true
        this.cafeGroup = CafeGroup()
        add(this.cafeGroup)
        this.cafeGroup.isVisible = true
        this.loungeArea = LoungeArea(streetLife)
        this.loungeArea.street = street
        add(this.loungeArea)
        this.loungeArea.isVisible = true
        this.firstLineHouse4 = FirstLineHouse4Group()
        add(this.firstLineHouse4)
        this.firstLineHouse4.isVisible = true
    }
}
