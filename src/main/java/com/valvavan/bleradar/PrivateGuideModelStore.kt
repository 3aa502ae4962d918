/*
 * Downloads a large model file into app-private storage, resuming an interrupted transfer with an
 * HTTP Range request, then checks its SHA-256 against a fixed digest before renaming it into
 * place. The partial file is the shared state: download appends to it, verifyAndInstall hashes and
 * renames it, and hasPartial, downloadedBytes and hasEnoughSpace read its length. cancel sets a
 * flag that the default stop check polls between reads, so a stopped download keeps the partial
 * file for the next call. isInstalled checks only the length of the final file, not its hash.
 */
package com.valvavan.bleradar

import android.content.Context
import android.os.StatFs
import java.io.File
import java.io.RandomAccessFile
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import java.util.concurrent.atomic.AtomicBoolean

class PrivateGuideModelStore(private val context: Context) {
    private val directory = File(context.filesDir, "private_guide")
    val modelFile = File(directory, FILE_NAME)
    private val partialFile = File(directory, "$FILE_NAME.part")
    /**
     * Cleared at the start of each download and set by cancel or remove; it is read only through
     * the default shouldStop, so a caller-supplied shouldStop does not see it.
     */
    private val cancelled = AtomicBoolean(false)

    fun isInstalled(): Boolean {
        return modelFile.isFile && modelFile.length() == MODEL_BYTES
    }

    fun hasPartial(): Boolean {
        // A partial file of exactly MODEL_BYTES is excluded, since download hashes such a file at
        // once without fetching anything.
        return partialFile.isFile && partialFile.length() in 1 until MODEL_BYTES
    }

    fun downloadedBytes(): Long {
        return when {
            isInstalled() -> MODEL_BYTES
            partialFile.isFile -> partialFile.length()
            else -> 0L
        }
    }

    fun hasEnoughSpace(): Boolean {
        val available = StatFs(context.filesDir.absolutePath).availableBytes
        // Bytes already on disk are subtracted from the required headroom; with 1,000,000,000
        // downloaded, 3,000,000,000 must be free.
        val needed = REQUIRED_FREE_BYTES - downloadedBytes()
        return available >= needed
    }

    fun cancel() {
        cancelled.set(true)
    }

    fun download(
        progress: (downloaded: Long, total: Long, verifying: Boolean) -> Unit,
        shouldStop: () -> Boolean = { cancelled.get() },
    ) {
        cancelled.set(false)
        directory.mkdirs()

        // An oversized partial file cannot be resumed, so it is discarded and the transfer starts
        // from zero.
        if (partialFile.length() > MODEL_BYTES) {
            partialFile.delete()
        }
        if (partialFile.length() == MODEL_BYTES) {
            verifyAndInstall(progress)
            return
        }

        // The resume offset is the current partial length, and it is sent as an open-ended Range
        // header.
        var offset = if (partialFile.isFile) partialFile.length().coerceAtMost(MODEL_BYTES) else 0L
        val connection = (URL(DOWNLOAD_URL).openConnection() as HttpURLConnection).apply {
            connectTimeout = 20_000
            readTimeout = 30_000
            instanceFollowRedirects = true
            setRequestProperty("User-Agent", "BLE-Radar-Private-Guide/1")
            if (offset > 0) setRequestProperty("Range", "bytes=$offset-")
        }

        try {
            connection.connect()
            val code = connection.responseCode
            if (code !in listOf(HttpURLConnection.HTTP_OK, HttpURLConnection.HTTP_PARTIAL)) {
                error("Model host returned HTTP $code")
            }
            // If the server ignores Range, start over rather than corrupting the file.
            if (offset > 0 && code != HttpURLConnection.HTTP_PARTIAL) offset = 0L
            // Yields true only when the stream reached its end; a stop request yields false.
            val completed = RandomAccessFile(partialFile, "rw").use { output ->
                if (offset == 0L) output.setLength(0L)
                // On resume, writing continues at the old end. When the server answered 200,
                // offset was reset above and setLength truncated the file first.
                output.seek(offset)
                connection.inputStream.buffered().use { input ->
                    val buffer = ByteArray(256 * 1024)
                    var downloaded = offset
                    var lastUpdateAt = 0L
                    var finished = false
                    while (!shouldStop()) {
                        val read = input.read(buffer)
                        if (read < 0) {
                            finished = true
                            break
                        }
                        output.write(buffer, 0, read)
                        downloaded += read
                        val now = System.currentTimeMillis()
                        // Progress is reported at most once every 250 ms; because lastUpdateAt
                        // starts at zero, the first chunk is reported at once.
                        if (now - lastUpdateAt >= 250) {
                            progress(downloaded, MODEL_BYTES, false)
                            lastUpdateAt = now
                        }
                    }
                    finished
                }
            }
            // Stopped before the end of the stream: keep the partial file for resuming.
            if (!completed) return
            // A stream that ended short throws here but leaves the partial file in place, so the
            // next call resumes from its length.
            if (partialFile.length() != MODEL_BYTES) error("Incomplete model")
            verifyAndInstall(progress)
        } finally {
            connection.disconnect()
        }
    }

    private fun verifyAndInstall(progress: (downloaded: Long, total: Long, verifying: Boolean) -> Unit) {
        progress(MODEL_BYTES, MODEL_BYTES, true)
        // On a mismatch the partial file is deleted, so the next download starts from zero.
        if (!sha256(partialFile).equals(SHA256, ignoreCase = true)) {
            partialFile.delete()
            throw SecurityException("Model checksum mismatch")
        }
        if (modelFile.exists()) modelFile.delete()
        // renameTo reports failure by returning false rather than throwing, so that case is turned
        // into an exception here.
        if (!partialFile.renameTo(modelFile)) error("Could not install verified model")
    }

    fun remove() {
        cancel()
        modelFile.delete()
        partialFile.delete()
        // The directory is removed only when nothing else is left in it.
        if (directory.isDirectory && directory.listFiles().isNullOrEmpty()) directory.delete()
    }

    private fun sha256(file: File): String {
        val digest = MessageDigest.getInstance("SHA-256")
        file.inputStream().use { input ->
            val buffer = ByteArray(1024 * 1024)
            while (true) {
                val read = input.read(buffer)
                if (read < 0) break
                digest.update(buffer, 0, read)
            }
        }
        return digest.digest().joinToString("") { "%02x".format(it) }
    }

    companion object {
        const val MODEL_BYTES = 2_588_147_712L
        const val SOURCE_URL = "https://huggingface.co/litert-community/gemma-4-E2B-it-litert-lm"
        private const val FILE_NAME = "gemma-4-E2B-it.litertlm"
        /** The system property bleradar.model.url points the download at another host. */
        private val DOWNLOAD_URL get() = System.getProperty("bleradar.model.url") ?: "$SOURCE_URL/resolve/main/$FILE_NAME"
        private const val SHA256 = "181938105e0eefd105961417e8da75903eacda102c4fce9ce90f50b97139a63c"
        /**
         * Free-space threshold used by hasEnoughSpace, set above MODEL_BYTES.
         */
        private const val REQUIRED_FREE_BYTES = 4_000_000_000L
    }
}
