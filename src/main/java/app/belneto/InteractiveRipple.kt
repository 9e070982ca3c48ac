/*
 * Runs a GPU ripple simulation on square render targets, driven either by rain or by touch points
 * projected onto the water plane. initialize must run first: it stores the renderer and frame
 * buffer and builds the shader programs and textures that update relies on. Callers register touch
 * points with addPoint and feed screen positions through movePoint. Each update pulls up to two
 * moved points with pollPoint, runs a liquid pass into one of two alternating textures, then runs
 * a normals pass into the third texture, which getNormalsTexture exposes. scale and center are
 * shared by the projection and by computeHorizon.
 */
package app.belneto

import app.common.DebugFlags
import app.gl.FrameBuffer
import app.gl.ScreenQuad
import app.gl.ShaderProgram
import app.gl.Vector2
import app.gl.Vec3
import app.gl.Mat4
import app.util.EasingFunctions
import kotlin.math.min
import rs.lib.mp.pixi.MpPixiRenderer
import rs.lib.mp.pixi.MpTexture
import rs.lib.mp.pixi.PointF2
import rs.lib.mp.pixi.Rect2

class InteractiveRipple {
    enum class RippleType {
        RAIN, TOUCH
    }

    private lateinit var fbo: FrameBuffer

    private lateinit var renderer: MpPixiRenderer
    private lateinit var interactiveShaders: Array<ShaderProgram>
    private lateinit var interactiveData: Array<MpTexture>
    /**
     * Counts completed update passes; its parity picks which of the two liquid textures is read
     * and which is written, and zero marks the initial pass.
     */
    private var frameCount = 0
    private var bounded = false
    /**
     * Position in the insertion order of points where pollPoint resumes its round-robin search; it
     * is left at -1 when no point had moved.
     */
    private var cursor = 0
    private var nextId = 0

    private lateinit var type: RippleType

    private val screenQuad: ScreenQuad = ScreenQuad()
    private var textureSize = 256
    /**
     * Touch points keyed by the id from addPoint, kept in insertion order. Each value holds the
     * latest projected position in xy and the position last handed out by pollPoint in zw; all
     * components at -100 mean the point has no position yet.
     */
    private val points = LinkedHashMap<Int, Mat4>()
    private var offset = -100f
    private var scale = 1f
    private var strength = 1f
    private var damping = 0.98f
    private var center = Vector2(0f)

    /**
     * Casts a ray from a camera at height params3[0] and z -3 through the screen point, whose
     * components are taken as 0..1, after rotating it by the layer's rotation matrix. It
     * intersects that ray with the plane y = 0. The hit's xz is scaled by -scale and shifted by
     * center. When bounded, a hit outside the unit square is rejected; otherwise both coordinates
     * go through EasingFunctions.wrap with 1.
     */
    private fun projectToWater(layer: WaterLayer, screenPoint: PointF2): Vector2 {
        val ndc = Vector2(screenPoint.x * 2f - 1f, screenPoint.y * 2f - 1f)
        ndc.x *= layer.viewport.get(2) * .5f
        val target = Vec3(ndc.x, -ndc.y, layer.params2[0])
        target.set(target.copy().transform(layer.rotationMatrix))
        val campos = Vec3(0f, layer.params3[0], -3f)
        target.normalize()
        val t = campos.y / target.y
        // With a camera above the plane, t > 0 means the ray points upward and never meets the
        // plane, so the off-texture sentinel -100 is returned.
        if (t > 0f) return Vector2(-100f)
        return campos.xz().sub(target.xz().mul(t)).mul(-scale).apply {
            x -= center.x - 1f
            y += center.y
            if (bounded) {
                if (x < 0f || x > 1f || y < 0f || y > 1f) {
                    return Vector2(-100f)
                }
            } else {
                x = EasingFunctions.wrap(x, 1f)
                y = EasingFunctions.wrap(y, 1f)
            }
        }
    }

    /**
     * Flushes the screen quad, passes each of the three programs to the shader manager and deletes
     * the GL textures of all three targets.
     */
    fun clearAll() {
        screenQuad.flush()
        renderer.shaderManager.use(interactiveShaders[0])
        renderer.shaderManager.use(interactiveShaders[1])
        renderer.shaderManager.use(interactiveShaders[2])

        interactiveData[0].deleteGlTexture()
        interactiveData[1].deleteGlTexture()
        interactiveData[2].deleteGlTexture()
    }

    /**
     * Uses the same camera and plane intersection as projectToWater, for the ray with y component
     * -1 at x 0. It returns the hit's z mapped as y * scale + 1, with x fixed at 0.5.
     */
    fun computeHorizon(water: WaterLayer): Vector2 {
        val target = Vec3(0f, -1f, water.params2[0])
        target.set(target.copy().transform(water.rotationMatrix))
        val campos = Vec3(0f, water.params3[0], -3f)
        target.normalize()
        val y = campos.z - target.z * (campos.y / target.y)
        return Vector2(.5f, y * scale + 1f)
    }

    /**
     * Round-robin pick: advances the cursor and returns the first point at or after it whose xy
     * differs from zw, falling back to the points before it. The point is then consumed by copying
     * xy into zw; the copy is taken first, so the caller still sees the previous position in zw.
     * When nothing moved, the all -100 sentinel is returned and cursor becomes -1, so the next
     * call starts at 0. points must be non-empty, since modulo by a size of zero throws.
     */
    fun pollPoint(): Mat4 {
        var point: Mat4 = Mat4(-100f)
        cursor = (cursor + 1) % points.size
        var queryIndex = -1
        var index = 0
        for (entry in points.entries) {
            if (index >= cursor && entry.value.xy() != entry.value.zw()) {
                point = entry.value
                queryIndex = index
                break
            }
            ++index
        }
        // Nothing moved after the cursor, search from the start
        if (queryIndex == -1) {
            index = 0
            for (entry in points.entries) {
                if (index < cursor && entry.value.xy() != entry.value.zw()) {
                    queryIndex = index
                    point = entry.value
                    break
                }
                ++index
            }
        }
        val q = point.copy()
        cursor = queryIndex
        point.setZw(point.xy())
        return q
    }

    /**
     * Must run before update, clearAll or getNormalsTexture. The ripple type becomes the single
     * shader define, so all three programs are compiled for TOUCH or for RAIN. Textures 0 and 1
     * share one format and alternate as liquid state; texture 2 has its own format and holds
     * normals. The flag value in linear depends only on bounded.
     */
    fun initialize(renderer: MpPixiRenderer, fbo: FrameBuffer, textureSize: Int, bounded: Boolean, type: RippleType) {
        this.renderer = renderer
        this.fbo = fbo
        this.textureSize = textureSize
        this.bounded = bounded
        this.type = type

        val defines = setOf(
            when (type) {
                RippleType.TOUCH -> "TOUCH"
                RippleType.RAIN -> "RAIN"
            }
        )

        interactiveShaders = arrayOf(
            renderer.shaderManager.createProgram(renderer, "shaders/water" + "/interactive_spring.glsl", defines),
            renderer.shaderManager.createProgram(renderer, "shaders/water" + "/interactive_liquid.glsl", defines),
            renderer.shaderManager.createProgram(renderer, "shaders/water" + "/interactive_normals.glsl", defines),
        )

        val linear = if (bounded) 0 else 32
        interactiveData = arrayOf(
            MpTexture("ripple1", renderer.textureManager, textureSize, textureSize,
                    2, linear or 2, 1),
            MpTexture("ripple2", renderer.textureManager, textureSize, textureSize,
                    2, linear or 2, 1),
            MpTexture("ripple3", renderer.textureManager, textureSize, textureSize,
                    4, linear or 0x10, 0))
    }

    fun movePoint(water: WaterLayer, p: PointF2, index: Int) {
        // Ignores unknown or removed ids, negative ids and water layers that are not initialized.
        if (!points.containsKey(index) || index < 0 || !water.isInitialized()) {
            return
        }
        val w = projectToWater(water, p)
        val p0 = points[index]!!
        // On the first move, xy and zw get the same position and x is then nudged by 2 /
        // textureSize (about 0.0078 for 256). xy then differs from zw, so pollPoint reports the
        // point on the next update.
        if (p0 == Mat4(-100f)) {
            p0.setXy(w)
            p0.setZw(w)
            p0.x += 2f / textureSize
        }
        else {
            p0.setXy(w)
        }
    }

    /**
     * Ids count up from zero and are not reused after removePoint; each new point starts at the
     * -100 sentinel until movePoint places it.
     */
    fun addPoint(): Int {
        val pair = Pair(nextId, Mat4(-100f))
        points[pair.first] = pair.second
        ++nextId
        return pair.first
    }

    fun setCenter(center: Vector2) {
        this.center = center
    }

    fun removePoint(index: Int) {
        points.remove(index)
    }

    fun update(deltaTime: Float, elapsedTimeMs: Float, currentFrame: Boolean) {
        // Skips the step when currentFrame is false, except for the very first pass, which always
        // runs so that is_init is sent as 1 once.
        if (!currentFrame && frameCount > 0) {
            return
        }
        val readIndex = frameCount % 2
        val writeIndex = (frameCount + 1) % 2
        // The step is 80 * deltaTime * strength, clamped to 1. At 60 fps with strength 1 this
        // gives 1.33, clamped to 1; deltaTime 0.01 gives 0.8, and its square root 0.894 is sent
        // alongside.
        val delta = min(80f * deltaTime * strength, 1f)
        fbo.resize(textureSize, textureSize)
        interactiveShaders[1].bind()
        interactiveShaders[1].setVec4Array("params0", floatArrayOf(textureSize.toFloat(), textureSize.toFloat(), elapsedTimeMs, offset), 1)
        when (type) {
            RippleType.RAIN -> {
            }
            RippleType.TOUCH -> {
                if (!points.isEmpty()) {
                    // Two polls can send two different moved points in one frame. Positions are
                    // multiplied by textureSize to turn 0..1 coordinates into texel units, so the
                    // -100 sentinel lands far off the texture.
                    val p1 = pollPoint().times(Mat4(textureSize.toFloat()))
                    val p2 = pollPoint().times(Mat4(textureSize.toFloat()))
                    interactiveShaders[1].setVec4Array("touch0", p1.toFloatArray(), 1)
                    interactiveShaders[1].setVec4Array("touch1", p2.toFloatArray(), 1)
                } else {
                    val none = Mat4(-100f)
                    interactiveShaders[1].setVec4Array("touch0", none.toFloatArray(), 1)
                    interactiveShaders[1].setVec4Array("touch1", none.toFloatArray(), 1)
                }
            }
        }
        interactiveShaders[1].setVec4Array("dt", floatArrayOf(delta, Math.sqrt(delta.toDouble()).toFloat(), damping, 0.0f), 1)
        interactiveShaders[1].setInt("is_init", if (frameCount == 0) 1 else 0)
        fbo.bindWithoutAttachments()
        // The liquid result goes to the texture at writeIndex while the one at readIndex holds the
        // previous pass; alternating by parity keeps a pass from writing the texture it reads.
        fbo.attachTexture(0, interactiveData[writeIndex], true)
        if (DebugFlags.checkGl) {
            fbo.checkStatus("InteractiveRipple.update() liquid")
        }
        interactiveData[readIndex].addRenderCount(0)
        screenQuad.drawRect(Rect2(-1f, -1f, 2f, 2f), Rect2(0f, 0f, 1f, 1f))
        fbo.unbind()

        // The normals pass runs after the liquid pass and takes the texture just written, filling
        // texture 2.
        interactiveShaders[2].bind()
        interactiveShaders[2].setVec2Array("resolution", floatArrayOf(textureSize.toFloat(), textureSize.toFloat()), 1)
        fbo.bindWithoutAttachments()
        fbo.attachTexture(0, interactiveData[2], true)
        if (DebugFlags.checkGl) {
            fbo.checkStatus("InteractiveRipple.update() normals")
        }
        interactiveData[writeIndex].addRenderCount(1)
        screenQuad.drawRect(Rect2(-1f, -1f, 2f, 2f), Rect2(0f, 0f, 1f, 1f))
        fbo.unbind()

        interactiveData[2].markFiltersDirty()
        // Advancing only after both passes flips the read and write textures for the next call.
        ++frameCount
    }

    fun getNormalsTexture(): MpTexture {
        return interactiveData[2]
    }

    fun getCenter() : Vector2 {
        return  center
    }

    fun getScale() : Float {
        return scale
    }

    fun setDamping(value: Float) {
        damping = value
    }

    fun setOffset(value: Float) {
        offset = value
    }

    fun setScale(value: Float) {
        scale = value
    }

    fun setStrength(value: Float) {
        strength = value
    }

    companion object {
    }
}
