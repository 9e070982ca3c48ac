package app.indicator

import yo.lib.mp.model.location.moment.MomentModel

/**
 * The data a moment panel shows: its moment model.
 */
class IndicatorModel(val momentModel: MomentModel)
