/*
 * Acts as the container part for the sea scene. Its init sets up the water projection and adds the
 * waves, yachts, cutters, motor vessels, masts, sky and three snowy steep-ground parts. On attach,
 * it creates one display container per channel config and places each one just under its anchor
 * steep clip, so boats in a channel are drawn behind the matching ground. Boat parts look up these
 * containers by index, so channels exist only between doAttach and doDetach.
 */
package seaside

import sky.SkyPart
import app.common.DebugFlags
import app.gl.Projection2
import rs.lib.mp.pixi.DisplayContainer
import yo.lib.mp.gl.landscape.core.LandscapePart
import yo.lib.mp.gl.landscape.parts.SnowGroundPart

class Sea() : LandscapePart("sea_mc") {
	companion object {
		private var parallaxDistance: Float = 800f
		private var waveHeight: Float = 120f
		val steepPositions:FloatArray = floatArrayOf(600f, 680f, 1500f)
		@JvmField
		var channelConfigs:Array<ChannelConfig>
		@JvmField
		var boatY = 200f

		init {
			// The array index is the channel number used by the boat parts, and the last value
			// names the anchor clip (null for none).
			channelConfigs = arrayOf(
				ChannelConfig(76.3f, 895.3f, 0f, 0f, 265f, 655f, null),
				ChannelConfig(71.3f, 851.3f, 0f, 0f, 785f, 800f, "steep1_mc"),
				ChannelConfig(76.3f, 613.3f, 0f, 0f, 1055f, 1535f, "steep2_mc"),
				ChannelConfig(51.300003f, 514.3f, 0f, 0f, 2200f, 2200f, "steep3_mc")
			)
		}
	}

	val waterModel = Projection2()
	var channels:Array<DisplayContainer> = arrayOf()
		private set
	private val waves:WavesPart
	private val yachts:FaunaSpawner
	private val ships:CuttersPart
	private val motorVessels:MotorVesselsPart
	private val seaPart:MastsPart
	private val sky:SkyPart

	init {
		waterModel.setFocal(waveHeight)
		waterModel.setDepth(150f)
		this.parallaxDistance = Sea.parallaxDistance

		waves = WavesPart()
		add(waves)

		yachts = FaunaSpawner()
		add(yachts)

		ships = CuttersPart()
		add(ships)

		motorVessels = MotorVesselsPart()
		add(motorVessels)

		seaPart = MastsPart()
		add(seaPart)

		sky = SkyPart()
		if(DebugFlags.isTest) {
			sky.setPlay(false)
			sky.seek(350f)
		}
		add(sky)

		var i = 0
		val n = steepPositions.size
		while (i < n) {
			val x = steepPositions[i]
			// The pre-increment names positions 0..2 as steep1_mc, steep2_mc and steep3_mc, which
			// matches the anchor names in channelConfigs.
			add(SnowGroundPart("steep" + (++i) + "_mc", x))
		}

	}

	override fun doAttach() {
		val parent = container
		channels = channelConfigs.mapIndexed { index, channelConfig ->
			val child = DisplayContainer()
			child.name = "channel" + (index + 1) + "_mc"
			val anchorName = channelConfig.anchorName
			if (anchorName != null) {
				val anchor = parent.getChildByName(anchorName)
				// Inserting at the anchor's index pushes the anchor up by one, so the channel is
				// drawn just below it.
				val i = parent.children.indexOf(anchor)
				parent.addChildAt(child, i)
			}
			else parent.addChild(child)
			child
		}.toTypedArray()
	}

	override fun doDetach() {
		var i = 0
		val n = channels.size
		while (i < n) {
			val child = channels[i]
			child.requireParent().removeChild(child)
			i++
		}
		// Clearing the array after removal means no boat part can reach a detached channel.
		channels = arrayOf()
	}
}
