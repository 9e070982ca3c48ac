/*
 * Stand-in for the appdata server's files of the other built-in landscapes (they can't be had):
 * each zipped sprite tree "landscape/<id>/<name>" (placeholder art: one dark shape for every symbol
 * that the landscape's parts take from the tree by name). StandInServer serves them.
 */
package stubs.server

import com.google.flatbuffers.FlatBufferBuilder

object StandInLandscapes {
    /**
     * The objects each landscape's trees hold, by landscape folder, as paths: a path's last name is
     * a shape, the names before it are groups. The first names are symbols: a season book builds
     * its parts' objects from them. Parts make the groups they find missing themselves.
     */
    private val SYMBOLS = mapOf(
        "seaside" to listOf("sea_mc/steep1_mc", "sea_mc/steep2_mc", "sea_mc/steep3_mc", "sea_mc/beacon_mc/body_mc", "Yaht",
            "BeaconLight_Lamp", "BeaconLight_Ray", "Cutter"),
        "airport" to listOf("ground_mc", "terminal_mc/lights_mc", "windSock_mc/poleLight_mc", "windSock_mc/pole_mc", "windSock_mc/sock_mc", "Sock", "RunawayCar",
            "BeaconLight_Lamp", "BeaconLight_Ray") + (1..5).flatMap { listOf("lanterns_mc/lantern${it}_mc/body_mc", "lanterns_mc/lantern${it}_mc/light_mc") },
        "valley" to listOf("firs/treeSmall/trunk", "firs/treeMedium/trunk", "firs/treeBig/trunk", "SheepShape",
            "windMill/wheel", "windMill/house"),
        "village2" to listOf("life/ground", "life/house/body") + (1..4).map { "life/house/windows_night/w$it/glass" },
        "town" to WINDOW_SHAPES + listOf("ground", "ozerki/body", "ozerki/snow", "LanternGroundLightMask", "HeartLantern", "monument/body",
            "monument/sweeper/x", "monument/base", "booth/body", "booth/container/stub", "town_hall/clock/face",
            "town_hall/clock/hour_handle", "town_hall/clock/minute_handle", "streetLife/cafe/body",
            "streetLife/cafe/table1/vase", "streetLife/cafe/table2/vase") + (1..10).map { "Poster$it" } +
            listOf("tv_tower", "cell_tower").flatMap { listOf("$it/body", "$it/lights") } +
            TOWN_WINDOWS.flatMap { (house, w) -> listOf("$house/body") + w.map { "$house/windows_night/w$it/glass" } } +
            (1..6).map { "first_line_house_$it" }.flatMap { listOf("$it/door/door_day/door", "$it/door_back/x", "$it/door_back_night/x") } +
            (1..4).flatMap { n -> listOf("lantern$n/body") + listOf("leftLamp", "rightLamp").flatMap { l -> listOf("body", "glow", "light_on", "light_off").map { "lantern$n/$l/$it" } } },
        "americana" to WINDOW_SHAPES + listOf("ozerki/body", "ozerki/snow", "ground1", "ground2", "shadow/x", "waterPump/body", "waterPump/vane",
            "waterPump/wheel", "mountains/mountain1/body", "mountains/mountain2/body", "cinema/marquee/background",
            "cinema/marquee/background_night", "cinema/posterFrame_container/x", "town_hall/clock/face", "town_hall/clock/hour_handle",
            "town_hall/clock/minute_handle", "shop/ladybug", "ValentineHeartSymbol/x", "cafeTable1/vase", "cafeTable2/vase") +
            (1..8).map { "trees/tree$it/body" } +
            listOf("AmericanSniper", "Avatar", "StarWars", "85Minutes", "Anchorman", "PulpFiction", "Legend", "Casablanca",
                "PulpFiction2", "Terminator", "SomeLikeItHot", "Rocky", "Jaws", "ForrestGump").map { "Poster$it" } +
            house("second_line_house_1", 1..3) + house("church", 1..3, "door") + house("cinema", IntRange.EMPTY) +
            house("town_hall", 1..16, "door1", "door2") + house("school", 1..14, "door1", "door2") +
            house("second_line_house_2", 1..9, "door") + house("second_line_house_3", IntRange.EMPTY) +
            house("first_line_house_1", 1..5, "door") + house("shop", 1..2, "door") + house("cafe", 1..2, "door") +
            house("first_line_house_4", 1..9, "door") + house("first_line_house_2", 1..10, "door") +
            house("first_line_house_3", 1..5, "door") +
            listOf("bush1", "bush2", "orangeTree", "bench1", "bench2", "fruitStall", "signForSale", "area2", "area3", "grill",
                "loungePlace", "pool", "postbox").map { "$it/body" } + (1..6).map { "thuya$it/body" } +
            (1..11).map { "fence$it/body" } + (1..4).map { "cafeChair$it/body" } + (1..2).map { "cafeTable$it/body" },
        "station" to WINDOW_SHAPES + listOf("barrel/body", "terminal/clock/face", "terminal/clock/hour_handle", "terminal/clock/minute_handle",
            "terminal/flowers_center/body", "terminal/board1/body", "terminal/board2/body", "terminal/board3/body",
            "terminal/name_board/body", "house3/cock/body", "house3/scissors/body", "LanternGroundLightMask", "HeartLantern") +
            house("house1", 1..3, "door") + house("house2", 1..2, "door") + house("house3", 1..3, "door") +
            house("terminal", 1..4, "door1", "door2", "door3") + house("house4", 1..3, "door") + house("house5", 1..4, "door") +
            house("house6", 1..2) + house("tower", IntRange.EMPTY) + house("house7", 1..2) +
            (1..4).flatMap { n -> listOf("lantern$n/body") + listOf("leftLamp", "rightLamp").flatMap { l -> listOf("body", "glow", "light_on", "light_off").map { "lantern$n/$l/$it" } } },
        "village" to listOf("fence_mc", "trees_mc/body_mc", "trees_mc/snow_mc", "house_mc/body_mc") + (1..6).map { "house_mc/lights_mc/window${it}_mc" },
    )

    /**
     * Empty groups by landscape folder: the containers that parts look up by name (a water part by
     * its whole path) and fill themselves (a part makes one of its own when the tree has none).
     */
    private val GROUPS = mapOf(
        "village" to listOf("balloons", "birds", "distantHills_mc", "glow_mc", "ground_mc", "snowman") + (1..4).map { "hill${it}_mc" },
        "airport" to listOf("balloons_mc", "birds", "cars_mc", "city_mc", "cloud_mc", "kupchino_mc", "planes", "poles_mc",
            "radioTower_mc", "runaway_mc", "trees_mc", "tvTower_mc") + (1..17).map { "beacon${it}_mc" } +
            (2..5).map { "pole${it}_mc" } + listOf(2, 5, 6, 7, 8).map { "sign${it}_mc" },
        "seaside" to listOf("masts_mc", "sky", "waterPart_mc"),
        "oriental" to listOf("balloons", "birds_mc", "bridgeReflection_mc", "bridge_mc", "bushes_mc", "centerGround_mc", "farField_mc",
            "farForest_mc", "farRightForest_mc", "horse_mc", "leftForeground_mc", "leftWaterStones_mc", "pagoda_mc", "piles_mc", "pine_mc",
            "rightForeground_mc", "rightGround_mc", "rightWaterStones_mc", "rocks_mc", "smallTrees_mc", "snowman", "trees_mc", "horse1",
            "water_mc/waterPart_mc") +
            listOf(3, 4, 5, 8).map { "stone${it}_mc" },
        "valley" to listOf("balloons", "barn", "birds", "bridge", "bridgeShadow", "clouds", "fence", "front", "haystack1", "haystack2",
            "hillLeft", "hillRight", "hillRightBackForest", "hillRightFrontForest", "riverBushLeft", "riverBushRight", "sheep", "snowman",
            "stump", "village", "villageHill", "woodland", "river/waterPart_mc") + (1..9).map { "fir$it" } + (1..4).map { "mountain$it" },
        "town" to listOf("angel", "balloons", "birds", "newyearTree", "sceneContext", "secondLine", "smoke", "snowman", "GarlandFineFood",
            "GarlandHouse2", "GarlandHouse3", "GarlandLamps", "GarlandTownhall", "GarlandTree4", "GarlandTree5"),
        "americana" to listOf("balloons", "basket", "birds", "flag2", "garland", "garlandStatic", "newyearTree", "secondLine", "sky",
            "smoke", "snowman", "streetLife"),
        "station" to listOf("flowers", "smoke", "streetLife", "track", "tunnelFront") + (1..4).map { "bench$it" } + (1..8).map { "mountain$it" },
    )

    /** The people and the cat that the town houses' windows show (TownWindowBox). */
    private val WINDOW_SHAPES get() = listOf("CatShadow", "Skeleton") +
        listOf("ManThin", "ManThick", "WomanOnion", "WomanShortHair").flatMap { listOf("${it}Profile", "${it}Front") }

    /** A house of the house engine: its body, the night windows "w<n>" its rooms light and its doors. */
    private fun house(name: String, windows: IntRange, vararg doors: String) = listOf("$name/body") +
        windows.map { "$name/windows_night/w$it/glass" } +
        doors.flatMap { listOf("$name/$it/door_day/door", "$name/${it}_back/x", "$name/${it}_back_night/x") }

    /** The town's houses and the windows their rooms light ("w<n>"). */
    private val TOWN_WINDOWS get() = listOf("second_line_house_1" to IntRange.EMPTY, "second_line_house_2" to 1..3,
        "second_line_house_3" to 0..6, "second_line_house_4" to 0..2, "second_line_house_5" to 1..2, "second_line_house_6" to 0..4,
        "second_line_house_7" to 1..3, "second_line_house_8" to 1..5, "second_line_house_9" to 1..1, "church" to 1..3,
        "town_hall" to 1..5, "first_line_house_1" to 0..7, "first_line_house_2" to 1..10, "first_line_house_3" to 1..8,
        "first_line_house_4" to 1..11, "first_line_house_5" to 1..5, "first_line_house_6" to 1..7, "first_line_house_7" to 1..3)

    /** The shapes that are animated clips (of eight like frames here). */
    private val CLIPS = setOf("Sock")

    private val ZIP = Regex("/landscape/(\\w+)/(\\w+)_\\d+\\.zip")

    /** The file at [path] of the appdata host, null for a file it doesn't have. */
    fun file(path: String): ByteArray? {
        val (id, name) = ZIP.matchEntire(path)?.destructured ?: return null
        val b = FlatBufferBuilder(4096)
        b.finish(StandInOcean.node(b, name, null, children = group(b, SYMBOLS[id].orEmpty().map { it.split("/") }, true) +
            GROUPS[id].orEmpty().map { StandInOcean.node(b, it, null, registered = true) }))
        return StandInOcean.zip(mapOf("$name.png" to StandInOcean.texture(), "$name.bin" to b.sizedByteArray()))
    }

    /** The nodes of [paths], grouped by their first names, in the order they first come. */
    private fun group(b: FlatBufferBuilder, paths: List<List<String>>, symbols: Boolean = false): List<Int> =
        paths.groupBy { it.first() }.map { (name, list) ->
            val rest = list.map { it.drop(1) }.filter { it.isNotEmpty() }
            if (rest.isEmpty()) StandInOcean.image(b, name, StandInOcean.HULL, symbols, if (name in CLIPS) "movieClip" else "image", if (name in CLIPS) 8 else 1)
            else StandInOcean.node(b, name, null, symbols, children = group(b, rest))
        }
}
