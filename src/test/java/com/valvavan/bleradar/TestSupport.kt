/*
 * These helpers are shared by the tests and the start. startServer publishes the server's URL
 * through a system property before any activity is built. waitFor pumps the main looper so results
 * from background threads reach the UI. startWorkManager installs a WorkManager bound to the
 * current test's Application.
 */
package com.valvavan.bleradar

import android.app.Application
import android.os.Looper
import androidx.work.Configuration
import androidx.work.impl.WorkManagerImpl
import androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor
import com.valvavan.bleradar.stubs.BleRadarServerStub
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.util.concurrent.Executors

/** Seeded nodes of stubs/server-seed.json. */
const val AURORA = "seed-aurora-0000000000000001"
/**
 * Tests compare against these exact strings, and the server keys its nodes by secret, so they must
 * match the secrets in the seed file.
 */
const val BIRCH = "seed-birch-00000000000000002"

/**
 * This is a getter, so it is read on every access and always returns the Application of the test
 * that is currently running.
 */
val app: Application get() = RuntimeEnvironment.getApplication()

/** Starts the BLE Radar server stand-in and points the app at it. */
fun startServer(): BleRadarServerStub =
    BleRadarServerStub(File("stubs/server-seed.json")).also { System.setProperty(NodeIdentity.SERVER_PROPERTY, it.baseUrl) }

/** Runs the main looper until [done] holds: background threads post their results there. */
fun waitFor(timeoutMs: Long = 15_000, done: () -> Boolean) {
    // The looper is idled before the condition is checked, so a result that is already posted
    // counts on the first pass. The deadline is checked only after a failed check, so a condition
    // met at the last moment still passes. With the default of 15 000 ms and 20 ms sleeps, that is
    // roughly 750 rounds before check throws IllegalStateException.
    val end = System.currentTimeMillis() + timeoutMs
    while (true) {
        shadowOf(Looper.getMainLooper()).idle()
        if (done()) return
        check(System.currentTimeMillis() < end) { "condition not met in $timeoutMs ms" }
        Thread.sleep(20)
    }
}

/** A fresh WorkManager for this test's application, running work on a background thread. */
fun startWorkManager() {
    val config = Configuration.Builder().setExecutor(Executors.newSingleThreadExecutor()).build()
    // setDelegate replaces the process-wide instance that WorkManager lookups return. The
    // single-thread executor runs queued work one item at a time, off the test thread.
    WorkManagerImpl.setDelegate(WorkManagerImpl(app, config, WorkManagerTaskExecutor(config.taskExecutor)))
}
