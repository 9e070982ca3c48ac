/*
 * Keeps one shared ShaderProgram for each file path and macro set, paired with a count of its
 * holders. acquire raises the count of a matching entry, or builds a program with count 1. release
 * lowers the count, and at the last holder it releases the GL program and drops the entry. clear
 * and dispose only forget the entries and release no program.
 */
package app.gl

import rs.lib.mp.pixi.MpPixiRenderer

/**
 * Shares shader programs by file path and macros, counting how many users hold each one.
 */
class ShaderManager {
    /**
     * Each pair holds a program and the number of acquire calls that still hold it.
     */
    private val entries = ArrayList<Pair<ShaderProgram, Int>>()

    fun acquire(renderer: MpPixiRenderer, filePath: String, macros: Set<String> = emptySet()): ShaderProgram {
        entries.indices.forEach { i ->
            val entry = entries[i]
            val program = entry.first
            if (program.filePath == filePath && program.getMacros() == macros) {
                val count = entry.second
                entries[i] = entry.copy(second = count + 1)

                return entries[i].first
            }
        }
        val newProgram = ShaderProgram(renderer, filePath, macros)
        entries += Pair(newProgram, 1)

        return newProgram
    }

    /**
     * Drops one reference to [program]; returns true only when the last reference was released.
     */
    fun release(program: ShaderProgram?, dispose: Boolean = false): Boolean {
        if (program == null) {
            return false
        }
        entries.indices.forEach { i ->
            val entry = entries[i]
            // Entries are matched by path and macros, not by identity, so any program with the
            // same key releases the shared one.
            if (entry.first.filePath == program.filePath && entry.first.getMacros() == program.getMacros()) {
                val count = entry.second
                if (count == 1) {
                    // With dispose set, the release runs later from the renderer's deferred queue
                    // instead of at once.
                    if (dispose) {
                        entry.first.renderer.enqueueDeferred {
                            entry.first.release()
                        }
                    } else {
                        entry.first.release()
                    }
                    entries.removeAt(i)
                    return true
                }
                entries[i] = entries[i].copy(second = count - 1)
            }
        }

        return false
    }

    fun dispose() {
        clear()
    }

    fun clear() {
        entries.clear()
    }

    fun createProgram(renderer: MpPixiRenderer, filePath: String, macros: Set<String>) = acquire(renderer, filePath, macros)

    fun loadProgram(renderer: MpPixiRenderer, filePath: String, macros: Set<String>) = acquire(renderer, filePath, macros)

    /**
     * The water passes' name for giving back a program they acquired: [release] with dispose.
     */
    fun use(program: ShaderProgram) = release(program, true)

    fun useProgram(program: ShaderProgram) = release(program, true)
}
