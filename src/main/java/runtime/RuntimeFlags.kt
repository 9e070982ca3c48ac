package runtime

/**
 * Switches read at run time: whether periodic weather and notification checks run as WorkManager
 * work (else as in-process controllers), and whether the landscape inspector opens the debug panel.
 */
object RuntimeFlags {
    @JvmField
    var useWorkers = true

    @JvmField
    var isInspectorEnabled = false
}
