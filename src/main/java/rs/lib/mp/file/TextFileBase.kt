/*
 * Abstract Task that holds a private path and text and adds no members.
 */
package rs.lib.mp.file

import rs.lib.mp.task.Task

abstract class TextFileBase(private val path: String, private val text: String) : Task() {
}
