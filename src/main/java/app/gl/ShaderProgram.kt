/*
 * Reads a shader file from assets, splits it at the first [FS] marker into vertex and fragment
 * sources, expands #include directives, then builds and links a GL program. setMacros adds #define
 * lines and a version header chosen by renderer.glVersion, then relinks, so calling it again
 * rebuilds the program with new macros. A missing file or a compile or link failure is logged and
 * sent to CrashReporter rather than thrown, and isLinked reports the result. Linking binds
 * attributes attrib0 to attrib7 and sets samplers tex0 to tex7 to units 0 to 7.
 */
package app.gl

import app.common.DebugFlags
import app.common.Log2
import app.diagnostics.CrashReporter
import android.opengl.GLES20.GL_TRUE
import rs.lib.mp.file.FileIo
import rs.lib.mp.pixi.MpPixiRenderer

class ShaderProgram(val renderer: MpPixiRenderer, val filePath: String,
		macros: Set<String>) {
	private var programId = 0
	private val attribCount = 8
	private val textureCount = 8
	private var linked = false
	private var infoLog: String? = null
	private var vertexSource = ""
	private var fragmentSource = ""
	private var macros = macros

	init {
		val text = FileIo.readText("assets://" + filePath)
		if (text != null) {
			// Vertex and fragment sources are separated by a [FS] marker
			val fileStrings = text.split(Regex("\\[FS]"), 2)
			if (fileStrings.size == 2) {
				val fileDir = filePath.substringBeforeLast('/')
				vertexSource = preprocess(fileStrings[0], fileDir)
				fragmentSource = preprocess(fileStrings[1], fileDir)
				setMacros(macros)
			}
		} else {
			Log2.error("Can't find shader file: $filePath")
			CrashReporter.setStringKey("fileName", filePath)
			CrashReporter.recordException(IllegalStateException("Can't find shader file"))
		}
	}

	private fun resolveIncludePath(basePath: String, includePath: String): String {
		var path = basePath.trimEnd('/')
		var localPath = includePath.trimStart('/')
		// Each leading "../" drops the last directory of the base path
		while (localPath.substring(0, 3) == "../") {
			localPath = localPath.substring(3)
			val i = path.lastIndexOf('/')
			path = if (i == -1) "" else path.substring(0, i)
		}
		return "$path/$localPath"
	}

	/**
	 * In debug builds a missing uniform is logged. GL ignores uniform calls made at location −1.
	 */
	private fun getUniformLocation(name: String): Int {
		val location = GlFunctions.instance.getUniformLocation(programId, name)
		if (DebugFlags.isDebug && location < 0) Log2.error("getUniformLocation(): Uniform \"$name\" " +
			"isn't valid for \"$filePath\"")
		return location
	}

	private fun compileShader(type: Int, source: String): Boolean {
		var result = true
		val log = IntArray(1)
		with(GlFunctions.instance) {
			val shader = createShader(type)
			shaderSource(shader, source)
			compileShader(shader)
			getShaderiv(shader, compileStatus(), log, 0)
			if (log[0] != GL_TRUE) {
				val errorLog = getShaderInfoLog(shader)
				infoLog = errorLog
				Log2.error("${if (type == vertexShader()) "Vertex" else "Fragment"} shader " +
					"\"$filePath\" compilation failed:")
				Log2.error(errorLog)
				CrashReporter.setBooleanKey("isGlContextBound", renderer.canRender)
				CrashReporter.setStringKey("fileName", filePath)
				CrashReporter.setStringKey("macros", getMacrosString())
				CrashReporter.setStringKey("errorLog", errorLog)
				CrashReporter.recordException(IllegalStateException("Shader compilation failed"))
				result = false
			}
			attachShader(programId, shader)
			// GL keeps a deleted shader alive while it is still attached to a program, so it is
			// freed with the program.
			deleteShader(shader)
		}
		return result
	}

	/**
	 * Each pass replaces the text from "#include" through ">" with the file's contents, then
	 * searches again from the start, so nested includes are also expanded. A missing file stops
	 * the loop and returns the partly expanded source.
	 */
	private fun preprocess(source: String, dir: String): String {
		var src = source
		var path = ""
		var includeStart = src.indexOf("#include")
		while (includeStart != -1) {
			val nameStart = src.indexOf('<', includeStart) + 1
			val nameEnd = src.indexOf('>', nameStart)
			path = resolveIncludePath(dir,
				src.subSequence(nameStart, nameEnd).toString())
			val content = FileIo.readText("assets://" + path)
			if (content == null) {
				Log2.error("Preprocessor: Can't find shader file: $path")
				CrashReporter.setStringKey("fileName", path)
				CrashReporter.recordException(IllegalStateException(
					"Preprocessor: Can't find shader file"))
				return src
			}
			src = src.replaceRange(includeStart, nameEnd + 1,
				content).toString()
			includeStart = src.indexOf("#include")
		}
		return src
	}

	private fun link(vertexSrc: String, fragmentSrc: String) {
		if (DebugFlags.isDebug) GlFunctions.checkGlError("before Shader.recompile()")
		// Deletes any earlier program, so relinking after setMacros does not leave the old one
		// behind.
		release()
		var linkSuccess = true
		with(GlFunctions.instance) {
			programId = createProgram()
			if (compileShader(vertexShader(), vertexSrc) == false) linkSuccess = false
			// Attribute bindings take effect at linkProgram, so they have to be set before it.
			for (i in 0 until attribCount) bindAttribLocation(programId, i, "attrib$i")
			if (compileShader(fragmentShader(), fragmentSrc) == false) linkSuccess = false

			val log = IntArray(1)
			linkProgram(programId)
			getProgramiv(programId, linkStatus(), log, 0)
			if (log[0] != GL_TRUE) {
				// A compile failure has already been reported, so a link error is only reported
				// when both stages compiled.
				if (linkSuccess) {
					val errorLog = getProgramInfoLog(programId)
					Log2.error("Shader $filePath linkage failed:")
					Log2.error(errorLog)
					CrashReporter.setStringKey("fileName", filePath)
					CrashReporter.setStringKey("macros", getMacrosString())
					CrashReporter.recordException(IllegalStateException(errorLog))
				}
				deleteProgram(programId)
				programId = 0
				return
			}
		}

		// Sampler uniforms can only be set while the program is in use, which is why it is bound
		// here and unbound afterwards.
		bind()
		for (i in 0 until textureCount) {
			val location = GlFunctions.instance.getUniformLocation(programId, "tex$i")
			if (location >= 0) GlFunctions.instance.uniform1i(location, i)
		}
		GlFunctions.instance.useProgram(0)
		// Becomes true only when both stages compiled and linking succeeded.
		linked = linkSuccess
		if (DebugFlags.isDebug) GlFunctions.checkGlError("Shader.recompile()")
	}

	fun bind() {
		GlFunctions.instance.useProgram(programId)
		if (DebugFlags.isDebug) GlFunctions.checkGlError("Shader.bind()")
	}

	fun getMacrosString(): String {
		var str = ""
		for (i in macros) str += "$i "
		return str
	}

	fun getMacros() = macros

	/**
	 * The version line has to come first in GLSL, so it is added last. On GL 3 a vertex source
	 * with macro M starts "#version 300 es", then the attribute and varying defines, then "#define
	 * M".
	 */
	fun setMacros(macros: Set<String>) {
		this.macros = macros
		val src = arrayOf(vertexSource, fragmentSource)
		var prefix = ""
		for (m in macros) prefix += "#define $m\n"
		src[0] = prefix + src [0]
		src[1] = prefix + src [1]
		if (renderer.glVersion == 3) {
			src[0] = "#define attribute in\n#define varying out\n" + src[0]
			src[1] = "#define varying in\n#define gl_FragColor fragData_0\n" + src[1]
			src[0] = "#version 300 es\n" + src[0]
			src[1] = "#version 300 es\n" + src[1]
		} else {
			// The GL 2 path maps texture and textureLod calls to texture2D.
			src[1] = "#define texture texture2D\n#define textureLod texture2D\n" + src[1]
			src[0] = "#version 100\n" + src[0]
			src[1] = "#version 100\n" + src[1]
		}
		link(src[0], src[1])
	}

	fun release() {
		if (programId != 0) GlFunctions.instance.deleteProgram(programId)
		programId = 0
		linked = false
	}

	fun setFloat(name: String, value: Float) {
		GlFunctions.instance.uniform1f(getUniformLocation(name), value)
	}

	fun setInt(name: String, value: Int) {
		GlFunctions.instance.uniform1i(getUniformLocation(name), value)
	}

	fun setMatrix2(name: String, values: FloatArray, count: Int) {
		GlFunctions.instance.uniformMatrix2fv(getUniformLocation(name), count, false, values, 0)
	}

	fun setMatrix3(name: String, values: FloatArray, count: Int) {
		GlFunctions.instance.uniformMatrix3fv(getUniformLocation(name), count, false, values, 0)
	}

	fun setVec2Array(name: String, values: FloatArray, count: Int) {
		GlFunctions.instance.uniform2fv(getUniformLocation(name), count, values, 0)
	}

	fun setVec3Array(name: String, values: FloatArray, count: Int) {
		GlFunctions.instance.uniform3fv(getUniformLocation(name), count, values, 0)
	}

	fun setVec4Array(name: String, values: FloatArray, count: Int) {
		GlFunctions.instance.uniform4fv(getUniformLocation(name), count, values, 0)
	}

	fun isLinked() = linked
}
