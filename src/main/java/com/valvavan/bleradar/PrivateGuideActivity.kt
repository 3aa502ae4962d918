/*
 * Shows an on-device guide for one topic and value passed in by intent. It shows a localized brief
 * and details, then either a setup panel that runs the model download through a WorkManager worker
 * or a chat panel once the model is installed. When the model is installed, a LiteRT-LM engine and
 * conversation are built on a single-thread executor. Each question is screened by AtlasSafety,
 * wrapped with grounded context from PrivateGuideKnowledge and streamed back into a shared
 * chatMessages transcript, which a 100 ms clock redraws while modelBusy is set. latestReadableText
 * and hasAtlasAnswer carry the last answer to text-to-speech and to the report dialog.
 */
package com.valvavan.bleradar

import android.content.Intent
import android.graphics.Typeface
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.speech.tts.TextToSpeech
import android.speech.tts.UtteranceProgressListener
import android.speech.tts.Voice
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.style.ForegroundColorSpan
import android.text.style.StyleSpan
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ProgressBar
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.work.WorkInfo
import androidx.work.WorkManager

import com.google.ai.edge.litertlm.Backend
import com.google.ai.edge.litertlm.Content
import com.google.ai.edge.litertlm.Contents
import com.google.ai.edge.litertlm.Conversation
import com.google.ai.edge.litertlm.ConversationConfig
import com.google.ai.edge.litertlm.Engine
import com.google.ai.edge.litertlm.EngineConfig
import com.google.ai.edge.litertlm.Message
import com.google.ai.edge.litertlm.MessageCallback
import com.google.ai.edge.litertlm.SamplerConfig

import java.io.File
import java.util.Locale
import java.util.concurrent.Executors

import kotlin.math.roundToInt

class PrivateGuideActivity : AppCompatActivity() {

    /**
     * One transcript entry. The body is mutable so streaming can rewrite it in place, and active
     * marks the single AI entry still being generated, which updateStreamingAnswer and
     * finishAnswer find with lastOrNull { it.active }.
     */
    private data class ChatMessage(
        val label: String,
        var body: String,
        var elapsedSeconds: Double? = null,
        var active: Boolean = false
    )

    private lateinit var store: PrivateGuideModelStore
    /**
     * One thread runs model initialization, closeModel and report submission in submission order,
     * so a close queued after an initialization waits for it to finish.
     */
    private val worker = Executors.newSingleThreadExecutor()
    private val uiHandler = Handler(Looper.getMainLooper())
    /**
     * Only touched on the main thread; stream and speech callbacks hop through runOnUiThread
     * before changing or rendering it.
     */
    private val chatMessages = mutableListOf<ChatMessage>()

    private lateinit var setupPanel: View
    private lateinit var chatPanel: View
    private lateinit var intro: TextView
    private lateinit var factDetails: TextView
    private lateinit var detailsToggle: Button
    private lateinit var terms: CheckBox
    private lateinit var downloadButton: Button
    private lateinit var progress: ProgressBar
    private lateinit var downloadStatus: TextView
    private lateinit var transcript: TextView
    private lateinit var chatStatus: TextView
    private lateinit var question: EditText
    private lateinit var sendButton: Button
    private lateinit var chatScroll: ScrollView
    private lateinit var speakButton: Button
    private lateinit var reportButton: Button

    /**
     * Assigned on the worker thread and read on the main thread; a non-null conversation is what
     * ask checks to know the model is ready.
     */
    private var engine: Engine? = null
    private var conversation: Conversation? = null
    private var tts: TextToSpeech? = null
    private var offlineVoiceReady = false
    /**
     * Stops showCorrectPanel from starting a second initialization while one is running; cleared
     * on the UI thread on both success and failure.
     */
    private var initializingModel = false
    private var downloadRunning = false
    private var topic = "overview"
    private var value = ""
    private var source = "BLE Radar"
    /**
     * Text that speech reads and reports send: starts as the brief, then holds the last answer,
     * refusal or error string.
     */
    private var latestReadableText = ""
    private var lastUserQuestion = ""
    /**
     * True only after a non-blank, error-free model answer; it gates the report button and dialog
     * and chooses between reading the answer and reading the field note.
     */
    private var hasAtlasAnswer = false
    /**
     * Set by ask and cleared by finishAnswer; it blocks new questions and turns late stream
     * callbacks into no-ops.
     */
    private var modelBusy = false
    private var generationStartedMs = 0L
    private var generationHasText = false
    private var thinkingFrame = 0

    /**
     * Reschedules itself every 100 ms until modelBusy is false. Every fifth tick (about 500 ms) it
     * redraws the transcript so the cursor glyph flips. Example: thinkingFrame 7 shows frames[3]
     * "◍", and 7/5 = 1 is odd, so renderTranscript draws "▐".
     */
    private val generationClock = object : Runnable {
        override fun run() {
            if (!modelBusy) return
            // Milliseconds to fractional seconds, e.g. 2350 ms becomes 2.35.
            val seconds = (SystemClock.elapsedRealtime() - generationStartedMs) / 1000.0
            val frames = arrayOf("◌", "◍", "●", "◍")
            val frame = frames[thinkingFrame % frames.size]
            // The status switches from the thinking text to the answering text once
            // updateStreamingAnswer has seen a non-blank fragment.
            chatStatus.text = getString(
                if (generationHasText) R.string.atlas_answering_elapsed else R.string.atlas_thinking_elapsed,
                frame,
                seconds
            )
            thinkingFrame++
            if (thinkingFrame % 5 == 0) renderTranscript()
            uiHandler.postDelayed(this, 100)
        }
    }

    /**
     * bindViews must run before anything touches the lateinit views. Listeners are wired before
     * showCorrectPanel, which may start model initialization.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_private_guide)
        // Extras are capped at 40, 300 and 160 characters before they reach prompts and reports; a
        // blank source becomes null through ifBlank and falls back to "BLE Radar".
        topic = intent.getStringExtra(EXTRA_TOPIC)?.take(40) ?: "overview"
        value = intent.getStringExtra(EXTRA_VALUE)?.take(300) ?: ""
        source = intent.getStringExtra(EXTRA_SOURCE)?.take(160)?.ifBlank { null } ?: "BLE Radar"
        store = PrivateGuideModelStore(this)
        bindViews()
        val locale = activeLocale()
        latestReadableText = PrivateGuideKnowledge.localizedBrief(this, topic, value, locale)
        findViewById<TextView>(R.id.guideFact).text = latestReadableText
        factDetails.text = PrivateGuideKnowledge.localizedDetails(this, topic, value, locale)
        detailsToggle.setOnClickListener { toggleDetails() }
        speakButton.setOnClickListener { toggleSpeech() }
        initializeSpeech()
        findViewById<Button>(R.id.guideClose).setOnClickListener { finish() }
        findViewById<TextView>(R.id.guidePrivacyChip).setOnClickListener { showPrivacy() }
        findViewById<Button>(R.id.guideSource).setOnClickListener {
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(PrivateGuideModelStore.SOURCE_URL)))
        }
        terms.setOnCheckedChangeListener { _, _ -> updateDownloadButton() }
        downloadButton.setOnClickListener {
            // One button both starts and cancels; downloadRunning, kept current by
            // observeDownload, decides which.
            if (downloadRunning) pauseDownload() else startDownload()
        }
        sendButton.setOnClickListener { ask() }
        question.setOnEditorActionListener { _, action, _ ->
            if (action == EditorInfo.IME_ACTION_SEND) { ask(); true } else false
        }
        findViewById<Button>(R.id.guidePrivacy).setOnClickListener { showPrivacy() }
        reportButton.setOnClickListener { showReportDialog() }
        findViewById<Button>(R.id.guideSuggestMeaning).setOnClickListener {
            askSuggestion(getString(R.string.atlas_suggest_meaning))
        }
        findViewById<Button>(R.id.guideSuggestAccuracy).setOnClickListener {
            askSuggestion(getString(R.string.atlas_suggest_accuracy))
        }
        findViewById<Button>(R.id.guideSuggestNext).setOnClickListener {
            askSuggestion(getString(R.string.atlas_suggest_next))
        }
        observeDownload()
        showCorrectPanel()
    }

    private fun bindViews() {
        setupPanel = findViewById(R.id.guideSetupPanel)
        chatPanel = findViewById(R.id.guideChatPanel)
        intro = findViewById(R.id.guideIntro)
        factDetails = findViewById(R.id.guideFactDetails)
        detailsToggle = findViewById(R.id.guideDetailsToggle)
        terms = findViewById(R.id.guideTerms)
        downloadButton = findViewById(R.id.guideDownload)
        progress = findViewById(R.id.guideDownloadProgress)
        downloadStatus = findViewById(R.id.guideDownloadStatus)
        transcript = findViewById(R.id.guideTranscript)
        chatStatus = findViewById(R.id.guideChatStatus)
        question = findViewById(R.id.guideQuestion)
        sendButton = findViewById(R.id.guideSend)
        chatScroll = findViewById(R.id.guideChatScroll)
        speakButton = findViewById(R.id.guideSpeak)
        reportButton = findViewById(R.id.guideReport)
    }

    /**
     * Picks the panel from store.isInstalled(). When installed, input stays disabled until
     * initializeModel reports ready. When not installed, any partial download is shown in
     * thousandths of MODEL_BYTES; e.g. a quarter of the bytes gives progress 250.
     */
    private fun showCorrectPanel() {
        if (store.isInstalled()) {
            intro.visibility = View.GONE
            setupPanel.visibility = View.GONE
            chatPanel.visibility = View.VISIBLE
            // Guards against re-initializing when this is called again after a finished download
            // or while a load is already running.
            if (conversation == null && !initializingModel) {
                chatStatus.setText(R.string.guide_loading)
                question.isEnabled = false
                sendButton.isEnabled = false
                initializeModel()
            }
        } else {
            intro.visibility = View.VISIBLE
            setupPanel.visibility = View.VISIBLE
            chatPanel.visibility = View.GONE
            terms.isEnabled = !downloadRunning
            updateDownloadButton()
            val downloaded = store.downloadedBytes()
            if (downloaded > 0L) {
                progress.visibility = View.VISIBLE
                progress.progress = ((downloaded * 1000.0) / PrivateGuideModelStore.MODEL_BYTES).roundToInt()
                downloadStatus.text = formatProgress(downloaded, PrivateGuideModelStore.MODEL_BYTES)
            }
        }
    }

    private fun updateDownloadButton() {
        // Downloads need a 64-bit ARM ABI. While a download runs, the button stays enabled as
        // cancel; otherwise it needs both the terms box and the ABI. On other devices the status
        // text is replaced by the device error, overwriting any progress text.
        val arm = Build.SUPPORTED_ABIS.any { it == "arm64-v8a" }
        downloadButton.isEnabled = if (downloadRunning) true else terms.isChecked && arm
        downloadButton.setText(
            if (downloadRunning) R.string.guide_cancel_download
            else if (store.hasPartial()) R.string.guide_resume else R.string.guide_download
        )
        if (!arm) downloadStatus.setText(R.string.guide_device_error)
    }

    /**
     * If space is short, only the status text changes. Otherwise the running state is set before
     * the worker reports anything, and observeDownload later confirms or corrects it.
     */
    private fun startDownload() {
        if (!store.hasEnoughSpace()) {
            downloadStatus.setText(R.string.guide_storage_error); return
        }
        downloadRunning = true
        terms.isEnabled = false
        progress.visibility = View.VISIBLE
        downloadButton.isEnabled = true
        downloadButton.setText(R.string.guide_cancel_download)
        downloadStatus.setText(R.string.atlas_download_continues)
        AtlasDownloadWorker.enqueue(this)
    }

    /**
     * Cancels the unique work. The label then becomes resume only if store.hasPartial() reports
     * leftover bytes.
     */
    private fun pauseDownload() {
        AtlasDownloadWorker.cancel(this)
        downloadRunning = false
        terms.isEnabled = true
        updateDownloadButton()
    }

    /**
     * Lifecycle-bound observer of the unique download work. ENQUEUED, BLOCKED and RUNNING count as
     * running. When the progress data has no KEY_BYTES entry, the bytes on disk are used instead.
     * SUCCEEDED with an installed model switches panels and returns early, FAILED re-enables the
     * terms box, and any other finished state only refreshes the button.
     */
    private fun observeDownload() {
        WorkManager.getInstance(this)
            .getWorkInfosForUniqueWorkLiveData(AtlasDownloadWorker.UNIQUE_WORK)
            .observe(this) { infos ->
                val info = infos.firstOrNull() ?: return@observe
                downloadRunning = info.state in setOf(
                    WorkInfo.State.ENQUEUED,
                    WorkInfo.State.BLOCKED,
                    WorkInfo.State.RUNNING
                )
                val bytes = info.progress.getLong(AtlasDownloadWorker.KEY_BYTES, store.downloadedBytes())
                val verifying = info.progress.getBoolean(AtlasDownloadWorker.KEY_VERIFYING, false)
                if (downloadRunning) {
                    progress.visibility = View.VISIBLE
                    progress.progress = ((bytes * 1000.0) / PrivateGuideModelStore.MODEL_BYTES).roundToInt()
                    downloadStatus.text = if (verifying) getString(R.string.guide_verifying) else formatProgress(bytes, PrivateGuideModelStore.MODEL_BYTES)
                    terms.isEnabled = false
                } else {
                    // A success whose model is not installed falls through and only refreshes the
                    // button.
                    if (info.state == WorkInfo.State.SUCCEEDED && store.isInstalled()) { showCorrectPanel(); updateDownloadButton(); return@observe }
                    if (info.state == WorkInfo.State.FAILED) { terms.isEnabled = true; downloadStatus.setText(R.string.guide_download_failed) }
                }
                updateDownloadButton()
            }
    }

    /**
     * Builds the engine on the worker with the CPU backend and a cache directory under cacheDir.
     * Sampling is kept narrow: topK 20, topP 0.8, temperature 0.1. The fields are assigned only
     * after both the engine and the conversation are created, so any failure leaves them null and
     * chat input stays disabled.
     */
    private fun initializeModel() {
        initializingModel = true
        worker.execute {
            try {
                val cache = File(cacheDir, "private_guide_lm").apply { mkdirs() }
                val config = EngineConfig(
                    modelPath = store.modelFile.absolutePath,
                    backend = Backend.CPU(),
                    cacheDir = cache.absolutePath
                )
                val newEngine = Engine(config)
                newEngine.initialize()
                val newConversation = newEngine.createConversation(
                    ConversationConfig(
                        systemInstruction = Contents.of(PrivateGuideKnowledge.systemPrompt),
                        samplerConfig = SamplerConfig(
                            topK = 20,
                            topP = 0.8,
                            temperature = 0.1
                        )
                    )
                )
                // Set on the worker before the UI post, so by the time input is enabled, ask finds
                // a conversation.
                engine = newEngine
                conversation = newConversation
                runOnUiThread {
                    initializingModel = false
                    chatStatus.setText(R.string.guide_ready)
                    question.isEnabled = true
                    sendButton.isEnabled = true
                }
            } catch (_: Throwable) {
                runOnUiThread {
                    initializingModel = false
                    chatStatus.setText(R.string.guide_error)
                }
            }
        }
    }

    /**
     * Goes through ask, so the same guards apply. If the model is not ready, ask returns before
     * clearing the box and the suggested text stays there.
     */
    private fun askSuggestion(text: String) {
        question.setText(text)
        ask()
    }

    private fun toggleDetails() {
        val opening = factDetails.visibility != View.VISIBLE
        factDetails.visibility = if (opening) View.VISIBLE else View.GONE
        detailsToggle.setText(if (opening) R.string.atlas_hide_context else R.string.atlas_show_context)
    }

    private fun showPrivacy() {
        AlertDialog.Builder(this)
            .setTitle(R.string.atlas_privacy_title)
            .setMessage(R.string.atlas_privacy_body)
            .setNegativeButton(R.string.guide_model_source) { _, _ ->
                startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(PrivateGuideModelStore.SOURCE_URL)))
            }
            .setNeutralButton(R.string.guide_remove) { _, _ -> confirmRemove() }
            .setPositiveButton(R.string.update_ok, null)
            .show()
    }

    /**
     * Returns early when there is no conversation, the text is blank or an answer is in progress.
     * Blocked questions never reach the model: a localized refusal is added locally and reporting
     * is disabled. Otherwise an empty active AI entry is added, the clock starts, input is
     * disabled and the grounded prompt is sent.
     */
    private fun ask() {
        val text = question.text.toString().trim()
        val currentConversation = conversation ?: return
        if (text.isBlank() || modelBusy) return
        if (AtlasSafety.blockedQuestion(text)) {
            question.text.clear()
            appendMessage(getString(R.string.guide_you), text)
            val refusal = AtlasSafety.refusal(activeLocale())
            appendMessage(getString(R.string.guide_ai), refusal)
            latestReadableText = refusal
            hasAtlasAnswer = false
            reportButton.isEnabled = false
            return
        }
        question.text.clear()
        lastUserQuestion = text
        appendMessage(getString(R.string.guide_you), text)
        chatMessages.add(ChatMessage(getString(R.string.guide_ai), "", active = true))
        renderTranscript()

        modelBusy = true
        generationHasText = false
        thinkingFrame = 0
        generationStartedMs = SystemClock.elapsedRealtime()
        question.isEnabled = false
        sendButton.isEnabled = false
        // Removing before posting keeps only one clock chain running.
        uiHandler.removeCallbacks(generationClock)
        uiHandler.post(generationClock)

        val locale = activeLocale()
        // Layout: topic context, the user's question, turn instructions, then the language
        // instruction. The conversation keeps earlier turns, so the instructions ask the model not
        // to repeat earlier explanations.
        val grounded =
            PrivateGuideKnowledge.promptContext(topic, value, source, locale) +
                "\n\nUser question:\n$text" +
                "\n\nTreat this as the next turn in the same conversation. " +
                "Answer the user's actual intent, refer naturally to the selected data " +
                "when relevant, and do not repeat earlier explanations unless asked.\n\n" +
                PrivateGuideKnowledge.languageInstruction(locale)
        // Filled from the engine's callback thread; answerLock guards every read and write of the
        // builder there.
        val answer = StringBuilder()
        val answerLock = Any()

        try {
            currentConversation.sendMessageAsync(grounded, object : MessageCallback {
                override fun onMessage(message: Message) {
                    // Only text parts contribute; any other content type adds an empty string.
                    val fragment = message.contents.contents.joinToString("") { content ->
                        (content as? Content.Text)?.text.orEmpty()
                    }
                    if (fragment.isEmpty()) return

                    // Example: with "Hello", the fragment " world" gives "Hello world", and a
                    // later "Hello world!" replaces the whole text instead of doubling it.
                    val current = synchronized(answerLock) {
                        val currentText = answer.toString()
                        // A fragment that extends the text so far replaces it;
                        // anything else is appended as a delta.
                        if (currentText.isNotEmpty() && fragment.length >= currentText.length &&
                            fragment.startsWith(currentText)) {
                            answer.setLength(0)
                            answer.append(fragment)
                        } else {
                            answer.append(fragment)
                        }
                        answer.toString()
                    }
                    // An immutable snapshot is handed to the UI thread, so the builder is never
                    // read outside the lock.
                    runOnUiThread { updateStreamingAnswer(current) }
                }

                override fun onDone() {
                    val final = synchronized(answerLock) {
                        PrivateGuideKnowledge.finalizeAnswer(answer.toString(), locale)
                    }
                    // An unsafe answer is swapped for a localized reply. That reply is non-blank
                    // with no error, so it still counts as an answer for reporting and speech.
                    val safeFinal = if (AtlasSafety.safeAnswer(final)) final else AtlasSafety.unsafeReply(locale)
                    runOnUiThread { finishAnswer(safeFinal, null) }
                }

                override fun onError(throwable: Throwable) {
                    runOnUiThread { finishAnswer("", throwable) }
                }
            })
        } catch (error: Throwable) {
            // A synchronous failure happens on the UI thread, so finishAnswer is called directly.
            finishAnswer("", error)
        }
    }

    /**
     * Ignored once finishAnswer has cleared modelBusy, so a late fragment cannot overwrite the
     * final text. Leading whitespace is trimmed for display only.
     */
    private fun updateStreamingAnswer(answer: String) {
        if (!modelBusy || answer.isBlank()) return
        generationHasText = true
        chatMessages.lastOrNull { it.active }?.body = answer.trimStart()
        renderTranscript()
    }

    /**
     * The modelBusy guard lets this run once per question, so a second callback such as an error
     * after done is dropped. An error or blank answer replaces any partial text with the error
     * string and disables reporting.
     */
    private fun finishAnswer(answer: String, error: Throwable?) {
        if (!modelBusy) return
        val elapsed = (SystemClock.elapsedRealtime() - generationStartedMs) / 1000.0
        uiHandler.removeCallbacks(generationClock)
        val safe = if (error == null && answer.isNotBlank()) answer else getString(R.string.guide_error)
        chatMessages.lastOrNull { it.active }?.apply {
            body = safe
            elapsedSeconds = elapsed
            active = false
        }
        latestReadableText = safe
        hasAtlasAnswer = error == null && answer.isNotBlank()
        reportButton.isEnabled = hasAtlasAnswer
        modelBusy = false
        question.isEnabled = true
        sendButton.isEnabled = true
        chatStatus.text = getString(R.string.atlas_answer_time, elapsed)
        renderTranscript()
    }

    /**
     * Adds a finished entry, never an active one.
     */
    private fun appendMessage(label: String, body: String) {
        chatMessages.add(ChatMessage(label, body))
        renderTranscript()
    }

    /**
     * Needs a real answer, a question and readable text. The report covers the last question and
     * latestReadableText, which is the latest answer.
     */
    private fun showReportDialog() {
        if (!hasAtlasAnswer || lastUserQuestion.isBlank() || latestReadableText.isBlank()) return
        val items = arrayOf(
            getString(R.string.atlas_report_inaccurate),
            getString(R.string.atlas_report_unsafe),
            getString(R.string.atlas_report_other)
        )
        AlertDialog.Builder(this)
            .setTitle(R.string.atlas_report_title)
            .setSingleChoiceItems(items, 0) { dialog, which ->
                dialog.dismiss()
                confirmReport(which)
            }
            .setNegativeButton(android.R.string.cancel, null)
            .show()
    }

    /**
     * Index 0 maps to inaccurate, 1 to unsafe, and any other index to other. The confirm dialog
     * shows the exact question and answer that are sent, capped at 1,200 and 4,000 characters.
     */
    private fun confirmReport(selected: Int) {
        val category = when (selected) {
            0 -> "inaccurate"
            1 -> "unsafe"
            else -> "other"
        }
        AlertDialog.Builder(this)
            .setTitle(R.string.atlas_report_confirm_title)
            .setMessage(
                getString(
                    R.string.atlas_report_confirm_body,
                    lastUserQuestion,
                    latestReadableText
                )
            )
            .setNegativeButton(android.R.string.cancel, null)
            .setPositiveButton(R.string.atlas_report_send) { _, _ ->
                reportButton.isEnabled = false
                // Queued on the model's thread, so it waits behind any running initialization or
                // close. Afterwards the button is re-enabled from the current hasAtlasAnswer.
                worker.execute {
                    val sent = NodeIdentity(this).submitAtlasReport(
                        category = category,
                        userQuestion = lastUserQuestion.take(1_200),
                        modelAnswer = latestReadableText.take(4_000),
                        topic = topic,
                        source = source,
                        localeTag = activeLocale().toLanguageTag()
                    )
                    runOnUiThread {
                        reportButton.isEnabled = hasAtlasAnswer
                        Toast.makeText(
                            this,
                            if (sent) R.string.atlas_report_sent else R.string.atlas_report_failed,
                            Toast.LENGTH_LONG
                        ).show()
                    }
                }
            }
            .show()
    }

    /**
     * Rebuilds the whole transcript on each call. A label is green when its text equals the
     * guide_ai string and cyan otherwise. Elapsed time uses one decimal in the default locale,
     * e.g. 4.0 becomes "4.0 s".
     */
    private fun renderTranscript() {
        val rendered = SpannableStringBuilder()
        chatMessages.forEachIndexed { index, message ->
            if (index > 0) rendered.append("\n\n")
            val labelStart = rendered.length
            rendered.append(message.label)
            message.elapsedSeconds?.let {
                rendered.append("  ·  ")
                rendered.append(String.format(Locale.getDefault(), "%.1f s", it))
            }
            rendered.setSpan(
                StyleSpan(Typeface.BOLD),
                labelStart,
                rendered.length,
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
            )
            rendered.setSpan(
                ForegroundColorSpan(
                    ContextCompat.getColor(
                        this,
                        if (message.label == getString(R.string.guide_ai)) R.color.accent_green
                        else R.color.accent_cyan
                    )
                ),
                labelStart,
                rendered.length,
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
            )
            rendered.append("\n")
            // An active entry with no text yet shows the generating placeholder, and the trailing
            // cursor alternates every five clock ticks.
            val body = if (message.body.isBlank() && message.active) {
                getString(R.string.atlas_generating)
            } else {
                message.body
            }
            rendered.append(markdownToRichText(body))
            if (message.active) {
                rendered.append(if ((thinkingFrame / 5) % 2 == 0) "  ▌" else "  ▐")
            }
        }
        transcript.text = rendered
        // Posted so the scroll runs after the new text has been laid out.
        chatScroll.post { chatScroll.fullScroll(View.FOCUS_DOWN) }
    }

    /**
     * Line pass: headings with one to six hashes become **bold**, and "* " or "- " bullets become
     * "• " with their indentation kept. Example: "## Range" becomes bold "Range", and "  - item"
     * becomes "  • item". Paired ** then become bold spans, and unpaired ** are dropped.
     */
    private fun markdownToRichText(raw: String): SpannableStringBuilder {
        val normalized = raw.lines().joinToString("\n") { line ->
            when {
                line.matches(Regex("^#{1,6}\\s+.*")) ->
                    "**" + line.replaceFirst(Regex("^#{1,6}\\s+"), "") + "**"
                line.trimStart().startsWith("* ") ||
                    line.trimStart().startsWith("- ") ->
                    "${line.takeWhile { it.isWhitespace() }}• ${line.trimStart().drop(2)}"
                else -> line
            }
        }
        val builder = SpannableStringBuilder()
        // Non-greedy, and . does not match newlines, so a bold span never crosses a line.
        val pattern = Regex("\\*\\*(.+?)\\*\\*")
        var position = 0
        for (match in pattern.findAll(normalized)) {
            // Text between matches is copied with any leftover ** removed.
            builder.append(normalized.substring(position, match.range.first).replace("**", ""))
            val start = builder.length
            builder.append(match.groupValues[1])
            builder.setSpan(
                StyleSpan(Typeface.BOLD),
                start,
                builder.length,
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
            )
            position = match.range.last + 1
        }
        builder.append(normalized.substring(position).replace("**", ""))
        return builder
    }

    /**
     * The voice must not need a network. Exact locale matches come first, then same-language
     * voices, then any offline voice. With no offline voice, offlineVoiceReady stays false and
     * toggleSpeech shows the unavailable dialog. Listener callbacks arrive off the main thread,
     * hence runOnUiThread.
     */
    private fun initializeSpeech() {
        tts = TextToSpeech(this) { status ->
            if (status != TextToSpeech.SUCCESS) return@TextToSpeech
            val desired = activeLocale()
            // Descending on booleans puts true first. Example for fr-FR: a fr-FR voice sorts
            // before fr-CA, which sorts before en-US.
            val voice = tts?.voices.orEmpty()
                .filter { it.isNetworkConnectionRequired.not() }
                .sortedWith(
                    compareByDescending<Voice> { it.locale == desired }
                        .thenByDescending { it.locale.language == desired.language }
                )
                .firstOrNull()
            if (voice != null) {
                tts?.voice = voice
                tts?.setOnUtteranceProgressListener(object : UtteranceProgressListener() {
                    override fun onStart(utteranceId: String?) = Unit
                    override fun onDone(utteranceId: String?) {
                        runOnUiThread { speakButton.setText(R.string.atlas_read_aloud) }
                    }

                    @Deprecated("Deprecated in Java")
                    override fun onError(utteranceId: String?) {
                        runOnUiThread { speakButton.setText(R.string.atlas_read_aloud) }
                    }
                })
                offlineVoiceReady = true
            }
        }
    }

    /**
     * Uses the first configured locale, falling back to the default when the list is empty.
     */
    private fun activeLocale(): Locale {
        val list = resources.configuration.locales
        return if (list.isEmpty) Locale.getDefault() else list[0]
    }

    /**
     * A tap while speaking stops the speech. Otherwise it reads the last answer, or the brief and
     * details as a field note when there is none. QUEUE_FLUSH drops anything still queued.
     */
    private fun toggleSpeech() {
        val activeTts = tts
        if (activeTts?.isSpeaking == true) {
            activeTts.stop()
            speakButton.setText(R.string.atlas_read_aloud)
            return
        }
        if (!offlineVoiceReady || activeTts == null) {
            AlertDialog.Builder(this)
                .setMessage(R.string.atlas_offline_voice_unavailable)
                .setPositiveButton(R.string.update_ok, null)
                .show()
            return
        }
        val readableSource = if (hasAtlasAnswer) {
            latestReadableText
        } else {
            getString(
                R.string.atlas_spoken_field_note,
                PrivateGuideKnowledge.localizedBrief(this, topic, value, activeLocale()),
                PrivateGuideKnowledge.localizedDetails(this, topic, value, activeLocale())
            )
        }
        val readable = AtlasSpeech.clean(readableSource)
        activeTts.speak(readable, TextToSpeech.QUEUE_FLUSH, null, "atlas-current-answer")
        speakButton.setText(R.string.atlas_stop_reading)
    }

    /**
     * The close is queued on the worker while the download cancel and file removal run right away
     * on the UI thread. The transcript and terms box are then reset, and showCorrectPanel picks
     * the panel from the store's new state.
     */
    private fun confirmRemove() {
        AlertDialog.Builder(this)
            .setTitle(R.string.guide_remove_title)
            .setMessage(R.string.guide_remove_body)
            .setNegativeButton(android.R.string.cancel, null)
            .setPositiveButton(R.string.guide_remove_confirm) { _, _ ->
                worker.execute { closeModel() }
                AtlasDownloadWorker.cancel(this)
                store.remove()
                chatMessages.clear()
                hasAtlasAnswer = false
                transcript.text = ""
                terms.isChecked = false
                showCorrectPanel()
            }
            .show()
    }

    /**
     * Uses decimal gigabytes. Example: 1,500,000,000 of 3,000,000,000 bytes gives 1.5, 3.0 and 50
     * percent.
     */
    private fun formatProgress(current: Long, total: Long): String {
        val gb = current / 1_000_000_000.0
        val totalGb = total / 1_000_000_000.0
        val percent = ((current * 100.0) / total).roundToInt()
        return getString(R.string.guide_progress, gb, totalGb, percent)
    }

    /**
     * Each step is wrapped separately, so one failure still lets the later closes run and both
     * fields get cleared. Only called on the worker.
     */
    private fun closeModel() {
        try { conversation?.cancelProcess() } catch (_: Throwable) {}
        try { conversation?.close() } catch (_: Throwable) {}
        conversation = null
        try { engine?.close() } catch (_: Throwable) {}
        engine = null
    }

    /**
     * The clock and speech are stopped first. closeModel is queued before shutdown, and
     * ExecutorService.shutdown still runs tasks already submitted, so the model is closed.
     */
    override fun onDestroy() {
        uiHandler.removeCallbacks(generationClock)
        tts?.stop()
        tts?.shutdown()
        worker.execute { closeModel() }
        worker.shutdown()
        super.onDestroy()
    }

    /**
     * Intent extra keys read in onCreate.
     */
    companion object {
        const val EXTRA_TOPIC = "guide_topic"
        const val EXTRA_VALUE = "guide_value"
        const val EXTRA_SOURCE = "guide_source"
    }
}
