/*
 * Holds one replaceable no-argument callback, which does nothing until assigned.
 */
package yo.lib.mp.gl.landscape.core

class AlarmClockHolder {
    var callback: () -> Unit = {}
}
