// Stand-in for the engine's package u6: random numbers.
package u6

class Random(seed: Long) {
	private val random = kotlin.random.Random(seed)

	fun nextInt(n: Int): Int {
		return random.nextInt(n)
	}
}

// Draws a value with odds proportional to its weight.
class WeightedRandom<T>(private val items: Array<Pair<Float, T>>) {
	fun next(): T {
		var r = kotlin.random.Random.nextDouble(items.sumOf { it.first.toDouble() })
		for ((weight, value) in items) {
			r -= weight
			if (r < 0) return value
		}
		return items.last { it.first > 0 }.second
	}
}
