/*
 * Reads the device pressure sensor, reduces each value to sea level using the altitude from the
 * latest location fix, and averages those values between calls to consumeReading. updateLocation
 * must first supply a usable altitude; until then only liveRawHpa is set and no samples
 * accumulate. Each corrected value goes into a running sum and, at most once every 10 s, into a
 * 240-slot ring buffer that computeTrend fits with a least-squares line. The sum, count and buffer
 * are guarded by synchronized(this), while the live values and altitude are volatile fields read
 * without locking.
 */
package com.valvavan.bleradar

import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.location.Location
import kotlin.math.abs
import kotlin.math.pow

class BarometerReader(private val context: Context) : SensorEventListener {

    data class Reading(
        val seaLevelHpa: Float,
        val rawHpa: Float,
        val trendHpaPerHour: Float?,
        val samples: Int
    )

    private val sensorManager: SensorManager? by lazy {
        context.applicationContext.getSystemService(Context.SENSOR_SERVICE) as? SensorManager
    }
    private val sensor: Sensor? by lazy { sensorManager?.getDefaultSensor(Sensor.TYPE_PRESSURE) }

    /**
     * liveRawHpa keeps the last valid raw value even without altitude, while liveSeaLevelHpa is
     * null whenever no altitude is known; stop clears both.
     */
    @Volatile var liveRawHpa: Float? = null
        private set
    @Volatile var liveSeaLevelHpa: Float? = null
        private set
    @Volatile private var altitudeM: Double? = null

    private var sum = 0.0
    private var samples = 0
    private var listening = false

    // Long history for the trend fit: one sample every 10 s, last 40 min.
    private val historyTime = LongArray(HISTORY_CAPACITY)
    private val historyValue = DoubleArray(HISTORY_CAPACITY)
    private var historyHead = 0
    private var historyCount = 0
    private var lastHistoryPush = 0L

    val isAvailable: Boolean get() = sensor != null

    fun start() {
        if (listening) return
        val s = sensor ?: return
        // listening takes the registration result, so a failed registration leaves it false and a
        // later start tries again.
        listening = sensorManager?.registerListener(this, s, SensorManager.SENSOR_DELAY_NORMAL) == true
    }

    fun stop() {
        if (!listening) return
        listening = false
        sensorManager?.unregisterListener(this)
        // Only the running average resets here; the trend history and the last altitude carry over
        // across stop and start.
        synchronized(this) {
            sum = 0.0
            samples = 0
        }
        liveRawHpa = null
        liveSeaLevelHpa = null
    }

    fun updateLocation(location: Location) {
        if (!location.hasAltitude()) {
            altitudeM = null
            return
        }
        // A fix with vertical accuracy worse than 25 m clears the altitude, so sea-level output
        // stops until a better fix arrives.
        if (location.hasVerticalAccuracy() && location.verticalAccuracyMeters > MAX_VERTICAL_ACCURACY_M) {
            altitudeM = null
            return
        }
        altitudeM = location.altitude
    }

    /**
     * Reduce a raw surface reading to sea level using the barometric formula.
     */
    private fun toSeaLevel(rawHpa: Double, altitudeM: Double): Double =
        rawHpa * (1.0 - altitudeM / 44_330.0).pow(-5.255)

    override fun onSensorChanged(event: SensorEvent) {
        if (event.sensor?.type != Sensor.TYPE_PRESSURE) return
        val raw = event.values[0]
        if (!raw.isFinite() || raw <= 0f) return
        liveRawHpa = raw

        val alt = altitudeM
        if (alt == null) {
            // Never publish an uncorrected value.
            liveSeaLevelHpa = null
            return
        }

        // Example: 1000 hPa raw at 443.3 m gives 1000 × 0.99^-5.255 ≈ 1054.2 hPa.
        val seaLevel = toSeaLevel(raw.toDouble(), alt)
        if (!seaLevel.isFinite()) return
        liveSeaLevelHpa = seaLevel.toFloat()

        synchronized(this) {
            sum += seaLevel
            samples++

            val now = System.currentTimeMillis()
            // At most one value every 10 s, so 240 slots span the 40-minute trend window; once the
            // buffer is full, each push overwrites the oldest slot.
            if (now - lastHistoryPush >= 10_000L) {
                lastHistoryPush = now
                historyTime[historyHead] = now
                historyValue[historyHead] = seaLevel
                historyHead = (historyHead + 1) % HISTORY_CAPACITY
                if (historyCount < HISTORY_CAPACITY) historyCount++
            }
        }
    }

    override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) = Unit

    /**
     * Least-squares slope of sea-level pressure over the recent history, in hPa/h.
     *
     * Needs real time elapsed, not just sample count.
     */
    private fun computeTrend(): Float? {
        val now = System.currentTimeMillis()
        var n = 0
        var sumT = 0.0
        var sumV = 0.0
        var sumTT = 0.0
        var sumTV = 0.0
        var minT = Long.MAX_VALUE
        var maxT = Long.MIN_VALUE

        synchronized(this) {
            for (i in 0 until historyCount) {
                // Walks from oldest to newest: with head 5 and a full buffer, i = 0 reads slot 5,
                // the next slot to be overwritten.
                val idx = (historyHead - historyCount + i + HISTORY_CAPACITY) % HISTORY_CAPACITY
                val t = historyTime[idx]
                if (now - t > TREND_WINDOW_MS) continue
                // Times are hours relative to now, which keeps the sums small and gives the slope
                // directly in hPa/h.
                val hours = (t - now) / 3_600_000.0 // ≤ 0, now = 0
                val v = historyValue[idx]
                sumT += hours
                sumV += v
                sumTT += hours * hours
                sumTV += hours * v
                n++
                if (t < minT) minT = t
                if (t > maxT) maxT = t
            }
        }

        // Needs at least 8 samples spread over at least 10 minutes; a steady 1 hPa fall over 30
        // minutes gives a slope of about -2.
        if (n < TREND_MIN_SAMPLES || maxT - minT < TREND_MIN_SPAN_MS) return null
        val denom = n * sumTT - sumT * sumT
        // A near-zero denominator means the sample times barely differ, and the slope is then
        // undefined.
        if (abs(denom) < 1e-9) return null
        val slope = (n * sumTV - sumT * sumV) / denom
        return if (slope.isFinite()) slope.toFloat() else null
    }

    /** Reading over samples since the previous call, then reset. */
    fun consumeReading(): Reading? {
        // A null raw value means the sensor has not reported since start; in that case it returns
        // null without resetting the accumulators.
        val raw = liveRawHpa ?: return null
        val count: Int
        val total: Double
        synchronized(this) {
            count = samples
            total = sum
            sum = 0.0
            samples = 0
        }
        // Zero samples, which is the case whenever altitude was missing, returns null after the
        // reset.
        if (count <= 0) return null
        val seaLevel = total / count
        // An average outside 860–1090 hPa or a raw value outside 300–1100 hPa is dropped as
        // implausible, but the samples are still consumed.
        if (seaLevel < 860.0 || seaLevel > 1_090.0) return null
        if (raw < 300f || raw > 1_100f) return null
        return Reading(
            seaLevelHpa = seaLevel.toFloat(),
            rawHpa = raw,
            trendHpaPerHour = computeTrend(),
            samples = count
        )
    }

    companion object {
        /**
         * Standard sea-level pressure, in hPa.
         */
        const val SEA_LEVEL_HPA = 1_013.25
        private const val MAX_VERTICAL_ACCURACY_M = 25f

        private const val HISTORY_CAPACITY = 240
        private const val TREND_WINDOW_MS = 40 * 60_000L
        private const val TREND_MIN_SAMPLES = 8
        private const val TREND_MIN_SPAN_MS = 10 * 60_000L
    }
}
