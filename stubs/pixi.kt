// Stand-in for the engine's package rs.lib.mp.pixi: a tree of named display objects.
package rs.lib.mp.pixi

open class DisplayObject(val name: String? = null)

open class Container(name: String? = null) : DisplayObject(name) {
	private val children = mutableListOf<DisplayObject>()

	fun addChild(child: DisplayObject) {
		children.add(child)
	}

	fun getChildByNameOrNull(name: String): DisplayObject? {
		return children.firstOrNull { it.name == name }
	}
}
