/*
 * Runs ScanService under Robolectric against a local test server and checks the batches it uploads
 * for the node restored as AURORA. setUp grants location and microphone permissions, adds a
 * magnetometer and a barometer, and feeds the microphone a synthetic sine. Tests then supply a
 * location fix, sensor events and BLE and Wi-Fi scan results, advance the main looper by one batch
 * interval, and wait until the server holds the expected number of batches. tearDown destroys the
 * service before closing the server.
 */
package com.valvavan.bleradar

import android.Manifest
import android.bluetooth.BluetoothManager
import android.bluetooth.le.ScanResult
import android.content.ComponentName
import android.hardware.Sensor
import android.hardware.SensorManager
import android.location.Location
import android.location.LocationManager
import android.media.ToneGenerator
import android.net.wifi.WifiManager
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkInfo
import androidx.work.WorkManager
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.shadows.ShadowScanResult
import org.robolectric.shadows.ShadowSensor
import org.robolectric.shadows.ShadowToneGenerator
import java.time.Duration
import kotlin.math.sin

@RunWith(RobolectricTestRunner::class)
class ScanServiceTest {
    private val server = startServer()
    private val sensors = app.getSystemService(SensorManager::class.java)
    private val locations = app.getSystemService(LocationManager::class.java)
    private val magnetic = ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD)
    private val pressure = ShadowSensor.newInstance(Sensor.TYPE_PRESSURE)
    private var service: ServiceController<ScanService>? = null

    @Before
    fun setUp() {
        // The service stops at once without a node, so every test starts with AURORA restored.
        // stopsAtOnceWithoutANode undoes this by logging out.
        assertTrue(NodeIdentity(app).restore(AURORA))
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.RECORD_AUDIO)
        shadowOf(sensors).addSensor(magnetic)
        shadowOf(sensors).addSensor(pressure)
        // A 440 Hz tone at a tenth of full scale: about 67 dB on the meter's scale.
        var t = 0L
        ShadowAudioRecord.setSource(object : ShadowAudioRecord.AudioRecordSource {
            override fun readInShortArray(audioData: ShortArray, offsetInShorts: Int, sizeInShorts: Int, isBlocking: Boolean): Int {
                // t keeps counting across reads, so consecutive frames form one continuous sine
                // instead of restarting. At 44,100 samples a second, one cycle spans about 100
                // samples.
                for (i in 0 until sizeInShorts) audioData[offsetInShorts + i] = (3277 * sin(2 * Math.PI * 440 * t++ / 44100)).toInt().toShort()
                return sizeInShorts
            }
        })
    }

    @After
    fun tearDown() {
        service?.destroy()
        server.close()
    }

    /**
     * Keeps the controller so that tearDown can destroy the service even when a test fails partway
     * through.
     */
    private fun start(): ScanService = Robolectric.buildService(ScanService::class.java).create().startCommand(0, 1)
        .also { service = it }.get()

    /**
     * The fix is stamped with the current clock, so it is fresh when the service sees it. mock
     * sets the flag that haltsOnAMockedLocation relies on.
     */
    private fun fix(mock: Boolean = false) = Location(LocationManager.GPS_PROVIDER).apply {
        latitude = 44.4268
        longitude = 26.1025
        altitude = 80.0
        time = System.currentTimeMillis()
        isMock = mock
    }

    private fun hearDevices() {
        val adapter = app.getSystemService(BluetoothManager::class.java).adapter
        shadowOf(adapter.bluetoothLeScanner).scanCallbacks.forEach {
            // Pushes one BLE sighting at -60 dBm to every scan callback the service registered,
            // and leaves one Wi-Fi network in the scan results for the next Wi-Fi scan.
            it.onScanResult(1, ScanResult(adapter.getRemoteDevice("AA:BB:CC:DD:EE:01"), null, -60, 0L))
        }
        shadowOf(app.getSystemService(WifiManager::class.java))
            .setScanResults(listOf(ShadowScanResult.newInstance("cafe", "11:22:33:44:55:66", "", -50, 2412)))
    }

    private fun nextBatch(count: Int) {
        // Advances the main looper by one batch interval to trigger the next upload, then waits
        // until the server holds count batches.
        shadowOf(app.mainLooper).idleFor(Duration.ofMillis(ScanService.BATCH_INTERVAL_MS))
        waitFor { server.nodes.getValue(AURORA).batches.size == count }
    }

    @Test
    fun sendsBatchesOfNovelDevicesAndReadingsForTheCell() {
        MiningPrefs.setMiningSoundsEnabled(app, true)
        start()
        shadowOf(locations).simulateLocation(fix())
        shadowOf(app.mainLooper).idle()
        // The magnetometer keeps samples only once its accuracy is good enough, so accuracy is
        // raised before the events arrive.
        shadowOf(sensors).listeners.forEach { it.onAccuracyChanged(magnetic, SensorManager.SENSOR_STATUS_ACCURACY_HIGH) }
        repeat(3) {
            // Each magnetic event is (30, 0, -40) µT, a field of sqrt(900 + 1600) = 50 µT. Three
            // pressure events give samples = 3.
            shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(magnetic, floatArrayOf(30f, 0f, -40f)).build())
            shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(pressure, floatArrayOf(1000f)).build())
        }
        hearDevices()
        Thread.sleep(500) // noise frames are sampled on their own thread
        nextBatch(1)

        val batch = server.nodes.getValue(AURORA).batches[0]
        // The batch is filed under the H3 cell of the fix. The single BLE device and the single
        // Wi-Fi network are both new to that cell.
        assertEquals(H3Util.cellForLocation(44.4268, 26.1025), batch.getString("h3_cell"))
        assertEquals(1, batch.getJSONObject("ble").getInt("novel"))
        assertEquals(1, batch.getJSONObject("wifi").getInt("novel"))
        assertEquals(50.0, batch.getJSONObject("magnetic").getDouble("field_ut"), 0.01)
        assertEquals(3, batch.getJSONObject("pressure").getInt("samples"))
        // The sine's RMS is 3277 / sqrt(2), 3 dB below a square wave of the same amplitude.
        // SensorReadersTest reads such a square wave as 70 dB, so this one reads about 67 dB.
        assertEquals(67.0, batch.getJSONObject("noise").getDouble("leq_db"), 1.0)
        // Activity recognition permission is not granted, so the movement mode is unknown.
        assertEquals("unknown", batch.getJSONObject("traffic").getString("mode"))
        // Accepted with novel devices: the BLE tone, then the Wi-Fi tone 90 ms later.
        waitFor { ShadowToneGenerator.getPlayedTones().isNotEmpty() }
        shadowOf(app.mainLooper).idleFor(Duration.ofMillis(90))
        assertEquals(listOf(ToneGenerator.TONE_PROP_BEEP2, ToneGenerator.TONE_PROP_ACK), ShadowToneGenerator.getPlayedTones().map { it.type() })

        // The same devices in the same cell are no longer novel.
        hearDevices()
        nextBatch(2)
        val second = server.nodes.getValue(AURORA).batches[1]
        // The repeated device counts as seen but not novel. No new tone plays, so the count stays
        // at the two tones from the first batch.
        assertEquals(1, second.getJSONObject("ble").getInt("seen"))
        assertEquals(0, second.getJSONObject("ble").getInt("novel"))
        assertEquals(0, second.getJSONObject("wifi").getInt("novel"))
        shadowOf(app.mainLooper).idleFor(Duration.ofMillis(90))
        assertEquals(2, ShadowToneGenerator.getPlayedTones().size)
    }

    @Test
    fun leavesOutADisabledLayerAndSendsNothingWithoutAFix() {
        MiningPrefs.setLayerEnabled(app, MiningPrefs.LAYER_WIFI, false)
        start()
        hearDevices()
        // Without a fix, a full interval passes with no upload. The sleep gives any stray upload
        // time to arrive before the check.
        shadowOf(app.mainLooper).idleFor(Duration.ofMillis(ScanService.BATCH_INTERVAL_MS))
        Thread.sleep(300)
        assertTrue(server.nodes.getValue(AURORA).batches.isEmpty())

        shadowOf(locations).simulateLocation(fix())
        nextBatch(1)
        val batch = server.nodes.getValue(AURORA).batches[0]
        // The disabled Wi-Fi layer leaves out the wifi key entirely, while BLE is still sent.
        assertFalse(batch.has("wifi"))
        assertTrue(batch.has("ble"))
        shadowOf(app.mainLooper).idleFor(Duration.ofMillis(90))
        assertTrue(ShadowToneGenerator.getPlayedTones().isEmpty()) // sounds are off by default
    }

    @Test
    fun haltsOnAMockedLocation() {
        val running = start()
        shadowOf(locations).simulateLocation(fix(mock = true))
        // A mocked fix makes the service stop itself before the batch interval produces any
        // upload.
        shadowOf(app.mainLooper).idleFor(Duration.ofMillis(ScanService.BATCH_INTERVAL_MS))
        assertTrue(shadowOf(running).isStoppedBySelf)
        assertTrue(server.nodes.getValue(AURORA).batches.isEmpty())
    }

    @Test
    fun stopsAtOnceWithoutANode() {
        // After logout no node is stored, so the service stops itself on its first start and
        // clears its running flag.
        NodeIdentity(app).logout()
        assertTrue(shadowOf(start()).isStoppedBySelf)
        assertFalse(ScanService.running)
    }

    @Test
    fun restartWorkerStartsMiningOnlyWhileKeepMiningIsOn() {
        startWorkManager()
        // Enqueues one run of the restart worker, waits for it to succeed, and returns the service
        // it started, or null. nextStartedService takes that entry off the queue, so each call
        // sees only its own start.
        fun runWorker(): ComponentName? {
            val request = OneTimeWorkRequest.from(MiningRestartWorker::class.java)
            WorkManager.getInstance(app).enqueue(request)
            waitFor { WorkManager.getInstance(app).getWorkInfoById(request.id).get().state == WorkInfo.State.SUCCEEDED }
            return shadowOf(app).nextStartedService?.component
        }
        // With keep mining off, the worker starts nothing. Once keep mining is on, it starts
        // ScanService. After a mocked fix, it again starts nothing, even though keep mining is
        // still on.
        assertNull(runWorker())
        MiningPrefs.setKeepMiningEnabled(app, true)
        assertEquals(ComponentName(app, ScanService::class.java), runWorker())
        shadowOf(locations).simulateLocation(fix(mock = true))
        assertNull(runWorker())
    }
}
