/*
 * Builds randomised goods and passenger trains from sprites and armatures. randomTrain picks one
 * of five goods builders. Each builder creates the Train first, then makes each locomotive and van
 * with a reference to that train and attaches them front to back. Vans in a group share one
 * GoodsVan.Template so they look alike, and van counts come from fixed bases scaled by
 * RandomUtil.nextGaussian. A single PassengerFactory supplies engineers for locomotives and
 * passengers for carriages.
 */
package app.station

import random.RandomSource
import rs.lib.gl.dragonBones.ArmatureFactoryRegistry
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.DisplayContainer
import rs.lib.mp.pixi.SpriteTree
import app.common.DebugFlags
import app.random.RandomUtil
import yo.lib.gl.town.man.ClassicManFactory
import yo.lib.gl.town.street.MenDensityController
import yo.lib.gl.town.train.Carriage
import yo.lib.gl.town.train.DieselLocomotive
import yo.lib.gl.town.train.GoodsVan
import yo.lib.gl.town.train.Locomotive
import yo.lib.gl.town.train.PassengerFactory
import yo.lib.gl.town.train.PassengerTrain
import yo.lib.gl.town.train.SteamerLocomotive
import yo.lib.gl.town.train.Train
import yo.lib.mp.gl.landscape.core.LandscapeView

class TrainFactory(private val landscapeView: LandscapeView, private val spriteTree: SpriteTree, private val armatureFactoryCollection: ArmatureFactoryRegistry, manFactory: ClassicManFactory, menDensityController: MenDensityController) {
	/**
	 * Shared by every locomotive (engineer) and carriage built here, so they all draw people from
	 * the same man factory and density controller.
	 */
	private val passengerFactory = PassengerFactory(manFactory, menDensityController)
	private fun createGoodsVan(train: Train): GoodsVan {
		return GoodsVan(train, spriteTree, landscapeView, spriteTree.findDob("GoodsVan") as DisplayContainer)
	}

	private fun createCarriage(train: PassengerTrain): Carriage {
		return Carriage(train, spriteTree, landscapeView, spriteTree.findDob("SemiCarriage") as DisplayContainer, passengerFactory)
	}

	private fun createContainerTrain(): Train {
		val train = Train(landscapeView, "goods")
		val dieselLocomotive = createDieselLocomotive(train)
		train.attachVan(dieselLocomotive)

		// Number of van groups: 1 or 2, plus 1 at 40%, plus 2 at 10%, so 1 to 5 groups, each with
		// its own template.
		var wagonCount = if (Math.random() < 0.4) 2 else 1
		if (Math.random() < 0.4) wagonCount += 1
		if (Math.random() < 0.1) wagonCount += 2

		for (i in 0 until wagonCount) {
			// The first group has a larger base count than the later ones.
			var vanCount = if (i == 0) 5 else 3
			if (Math.random() < 0.1) vanCount+=(1 + Math.random()*2).toInt() // exceptional case, too long wagons - anomaly
			val template = GoodsVan.Template()
			template.type = "container"
			template.randomise()
			// The base is scaled by the gaussian value, raised by 1 and truncated toward zero. For
			// example, 0.5 * 5 + 1 = 3.5 gives 3 vans, while -0.4 * 5 + 1 = -1 gives an empty
			// range and no vans for this group.
			vanCount = (RandomUtil.nextGaussian() * vanCount + 1).toInt()
			for (j in 0 until vanCount) {
				val van = createGoodsVan(train)
				van.template = template
				van.randomise()
				train.attachVan(van)
			}
		}
		return train
	}

	private fun createDieselLocomotive(train: Train): DieselLocomotive {
		val man = passengerFactory.randomiseEngineer()
		val headLight = spriteTree.findDob("TrainHeadLight") as DisplayObject
		return DieselLocomotive(train, landscapeView, spriteTree.findDob("DieselLocomotive") as DisplayContainer, man, headLight)
	}

	/**
	 * Only called with "steamer" or "diesel" from createMixedGoodsTrain; any other string throws
	 * IllegalArgumentException.
	 */
	private fun createLocomotive(train: Train, type: String): Locomotive {
		return when (type) {
			"steamer" -> createSteamerLocomotive(train)
			"diesel" -> createDieselLocomotive(train)
			else -> throw IllegalArgumentException("Unexpected type, type=$type")
		}
	}

	private fun createOpenContainerTrain(): Train {
		val train = Train(landscapeView, "goods")
		train.attachVan(createSteamerLocomotive(train))
		// Gives 1 to 3 groups, never more than the three load types below, so takeOnce is called
		// at most three times per train.
		var wagonCount = if (Math.random() < 0.4) 2 else 1
		if (Math.random() < 0.4) wagonCount += 1

		val loadTypes = mutableListOf<String?>("empty", "coal", "sand")


		for (i in 0 until wagonCount) {
			val load = RandomUtil.takeOnce(loadTypes)
			// Throws IllegalStateException if takeOnce yields null.
			check(load != null)
			var vanCount = if (i == 0) 5 else 2
			if (Math.random() < 0.1) vanCount+=(1 + Math.random()*2).toInt() // exceptional case too long wagons - anomaly
			vanCount = (RandomUtil.nextGaussian() * vanCount + 1).toInt()
			for (j in 0 until vanCount) {
				val van = createGoodsVan(train)
				van.type = "openContainer"
				van.openContainerLoad = load
				van.randomise()
				train.attachVan(van)
			}
		}
		return train
	}

	private fun createSteamerLocomotive(train: Train): SteamerLocomotive {
		// The pivot flag is set on the registry's factory before every steamer armature build.
		val collectionFactory = armatureFactoryCollection.getOrCreateFactory("train_collection_skeleton")
		collectionFactory.setIncludePivot(true)
		val armature = collectionFactory.buildArmature("SteamerEngine")
		val man = passengerFactory.randomiseEngineer()
		val headLight = spriteTree.findDob("TrainHeadLight") as DisplayObject
		return SteamerLocomotive(train, landscapeView, spriteTree.findDob("Steamer2") as DisplayContainer, armature, man, headLight)
	}

	private fun createTankTrain(): Train {
		val train = Train(landscapeView, "goods")
		val dieselLocomotive = createDieselLocomotive(train)
		train.attachVan(dieselLocomotive)
		var wagonCount = if (Math.random() < 0.4) 2 else 1
		if (Math.random() < 0.4) wagonCount += 1

		for (i in 0 until wagonCount) {
			val template = GoodsVan.Template()
			template.type = "tank"
			template.randomise()
			// Fixed base of 4, raised by RandomUtil.randomInt(2, 5) in 10% of groups before the
			// gaussian scaling.
			var vanCount = 4
			if (Math.random() < 0.1) vanCount+= RandomUtil.randomInt(2, 5) // exceptional case too long wagons - anomaly
			vanCount = (RandomUtil.nextGaussian() * vanCount + 1).toInt()
			for (j in 0 until vanCount) {
				val van = createGoodsVan(train)
				van.template = template
				van.randomise()
				train.attachVan(van)
			}
		}
		return train
	}

	private fun createWoodTrain(): Train {
		val train = Train(landscapeView, "goods")
		val dieselLocomotive = createSteamerLocomotive(train)
		train.attachVan(dieselLocomotive)
		// Wood trains use a single van count with no groups or template; each van randomises
		// itself after its type is set.
		val vanCount = RandomSource.random.nextInt(3, 9)
		for (j in 0 until vanCount) {
			val van = createGoodsVan(train)
			van.type = "wood"
			van.randomise()
			train.attachVan(van)
		}
		return train
	}

	/**
	 * Each branch draws a fresh Math.random, so the chances compound: open-container 5%, wood
	 * 4.75%, tank about 9.0%, container about 8.1%, and mixed goods about 73.1%.
	 */
	fun randomTrain(): Train {
		return if (Math.random() < 0.05) {
			createOpenContainerTrain()
		} else if (Math.random() < 0.05) {
			createWoodTrain()
		} else if (Math.random() < 0.1) {
			createTankTrain()
		} else if (Math.random() < 0.1) {
			createContainerTrain()
		} else {
			createMixedGoodsTrain()
		}
	}

	fun createMixedGoodsTrain(): Train {
		val train = Train(landscapeView, "goods")
		// 2 groups at 90%, else 1, plus three independent increments, giving 1 to 5 groups.
		var wagonCount = if (Math.random() < 0.9) 2 else 1
		if (Math.random() < 0.5) wagonCount += 1
		if (Math.random() < 0.5) wagonCount += 1
		if (Math.random() < 0.1) wagonCount += 1
		val vans = mutableListOf<GoodsVan>()
		// Cleared as soon as any randomised van turns out to be a container or tank. This is why
		// the locomotive can only be chosen after all vans exist.
		var steamer = true
		for (i in 0 until wagonCount) {
			var vanCount = 3.0
			vanCount = RandomUtil.nextGaussian() * vanCount + 1
			val template = GoodsVan.Template()
			template.randomise()
			for (j in 0 until vanCount.toInt()) {
				val van = createGoodsVan(train)
				van.template = template
				van.randomise()
				if (van.type == "container" || van.type == "tank") {
					steamer = false
				}
				vans.add(van)
			}
		}

		var type = "diesel"
		// A train with no container or tank vans gets a steamer 90% of the time; every other train
		// gets a diesel.
		if (steamer && Math.random() < 0.9) {
			type = "steamer"
		}

		// Vans were buffered in a list so that the locomotive, attached here, ends up first.
		train.attachVan(createLocomotive(train, type))
		for (van in vans) {
			train.attachVan(van)
		}
		return train
	}

	fun createTexturedTankTrain(): Train {
		val train = Train(landscapeView, "goods")
		val dieselLocomotive = createDieselLocomotive(train)
		train.attachVan(dieselLocomotive)
		val vanCount = RandomSource.random.nextInt(3, 6)
		// Every van shares this one tank template with a fixed texture name.
		val template = GoodsVan.Template()
		template.type = "tank"
		template.textureName = "texture"
		template.randomise()
		for (j in 0 until vanCount) {
			val van = createGoodsVan(train)
			van.template = template
			van.randomise()
			train.attachVan(van)
		}
		return train
	}

	fun createPassengerTrain(): Train {
		val train = PassengerTrain(landscapeView)

		// The debug colour is set before train.randomise; the post van below reads carriageColor
		// after randomise.
		if (DebugFlags.useDebugColor) {
			train.carriageColor = 0x517840
		}

		train.randomise()
		// A post van replaces the third carriage in 30% of trains, or always when the debug colour
		// flag is on.
		val withPost = Math.random() < 0.3 || DebugFlags.useDebugColor
		train.attachVan(createSteamerLocomotive(train))
		val carriage1 = createCarriage(train)
		carriage1.first = true
		carriage1.randomise()
		train.attachVan(carriage1)
		val carriage2 = createCarriage(train)
		// The second carriage is marked last only when the post van follows it; otherwise the
		// third carriage carries the last flag.
		carriage2.last = withPost
		carriage2.randomise()
		train.attachVan(carriage2)
		if (withPost) {
			val post = GoodsVan.Template()
			post.type = "ntv"
			post.design = "post"
			// Read after train.randomise so that the post van uses the same colour as the
			// carriages.
			post.primaryColor = train.carriageColor
			post.randomise()
			val van = createGoodsVan(train)
			van.template = post
			van.randomise()
			train.attachVan(van)
		} else {
			val carriage3 = createCarriage(train)
			carriage3.last = true
			carriage3.randomise()
			train.attachVan(carriage3)
		}
		return train
	}
}
