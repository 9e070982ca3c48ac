/*
 * Pairs a weight with a Producer that weightedChoice runs when chosen.
 */
package app.random

import app.util.Producer

class WeightedCode(val weight: Float, val code: Producer)
