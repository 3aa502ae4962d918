/*
 * Stores the user's mining switches in one private SharedPreferences file: keep-mining and mining
 * sounds default to off, and each sensing layer is a boolean under "layer_" plus its name that
 * defaults to on. Every write uses apply(), which updates the in-memory value at once and saves to
 * disk in the background. The layer getter and setter accept only names listed in sensingLayers.
 */
package com.valvavan.bleradar

import android.content.Context

/**
 * User-facing mining switches.
 */
object MiningPrefs {
    /**
     * These ids also form the stored key suffix, so LAYER_WIFI is saved as "layer_wifi". Renaming
     * one makes its stored choice unreadable, and it falls back to enabled.
     */
    const val LAYER_BLE = "ble"
    const val LAYER_WIFI = "wifi"
    const val LAYER_CELLULAR = "cellular"
    const val LAYER_MAGNETIC = "magnetic"
    const val LAYER_PRESSURE = "pressure"
    const val LAYER_LIGHT = "light"
    const val LAYER_NOISE = "noise"
    const val LAYER_TRAFFIC = "traffic"

    private const val PREFS_NAME = "mining_prefs"
    private const val KEY_KEEP_MINING = "keep_mining_enabled"
    private const val KEY_MINING_SOUNDS = "mining_sounds_enabled"

    /** Every sensing layer that can be toggled individually. */
    val sensingLayers = listOf(
        LAYER_BLE, LAYER_WIFI, LAYER_CELLULAR, LAYER_MAGNETIC,
        LAYER_PRESSURE, LAYER_LIGHT, LAYER_NOISE, LAYER_TRAFFIC
    )

    /** Continuous run is off by default. */
    fun isKeepMiningEnabled(context: Context): Boolean =
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getBoolean(KEY_KEEP_MINING, false)

    /**
     * After apply(), a later isKeepMiningEnabled call sees the new value even before the disk
     * write finishes.
     */
    fun setKeepMiningEnabled(context: Context, enabled: Boolean) {
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit()
            .putBoolean(KEY_KEEP_MINING, enabled)
            .apply()
    }

    /** Optional audio mining acknowledgement; disabled by default. */
    fun isMiningSoundsEnabled(context: Context): Boolean =
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getBoolean(KEY_MINING_SOUNDS, false)

    fun setMiningSoundsEnabled(context: Context, enabled: Boolean) {
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit()
            .putBoolean(KEY_MINING_SOUNDS, enabled)
            .apply()
    }

    /**
     * require throws IllegalArgumentException for any name not in sensingLayers, such as "gps". A
     * layer that was never set reads as enabled.
     */
    fun isLayerEnabled(context: Context, layer: String): Boolean {
        require(layer in sensingLayers)
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .getBoolean("layer_" + layer, true)
    }

    fun setLayerEnabled(context: Context, layer: String, enabled: Boolean) {
        require(layer in sensingLayers)
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit()
            .putBoolean("layer_" + layer, enabled)
            .apply()
    }
}
