/*
 * Declares a pluggable set of platform calls: an on/off switch, delay and XML-loading tasks, key
 * lookups and a reset. NoopPlatformServices is a do-nothing fallback whose tasks are EmptyTask and
 * whose lookups give null, 0 or false.
 */
package app.diagnostics

import app.xml.XmlLocator
import rs.lib.mp.task.EmptyTask
import rs.lib.mp.task.Task

interface PlatformServices {
    class NoopPlatformServices : PlatformServices {
        override fun setEnabled(enabled: Boolean) = Unit

        /**
         * The delay is ignored.
         */
        override fun createDelayTask(delay: Long): Task = EmptyTask()

        override fun getStringValue(key: String): String? = null

        override fun getLongValue(key: String): Long = 0L

        override fun hasFlag(key: String): Boolean = false

        override fun loadXml(xmlLocator: XmlLocator): Task = EmptyTask()

        override fun reset() = Unit
    }

    fun setEnabled(enabled: Boolean)
    fun createDelayTask(delay: Long): Task
    fun getStringValue(key: String): String?
    fun getLongValue(key: String): Long
    fun hasFlag(key: String): Boolean
    fun loadXml(xmlLocator: XmlLocator): Task
    fun reset()
}
