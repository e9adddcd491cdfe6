/*
 * Turns the gravity sensor's x and y readings into a tilt point with both coordinates in -1..1,
 * and signals every new reading on onParallaxChange. start registers for readings at game rate and
 * stop unregisters. The same Point is updated in place and handed out by getParallax.
 */
package parallax

import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import rs.lib.mp.event.Event
import rs.lib.mp.event.Signal
import rs.lib.mp.pixi.Point

/**
 * The device's tilt as parallax: x and y from -1 to 1, from the gravity sensor's reading, told on
 * onParallaxChange; on while started.
 */
class ParallaxSource(context: Context) : SensorEventListener {
    val onParallaxChange = Signal<Event>()
    private val sensorManager = context.getSystemService(Context.SENSOR_SERVICE) as SensorManager
    private val parallax = Point()

    fun getParallax(): Point = parallax

    fun start() {
        // On a device without a gravity sensor this registers nothing, so the point is never
        // updated.
        sensorManager.getDefaultSensor(Sensor.TYPE_GRAVITY)?.let { sensorManager.registerListener(this, it, SensorManager.SENSOR_DELAY_GAME) }
    }

    fun stop() {
        sensorManager.unregisterListener(this)
    }

    override fun onSensorChanged(event: SensorEvent) {
        // Dividing by standard gravity normalizes a reading, so 4.9 m/s² gives about 0.5. Readings
        // beyond g, as during a shake, are clamped.
        parallax.set((event.values[0] / SensorManager.GRAVITY_EARTH).coerceIn(-1f, 1f), (event.values[1] / SensorManager.GRAVITY_EARTH).coerceIn(-1f, 1f))
        onParallaxChange.dispatch(Event())
    }

    override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) {
    }
}
