/*
 * Builds the visible load of one goods wagon: a single randomise call resolves a wagon type and
 * runs one builder, which takes sprites from the shared SpriteTree, places them at fixed points
 * (most of them scaled by the landscape vector scale) and tints them. Each setting (type, design,
 * primary color, texture, open-container load) comes first from the van's own field, then from an
 * optional Template, and for some settings from a random pick. The nested Template can fill its
 * own unset fields with random choices before the van reads them. Every builder except the
 * open-container one first tints the trolley top, so the van's container must already hold a
 * "trolley" child that has a "top".
 */
package yo.lib.gl.town.train

import app.random.RandomUtil
import color.ColorTransformUtil
import random.RandomSource
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.DisplayContainer
import rs.lib.mp.pixi.SpriteTree
import yo.lib.mp.gl.landscape.core.LandscapeView
import yo.lib.gl.town.train.GoodsVanKt.BARRELS_POINT
import yo.lib.gl.town.train.GoodsVanKt.COAL_POINT
import yo.lib.gl.town.train.GoodsVanKt.CONTAINER_POINT
import yo.lib.gl.town.train.GoodsVanKt.FLAT_CAR_POINT
import yo.lib.gl.town.train.GoodsVanKt.FLAT_CAR_POLES_POINT
import yo.lib.gl.town.train.GoodsVanKt.NTV_POINT
import yo.lib.gl.town.train.GoodsVanKt.OPEN_CONTAINER_POINT
import yo.lib.gl.town.train.GoodsVanKt.SAND_POINT
import yo.lib.gl.town.train.GoodsVanKt.TANK_CENTER_POINT
import yo.lib.gl.town.train.GoodsVanKt.TANK_POINT
import yo.lib.gl.town.train.GoodsVanKt.WOOD_POINT
import yo.lib.gl.town.train.GoodsVanKt.getContainerDesignRandomiser
import yo.lib.gl.town.train.GoodsVanKt.getOpenContainerTypes
import yo.lib.gl.town.train.GoodsVanKt.getTankDesignRandomiser
import yo.lib.gl.town.train.GoodsVanKt.getVanTypeRandomiser
import yo.lib.gl.town.train.GoodsVanKt.getCOLORS_BANANAS_CONTAINER
import yo.lib.gl.town.train.GoodsVanKt.getCOLORS_CHEM
import yo.lib.gl.town.train.GoodsVanKt.getCOLORS_CHINESE_CONTAINER
import yo.lib.gl.town.train.GoodsVanKt.getCOLORS_COLOMBOS_CONTAINER
import yo.lib.gl.town.train.GoodsVanKt.getCOLORS_CONTAINER
import yo.lib.gl.town.train.GoodsVanKt.getCOLORS_MILK
import yo.lib.gl.town.train.GoodsVanKt.getCOLORS_NTV
import yo.lib.gl.town.train.GoodsVanKt.getCOLORS_SUNRISE_CONTAINER
import yo.lib.gl.town.train.GoodsVanKt.getCOLORS_WHEAT_CONTAINER
import yo.lib.gl.town.train.GoodsVanKt.getICONS_CHEM

/**
 * Extends Van. The spriteTree passed in supplies every load sprite, and the loads are attached to
 * the container and content that come from Van.
 */
class GoodsVan(train: Train, val spriteTree: SpriteTree, landscapeView: LandscapeView, dob: DisplayObject) :
    Van(train, landscapeView, dob) {
    /**
     * "random" is a sentinel that makes randomise take the template's type instead; after
     * randomise this holds the type that was actually resolved.
     */
    var type: String = "random"
    var design: String? = null
    /**
     * -1 means unset: the builders then fall back to the template's color and, for container and
     * NTV vans, to a random palette pick.
     */
    var primaryColor = -1
    /**
     * When null, the template's load is used, and "empty" is used when there is no template.
     */
    var openContainerLoad: String? = null
    var textureName: String? = null
    var template: Template? = null

    init {
        // The attach offset uses the same landscape vector scale as the load offsets below, so it
        // stays consistent with them when the scale changes.
        attachX = 257.2f * getLandscapeVectorScale()
    }


    /**
     * Places the barrels on a flat car with fixed tints; the barrels are added first, so the flat
     * car comes later in the container's child order.
     */
    private fun randomiseBarrels() {
        softBlackTrolleyTop()

        val barrels = spriteTree.findDob("Barrels") as DisplayObject
        barrels.x = BARRELS_POINT.x * getLandscapeVectorScale()
        barrels.y = BARRELS_POINT.y * getLandscapeVectorScale()
        container.addChild(barrels)
        barrels.name = "barrels"
        ColorTransformUtil.tint(barrels.requestColorTransform(), 0x8F7147)
        barrels.applyColorTransform()


        val flatCar = spriteTree.findDob("FlatCar") as DisplayObject
        flatCar.x = FLAT_CAR_POINT.x * getLandscapeVectorScale()
        flatCar.y = FLAT_CAR_POINT.y * getLandscapeVectorScale()
        container.addChild(flatCar)
        flatCar.name = "flatCar"
        ColorTransformUtil.tint(flatCar.requestColorTransform(), 0x785440)
        flatCar.applyColorTransform()

    }

    /**
     * Unlike most offsets, COAL_POINT is not scaled. Index 0 puts the coal before every existing
     * child of container, which is a different parent from content, where the open container
     * itself goes.
     */
    private fun randomiseCoal() {
        val coal = spriteTree.findDob("Coal") as DisplayContainer
        coal.x = COAL_POINT.x
        coal.y = COAL_POINT.y
        container.addChildAt(coal, 0)
        coal.name = "coal"
        ColorTransformUtil.setColor(coal.requestColorTransform(), 0x222222)
    }

    private fun randomiseContainer() {
        softBlackTrolleyTop()

        // This local shadows the Van property of the same name, which is why the wagon's own
        // holder is reached through this.container below.
        val container = spriteTree.createDobWithData("Container") as DisplayObject
        container.x = CONTAINER_POINT.x * getLandscapeVectorScale()
        container.y = CONTAINER_POINT.y * getLandscapeVectorScale()
        this.container.addChild(container)
        container.name = "container"
        // Smart-casts the local to DisplayContainer for the addChild2 calls; if the created object
        // is not a container, the code fails here.
        container as DisplayContainer
        var design = this.design ?: template?.design
        // Color precedence is own field, then template, then a random container color. For
        // example, own -1 with template 0x3A9C5F gives 0x3A9C5F; own -1 with no template falls
        // through to the random pick.
        var primaryColor = primaryColor
        if (primaryColor == -1) {
            primaryColor = template?.primaryColor ?: -1
        }
        if (primaryColor == -1) {
            primaryColor = RandomUtil.randomElement(getCOLORS_CONTAINER())
        }
        var textureName = textureName ?: template?.textureName
        // The texture is tinted with the color as resolved before the design checks run, so the
        // "green" override further down does not reach it.
        if (textureName != null) {
            val texture = spriteTree.addChild2(container, textureName) as DisplayObject
            ColorTransformUtil.tint(texture.requestColorTransform(), primaryColor)
            texture.applyColorTransform()
        }
        // design holds a single string, so at most one of these overlay branches runs; a null or
        // unknown design adds no overlay.
        if (design == "horizon") {
            val horizon = spriteTree.addChild2(container, "horizon") as DisplayObject
            horizon.alpha = 0.8f
            horizon.data = "mirror"
        }
        if (design == "chinese") {
            val chinese = spriteTree.addChild2(container, "chinese") as DisplayObject
            chinese.data = "mirror"
        }

        if (design == "sunrise") {
            val sunrise = spriteTree.addChild2(container, "sunrise") as DisplayObject
            sunrise.alpha = 0.8f
            sunrise.data = "mirror"
        }
        if (design == "colombos") {
            val colombos = spriteTree.addChild2(container, "colombos") as DisplayObject
            colombos.alpha = 0.8f
            colombos.data = "mirror"
        }
        if (design == "wheat") {
            val wheat = spriteTree.addChild2(container, "wheat") as DisplayObject
            wheat.alpha = 0.8f
            wheat.data = "mirror"
        }
        if (design == "bananas") {
            val bananas = spriteTree.addChild2(container, "bananas") as DisplayObject
            bananas.alpha = 0.8f
            bananas.data = "mirror"
        }
        if (design == "green") {
            val green = spriteTree.addChild2(container, "green") as DisplayObject
            green.alpha = 0.8f
            green.data = "mirror"
            // This replaces the resolved color after the texture has already been tinted, so only
            // the body takes this fixed value.
            primaryColor = 0x3A9C5F
        }

        // The body and label are added after any texture and overlay, so they come last in the
        // container's child order.
        val body = spriteTree.addChild2(container, "body") as DisplayObject
        ColorTransformUtil.tint(body.requestColorTransform(), primaryColor)
        body.applyColorTransform()
        val label = spriteTree.addChild2(container, "label") as DisplayObject
        label.alpha = 0.5f
    }

    /**
     * Builds an NTV wagon. It uses the same color precedence as the container wagon but with the
     * NTV palette, and body and top share one tint.
     */
    private fun randomiseNtv() {
        softBlackTrolleyTop()

        val ntv = spriteTree.createDobWithData("NtvVan") as DisplayContainer
        ntv.x = NTV_POINT.x * getLandscapeVectorScale()
        ntv.y = NTV_POINT.y * getLandscapeVectorScale()
        container.addChild(ntv)
        ntv.name = "ntv"
        var primaryColor = primaryColor
        if (primaryColor == -1) {
            primaryColor = template?.primaryColor ?: -1
        }
        if (primaryColor == -1) {
            primaryColor = RandomUtil.randomElement(getCOLORS_NTV())
        }

        // For this wagon, design is checked only for "post", which adds a horn.
        var design = this.design ?: template?.design

        val body = spriteTree.addChild2(ntv, "body") as DisplayObject
        ColorTransformUtil.tint(body.requestColorTransform(), primaryColor)
        body.applyColorTransform()

        val top = spriteTree.addChild2(ntv, "top") as DisplayObject
        ColorTransformUtil.tint(top.requestColorTransform(), primaryColor)
        top.applyColorTransform()

        val label = spriteTree.addChild2(ntv, "label") as DisplayObject
        label.alpha = 0.5f
        if (design == "post") {
            spriteTree.addChild2(ntv, "horn") as DisplayObject
        }
    }

    /**
     * Builds the open container. It skips the trolley-top tint and is added to content rather than
     * container, and its body child gets a fixed tint.
     */
    private fun randomiseOpenContainer() {
        val openContainer = spriteTree.findDob("VanContainer") as DisplayContainer
        openContainer.x = OPEN_CONTAINER_POINT.x
        openContainer.y = OPEN_CONTAINER_POINT.y
        (content as DisplayContainer).addChild(openContainer)
        openContainer.name = "container"
        val body = openContainer.getChildByNameOrNull("body") as DisplayObject
        ColorTransformUtil.tint(body.requestColorTransform(), 0x61403B)
        body.applyColorTransform()
        // The template's field defaults to the non-null "empty", so the final fallback applies
        // only when there is no template. A value other than "coal" or "sand" adds no load.
        var openContainerLoad = this.openContainerLoad ?: template?.openContainerLoad ?: "empty"
        if (openContainerLoad == "coal") {
            randomiseCoal()
        } else if (openContainerLoad == "sand") {
            randomiseSand()
        }
    }

    /**
     * Works like the coal builder: the offset is not scaled and the sand goes in at index 0 of
     * container.
     */
    private fun randomiseSand() {
        val sand = spriteTree.findDob("Sand") as DisplayObject
        sand.x = SAND_POINT.x
        sand.y = SAND_POINT.y
        container.addChildAt(sand, 0)
        sand.name = "sand"
        ColorTransformUtil.setColor(sand.requestColorTransform(), 0xA68C3C)
    }

    private fun randomiseTank() {

        softBlackTrolleyTop()

        // Design and color come from the own field, then the template. Only the "chem" and "oink"
        // branches add a random color when both are unset, and the logo color is read from the
        // template alone.
        var design = design ?: template?.design
        var primaryColor = primaryColor
        if (primaryColor == -1) {
            primaryColor = template?.primaryColor ?: -1
        }
        var baseLogoColor = template?.logoColor ?: -1
        var tankCenterName: String? = null

        val tank = spriteTree.createDobWithData("Tank") as DisplayContainer
        tank.x = TANK_POINT.x
        tank.y = TANK_POINT.y
        container.addChild(tank)
        tank.name = "tank"
        // Body, rails and plates are added before the design branch so that the branches can draw
        // over them. The rails are tinted at the end only if a branch made them visible.
        val body = spriteTree.addChild2(tank, "body") as DisplayObject
        val rails = spriteTree.addChild2(tank, "rails") as DisplayObject
        spriteTree.addChild2(tank, "leftPlate") as DisplayObject
        val rightPlate = spriteTree.addChild2(tank, "rightPlate") as DisplayObject


        // Each branch adds its own overlay and may force primaryColor. tankCenterName picks a
        // separate centre sprite, which only "oil" and "well" set.
        if (design == "milk") {
            tankCenterName = null
            val milk = (spriteTree.addChild2(tank, "milk") as DisplayContainer)
            val label = milk.getChildByNameOrNull("label") as DisplayObject
            label.data = "mirror"
        } else if (design == "chem") {
            tankCenterName = null
            val random = RandomSource.random
            // The color and icon both prefer existing values: the own or template color, then the
            // template iconName, and otherwise a pick from the chem lists.
            if (primaryColor == -1) {
                primaryColor = getCOLORS_CHEM().pick()
            }
            val chem = spriteTree.addChildWithData(tank, "chem") as DisplayContainer
            var iconName = this.template?.iconName
            if (iconName == null) {
                iconName = getICONS_CHEM().pick()
            }
            spriteTree.addChild2(chem, checkNotNull(iconName)) as DisplayObject
            spriteTree.addChild2(chem, "stripe")
            // nextDouble returns a value in [0, 1), so about one chem tank in five gets the dirt
            // overlay.
            if (random.nextDouble() < 0.2) {
                spriteTree.addChild2(chem, "dirt")
            }
            val label = spriteTree.addChild2(chem, "label") as DisplayObject
            label.data = "mirror"
        } else if (design == "sulfuric") {
            val sulfuric: DisplayContainer
            tankCenterName = null
            // The color is forced here whatever the own field or the template says.
            primaryColor = 0x686867
            val chem = spriteTree.addChildWithData(tank, "chem") as DisplayContainer
            val biohazard = spriteTree.addChild2(chem, "biohazard") as DisplayObject
            biohazard.color = 0xE1B365
            val dirt = spriteTree.addChild2(chem, "dirt") as DisplayObject
            dirt.color = 0x474747
            sulfuric = spriteTree.addChild2(chem, "sulfuric") as DisplayContainer
            spriteTree.addChild2(chem, "plateRight") as DisplayObject
            (spriteTree.addChild2(chem, "plateRight") as DisplayObject).also { it.color = 0x555555 }
            val label = sulfuric.getChildByNameOrNull("label") as DisplayObject
            label.data = "mirror"
        } else if (design == "propane") {
            tankCenterName = null
            val chem = spriteTree.addChildWithData(tank, "chem") as DisplayContainer
            val propane = spriteTree.addChild2(chem, "propane") as DisplayContainer
            (spriteTree.addChild2(chem, "plateRight") as DisplayObject).color = 0x555555
            propane.data = "mirror"
        } else if (design == "alcohol") {
            tankCenterName = null
            val alcohol = spriteTree.addChild2(tank, "alcohol") as DisplayContainer
            alcohol.data = "mirror"
        } else if (design == "oink") {
            tankCenterName = null
            if (primaryColor == -1) {
                // With no color set, the choice is a 50/50 pick between two values. labelColor
                // takes the dark value only when the body is 0xffffff; otherwise it stays -1, and
                // the label and plate label keep the sprite's own color.
                primaryColor = if (RandomSource.random.nextDouble() < 0.5) {
                    0xffffff
                } else {
                    0x46413A
                }
            }
            var labelColor = if (primaryColor == 0xffffff) {
                0x46413A
            } else {
                -1
            }


            val oink = (spriteTree.addChild2(tank, "oink") as DisplayContainer)
            // A template logoColor of -1 leaves the oink logo untinted.
            if (baseLogoColor != -1) {
                oink.color = baseLogoColor
            }
            val label = oink.getChildByNameOrNull("label") as DisplayObject
            label.data = "mirror"
            if (labelColor != -1) {
                label.color = labelColor
            }
            val plateLabel = oink.getChildByNameOrNull("plateLabel") as DisplayObject
            if (labelColor != -1) {
                plateLabel.color = labelColor
            }

        } else if (design == "vegOil") {
            tankCenterName = null
            val vegOil = spriteTree.addChild2(tank, "vegOil") as DisplayContainer
            val label = vegOil.getChildByNameOrNull("label") as DisplayObject
            label.data = "mirror"
            val plateLabel = vegOil.getChildByNameOrNull("plateLabel") as DisplayObject
            plateLabel.data = "mirror"
            // Returns early, so for "vegOil" the body and right plate are never tinted and no
            // centre sprite is placed; the "water" branch below does the same.
            return
        } else if (design == "water") {
            tankCenterName = null
            val vegOil = spriteTree.addChild2(tank, "water") as DisplayContainer
            val label = vegOil.getChildByNameOrNull("label") as DisplayObject
            label.data = "mirror"
            val plateLabel = vegOil.getChildByNameOrNull("plateLabel") as DisplayObject
            plateLabel.data = "mirror"
            return
        } else if (design == "oil") {
            tankCenterName = "Oil"
            // Making the rails visible lets the final tint cover them as well, and this oil centre
            // sprite is later drawn at alpha 0.15.
            rails.isVisible = true
            primaryColor = 0x46413A
        } else if (design == "well") {
            tankCenterName = "WellLogo"
            primaryColor = 0xFFDC6B
        } else if (design == "empty") {
            tankCenterName = null
            primaryColor = 0x46413A
        } else {
            tankCenterName = null
        }
        // The centre sprite is looked up by name, placed at the scaled TANK_CENTER_POINT and added
        // as the tank's last child.
        if (tankCenterName != null) {
            val tankCenter = spriteTree.findDob(tankCenterName) as DisplayObject
            tankCenter.x = TANK_CENTER_POINT.x * getLandscapeVectorScale()
            tankCenter.y = TANK_CENTER_POINT.y * getLandscapeVectorScale()
            if (design == "oil") {
                tankCenter.alpha = 0.15f
            }
            tankCenter.data = "mirror"
            tank.addChild(tankCenter)
        }
        // The body and right plate take the final resolved color; the left plate is not tinted
        // here.
        ColorTransformUtil.tint(body.requestColorTransform(), primaryColor)
        body.applyColorTransform()
        ColorTransformUtil.tint(rightPlate.requestColorTransform(), primaryColor)
        rightPlate.applyColorTransform()
        if (rails.isVisible) {
            ColorTransformUtil.tint(rails.requestColorTransform(), primaryColor)
            rails.applyColorTransform()
        }
    }

    /**
     * Builds a wood load: wood, then poles, then the flat car, each at its own scaled point and
     * with a fixed tint.
     */
    private fun randomiseWood() {
        softBlackTrolleyTop()

        val wood = spriteTree.findDob("Wood") as DisplayObject
        wood.x = WOOD_POINT.x * getLandscapeVectorScale()
        wood.y = WOOD_POINT.y * getLandscapeVectorScale()
        container.addChild(wood)
        wood.name = "wood"
        ColorTransformUtil.tint(wood.requestColorTransform(), 0xD99647)
        wood.applyColorTransform()


        val poles = spriteTree.findDob("FlatCarPoles") as DisplayObject
        poles.x = FLAT_CAR_POLES_POINT.x * getLandscapeVectorScale()
        poles.y = FLAT_CAR_POLES_POINT.y * getLandscapeVectorScale()
        container.addChild(poles)
        poles.name = "poles"
        ColorTransformUtil.tint(poles.requestColorTransform(), 0x785440)
        poles.applyColorTransform()

        val flatCar = spriteTree.findDob("FlatCar") as DisplayObject
        flatCar.x = FLAT_CAR_POINT.x * getLandscapeVectorScale()
        flatCar.y = FLAT_CAR_POINT.y * getLandscapeVectorScale()
        container.addChild(flatCar)
        flatCar.name = "flatCar"
        ColorTransformUtil.tint(flatCar.requestColorTransform(), 0x785440)
        flatCar.applyColorTransform()

    }

    /**
     * Softens the black top of the trolley.
     */
    private fun softBlackTrolleyTop() {
        // The van's container must already hold a "trolley" with a "top" child; if either is
        // missing, the non-null cast throws.
        val trolley = container.getChildByNameOrNull("trolley") as DisplayContainer
        val top = trolley.getChildByNameOrNull("top") as DisplayObject
        ColorTransformUtil.tint(top.requestColorTransform(), 0x5555555)
        top.applyColorTransform()
    }

    /**
     * For example, with type "random" and template.type "tank", the tank builder runs and type
     * becomes "tank". If there is no template, or its type is null, the type stays "random" and no
     * builder runs.
     */
    fun randomise() {
        var type = this.type
        if (type == "random") {
            type = template?.type ?: type
        }
        if (type == "openContainer") {
            randomiseOpenContainer()
        } else if (type == "tank") {
            randomiseTank()
        } else if (type == "wood") {
            randomiseWood()
        } else if (type == "barrels") {
            randomiseBarrels()
        } else if (type == "ntv") {
            randomiseNtv()
        } else if (type == "container") {
            randomiseContainer()
        }
        // The resolved type is written back so that later readers see the concrete type instead of
        // the sentinel.
        this.type = type
    }

    /**
     * Holds the settings a van falls back to when its own fields are unset. It uses the same
     * conventions: null or -1 means unset, except that openContainerLoad starts as "empty".
     */
    class Template {
        var textureName: String? = null
        var type: String? = null
        var design: String? = null
        var primaryColor = -1
        var logoColor = -1
        var iconName: String? = null
        var openContainerLoad = "empty"

        /**
         * Fills fields according to the type: the type itself only if it is null, and the NTV
         * color only if it is -1. For containers, the design is chosen if null and the color is
         * always replaced. For open containers, the load is always replaced. For tanks, the design
         * is chosen if null, and milk, chem and oink always replace the color.
         */
        fun randomise() {
            if (type == null) {
                type = getVanTypeRandomiser().pick()
            }
            if (type == "ntv" && primaryColor == -1) {
                primaryColor = RandomUtil.randomElement(getCOLORS_NTV())
            }
            if (type == "container") {
                if (design == null) {
                    design = getContainerDesignRandomiser().pick()
                }
                if (design == "chinese") {
                    primaryColor = getCOLORS_CHINESE_CONTAINER().pick()
                } else if (design == "sunrise") {
                    primaryColor = getCOLORS_SUNRISE_CONTAINER().pick()
                } else if (design == "colombos") {
                    primaryColor = getCOLORS_COLOMBOS_CONTAINER().pick()
                } else if (design == "wheat") {
                    primaryColor = getCOLORS_WHEAT_CONTAINER().pick()
                } else if (design == "bananas") {
                    primaryColor = getCOLORS_BANANAS_CONTAINER().pick()
                } else {
                    // This branch covers "horizon", "green" and any other design with no palette
                    // of its own.
                    primaryColor = RandomUtil.randomElement(getCOLORS_CONTAINER())
                }
            }
            if (type == "openContainer") {
                openContainerLoad = RandomUtil.randomElement(getOpenContainerTypes())
            }
            if (type == "tank") {
                if (design == null) {
                    design = getTankDesignRandomiser().pick()
                }
                if (design == "milk") {
                    primaryColor = getCOLORS_MILK().pick()
                }
                if (design == "chem") {
                    primaryColor = getCOLORS_CHEM().pick()
                    iconName = getICONS_CHEM().pick()
                }
                if (design == "oink") {
                    val random = RandomSource.random
                    primaryColor =
                        if (random.nextDouble() < 0.5) {
                            0xffffff
                        } else {
                            0x46413A
                        }

                    // A dark oink body gets a logo color 70% of the time, so about 0.5 × 0.7 = 35%
                    // of oink templates carry one.
                    if (primaryColor == 0x46413A && random.nextDouble() < 0.7) {
                        logoColor = 0xD77AA2
                    }
                }
            }
        }
    }
}
