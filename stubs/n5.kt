// Stand-in for the engine's package n5: debug flag and clock.
package n5

object Debug {
	var isEnabled = false
}

object Platform {
	fun now(): Long {
		return System.currentTimeMillis()
	}
}
