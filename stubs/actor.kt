// Stand-in for the engine's package rs.lib.mp.gl.actor: runs one script at a time for an actor.
package rs.lib.mp.gl.actor

import rs.lib.mp.pixi.DisplayObject
import v6.Script

open class ActorController(val actor: DisplayObject) {
	var script: Script? = null
	var isStarted = false
		private set
	var isDisposed = false
		private set

	fun runScript(script: Script, listener: Script.Listener) {
		this.script?.cancel()
		// Set before the start: a script that ends at once may start the next one from its listener.
		this.script = script
		script.listener = listener
		script.start()
	}

	fun load() {
		doLoad()
	}

	fun start() {
		isStarted = true
		doStart()
	}

	fun tick(delta: Long) {
		script?.tick(delta)
		doTick(delta)
	}

	fun dispose() {
		isDisposed = true
		script?.cancel()
		doDispose()
	}

	open fun doLoad() {}

	open fun doStart() {}

	open fun doTick(delta: Long) {}

	open fun doDispose() {}
}
