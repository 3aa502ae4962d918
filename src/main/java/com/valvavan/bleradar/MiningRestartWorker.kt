package com.valvavan.bleradar

import android.content.Context
import android.content.Intent

import androidx.core.content.ContextCompat
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.Worker
import androidx.work.WorkerParameters

import java.util.concurrent.TimeUnit

/**
 * WorkManager periodic job that restarts the mining foreground service while
 * keep-mining is enabled.
 *
 * Uses a 15-minute period with the KEEP policy so only one restart worker is
 * ever active.
 */
class MiningRestartWorker(
    context: Context,
    params: WorkerParameters
) : Worker(context, params) {

    override fun doWork(): Result {
        // Clearing the preference does not stop the schedule. The job keeps firing every period
        // until cancel() is called.
        if (!MiningPrefs.isKeepMiningEnabled(applicationContext)) return Result.success()
        if (AntiSpoofGuard.shouldHalt(applicationContext)) return Result.success()
        try {
            // Starting a foreground service from the background can be refused and throw. That
            // exception is swallowed here.
            ContextCompat.startForegroundService(
                applicationContext,
                Intent(applicationContext, ScanService::class.java)
            )
        } catch (e: Exception) {
            // The start may be refused; the next periodic run will try again.
        }
        // The result is always success, so WorkManager never applies retry backoff. The next
        // period is the only retry.
        return Result.success()
    }

    companion object {
        private const val UNIQUE_WORK_NAME = "mining_restart"

        /** Enqueue the periodic restart job. Safe to call repeatedly — uses KEEP policy. */
        fun schedule(context: Context) {
            // 15 minutes is the shortest period WorkManager accepts for periodic work.
            val request = PeriodicWorkRequestBuilder<MiningRestartWorker>(
                15, TimeUnit.MINUTES
            ).build()
            WorkManager.getInstance(context).enqueueUniquePeriodicWork(
                UNIQUE_WORK_NAME,
                ExistingPeriodicWorkPolicy.KEEP,
                request
            )
        }

        fun cancel(context: Context) {
            WorkManager.getInstance(context).cancelUniqueWork(UNIQUE_WORK_NAME)
        }
    }
}
