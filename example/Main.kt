// Plays the engine's part: builds a landscape from the arguments and lets the creature live in it
// for 10 simulated minutes, printing each script that starts.
package example

import bc.SpineObject
import bc.SpineSkin
import bg.HorseScript
import creature.CreatureController
import rs.lib.mp.pixi.Container
import v6.Script
import xf.Host
import xf.HostLandscape
import xf.IconCounter
import xf.LandscapeContext
import xf.LandscapeView
import zb.Creature

/**
 * Expects SEASON, TEMPERATURE and HOUR, plus an optional fourth argument that turns rain on only
 * when it is exactly "rain". With fewer than three or more than four arguments, or a temperature
 * or hour that does not parse, it prints the usage line and returns, for example "summer 12.5 7
 * rain".
 */
fun main(args: Array<String>) {
	val temperature = args.getOrNull(1)?.toFloatOrNull()
	val hour = args.getOrNull(2)?.toIntOrNull()
	if (args.size !in 3..4 || temperature == null || hour == null) {
		println("usage: SEASON TEMPERATURE HOUR [rain]")
		return
	}
	val context = LandscapeContext(args[0])
	// Converts the hour to milliseconds, so hour 7 gives 25,200,000. Daylight takes that hour
	// modulo 24 and treats any hour outside 6..20 as night.
	context.moment.time = hour * 3_600_000L
	context.weather().temperature.value = temperature
	context.weather().sky.precipitation.falling = args.getOrNull(3) == "rain"

	val container = Container()
	val iconCounter = IconCounter()
	iconCounter.setCount(3, 2)
	val view = LandscapeView(HostLandscape(Host(container, iconCounter)), context)
	val skin = SpineObject(true)
	val creature = Creature(view, "creature", SpineSkin(skin))
	// The dog has no skin. It is given its HorseScript and marked ready at once, so any whenReady
	// callback on it runs immediately.
	val dog = Creature(view, "dog", null)
	dog.script = HorseScript()
	dog.ready()
	container.addChild(creature)
	container.addChild(dog)
	container.addChild(Creature(view, "chicken", SpineSkin(SpineObject(true))))

	val controller = CreatureController(creature)
	controller.load()
	controller.start()
	var last: Script? = null
	// Runs 6001 ticks of 100 ms, covering 0 to 600 simulated seconds. A line is printed only when
	// the current script is a different object, compared by reference, including the first null.
	// Each line shows the time, the script's class name (null when none) and the skin's last
	// animation.
	for (step in 0..6000) {
		val script = controller.getCurrentScript()
		if (script !== last) {
			println("%6.1f s  %-15s %s".format(step / 10f, script?.javaClass?.simpleName, skin.animation))
			last = script
		}
		controller.tick(100)
		// Landscape time advances by the same 100 ms after each tick, so night, measured by the
		// hour, can change during the run.
		context.moment.time += 100
	}
	controller.dispose()
}
