/*
 * Tests CreatureController against the stub landscape. World wires a context, container, icon
 * counter and view together as Main does, and adds the creature with a SpineObject that records
 * the last animation. It also sets mode, clock, temperature and rain. Each test starts a
 * controller through load then start and drives it with ticks, mood changes and commands. It then
 * checks the current script, the active and waiting flags, the recorded animation and the mood.
 */
package creature

import bc.SpineObject
import bc.SpineSkin
import bg.HorseScript
import dg.HorseController
import rs.lib.mp.pixi.Container
import v6.WaitScript
import xf.Host
import xf.HostLandscape
import xf.IconCounter
import xf.LandscapeContext
import xf.LandscapeView
import zb.Creature
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertIs
import kotlin.test.assertNull
import kotlin.test.assertSame
import kotlin.test.assertTrue

// A landscape joined as the example host joins it.
class World(season: String = "summer", temperature: Float = 20f, hour: Int = 12, rain: Boolean = false, mode: Int = 0) {
	val context = LandscapeContext(season)
	val container = Container()
	val iconCounter = IconCounter()
	val view = LandscapeView(HostLandscape(Host(container, iconCounter)), context)
	val skin = SpineObject(true)
	/**
	 * Property initializers run before init, so the controller is built before the clock and
	 * weather are set; it is loaded and started only in start(), when they are in place.
	 */
	val controller = CreatureController(add("creature", skin = SpineSkin(skin)))

	init {
		context.mode = mode
		// Hour 2 gives 7,200,000 ms, which Utils.hourOf reads back as 2.
		context.moment.time = hour * 3_600_000L
		context.weather().temperature.value = temperature
		context.weather().sky.precipitation.falling = rain
	}

	/**
	 * Creatures are found in the container by name, so a test that needs a dog or chicken must use
	 * exactly those names.
	 */
	fun add(name: String, script: Any? = null, skin: Any? = null): Creature {
		val creature = Creature(view, name, skin)
		creature.script = script
		container.addChild(creature)
		return creature
	}

	fun start(): CreatureController {
		controller.load()
		controller.start()
		return controller
	}

	// The animations played in that many simulated minutes, in 1 s ticks.
	fun animations(minutes: Int): Set<String?> {
		// One element per 1000 ms tick, so 100 minutes take 6000 ticks; the set keeps each
		// distinct animation, including null while none has been set yet.
		return (1..minutes * 60).map { controller.tick(1000); skin.animation }.toSet()
	}
}

class CreatureControllerTest {
	@Test
	fun livesByAlternatingActionsAndWaits() {
		val world = World()
		val controller = world.start()
		assertTrue(controller.isActive())
		assertIs<CreatureAction>(controller.getCurrentScript())
		// A 60 s tick times a speed of at least 0.5 makes 30000 ms, no less than the longest
		// duration, so any action ends in this one tick.
		controller.tick(60000)
		val wait = assertIs<WaitScript>(controller.getCurrentScript())
		assertTrue(wait.delay in 20000..30000 && controller.isWaiting() && !controller.isActive())
		// The wait lasts at most 30000 ms, so this tick ends it and a new action is expected.
		controller.tick(30000)
		assertTrue(controller.isActive())

		// In mode 4 the controller is expected to start out waiting.
		assertTrue(World(mode = 4).start().isWaiting())
	}

	@Test
	fun picksOnlyActionsTheConditionsAllow() {
		val rainy = World(rain = true)
		rainy.start()
		// ThinkAction is the only action allowed in rain, so only its rain variants are expected.
		assertEquals(setOf("think0", "think3"), rainy.animations(100))
		// Rain that the mood has not seen yet still blocks every action of mood 2.
		val shower = World(mode = 4)
		shower.start()
		shower.context.weather().sky.precipitation.falling = true
		shower.controller.startNextAction()
		assertTrue(shower.controller.isWaiting())
		val night = World(hour = 2)
		night.start()
		// At 2:00 only SleepAction's requirements allow night; null is dropped because no
		// animation is recorded before the first action starts.
		assertEquals(setOf("sleep"), night.animations(100) - null)
		// 60 °C lies above the fixed 50 °C bound, so nothing can start.
		assertTrue(World(temperature = 60f).start().isWaiting())

		val evening = World(hour = 18)
		evening.start().getMood().setLevel(0.9f)
		// Level 0.9 passes prefersTimedAction's 0.8, but 18 is outside TimedAction's hours 9 to
		// 17.
		assertFalse("timed0" in evening.animations(100))
	}

	@Test
	fun followsTheWeatherUntilDisposed() {
		val world = World(mode = 4)
		val controller = world.start()
		assertEquals(2, controller.getMood().moodId())
		val weather = world.context.weather()
		weather.sky.precipitation.falling = true
		// The mood id changes only once onChange is dispatched, so the controller must be
		// listening on this signal.
		weather.onChange.dispatch(null)
		assertEquals(0, controller.getMood().moodId())
		controller.startNextAction()
		assertIs<ThinkAction>(controller.getCurrentScript())

		// A second load must leave the controller still following the weather.
		controller.load()
		weather.sky.precipitation.falling = false
		weather.onChange.dispatch(null)
		assertEquals(2, controller.getMood().moodId())

		// After dispose, a weather change must no longer reach the mood.
		controller.dispose()
		weather.sky.precipitation.falling = true
		weather.onChange.dispatch(null)
		assertEquals(2, controller.getMood().moodId())
	}

	@Test
	fun tickRaisesTheMoodLevel() {
		val controller = World().start()
		controller.tick(10000)
		// Ten seconds at 0.001 per second: 0.1 + 0.01 = 0.11.
		assertEquals(0.11f, controller.getMood().level(), 0.0001f)
	}

	@Test
	fun thinksByMood() {
		val world = World(mode = 4)
		val controller = world.controller
		controller.think()
		// Before start, think is expected to leave no current script.
		assertNull(controller.getCurrentScript())

		world.start()
		val mood = controller.getMood()
		mood.setLevel(0.12f)
		controller.think()
		assertEquals("think4", world.skin.animation)
		// The expected levels fit a drop of 0.1 with a floor of 0.05: 0.12 gives 0.05 and 0.5
		// gives 0.4.
		assertEquals(0.05f, mood.level())
		controller.think()
		// At level 0.05 a second think is expected to lead to a wait.
		assertTrue(controller.isWaiting())
		world.context.state.active = true
		mood.setLevel(0.5f)
		controller.think()
		assertEquals("think5", world.skin.animation)
		assertEquals(0.4f, mood.level(), 0.0001f)

		val rainy = World(rain = true, mode = 4)
		rainy.start().think()
		assertIs<ThinkAction>(rainy.controller.getCurrentScript())
		assertTrue(rainy.skin.animation in setOf("think0", "think3"))
		assertEquals(0.05f, rainy.controller.getMood().level())
	}

	@Test
	fun commandsRunTheirActions() {
		val world = World()
		val controller = world.start()
		val horse = HorseController()
		world.add("horse", horse)
		val commands = mapOf<String, () -> Unit>(
			"eat" to controller::eat, "sit" to controller::sit, "timed7" to { controller.startTimedAction(7) },
			"stretch" to controller::stretch, "walk" to controller::walk, "roam" to controller::roam,
			"run" to controller::run, "sleep" to controller::sleep, "skate" to controller::skate,
			"face_right" to { controller.face(true) }, "idle" to controller::idle, "rest" to controller::rest,
			"spin" to controller::spin, "greet" to controller::greet, "direction2" to controller::startDirectionAction
		)
		for ((animation, command) in commands) {
			command()
			assertTrue(controller.isActive())
			assertEquals(animation, world.skin.animation)
		}
		// After the commands, the HorseController set as the "horse" creature's script is expected
		// to be released.
		assertTrue(horse.isReleased)
		controller.startRandomDirectionAction()
		assertTrue(world.skin.animation!!.startsWith("direction"))
		// As in the first test, 60 s end any action, so a wait follows.
		controller.tick(60000)
		assertTrue(controller.isWaiting())

		val winter = World("winter")
		winter.start().walk()
		// In winter, walk is expected to pick WinterAction instead of WalkAction.
		assertIs<WinterAction>(winter.controller.getCurrentScript())
	}

	@Test
	fun playsWithTheDogOnceItIsReady() {
		val world = World(mode = 4)
		val controller = world.start()
		// Without a dog, nothing starts and null is returned.
		assertNull(controller.startWhenReady(null) {})

		val dogScript = HorseScript()
		val dog = world.add("dog", dogScript)
		controller.startWhenReady(dog) {}
		assertTrue(controller.isWaiting())
		// ready runs the callbacks registered through whenReady, so the BaseAction is expected to
		// start here and set the dog's mode to 3.
		dog.ready()
		assertIs<BaseAction>(controller.getCurrentScript())
		assertTrue(controller.isActive())
		assertEquals(3, dogScript.mode())

		controller.tick(60000)
		// This dog is already ready, so whenReady runs the callback at once and the returned
		// action is the current one.
		val action = controller.startWhenReady(dog) {}
		assertSame(action, controller.getCurrentScript())
		assertTrue(controller.isActive())
	}

	@Test
	fun meetsTheChickenByTheMostCountedIcon() {
		// In mood 1 at noon the chicken is drawn in about one pick in nine; 100 minutes give well over
		// a hundred picks, so a miss is practically impossible.
		val world = World(temperature = 0f)
		world.add("chicken", skin = SpineSkin(SpineObject(true)))
		world.iconCounter.setCount(3, 1)
		// IconCounter keeps insertion order, and a later setCount for type 3 changes its count
		// without moving it.
		world.iconCounter.setCount(25, 2)
		world.start()
		val seen = world.animations(100)
		assertTrue("think1" in seen && "chicken" !in seen)

		// With type 3 now counted most, the chicken is expected to appear.
		world.iconCounter.setCount(3, 5)
		assertTrue("chicken" in world.animations(100))
	}

	@Test
	fun drawsTheSeasonLabel() {
		assertEquals("winter", World("winter").start().getSeason())
		val controller = World().start()
		// Each pick draws the label anew, so 100 picks in summer are expected to show both labels,
		// while a winter world gives "winter".
		val seasons = (1..100).map { controller.startNextAction(); controller.getSeason() }.toSet()
		assertEquals(setOf("holiday", "normal"), seasons)
	}

	@Test
	fun startsNothingAfterDispose() {
		val controller = World().start()
		val action = controller.getCurrentScript()!!
		controller.dispose()
		controller.tick(60000)
		controller.startNextAction()
		// After dispose neither tick nor startNextAction replaces the script; dispose cancelled it
		// without notifying its listener.
		assertSame(action, controller.getCurrentScript())
		assertFalse(action.isRunning || controller.isActive())
	}
}
