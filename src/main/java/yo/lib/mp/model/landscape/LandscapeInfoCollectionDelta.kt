/*
 * Groups per-info deltas by landscape id. Each id keeps its deltas in arrival order, and its list
 * is created on the first put.
 */
package yo.lib.mp.model.landscape

class LandscapeInfoCollectionDelta {
    @Suppress("PropertyName")
    val map = HashMap<String, ArrayList<LandscapeInfoDelta>>()

    fun put(landscapeId: String, delta: LandscapeInfoDelta) {
        var delta_list = map[landscapeId]
        if (delta_list == null) {
            delta_list = ArrayList()
            map[landscapeId] = delta_list

        }
        delta_list.add(delta)
    }
}
