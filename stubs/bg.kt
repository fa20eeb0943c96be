// Stand-in for the engine's package bg: a horse's (or dog's) script.
package bg

class HorseScript {
	private var mode = 0

	fun mode(): Int {
		return mode
	}

	fun setMode(mode: Int) {
		this.mode = mode
	}
}
