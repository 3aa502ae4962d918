/*
 * Tests WelcomeActivity against a local server: creating a node and then using the mining screen,
 * refusing a recovery key that no node has, and restoring a seeded node from its key. Each test
 * has its own server, which is started when the test instance is built and closed afterwards.
 * Replies arrive on background threads and are posted to the main looper, so the tests call
 * waitFor instead of asserting straight after a click.
 */
package com.valvavan.bleradar

import android.Manifest
import android.content.ComponentName
import android.hardware.Sensor
import android.hardware.SensorManager
import android.view.View
import android.widget.Button
import android.widget.EditText
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowSensor
import org.robolectric.shadows.ShadowToast
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class WelcomeActivityTest {
    /**
     * JUnit builds a new instance for each test, so every test starts a fresh server from the seed
     * and points the system property at it.
     */
    private val server = startServer()

    @After
    fun stopServer() = server.close()

    @Test
    fun createsNodeMinesAndTracesTheMagneticField() {
        // The magnetic sensor is registered before the activity is built, so it already exists
        // when the activity is set up.
        val sensors = app.getSystemService(SensorManager::class.java)
        val magnetic = ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD)
        shadowOf(sensors).addSensor(magnetic)
        val activity = Robolectric.buildActivity(WelcomeActivity::class.java).setup().get()
        // Before a node exists, only the setup side is shown and the mining panel is hidden.
        assertFalse(activity.findViewById<View>(R.id.welcomeMiningPanel).isShown)

        // With no key entered, the click creates a node. The assertion below checks that the
        // secret NodeIdentity stored is the one the server now holds.
        activity.findViewById<Button>(R.id.welcomeStartButton).performClick()
        waitFor { activity.findViewById<View>(R.id.welcomeMiningPanel).isShown }
        assertTrue(server.nodes.containsKey(NodeIdentity(app).secret))

        val trace = activity.findViewById<FieldTraceView>(R.id.fieldTrace)
        // The two readings have magnitudes of sqrt(30²+40²) = 50 and sqrt(30²+48²) ≈ 56.6 µT. The
        // second one matches the value later sent to the guide, and the two differ by about 6.6.
        for (values in listOf(floatArrayOf(30f, 0f, -40f), floatArrayOf(30f, 0f, -48f))) {
            shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(magnetic, values).build())
            // Advancing the looper clock by 400 ms lets delayed posts run between the readings.
            shadowOf(activity.mainLooper).idleFor(Duration.ofMillis(400))
        }
        assertTrue(trace.spanInWindow() > 5f)

        activity.findViewById<Button>(R.id.atlasButton).performClick()
        // nextStartedActivity removes the intent it returns, so each later call sees the next
        // started activity.
        val atlas = shadowOf(activity).nextStartedActivity
        assertEquals(ComponentName(app, PrivateGuideActivity::class.java), atlas.component)
        assertEquals("magnetic", atlas.getStringExtra(PrivateGuideActivity.EXTRA_TOPIC))
        assertEquals("56.6 µT", atlas.getStringExtra(PrivateGuideActivity.EXTRA_VALUE))
        activity.findViewById<Button>(R.id.settingsButton).performClick()
        assertEquals(ComponentName(app, SettingsActivity::class.java), shadowOf(activity).nextStartedActivity.component)
        activity.findViewById<Button>(R.id.pulseButton).performClick()
        assertEquals(ComponentName(app, DiscoveryPulseActivity::class.java), shadowOf(activity).nextStartedActivity.component)

        // The permissions are granted before the mining click. With all of them granted, the test
        // expects the click to start ScanService directly.
        shadowOf(app).grantPermissions(
            Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.RECORD_AUDIO,
            Manifest.permission.ACTIVITY_RECOGNITION, Manifest.permission.BLUETOOTH_SCAN,
            Manifest.permission.POST_NOTIFICATIONS
        )
        val mining = activity.findViewById<Button>(R.id.miningButton)
        mining.performClick()
        assertEquals(ComponentName(app, ScanService::class.java), shadowOf(app).nextStartedService.component)
        // After the start, the button shows the stop label, so a second click stops the same
        // service.
        assertEquals(app.getString(R.string.welcome_stop_mining), mining.text)
        mining.performClick()
        assertEquals(ComponentName(app, ScanService::class.java), shadowOf(app).nextStoppedService.component)
    }

    @Test
    fun refusesAnUnknownRecoveryKey() {
        val activity = Robolectric.buildActivity(WelcomeActivity::class.java).setup().get()
        // No seeded node has this secret.
        activity.findViewById<EditText>(R.id.welcomeKeyInput).setText("no-such-node-key-0000")
        activity.findViewById<Button>(R.id.welcomeStartButton).performClick()
        // Waiting on the toast rather than on a panel works here because a refusal leaves the
        // setup panel in place.
        waitFor { ShadowToast.getTextOfLatestToast() != null }
        assertEquals(app.getString(R.string.welcome_key_refused), ShadowToast.getTextOfLatestToast())
        assertTrue(activity.findViewById<View>(R.id.welcomeSetupPanel).isShown)
        // A refused key is never stored as the node's secret.
        assertEquals(null, NodeIdentity(app).secret)
    }

    @Test
    fun restoresASeededNodeFromItsKey() {
        val activity = Robolectric.buildActivity(WelcomeActivity::class.java).setup().get()
        // The key is padded with spaces, and the assertion below expects the stored secret without
        // them.
        activity.findViewById<EditText>(R.id.welcomeKeyInput).setText(" $AURORA ")
        activity.findViewById<Button>(R.id.welcomeStartButton).performClick()
        waitFor { activity.findViewById<View>(R.id.welcomeMiningPanel).isShown }
        assertEquals(AURORA, NodeIdentity(app).secret)
    }
}
