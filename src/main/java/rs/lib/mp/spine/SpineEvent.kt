/*
 * Holds a native event pointer and the integer codes 0 to 5 for Spine event types.
 */
package rs.lib.mp.spine

class SpineEvent(private val cptr: Long) {

    companion object {

        const val EventType_Start = 0
        const val EventType_Interrupt = 1
        const val EventType_End = 2
        const val EventType_Complete = 3
        const val EventType_Dispose = 4
        const val EventType_Event = 5

    }

}
