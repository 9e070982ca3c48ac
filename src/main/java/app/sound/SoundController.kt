package app.sound

import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import app.common.AppContext
import rs.lib.mp.event.Event
import rs.lib.mp.event.Signal
import rs.lib.mp.pixi.PointF2
import kotlin.math.asin

/**
 * The device's tilt for the landscape's parallax: while running and enabled it follows the
 * accelerometer, and [getPan] gives the tilt away from the position the device was held in when it
 * started (x sideways, y forward, in radians, smoothed). [onChange] fires on the main thread with
 * each new pan.
 */
class SoundController {
    val onChange = Signal<Event>()
    private var running = false
    private var enabled = true
    private var listening = false
    private var haveBase = false
    private val base = PointF2()
    private val pan = PointF2()
    private val sensorManager = AppContext.getContext().getSystemService(Context.SENSOR_SERVICE) as SensorManager?

    private val sensorListener = object : SensorEventListener {
        override fun onSensorChanged(event: SensorEvent) {
            val x = tiltAngle(event.values[0])
            val y = tiltAngle(event.values[1])
            if (!haveBase) {
                base.set(x, y)
                haveBase = true
            }
            // A low-pass filter keeps hand tremor out of the landscape.
            pan.set(pan.x + (x - base.x - pan.x) * SMOOTHING, pan.y + (y - base.y - pan.y) * SMOOTHING)
            onChange.dispatch(Event("change"))
        }

        override fun onAccuracyChanged(sensor: Sensor, accuracy: Int) {
        }
    }

    fun getPan(): PointF2 = pan

    fun setRunning(value: Boolean) {
        running = value
        update()
    }

    fun setEnabled(value: Boolean) {
        enabled = value
        update()
    }

    private fun update() {
        val listen = running && enabled
        if (listen == listening) return
        val manager = sensorManager ?: return
        val sensor = manager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER) ?: return
        listening = listen
        if (listen) {
            haveBase = false
            manager.registerListener(sensorListener, sensor, SensorManager.SENSOR_DELAY_GAME)
        } else {
            manager.unregisterListener(sensorListener)
            // The landscape comes back to rest when the parallax stops.
            pan.set(0f, 0f)
            onChange.dispatch(Event("change"))
        }
    }

    private fun tiltAngle(acceleration: Float): Float =
        asin((acceleration / SensorManager.GRAVITY_EARTH).coerceIn(-1f, 1f))

    private companion object {
        const val SMOOTHING = 0.2f
    }
}
