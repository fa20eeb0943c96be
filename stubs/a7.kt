// Stand-in for the engine's package a7: time utilities.
package a7

object Utils {
	fun hourOf(localTime: Long): Int {
		return (localTime / 3_600_000 % 24).toInt()
	}
}
