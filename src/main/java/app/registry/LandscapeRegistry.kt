/*
 * Extends LandscapeContext with a table of landscape factories keyed by string ids. Each entry is
 * a lambda, so the landscape is built only when its factory is called, and each call gives a new
 * instance. Ids are mapped to landscape classes as listed, and the two village ids build different
 * classes.
 */
package app.registry

import app.landscape.RunawayLandscape
import app.landscape.japan.JapanLandscape
import app.landscape.parts.VillageLandscape
import app.landscape.buildings2.ValleyLandscape
import app.landscape.sky.SkyLandscape
import animals.SummerLandscape
import app.station.StationLandscape2
import app.task.SoundManager
import app.americana.AmericanaLandscape
import landscape.parts.TownLandscape
import observable.LandscapeContext
import ocean.OceanLandscape
import rs.lib.mp.pixi.MpPixiRenderer
import yo.lib.mp.model.location.moment.MomentModel

class LandscapeRegistry(renderer: MpPixiRenderer,
                        momentModel: MomentModel,
						soundManager: SoundManager): LandscapeContext (renderer, momentModel, soundManager){
	init{
		factories.put("com.yowindow.village", { VillageLandscape() })
		// Each SummerLandscape this factory builds is created with debugEnabled set to false.
		factories.put("com.yowindow.village2", { SummerLandscape().apply { debugEnabled = false } })
		factories.put("com.yowindow.sky", { SkyLandscape() })
		factories.put("com.yowindow.town", { TownLandscape() })
		// Named by its full package path, since SeasideLandscape is not imported.
		factories.put("com.yowindow.seaside", { seaside.SeasideLandscape() })
		factories.put("com.yowindow.airport", { RunawayLandscape() })
		factories.put("com.yowindow.oriental", { JapanLandscape() })

		factories.put("com.yowindow.valley", { ValleyLandscape() })

		factories.put("com.yowindow.americana", { AmericanaLandscape() })

		factories.put("com.yowindow.station", { StationLandscape2() })
		factories.put("com.yowindow.ocean", { OceanLandscape() })
	}

}
