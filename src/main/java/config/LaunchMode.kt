package config

/**
 * The mode the app was launched in: 0 a plain launch; in mode 1 the alarm list adds a default
 * alarm. Nothing launches in mode 1 yet.
 */
object LaunchMode {
    @JvmField
    var mode: Long = 0L
}
