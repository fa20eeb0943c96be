// Stand-in for the engine's package v6: scripts driven by ticks.
package v6

open class Script {
	interface Listener {
		fun onEvent(s: Script)
	}

	var listener: Listener? = null
	var isRunning = false
		private set

	fun start() {
		isRunning = true
		doStart()
	}

	fun tick(delta: Long) {
		if (isRunning) doTick(delta)
	}

	// Stops, then tells the listener.
	fun finish() {
		if (!isRunning) return
		isRunning = false
		doFinish()
		listener?.onEvent(this)
	}

	// Stops without telling the listener.
	fun cancel() {
		if (!isRunning) return
		isRunning = false
		doFinish()
	}

	open fun doStart() {}

	open fun doTick(delta: Long) {}

	open fun doFinish() {}
}

class WaitScript(val delay: Int) : Script() {
	private var elapsed = 0L

	override fun doStart() {
		elapsed = 0
	}

	override fun doTick(delta: Long) {
		elapsed += delta
		if (elapsed >= delay) finish()
	}
}
