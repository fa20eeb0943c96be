// Stand-in for the engine's package bc: Spine skins; the object records the animation it would render.
package bc

class SpineObject(private val loaded: Boolean) {
	var animation: String? = null
		private set

	fun isLoaded(): Boolean {
		return loaded
	}

	fun setAnimation(name: String) {
		animation = name
	}
}

class SpineSkin(private val spineObject: SpineObject?) {
	fun spineObject(): SpineObject? {
		return spineObject
	}
}
