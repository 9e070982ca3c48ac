package precipitation

import math.interpolation.LinearInterpolator2
import math.interpolation.SamplePoint

/**
 * How strongly the rain shows by the brightness of the light (0 dark .. 1 bright): faint streaks
 * at night, full ones by day.
 */
class IntensityCurve : LinearInterpolator2(arrayOf(SamplePoint(0f, 0.35f), SamplePoint(1f, 1f)))
