/*
 * Drives the private guide screen under Robolectric: field notes with a details toggle, localized
 * text, reading aloud, and the download, resume, checksum and removal flow for an on-device model
 * file. Each test opens the activity from an intent carrying a topic and a value, then reads views
 * by id and polls with waitFor until background work appears on screen. setUp sends the model
 * download to a local ModelHostStub through a system property, sets up a validated network and
 * starts WorkManager, so every download runs against the stub. stopHost closes the stub after each
 * test.
 */
package com.valvavan.bleradar

import android.app.Notification
import android.app.NotificationManager
import android.content.DialogInterface
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.speech.tts.TextToSpeech
import android.speech.tts.Voice
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.work.WorkInfo
import androidx.work.WorkManager
import com.valvavan.bleradar.stubs.ModelHostStub
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowBuild
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowStatFs
import org.robolectric.shadows.ShadowTextToSpeech
import java.io.File
import java.io.RandomAccessFile
import java.util.Locale

@RunWith(RobolectricTestRunner::class)
class PrivateGuideActivityTest {
    private val host = ModelHostStub()
    /**
     * The finished model lives at this path. A download in progress writes to the same path plus
     * ".part", and that file is what lets a cancelled download resume.
     */
    private val modelFile = File(app.filesDir, "private_guide/gemma-4-E2B-it.litertlm")
    private val partFile = File(modelFile.path + ".part")
    private lateinit var activity: PrivateGuideActivity

    @Before
    fun setUp() {
        // Set before any test opens the activity, so the download goes to the stub's address.
        System.setProperty("bleradar.model.url", host.url)
        ShadowBuild.setSupportedAbis(arrayOf("arm64-v8a"))
        ShadowStatFs.registerStats(app.filesDir, 2_000_000, 2_000_000, 2_000_000)
        // WorkManager runs the download only on a validated network.
        val network = app.getSystemService(ConnectivityManager::class.java)
        val validated = ShadowNetworkCapabilities.newInstance()
        shadowOf(validated).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
        shadowOf(network).setNetworkCapabilities(network.activeNetwork, validated)
        startWorkManager()
        // Creates the private_guide directory so that a test can write a partial or finished model
        // file before the activity opens.
        modelFile.parentFile!!.mkdirs()
    }

    @After
    fun stopHost() = host.close()

    private fun open(topic: String = "magnetic", value: String = "") {
        val intent = Intent(app, PrivateGuideActivity::class.java)
            .putExtra(PrivateGuideActivity.EXTRA_TOPIC, topic)
            .putExtra(PrivateGuideActivity.EXTRA_VALUE, value)
        // setup() takes the activity through create, start and resume, so its views and first
        // state are ready when open returns.
        activity = Robolectric.buildActivity(PrivateGuideActivity::class.java, intent).setup().get()
    }

    private fun <T : View> view(id: Int): T = activity.findViewById(id)

    private fun text(id: Int) = view<TextView>(id).text.toString()

    private fun dialogButton(which: Int) {
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(which).performClick()
        // Idling the main looper runs whatever the button's handler posted, such as a follow-up
        // dialog or the file removal, before the test checks the result.
        shadowOf(activity.mainLooper).idle()
    }

    /**
     * A resumed download can leave more than one entry under the unique name, so this reads the
     * last one listed. get() blocks until WorkManager answers.
     */
    private fun work(): WorkInfo = WorkManager.getInstance(app).getWorkInfosForUniqueWork(AtlasDownloadWorker.UNIQUE_WORK).get().last()

    @Test
    fun fieldNoteBriefAndDetailsToggle() {
        // The brief fact shows at once. The details stay hidden until the toggle is pressed, and
        // while they show, the toggle's label changes to the hide-context text.
        open(topic = "Discovery Pulse")
        assertEquals("Discovery Pulse is an optional 30-second dashboard game.", text(R.id.guideFact))
        val details = view<TextView>(R.id.guideFactDetails)
        assertFalse(details.isShown)
        view<Button>(R.id.guideDetailsToggle).performClick()
        assertTrue(details.isShown)
        assertTrue(details.text.endsWith("or directly creates impact."))
        assertEquals(app.getString(R.string.atlas_hide_context), text(R.id.guideDetailsToggle))
        view<Button>(R.id.guideDetailsToggle).performClick()
        assertFalse(details.isShown)
    }

    @Test
    @Config(qualifiers = "ro")
    fun fieldNoteInRomanian() {
        // The qualifier switches resources to Romanian, so both the brief note and the detailed
        // note come from the Romanian text.
        open(topic = "pressure", value = "1013 hPa")
        assertEquals("Presiunea aerului este măsurată de barometrul telefonului în hPa.", text(R.id.guideFact))
        assertTrue(text(R.id.guideFactDetails).startsWith("Presiunea aerului"))
    }

    @Test
    fun readsTheFieldNoteAloudWithAnOfflineVoice() {
        // The false argument marks this voice as not needing a network.
        ShadowTextToSpeech.addVoice(Voice("en-local", Locale.US, Voice.QUALITY_HIGH, Voice.LATENCY_NORMAL, false, emptySet()))
        open(topic = "noise")
        // The speech engine binds: it reports ready.
        shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).onInitListener.onInit(TextToSpeech.SUCCESS)
        // The spoken text is the brief fact, a blank line, then the details. While it plays, the
        // button offers to stop.
        view<Button>(R.id.guideSpeak).performClick()
        val spoken = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).lastSpokenText
        assertTrue(spoken.startsWith("Environmental noise is a short phone-microphone estimate in dB.\n\nEnvironmental noise"))
        assertEquals(app.getString(R.string.atlas_stop_reading), text(R.id.guideSpeak))
    }

    @Test
    fun downloadNeedsTheTermsShowsProgressCancelsAndResumesWithARange() {
        open()
        val download = view<Button>(R.id.guideDownload)
        assertFalse(download.isEnabled)
        view<CheckBox>(R.id.guideTerms).performClick()
        assertTrue(download.isEnabled)

        download.performClick()
        waitFor { view<ProgressBar>(R.id.guideDownloadProgress).progress > 0 }
        // Matches text such as "0.12 GB of 2.59 GB (4%)": the bytes so far with two decimals,
        // against the fixed model size.
        val progressText = Regex("\\d\\.\\d\\d GB of 2\\.59 GB \\(\\d+%\\)")
        assertTrue(text(R.id.guideDownloadStatus).matches(progressText))
        val notice = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.single()
        assertEquals(app.getString(R.string.atlas_download_notification_title), notice.extras.getString(Notification.EXTRA_TITLE))
        // A second click on the same button cancels. The label turns to resume, the work ends
        // CANCELLED, and the partial file keeps the bytes received so far.
        download.performClick()
        waitFor { download.text == app.getString(R.string.guide_resume) }
        assertEquals(WorkInfo.State.CANCELLED, work().state)
        assertTrue(partFile.length() > 0)

        download.performClick()
        // The screen has seen the resumed work run once it shows its progress again.
        waitFor { host.ranges.size == 2 && text(R.id.guideDownloadStatus).matches(progressText) }
        // The first request carried no range. The resumed request asked for bytes from an offset
        // onward, and that offset must be above zero.
        assertNull(host.ranges[0])
        val offset = Regex("bytes=(\\d+)-").matchEntire(host.ranges[1]!!)!!.groupValues[1].toLong()
        assertTrue(offset > 0)
        // Cancels again so that no download keeps running after the test ends.
        download.performClick()
        waitFor { work().state == WorkInfo.State.CANCELLED }
    }

    @Test
    fun completedDownloadThatFailsTheChecksumIsDeleted() {
        // Makes a partial file 1,000,000 bytes short of the full size. Its content is not the
        // model's, so the completed file cannot match the expected checksum.
        val start = PrivateGuideModelStore.MODEL_BYTES - 1_000_000
        RandomAccessFile(partFile, "rw").use { it.setLength(start) }
        open()
        // Because a partial file already exists, the button offers to resume before anything is
        // clicked.
        assertEquals(app.getString(R.string.guide_resume), text(R.id.guideDownload))
        view<CheckBox>(R.id.guideTerms).performClick()
        view<Button>(R.id.guideDownload).performClick()
        // The longer timeout leaves room to fetch the last 1,000,000 bytes and hash the whole
        // file.
        waitFor(120_000) { text(R.id.guideDownloadStatus) == app.getString(R.string.guide_download_failed) }
        // Only one request was made, and it started at the partial length instead of starting
        // over.
        assertEquals("bytes=$start-", host.ranges.single())
        assertEquals("checksum", work().outputData.getString(AtlasDownloadWorker.KEY_ERROR))
        assertFalse(partFile.exists())
        assertFalse(modelFile.exists())
    }

    @Test
    fun installedModelCannotRunOnTheJvmAndIsRemovedFromThePrivacyDialog() {
        // A file of exactly the model size counts as installed, so the chat panel opens instead of
        // setup. Loading the model then fails on the JVM, and the chat status shows the error.
        RandomAccessFile(modelFile, "rw").use { it.setLength(PrivateGuideModelStore.MODEL_BYTES) }
        open()
        assertTrue(view<View>(R.id.guideChatPanel).isShown)
        waitFor { text(R.id.guideChatStatus) == app.getString(R.string.guide_error) }

        // The privacy chip opens a dialog whose neutral button leads to removal, and a second
        // dialog confirms with its positive button. Afterwards the file is gone and the setup
        // panel is back.
        view<TextView>(R.id.guidePrivacyChip).performClick()
        dialogButton(DialogInterface.BUTTON_NEUTRAL)
        dialogButton(DialogInterface.BUTTON_POSITIVE)
        assertFalse(modelFile.exists())
        assertTrue(view<View>(R.id.guideSetupPanel).isShown)
        assertFalse(view<View>(R.id.guideChatPanel).isShown)
    }
}
