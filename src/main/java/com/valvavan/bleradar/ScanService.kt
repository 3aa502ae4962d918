package com.valvavan.bleradar

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.bluetooth.BluetoothManager
import android.bluetooth.le.BluetoothLeScanner
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.Intent
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.net.wifi.WifiManager
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.SystemClock
import androidx.core.app.NotificationCompat
import org.json.JSONObject
import java.util.concurrent.Executors

/**
 * Foreground mining service. While it runs, every layer that MiningPrefs allows is measured, and
 * every [BATCH_INTERVAL_MS] one batch tied to the H3 cell of the current location goes to the
 * server through NodeIdentity. Raw MAC addresses stay on the phone: only counts are sent.
 */
class ScanService : Service() {

    private lateinit var identity: NodeIdentity
    private lateinit var noveltyDb: NoveltyDb
    private lateinit var magnetometer: MagnetometerReader
    private lateinit var barometer: BarometerReader
    private lateinit var movement: MovementDetector
    private lateinit var sounds: MiningSoundFeedback
    private val noise = NoiseMeter()
    private val handler = Handler(Looper.getMainLooper())
    private val sender = Executors.newSingleThreadExecutor()
    private var layers = emptySet<String>()
    private var bleScanner: BluetoothLeScanner? = null
    private val bleSeen = mutableSetOf<String>()

    @Volatile
    private var location: Location? = null

    @Volatile
    private var noiseSampling = false

    private val bleCallback = object : ScanCallback() {
        override fun onScanResult(callbackType: Int, result: ScanResult) {
            synchronized(bleSeen) { bleSeen.add(result.device.address) }
        }

        override fun onBatchScanResults(results: MutableList<ScanResult>) {
            results.forEach { onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, it) }
        }
    }

    private val locationListener = LocationListener { fix ->
        location = fix
        magnetometer.updateLocation(fix)
        barometer.updateLocation(fix)
    }

    private val batchTick = object : Runnable {
        override fun run() {
            sendBatch()
            handler.postDelayed(this, BATCH_INTERVAL_MS)
        }
    }

    override fun onCreate() {
        super.onCreate()
        identity = NodeIdentity(this)
        noveltyDb = NoveltyDb(this)
        magnetometer = MagnetometerReader(this)
        barometer = BarometerReader(this)
        movement = MovementDetector(this)
        sounds = MiningSoundFeedback()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        if (running) return START_STICKY
        if (identity.secret == null || AntiSpoofGuard.shouldHalt(this)) {
            stopSelf()
            return START_NOT_STICKY
        }
        try {
            startForeground(NOTIFICATION_ID, notification())
        } catch (e: SecurityException) {
            // Android 14 refuses a location service without the location permission.
            stopSelf()
            return START_NOT_STICKY
        }
        running = true
        layers = MiningPrefs.sensingLayers.filter { MiningPrefs.isLayerEnabled(this, it) }.toSet()
        startReaders()
        handler.postDelayed(batchTick, BATCH_INTERVAL_MS)
        return START_STICKY
    }

    private fun startReaders() {
        val locations = getSystemService(LocationManager::class.java)
        try {
            locations.getLastKnownLocation(LocationManager.GPS_PROVIDER)?.let { locationListener.onLocationChanged(it) }
            locations.requestLocationUpdates(LocationManager.GPS_PROVIDER, LOCATION_INTERVAL_MS, 0f, locationListener, Looper.getMainLooper())
        } catch (e: SecurityException) {
            // Without location there is no cell, so no batch is sent.
        } catch (e: IllegalArgumentException) {
            // No GPS provider on this device.
        }
        if (MiningPrefs.LAYER_BLE in layers) {
            bleScanner = getSystemService(BluetoothManager::class.java)?.adapter?.bluetoothLeScanner
            try {
                bleScanner?.startScan(bleCallback)
            } catch (e: SecurityException) {
                bleScanner = null
            }
        }
        if (MiningPrefs.LAYER_MAGNETIC in layers) magnetometer.start()
        if (MiningPrefs.LAYER_PRESSURE in layers) barometer.start()
        if (MiningPrefs.LAYER_TRAFFIC in layers) movement.start()
        if (MiningPrefs.LAYER_NOISE in layers && noise.start()) {
            noiseSampling = true
            Thread {
                while (noiseSampling) {
                    // A frame blocks for about 100 ms; a failed frame waits as long before the next.
                    synchronized(noise) { noise.sampleFrame() } ?: SystemClock.sleep(100)
                }
            }.start()
        }
    }

    private fun sendBatch() {
        if (identity.secret == null || AntiSpoofGuard.shouldHalt(this)) {
            stopSelf()
            return
        }
        val fix = location ?: return
        val ble = synchronized(bleSeen) { bleSeen.toList().also { bleSeen.clear() } }
        val wifi = if (MiningPrefs.LAYER_WIFI in layers) wifiAddresses() else emptyList()
        val magnetic = if (MiningPrefs.LAYER_MAGNETIC in layers) magnetometer.consumeReading() else null
        val pressure = if (MiningPrefs.LAYER_PRESSURE in layers) barometer.consumeReading() else null
        // Each batch gets its own noise window: the meter restarts after its reading is taken.
        val sound = if (noiseSampling) synchronized(noise) { noise.result().also { noise.stop(); noise.start() } } else null
        val traffic = if (MiningPrefs.LAYER_TRAFFIC in layers) movement.currentMovementMode() else null
        sender.execute {
            val cell = H3Util.cellForLocation(fix.latitude, fix.longitude)
            noveltyDb.purgeExpired()
            fun novel(addresses: List<String>) = addresses.count { noveltyDb.recordAndCheckNovel(noveltyDb.macHash(it), cell) }
            val novelBle = novel(ble)
            val novelWifi = novel(wifi)
            val batch = JSONObject().put("h3_cell", cell).put("timestamp", fix.time)
            if (MiningPrefs.LAYER_BLE in layers) batch.put("ble", JSONObject().put("seen", ble.size).put("novel", novelBle))
            if (MiningPrefs.LAYER_WIFI in layers) batch.put("wifi", JSONObject().put("seen", wifi.size).put("novel", novelWifi))
            magnetic?.let {
                batch.put("magnetic", JSONObject().put("field_ut", it.fieldUt).put("anomaly_ut", it.anomalyUt)
                    .put("variability_ut", it.variabilityUt).put("samples", it.samples).put("accuracy", it.accuracy))
            }
            pressure?.let {
                batch.put("pressure", JSONObject().put("sea_level_hpa", it.seaLevelHpa).put("raw_hpa", it.rawHpa)
                    .put("trend_hpa_per_hour", it.trendHpaPerHour ?: JSONObject.NULL).put("samples", it.samples))
            }
            sound?.let {
                batch.put("noise", JSONObject().put("leq_db", it.leqDb).put("l90_db", it.l90Db).put("l10_db", it.l10Db)
                    .put("min_db", it.minDb).put("max_db", it.maxDb).put("samples", it.samples).put("band", noise.bandFor(it.leqDb)))
            }
            traffic?.let { batch.put("traffic", JSONObject().put("mode", it)) }
            if (identity.submitBatch(batch) && MiningPrefs.isMiningSoundsEnabled(this)) {
                handler.post { if (running) sounds.acknowledge(novelBle, novelWifi) }
            }
        }
    }

    /** BSSIDs of the latest Wi-Fi scan; a new scan is asked for the next batch. */
    private fun wifiAddresses(): List<String> {
        val wifi = applicationContext.getSystemService(WifiManager::class.java) ?: return emptyList()
        return try {
            val found = wifi.scanResults.mapNotNull { it.BSSID }
            @Suppress("DEPRECATION")
            wifi.startScan()
            found
        } catch (e: SecurityException) {
            emptyList()
        }
    }

    private fun notification(): Notification {
        val channel = NotificationChannel(CHANNEL_ID, getString(R.string.scan_channel), NotificationManager.IMPORTANCE_LOW)
        getSystemService(NotificationManager::class.java).createNotificationChannel(channel)
        return NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_link)
            .setContentTitle(getString(R.string.scan_notification_title))
            .setOngoing(true)
            .build()
    }

    override fun onDestroy() {
        running = false
        handler.removeCallbacksAndMessages(null)
        getSystemService(LocationManager::class.java).removeUpdates(locationListener)
        try {
            bleScanner?.stopScan(bleCallback)
        } catch (e: SecurityException) {
            // Permission revoked while scanning; the scan ends with the process.
        }
        magnetometer.stop()
        barometer.stop()
        movement.stop()
        noiseSampling = false
        synchronized(noise) { noise.stop() }
        sender.shutdown()
        sounds.release()
        noveltyDb.close()
        super.onDestroy()
    }

    override fun onBind(intent: Intent?): IBinder? = null

    companion object {
        const val BATCH_INTERVAL_MS = 30_000L
        private const val LOCATION_INTERVAL_MS = 10_000L
        private const val NOTIFICATION_ID = 4711
        private const val CHANNEL_ID = "mining"

        /** True while a started service mines. */
        @Volatile
        var running = false
            private set
    }
}
