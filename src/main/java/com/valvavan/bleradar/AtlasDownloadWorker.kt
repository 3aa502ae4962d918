/*
 * Downloads the private guide model in a WorkManager job that runs as a foreground service with a
 * progress notification. enqueue schedules a single unique run that waits for a network. doWork
 * checks space, creates the channel, goes foreground, then passes progress and stop callbacks to
 * PrivateGuideModelStore.download. Each progress callback publishes worker progress data and
 * re-posts the same notification ID, so observers and the notification stay in step. The result
 * comes from store.isInstalled afterwards, and failures carry a short reason under KEY_ERROR.
 */
package com.valvavan.bleradar

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.work.Constraints
import androidx.work.ExistingWorkPolicy
import androidx.work.ForegroundInfo
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import androidx.work.Worker
import androidx.work.WorkerParameters
import androidx.work.workDataOf
import kotlin.math.roundToInt

class AtlasDownloadWorker(context: Context, params: WorkerParameters) :
    Worker(context, params) {

    private val store = PrivateGuideModelStore(applicationContext)
    private val notifications =
        applicationContext.getSystemService(NotificationManager::class.java)

    override fun doWork(): Result {
        // Fails with reason "storage" before any notification or download work when the store
        // reports too little space.
        if (!store.hasEnoughSpace()) return failure("storage")
        createChannel()

        // Starts from the bytes already on disk, so a resumed download shows its real percentage;
        // get() blocks until the foreground request completes, before the download begins.
        val initialBytes = store.downloadedBytes()
        setForegroundAsync(foreground(initialBytes, verifying = false)).get()

        return try {
            // download runs on this worker thread and polls shouldStop for cancellation; progress
            // may fire many times, each time overwriting notification NOTIFICATION_ID.
            store.download(
                progress = { bytes, total, verifying ->
                    setProgressAsync(workDataOf(KEY_BYTES to bytes, KEY_VERIFYING to verifying))
                    notifications.notify(NOTIFICATION_ID, notification(bytes, total, verifying))
                },
                shouldStop = { isStopped }
            )
            // Success is judged by the store's installed state rather than by download returning,
            // so a return after cancellation or with a short file falls to the later branches.
            if (store.isInstalled()) {
                Result.success(workDataOf(KEY_BYTES to PrivateGuideModelStore.MODEL_BYTES))
            } else if (isStopped) {
                // A stopped run fails without a reason, so observers can tell cancellation apart
                // from an error.
                Result.failure()
            } else {
                failure("incomplete")
            }
        } catch (e: SecurityException) {
            failure("checksum")
        } catch (e: Exception) {
            failure("network")
        }
    }

    override fun onStopped() {
        // Besides the isStopped polling in shouldStop, this asks the store to stop directly.
        store.cancel()
        super.onStopped()
    }

    private fun failure(reason: String) = Result.failure(workDataOf(KEY_ERROR to reason))

    /**
     * The first foreground notification is measured against the full MODEL_BYTES size; on Android
     * Q and later it declares the data-sync foreground service type.
     */
    private fun foreground(bytes: Long, verifying: Boolean): ForegroundInfo {
        val info = notification(bytes, PrivateGuideModelStore.MODEL_BYTES, verifying)
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            ForegroundInfo(NOTIFICATION_ID, info, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC)
        } else {
            ForegroundInfo(NOTIFICATION_ID, info)
        }
    }

    private fun notification(current: Long, total: Long, verifying: Boolean): Notification {
        // Rounded and clamped: 512 of 2048 bytes gives 25, and a total of zero or less gives 0
        // instead of dividing.
        val percent = if (total > 0) ((current * 100.0) / total).roundToInt().coerceIn(0, 100) else 0
        val open = Intent(applicationContext, PrivateGuideActivity::class.java)
        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent for every update;
        // tapping opens PrivateGuideActivity.
        val pending = PendingIntent.getActivity(
            applicationContext,
            0,
            open,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        val text = if (verifying) {
            applicationContext.getString(R.string.guide_verifying)
        } else {
            applicationContext.getString(R.string.atlas_download_notification_progress, percent)
        }
        // setOnlyAlertOnce keeps repeated progress updates silent; while verifying, the bar
        // becomes indeterminate and the notification stops being ongoing.
        return NotificationCompat.Builder(applicationContext, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_link)
            .setContentTitle(applicationContext.getString(R.string.atlas_download_notification_title))
            .setContentText(text)
            .setContentIntent(pending)
            .setOnlyAlertOnce(true)
            .setOngoing(!verifying)
            .setProgress(100, percent, verifying)
            .setPriority(NotificationCompat.PRIORITY_LOW)
            .build()
    }

    /**
     * Runs at the start of each run so the channel exists before the first notification is posted.
     */
    private fun createChannel() {
        val channel = NotificationChannel(
            CHANNEL_ID,
            applicationContext.getString(R.string.atlas_download_channel),
            NotificationManager.IMPORTANCE_LOW
        ).apply {
            description = applicationContext.getString(R.string.atlas_download_channel_description)
        }
        notifications.createNotificationChannel(channel)
    }

    companion object {
        /**
         * UNIQUE_WORK names the work for enqueue and cancel; the KEY_ constants are the data keys
         * observers read for progress, verification state and failure reason.
         */
        const val UNIQUE_WORK = "atlas_private_model_download"
        const val KEY_BYTES = "bytes"
        const val KEY_VERIFYING = "verifying"
        const val KEY_ERROR = "error"
        private const val CHANNEL_ID = "atlas_download"
        private const val NOTIFICATION_ID = 4812

        /**
         * KEEP leaves an already queued or running download in place and drops the new request, so
         * repeated calls never start a second download.
         */
        fun enqueue(context: Context) {
            val request = OneTimeWorkRequest.Builder(AtlasDownloadWorker::class.java)
                .setConstraints(
                    Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build()
                )
                .build()
            WorkManager.getInstance(context).enqueueUniqueWork(
                UNIQUE_WORK,
                ExistingWorkPolicy.KEEP,
                request
            )
        }

        /**
         * Cancelling by unique name stops a running worker, which leads to onStopped.
         */
        fun cancel(context: Context) {
            WorkManager.getInstance(context).cancelUniqueWork(UNIQUE_WORK)
        }
    }
}
