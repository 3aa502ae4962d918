/*
 * Tracks the latest movement mode from Activity Recognition updates. start() registers a
 * non-exported receiver, then asks the client to send updates every 10 s to a broadcast
 * PendingIntent aimed at this package. The receiver maps the most probable activity, if its
 * confidence is at least 50, into "vehicle", "bicycle", "walking" or "still" and stores it. stop()
 * removes both the update request and the receiver, then resets the mode to "unknown", which
 * currentMovementMode() returns until a usable result arrives.
 */
package com.valvavan.bleradar

import android.Manifest
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.os.Build

import androidx.core.content.ContextCompat

import com.google.android.gms.location.ActivityRecognition
import com.google.android.gms.location.ActivityRecognitionClient
import com.google.android.gms.location.ActivityRecognitionResult
import com.google.android.gms.location.DetectedActivity

/**
 * Detects motion state (vehicle, bicycle, walking, still) via the Google
 * Activity Recognition API.
 *
 * Requires the ACTIVITY_RECOGNITION runtime permission on API 29+.
 */
class MovementDetector(private val context: Context) {

    private val client: ActivityRecognitionClient by lazy {
        ActivityRecognition.getClient(context)
    }

    /**
     * Written by the receiver and read by callers. Volatile makes each new mode visible across
     * threads.
     */
    @Volatile
    private var currentMode: String = "unknown"
    /**
     * Becomes true only after requestActivityUpdates succeeds, so repeated start() calls don't
     * register twice.
     */
    private var registered = false

    // Receives activity updates and stores the mapped mode in a @Volatile field.
    private val receiver = object : BroadcastReceiver() {
        override fun onReceive(ctx: Context, intent: Intent) {
            if (!ActivityRecognitionResult.hasResult(intent)) return
            val r = ActivityRecognitionResult.extractResult(intent) ?: return
            val most = r.mostProbableActivity
            // Low-confidence results, and types such as TILTING or UNKNOWN that map to null, leave
            // the previous mode unchanged.
            if (most.confidence < MIN_CONFIDENCE) return
            mapActivity(most.type)?.let { currentMode = it }
        }
    }

    private fun mapActivity(type: Int): String? = when (type) {
        DetectedActivity.IN_VEHICLE     -> "vehicle"
        DetectedActivity.ON_BICYCLE     -> "bicycle"
        // WALKING, ON_FOOT and RUNNING all collapse into "walking".
        DetectedActivity.WALKING,
        DetectedActivity.ON_FOOT,
        DetectedActivity.RUNNING        -> "walking"
        DetectedActivity.STILL           -> "still"
        else                             -> null
    }

    /** Current best-effort movement mode string. */
    fun currentMovementMode(): String = currentMode

    // Permission guard
    private fun hasPermission(): Boolean {
        // Below Android 10 this is not a runtime permission, so no check is needed.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) return true
        return ContextCompat.checkSelfPermission(
            context,
            Manifest.permission.ACTIVITY_RECOGNITION
        ) == PackageManager.PERMISSION_GRANTED
    }

    // Lifecycle
    fun start() {
        if (registered) return
        if (!hasPermission()) return

        // Package-qualified so the update broadcast only reaches this app.
        val updateIntent = Intent(ACTION_ACTIVITY_UPDATE).setPackage(context.packageName)
        // FLAG_MUTABLE on Android 12+ lets Play services add the result extras to the intent.
        // FLAG_UPDATE_CURRENT with request code 0 reuses the same PendingIntent across restarts.
        val piFlags = PendingIntent.FLAG_UPDATE_CURRENT or
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) PendingIntent.FLAG_MUTABLE else 0
        val pi = PendingIntent.getBroadcast(
            context,
            0,
            updateIntent,
            piFlags
        )
        pendingIntent = pi

        val filter = IntentFilter(ACTION_ACTIVITY_UPDATE)
        // From Android 13 the receiver is marked not exported, so only broadcasts from within this
        // app reach it. This matches the package-qualified update intent.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            context.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED)
        } else {
            @Suppress("UnspecifiedRegisterReceiverFlag")
            context.registerReceiver(receiver, filter)
        }

        // If the permission is revoked between the check and this request, the receiver is
        // unregistered again and registered stays false, so a later start() retries.
        try {
            client.requestActivityUpdates(
                UPDATE_INTERVAL_MS,
                pi
            )

            registered = true
        } catch (e: SecurityException) {
            // Permission may have been revoked after the check.
            try { context.unregisterReceiver(receiver) } catch (e: IllegalArgumentException) {}
        }
    }

    fun stop() {
        if (!registered) return
        // Cleared first so a second stop() returns early. Unregister errors are ignored because
        // the receiver may already be gone.
        registered = false
        pendingIntent?.let { pi ->
            try { client.removeActivityUpdates(pi) } catch (e: SecurityException) {}
        }
        try { context.unregisterReceiver(receiver) } catch (e: IllegalArgumentException) {}
        currentMode = "unknown"
    }

    /**
     * Kept so stop() can cancel the same update request. It stays null until start() gets past the
     * permission check.
     */
    private var pendingIntent: PendingIntent? = null

    companion object {
        private const val MIN_CONFIDENCE = 50
        private const val UPDATE_INTERVAL_MS = 10_000L // 10 seconds
        private const val ACTION_ACTIVITY_UPDATE = "com.valvavan.bleradar.ACTIVITY_UPDATE"
    }
}
