/*
 * Builds the station scene's fixed set of parts at construction, all at distance 170 and made
 * visible. They are added in this order: a barrel, houses one to three, the terminal, houses four
 * to six, an empty tower, and house seven. Houses one to five and the terminal are readable from
 * outside, while only this class assigns them. The attach and start overrides only call the base
 * class.
 */
package app.station

import yo.lib.gl.town.street.Street
import yo.lib.gl.town.street.StreetLife
import yo.lib.mp.gl.landscape.core.LandscapePart
import yo.lib.mp.gl.landscape.parts.SnowGroundPart

class StationLandscape(private var streetLife: StreetLife, private var street: Street) : LandscapePart() {
    private var houseSix: HouseSix
    private var tower: EmptyTownHouse
    /**
     * The public getters let other code reach these parts, such as the house doors, while the
     * private setters keep every assignment inside this class's init.
     */
    var house1: HouseOne
        private set
    var house2: HouseTwo
        private set
    var house3: HouseThree
        private set
    var terminal: StationHouse
        private set
    var house4: HouseFour
        private set
    var house5: HouseFive
        private set
    private var houseSeven: HouseSeven

    companion object {}

    init {
        // One shared distance for every part built below.
        var f = 170f
        var barrel = SnowGroundPart("barrel", f)
        this.add(barrel)
        this.house1 = HouseOne("house1", f)
        this.add(this.house1)
        this.house1.isVisible = true
        this.house2 = HouseTwo("house2", f)
        this.add(this.house2)
        this.house2.isVisible = true
        this.house3 = HouseThree("house3", f)
        this.add(this.house3)
        this.house3.isVisible = true
        this.terminal = StationHouse("terminal", f)
        this.add(this.terminal)
        this.terminal.isVisible = true
        this.house4 = HouseFour("house4", f)
        this.add(this.house4)
        this.house4.isVisible = true
        this.house5 = HouseFive("house5", f)
        this.add(this.house5)
        this.house5.isVisible = true
        this.houseSix = HouseSix("house6", f)
        this.add(this.houseSix)
        this.houseSix.isVisible = true
        this.tower = EmptyTownHouse("tower", f)
        this.add(this.tower)
        this.tower.isVisible = true
        this.houseSeven = HouseSeven("house7", f)
        this.add(this.houseSeven)
        this.houseSeven.isVisible = true
    }

    override fun doAttach() {
        super.doAttach()
    }

    override fun doStart() {
        super.doStart()
    }
}
