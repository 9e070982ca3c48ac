package observable

/**
 * The number of people out in a landscape's streets, as its street life last counted them.
 */
class PopulationCounter {
    var count = 0
        private set

    fun update(value: Int) {
        count = value
    }
}
