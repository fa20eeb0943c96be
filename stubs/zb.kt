// Stand-in for the engine's package zb: a creature of the landscape.
package zb

import rs.lib.mp.pixi.Container
import xf.LandscapeView

class Creature(val landscapeView: LandscapeView, name: String, private val skin: Any?) : Container(name) {
	val context get() = landscapeView.context()

	// The creature's own script, such as a dog's HorseScript.
	var script: Any? = null
	var isReady = false
		private set
	private val callbacks = mutableListOf<() -> Unit>()

	fun skin(): Any? {
		return skin
	}

	fun whenReady(callback: () -> Unit) {
		if (isReady) callback() else callbacks.add(callback)
	}

	// Called by the host once the creature is loaded.
	fun ready() {
		isReady = true
		callbacks.forEach { it() }
		callbacks.clear()
	}
}
