/*
 * Defines the actions a creature's controller can run. Each CreatureAction is a Script that marks
 * the controller active and sets its animation on the creature's Spine object when it starts. It
 * then adds up tick time scaled by mood speed and finishes once that time reaches its duration,
 * which marks the controller inactive. Requirements holds the season, hour, night and rain
 * conditions an action declares. The subclasses only fix the animation name, duration, mood and
 * requirements, except BaseAction, which also checks the container for a ready dog.
 */
package creature

import bc.SpineSkin
import v6.Script
import xf.HostLandscape
import zb.Creature

// What the landscape must offer for an action to be picked.
class Requirements(
	private val seasonId: Collection<String> = listOf("spring", "summer", "autumn", "winter"),
	private val timeRange: IntRange = 0..23,
	private val allowAtNight: Boolean = false,
	private val allowInRain: Boolean = false
) {
	// The lowest and the highest temperature, in °C.
	fun temperature(): List<Float> {
		// These bounds are fixed at -50 and 50 whatever the constructor gets, so no action
		// declares its own temperature limits.
		return listOf(-50f, 50f)
	}

	fun seasonId(): Collection<String> {
		return seasonId
	}

	fun timeRange(): IntRange {
		return timeRange
	}

	/**
	 * False by default, so among the actions below only ThinkAction and SleepAction set this, and
	 * only ThinkAction also allows rain.
	 */
	fun allowAtNight(): Boolean {
		return allowAtNight
	}

	fun allowInRain(): Boolean {
		return allowInRain
	}
}

// Plays an animation on the creature for duration ms, scaled by its speed.
open class CreatureAction(
	private val controller: CreatureController,
	protected val creature: Creature,
	private val animation: String,
	private val duration: Int,
	mood: Mood? = null,
	private val requirements: Requirements = Requirements()
) : Script() {
	/**
	 * Speed is taken from the mood once, at construction: Mood.params gives 0.5 + level, so level
	 * 0.1 gives 0.6, and no mood gives 1.
	 */
	private var speed = mood?.params()?.speed ?: 1f
	private var elapsed = 0f

	/**
	 * Replacing speed mid-run changes how fast the remaining time is used up, not the time already
	 * counted.
	 */
	fun setMoodParams(params: MoodParams) {
		speed = params.speed
	}

	fun requirements(): Requirements {
		return requirements
	}

	/**
	 * Reset so a restarted action runs its full duration again; a creature whose skin is not a
	 * SpineSkin with a Spine object still runs the action, with no animation set.
	 */
	override fun doStart() {
		elapsed = 0f
		controller.setActive(true)
		(creature.skin() as? SpineSkin)?.spineObject()?.setAnimation(animation)
	}

	override fun doTick(delta: Long) {
		// Delta is in ms and is scaled by speed: at speed 0.6 a 3000 ms action needs 5000 ms of
		// ticks, and at 1.5 it needs 2000.
		elapsed += delta * speed
		// finish stops the script, runs doFinish and then notifies the listener, which is where
		// the controller learns the action is over.
		if (elapsed >= duration) finish()
	}

	/**
	 * Script runs doFinish on both finish and cancel, so the controller is marked inactive either
	 * way.
	 */
	override fun doFinish() {
		controller.setActive(false)
	}
}

/**
 * One shared winter-only requirement, used by both WinterAction and SkateAction.
 */
private val winter = Requirements(seasonId = listOf("winter"))

/**
 * The type is appended to the name: type 4 plays "think4"; no mood is passed, so it always runs at
 * speed 1.
 */
class ThinkAction(controller: CreatureController, creature: Creature, type: Int) :
	CreatureAction(controller, creature, "think$type", 3000, null, Requirements(allowAtNight = true, allowInRain = true))

class ChickenAction(controller: CreatureController, creature: Creature, mood: Mood) :
	CreatureAction(controller, creature, "chicken", 8000, mood)

class WinterAction(controller: CreatureController, creature: Creature) :
	CreatureAction(controller, creature, "walk_winter", 10000, null, winter)

class WalkAction(controller: CreatureController, creature: Creature) :
	CreatureAction(controller, creature, "walk", 10000)

class RestAction(controller: CreatureController, creature: Creature) :
	CreatureAction(controller, creature, "rest", 15000)

class SpinAction(controller: CreatureController, creature: Creature, mood: Mood) :
	CreatureAction(controller, creature, "spin", 4000, mood)

/**
 * The direction is appended to the name: direction 2 plays "direction2".
 */
class DirectionAction(controller: CreatureController, creature: Creature, direction: Int, mood: Mood) :
	CreatureAction(controller, creature, "direction$direction", 6000, mood)

class SkateAction(controller: CreatureController, creature: Creature, mood: Mood) :
	CreatureAction(controller, creature, "skate", 12000, mood, winter)

class RunAction(controller: CreatureController, creature: Creature, mood: Mood) :
	CreatureAction(controller, creature, "run", 8000, mood)

/**
 * Limited to hours 9 to 17, so a creature eager for a timed action still gets none at 18.
 */
class TimedAction(controller: CreatureController, creature: Creature, type: Int, mood: Mood) :
	CreatureAction(controller, creature, "timed$type", 20000, mood, Requirements(timeRange = 9..17))

class SittingAction(controller: CreatureController, creature: Creature) :
	CreatureAction(controller, creature, "sit", 15000)

class FacingAction(controller: CreatureController, creature: Creature, facingRight: Boolean, mood: Mood) :
	CreatureAction(controller, creature, if (facingRight) "face_right" else "face_left", 3000, mood)

class GreetAction(controller: CreatureController, creature: Creature, mood: Mood) :
	CreatureAction(controller, creature, "greet", 4000, mood)

class StretchAction(controller: CreatureController, creature: Creature, mood: Mood) :
	CreatureAction(controller, creature, "stretch", 4000, mood)

/**
 * Allowed at night but not in rain, unlike ThinkAction.
 */
class SleepAction(controller: CreatureController, creature: Creature, mood: Mood) :
	CreatureAction(controller, creature, "sleep", 30000, mood, Requirements(allowAtNight = true))

class EatAction(controller: CreatureController, creature: Creature, mood: Mood) :
	CreatureAction(controller, creature, "eat", 8000, mood)

class RoamAction(controller: CreatureController, creature: Creature, mood: Mood) :
	CreatureAction(controller, creature, "roam", 12000, mood)

class IdleAction(controller: CreatureController, creature: Creature) :
	CreatureAction(controller, creature, "idle", 5000)

// Plays with the dog; unless the dog is known to be ready, a dog that is not ready ends it at once.
class BaseAction(controller: CreatureController, creature: Creature, mood: Mood, private val dogReady: Boolean = false) :
	CreatureAction(controller, creature, "dog", 10000, mood) {
	override fun doStart() {
		super.doStart()
		// Only a HostLandscape leads to a container; any other landscape gives null here, which
		// counts as no dog.
		val container = (creature.landscapeView.landscape() as? HostLandscape)?.host()?.container()
		val dog = container?.getChildByNameOrNull("dog") as? Creature
		// Script.start sets isRunning before doStart, so this finish takes effect: the controller
		// is marked active by super.doStart, then inactive again, and the listener hears of the
		// end at once. With dogReady true the action plays even without a dog.
		if (!dogReady && dog?.isReady != true) finish()
	}
}
