package app.random

import kotlin.math.floor

class WaitingPool
/**
 * @param limit wait queue size at which its elements start being returned to the pool.
 * If limit is -1 or greater than size, limit is reset to size.
 * @param threshold wait queue size at which drain mode returns elements to the pool and is turned off.
 * Reset to -1 if it does not exceed limit.
 * @param seed random seed
 */(
        /**
         * number of elements in the pool
         */
        private val size: Int, limit: Int = -1, threshold: Int = -1, seed: Float = Float.NaN
) {
    /**
     * wait queue size at which its elements start being returned to the pool
     */
    private var limit: Int

    /**
     * wait queue size at which drain mode returns elements to the pool and is turned off
     */
    private var threshold: Int

    /**
     * holds pool of values; taken out values are added to waitQueue
     */
    private lateinit var pool: ArrayList<Int>

    /**
     * holds values while waiting for being included back to pool
     */
    private val waitQueue = ArrayList<Int>()

    /**
     * when true, the wait queue is drained below limit once it reaches threshold
     */
    private var draining = true

    /**
     * random generator
     */
    private val random: RandomGenerator

    init {
        var limit1 = limit
        if (limit1 == -1 || limit1 > size) {
            limit1 = size
        }
        this.limit = limit1
        this.threshold = threshold
        // A threshold that does not exceed limit is turned off (-1).
        if (this.limit != -1) {
            if (threshold <= this.limit) {
                this.threshold = -1
            }
        }
        random = RandomGenerator(seed)
        fillPool()
    }

    private fun fillPool() {
        pool = ArrayList(size)
        for (i in 0 until size) {
            pool.add(i)
        }
    }

    operator fun next(): Int {
        if (size == -1) {
            return -1
        }
        val rand = random.nextFloat()
        // rand is below 1, so i lies in [0, pool.size).
        val i = floor(rand * pool.size).toInt()
        val element = pool[i]
        var activeLimit = limit
        // While draining, threshold replaces limit as the queue size that triggers a return to the
        // pool.
        if (draining && threshold != -1) {
            activeLimit = threshold
        }
        // Picked elements leave the pool and wait in the queue, so they cannot repeat until they
        // are returned. Example: size 10, limit 3, and draining already off: after the third pick,
        // the oldest waiting element goes back.
        if (activeLimit != -1) {
            pool.removeAt(i)
            waitQueue.add(element)
            if (waitQueue.size >= activeLimit) {
                if (draining) {
                    // The first drain moves the oldest elements back until the queue is below
                    // limit, leaving limit - 1 waiting. Later picks then return one element each.
                    while (waitQueue.size != 0 && (limit == -1 || waitQueue.size >= limit)) {
                        val removedElement = waitQueue.removeAt(0)
                        pool.add(removedElement)
                    }
                    draining = false
                } else {
                    val removedElement = waitQueue.removeAt(0)
                    pool.add(removedElement)
                }
            }
        }
        return element
    }
}
