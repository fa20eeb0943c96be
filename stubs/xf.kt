// Stand-in for the engine's package xf: the landscape, its host and its context.
package xf

import a7.Utils
import rs.lib.mp.pixi.Container

open class Landscape

class HostLandscape(private val host: Host) : Landscape() {
	fun host(): Host {
		return host
	}
}

class Host(private val container: Container, private val iconCounter: IconCounter? = null) {
	fun container(): Container {
		return container
	}

	fun iconCounter(): IconCounter? {
		return iconCounter
	}
}

class IconCounter {
	private val counts = linkedMapOf<Int, Int>()

	fun setCount(type: Int, count: Int) {
		counts[type] = count
	}

	fun forEachCount(callback: (Int, Int) -> Unit) {
		counts.forEach { (type, count) -> callback(type, count) }
	}
}

class LandscapeView(private val landscape: Landscape, private val context: LandscapeContext) {
	fun landscape(): Landscape {
		return landscape
	}

	fun context(): LandscapeContext {
		return context
	}
}

class LandscapeContext(seasonId: String) {
	var mode = 0
	val moment = Moment()
	val daylight = Daylight(moment)
	val state = State()
	private val weather = Weather()
	private val seasonInfo = SeasonInfo(seasonId)

	fun weather(): Weather {
		return weather
	}

	fun seasonInfo(): SeasonInfo {
		return seasonInfo
	}
}

class Moment {
	var time = 0L

	fun localTime(): Long {
		return time
	}
}

class Daylight(private val moment: Moment) {
	fun isNight(): Boolean {
		return Utils.hourOf(moment.localTime()) !in 6..20
	}
}

class State {
	var active = false

	fun isActive(): Boolean {
		return active
	}
}

class SeasonInfo(var seasonId: String)

class Weather {
	val temperature = Temperature()
	val sky = Sky()
	val onChange = Signal()
}

class Temperature {
	var value = 0f
}

class Sky {
	val precipitation = Precipitation()
}

class Precipitation {
	var falling = false

	fun isPrecipitation(): Boolean {
		return falling
	}
}

class Signal {
	private val listeners = mutableListOf<(Any?) -> Unit>()

	fun add(listener: (Any?) -> Unit) {
		listeners.add(listener)
	}

	fun remove(listener: (Any?) -> Unit) {
		listeners.remove(listener)
	}

	fun dispatch(value: Any?) {
		listeners.toList().forEach { it(value) }
	}
}
