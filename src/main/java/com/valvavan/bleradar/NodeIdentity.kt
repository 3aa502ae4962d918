package com.valvavan.bleradar

import android.content.Context
import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URL
import java.security.SecureRandom

/**
 * The node's identity on the BLE Radar server: a random secret kept in SharedPreferences (Settings
 * shows it as the recovery key) and the reward mask it last set. Every server call is a blocking
 * JSON POST that carries the secret, so callers run them off the UI thread; a failed call gives
 * null or false, never a throw.
 */
class NodeIdentity(context: Context) {
    private val prefs = context.applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    /** The recovery key, or null when this phone has no node. */
    val secret: String? get() = prefs.getString(KEY_SECRET, null)

    val rewardMask: String get() = prefs.getString(KEY_REWARD_MASK, null) ?: DEFAULT_REWARD_MASK

    /** Registers a new node under a fresh random secret and keeps it. */
    fun create(): Boolean {
        val fresh = ByteArray(24).also { SecureRandom().nextBytes(it) }.joinToString("") { "%02x".format(it) }
        return adopt(fresh, post("nodes/create", fresh))
    }

    /** Keeps the node that [recoveryKey] names, if the server knows it. */
    fun restore(recoveryKey: String): Boolean {
        val key = recoveryKey.trim()
        return adopt(key, post("status", key))
    }

    fun fetchStatus(): JSONObject? = call("status")

    fun fetchDiscoveryPulseLeaderboard(): JSONObject? = call("discovery-pulse")

    fun setRewardMask(mask: String): Boolean {
        val saved = call("reward-mask", JSONObject().put("mask", mask)).isOk()
        if (saved) prefs.edit().putString(KEY_REWARD_MASK, mask).apply()
        return saved
    }

    fun enableCertificate(email: String, displayName: String): Boolean =
        call("certificate", JSONObject().put("email", email).put("name", displayName)).isOk()

    fun disableCertificate(): Boolean = call("certificate/remove").isOk()

    /** The server's reply, which carries the profile as stored. */
    fun enablePublicProfile(displayName: String, showCredits: Boolean, showTiles: Boolean, showDays: Boolean): JSONObject? =
        call(
            "public-profile",
            JSONObject()
                .put("display_name", displayName)
                .put("show_credits", showCredits)
                .put("show_tiles", showTiles)
                .put("show_days", showDays)
        )

    fun disablePublicProfile(): Boolean = call("public-profile/remove").isOk()

    fun submitAtlasReport(
        category: String,
        userQuestion: String,
        modelAnswer: String,
        topic: String,
        source: String,
        localeTag: String
    ): Boolean = call(
        "atlas-report",
        JSONObject()
            .put("category", category)
            .put("question", userQuestion)
            .put("answer", modelAnswer)
            .put("topic", topic)
            .put("source", source)
            .put("locale", localeTag)
    ).isOk()

    /** Sends one mining batch; true when the server accepted it. */
    fun submitBatch(batch: JSONObject): Boolean = call("batch", batch).isOk()

    /** Forgets the node on this phone. */
    fun logout() {
        prefs.edit().remove(KEY_SECRET).remove(KEY_REWARD_MASK).apply()
    }

    private fun adopt(key: String, reply: JSONObject?): Boolean {
        if (!reply.isOk()) return false
        prefs.edit()
            .putString(KEY_SECRET, key)
            .putString(KEY_REWARD_MASK, reply?.optString("reward_mask", DEFAULT_REWARD_MASK))
            .apply()
        return true
    }

    private fun call(path: String, body: JSONObject = JSONObject()): JSONObject? {
        val key = secret ?: return null
        return post(path, key, body)
    }

    private fun post(path: String, key: String, body: JSONObject = JSONObject()): JSONObject? = try {
        val base = System.getProperty(SERVER_PROPERTY) ?: DEFAULT_SERVER
        val connection = URL("$base/api/$path").openConnection() as HttpURLConnection
        try {
            connection.requestMethod = "POST"
            connection.connectTimeout = 15_000
            connection.readTimeout = 30_000
            connection.doOutput = true
            connection.setRequestProperty("Content-Type", "application/json")
            connection.outputStream.use { it.write(body.put("secret", key).toString().toByteArray()) }
            if (connection.responseCode != HttpURLConnection.HTTP_OK) null
            else JSONObject(connection.inputStream.bufferedReader().use { it.readText() })
        } finally {
            connection.disconnect()
        }
    } catch (e: Exception) {
        null
    }

    private fun JSONObject?.isOk(): Boolean = this?.optBoolean("ok", false) == true

    companion object {
        /** System property that points the app at another BLE Radar server, e.g. a local stand-in. */
        const val SERVER_PROPERTY = "bleradar.server"
        private const val DEFAULT_SERVER = "https://app.example"
        private const val PREFS_NAME = "node_identity"
        private const val KEY_SECRET = "secret"
        private const val KEY_REWARD_MASK = "reward_mask"
        private const val DEFAULT_REWARD_MASK = "eco"
    }
}
