/*
 * Drives SettingsActivity against a local test server: reward mask, certificate email, public
 * profile, data layers, keep mining, sounds, recovery key, system-settings shortcuts and logout.
 * open restores a node, builds the activity and waits for the server's status. click presses a
 * view and polls a condition, so the checks run after the server round trip. node reads what the
 * server stored for AURORA, so each test can compare the screen with the server state.
 */
package com.valvavan.bleradar

import android.content.ClipboardManager
import android.content.ComponentName
import android.content.DialogInterface
import android.content.Intent
import android.provider.Settings
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.Switch
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.work.WorkInfo
import androidx.work.WorkManager
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class SettingsActivityTest {
    private val server = startServer()
    private lateinit var activity: SettingsActivity

    @After
    fun stopServer() = server.close()

    /** Opens Settings for a seeded node once the server's status is shown. */
    private fun open(secret: String = AURORA) {
        assertTrue(NodeIdentity(app).restore(secret))
        activity = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
        waitFor { view<CheckBox>(R.id.showDaysCheckbox).isChecked }
    }

    private fun <T : View> view(id: Int): T = activity.findViewById(id)

    private fun click(id: Int, done: () -> Boolean) {
        view<View>(id).performClick()
        // done is passed by name because waitFor's first parameter is the timeout.
        waitFor(done = done)
    }

    /**
     * A getter, so every access reads the server's current state for AURORA.
     */
    private val node get() = server.nodes.getValue(AURORA)

    @Test
    fun rewardMaskButtonSetsTheMask() {
        open()
        // The label changes only after the server accepts the mask, and the server then holds
        // "ocean".
        click(R.id.oceanMaskButton) { view<TextView>(R.id.maskStatusText).text == "Current reward: Ocean cleanup" }
        assertEquals("ocean", node.rewardMask)
    }

    @Test
    fun certificateRefusesAnInvalidEmailThenEnablesAndRemoves() {
        open()
        // An invalid address is refused with a toast and never reaches the server. A valid address
        // with a name shows the status line and is stored. Removing it hides the status, clears
        // the email and restores the enable label.
        view<EditText>(R.id.certificateEmailInput).setText("not-an-email")
        click(R.id.certificateButton) { ShadowToast.getTextOfLatestToast() != null }
        assertEquals(app.getString(R.string.settings_certificate_invalid_email_toast), ShadowToast.getTextOfLatestToast())
        assertNull(node.email)

        view<EditText>(R.id.certificateEmailInput).setText("ada@example.org")
        view<EditText>(R.id.certificateNameInput).setText("Ada")
        click(R.id.certificateButton) { view<View>(R.id.certificateStatusText).isShown }
        assertEquals("Certificate for ada@example.org (Ada)", view<TextView>(R.id.certificateStatusText).text)
        assertEquals("ada@example.org", node.email)

        click(R.id.certificateRemoveButton) { !view<View>(R.id.certificateStatusText).isShown }
        assertNull(node.email)
        assertEquals(app.getString(R.string.settings_certificate_enable_button), view<Button>(R.id.certificateButton).text)
    }

    @Test
    fun publicProfileShowsWhatTheServerStored() {
        open()
        view<EditText>(R.id.publicProfileNameInput).setText("Night Owl")
        view<CheckBox>(R.id.showTilesCheckbox).isChecked = true
        click(R.id.publicProfileSaveButton) { view<View>(R.id.publicProfileStatusText).isShown }
        // The link shown is the one the server returned for the saved name. Removing the profile
        // clears the slug and unticks the tiles box.
        assertEquals("Public profile: https://app.example/profile.php?slug=night-owl", view<TextView>(R.id.publicProfileStatusText).text)
        assertTrue(node.showTiles)

        click(R.id.publicProfileRemoveButton) { !view<View>(R.id.publicProfileStatusText).isShown }
        assertNull(node.slug)
        assertFalse(view<CheckBox>(R.id.showTilesCheckbox).isChecked)
    }

    @Test
    fun requiredLayerIsLockedOn() {
        // Noise is turned off locally first. BIRCH's node requires it, so on open the switch is
        // forced on and disabled, the preference is saved as on, and a notice explains why. The
        // Wi-Fi switch stays free to change.
        MiningPrefs.setLayerEnabled(app, MiningPrefs.LAYER_NOISE, false)
        open(BIRCH)
        val noise = view<Switch>(R.id.noiseLayerSwitch)
        waitFor { !noise.isEnabled }
        assertTrue(noise.isChecked)
        assertTrue(MiningPrefs.isLayerEnabled(app, MiningPrefs.LAYER_NOISE))
        assertEquals("Noise is required by your node and stays on.", view<TextView>(R.id.layerLockText).text)
        assertTrue(view<Switch>(R.id.wifiLayerSwitch).isEnabled)

        view<Switch>(R.id.wifiLayerSwitch).performClick()
        assertFalse(MiningPrefs.isLayerEnabled(app, MiningPrefs.LAYER_WIFI))
    }

    @Test
    fun keepMiningSchedulesTheRestartWorkerAndSoundsAreSaved() {
        startWorkManager()
        open()
        view<Switch>(R.id.keepMiningSwitch).performClick()
        assertTrue(MiningPrefs.isKeepMiningEnabled(app))
        // Turning keep mining on also starts ScanService. Turning it off cancels the unique work
        // named mining_restart.
        waitFor { shadowOf(app).peekNextStartedService()?.component == ComponentName(app, ScanService::class.java) }

        view<Switch>(R.id.keepMiningSwitch).performClick()
        val work = WorkManager.getInstance(app).getWorkInfosForUniqueWork("mining_restart")
        waitFor { work.get().single().state == WorkInfo.State.CANCELLED }

        view<Switch>(R.id.miningSoundsSwitch).performClick()
        assertTrue(MiningPrefs.isMiningSoundsEnabled(app))
    }

    @Test
    fun recoveryKeyIsRevealedHiddenAndCopied() {
        open()
        val key = view<TextView>(R.id.recoveryKeyText)
        // The reveal button switches between the key and the hidden text. Copy puts the real key
        // on the clipboard even while it is hidden.
        view<Button>(R.id.revealKeyButton).performClick()
        assertEquals(AURORA, key.text.toString())
        view<Button>(R.id.revealKeyButton).performClick()
        assertEquals(app.getString(R.string.settings_key_hidden), key.text.toString())
        view<Button>(R.id.copyKeyButton).performClick()
        assertEquals(AURORA, app.getSystemService(ClipboardManager::class.java).primaryClip!!.getItemAt(0).text)
    }

    @Test
    fun batteryAndLocationButtonsOpenSystemSettings() {
        open()
        view<Button>(R.id.batteryButton).performClick()
        // Each button starts an intent for the matching system settings screen, and
        // nextStartedActivity returns them in order.
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, shadowOf(activity).nextStartedActivity.action)
        view<Button>(R.id.locationButton).performClick()
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(activity).nextStartedActivity.action)
    }

    @Test
    fun logoutStopsMiningForgetsTheNodeAndOpensWelcome() {
        startWorkManager()
        open()
        MiningPrefs.setKeepMiningEnabled(app, true)
        // The logout button opens a confirmation dialog, and only its positive button logs out.
        // Idling then runs the work that follows.
        view<Button>(R.id.logoutButton).performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(activity.mainLooper).idle()

        // Logout clears the stored secret, turns keep mining off, stops ScanService and opens
        // Welcome with FLAG_ACTIVITY_CLEAR_TASK, which clears the task's earlier activities.
        assertNull(NodeIdentity(app).secret)
        assertFalse(MiningPrefs.isKeepMiningEnabled(app))
        assertEquals(ComponentName(app, ScanService::class.java), shadowOf(app).nextStoppedService.component)
        val next = shadowOf(activity).nextStartedActivity
        assertEquals(ComponentName(app, WelcomeActivity::class.java), next.component)
        assertTrue(next.flags and Intent.FLAG_ACTIVITY_CLEAR_TASK != 0)
        // Welcome, started from that intent, shows its setup panel now that no node is stored.
        val welcome = Robolectric.buildActivity(WelcomeActivity::class.java, next).setup().get()
        assertTrue(welcome.findViewById<View>(R.id.welcomeSetupPanel).isShown)
    }
}
