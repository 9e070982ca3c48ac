package app.gpu

import android.opengl.GLES20
import app.sound.TimeFormat
import app.state.Devices

/**
 * Holds no state. Each call queries the current GL context afresh, and specFor works on any string
 * without a GL call.
 */
object GpuInfo {

    /**
     * A plain result holder filled only by specFor. Its defaults (empty name, zero year and rates)
     * remain only on a GpuSpec built somewhere else.
     */
    class GpuSpec {
        var name: String = ""
        var year: Int = 0
        var fillRate: Float = 0f
        var gflops: Float = 0f
    }

    /**
     * Builds a multi-line text report in a fixed order: app version and time, then the renderer,
     * version and vendor strings, then feature flags chosen by the GL major version, the max
     * texture size, and last a table lookup for the renderer. GLES20 calls act on the context
     * current on the calling thread, so this belongs on the GL thread.
     */
    fun report(): String {
        // Read once and kept, so the same value feeds both the GPU line and the spec lookup at the
        // end.
        val renderer: String? = GLES20.glGetString(GLES20.GL_RENDERER)
        var result = ""
        result += "============= App =============\n"
        result += "Version: ${Devices.getVersionName()}\n"
        result += "System time: ${TimeFormat.format(TimeFormat.now())}\n"
        result += "========= Render info =========\n"
        result += "GPU: ${GLES20.glGetString(GLES20.GL_RENDERER)} $renderer\n"
        result += GLES20.glGetString(GLES20.GL_VERSION) + "\n"
        result += GLES20.glGetString(GLES20.GL_VENDOR) + "\n"
        // If GL_VERSION is null, the report stops here with only the header and the three string
        // lines, skipping features, texture size and spec. A version string containing "OpenGL ES
        // 3." counts as 3; any other string counts as 2.
        val mainVersion = (GLES20.glGetString(GLES20.GL_VERSION) ?: return result).let {
            if (it.contains("OpenGL ES 3.")) 3 else 2
        }
        // Same early return when the extension list is null, so the texture size and spec sections
        // also need a non-null extension string.
        val extensions = GLES20.glGetString(GLES20.GL_EXTENSIONS) ?: return result
        // Each feature check is a plain substring test on the extension list, so a name also
        // matches when it appears inside a longer extension name, e.g. "OES_texture_float" inside
        // "OES_texture_float_linear".
        if (mainVersion == 2) {
            result += "3D textures: ${if (extensions.contains("texture3D") or extensions.contains("texture_3D")) "yes" else "no"}\n"
            result += "F16 textures: ${if (extensions.contains("OES_texture_half_float")) "yes" else "no"}\n"
            result += "F32 textures: ${if (extensions.contains("OES_texture_float")) "yes" else "no"}\n"
            result += "Instancing: ${if (extensions.contains("EXT_draw_instanced")) "yes" else "no"}\n"
        } else {
            result += "Render to float: ${if (extensions.contains("color_buffer_float")) "yes" else "no"}\n"
            result += "Render to half float: ${if (extensions.contains("color_buffer_half_float")) "yes" else "no"}\n"
        }
        // glGetIntegerv writes its single result into index 0 of this one-element array.
        val maxTextureSize = IntArray(1)
        GLES20.glGetIntegerv(GLES20.GL_MAX_TEXTURE_SIZE, maxTextureSize, 0)
        result += "Max texture size: ${maxTextureSize[0]}\n"
        // The GPU info section is appended only when the renderer is non-null and specFor finds a
        // row; otherwise the report ends at the texture size.
        if (renderer != null)
            specFor(renderer)?.let {
                result += "========= GPU info =========\n"
                result += "Year: ${it.year}\n"
                result += "GP/s: ${it.fillRate}\n"
                result += "GFLOPS: ${it.gflops}\n"
            }
        return result
    }

    /**
     * Same lookup as the last section of report, for callers that want the numbers rather than
     * text; null when the renderer string is null or matches no row.
     */
    fun currentSpec(): GpuSpec? {
        return GLES20.glGetString(GLES20.GL_RENDERER)?.let { specFor(it) }
    }

    // Table entries are: release year, fill rate (GP/s), GFLOPS
    fun specFor(name: String): GpuSpec? {
        // Each branch below picks one vendor table and strips the renderer string down to its key;
        // if no branch matches, table stays null and the lookup returns null. Branch order decides
        // ties: a string containing both "Mali-" and "Adreno " uses only the Mali table.
        var table: Map<String, List<Any>>? = null
        var tableIndex: String = name
        if (name.contains("Mali-") || name.contains("Immortalis-")) {
            // replaceBefore leaves the string unchanged when its delimiter is absent, so the chain
            // works for either brand. It keeps the text from the brand on, drops the brand, cuts
            // anything after a ')' and drops a trailing " MP": "ARM Mali-T628 MP" becomes "T628
            // MP", then "T628". Only exact keys match, so a suffix like " MP10" yields null.
            tableIndex = name.replaceBefore("Mali-", "")
                .replaceBefore("Immortalis-", "")
                .removePrefix("Mali-")
                .removePrefix("Immortalis-")
                .replaceAfter(')', "")
                .removeSuffix(" MP")
            table = mapOf(
                "55" to listOf(2005, 0.1f, 5f),
                "110" to listOf(2005, 0.1f, 5f),
                "200" to listOf(2007, 0.2f, 5f),
                "300" to listOf(2010, 0.5f, 5f),
                "400" to listOf(2008, 0.5f, 5.4f),
                "450" to listOf(2012, 2.6f, 11.9f),
                "470" to listOf(2015, 0.65f, 20.8f),
                "T604" to listOf(2010, 0.533f, 17f),
                "T658" to listOf(2011, 0.533f, 17f),
                "T622" to listOf(2013, 0.533f, 8.5f),
                "T624" to listOf(2012, 0.533f, 19.2f),
                "T628" to listOf(2012, 0.533f, 23.7f),
                "T678" to listOf(2012, 0.533f, 23.7f),
                "T720" to listOf(2013, 5.2f, 11.9f),
                "T760" to listOf(2013, 10.4f, 26.2f),
                "T820" to listOf(2015, 2.6f, 10.2f),
                "T830" to listOf(2015, 2.6f, 32.3f),
                "T860" to listOf(2015, 10.4f, 23.8f),
                "T880" to listOf(2016, 13.6f, 34f),
                "G31" to listOf(2018, 1.3f, 10.4f),
                "G51" to listOf(2016, 3.9f, 10.4f),
                "G71" to listOf(2016, 27.2f, 28.9f),
                "G52" to listOf(2018, 6.8f, 40.8f),
                "G72" to listOf(2017, 27.2f, 37.72f),
                "G76" to listOf(2018, 27.2f, 57.6f),
                "G57" to listOf(2019, 92f, 121.6f),
                "G77" to listOf(2019, 92f, 108.76f),
                "G68" to listOf(2020, 92f, 97.15f),
                "G78" to listOf(2020, 92f, 97.15f),
                "G310" to listOf(2021, 92f, 97.15f),
                "G510" to listOf(2021, 92f, 97.15f),
                "G610" to listOf(2021, 92f, 97.15f),
                "G710" to listOf(2021, 92f, 164.8f),
                "G615" to listOf(2022, 92f, 164.8f),
                "G715" to listOf(2022, 92f, 164.8f),
            )
        } else if (name.contains("Adreno ")) {
            // Traced: "Adreno (TM) 640" becomes "(TM) 640", then "640". A trailing "L" is removed,
            // so "505L" looks up "505".
            tableIndex = name.replaceBefore("Adreno ", "")
                .removePrefix("Adreno ")
                .removePrefix("(TM) ")
                .replaceAfter(')', "").removeSuffix("L")
            table = mapOf(
                "100" to listOf(2006, 0.133f, 1.2f),
                "110" to listOf(2006, 0.133f, 1.2f),
                "120" to listOf(2006, 0.133f, 1.2f),
                "130" to listOf(2006, 0.133f, 1.2f),
                "200" to listOf(2009, 0.245f, 3.92f),
                "203" to listOf(2012, 0.294f, 9.4f),
                "205" to listOf(2011, 0.266f, 8.51f),
                "220" to listOf(2011, 0.532f, 17f),
                "225" to listOf(2012, 0.8f, 25.6f),
                "304" to listOf(2014, 0.8f, 19.2f),
                "305" to listOf(2012, 0.8f, 21.6f),
                "306" to listOf(2013, 0.8f, 19.2f),
                "308" to listOf(2016, 1f, 24f),
                "320" to listOf(2012, 2.7f, 86.4f),
                "330" to listOf(2013, 4.624f, 147.9f),
                "405" to listOf(2015, 4.6f, 52.8f),
                "418" to listOf(2014, 4.6f, 153.6f),
                "420" to listOf(2013, 4.8f, 153.6f),
                "430" to listOf(2014, 6.6f, 332.8f),
                "504" to listOf(2018, 6.7f, 43.2f),
                "505" to listOf(2015, 6.7f, 43.2f),
                "506" to listOf(2017, 6.7f, 124.8f),
                "508" to listOf(2017, 6.7f, 166.4f),
                "509" to listOf(2017, 6.7f, 184.3f),
                "510" to listOf(2015, 6.7f, 153.6f),
                "512" to listOf(2017, 6.7f, 217.6f),
                "530" to listOf(2016, 8.1f, 334.3f),
                "540" to listOf(2016, 8.1f, 567.5f),
                "605" to listOf(2020, 8.1f, 273f),
                "608" to listOf(2019, 8.1f, 273f),
                "610" to listOf(2019, 8.1f, 273f),
                "612" to listOf(2019, 8.1f, 216.3f),
                "615" to listOf(2019, 8.1f, 358.4f),
                "616" to listOf(2019, 8.1f, 384f),
                "618" to listOf(2019, 8.1f, 422.4f),
                "619" to listOf(2019, 8.1f, 536f),
                "620" to listOf(2019, 8.1f, 576f),
                "630" to listOf(2019, 8.1f, 727f),
                "640" to listOf(2019, 9.4f, 1036.8f),
                "642" to listOf(2019, 9.4f, 906.6f),
                "643" to listOf(2019, 9.4f, 906.6f),
                "650" to listOf(2019, 14f, 1202.1f),
                "660" to listOf(2019, 14f, 1853.4f),
                "675" to listOf(2019, 14f, 1585.9f),
                "680" to listOf(2019, 14f, 1843.2f),
                "685" to listOf(2019, 14f, 1812.4f),
                "690" to listOf(2019, 14f, 2088.9f),
                "702" to listOf(2021, 22f, 2764.8f),
                "730" to listOf(2022, 22f, 2764.8f),
            )
        } else if (name.contains("PowerVR")) {
            // removePrefix acts only when the string starts with "PowerVR": "PowerVR SGX540" gives
            // "SGX540", while any text before "PowerVR" stays in the key and finds no row.
            tableIndex = name.removePrefix("PowerVR").trim()
            table = mapOf(
                "SGX520" to listOf(2005, 0.1f, 0.8f),
                "SGX530" to listOf(2005, 0.2f, 1.6f),
                "SGX531" to listOf(2006, 0.2f, 1.6f),
                "SGX535" to listOf(2007, 0.4f, 1.6f),
                "SGX540" to listOf(2007, 0.4f, 3.2f),
                "SGX545" to listOf(2010, 0.4f, 3.2f),
                "GE8100" to listOf(2017, 0.65f, 10.4f),
                "GE8200" to listOf(2016, 1.3f, 10.4f),
                "GE8300" to listOf(2016, 2.6f, 20.8f),
                "GE8310" to listOf(2016, 2.6f, 20.8f),
                "GE8430" to listOf(2017, 5.2f, 83.2f),
                "GE8320" to listOf(2017, 2.6f, 41.6f),
                "GE8325" to listOf(2017, 2.6f, 41.6f),
                "GE8340" to listOf(2017, 2.6f, 83.2f),
                "GE9000" to listOf(2017, 0.65f, 10.4f),
                "GE9100" to listOf(2017, 1.3f, 10.4f),
                "GE9115" to listOf(2018, 1.3f, 20.8f),
                "GE9210" to listOf(2017, 2.6f, 20.8f),
                "GE9215" to listOf(2018, 2.6f, 20.8f),
                "GE9420" to listOf(2017, 2.6f, 20.8f),
                "GM9220" to listOf(2017, 2.6f, 41.6f),
                "GM9240" to listOf(2017, 2.6f, 83.2f),
            )
        } else if (name.contains("NVIDIA Tegra")) {
            // Traced: "NVIDIA Tegra X1" becomes "Tegra X1", then " X1", and trim leaves "X1".
            // replaceAfter keeps the "(" itself, cutting only what follows it.
            tableIndex = name.replaceBefore("Tegra", "").removePrefix("Tegra").replaceAfter("(", "").trim()
            table = mapOf(
                "2" to listOf(2010, 1.6f, 4.8f),
                "3" to listOf(2011, 4.16f, 4.8f),
                "4" to listOf(2013, 2.688f, 97f),
                "K1" to listOf(2014, 3.8f, 365f),
                "X1" to listOf(2015, 16f, 512f),
                "X2" to listOf(2016, 23.4f, 750f),
                "Xavier" to listOf(2018, 22f, 845f),
                "Orin" to listOf(2022, 128f, 5320f),
            )
        }
        // The lookup is an exact key match, so an unknown vendor or model returns null rather than
        // a partial spec.
        val values = table?.get(tableIndex) ?: return null
        // Rows are List<Any>, so each value is recovered by cast. Every row holds Int, Float,
        // Float in that order (year, GP/s, GFLOPS). A new row written with a Double literal such
        // as 5.0, or with its values out of order, would throw ClassCastException here.
        return GpuSpec().apply {
            this.name = name
            year = (values[0] as Int)
            fillRate = (values[1] as Float)
            gflops = (values[2] as Float)
        }
    }

}
