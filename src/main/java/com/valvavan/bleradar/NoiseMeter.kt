package com.valvavan.bleradar

import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaRecorder
import kotlin.math.log10
import kotlin.math.pow
import kotlin.math.sqrt

/**
 * Ambient sound-level meter.
 *
 * Raw PCM from the microphone is reduced on the spot to scalar decibel
 * levels; the audio buffer itself is never stored or passed on.
 *
 * The microphone is uncalibrated, so the dB values are relative: full scale
 * is mapped to 90 dB.
 */
class NoiseMeter {
    data class Reading(
        val leqDb: Float,
        val l90Db: Float,
        val l10Db: Float,
        val minDb: Float,
        val maxDb: Float,
        val samples: Int,
    )

    private var recorder: AudioRecord? = null
    private var buffer = ShortArray(0)

    // Per-frame dB levels.
    private val levels = ArrayList<Double>(600)

    /** Level of the most recent frame in dB, or null when not measuring. */
    @Volatile
    var liveDb: Float? = null
        private set

    fun start(): Boolean {
        if (recorder != null) return true
        val minBuf = AudioRecord.getMinBufferSize(
            SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT,
        )
        if (minBuf <= 0) return false
        // 44100 / 5 = 8820 samples, times 2 bytes per 16-bit sample = 17640 bytes, which is 200 ms
        // of mono audio. The larger of this and the platform minimum is used.
        val bufSize = maxOf(minBuf, SAMPLE_RATE / 5 * 2) // ≥200 ms, 16-bit samples
        buffer = ShortArray(FRAME_SAMPLES)
        val rec = try {
            AudioRecord(
                MediaRecorder.AudioSource.MIC, SAMPLE_RATE,
                AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, bufSize,
            )
        } catch (_: SecurityException) {
            return false
        } catch (_: IllegalArgumentException) {
            return false
        }
        if (rec.state != AudioRecord.STATE_INITIALIZED) {
            rec.release()
            return false
        }
        levels.clear()
        liveDb = null
        return try {
            rec.startRecording()
            // The recorder is stored only once recording has started, so any failure path leaves
            // the meter stopped and start() can be retried.
            recorder = rec
            true
        } catch (_: IllegalStateException) {
            rec.release()
            false
        }
    }

    /**
     * Blocking read of one frame (~100 ms). Call from a background thread.
     * Returns the frame dB and publishes it to [liveDb].
     */
    fun sampleFrame(): Float? {
        val rec = recorder ?: return null
        val read = try {
            rec.read(buffer, 0, buffer.size)
        } catch (_: IllegalStateException) {
            return null
        }
        if (read <= 0) return null
        var sumSq = 0.0
        for (i in 0 until read) {
            val s = buffer[i].toDouble()
            sumSq += s * s
        }
        val rms = sqrt(sumSq / read)
        // Pure silence gives rms 0, and log10(0) is minus infinity, so such a frame is dropped
        // rather than recorded.
        if (rms <= 0.0) return null
        // Every factor of 10 in RMS is 20 dB. RMS 32767 gives 90 dB, and RMS 3277 gives about 70
        // dB.
        val db = 20.0 * log10(rms / FULL_SCALE) + DB_OFFSET
        if (!db.isFinite()) return null
        levels.add(db)
        val value = db.toFloat()
        liveDb = value
        return value
    }

    fun stop() {
        val rec = recorder ?: return
        // The recorder is cleared before stopping, so a concurrent sampleFrame() returns null
        // instead of reading a released recorder.
        recorder = null
        try {
            rec.stop()
        } catch (_: IllegalStateException) {
        }
        rec.release()
        liveDb = null
    }

    fun sampleCount(): Int = levels.size

    fun result(): Reading? {
        // Fewer than two frames gives no reading. The collected levels survive stop() and are
        // cleared only by the next start().
        if (levels.size < 2) return null
        // Energy average, not an arithmetic mean. For frames of 60 and 70 dB: 10·log10((1e6 + 1e7)
        // / 2) ≈ 67.4 dB, so loud frames dominate.
        val leq = 10.0 * log10(levels.sumOf { 10.0.pow(it / 10.0) } / levels.size)
        val sorted = levels.sorted()
        fun at(pct: Double): Double {
            // L90 is the level exceeded 90% of the time, which is the 10th percentile. With 10
            // frames, at(0.10) picks index 1 and at(0.90) picks index 9.
            val idx = (sorted.size * pct).toInt().coerceIn(0, sorted.size - 1)
            return sorted[idx]
        }
        return Reading(
            leqDb = leq.toFloat(),
            l90Db = at(0.10).toFloat(),
            l10Db = at(0.90).toFloat(),
            minDb = sorted.first().toFloat(),
            maxDb = sorted.last().toFloat(),
            samples = levels.size,
        )
    }

    /**
     * Each bound is exclusive above, so exactly 35 dB falls in "quiet".
     */
    fun bandFor(db: Float): String = when {
        db < 35 -> "very_quiet"
        db < 45 -> "quiet"
        db < 55 -> "moderate"
        db < 65 -> "busy"
        db < 75 -> "loud"
        else -> "very_loud"
    }

    companion object {
        private const val SAMPLE_RATE = 44100
        private const val FRAME_SAMPLES = SAMPLE_RATE / 10 // ~100 ms
        private const val FULL_SCALE = 32767.0
        private const val DB_OFFSET = 90.0
    }
}
