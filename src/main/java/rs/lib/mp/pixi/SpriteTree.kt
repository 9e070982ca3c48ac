/*
 * Turns a tree of MpFbDisplayObject nodes into display objects whose images and movie-clip frames
 * are regions of one shared texture. At construction, every node below the top node whose
 * registered value reads true is indexed by name. Lookups by key then build a fresh subtree from
 * that node each time, while getRoot builds the whole tree once and caches it. Objects made with a
 * holder in data can later take named children, inserted in the order the node tree lists them.
 * dispose clears the index and disposes the shared texture.
 */
package rs.lib.mp.pixi

import app.diagnostics.CrashReporter
import app.landscape.buildings.FbRegion
import app.landscape.buildings.MpFbDisplayObject
import app.landscape.buildings.MpFbDisplayObjectHolder
import java.util.ArrayList
import java.util.HashMap
import app.common.Log2

/**
 * builds dobs from tree.
 */
class SpriteTree(private val texture: MpTexture, private val dobTree: MpFbDisplayObject) {
	private var root: DisplayContainer? = null
	private var disposed = false
	private var scale = 1f
	/**
	 * Name-to-node index filled by registerNamed. A repeated name keeps the node visited last.
	 */
	private val dobNodes = HashMap<String, MpFbDisplayObject>()

	init {
		// The top node itself is not indexed, only its descendants.
		val count = dobTree.childCount
		for (i in 0 until count) {
			val node = dobTree.getChild(i)
			registerNamed(checkNotNull(node))
		}
	}

	/**
	 * Builds one node without its children; buildTree adds them. Types other than image and
	 * movieClip become containers.
	 */
	fun createDisplayObject(fbDob: MpFbDisplayObject): DisplayObject {
		return when (fbDob.type) {
			"image" -> buildImage(fbDob)
			"movieClip" -> buildMovieClip(fbDob)
			else -> {
				// Assume container
				val container = DisplayContainer()
				container.name = null
				if (fbDob.name != null) {
					container.name = fbDob.name
				}
				// Position is taken only when x is present, and then y must be present too or
				// checkNotNull throws.
				if (fbDob.x != null) {
					container.x = fbDob.x!!.toFloat()
					container.y = checkNotNull(fbDob.y).toFloat()

				}
				// NaN values are skipped so the object keeps its default.
				if (fbDob.pivotX != null) {
					val pivotX = fbDob.pivotX!!.toFloat()
					if (!pivotX.isNaN()) {
						container.pivotX = pivotX
					}
				}
				if (fbDob.pivotY != null) {
					val pivotY = fbDob.pivotY!!.toFloat()
					if (!pivotY.isNaN()) {
						container.pivotY = pivotY
					}
				}
				if (fbDob.rotation != null) {
					val r = fbDob.rotation!!.toFloat()
					if (!r.isNaN()) {
						container.rotation = r
					}
				}
				if (fbDob.alpha != null) {
					val a = fbDob.alpha!!.toFloat()
					if (!a.isNaN()) {
						container.alpha = a
					}
				}
				container
			}

		}
	}

	/**
	 * Unlike containers, images require region, x and y; a missing one throws.
	 */
	private fun buildImage(node: MpFbDisplayObject): TextureSprite {
		val region = node.region
		requireNotNull(region) { "SpriteTreeLoadTask.buildImage(), \"region\" node missing, skipped" }
		val regionTexture = buildTexture(region)
		val image = TextureSprite(regionTexture)
		image.name = null
		if (node.name != null) {
			image.name = node.name
		}
		image.x = checkNotNull(node.x).toFloat()
		image.y = checkNotNull(node.y).toFloat()
		if (node.pivotX != null) {
			val x = node.pivotX!!.toFloat()
			if (!x.isNaN()) image.pivotX = x

		}
		if (node.pivotY != null) {
			val y = node.pivotY!!.toFloat()
			if (!y.isNaN()) image.pivotY = y
		}
		if (node.alpha != null) {
			val a = node.alpha!!.toFloat()
			if (!a.isNaN()) {
				image.alpha = a
			}
		}
		return image
	}

	private fun buildMovieClip(node: MpFbDisplayObject): MovieClip {
		// Frames come from the node's region list, in order.
		val collection = buildTextures(node)
		val clip = MovieClip(requireNotNull(collection).toTypedArray())
		clip.name = node.name
		val x = checkNotNull(node.x)
		val y = checkNotNull(node.y)
		clip.x = x.toFloat()
		clip.y = y.toFloat()
		if (node.pivotX != null) {
			val x = node.pivotX!!.toFloat()
			if (!x.isNaN()) clip.pivotX = x
		}
		if (node.pivotY != null) {
			val y = node.pivotY!!.toFloat()
			if (!y.isNaN()) clip.pivotY = y
		}
		if (node.alpha != null) {
			val p = node.alpha!!.toFloat()
			if (!p.isNaN()) {
				clip.alpha = p
			}
		}
		return clip
	}

	private fun buildTextures(node: MpFbDisplayObject?): ArrayList<RenderTextureDrawer>? {
		if (node == null) {
			Log2.warn("SpriteTree.buildTexturesForNode(), node missing")
			return null
		}
		val list = ArrayList<RenderTextureDrawer>()
		val count = node.regionCount

		if (count != 0) {
			for (i in 0 until count) {
				val region = node.getRegion(i)
				list.add(buildTexture(region))
			}
		} else {
			// With no region list, the single region becomes a one-frame list and must be present.
			val region = node.region
			list.add(buildTexture(checkNotNull(region)))
		}
		return list
	}

	private fun buildTexture(region: FbRegion): RenderTextureDrawer {
		// Rect2 takes left, top, width and height in texture pixels.
		return RenderTextureDrawer(texture, Rect2(region.left.toFloat(), region.top.toFloat(), region.width.toFloat(), region.height.toFloat()))
	}

	private fun registerNamed(node: MpFbDisplayObject) {
		val count = node.childCount
		for (i in 0 until count) {
			val child = node.getChild(i)
			registerNamed(child)
		}
		// registered is a string. Only a value equal to "true", ignoring case, registers the node,
		// and a registered node must have a name.
		val registered = node.registered
		if (registered != null && registered.toBoolean()) {
			dobNodes[checkNotNull(node.name)] = node
		}
	}

	/**
	 * build display object tree from stored fb node tree
	 */
	fun buildTree(fbDob: MpFbDisplayObject): DisplayObject {
		val dob = createDisplayObject(fbDob)
		if (dob !is DisplayContainer) {
			return dob
		}
		if (fbDob.childCount > 0) {
			val count = fbDob.childCount
			for (i in 0 until count) {
				val node = fbDob.getChild(i)
				// Any child with a registered value, true or not, is left out of the built tree.
				// Registered ones are reachable by key through findDob.
				if (node.registered != null) {
					continue
				}
				val child = buildTree(node)
				dob.addChild(child)
			}
		}
		return dob
	}

	fun requireDob(key: String): DisplayObject {
		val dob = findDob(key)
		checkNotNull(dob)
		return dob
	}

	fun findSymbol(key: String): DisplayObject? = findDob(key)

	fun findChild(key: String): DisplayObject? = findDob(key)

	fun findDob(key: String): DisplayObject? {
		// A missing key is reported to the crash reporter with the key and the disposed flag, and
		// null is returned. Every hit builds a new subtree.
		val node: MpFbDisplayObject? = dobNodes[key]
		if (node == null) {
			CrashReporter.setStringKey("key", key)
			CrashReporter.setBooleanKey("SpriteTree.isDisposed", disposed)
			CrashReporter.recordException(IllegalStateException("SpriteTree, dob not found"))
			return null
		}
		return buildTree(node)
	}

	/**
	 * Use this method to get dob node data including parameters.
	 */
	fun createDobWithData(key: String?): DisplayObject? {
		// Builds only the node itself and attaches a holder, so addChildWithData and addChild2 can
		// place children under it.
		val node = getNode(key)
		if (node == null) {
			return null
		}
		val dob = createDisplayObject(node)
		dob.data = MpFbDisplayObjectHolder(node)
		return dob
	}

	/**
	 * A new display object tree of the named node.
	 */
	fun createDisplayObject(key: String): DisplayObject = requireDob(key)

	/**
	 * Unlike findDob, a missing key is silent and the result has no children.
	 */
	fun tryCreateDob(key: String): DisplayObject? {
		val node = dobNodes[key]
		if (node == null) {
			return null
		}
		return createDisplayObject(node)
	}

	fun requireTextures(key: String): Array<RenderTextureDrawer> {
		val ret = getTextures(key)
		checkNotNull(ret)
		return ret
	}

	fun getTextures(key: String): Array<RenderTextureDrawer>? {
		val node = dobNodes[key]
		if (node == null) {
			Log2.warn("SpriteTree.buildTexturesForKey(), node not found, key=$key")
			return null
		}
		return buildTextures(node)?.toTypedArray()
	}

	fun dispose() {
		disposed = true
		dobNodes.clear()
		root = null
		texture.dispose()
	}

	fun addChild2(parent: DisplayContainer, key: String): DisplayObject? {
		val data = parent.data
		if (data !is MpFbDisplayObjectHolder) {
			throw IllegalArgumentException("parent doesn't have fbDob")
		}
		// Looks the key up in the parent's own node data, not the name index, and places a full
		// subtree. addChildWithData instead places a single node with its own holder so that node
		// can take children in turn.
		val node = data.findNode(key)
		if (node == null) {
			return null
		}
		val dob = buildTree(node)
		placeChild(parent, dob)
		return dob
	}


	/**
	 * adds child to parent sorted in the parent's fbDob data
	 */
	fun addChildWithData(parent: DisplayContainer, key: String): DisplayObject? {
		val data = parent.data
		if (data !is MpFbDisplayObjectHolder) {
			throw IllegalArgumentException("parent doesn't have fbDob")
		}
		val node = data.findNode(key)
		if (node == null) {
			return null
		}
		val dob = createDisplayObject(node)
		dob.data = MpFbDisplayObjectHolder(node)
		placeChild(parent, dob)
		return dob
	}

	fun getRoot(): DisplayContainer? {
		// Built once. Later calls return the same container until dispose clears it. The top node
		// must build a DisplayContainer or the cast throws.
		if (root == null) {
			root = buildTree(dobTree) as DisplayContainer
		}

		return root
	}
	fun getNode(key: String?): MpFbDisplayObject? {
		return dobNodes[key]
	}

	companion object {
		/**
		 * Inserts newChild into parent, keeping the child order of dobNode.
		 */
		private fun insertChildSorted(parent: DisplayContainer, dobNode: MpFbDisplayObject, newChild: DisplayObject) {
			// Single merge pass: for each existing child, k moves forward through the node's
			// children until it meets that child's name or newChild's name. Meeting newChild first
			// gives the insert index. Example: node order A, B, C, parent holding A, C, new B. A
			// matches at k=0; for C, k reaches B at 1, so B goes in at index 1.
			var i: Int
			var k: Int
			val count: Int = dobNode.childCount
			var index = -1
			var node: MpFbDisplayObject
			var child: DisplayObject
			i = 0
			// the node index is not reset between children
			k = 0
			val childCount = parent.children.size
			while (i < childCount) {
				child = parent.getChildAt(i)

				while (k < count) {
					node = dobNode.getChild(k)

					if (node.name == child.name) {
						break
					}
					if (node.name == newChild.name) {
						index = i
						break
					}
					k++
				}
				if (index != -1) {
					break
				}
				i++
			}

			parent.addChildAt(newChild, index)
		}

		fun placeChild(parent: DisplayContainer, newChild: DisplayObject) {
			// The parent must carry a holder in data; its node supplies the order.
			val data = parent.data
			if (data !is MpFbDisplayObjectHolder) {
				throw IllegalArgumentException("parent doesn't have fbDob")
			}
			insertChildSorted(parent, data.node, newChild)
		}
	}
}
