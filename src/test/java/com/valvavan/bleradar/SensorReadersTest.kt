/*
 * Exercises the sensor readers directly, without the scan service: magnetometer, barometer, noise
 * meter and movement detector. Sensors are added through the Robolectric sensor manager and fed
 * events with send, and locations come from fix, optionally with a vertical accuracy. Each reader
 * is started, fed input, then asked for a live value or for the window it gathered through
 * consumeReading or result.
 */
package com.valvavan.bleradar

import android.Manifest
import android.content.Intent
import android.hardware.Sensor
import android.hardware.SensorManager
import android.location.Location
import com.google.android.gms.common.internal.safeparcel.SafeParcelableSerializer
import com.google.android.gms.location.ActivityRecognitionResult
import com.google.android.gms.location.DetectedActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.shadows.ShadowSensor

@RunWith(RobolectricTestRunner::class)
class SensorReadersTest {
    private val sensors = app.getSystemService(SensorManager::class.java)

    /**
     * Registers a new sensor of the given type with the shadow sensor manager, so a reader started
     * afterwards can find it.
     */
    private fun sensor(type: Int) = ShadowSensor.newInstance(type).also { shadowOf(sensors).addSensor(it) }

    private fun send(sensor: Sensor, vararg values: Float) =
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(sensor, values).build())

    private fun fix(altitudeM: Double, verticalAccuracyM: Float? = null) = Location("gps").apply {
        latitude = 44.4268
        longitude = 26.1025
        altitude = altitudeM
        verticalAccuracyM?.let { verticalAccuracyMeters = it }
    }

    @Test
    fun magnetometerAveragesTrustworthySamplesAgainstTheEarthModel() {
        val magnetic = sensor(Sensor.TYPE_MAGNETIC_FIELD)
        val reader = MagnetometerReader(app)
        reader.start()
        send(magnetic, 30f, 0f, -40f)
        // (30, 0, -40) has a magnitude of 50 µT, and the live value shows it at once.
        assertEquals(50f, reader.liveReading!!, 0.001f)
        assertNull(reader.consumeReading()) // unreliable accuracy and no reference yet

        // At medium accuracy, samples of 48 and 52 µT are kept. The location that follows supplies
        // the reference, and the reading averages them to 50 with a variability of 2 over 2
        // samples.
        reader.onAccuracyChanged(magnetic, SensorManager.SENSOR_STATUS_ACCURACY_MEDIUM)
        send(magnetic, 0f, 0f, 48f)
        send(magnetic, 0f, 0f, 52f)
        assertNull(reader.consumeReading()) // still no reference: the samples are kept
        reader.updateLocation(fix(80.0))
        val reading = reader.consumeReading()!!
        assertEquals(50f, reading.fieldUt, 0.001f)
        assertEquals(2f, reading.variabilityUt, 0.01f)
        assertEquals(2, reading.samples)
        assertTrue(reading.fieldUt - reading.anomalyUt in 40f..55f) // the model's field at Bucharest
        // consumeReading hands a window over only once, so a second call returns null.
        assertNull(reader.consumeReading())

        send(magnetic, 0f, 0f, 50f)
        reader.onAccuracyChanged(magnetic, SensorManager.SENSOR_STATUS_ACCURACY_LOW)
        assertNull(reader.consumeReading()) // a drop in accuracy discards the window
        reader.onAccuracyChanged(magnetic, SensorManager.SENSOR_STATUS_ACCURACY_HIGH)
        send(magnetic, 0f, 0f, 300f)
        assertNull(reader.consumeReading()) // not a plausible Earth field
        reader.stop()
        assertNull(reader.liveReading)
    }

    @Test
    fun barometerReducesToSeaLevelOnlyWithATrustedAltitude() {
        val pressure = sensor(Sensor.TYPE_PRESSURE)
        val reader = BarometerReader(app)
        reader.start()
        send(pressure, 950f)
        // The raw pressure shows at once. The sea-level value needs an altitude with a good enough
        // vertical accuracy: 30 m is refused and 10 m is accepted.
        assertEquals(950f, reader.liveRawHpa!!, 0f)
        assertNull(reader.liveSeaLevelHpa)

        reader.updateLocation(fix(500.0, verticalAccuracyM = 30f))
        send(pressure, 950f)
        assertNull(reader.liveSeaLevelHpa)

        reader.updateLocation(fix(500.0, verticalAccuracyM = 10f))
        send(pressure, 950f)
        // 950 hPa measured at 500 m reduces to about 1008.4 hPa at sea level.
        assertEquals(1008.4f, reader.liveSeaLevelHpa!!, 0.1f)
        val reading = reader.consumeReading()!!
        assertEquals(1, reading.samples)
        assertNull(reading.trendHpaPerHour) // no history yet
    }

    @Test
    fun noiseMeterAveragesEnergyAndBandsLevels() {
        // Each read is one frame of a square wave; the amplitudes give 60 dB and 70 dB.
        val amplitudes = ArrayDeque(listOf(0, 1036, 3277))
        ShadowAudioRecord.setSource(object : ShadowAudioRecord.AudioRecordSource {
            override fun readInShortArray(audioData: ShortArray, offsetInShorts: Int, sizeInShorts: Int, isBlocking: Boolean): Int {
                val a = amplitudes.removeFirst()
                // Alternating +a and -a gives a square wave whose RMS equals a. So 1036 and 3277
                // lie about 10 dB apart, since 3277 / 1036 ≈ sqrt(10).
                for (i in 0 until sizeInShorts) audioData[offsetInShorts + i] = (if (i % 2 == 0) a else -a).toShort()
                return sizeInShorts
            }
        })
        val meter = NoiseMeter()
        assertTrue(meter.start())
        assertNull(meter.sampleFrame()) // silence is dropped
        assertEquals(60f, meter.sampleFrame()!!, 0.01f)
        assertNull(meter.result()) // one frame is not a reading
        assertEquals(70f, meter.sampleFrame()!!, 0.01f)
        meter.stop()
        val reading = meter.result()!!
        // Energy averaging gives 10·log10((10^6 + 10^7) / 2) = 10·log10(5.5·10^6) ≈ 67.4 dB, above
        // the plain mean of 65. minDb is the quieter frame and l10Db the louder one.
        assertEquals(67.4f, reading.leqDb, 0.01f)
        assertEquals(60f, reading.minDb, 0.01f)
        assertEquals(70f, reading.l10Db, 0.01f)
        // Band edges: below 35 dB is very_quiet, from 35 it is quiet, up to just below 75 it is
        // loud, and from 75 it is very_loud.
        assertEquals(listOf("very_quiet", "quiet", "loud", "very_loud"), listOf(34.9f, 35f, 74.9f, 75f).map(meter::bandFor))
    }

    @Test
    fun movementDetectorMapsConfidentActivitiesOnly() {
        val detector = MovementDetector(app)
        detector.start()
        fun report(type: Int, confidence: Int) {
            // Builds the broadcast with the activity result stored in its extra and sends it to
            // the app's own package. Idling the main looper lets the receiver run before the
            // check.
            val intent = Intent("com.valvavan.bleradar.ACTIVITY_UPDATE").setPackage(app.packageName)
            val result = ActivityRecognitionResult(listOf(DetectedActivity(type, confidence)), 1L, 1L)
            SafeParcelableSerializer.serializeToIntentExtra(result, intent, "com.google.android.location.internal.EXTRA_ACTIVITY_RESULT")
            app.sendBroadcast(intent)
            shadowOf(app.mainLooper).idle()
        }
        report(DetectedActivity.IN_VEHICLE, 90)
        assertEquals("unknown", detector.currentMovementMode()) // no permission: not listening

        shadowOf(app).grantPermissions(Manifest.permission.ACTIVITY_RECOGNITION)
        // start is called again after the grant, because the first call did not begin listening.
        detector.start()
        report(DetectedActivity.IN_VEHICLE, 90)
        assertEquals("vehicle", detector.currentMovementMode())
        // Running at confidence 40 and tilting at 90 both leave the mode at vehicle. Running at 60
        // changes it to walking.
        report(DetectedActivity.RUNNING, 40)
        report(DetectedActivity.TILTING, 90)
        assertEquals("vehicle", detector.currentMovementMode())
        report(DetectedActivity.RUNNING, 60)
        assertEquals("walking", detector.currentMovementMode())
        // stop resets the mode to unknown.
        detector.stop()
        assertEquals("unknown", detector.currentMovementMode())
    }
}
