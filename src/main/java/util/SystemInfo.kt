/*
 * Reads the app context's ActivityManager on each call and folds build constants and memory
 * figures into one comma-separated line.
 */
package util

import android.os.Build
import app.common.AppContext
import android.app.ActivityManager
import android.content.Context

/**
 * A short text about the device for the start log: model, Android version, memory.
 */
object SystemInfo {
    @JvmStatic
    fun getReport(): String {
        val context = AppContext.getContext()
        val am = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        val memory = ActivityManager.MemoryInfo()
        // getMemoryInfo fills this MemoryInfo in place, so totalMem and lowMemory are read only
        // after it.
        am.getMemoryInfo(memory)
        // totalMem is in bytes and the Long division floors it to whole mebibytes: 3,221,225,472
        // bytes gives 3072MB.
        return "device=" + Build.MANUFACTURER + " " + Build.MODEL +
                ", sdk=" + Build.VERSION.SDK_INT +
                ", memoryClass=" + am.memoryClass +
                ", totalMem=" + memory.totalMem / (1024 * 1024) + "MB" +
                ", lowMemory=" + memory.lowMemory
    }
}
