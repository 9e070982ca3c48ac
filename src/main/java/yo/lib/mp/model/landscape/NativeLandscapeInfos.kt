/*
 * Registers a fixed set of built-in landscapes from description texts held in this object. load
 * walks DESCRIPTIONS in array order and turns each text into an info object through
 * NativeLandscapeDescription.createInfo. It then sets trial values for two specific ids and puts
 * every info, adjusted or not, into the shared LandscapeInfoCollection. Code that looks these
 * landscapes up in the collection therefore depends on load having run first.
 */
package yo.lib.mp.model.landscape

object NativeLandscapeInfos {
    /**
     * Each entry is a JSON-like text with unquoted keys, numbers given as strings and raw line
     * breaks inside the about strings, so reading these texts depends on createInfo. The Ocean
     * entry also mixes in quoted keys and extra water, propertiesUi and surpriseMenuUi sections,
     * and the Sky entry has neither horizonLevel nor portrait. In most entries the portrait pivot
     * y equals the height, for example 960 for a 960 by 960 landscape. Experiment is the
     * exception: its pivot y of 780 matches its yMinPan.
     */
    private val DESCRIPTIONS = arrayOf(
        NativeLandscapeDescription("{name:\"Village\", type:\"plugin\", id:\"com.yowindow.village\",\n   width:\"960\", height:\"960\", horizonLevel:\"785\",\n\tportrait:{\n\t\tpivot:{\n\t\t\tx:\"420\",\n\t\t\ty:\"960\"\n\t\t},\n\t\tundisclosedSize: {\n\t\t\twidth:\"540\",\n\t\t\theight:\"0\"\n\t\t}\n\t},\nabout:\"(C) Example Studio\nArt: John Carver\nProgramming: Sam Porter\"\n}"),
        NativeLandscapeDescription("{\n    name:\"Experiment\", \n    type:\"plugin\", \n    id:\"com.yowindow.village2\",\n    width:\"960\", \n    height:\"960\", \n    horizonLevel:\"610\",\n    yMinPan:\"780\",\n\tportrait:{\n\t\tpivot:{\n\t\t\tx:\"420\",\n\t\t\ty:\"780\"\n\t\t},\n\t\tundisclosedSize: {\n\t\t\twidth:\"500\",\n\t\t\theight:\"0\"\n\t\t}\n\t},\n    landscape:{\n\t\tpivot: {\n\t\t\tx: \"420\",\n            y: \"760\"\n        },\n        undisclosedSize: {\n            width:\"960\",\n            height:\"0\"\n        }\n    },\nabout:\"(C) Example Studio\nArt: John Carver, Ann Fielding\nProgramming: Sam Porter\"\n}"),
        NativeLandscapeDescription("{name: \"Town\", type: \"plugin\", id: \"com.yowindow.town\",\n   width: \"1200\", height: \"1200\", horizonLevel: \"852\",\n   hudConflictLevel : \"731\",\n   about: \"(C) Example Studio\nArt: Nora Gale, John Carver, Eric Stone\nProgramming: Sam Porter\",\n\tportrait:{\n\t\tpivot:{\n\t\t\tx:\"600\",\n\t\t\ty:\"1200\"\n\t\t},\n\t\tundisclosedSize: {\n\t\t\twidth:\"800\",\n\t\t\theight:\"0\"\n\t\t}\n\t}\n}"),
        NativeLandscapeDescription("{name: \"Americana\", type: \"plugin\", id: \"com.yowindow.americana\",\n   width: \"1200\", height: \"1200\", horizonLevel: \"815\",\n   hudConflictLevel : \"731\",\n   about: \"(C) Example Studio\nArt: Art: Tina Brook, Evan K. Reed\nProgramming: Sam Porter\",\n\tportrait:{\n\t\tpivot:{\n\t\t\tx:\"600\",\n\t\t\ty:\"1200\"\n\t\t},\n\t\tundisclosedSize: {\n\t\t\twidth:\"800\",\n\t\t\theight:\"0\"\n\t\t}\n\t}\n}"),
        NativeLandscapeDescription("{name: \"Station\", type: \"plugin\", id: \"com.yowindow.station\",\n   width: \"1200\", height: \"1200\", horizonLevel: \"860\",\n   hudConflictLevel : \"740\",\n   about: \"(C) Example Studio\nArt: Tina Brook, Evan K. Reed\nProgramming: Sam Porter\",\n\tportrait:{\n\t\tpivot:{\n\t\t\tx:\"600\",\n\t\t\ty:\"1200\"\n\t\t},\n\t\tundisclosedSize: {\n\t\t\twidth:\"800\",\n\t\t\theight:\"0\"\n\t\t}\n\t}\n}"),
        NativeLandscapeDescription("{name: \"Valley\", type: \"plugin\", id: \"com.yowindow.valley\",\n   width: \"960\", height: \"960\", horizonLevel: \"750\",\n   about: \"(C) Example Studio\nArt: John Carver, Leo Marsh\nProgramming: Sam Porter\",\n\tportrait:{\n\t\tpivot:{\n\t\t\tx:\"480\",\n\t\t\ty:\"960\"\n\t\t},\n\t\tundisclosedSize: {\n\t\t\twidth:\"640\",\n\t\t\theight:\"0\"\n\t\t}\n\t}\n}"),
        NativeLandscapeDescription("{name: \"Seaside\", type: \"plugin\", id: \"com.yowindow.seaside\",\n    width: \"960\", height: \"960\", horizonLevel: \"715\",\n    about: \"(C) Example Studio\nArt: Leo Marsh, John Carver\nProgramming: Sam Porter\",\n\tportrait:{\n\t\tpivot:{\n\t\t\tx:\"480\",\n\t\t\ty:\"960\"\n\t\t},\n\t\tundisclosedSize: {\n\t\t\twidth:\"640\",\n\t\t\theight:\"0\"\n\t\t}\n\t}\n}"),
        NativeLandscapeDescription("{name: \"Airport\", type: \"plugin\", id: \"com.yowindow.airport\",\n   width: \"960\", height: \"960\", horizonLevel: \"806\",\n   about: \"(C) Example Studio\nArt: Nora Gale, John Carver\nProgramming: Sam Porter\",\n\tportrait:{\n\t\tpivot:{\n\t\t\tx:\"480\",\n\t\t\ty:\"960\"\n\t\t},\n\t\tundisclosedSize: {\n\t\t\twidth:\"640\",\n\t\t\theight:\"0\"\n\t\t}\n\t}\n}"),
        NativeLandscapeDescription("{name: \"Pagoda\", type: \"plugin\", id: \"com.yowindow.oriental\",\n   width: \"960\", height: \"960\", horizonLevel: \"795\",\n   about: \"(C) Example Studio\nArt: Nora Gale, John Carver\nProgramming: Sam Porter\",\n\tportrait:{\n\t\tpivot:{\n\t\t\tx:\"480\",\n\t\t\ty:\"960\"\n\t\t},\n\t\tundisclosedSize: {\n\t\t\twidth:\"640\",\n\t\t\theight:\"0\"\n\t\t}\n\t}\n}"),
        NativeLandscapeDescription("\n{\n    name:\"Ocean\", \n    type:\"plugin\", \n    id:\"com.yowindow.ocean\",\n    width:\"960\", \n    height:\"200\", \n    horizonLevel:\"0\",\n    yMaxPan:\"150\",\n    about:\"(C) Example Studio\",\n\tportrait:{\n\t\tpivot:{\n\t\t\tx:\"480\",\n\t\t\ty:\"200\"\n\t\t},\n\t\tundisclosedSize: {\n\t\t\twidth:\"400\",\n\t\t\theight:\"0\"\n\t\t}\n\t},\n\tlandscape:{\n\t\tpivot:{\n\t\t\tx:\"480\",\n\t\t\ty:\"200\"\n\t\t},\n\t\tundisclosedSize: {\n\t\t\twidth:\"960\",\n\t\t\theight:\"0\"\n\t\t}\n\t},\n    \"water\": {\n        \"type\": \"ocean\",\n        \"horizonLevel\": 0,\n        \"cameraAltitudeMeters\": 10,\n        \"cameraFieldOfViewDegrees\": 70,\n        \"reflectionShift\": 0.0,\n        \"oceanFlowDirectionDegrees\" : 0,\n        \"color\":\"#0d6ea6\"\n    },\n    \"propertiesUi\": [\n        {\n            \"type\": \"checkBox\",\n            \"id\": \"fishAndShips\",\n            \"label\": \"Fish and ships\",\n            \"default\": \"true\"\n        },\n        {\n            \"type\": \"checkBox\",\n            \"id\": \"sand\",\n            \"label\": \"Sand\",\n            \"default\": \"true\"\n        }\n        ,\n        {\n            \"type\": \"checkBox\",\n            \"id\": \"ice\",\n            \"label\": \"Ice\",\n            \"default\": \"false\"\n        }\n    ],\n    \"surpriseMenuUi\": [\n        {\n            \"id\": \"titanic\",\n            \"label\": \"Titanic\",\n            \"emoji\": \"\ud83d\udef3\"\n        },\n        {\n            \"id\": \"yellowSubmarine\",\n            \"label\": \"Yellow submarine\",\n            \"emoji\": \"\ud83c\udf3c\"\n        }\n    ]\n    \n}"),
        NativeLandscapeDescription("{name: \"Sky\", type: \"plugin\", id: \"com.yowindow.sky\",\n   width: \"1280\", height: \"1280\",\n   about: \"(C) Example Studio\nArt: John Carver\nProgramming: Sam Porter\"\n}"),
    )

    /**
     * A const val is inlined at compile time, so code reading this path gets the literal value
     * directly.
     */
    const val ASSETS_SHARE_PATH: String = "landscape/share"

    /**
     * Each call builds fresh info objects from the same texts and puts them again, one per
     * description and in array order.
     */
    fun load() {
        for (description in DESCRIPTIONS) {
            val info = description.createInfo()
            // The check uses the id that createInfo read from the description text. It runs before
            // put, so the collection receives the info with a 7-day trial that is not a rewarded
            // trial.
            if ("com.yowindow.station" == info.id) {
                info.trialDaysCounter = 7
                info.isRewardedTrial = false
            }
            // The Ocean landscape gets the same trial settings as Station. Ids not matched here
            // keep whatever trial values createInfo gave them.
            if ("com.yowindow.ocean" == info.id) {
                info.trialDaysCounter = 7
                info.isRewardedTrial = false
            }
            // Every description reaches this line, so all entries are put, whether or not their
            // trial values were overridden above.
            LandscapeInfoCollection.put(info)
        }
    }
}
