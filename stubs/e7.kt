// Stand-in for the engine's package e7: math utilities.
package e7

import kotlin.random.Random

object Mathf {
	// Moves value at random by up to ±spread, not below min.
	fun randomize(value: Float, spread: Float, min: Float): Float {
		return maxOf(min, value + (Random.nextFloat() * 2 - 1) * spread)
	}
}
