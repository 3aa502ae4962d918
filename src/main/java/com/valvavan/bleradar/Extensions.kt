package com.valvavan.bleradar

import android.app.Activity
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import org.json.JSONObject

/** Hides the system bars; a swipe from the edge shows them for a moment. */
fun enableImmersiveMode(activity: Activity) {
    WindowInsetsControllerCompat(activity.window, activity.window.decorView).run {
        systemBarsBehavior = WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
        hide(WindowInsetsCompat.Type.systemBars())
    }
}

/** The string at [key], or null when the key is missing or holds JSON null. */
fun JSONObject.optNullableString(key: String): String? = if (isNull(key)) null else optString(key)
