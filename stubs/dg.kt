// Stand-in for the engine's package dg: a horse's controller.
package dg

class HorseController {
	var isReleased = false
		private set

	fun release() {
		isReleased = true
	}
}
