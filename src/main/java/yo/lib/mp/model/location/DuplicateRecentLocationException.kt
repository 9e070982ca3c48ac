/*
 * Plain Exception subclass that carries only the given message.
 */
package yo.lib.mp.model.location

class DuplicateRecentLocationException(message: String): Exception(message)
