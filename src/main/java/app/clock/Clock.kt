package app.clock

/** The device clock in ms. */
fun nowMillis(): Long = System.currentTimeMillis()
