package app.task

import rs.lib.mp.file.FilePath

/**
 * The looping sounds of one sound pack in [dir]: loads their clips as [LoadSoundsTask] does; a
 * missing file fails the group.
 */
open class LoopGroup(pool: SoundPool, dir: FilePath, loops: Array<SoundLoop>) :
    LoadSoundsTask(pool, dir, Array(loops.size) { loops[it].clip })
