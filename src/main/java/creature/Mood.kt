/*
 * Tracks the creature's mood from weather, clock and season. Update maps precipitation and
 * temperature to ids 0 to 3, and tick raises the level toward 1. The query methods read the
 * context directly for tiredness, skating and sleeping, while the level also sets action speed
 * through params. The id changes only when update is called, so callers must call it after the
 * weather changes.
 */
package creature

import a7.Utils
import xf.LandscapeView
import kotlin.math.min

class MoodParams(val speed: Float)

// The creature's mood: its id follows the weather, its level grows with time.
class Mood(private val landscape: LandscapeView) {
	private var moodId = 0
	private var level = 0.1f

	fun update() {
		val weather = landscape.context().weather()
		val temperature = weather.temperature.value
		moodId = when {
			// Precipitation wins over temperature: rain at 30 °C gives 0; exactly 5 °C or 25 °C
			// falls to 2.
			weather.sky.precipitation.isPrecipitation() -> 0
			temperature < 5f -> 1
			temperature > 25f -> 3
			else -> 2
		}
	}

	fun moodId(): Int {
		return moodId
	}

	fun level(): Float {
		return level
	}

	fun setLevel(value: Float) {
		level = value
	}

	fun tick(seconds: Float) {
		// Seconds times 0.001, capped at 1: 10 s raise 0.1 to 0.11.
		level = min(1f, level + seconds * 0.001f)
	}

	// 0 at 6:00, rising by 1/16 an hour, 1 from 22:00 until 6:00.
	fun tiredness(): Float {
		val hour = Utils.hourOf(landscape.context().moment.localTime())
		// Hour 14 gives 8/16 = 0.5; hour 22 and later give 1.
		return if (hour < 6) 1f else min(1f, (hour - 6) / 16f)
	}

	fun canSkate(): Boolean {
		val context = landscape.context()
		return context.seasonInfo().seasonId == "winter" && context.weather().temperature.value < 0f
	}

	fun canSleep(): Boolean {
		// Tiredness first passes 0.7 at hour 18 (0.75; hour 17 gives 0.6875), so sleep is allowed
		// from 18 or whenever the daylight reports night.
		return tiredness() > 0.7f || landscape.context().daylight.isNight()
	}

	fun prefersTimedAction(): Boolean {
		return level > 0.8f
	}

	fun params(): MoodParams {
		// Level 0.1 gives speed 0.6 and level 1 gives 1.5.
		return MoodParams(0.5f + level)
	}
}
