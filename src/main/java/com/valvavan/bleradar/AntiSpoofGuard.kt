package com.valvavan.bleradar

import android.content.Context
import android.location.LocationManager
import android.os.Build

/** Mining halts while the device's location is mocked. */
object AntiSpoofGuard {
    /** True when the newest last known fix carries the platform's mock-location flag. */
    fun shouldHalt(context: Context): Boolean {
        val manager = context.getSystemService(LocationManager::class.java) ?: return false
        val fix = try {
            manager.getProviders(true).mapNotNull { manager.getLastKnownLocation(it) }.maxByOrNull { it.time }
        } catch (e: SecurityException) {
            null
        } ?: return false
        @Suppress("DEPRECATION")
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) fix.isMock else fix.isFromMockProvider
    }
}
