/*
 * Keeps a creature alternating between waits and actions for as long as the controller is started
 * and not disposed. startIdle runs a WaitScript with a random delay, and when it ends
 * actionListener calls startNextAction. That method draws an action for the current mood, checks
 * it against the landscape context and runs it with idleListener, which calls startIdle again when
 * the action ends. The public commands cancel any active action, run one chosen action with
 * idleListener and so rejoin the same cycle. doStart subscribes the mood to weather changes,
 * doDispose removes that subscription, and doTick advances the mood on every tick.
 */
package creature

import rs.lib.mp.gl.actor.ActorController
import rs.lib.mp.pixi.Container
import zb.Creature
import bc.SpineSkin
import xf.Host
import xf.HostLandscape
import u6.Random
import u6.WeightedRandom
import v6.Script
import v6.WaitScript
import n5.Debug
import n5.Platform
import a7.Utils
import e7.Mathf
import bg.HorseScript
import dg.HorseController
import kotlin.math.max
import kotlin.random.nextInt

class CreatureController(skelCreature: Creature) : ActorController(skelCreature) {
	/**
	 * Set from outside only through setActive and cleared by cancelActive; while it is true, think
	 * and startNextAction only schedule a wait.
	 */
	private var active: Boolean = false
	private val creature = skelCreature
	private val landscape = skelCreature.landscapeView
	/**
	 * Null when the landscape is not a HostLandscape; getContainer then throws
	 * IllegalStateException through checkNotNull.
	 */
	private val host: Host? = (landscape.landscape() as? HostLandscape)?.host()
	/**
	 * The fixed seed gives the same direction sequence every run. delayRandom below is seeded from the
	 * clock and varies.
	 */
	private val directionRandom = Random(1)
	private val delayRandom = kotlin.random.Random(Platform.now())
	private val mood = Mood(landscape)
	private val seasons = listOf("holiday", "normal")
	/**
	 * startNextAction draws this again before each pick, and forces "winter" when the context
	 * season is winter.
	 */
	private var season = seasons.random()

	// The same instance is added and removed, so the weather subscription can be detached.
	private val onWeatherChange: (Any?) -> Unit = { updateMood() }

	// Runs when a wait script ends: picks the next action.
	private val actionListener = object : Script.Listener {
		override fun onEvent(s: Script) {
			startNextAction()
		}
	}

	// Runs when an action ends: waits before the next one.
	private val idleListener = object : Script.Listener {
		override fun onEvent(s: Script) {
			startIdle()
		}
	}

	companion object {
		/**
		 * IntRange is inclusive, so a debug build waits 4000 or 4001 and other builds wait from
		 * 20000 to 30000.
		 */
		private val normalDelayRange = if (Debug.isEnabled) IntRange(4000, 4001) else IntRange(20000, 30000)
		/**
		 * Used whenever the context mode is 4, in debug builds as well.
		 */
		private val specialDelayRange = IntRange(20000, 30000)
	}

	/**
	 * Every check must pass: the season id is listed, the temperature is within min..max, the hour
	 * is within timeRange, it is not night unless allowed, and there is no precipitation unless
	 * allowed. Both ranges include their ends, so timeRange 8..18 accepts hour 18 and rejects hour
	 * 19.
	 */
	private fun isActionAllowed(action: CreatureAction): Boolean {
		val requirements = action.requirements()

		var temperatureRange = requirements.temperature().min()..requirements.temperature().max()

		var context = landscape.context()
		var weather = context.weather()
		var hour = Utils.hourOf(context.moment.localTime())
		var precipitation = context.weather().sky.precipitation
		var result = context.seasonInfo().seasonId in requirements.seasonId()
		if (result && temperatureRange.contains(weather.temperature.value)) {
			var timeFrom = requirements.timeRange().first
			var timeTo = requirements.timeRange().last
			result = timeTo >= hour && timeFrom <= hour
			if (result && isNightTime() && !requirements.allowAtNight()) {
				result = false
			}
		} else {
			result = false
		}

		if (result && precipitation.isPrecipitation() && !requirements.allowInRain()) {
			result = false
		}

		return result
	}

	/**
	 * Does nothing unless active. When a "horse" child exists, its script is cast to
	 * HorseController without a check and released, so any other script type throws.
	 */
	private fun cancelActive() {
		if (!this.active) {
			return
		}

		this.script?.cancel()
		this.script = null
		this.active = false

		val horse = getContainer().getChildByNameOrNull("horse") as? Creature
		if (horse != null) {
			(horse.script as HorseController).release()
		}
	}

	/**
	 * Readiness needs four things: the creature's context state is not active, a "chicken" child
	 * exists, its skin is a SpineSkin, and that skin's spine object is loaded. Any other case
	 * gives false.
	 */
	private fun isChickenReady(): Boolean {
		if (this.isContextActive()) {
			return false
		}

		val chicken = getContainer().getChildByNameOrNull("chicken") as? Creature
		if (chicken == null) {
			return false
		}

		val skin = chicken.skin() as? SpineSkin
		if (skin != null) {
			var spineObject = skin.spineObject()
			if (spineObject != null) {
				return spineObject.isLoaded()
			}
		}

		return false
	}

	private fun getContainer(): Container {
		return checkNotNull(host).container()
	}

	private fun findDog(): Creature? {
		return getContainer().getChildByNameOrNull("dog") as? Creature
	}

	/**
	 * Returns null when the chicken is not ready or no icon counts exist. Otherwise the icon type
	 * with the highest count decides: type 25 gives ThinkAction 1, and any other type gives
	 * ChickenAction.
	 */
	private fun createChickenAction(): CreatureAction? {
		if (!isChickenReady()) return null

		val typeCounts = mutableMapOf<Int, Int>()

		if (host != null) {
			var iconCounter = host.iconCounter()
			if (iconCounter != null) {
				iconCounter.forEachCount { type, count ->
					typeCounts[type] = count
				}
			}
		}

		var bestEntry: MutableMap.MutableEntry<Int, Int>? = null

		for (typeCount in typeCounts) {
			// The strict comparison keeps the earlier entry on a tie, and mutableMapOf iterates in
			// insertion order. So with counts {3: 5, 25: 5}, type 3 wins.
			if (bestEntry == null || bestEntry.value < typeCount.value) {
				bestEntry = typeCount
			}
		}

		if (bestEntry == null) return null

		return if (bestEntry.key == 25)
			ThinkAction(this, this.creature, 1)
		else ChickenAction(this, this.creature, mood)
	}

	private fun createWalkAction(): CreatureAction {
		return if (landscape.context().seasonInfo().seasonId == "winter") {
			WinterAction(this, this.creature)
		} else {
			WalkAction(this, this.creature)
		}
	}

	private fun isContextActive(): Boolean {
		return this.creature.context.state.isActive()
	}

	private fun isNightTime(): Boolean {
		return landscape.context().daylight.isNight()
	}

	private fun updateMood() {
		mood.update()
	}

	// Draws a weighted action id for the current mood; ids whose action is unavailable are drawn again.
	private fun pickAction(): CreatureAction? {
		when (mood.moodId()) {
			0 -> {
				return when (WeightedRandom(arrayOf(1f to 0, 1f to 1)).next()) {
					0 -> ThinkAction(this, this.creature, 0)
					1 -> ThinkAction(this, this.creature, 3)
					else -> throw Exception("Unknown action")
				}
			}

			1 -> {
				var tiredness: Float = mood.tiredness()
				// Weights shift with tiredness. At tiredness 0 they are 1, 2, 2.5, 3, 4, 5, 2.5, 2.5,
				// 3. At tiredness 1 they are 4, 3, 2.5, 2, 1, 0, 2.5, 2.5, 2, so skating drops out and
				// resting is the most likely.
				val weightedRandom = WeightedRandom(
					arrayOf(
						3f * tiredness + 1f to 0,
						1f * tiredness + 2f to 1,
						2.5f to 2,
						-1f * tiredness + 3f to 3,
						-3f * tiredness + 4f to 4,
						-5f * tiredness + 5f to 5,
						2.5f to 6,
						(if (mood.prefersTimedAction()) 9f else 2.5f) to 7,
						-1f * tiredness + 3f to 8
					)
				)
				var actionId: Int
				do {
					actionId = weightedRandom.next()
				} while (actionId == 5 && !mood.canSkate())

				return when (actionId) {
					0 -> RestAction(this, this.creature)
					1 -> SpinAction(this, this.creature, mood)
					2 -> createChickenAction()
					3 -> createWalkAction()
					4 -> DirectionAction(this, this.creature, 2, mood)
					5 -> SkateAction(this, this.creature, mood)
					6 -> RunAction(this, this.creature, mood)
					7 -> TimedAction(this, this.creature, 0, mood)
					8 -> SittingAction(this, this.creature)
					else -> throw Exception("Unknown action")
				}
			}

			// All ids weigh 1 except run at 0.4 and the timed action at 9 when the mood prefers
			// it.
			2 -> {
				val weightedRandom = WeightedRandom(
					arrayOf(
						1f to 0,
						1f to 1,
						1f to 2,
						1f to 3,
						1f to 4,
						1f to 5,
						1f to 6,
						1f to 7,
						1f to 8,
						1f to 9,
						0.4f to 10,
						(if (mood.prefersTimedAction()) 9f else 1f) to 11,
						1f to 12,
						1f to 13,
						1f to 14,
						1f to 15
					)
				)
				var actionId: Int
				do {
					actionId = weightedRandom.next()
				} while (actionId == 8 && !mood.canSkate() || actionId == 12 && !mood.canSleep())

				return when (actionId) {
					0 -> DirectionAction(this, this.creature, 0, mood)
					1 -> DirectionAction(this, this.creature, 1, mood)
					2 -> FacingAction(this, this.creature, false, mood)
					3 -> FacingAction(this, this.creature, true, mood)
					4 -> RestAction(this, this.creature)
					5 -> GreetAction(this, this.creature, mood)
					6 -> SpinAction(this, this.creature, mood)
					// startWhenReady cancels and runs the action itself, so the action it returns
					// may already be running.
					7 -> startWhenReady(findDog()) { it.setMoodParams(mood.params()) }
					8 -> SkateAction(this, this.creature, mood)
					9 -> StretchAction(this, this.creature, mood)
					10 -> RunAction(this, this.creature, mood)
					11 -> TimedAction(this, this.creature, 0, mood)
					12 -> SleepAction(this, this.creature, mood)
					13 -> EatAction(this, this.creature, mood)
					14 -> RoamAction(this, this.creature, mood)
					15 -> SittingAction(this, this.creature)
					else -> throw Exception("Unknown action")
				}
			}

			3 -> {
				val weightedRandom = WeightedRandom(
					arrayOf(
						1f to 0,
						1f to 1,
						1f to 2,
						1f to 3,
						1f to 4,
						1f to 5,
						1f to 6,
						(if (mood.prefersTimedAction()) 9f else 1f) to 7,
						0.6f to 8,
						1f to 9,
						1f to 10
					)
				)
				var actionId: Int
				do {
					actionId = weightedRandom.next()
				} while (actionId == 5 && !mood.canSkate() || actionId == 8 && !mood.canSleep())

				return when (actionId) {
					0 -> DirectionAction(this, this.creature, 1, mood)
					1 -> FacingAction(this, this.creature, false, mood)
					2 -> FacingAction(this, this.creature, true, mood)
					3 -> GreetAction(this, this.creature, mood)
					4 -> startWhenReady(findDog()) { it.setMoodParams(mood.params()) }
					5 -> SkateAction(this, this.creature, mood)
					6 -> StretchAction(this, this.creature, mood)
					7 -> TimedAction(this, this.creature, 0, mood)
					8 -> SleepAction(this, this.creature, mood)
					9 -> EatAction(this, this.creature, mood)
					10 -> RoamAction(this, this.creature, mood)
					else -> throw Exception("Unknown action")
				}
			}

			else -> throw Exception("Unknown mood")
		}
	}

	/**
	 * True only when no action is active and the current script is a WaitScript that is still
	 * running.
	 */
	fun isWaiting(): Boolean {
		if (active) return false
		var s = script
		if (s is WaitScript) {
			return s.isRunning
		}
		return false
	}

	fun isActive(): Boolean {
		return this.active
	}

	fun getMood(): Mood {
		return mood
	}

	fun getSeason(): String {
		return season
	}

	fun getCurrentScript(): Script? {
		return script
	}

	/**
	 * Acts only during a wait, and replaces that wait with a think action. Mood 0 chooses between
	 * ThinkAction 3 and 0. Other moods use 5 when the landscape state is active and 4 when it is
	 * not.
	 */
	fun think() {
		if (active) {
			startIdle()
			return
		}

		if (!isWaiting()) {
			return
		}

		var action: CreatureAction
		if (mood.moodId() == 0) {
			if (Mathf.randomize(mood.level(), 0.1f, 0f) > 0.5f)
				action = ThinkAction(this, this.creature, 3)
			else action = ThinkAction(this, this.creature, 0)
		} else if (landscape.context().state.isActive()) {
			action = ThinkAction(this, this.creature, 5)
		} else action = ThinkAction(this, this.creature, 4)
		// Mood 0 resets the level to 0.05. Other moods lower it by 0.1 but not below 0.05, so 0.3
		// becomes 0.2 and 0.1 becomes 0.05.
		if (mood.moodId() == 0) mood.setLevel(0.05f)
		else mood.setLevel(max(0.05f, mood.level() - 0.1f))
		action.setMoodParams(mood.params())
		runScript(action, idleListener)
	}

	fun eat() {
		cancelActive()
		runScript(EatAction(this, this.creature, mood), idleListener)
	}

	fun sit() {
		cancelActive()
		runScript(SittingAction(this, this.creature), idleListener)
	}

	fun startTimedAction(type: Int) {
		cancelActive()
		runScript(TimedAction(this, this.creature, type, mood), idleListener)
	}

	fun stretch() {
		cancelActive()
		runScript(StretchAction(this, this.creature, mood), idleListener)
	}

	// If the action cannot run yet, it is started again once the dog is ready.
	fun startWhenReady(dog: Creature?, beforeRun: ((CreatureAction) -> Unit)): CreatureAction? {
		// With no dog, nothing is cancelled and the caller receives null.
		if (dog == null) return null

		cancelActive()
		var action = BaseAction(this, this.creature, mood)
		beforeRun(action)
		runScript(action, idleListener)
		// When the first BaseAction did not start, a callback on the dog's readiness sets its
		// HorseScript to mode 3 and runs a new BaseAction with the extra true flag. checkNotNull
		// throws if the dog's script is another type. The method returns whatever action holds at
		// the moment it returns.
		if (!action.isRunning) {
			dog.whenReady {
				val dogScript = checkNotNull(dog.script as? HorseScript)
				dogScript.setMode(3)
				action = BaseAction(this, this.creature, getMood(), true)
				beforeRun(action)
				runScript(action, idleListener)
			}
		}
		return action
	}

	fun walk() {
		cancelActive()
		runScript(createWalkAction(), idleListener)
	}

	fun roam() {
		cancelActive()
		runScript(RoamAction(this, this.creature, mood), idleListener)
	}

	fun run() {
		cancelActive()
		runScript(RunAction(this, this.creature, mood), idleListener)
	}

	fun sleep() {
		cancelActive()
		runScript(SleepAction(this, this.creature, mood), idleListener)
	}

	override fun doDispose() {
		super.doDispose()

		// Removes the same lambda instance that doStart added, so the weather no longer reaches
		// this controller's mood.
		this.landscape.context().weather().onChange.remove(onWeatherChange)
	}

	fun skate() {
		cancelActive()
		runScript(SkateAction(this, this.creature, mood), idleListener)
	}

	fun face(facingRight: Boolean) {
		cancelActive()
		var action = FacingAction(this, this.creature, facingRight, mood)
		action.setMoodParams(mood.params())
		runScript(action, idleListener)
	}

	override fun doStart() {
		// The mood is subscribed and updated before the first pick, so that pick sees the current
		// weather.
		landscape.context().weather().onChange.add(onWeatherChange)
		updateMood()
		// Context mode 4 and debug builds begin with a wait instead of an action.
		if (landscape.context().mode != 4 && !Debug.isEnabled) {
			startNextAction()
		} else {
			startIdle()
		}

		super.doStart()
	}

	fun idle() {
		cancelActive()
		var action = IdleAction(this, this.creature)
		action.setMoodParams(mood.params())
		runScript(action, idleListener)
	}

	override fun doTick(delta: Long) {
		super.doTick(delta)

		// Scales the tick delta by 0.001 before it reaches the mood, so a delta of 16 arrives as
		// 0.016.
		this.mood.tick(delta * 0.001f)
	}

	fun rest() {
		cancelActive()
		var action = RestAction(this, this.creature)
		action.setMoodParams(mood.params())
		runScript(action, idleListener)
	}

	fun spin() {
		cancelActive()
		var action = SpinAction(this, this.creature, mood)
		action.setMoodParams(mood.params())
		runScript(action, idleListener)
	}

	fun greet() {
		cancelActive()
		var action = GreetAction(this, this.creature, mood)
		action.setMoodParams(mood.params())
		runScript(action, idleListener)
	}

	/**
	 * Unlike startDirectionAction, the direction here comes from the fixed-seed
	 * directionRandom.nextInt(3).
	 */
	fun startRandomDirectionAction() {
		cancelActive()
		var direction = directionRandom.nextInt(3)
		var action = DirectionAction(this, this.creature, direction, mood)
		action.setMoodParams(mood.params())
		runScript(action, idleListener)
	}

	// Always uses direction 2.
	fun startDirectionAction() {
		cancelActive()
		var action = DirectionAction(this, this.creature, 2, mood)
		action.setMoodParams(mood.params())
		runScript(action, idleListener)
	}

	// Tries up to 100 picks for an action that fits the current conditions, else waits.
	fun startNextAction() {
		// Stops the cycle when a listener fires after disposal or before the controller is
		// started.
		if (isDisposed || !isStarted) {
			return
		}

		if (active) {
			startIdle()
			return
		}
		var seasonId = landscape.context().seasonInfo().seasonId
		this.season = if (seasonId != "winter") seasons.random() else "winter"
		var iterations = 100
		while (iterations-- > 0) {
			// A null pick still uses up one of the 100 tries.
			var action = pickAction() ?: continue
			// A running action was already started inside pickAction through startWhenReady, so
			// running it again here would start it a second time.
			if (action.isRunning) {
				return
			}
			// A rejected action is dropped without being run, and the loop draws again.
			if (!isActionAllowed(action)) continue
			action.setMoodParams(mood.params())
			runScript(action, idleListener)
			return
		}

		// Reached after 100 draws give no usable action, so the creature waits and tries again
		// later.
		startIdle()
	}

	fun startIdle() {
		if (isDisposed || !isStarted) {
			return
		}

		// Context mode 4 always uses specialDelayRange, so a debug build in mode 4 still waits
		// from 20000 to 30000.
		var delay = if (landscape.context().mode == 4) {
			delayRandom.nextInt(specialDelayRange)
		} else {
			delayRandom.nextInt(normalDelayRange)
		}
		// actionListener calls startNextAction when this wait ends, which closes the cycle.
		runScript(WaitScript(delay), actionListener)
	}

	fun setActive(value: Boolean) {
		this.active = value
	}
}
