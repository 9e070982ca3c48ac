package app.util

import collection.SimpleMap

object ParamsUtil {
    /**
     * A copy of the parameters as they stand now; later changes to params do not reach it.
     */
    @JvmStatic
    fun toMap(params: SimpleMap<String, String>): SimpleMap<String, String> {
        val map = SimpleMap<String, String>()
        for (key in params.keys()) {
            map.put(key, params.get(key))
        }
        return map
    }
}
