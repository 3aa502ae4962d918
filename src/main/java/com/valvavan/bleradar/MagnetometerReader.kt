package com.valvavan.bleradar

import android.content.Context
import android.hardware.GeomagneticField
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.location.Location
import kotlin.math.abs
import kotlin.math.sqrt

/**
 * Reads Earth's magnetic field magnitude from the device magnetometer and
 * reports the *anomaly*: the measured field minus the Earth-model expectation
 * at the device's current location (via [GeomagneticField]).
 *
 * The stored value is a signed deviation in µT (microtesla). Readings are only
 * recorded while the sensor reports at least
 * [SensorManager.SENSOR_STATUS_ACCURACY_MEDIUM].
 *
 * On devices without a magnetometer, [isAvailable] is false.
 */
class MagnetometerReader(private val context: Context) : SensorEventListener {

    /** One aggregated magnetic-field summary, all in µT. */
    data class Reading(
        /** Mean measured field magnitude. */
        val fieldUt: Float,
        /** Deviation from the expected Earth field (signed). */
        val anomalyUt: Float,
        /** Standard deviation of the magnitude across the window. */
        val variabilityUt: Float,
        val samples: Int,
        val accuracy: Int
    )

    private val sensorManager: SensorManager? by lazy {
        context.applicationContext.getSystemService(Context.SENSOR_SERVICE) as? SensorManager
    }

    private val sensor: Sensor? by lazy {
        sensorManager?.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD)
    }

    private var listening = false
    private var accuracy = SensorManager.SENSOR_STATUS_UNRELIABLE

    // Accumulated since the last consumeReading() call.
    private var sum = 0.0
    private var sumSquares = 0.0
    private var samples = 0

    // Expected Earth-field magnitude (µT) at the last known location.
    @Volatile
    private var expectedFieldUt: Float? = null
    private var referenceLocation: Location? = null

    /**
     * True only means a magnetometer exists; it does not mean the reader is listening.
     */
    val isAvailable: Boolean get() = sensor != null

    @Volatile
    var liveReading: Float? = null
        private set

    @Volatile
    var liveAnomaly: Float? = null
        private set

    @Volatile
    var liveAccuracy: Int = SensorManager.SENSOR_STATUS_UNRELIABLE
        private set

    /** Starts listening. Safe to call repeatedly and when unavailable. */
    fun start() {
        if (listening) return
        val s = sensor ?: return
        // If registration fails, listening stays false, so a later start() tries again.
        listening = sensorManager?.registerListener(this, s, SensorManager.SENSOR_DELAY_NORMAL) ?: false
    }

    fun stop() {
        if (!listening) return
        listening = false
        sensorManager?.unregisterListener(this)
        // The same lock as onSensorChanged, which may add samples while this reset runs.
        synchronized(this) {
            sum = 0.0
            sumSquares = 0.0
            samples = 0
        }
        liveReading = null
        liveAnomaly = null
    }

    /** Provides a location so the expected Earth field can be computed. */
    fun updateLocation(location: Location) {
        val last = referenceLocation
        // Only recompute when moved meaningfully.
        if (last != null && last.distanceTo(location) < REFERENCE_REFRESH_METERS && expectedFieldUt != null) {
            return
        }
        referenceLocation = location
        expectedFieldUt = GeomagneticField(
            location.latitude.toFloat(),
            location.longitude.toFloat(),
            location.altitude.toFloat(),
            System.currentTimeMillis()
        ).fieldStrength / 1000f // nanotesla → microtesla
    }

    override fun onSensorChanged(event: SensorEvent) {
        // The listener is registered only for this sensor, but the check still keeps any other
        // sensor type out of the sums.
        if (event.sensor?.type != Sensor.TYPE_MAGNETIC_FIELD) return
        val x = event.values[0]
        val y = event.values[1]
        val z = event.values[2]
        // Only the magnitude is used, so turning the device does not change it. For example, (30,
        // 0, -40) gives 50 µT.
        val magnitude = sqrt(x * x + y * y + z * z)
        // Reject NaN/Infinity so they don't poison the running sums.
        if (!magnitude.isFinite()) return
        // Live values update at any accuracy. Only the accumulators below are gated on MEDIUM or
        // better.
        liveReading = magnitude
        liveAnomaly = expectedFieldUt?.let { magnitude - it }
        if (accuracy < SensorManager.SENSOR_STATUS_ACCURACY_MEDIUM) return
        synchronized(this) {
            sum += magnitude
            // Squares are summed in double so that variance can later be taken as E[x²] − mean²
            // without float precision loss.
            sumSquares += magnitude.toDouble() * magnitude
            samples++
        }
    }

    override fun onAccuracyChanged(sensor: Sensor?, newAccuracy: Int) {
        if (sensor?.type != Sensor.TYPE_MAGNETIC_FIELD) return
        // The raw accuracy is also copied into each Reading returned by consumeReading.
        accuracy = newAccuracy
        liveAccuracy = newAccuracy
        // Discard accumulated samples when accuracy drops too low.
        if (newAccuracy < SensorManager.SENSOR_STATUS_ACCURACY_MEDIUM) {
            synchronized(this) {
                sum = 0.0
                sumSquares = 0.0
                samples = 0
            }
        }
    }

    /**
     * Returns the summary since the last call and resets the accumulators, or
     * null if there were no trustworthy samples in the window or no expected
     * field is known yet.
     */
    fun consumeReading(): Reading? {
        // This returns before taking the lock, so until a location arrives the accumulators keep
        // growing and are not reset.
        val expected = expectedFieldUt ?: return null
        val n: Int
        val total: Double
        val squares: Double
        synchronized(this) {
            n = samples
            total = sum
            squares = sumSquares
            sum = 0.0
            sumSquares = 0.0
            samples = 0
        }
        if (n <= 0) return null

        val mean = total / n
        // Rounding can push E[x²] − mean² slightly below zero, so it is clamped before sqrt. For
        // example, samples 48 and 52 give a mean of 50, E[x²] of 2504, variance 4 and variability
        // 2 µT.
        val variance = (squares / n - mean * mean).coerceAtLeast(0.0)
        val anomaly = mean - expected

        // Reject readings that don't look like a plausible Earth field or that
        // deviate implausibly far from the expected value.
        if (mean <= 0.0 || mean > 250.0 || abs(anomaly) > 200.0) return null

        return Reading(
            fieldUt = mean.toFloat(),
            anomalyUt = anomaly.toFloat(),
            variabilityUt = sqrt(variance).toFloat(),
            samples = n,
            accuracy = accuracy
        )
    }

    companion object {
        private const val REFERENCE_REFRESH_METERS = 1000f
        const val MIN_ACCURACY = SensorManager.SENSOR_STATUS_ACCURACY_MEDIUM
    }
}
