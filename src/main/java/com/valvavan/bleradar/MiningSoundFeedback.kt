/*
 * Acknowledges a mining batch with short tones on the music stream at volume 18 of 100. It plays a
 * beep when BLE devices were counted and an acknowledgement tone when Wi-Fi ones were, and the
 * second tone waits 90 ms when both play.
 */
package com.valvavan.bleradar

import android.media.AudioManager
import android.media.ToneGenerator
import android.os.Handler
import android.os.Looper

/**
 * Subtle completion feedback for successful mining batches, played as short
 * ToneGenerator tones.
 */
class MiningSoundFeedback {
    private val toneGenerator = ToneGenerator(AudioManager.STREAM_MUSIC, 18)
    private val handler = Handler(Looper.getMainLooper())

    fun acknowledge(bleCount: Int, wifiCount: Int) {
        if (bleCount <= 0 && wifiCount <= 0) return
        if (bleCount > 0) {
            toneGenerator.startTone(ToneGenerator.TONE_PROP_BEEP2, 105)
        }
        if (wifiCount > 0) {
            handler.postDelayed(
                { toneGenerator.startTone(ToneGenerator.TONE_PROP_ACK, 120) },
                if (bleCount > 0) 90L else 0L
            )
        }
    }

    /**
     * Pending tones are removed first, so a queued Wi-Fi tone does not start on a released
     * generator.
     */
    fun release() {
        handler.removeCallbacksAndMessages(null)
        toneGenerator.release()
    }
}
