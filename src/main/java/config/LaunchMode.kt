package config

/**
 * How the app was launched: 0 for a normal launch; 1 for a store-shot run, where the alarm list
 * starts with a default alarm.
 */
object LaunchMode {
    @JvmField
    var mode: Long = 0L
}
