/*
 * Builds the settings screen: each control is loaded from MiningPrefs or NodeIdentity and writes
 * its change back when the user acts. Local preferences (keep mining, sounds, per-layer switches)
 * are saved directly on the UI thread. The reward mask, certificate, public profile and status
 * calls each run on a new Thread and post their results back with runOnUiThread. On open, one
 * status fetch fills the certificate and public profile sections and may lock one layer switch on,
 * so setupLayerSwitches is called first to fill layerSwitches before that result arrives. Logout
 * stops scanning and restart scheduling before clearing the identity and restarting at the welcome
 * screen.
 */
package com.valvavan.bleradar

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.PowerManager
import android.provider.Settings
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.Switch
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity

class SettingsActivity : AppCompatActivity() {

    /**
     * Created in onCreate; every button handler and background thread reads and writes account
     * state through this one instance, so it must be assigned before any listener can fire.
     */
    private lateinit var identity: NodeIdentity
    /**
     * Starts false each time the activity is created, so the first tap on the reveal button shows
     * the key.
     */
    private var keyRevealed = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_settings)
        enableImmersiveMode(this)
        identity = NodeIdentity(this)

        findViewById<Button>(R.id.batteryButton).setOnClickListener { openBatterySettings() }
        findViewById<Button>(R.id.locationButton).setOnClickListener { openLocationSettings() }

        // Keep mining switch: schedules or cancels the restart worker.
        val keepMining = findViewById<Switch>(R.id.keepMiningSwitch)
        // The saved state is applied before the listener is attached, so restoring it does not
        // schedule or cancel the worker or show a toast.
        keepMining.isChecked = MiningPrefs.isKeepMiningEnabled(this)
        keepMining.setOnCheckedChangeListener { _, isOn ->
            MiningPrefs.setKeepMiningEnabled(this, isOn)
            // The preference is written before the worker is scheduled or cancelled; doLogout
            // turns this same preference off and cancels the same worker.
            if (isOn) MiningRestartWorker.schedule(this) else MiningRestartWorker.cancel(this)
            val msg = if (isOn) R.string.settings_keep_mining_on_toast else R.string.settings_keep_mining_off_toast
            Toast.makeText(this, msg, Toast.LENGTH_SHORT).show()
        }

        // Mining sounds on/off.
        val soundsSwitch = findViewById<Switch>(R.id.miningSoundsSwitch)
        // As with keep mining, the switch is set before its listener exists, so opening the screen
        // shows no toast.
        soundsSwitch.isChecked = MiningPrefs.isMiningSoundsEnabled(this)
        soundsSwitch.setOnCheckedChangeListener { _, isOn ->
            MiningPrefs.setMiningSoundsEnabled(this, isOn)
            val msg = if (isOn) R.string.settings_mining_sounds_on_toast
                      else R.string.settings_mining_sounds_off_toast
            Toast.makeText(this, msg, Toast.LENGTH_SHORT).show()
        }

        // Reward mask buttons; each one updates the mask and then refreshes the status text.
        setupLayerSwitches()
        // Maps reward mask keys to display labels; the keys are the same strings the buttons below
        // pass to setMask.
        val packNames = mapOf(
            "eco" to getString(R.string.settings_pack_tree),
            "eco_food" to getString(R.string.settings_pack_food_tree),
            "ocean" to getString(R.string.settings_pack_ocean),
            "carbon" to getString(R.string.settings_pack_carbon),
            "water" to getString(R.string.settings_pack_water),
            "animals" to getString(R.string.settings_pack_animals)
        )
        val maskStatus = findViewById<TextView>(R.id.maskStatusText)
        fun refreshMaskStatus() {
            val cur = identity.rewardMask
            // A mask without a label here is shown as its raw key, e.g. a mask of "eco_food" shows
            // the food tree label while an unknown "custom" shows "custom".
            val curName = packNames[cur] ?: cur
            maskStatus.text = getString(R.string.settings_mask_current, curName)
        }
        // Shows the mask held when the screen opens; it is read again only after a setMask call
        // finishes.
        refreshMaskStatus()

        // Each button passes refreshMaskStatus as onDone, so the label is re-read from identity
        // after the request, whether it succeeded or failed.
        findViewById<Button>(R.id.treesMaskButton).setOnClickListener { setMask("eco") { refreshMaskStatus() } }
        findViewById<Button>(R.id.foodTreeMaskButton).setOnClickListener { setMask("eco_food") { refreshMaskStatus() } }
        findViewById<Button>(R.id.oceanMaskButton).setOnClickListener { setMask("ocean") { refreshMaskStatus() } }
        findViewById<Button>(R.id.carbonMaskButton).setOnClickListener { setMask("carbon") { refreshMaskStatus() } }
        findViewById<Button>(R.id.waterMaskButton).setOnClickListener { setMask("water") { refreshMaskStatus() } }
        findViewById<Button>(R.id.animalsMaskButton).setOnClickListener { setMask("animals") { refreshMaskStatus() } }

        // Starts the status fetch whose result reaches applyRequiredLayer, which walks
        // layerSwitches; it stays after setupLayerSwitches so the map is already filled.
        setupCertificateAndPublicProfile()

        // Recovery key reveal/hide + copy-to-clipboard.
        val keyText = findViewById<TextView>(R.id.recoveryKeyText)
        findViewById<Button>(R.id.revealKeyButton).setOnClickListener {
            // Toggles between showing identity.secret and the hidden placeholder, and the button
            // label flips to match, e.g. after one tap the key is shown and the button reads hide.
            keyRevealed = !keyRevealed
            keyText.text = if (keyRevealed) identity.secret else getString(R.string.settings_key_hidden)
            findViewById<Button>(R.id.revealKeyButton).setText(
                if (keyRevealed) R.string.settings_hide_button else R.string.settings_reveal_button
            )
        }
        findViewById<Button>(R.id.copyKeyButton).setOnClickListener {
            val cb = getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
            // Copies the full secret whether or not it is currently revealed, labelled with the
            // app name.
            cb.setPrimaryClip(ClipData.newPlainText(getString(R.string.app_name), identity.secret))
            Toast.makeText(this, R.string.settings_key_copied_toast, Toast.LENGTH_SHORT).show()
        }

        // Logout goes through a confirmation dialog; doLogout runs only from its positive button.
        findViewById<Button>(R.id.logoutButton).setOnClickListener { confirmLogout() }
    }

    /**
     * Wires the certificate and public profile sections: two local render functions draw each
     * section from plain values, four buttons send changes on background threads and re-render on
     * success, and a final status fetch gives both sections their first content.
     */
    private fun setupCertificateAndPublicProfile() {
        val certificateStatus = findViewById<TextView>(R.id.certificateStatusText)
        val certificateForm = findViewById<LinearLayout>(R.id.certificateForm)
        val certificateEmail = findViewById<EditText>(R.id.certificateEmailInput)
        val certificateName = findViewById<EditText>(R.id.certificateNameInput)
        val certificateButton = findViewById<Button>(R.id.certificateButton)
        val certificateRemoveButton = findViewById<Button>(R.id.certificateRemoveButton)

        val publicProfileStatus = findViewById<TextView>(R.id.publicProfileStatusText)
        val publicProfileName = findViewById<EditText>(R.id.publicProfileNameInput)
        val publicProfileSaveButton = findViewById<Button>(R.id.publicProfileSaveButton)
        val publicProfileRemoveButton = findViewById<Button>(R.id.publicProfileRemoveButton)
        val showCredits = findViewById<CheckBox>(R.id.showCreditsCheckbox)
        val showTiles = findViewById<CheckBox>(R.id.showTilesCheckbox)
        val showDays = findViewById<CheckBox>(R.id.showDaysCheckbox)

        var certificateEnabled = false

        fun renderCertificate(email: String?, displayName: String?) {
            // A null or empty email means no certificate: the status line and remove button are
            // hidden and the main button reads enable; the form itself stays visible in both
            // states.
            certificateEnabled = !email.isNullOrEmpty()
            certificateForm.visibility = View.VISIBLE
            if (certificateEnabled) {
                // The display name is appended in parentheses only when present, e.g. a name of
                // Field Team gives " (Field Team)" while an empty name adds nothing.
                certificateStatus.text = getString(
                    R.string.settings_certificate_enabled_status,
                    email,
                    if (displayName.isNullOrEmpty()) "" else " ($displayName)"
                )
                certificateStatus.visibility = View.VISIBLE
                certificateButton.setText(R.string.settings_certificate_update_button)
                certificateRemoveButton.visibility = View.VISIBLE
                // Inputs are filled only when empty, so a re-render after a fetch or save does not
                // overwrite text the user is typing.
                if (certificateEmail.text.isNullOrEmpty()) certificateEmail.setText(email)
                if (certificateName.text.isNullOrEmpty() && !displayName.isNullOrEmpty()) {
                    certificateName.setText(displayName)
                }
            } else {
                certificateStatus.visibility = View.GONE
                certificateButton.setText(R.string.settings_certificate_enable_button)
                certificateRemoveButton.visibility = View.GONE
            }
        }

        fun renderPublicProfile(slug: String?, displayName: String?, credits: Boolean, tiles: Boolean, days: Boolean) {
            // Checkboxes always take the passed values, so after a save they show what the
            // response returned rather than what was ticked.
            showCredits.isChecked = credits
            showTiles.isChecked = tiles
            showDays.isChecked = days
            // A non-empty slug marks the profile as public; the status line then shows the profile
            // address built from that slug.
            if (!slug.isNullOrEmpty()) {
                publicProfileStatus.text = getString(
                    R.string.settings_public_profile_enabled_status,
                    "https://app.example/profile.php?slug=$slug"
                )
                publicProfileStatus.visibility = View.VISIBLE
                publicProfileRemoveButton.visibility = View.VISIBLE
                publicProfileSaveButton.setText(R.string.settings_public_profile_update_button)
                // Same fill-only-when-empty rule as the certificate inputs.
                if (publicProfileName.text.isNullOrEmpty() && !displayName.isNullOrEmpty()) {
                    publicProfileName.setText(displayName)
                }
            } else {
                publicProfileStatus.visibility = View.GONE
                publicProfileRemoveButton.visibility = View.GONE
                publicProfileSaveButton.setText(R.string.settings_public_profile_save_button)
            }
        }

        certificateButton.setOnClickListener {
            // Input text is read on the UI thread before the Thread starts, so the background work
            // gets plain strings and never touches the views.
            val email = certificateEmail.text.toString().trim()
            val display = certificateName.text.toString().trim()
            Thread {
                // A false result is reported as an invalid email; on success the section is
                // redrawn from the entered values, not fetched again.
                val saved = identity.enableCertificate(email, display)
                runOnUiThread {
                    if (saved) {
                        renderCertificate(email, display)
                        Toast.makeText(this, R.string.settings_certificate_saved_toast, Toast.LENGTH_SHORT).show()
                    } else {
                        Toast.makeText(this, R.string.settings_certificate_invalid_email_toast, Toast.LENGTH_SHORT).show()
                    }
                }
            }.start()
        }

        certificateRemoveButton.setOnClickListener {
            Thread {
                val removed = identity.disableCertificate()
                runOnUiThread {
                    if (removed) {
                        // The no-certificate branch of renderCertificate leaves the inputs
                        // untouched, so they are cleared here to drop the removed email and name.
                        certificateEmail.text.clear()
                        certificateName.text.clear()
                        renderCertificate(null, null)
                        Toast.makeText(this, R.string.settings_certificate_removed_toast, Toast.LENGTH_SHORT).show()
                    } else {
                        Toast.makeText(this, R.string.settings_certificate_failed_toast, Toast.LENGTH_SHORT).show()
                    }
                }
            }.start()
        }

        publicProfileSaveButton.setOnClickListener {
            val displayName = publicProfileName.text.toString().trim()
            // Checkbox states are captured together with the name on the UI thread and sent in one
            // request.
            val creditsVisible = showCredits.isChecked
            val tilesVisible = showTiles.isChecked
            val daysVisible = showDays.isChecked
            Thread {
                val response = identity.enablePublicProfile(displayName, creditsVisible, tilesVisible, daysVisible)
                runOnUiThread {
                    // A null response, or one without ok set to true, counts as failure; on
                    // success every value shown comes from the response fields.
                    if (response?.optBoolean("ok", false) == true) {
                        renderPublicProfile(
                            response.optNullableString("slug"),
                            response.optNullableString("display_name"),
                            response.optBoolean("show_credits"),
                            response.optBoolean("show_tiles"),
                            response.optBoolean("show_days")
                        )
                        Toast.makeText(this, R.string.settings_public_profile_saved_toast, Toast.LENGTH_SHORT).show()
                    } else {
                        Toast.makeText(this, R.string.settings_public_profile_failed_toast, Toast.LENGTH_SHORT).show()
                    }
                }
            }.start()
        }

        publicProfileRemoveButton.setOnClickListener {
            Thread {
                val removed = identity.disablePublicProfile()
                runOnUiThread {
                    if (removed) {
                        publicProfileName.setText("")
                        // Resets to the same defaults the initial load uses when status is
                        // missing: credits and tiles hidden, days shown.
                        renderPublicProfile(null, null, false, false, true)
                        Toast.makeText(this, R.string.settings_public_profile_removed_toast, Toast.LENGTH_SHORT).show()
                    } else {
                        Toast.makeText(this, R.string.settings_public_profile_failed_toast, Toast.LENGTH_SHORT).show()
                    }
                }
            }.start()
        }

        // Loads the current server state once per onCreate; a null status renders both sections
        // empty, hides the lock text and enables all layer switches, with days defaulting to
        // shown.
        Thread {
            val status = identity.fetchStatus()
            runOnUiThread {
                applyRequiredLayer(status?.optNullableString("required_layer"))
                renderCertificate(status?.optNullableString("customer_email"), status?.optNullableString("customer_name"))
                renderPublicProfile(
                    status?.optNullableString("public_slug"),
                    status?.optNullableString("public_display_name"),
                    status?.optBoolean("public_show_credits") ?: false,
                    status?.optBoolean("public_show_tiles") ?: false,
                    status?.optBoolean("public_show_days") ?: true
                )
            }
        }.start()
    }

    // Layer switches keyed by layer name, in display order.
    private val layerSwitches = linkedMapOf<String, Switch>()

    /**
     * Fills layerSwitches in a fixed order and binds each switch to its stored layer preference;
     * each listener captures its own layer key, so toggling one switch writes only that layer.
     */
    private fun setupLayerSwitches() {
        layerSwitches[MiningPrefs.LAYER_BLE] = findViewById(R.id.bleLayerSwitch)
        layerSwitches[MiningPrefs.LAYER_WIFI] = findViewById(R.id.wifiLayerSwitch)
        layerSwitches[MiningPrefs.LAYER_CELLULAR] = findViewById(R.id.cellularLayerSwitch)
        layerSwitches[MiningPrefs.LAYER_MAGNETIC] = findViewById(R.id.magneticLayerSwitch)
        layerSwitches[MiningPrefs.LAYER_PRESSURE] = findViewById(R.id.pressureLayerSwitch)
        layerSwitches[MiningPrefs.LAYER_LIGHT] = findViewById(R.id.lightLayerSwitch)
        layerSwitches[MiningPrefs.LAYER_NOISE] = findViewById(R.id.noiseLayerSwitch)
        layerSwitches[MiningPrefs.LAYER_TRAFFIC] = findViewById(R.id.trafficLayerSwitch)

        for ((layer, sw) in layerSwitches) {
            // Stored state is applied before the listener is added, so loading the screen does not
            // write preferences back.
            sw.isChecked = MiningPrefs.isLayerEnabled(this, layer)
            sw.setOnCheckedChangeListener { _, isOn ->
                MiningPrefs.setLayerEnabled(this, layer, isOn)
            }
        }
    }

    /** Lock the layer the node is being mined for (from status). */
    private fun applyRequiredLayer(required: String?) {
        val lockText = findViewById<TextView>(R.id.layerLockText)
        for ((layer, sw) in layerSwitches) {
            // Only the layer named by status is locked; all others are re-enabled, so a later call
            // with a different or null layer releases an earlier lock.
            if (layer == required) {
                sw.isEnabled = false
                // Checking the switch fires the listener from setupLayerSwitches, which already
                // saves true; the explicit write below also covers a switch that was already
                // checked.
                if (!sw.isChecked) sw.isChecked = true
                MiningPrefs.setLayerEnabled(this, layer, true)
            } else {
                sw.isEnabled = true
            }
        }
        // A null layer, or one with no entry in layerSwitches, hides the lock text; otherwise the
        // text names the locked switch by its own label.
        val req = required?.let { layerSwitches[it] }
        if (req != null) {
            lockText.text = getString(R.string.settings_layer_locked, req.text)
            lockText.visibility = View.VISIBLE
        } else {
            lockText.visibility = View.GONE
        }
    }

    private fun confirmLogout() {
        AlertDialog.Builder(this)
            .setTitle(R.string.settings_logout_dialog_title)
            .setMessage(R.string.settings_logout_dialog_message)
            .setPositiveButton(R.string.settings_logout_confirm) { _, _ -> doLogout() }
            .setNegativeButton(R.string.settings_logout_cancel, null)
            .show()
    }

    private fun doLogout() {
        // The service is stopped and the restart worker and keep mining flag are turned off before
        // identity.logout runs, matching what the keep mining switch does when switched off.
        stopService(Intent(this, ScanService::class.java))
        MiningRestartWorker.cancel(this)
        MiningPrefs.setKeepMiningEnabled(this, false)
        identity.logout()
        val intent = Intent(this, WelcomeActivity::class.java)
        // NEW_TASK with CLEAR_TASK drops the task's existing activities, so back from the welcome
        // screen does not return here; finish ends this activity as well.
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
        startActivity(intent)
        finish()
    }

    /** Sets the reward mask on a background thread, then runs onDone on the UI thread. */
    private fun setMask(mask: String, onDone: () -> Unit) {
        // The request runs off the UI thread; the toast and onDone are posted back because both
        // touch views.
        Thread {
            val ok = identity.setRewardMask(mask)
            runOnUiThread {
                val msg = if (ok) R.string.settings_mask_updated_toast else R.string.settings_mask_failed_toast
                Toast.makeText(this, msg, Toast.LENGTH_SHORT).show()
                onDone()
            }
        }.start()
    }

    private fun openBatterySettings() {
        val pm = getSystemService(Context.POWER_SERVICE) as PowerManager
        // If the app is already exempt, only a toast is shown and no settings screen opens.
        if (pm.isIgnoringBatteryOptimizations(packageName)) {
            Toast.makeText(this, R.string.settings_battery_already, Toast.LENGTH_SHORT).show()
            return
        }
        // Asks directly for the exemption; if starting that screen throws, the app details page
        // opens instead, and an exception from that second start is not caught here.
        try {
            startActivity(Intent(
                Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
                Uri.parse("package:$packageName")))
        } catch (e: Exception) {
            startActivity(Intent(
                Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.parse("package:$packageName")))
        }
    }

    private fun openLocationSettings() {
        // The long toast is shown just before leaving for the app details page, where the user
        // changes the permission.
        Toast.makeText(this, R.string.settings_location_toast, Toast.LENGTH_LONG).show()
        startActivity(Intent(
            Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
            Uri.parse("package:$packageName")))
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        // Repeats the call made in onCreate each time the window regains focus, e.g. after the
        // logout dialog closes or on return from a system settings page.
        if (hasFocus) enableImmersiveMode(this)
    }
}
