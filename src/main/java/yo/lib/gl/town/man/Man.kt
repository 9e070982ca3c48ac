/*
 * A street figure that takes a random walking speed and body, joins roads or stands at fixed
 * coordinates through street locations, and shows an umbrella when weather, a subclass or an open
 * parachute call for it. Weather changes, being added, parachute switches and the isOutside setter
 * all lead to updateUmbrella, and the body is told only when the choice changes. Taps are counted,
 * and three of them inside the reset window toggle a grow request. tick then eases a phase between
 * 0 and 1 that scales the figure up to twice its identity scale.
 */
package yo.lib.gl.town.man

import observable.LandscapeContextDelta
import rs.lib.mp.event.DeltaEvent
import rs.lib.mp.pixi.PixiEvent
import rs.lib.mp.pixi.PointF2
import app.common.DebugFlags
import app.common.Log2
import app.random.RandomUtil
import app.state.Devices
import yo.lib.gl.creature.DragScript
import yo.lib.gl.town.creature.StreetCreature
import yo.lib.gl.town.creature.StreetCreatureContext
import yo.lib.gl.town.street.Avenue
import yo.lib.gl.town.street.GateLocation
import yo.lib.gl.town.street.Street
import yo.lib.gl.town.street.StreetLocation
import yo.lib.mp.model.weather.MomentWeather

open class Man(creatureContext: StreetCreatureContext) : StreetCreature(creatureContext) {
    @JvmField var requireSit = false
    @JvmField var role: Int = 0
    @JvmField var age: Float = Float.NaN
    @JvmField var canHoldUmbrella: Boolean = true
    @JvmField var canBeBig: Boolean = true
    @JvmField var randomHeight: Boolean = true
    @JvmField var streetLocation: StreetLocation? = null
    var heartsController: ManHeartsController? = null
    var isUmbrellaSelected: Boolean = false
        private set
    @JvmField var type = 1
    var previousMan: Man? = null
    @JvmField
    var canSitFront: Boolean = false
    /**
     * tapCounterResetMs is -1 when no countdown runs; each tap sets it to 10000, and tick clears
     * tapCounter once it drops below zero.
     */
    private var tapCounter = 0
    private var tapCounterResetMs = -1f
    /**
     * isBigRequest is toggled by taps and isBigThreat is set from outside; validateBig makes isBig
     * true only when a request exists and no threat does.
     */
    private var isBigRequest = false
    private var isBigThreat = false
    var isBig = false
        private set
    private val bigPhaseSpeed = 0.001f
    /**
     * scale is (1 + bigPhase) * identityScale, so a phase of 1 doubles the figure; at 0.001 per dt
     * unit, a full change takes 1000 units.
     */
    private var bigPhase = 0f

    init {
        this.name = "man-" + ourManNameCounter++
        this.toDisposeOnExit = true

        this.createDragScript = { DragScript(this) }

    }

    open fun randomise() {
        // Speeds are divided by vectorScale here, but the walking speed is multiplied by it; a
        // random 20 gives 20 / 1000 / 0.35 ≈ 0.0571 times vectorScale.
        val x = 13 / vectorScale
        animationXSpeed = x
        val y = 30 / vectorScale
        animationZSpeed = y

        val speedY = RandomUtil.randomBetween(20f, 27f) / 1000f / 0.35f * vectorScale
        preferredSpeed = speedY
        speed = speedY
        this.manBody.randomise()
        // The hit area is 10 by 20 DPI-scaled units, and only the height also follows
        // identityScale.
        setSizeWithHitArea(10 * Devices.getDpiScale(), 20 * Devices.getDpiScale() * identityScale)
    }

    protected open fun doToast() {

    }

    fun setBigThreat(b: Boolean) {
        if (isBigThreat == b) return
        this.isBigThreat = b
        this.validateBig()
    }

    private fun reflectWeather() {
        this.updateUmbrella()
    }

    private fun updateUmbrella() {
        val wetness = this.getWeather().sky.precipitation
        // Rain, hail or a subclass demand makes the umbrella wanted, but it shows only outdoors;
        // an open parachute shows it anyway, since && binds tighter than ||.
        val b = wetness.isRain || wetness.isHail || this.doNeedUmbrellaHand()
        selectUmbrella(b && isOutside || isParachuteOpen)
    }

    protected open fun doNeedUmbrellaHand(): Boolean {
        return false
    }

    private fun selectUmbrella(b: Boolean) {
        if (this.isUmbrellaSelected == b) return
        this.isUmbrellaSelected = b
        this.manBody.reflectUmbrellaState()
    }

    override fun doArmatureChange() {
        this.updateLight()
    }

    override fun doDispose() {
        heartsController?.dispose()
        // Clearing streetLocation after removal keeps a later selectStreetLocation from removing
        // the figure from the road again.
        if (streetLocation != null) {
            streetLocation!!.road?.remove(this)
            streetLocation = null
        }
        super.doDispose()
    }

    override fun doAdded() {
        super.doAdded()
        this.reflectWeather()
    }

    override fun doRemoved() {
        streetLocation?.road?.remove(this)
        super.doRemoved()
    }

    override fun doParachutePivotPoint(): PointF2 {
        return PointF2(-4 * this.vectorScale, -174 * this.vectorScale)
    }

    override fun doParachuteSwitch(isOpen: Boolean) {
        this.updateUmbrella()
    }

    private fun bigAction() {
        // The bell plays only when the request is being switched on.
        if (!isBigRequest) {
            makeBigSound("bike_bell-02")
        }
        this.isBigRequest = !isBigRequest
        this.validateBig()
    }

    private fun validateBig() {
        isBig = isBigRequest && !isBigThreat
    }

    override fun doTap(e: PixiEvent) {
        e.consumed = true
        tapCounter++
        tapCounterResetMs = 10000f
        if (canBeBig) {
            // Three taps in a row make the man grow, unless something threatens it
            var asBig = tapCounter >= 3
            if (asBig && !isBigThreat) {
                asBig = true
                tapCounter = 0
            } else {
                asBig = false
            }

            if (asBig || isBigRequest) {
                this.bigAction()
                if (!isBigRequest) this.makeTapSound()
                return
            }
        }

        this.makeTapSound()

    }

    private fun makeBigSound(sampleName: String) {
        val mySoundManager = checkNotNull(landscapeView.getContext().soundManager)
        // Pan maps the left edge to -1 and the right edge to 1; screenX at a quarter of the width
        // gives -0.5.
        val pan = ((screenX / landscapeView.width * 2 - 1))
        var volume = mySoundManager.getVolume() * 0.1f
        // Volume is 10% of the manager volume, scaled by the inverse square of depth;
        // identityVolumeZ 100 at worldZ 200 gives a factor of 0.25.
        if (!streetLife.identityVolumeZ.isNaN()) volume *= streetLife.identityVolumeZ * streetLife.identityVolumeZ / (worldZ * worldZ)
        landscapeView.context.soundPlayer?.playSound("yolib/" + sampleName, volume, pan)
    }

    fun selectStreetLocation(location: StreetLocation?) {
        // Identical locations are ignored, and a disposed figure that already has one returns
        // before anything changes. Gate locations handle the figure themselves and are not added
        // to streetLife here. Locations without a road copy only coordinates that are not NaN, and
        // the direction when it is nonzero.
        if (streetLocation === location) return
        if (streetLocation != null) {
            if (isDisposed()) return
            streetLocation!!.road?.remove(this)
        }

        if (location != null) {
            if (location is GateLocation) {
                location.selected(this)
            } else {
                if (location.road != null) {
                    addToRoad(location)
                } else {
                    if (!location.z.isNaN()) this.worldZ = location.z
                    if (!location.x.isNaN()) this.screenX = location.x
                    if (!location.y.isNaN()) this.screenY = location.y
                    if (location.direction != 0) this.direction = location.direction
                }
                if (!streetLife.isChild(this)) streetLife.addActor(this)
            }
        }

        streetLocation = location
    }

    private fun addToRoad(location: StreetLocation) {
        if (isDisposed()) return
        if (!location.z.isNaN()) this.worldZ = location.z
        var x = location.x
        // With no x given on an Avenue, x comes from the avenue at the current depth and
        // direction.
        if (x.isNaN() && location.road is Avenue) x = (location.road as Avenue).getXForZ(worldZ, location.direction)
        if (!x.isNaN()) this.screenX = x
        if (location.direction != 0) this.direction = location.direction
        location.road?.add(this)
        if (location.road is Street) {
            val s = location.road as Street
            _body.selectArmature("Profile")
            // Anchor 1 puts the figure half its width left of x1; anchor 2 puts it half its width
            // right of x2.
            if (location.anchor == 1) {
                screenX = s.x1 - width / 2
            } else if (location.anchor == 2) {
                screenX = s.x2 + width / 2
            }
        } else if (location.road is Avenue) {
            // On an Avenue, direction 4 shows the front armature and any other direction shows the
            // back.
            this._body.selectArmature(if (location.direction == 4) "Front" else "Back")
        }

    }

    var isOutside: Boolean = true
        set(value) {
            if (field == value) return
            field = value
            this.updateUmbrella()
        }

    override fun getWeather(): MomentWeather {
        // Outside a landscape, testWeather is used; with neither available this throws.
        return super.getWeather() ?: testWeather ?: throw IllegalStateException("Required value was null.")
    }

    override fun onLandscapeContextChange(e: DeltaEvent) {
        if (isDisposed()) return
        val delta = e.delta as LandscapeContextDelta
        if (delta.all || delta.weather) this.reflectWeather()
        super.onLandscapeContextChange(e)
    }

    override fun tick(dt: Long) {
        if (isDisposed()) return
        val landscape = landscapeView
        // In debug builds a disposed landscape throws with names for tracing; otherwise the tick
        // is skipped.
        if (landscape.isDisposed) {
            if (DebugFlags.isDebug) {
                val myLandscape = landscape.landscape
                val message =
                    "Man.tick(), Landscape is disposed, myLandscape=" + myLandscape + ", man.name=" + this.name + ", parent=" + this.parent + if (this.parent != null) ", parent.name=" + this.parent!!.name else ""
                throw RuntimeException(message)
            } else {
                return
            }
        }
        this._body.advanceTime(dt)

        if (isBig) {
            if (bigPhase != 1f) {
                this.bigPhase += 1 * dt.toFloat() * bigPhaseSpeed
                if (this.bigPhase > 1f) this.bigPhase = 1f
                this.scale = (1 + 1f * this.bigPhase) * identityScale
            }
        } else if (this.bigPhase != 0f) {
            this.bigPhase -= 1 * dt.toFloat() * bigPhaseSpeed
            if (this.bigPhase < 0f) bigPhase = 0f
            this.scale = (1 + 1f * this.bigPhase) * identityScale
        }

        if (tapCounterResetMs != -1f) {
            tapCounterResetMs -= dt.toFloat()
            if (tapCounterResetMs < 0) {
                tapCounterResetMs = -1f
                tapCounter = 0
            }
        }

        if (heartsController != null) heartsController!!.tick(dt)

        super.tick(dt)
    }

    val manBody: ManBody
        get() = this._body as ManBody

    /**
     * The JVM name avoids a clash with the getter generated for the manBody property.
     */
    @JvmName("requireManBody")
    fun getManBody(): ManBody = manBody

    fun requestToast() {
        doToast()
    }

    /**
     * Walks the previousMan chain looking for child. stormCount counts the depth, so a cyclic
     * chain stops after about 21 links with a logged error and false.
     */
    fun findInPreviousMen(child: Man, stormCount: Int): Boolean {
        if (stormCount > 20) {
            Log2.error("findInPreviousMen(), stack overflow")
            return false
        }
        if (previousMan == null) return false
        if (previousMan !== child) {
            return previousMan!!.findInPreviousMen(child, stormCount + 1)
        }
        return true
    }

    companion object {
        const val SYMBOL_SCALE = 0.35f

        @JvmField
        protected var ourManNameCounter: Int = 0
    }
}
