/*
 * Animates a steam locomotive. It adds an engine armature, an engineer figure and a headlight to
 * the locomotive container, creates smoke and steam puff emitters once the train is on stage, and
 * turns the wheels and armature each tick according to train speed. Smoke and steam are created in
 * doStageAddedBeforeLight and disposed in doStageRemoved. Steam is used without an initialization
 * check in tick, doPlayChange, doLandscapeContextChange and doUpdateLight, so those calls need the
 * stage-added step to have run first. The field steamLevel is shared: a boost event resets it to
 * 1, tick lowers it while steam is emitting, and updateSteam turns it into intensity, alpha and
 * speed.
 */
package yo.lib.gl.town.train

import app.landscape.stage.LandscapeStage
import app.common.FloatRange
import app.common.Orientation
import color.ColorTransformUtil
import dragonBones.Armature
import puff.Puff
import observable.LandscapeContextDelta
import rs.lib.mp.event.EventListener
import rs.lib.mp.pixi.DisplayContainer
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.Rect2
import yo.lib.gl.town.man.Man
import yo.lib.mp.gl.landscape.core.LandscapeView

class SteamerLocomotive(train: Train, landscapeView: LandscapeView, locoContainer: DisplayContainer, engineArmature: Armature, engineer: Man, headlight: DisplayObject) : Locomotive(train, landscapeView, locoContainer) {
    private lateinit var smoke: Puff
    private lateinit var steam: Puff

    override val hornSoundPath = "train/train_horn_01"
    override val hornVolume = 1f

    // engine loop sound
    override val engineSoundPath = "train/steam_engine_loop.ogg"
    /**
     * Read once at construction, so this is 4.5% of whatever volume the sound manager reports at
     * that moment.
     */
    override val maxEngineVolume = landscapeView.context.soundManager.getVolume() * .045f

    private val headlight: DisplayObject
    private val body: DisplayContainer
    private val colorDob: DisplayContainer
    private val tender: DisplayContainer
    private val tenderColor: DisplayContainer
    private val top: DisplayContainer
    private val wheel3: DisplayContainer
    private val lightCt = ColorTransformUtil.create()
    /**
     * Starts at 1. It is lowered in tick and reset to 1 once it falls below 0.
     */
    private var steamLevel = 1f
    private val locoContainer: DisplayContainer
    private var engineArmature: Armature
    private var wheel3RotatedPart: DisplayContainer
    /**
     * Registered on the train in doStageAddedBeforeLight and removed in doStageRemoved.
     */
    private val onBoostSteamChange: EventListener<Boolean>;

    init {
        this.locoContainer = locoContainer
        this.engineArmature = engineArmature
        this.headlight = headlight
        // Each cast to a non-null DisplayContainer throws if the named child is missing or is not
        // a container.
        this.body = locoContainer.getChildByNameOrNull("locomotive_body") as DisplayContainer
        this.colorDob = locoContainer.getChildByNameOrNull("lokomotiv_color") as DisplayContainer
        this.tender = locoContainer.getChildByNameOrNull("tender_black") as DisplayContainer
        this.tenderColor = locoContainer.getChildByNameOrNull("tender_color") as DisplayContainer
        this.top = locoContainer.getChildByNameOrNull("top") as DisplayContainer
        this.wheel3 = locoContainer.getChildByNameOrNull("wheel3") as DisplayContainer

        this.engineArmature.getAnimation().gotoAndPlay("default")
        this.engineArmature.getAnimation().setTimeScale(1.0f)
        val sc = landscapeView.getVectorScale()
        val d = this.engineArmature.getDisplay()
        d.x = -25.8f * sc
        d.y = -157.35f * sc
        // Inserting at size - 1 places the armature just below the container's current last child.
        locoContainer.addChildAt(d, locoContainer.children.size - 1)
        setWheelRadius(18.725f * sc)

        attachX = 471f * sc
        readWheels(locoContainer)
        // The wheel rotation in tick turns this child, not wheel3 itself.
        wheel3RotatedPart = wheel3.getChildByNameOrNull("rotatedPart") as DisplayContainer

        engineer.autodispose = true
        // Index 0 puts the engineer behind every other part of the locomotive.
        locoContainer.addChildAt(engineer, 0)
        engineer.x = 272 * sc
        engineer.y = -65 * sc
        headlight.x = 30 * sc
        headlight.y = -74 * sc
        headlight.name = "head_light"
        headlight.hitRect = Rect2(0f, 0f, 0f, 0f)
        locoContainer.addChild(headlight)
        onBoostSteamChange = object : EventListener<Boolean> {
            override fun onEvent(event: Boolean?) {
                // A null event returns with no change. True starts the boost, refills the level
                // and plays the steam sound. False only refills the level, and setSteamLevel skips
                // that work if the level is already 1.
                if (event ?: return) {
                    steam.setBoost(true)
                    setSteamLevel(1f)
                    train.startSound("train/train_steam")
                    return
                }
                setSteamLevel(1f)
            }
        }
    }

    private fun addSmoke() {
        val parent = checkNotNull(train.parent)
        var puffContainer = parent.getChildByNameOrNull("smokePuffContainer") as DisplayContainer?
        if (puffContainer == null) {
            puffContainer = DisplayContainer()
            puffContainer.name = "smokePuffContainer"
        }
        parent.addChild(puffContainer)
        val st = checkNotNull(LandscapeStage.stage.landscapeTextures.landscapeShareTask.spriteTree)
        smoke = Puff(st.requireTextures("Puff2"), puffContainer)
        smoke.x = 47 * getLandscapeVectorScale()
        smoke.y = -120 * getLandscapeVectorScale()
        val scale = 1.0f * getLandscapeVectorScale()
        smoke.scaleX = scale
        smoke.scaleY = scale
        // Index 0 draws the smoke behind the locomotive body.
        locoContainer.addChildAt(smoke, 0)
        smoke.temperature = getTemperature()
        smoke.windSpeed = getSafeWindSpeed()
        smoke.restart()
        smoke.play = isPlay
    }

    private fun addSteam() {
        val parent = checkNotNull(train.parent)
        var puffContainer = parent.getChildByNameOrNull("steamPuffContainer") as DisplayContainer?
        if (puffContainer == null) {
            puffContainer = DisplayContainer()
            puffContainer.name = "steamPuffContainer"
        }
        parent.addChild(puffContainer)
        val st = checkNotNull(LandscapeStage.stage.landscapeTextures.landscapeShareTask.spriteTree)
        steam = Puff(st.requireTextures("Puff2"), puffContainer)
        steam.x = 61 * getLandscapeVectorScale()
        steam.y = -23 * getLandscapeVectorScale()
        val scale = 1.0f * getLandscapeVectorScale()
        steam.scaleX = scale
        steam.scaleY = scale
        // Puffs start 200 units against the travel direction: a direction sign of +1 gives startX
        // -200.
        steam.startX = Orientation.getSign(train.direction) * -200f
        steam.startY = 0f
        updateSteam()
        locoContainer.addChildAt(steam, 0)
        steam.temperature = getTemperature()
        steam.windSpeed = getSafeWindSpeed()
        steam.setBoost(false)
        steam.play = isPlay
        // If a boost is already running when the train is added, the emitter restarts straight
        // into boost at full intensity.
        if (train.getReleasingBoostSteam()) {
            steam.restart()
            steam.setBoost(true)
            steam.intensity = 1.0f
        }
    }

    private fun getSafeWindSpeed(): Float {
        val windSpeed = context.windSpeed
        // NaN wind is treated as still air, so the puffs never receive NaN.
        return if (windSpeed.isNaN()) 0f else windSpeed
    }

    private fun setSteamLevel(steamLevel: Float) {
        // Equal values skip the emitter update.
        if (this.steamLevel == steamLevel) return
        this.steamLevel = steamLevel
        updateSteam()
    }

    private fun updateSteam() {
        val steam = steam
        steam.intensity = steamLevel * 1.0f
        steam.minDelay = 500L
        steam.maxDelay = 800L
        steam.sizeRange = FloatRange(10f, 48f)
        // Level 1 gives 0.75 and level 0 gives 0.25. Because da works out equal to alphaMiddle,
        // the range runs from 0 to twice the middle, e.g. 0 to 1.5 at level 1.
        val alphaMiddle = 0.5f * steamLevel + 0.25f
        val da = alphaMiddle / 100f * 100f
        steam.alphaRange = FloatRange(alphaMiddle - da, alphaMiddle + da)
        // Puff speed ranges from 0.2 at level 0 to 0.4 at level 1.
        steam.speed = 0.2f + steamLevel * 0.2f
    }

    override fun doLandscapeContextChange(delta: LandscapeContextDelta) {
        // Only smoke is checked for initialization here.
        if (::smoke.isInitialized) {
            smoke.temperature = getTemperature()
            smoke.windSpeed = getSafeWindSpeed()
        }
        steam.temperature = getTemperature()
        steam.windSpeed = getSafeWindSpeed()
        super.doLandscapeContextChange(delta)
    }

    override fun doPlayChange(play: Boolean) {
        if (::smoke.isInitialized) {
            smoke.play = play
        }
        steam.play = play
    }

    override fun doStageAddedBeforeLight() {
        super.doStageAddedBeforeLight()
        addSmoke()
        addSteam()
        train.getOnBoostSteamChange().add(onBoostSteamChange)
    }

    override fun doStageRemoved() {
        super.doStageRemoved()
        train.getOnBoostSteamChange().remove(onBoostSteamChange)
        if (::smoke.isInitialized) {
            if (!smoke.isDisposed()) smoke.dispose()
        }
        // The isDisposed check stops a second removal from disposing the emitter twice.
        if (!steam.isDisposed()) steam.dispose()
    }

    override fun doUpdateLight() {
        if (stage == null) return
        // Dividing depth by the projector zoom gives the scale used to compute the light transform
        // shared by all parts below.
        val zScale = worldZ / landscapeView.projector.zoom
        context.computeColorTransform(lightCt, zScale)
        if (::smoke.isInitialized) {
            val smokeDisplay = smoke
            val colorTransform = smokeDisplay.requestColorTransform()
            // Smoke is filled with a fixed color first and then multiplied by the light transform,
            // so it darkens and lightens with the scene.
            ColorTransformUtil.fill(colorTransform, 0x6E6D68)
            ColorTransformUtil.multiply(colorTransform, lightCt, colorTransform)
            smokeDisplay.applyColorTransform()
        }

        steam.setColorTransform(lightCt)
        this.body.setColorTransform(lightCt)
        this.colorDob.setColorTransform(lightCt)
        this.tender.setColorTransform(lightCt)
        this.tenderColor.setColorTransform(lightCt)
        this.top.setColorTransform(lightCt)

        engineArmature.getDisplay().setColorTransform(lightCt)
        wheel1?.setColorTransform(lightCt)
        wheel2?.setColorTransform(lightCt)
        wheel3.setColorTransform(lightCt)
        // The headlight shows only at night. It then gets its own "light" transform, held in a
        // local that hides the shared lightCt field.
        headlight.isVisible = context.isNight
        if (headlight.isVisible) {
            val lightCt = headlight.requestColorTransform()
            context.computeColorTransform(lightCt, zScale, "light")
            headlight.applyColorTransform()
        }
    }

    override fun tick(dt: Long) {
        // The animation rate follows train speed: vx 0.05 plays at normal rate, vx 0.1 at double
        // rate, and vx 0 gives a time scale of 0.
        engineArmature.getAnimation().setTimeScale(train.vx / 0.05f)
        if (isPlay) {
            engineArmature.advanceTime(dt)
        }

        // All wheels turn by the same angle, the distance travelled (vx * dt) times
        // dxToAngleFactor with its sign flipped.
        val dg = -(train.vx * dt) * dxToAngleFactor
        wheel1RotatedPart?.let {
            it.rotation = it.rotation + dg
        }
        wheel2RotatedPart?.let {
            it.rotation = it.rotation + dg
        }
        wheel3RotatedPart.setRotation(wheel3RotatedPart.getRotation() + dg)

        // While steam emits and no boost is running, the level drops by 0.001 per unit of dt. From
        // 1 it passes below 0 after about 1000 units, then refills to 1 with boost switched off.
        if (steam.emitting && !train.getReleasingBoostSteam() && !steamLevel.isNaN()) {
            setSteamLevel(steamLevel - 0.001f * dt)
            steam.intensity = steamLevel * 1.0f
            if (steamLevel < 0) {
                setSteamLevel(1f)
                steam.setBoost(false)
            }
        }
        // The base tick runs after this locomotive's own updates.
        super.tick(dt)
    }

    /**
     * Supplies the current weather temperature to both puff emitters.
     */
    private fun getTemperature() = context.weather.temperature.value





}
