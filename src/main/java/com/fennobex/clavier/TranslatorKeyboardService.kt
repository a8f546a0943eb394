/*
 * Runs an Android input method that gathers typed characters in an in-keyboard composer, has a
 * translation session translate them, and writes either the translation or the source into the
 * focused field. Fields whose kind is direct skip the composer and receive each key at once. Keys
 * arrive through the KeyboardView listener callbacks, update the composer, feed the session
 * through onSourceChanged, and redraw through afterKey and render. The session's listener pushes
 * live text through syncHostField, while Enter or the translate button commits through
 * resolveForCommit, guarded by commitTicket and isCommitting. A held mic key records through
 * VoiceRecorder, tracked by MicHold tickets, sends the bytes on the worker to VoiceCloneClient,
 * and deliverVoice either inserts the resulting file into the field or shares it.
 */
package com.fennobex.clavier

import android.content.ActivityNotFoundException
import android.content.BroadcastReceiver
import android.content.ClipData
import android.content.ClipDescription
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ApplicationInfo
import android.inputmethodservice.InputMethodService
import android.net.Uri
import android.os.Build
import android.os.SystemClock
import android.text.InputType
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.util.Log
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputConnection
import android.view.inputmethod.InputContentInfo
import android.widget.TextView
import com.fennobex.clavier.text.AutoCorrector
import com.fennobex.clavier.text.Composer
import com.fennobex.clavier.text.Dictionary
import com.fennobex.clavier.text.Predictor
import com.fennobex.clavier.translation.FailureReason
import com.fennobex.clavier.translation.HttpTranslator
import com.fennobex.clavier.translation.Language
import com.fennobex.clavier.translation.LanguagePair
import com.fennobex.clavier.translation.SpeechAudio
import com.fennobex.clavier.translation.TranslationMode
import com.fennobex.clavier.translation.TranslationSession
import com.fennobex.clavier.translation.TranslationState
import com.fennobex.clavier.translation.VoiceChoice
import com.fennobex.clavier.translation.VoiceCloneClient
import com.fennobex.clavier.translation.VoiceEndpoints
import com.fennobex.clavier.translation.VoiceFailure
import com.fennobex.clavier.translation.VoiceKind
import java.io.File
import java.io.IOException
import java.time.LocalDate

/**
 * The keyboard itself. The text is composed here and then written, translated
 * or as typed, into the host field.
 */
class TranslatorKeyboardService : InputMethodService(), KeyboardView.Listener {
    /**
     * Starts without a corrector. One is attached for the source language when the engines finish
     * loading, and again in applySettings and changePair whenever the pair may change.
     */
    private val composer = Composer(null)
    /**
     * Composed and live text reach the host field through this writer. It also remembers whether
     * live text is currently shown, which onUpdateSelection and keepLiveTextAsWritten rely on.
     */
    private val writer = HostFieldWriter()
    /**
     * Reclassified from the EditorInfo on every onStartInputView. Any kind whose isDirect is true
     * bypasses the composer for typing, backspace and Enter.
     */
    private var fieldKind = InputFieldKind.COMPOSED
    private var page = KeyboardPage.LETTERS
    private var shift = ShiftState.OFF
    /**
     * True writes the translation and false writes the typed source. It is read from prefs in
     * applySettings and flipped by a long press on the insert toggle.
     */
    private var insertsTranslation = true
    /**
     * Uptime of the last manual shift tap, compared against DOUBLE_TAP_MS to turn a second quick
     * tap into a lock.
     */
    private var lastShiftTapAt = 0L
    /**
     * One-shot message for the status line. Most keys clear it, and statusMessage ranks it below
     * the password, direct and mic states but above the committing state.
     */
    private var notice: String? = null
    /**
     * Generation counter for commits. A waiting resolveForCommit callback compares the value it
     * captured with this one. For example, a commit captures 5, the user switches fields,
     * onStartInputView raises it to 6, and the late callback writes nothing.
     */
    private var commitTicket = 0
    /**
     * While true, typing, backspace, Enter, the translate button, compose taps and the mic are all
     * ignored, and syncHostField writes no live text.
     */
    private var isCommitting = false

    /**
     * Tracks the mic key's phase. Each capture or resend gets a ticket, and worker callbacks check
     * it with isCurrent so that results from an older capture are dropped.
     */
    private val micHold = MicHold()
    /**
     * Elapsed-realtime timestamp of ACTION_DOWN, used to measure how long the mic key was held.
     */
    private var micDownAt = 0L
    private lateinit var dictation: VoiceRecorder
    /**
     * Audio and pair of the last voice request that failed in a retryable way. While it is
     * non-null and nothing is sending, the retry row is shown.
     */
    private var retryable: PendingVoice? = null
    /**
     * Stays empty until loadEngines completes. Meanwhile statusMessage reports loading, unless
     * enginesFailed is set.
     */
    private var engines: Map<Language, LanguageEngine> = emptyMap()
    /**
     * Only a placeholder until applySettings copies prefs.pair on the first onStartInputView.
     */
    private var pair = LanguagePair(Language.FRENCH, Language.PORTUGUESE)

    private lateinit var prefs: KeyboardPrefs
    /**
     * The session and the config it was built from. applySettings reuses the session only while
     * the config compares equal.
     */
    private var session: TranslationSession? = null
    private var serverConfig: ServerConfig? = null
    private lateinit var worker: ExecutorWorker
    private lateinit var scheduler: HandlerScheduler
    /**
     * Null until onCreateInputView has run. render and refreshKeyboard return early while it is
     * null.
     */
    private var views: Views? = null
    /**
     * Set when loadEngines throws. After that the status line reports the failure instead of the
     * loading message.
     */
    private var enginesFailed = false

    /**
     * Writes delivered voice audio or video into files that deliverVoice then inserts or shares.
     */
    private lateinit var outbox: VoiceOutbox

    /** Registered in debug builds only, see [registerDebugDelivery]. */
    private var debugDelivery: BroadcastReceiver? = null

    /**
     * prefs, worker and scheduler are created first because the later lines and the engine load
     * use them.
     */
    override fun onCreate() {
        super.onCreate()
        prefs = KeyboardPrefs(this)
        worker = ExecutorWorker()
        scheduler = HandlerScheduler()
        outbox = VoiceOutbox(this)
        // The recorder calls back into render so the dictation progress label in the status line
        // keeps updating.
        dictation = VoiceRecorder(this, scheduler, DICTATION_FOLDER) { render() }
        registerDebugDelivery()

        // Dictionaries load on the worker. The result attaches the corrector for the source
        // language current at that moment, which may differ from the pair at launch.
        worker.submit(
            task = { loadEngines() },
            onError = {
                enginesFailed = true
                render()
            },
            onResult = { loaded ->
                engines = loaded
                composer.setCorrector(engines[pair.source]?.corrector)
                render()
            },
        )
    }

    /**
     * The receiver exists only in debuggable builds, hence the null check. Any recording is
     * discarded before the worker and scheduled callbacks are stopped.
     */
    override fun onDestroy() {
        debugDelivery?.let { unregisterReceiver(it) }
        dictation.discard()
        worker.shutdown()
        scheduler.cancelAll()
        super.onDestroy()
    }

    /** We are an overlay: the text field stays visible above the keyboard. */
    override fun onEvaluateFullscreenMode(): Boolean = false

    /**
     * Inflates and binds a new keyboard view each time the system asks for one. The views are
     * stored only after every listener is set.
     */
    override fun onCreateInputView(): View {
        val root = layoutInflater.inflate(R.layout.keyboard_root, null)
        val bound = Views(root)
        bound.keyboard.listener = this
        bound.translateNow.setOnClickListener { onTranslateNow() }
        bindComposeTap(bound.sourceText)
        // A tap moves to the next target language through pair.nextTarget. changePair persists the
        // change and redraws.
        bound.insertToggle.setOnClickListener { changePair(pair.nextTarget()) }
        // A long press switches between writing the translation and writing the source.
        bound.insertToggle.setOnLongClickListener {
            insertsTranslation = !insertsTranslation
            prefs.insertsTranslation = insertsTranslation
            syncHostField()
            render()
            true
        }
        // Alternates are computed per key from the current source language, so they follow any
        // later language change.
        bound.keyboard.alternatesFor = { KeyAlternates.of(pair.source, it) }
        bound.openSettings.setOnClickListener {
            startActivity(
                Intent(this, SettingsActivity::class.java)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
            )
        }
        // Returning true consumes every event, so this handler sees the whole gesture. UP and
        // CANCEL both end the hold with its duration, which is judged against the system
        // long-press timeout.
        bound.recordVoice.setOnTouchListener { _, event ->
            when (event.actionMasked) {
                MotionEvent.ACTION_DOWN -> {
                    micDownAt = SystemClock.elapsedRealtime()
                    onHoldMic()
                }
                MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                    onReleaseMic(
                        heldMs = SystemClock.elapsedRealtime() - micDownAt,
                        longPressMs = ViewConfiguration.getLongPressTimeout().toLong(),
                    )
                }
            }
            true
        }
        // Each tap advances to the next voice in voiceChoices and persists it.
        bound.voiceChoice.setOnClickListener { cycleVoiceChoice() }
        bound.vocalRetry.setOnClickListener { onRetryVoice() }
        // Dismissing drops the pending retry audio and the message together.
        bound.vocalDismiss.setOnClickListener {
            retryable = null
            notice = null
            render()
        }
        views = bound
        return root
    }

    /**
     * Reads FLAG_DEBUGGABLE from the running application. registerDebugDelivery and trace both
     * depend on it.
     */
    private fun isDebuggable(): Boolean =
        applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE != 0

    /**
     * Debug builds only: the DEBUG_DELIVER broadcast shares test.mp4 or
     * test.ogg from the app's external files folder, or runs test.mp3 through
     * the vocal delivery path.
     */
    private fun registerDebugDelivery() {
        // Release builds return here, so debugDelivery stays null and onDestroy has nothing to
        // unregister.
        if (!isDebuggable()) return
        // Checks test.mp4, then test.ogg, then test.mp3, and acts only on the first one that can
        // be read.
        val receiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                val mp4 = File(getExternalFilesDir(null), "test.mp4")
                if (mp4.canRead()) {
                    shareDebugFile(mp4, "mp4")
                    return
                }
                val ogg = File(getExternalFilesDir(null), "test.ogg")
                if (ogg.canRead()) {
                    shareDebugFile(ogg, "ogg")
                    return
                }
                val mp3 = File(getExternalFilesDir(null), "test.mp3")
                if (!mp3.canRead()) {
                    trace("debug: test.mp3 absent")
                    return
                }
                val audio = SpeechAudio(mp3.readBytes())
                // The mp3 bytes go through the same deliverVoice path as a server result,
                // delivered in the current target language.
                deliverVoice(DictationStep.Deliver("test", audio, VoiceKind.DEFAULT), pair.target, -1)
            }
        }
        registerExported(receiver, IntentFilter("com.fennobex.clavier.DEBUG_DELIVER"))
        debugDelivery = receiver
    }

    /**
     * Empties the voice folder before copying, so only this one file remains there. File.copyTo
     * without overwrite would also fail if the target name already existed.
     */
    private fun shareDebugFile(source: File, extension: String) {
        val voices = VoiceFileProvider.voiceDir(this)
        voices.mkdirs()
        voices.listFiles()?.forEach { it.delete() }
        val file = File(
            voices,
            SharedVoiceFiles.translationFileName(
                pair.target,
                System.currentTimeMillis(),
                extension,
            ),
        )
        source.copyTo(file)
        shareAudio(file, SharedVoiceKind.TRANSLATION, R.string.voice_share_title)
    }

    /**
     * From Android 13 the receiver's exported flag is passed explicitly, so broadcasts from
     * outside the app can reach it. Older versions use the two-argument form.
     */
    private fun registerExported(receiver: BroadcastReceiver, filter: IntentFilter) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(receiver, filter, Context.RECEIVER_EXPORTED)
        } else {
            registerReceiver(receiver, filter)
        }
    }

    /**
     * A data class so that applySettings can compare configs by value: the same url and token keep
     * the existing session.
     */
    private data class ServerConfig(
        val url: String,
        val clientToken: String,
    )

    /**
     * The corrector is shared with the predictor built from the same dictionary.
     */
    private class LanguageEngine(
        val corrector: AutoCorrector,
        val predictor: Predictor,
    )

    /**
     * Resolves every child view once per inflated root so that render does not look them up again.
     */
    private class Views(root: View) {
        val compositionPanel: View = root.findViewById(R.id.composition_panel)
        val sourceRow: View = root.findViewById(R.id.source_row)
        val sourceText: TextView = root.findViewById(R.id.source_text)
        val translateNow: TextView = root.findViewById(R.id.translate_now)
        val voiceChoice: TextView = root.findViewById(R.id.voice_choice)
        val insertToggle: TextView = root.findViewById(R.id.insert_toggle)
        val openSettings: TextView = root.findViewById(R.id.open_settings)
        val recordVoice: TextView = root.findViewById(R.id.record_voice)
        val vocalRow: View = root.findViewById(R.id.vocal_row)
        val vocalRetry: TextView = root.findViewById(R.id.vocal_retry)
        val vocalDismiss: TextView = root.findViewById(R.id.vocal_dismiss)
        val status: TextView = root.findViewById(R.id.status)
        val keyboard: KeyboardView = root.findViewById(R.id.keyboard)
    }

    /**
     * When not restarting, a new field starts clean: the composition is cleared, any pending
     * commit is voided by raising commitTicket, and any capture or retry is dropped. A restart
     * keeps the composition.
     */
    override fun onStartInputView(info: EditorInfo, restarting: Boolean) {
        super.onStartInputView(info, restarting)
        // Runs before the reset so that live text left in the previous field is kept there and the
        // composition it came from is ended.
        keepLiveTextAsWritten()
        if (!restarting) {
            composer.clear()
            commitTicket++
            isCommitting = false
            notice = null
            micHold.cancel()
            dictation.discard()
            retryable = null
        }
        // Numeric fields open on the symbols page, and every other kind opens on letters.
        fieldKind = InputFieldKind.classify(info.inputType, info.imeOptions)
        page = if (fieldKind == InputFieldKind.NUMERIC) {
            KeyboardPage.SYMBOLS
        } else {
            KeyboardPage.LETTERS
        }
        // Settings are applied before auto-shift and the redraw because the pair, the session mode
        // and the corrector all come from them.
        applySettings()
        shift = ShiftState.OFF
        updateAutoShift()
        refreshKeyboard()
        render()
    }

    /**
     * A capture in progress is cancelled and its recording discarded. Live text is kept before the
     * superclass finishes the view.
     */
    override fun onFinishInputView(finishingInput: Boolean) {
        retryable = null
        if (micHold.phase != DictationPhase.Idle) {
            micHold.cancel()
            dictation.discard()
        }
        keepLiveTextAsWritten()
        super.onFinishInputView(finishingInput)
    }

    override fun onUpdateSelection(
        oldSelStart: Int,
        oldSelEnd: Int,
        newSelStart: Int,
        newSelEnd: Int,
        candidatesStart: Int,
        candidatesEnd: Int,
    ) {
        super.onUpdateSelection(
            oldSelStart,
            oldSelEnd,
            newSelStart,
            newSelEnd,
            candidatesStart,
            candidatesEnd,
        )
        // Selection traces are written only while live text is shown, because only then can a
        // selection change matter.
        if (writer.hasLiveText) {
            trace("sel=$newSelStart-$newSelEnd compo=$candidatesStart-$candidatesEnd")
        }
        // The writer returns true only when this selection change means the field has taken over
        // the live text. In every other case nothing more happens here.
        if (!writer.onSelectionChanged(
                newSelStart,
                newSelEnd,
                candidatesStart,
                candidatesEnd,
            )
        ) {
            return
        }
        // The composition is finished and the user is told that the live text stayed in the field.
        onLiveTextDelivered()
        notice = getString(R.string.status_live_kept)
        afterKey()
    }

    /** Bundled dictionaries, read once per language, off the main thread. */
    private fun loadEngines(): Map<Language, LanguageEngine> =
        Language.entries.associateWith { language ->
            val dictionary = assets.open(KeyboardLanguages.dictionaryAsset(language))
                .bufferedReader().use { Dictionary.parse(it.lineSequence()) }
            // Runs once for each Language entry. An exception from any asset or parse escapes
            // associateWith, so the whole load fails and onError sets enginesFailed.
            val corrector = AutoCorrector(dictionary)
            LanguageEngine(
                corrector = corrector,
                predictor = Predictor(dictionary, corrector),
            )
        }

    private fun applySettings() {
        // Every start of input rereads pair, insert mode and key vibration from prefs, so changes
        // made in settings take effect in the next field.
        pair = prefs.pair
        insertsTranslation = prefs.insertsTranslation
        views?.keyboard?.vibratesOnKeys = prefs.keyVibration

        val config = ServerConfig(prefs.serverUrl, prefs.clientToken)
        val current = session
        // The first call, with serverConfig still null, always builds a session. Later calls
        // rebuild only when the url or token changed.
        val active = if (current != null && config == serverConfig) {
            current
        } else {
            newSession(config)
        }
        serverConfig = config
        session = active
        // Mode and pair are pushed even onto a reused session, and it is then given the current
        // composed text so that its translation matches what is on screen.
        active.mode = prefs.mode
        active.pair = pair
        active.onSourceChanged(composedSource())
        composer.setCorrector(engines[pair.source]?.corrector)
    }

    private fun newSession(config: ServerConfig): TranslationSession {
        // Declared lateinit before assignment so that the listener lambda can refer to the very
        // session it is passed to.
        lateinit var created: TranslationSession
        created = TranslationSession(
            translator = HttpTranslator(
                translateUrl = config.url,
                clientToken = config.clientToken.takeIf { it.isNotBlank() },
            ),
            worker = worker,
            scheduler = scheduler,
            mode = prefs.mode,
            pair = pair,
            listener = {
                // A replaced session must not touch the field any more.
                if (session === created) {
                    syncHostField()
                    render()
                }
            },
        )
        return created
    }

    /** What the translator is asked to work on: exactly what is typed. */
    private fun composedSource(): String = composer.text.trim()

    /**
     * The window actually shown, recomputed on every render. It is kept so
     * that a tap knows where it landed.
     */
    private var composeWindow = ComposeViewport.Window(0, 0)

    /**
     * The part of the composition that the composing area displays, with the
     * caret drawn into it.
     */
    private fun composedView(view: TextView): CharSequence {
        // When the view has not been laid out, its inner width is zero or less, and an unlimited
        // width lets the whole text count as visible.
        val text = composer.text
        val paint = view.paint
        val available = (view.width - view.paddingLeft - view.paddingRight).toFloat()
        val window = ComposeViewport.visible(
            text = text,
            cursor = composer.cursor,
            availablePx = if (available > 0f) available else Float.MAX_VALUE,
            measure = paint::measureText,
        )
        // Stored so that bindComposeTap maps a tap against the window the user actually saw.
        composeWindow = window
        val shown = SpannableStringBuilder(text.substring(window.start, window.end))
        // The caret is drawn only before the end of the text and while it is
        // inside the visible window.
        if (composer.cursor < text.length && composer.cursor in window.start..window.end) {
            // The caret offset is relative to the window. For example, with text "bonjour", a
            // window of 2 to 7 and the cursor at 4, the marker goes in at index 2 of the shown
            // text.
            val at = composer.cursor - window.start
            // A zero-width character for the span to paint on.
            shown.insert(at, "\u200B")
            // The span covers only the inserted marker character. Display density is passed so the
            // caret can be drawn at a consistent physical size.
            shown.setSpan(CaretSpan(CaretStyle.COLOR, view.resources.displayMetrics.density), at, at + 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        }
        return shown
    }

    /** Places the caret by tapping the composition. */
    private fun bindComposeTap(view: TextView) {
        // Only ACTION_UP moves the cursor. Direct fields and pending commits ignore taps.
        // Returning true consumes the gesture, and performClick keeps accessibility click handling
        // informed.
        view.setOnTouchListener { _, event ->
            if (event.actionMasked == MotionEvent.ACTION_UP &&
                !fieldKind.isDirect &&
                !isCommitting
            ) {
                val paint = view.paint
                // Subtracting the left padding puts x in the same coordinates as the measured
                // text, so indexAt can turn it into a character index within composeWindow.
                val x = event.x - view.paddingLeft
                composer.moveTo(
                    ComposeViewport.indexAt(composer.text, composeWindow, x, paint::measureText),
                )
                render()
                view.performClick()
            }
            true
        }
    }

    /**
     * In direct fields each character is committed to the field immediately. Otherwise it goes to
     * the composer and the session learns the new source.
     */
    override fun onCharacter(c: Char) {
        if (isCommitting) return
        notice = null
        if (fieldKind.isDirect) {
            currentInputConnection?.commitText(c.toString(), 1)
            afterKey()
            return
        }
        composer.type(c)
        onCompositionChanged()
    }

    /**
     * A space takes exactly the same path as any other character.
     */
    override fun onSpace() {
        onCharacter(' ')
    }

    override fun onBackspace() {
        if (isCommitting) return
        notice = null
        // With nothing composed, deleting reaches the field itself. While
        // something is composed, the composer deletes.
        if (fieldKind.isDirect || composer.text.isEmpty()) {
            // deleteInField removes a selection when there is one and otherwise sends a delete
            // key.
            deleteInField()
            afterKey()
            return
        }
        composer.backspace()
        onCompositionChanged()
    }

    /**
     * Taps cycle OFF to ONCE to OFF, and a second tap within DOUBLE_TAP_MS locks. For example, a
     * tap at 1000 ms gives ONCE, a tap at 1300 ms gives LOCKED, and a tap at 1500 ms from ONCE
     * gives OFF. A ONCE set by auto-shift is timed against the last manual tap.
     */
    override fun onShift() {
        val now = SystemClock.uptimeMillis()
        shift = when {
            shift == ShiftState.LOCKED -> ShiftState.OFF
            shift == ShiftState.ONCE && now - lastShiftTapAt < DOUBLE_TAP_MS -> ShiftState.LOCKED
            shift == ShiftState.ONCE -> ShiftState.OFF
            else -> ShiftState.ONCE
        }
        lastShiftTapAt = now
        refreshKeyboard()
    }

    override fun onTogglePage() {
        // Switches between the letters and symbols pages without touching the shift state.
        page = if (page == KeyboardPage.LETTERS) KeyboardPage.SYMBOLS else KeyboardPage.LETTERS
        refreshKeyboard()
    }

    override fun onSwitchLanguage() {
        // A short press on the language key calls onLanguageKey with longPress false, and a long
        // press calls onNextTargetLanguage with true.
        changePair(KeyboardLanguages.onLanguageKey(pair, longPress = false))
    }

    override fun onNextTargetLanguage() {
        changePair(KeyboardLanguages.onLanguageKey(pair, longPress = true))
    }

    /**
     * Persists the pair, hands it to the session, swaps the corrector to the new source language,
     * and redraws, because the key layout depends on the source.
     */
    private fun changePair(newPair: LanguagePair) {
        pair = newPair
        prefs.pair = pair
        session?.pair = pair
        composer.setCorrector(engines[pair.source]?.corrector)
        refreshKeyboard()
        render()
    }

    override fun onEnter() {
        if (isCommitting) return
        // The same condition as refreshKeyboard's composing flag decides between the two Enter
        // labels, so the label always matches this branch.
        if (fieldKind.isDirect || composedSource().isEmpty()) {
            performFieldAction()
        } else {
            commitComposition()
        }
    }

    private fun onTranslateNow() {
        // Does nothing when there is nothing to translate. Otherwise it commits exactly as Enter
        // does.
        if (isCommitting || fieldKind.isDirect || composedSource().isEmpty()) return
        commitComposition()
    }

    private fun onCompositionChanged() {
        // The session sees the trimmed text before the keyboard state is refreshed.
        session?.onSourceChanged(composedSource())
        afterKey()
    }

    /**
     * A one-shot shift is used up by any key, and auto-shift may then set ONCE again, for example
     * after a full stop.
     */
    private fun afterKey() {
        if (shift == ShiftState.ONCE) shift = ShiftState.OFF
        updateAutoShift()
        refreshKeyboard()
        render()
    }

    /**
     * Puts the composed text into the host field.
     *
     * The translation is awaited before anything is written.
     */
    private fun commitComposition() {
        // When translation is off, or no session exists yet, the trimmed source is written at once
        // with no waiting.
        val source = composedSource()
        val currentSession = session
        val info = currentInputEditorInfo
        trace(
            "✓ app=${info?.packageName} kind=$fieldKind type=0x${Integer.toHexString(info?.inputType ?: 0)} " +
                "src='${source.take(20)}' mode=${currentSession?.mode} ins=$insertsTranslation",
        )

        if (!insertsTranslation || currentSession == null) {
            insertIntoField(source)
            return
        }

        // Raising the ticket before capturing it voids any earlier commit that is still waiting.
        commitTicket++
        val ticket = commitTicket
        isCommitting = true
        // The redraw shows the committing status and disables the translate button while the
        // translation is awaited.
        render()

        currentSession.resolveForCommit { state ->
            // A newer ticket means this commit was superseded.
            if (ticket != commitTicket) return@resolveForCommit
            // Any state other than Translated, for example a failure, yields a null translation,
            // so the source is written instead.
            isCommitting = false
            val translation = (state as? TranslationState.Translated)?.translation
            trace("traduction: ${state::class.simpleName} '${translation?.take(20)}'")
            // Tell the user when the text going in is the original, not a translation.
            if (translation == null) {
                notice = getString(R.string.status_inserted_original)
            }
            insertIntoField(translation ?: source)
        }
    }

    /**
     * Without an input connection nothing is written and the composition is kept. After a
     * successful write the composer and session are cleared together.
     */
    private fun insertIntoField(text: String) {
        val ic = currentInputConnection
        if (ic == null) {
            trace("écriture: PAS de connexion")
            return
        }
        trace("écriture: connexion=true texte='${text.take(20)}'")
        val field = InputConnectionField(ic)
        writer.insert(field, text)
        trace("commitText=${field.lastResult}")
        composer.clear()
        session?.onSourceChanged("")
        afterKey()
    }

    /**
     * Writes the translation available so far into the host field as live
     * text, while the source stays in the composer.
     */
    private fun syncHostField() {
        // Live text is not rewritten while a commit is waiting, so the final write is not raced by
        // an interim one.
        if (fieldKind.isDirect || isCommitting) return
        val liveSession = session ?: return
        // Returns null when nothing should change. An empty string is still passed to showLive,
        // and only the trace is skipped.
        val text = HostFieldWriter.liveText(
            mode = liveSession.mode,
            insertsTranslation = insertsTranslation,
            state = liveSession.state,
            isSameLanguage = pair.isSameLanguage,
        )
        // Nothing to show: the live text that was already written stays as it is.
        if (text == null) return
        val ic = currentInputConnection ?: return
        val field = InputConnectionField(ic)
        writer.showLive(field, text)
        if (text.isNotEmpty()) {
            trace("live: setComposing=${field.lastResult} '${text.take(20)}'")
        }
    }

    /** Leaving the field keeps what was written live. */
    private fun keepLiveTextAsWritten() {
        // release returns true when live text was left in the field, and the composition is then
        // treated as delivered.
        val kept = writer.release(currentInputConnection?.let(::InputConnectionField))
        if (kept) onLiveTextDelivered()
    }

    /** The live text now belongs to the field: the composition is done. */
    private fun onLiveTextDelivered() {
        // Cancels any pending commit.
        commitTicket++
        isCommitting = false
        // The session is emptied along with the composer so it stops translating the old text.
        composer.clear()
        session?.onSourceChanged("")
    }

    private fun deleteInField() {
        val ic = currentInputConnection ?: return
        // The argument 0 asks for the plain selected text without styling flags.
        val selected = ic.getSelectedText(0)
        if (!selected.isNullOrEmpty()) {
            // Committing an empty string replaces the selection with nothing.
            ic.commitText("", 1)
        } else {
            // With no selection a DEL key event is sent, so the field decides what to delete.
            sendDownUpKeyEvents(KeyEvent.KEYCODE_DEL)
        }
    }

    /**
     * For example, imeOptions with IME_ACTION_SEARCH performs the search action. If
     * IME_FLAG_NO_ENTER_ACTION is also set, or the action is NONE or UNSPECIFIED, a newline
     * character is sent instead.
     */
    private fun performFieldAction() {
        val options = currentInputEditorInfo?.imeOptions ?: 0
        val action = options and EditorInfo.IME_MASK_ACTION
        val noEnterAction = (options and EditorInfo.IME_FLAG_NO_ENTER_ACTION) != 0
        if (!noEnterAction && action != EditorInfo.IME_ACTION_NONE &&
            action != EditorInfo.IME_ACTION_UNSPECIFIED
        ) {
            currentInputConnection?.performEditorAction(action)
        } else {
            sendKeyChar('\n')
        }
    }

    private fun updateAutoShift() {
        // Never overrides a manual ONCE or LOCKED. It can only raise OFF to ONCE.
        if (shift != ShiftState.OFF) return
        if (shouldCapitalize()) shift = ShiftState.ONCE
    }

    private fun shouldCapitalize(): Boolean {
        val info = currentInputEditorInfo ?: return false
        val capFlags = InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS or
            InputType.TYPE_TEXT_FLAG_CAP_WORDS or
            InputType.TYPE_TEXT_FLAG_CAP_SENTENCES
        // Fields that request no capitalization flag never auto-capitalize.
        if (info.inputType and capFlags == 0) return false
        // With nothing composed the field's own caps mode at its cursor decides. While composing,
        // the composer decides by whether its cursor starts a sentence.
        return if (fieldKind.isDirect || composer.text.isEmpty()) {
            (currentInputConnection?.getCursorCapsMode(info.inputType) ?: 0) != 0
        } else {
            composer.isAtSentenceStart()
        }
    }

    private fun refreshKeyboard() {
        val keyboard = views?.keyboard ?: return
        // The rows depend on the source language and page, and the Enter label changes while a
        // non-empty composition exists.
        val composing = !fieldKind.isDirect && composedSource().isNotEmpty()
        keyboard.show(
            KeyboardLayouts.rows(pair.source, page),
            KeyboardView.Labels(
                shift,
                getString(
                    if (page == KeyboardPage.LETTERS) R.string.key_symbols else R.string.key_letters_latin,
                ),
                pair.source.shortLabel,
                pair.source.nativeName,
                if (composing) "\u2713" else "\u21B5",
            ),
        )
    }

    private fun render() {
        val ui = views ?: return
        // The status line is updated for every field kind, but the composition widgets exist only
        // outside direct fields.
        val composing = !fieldKind.isDirect
        ui.compositionPanel.visibility = if (composing) View.VISIBLE else View.GONE
        showStatus(ui, statusMessage())
        if (!composing) return

        // The retry row shows only while failed audio is held and no voice request is in flight.
        ui.vocalRow.visibility = if (retryable != null && !micHold.isSending) {
            View.VISIBLE
        } else {
            View.GONE
        }

        val currentMode = session?.mode ?: TranslationMode.DEFAULT
        ui.sourceText.text = composedView(ui.sourceText)

        // The translate button is offered only in AFTER mode, and enabled only when something is
        // composed and no commit is waiting.
        ui.translateNow.visibility =
            if (currentMode == TranslationMode.AFTER) View.VISIBLE else View.GONE
        ui.translateNow.isEnabled = !isCommitting && composedSource().isNotEmpty()

        ui.voiceChoice.text = shortVoiceLabel(currentVoiceChoice())

        // The toggle shows whichever language will be written: the target when inserting
        // translations, the source otherwise.
        val written = if (insertsTranslation) pair.target else pair.source
        ui.insertToggle.text =
            getString(R.string.insert_language, written.shortLabel)
        ui.insertToggle.contentDescription =
            getString(
                R.string.insert_language_description,
                written.shortLabel,
            )
        ui.insertToggle.setBackgroundResource(R.drawable.key_action_background)
        // The source row is highlighted when the source itself is what gets written.
        ui.sourceRow.setBackgroundResource(
            if (insertsTranslation) R.drawable.row_background else R.drawable.row_selected_background,
        )
    }

    /** The voices the button cycles through; the own voice only once enrolled. */
    private fun voiceChoices(): List<VoiceChoice> {
        // AUTO is never offered, and OWN is offered only once an enrollment duration is stored.
        // Because shortVoiceLabel covers exactly eight entries, the list always has six or seven
        // choices.
        val hasOwn = prefs.enrolledSeconds != null
        return VoiceChoice.entries.filter {
            it != VoiceChoice.AUTO && (it != VoiceChoice.OWN || hasOwn)
        }
    }

    /** Very short label for the small button. */
    private fun shortVoiceLabel(choice: VoiceChoice): String = when (choice) {
        // Fixed short labels covering all eight choices, without translated resources.
        VoiceChoice.OWN -> "ENR"
        VoiceChoice.FEMALE_1 -> "FEM 1"
        VoiceChoice.FEMALE_2 -> "FEM 2"
        VoiceChoice.FEMALE_3 -> "FEM 3"
        VoiceChoice.MALE_1 -> "MASC 1"
        VoiceChoice.MALE_2 -> "MASC 2"
        VoiceChoice.MALE_3 -> "MASC 3"
        VoiceChoice.AUTO -> "AUTO"
    }

    private fun currentVoiceChoice(): VoiceChoice {
        // resolve also receives whether an own voice exists, so the stored value can be mapped to
        // a choice the list actually contains.
        return VoiceChoice.resolve(prefs.voiceChoice, prefs.enrolledSeconds != null)
    }

    private fun cycleVoiceChoice() {
        val choices = voiceChoices()
        // When the current choice is absent, indexOf returns -1 and the next index is 0. For
        // example, with six choices and MALE_3 at index 5, (5 + 1) % 6 = 0 selects FEMALE_1.
        val index = choices.indexOf(currentVoiceChoice())
        prefs.voiceChoice = choices[(index + 1) % choices.size].wire
        render()
    }

    private fun shareAudio(
        file: File,
        kind: SharedVoiceKind,
        title: Int,
    ) {
        // The MIME type comes from the file name when known, falling back to the kind's default.
        val uri = VoiceFileProvider.uriFor(this, file)
        val send = Intent(Intent.ACTION_SEND)
            .setType(SharedVoiceFiles.mimeTypeOf(file.name) ?: kind.mimeType)
            .putExtra(Intent.EXTRA_STREAM, uri)
            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        // A ClipData covering the URI carries the read grant to the target app.
        send.clipData = ClipData.newRawUri(null, uri)

        // Straight to the app hosting the field when there is one; otherwise
        // the system chooser.
        val target = ShareTarget.hostPackage(
            focusedApp = currentInputEditorInfo?.packageName,
            ownPackage = packageName,
        )
        // AutoSendService is armed for the package before the direct share starts. If that app
        // refuses the intent with either caught exception, the code falls through to the system
        // chooser.
        if (target != null) {
            AutoSendService.armFor(target)
            try {
                startActivity(
                    Intent(send).setPackage(target)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION),
                )
                trace("partage: direct $target")
                return
            } catch (e: ActivityNotFoundException) {
                trace("partage: ÉCHEC ${e::class.simpleName}")
            } catch (e: SecurityException) {
                trace("partage: ÉCHEC ${e::class.simpleName}")
            }
        }
        // Other exceptions from this start propagate, and deliverVoice's RuntimeException handler
        // reports them as a share failure.
        trace("partage: liste d'applications")
        startActivity(
            Intent.createChooser(send, getString(title))
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION),
        )
    }

    /** Field-level diagnostics, written in debuggable builds only. */
    private fun trace(message: String) {
        // Logs under the ClavierDiag tag, and only when the application is debuggable.
        if (isDebuggable()) Log.i("ClavierDiag", message)
    }

    private fun askMicPermission() {
        // The notice is set first so the status line explains why the permission screen is
        // opening.
        notice = getString(R.string.status_mic_permission)
        render()
        startActivity(
            Intent(this, MicPermissionActivity::class.java)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
        )
    }

    /**
     * Holds the bytes and the pair in effect at the time of recording, so a retry reuses that pair
     * even after the user switches languages.
     */
    private class PendingVoice(
        val audio: ByteArray,
        val pair: LanguagePair,
    )

    private fun onHoldMic() {
        /**
         * A hold is ignored while a commit is waiting or while a previous capture is not yet idle.
         */
        if (isCommitting || micHold.phase != DictationPhase.Idle) return
        notice = null

        if (!dictation.hasPermission()) {
            askMicPermission()
            return
        }
        /**
         * The quota is checked against today's local date before any recording starts.
         */
        if (!DailyQuota.canSend(prefs.voiceQuota, LocalDate.now())) {
            notice = getString(R.string.status_quota_reached, DailyQuota.LIMIT)
            render()
            return
        }

        retryable = null
        /**
         * micHold leaves Idle only when the recorder actually started, so a failed start needs no
         * cancel.
         */
        if (dictation.start()) {
            micHold.press(pair)
        } else {
            notice = getString(R.string.status_mic_failed)
        }
        render()
    }

    /**
     * @param heldMs how long the key was held
     * @param longPressMs the system's own long-press window
     */
    private fun onReleaseMic(
        heldMs: Long,
        longPressMs: Long,
    ) {
        // release returns null when there was no hold to end, and then nothing happens.
        val sending = micHold.release() ?: return

        // A press shorter than the gesture threshold counts as a tap: the recording is thrown away
        // and the user is told to hold the key.
        if (MicGesture.isAccidentalTap(heldMs, longPressMs)) {
            dictation.discard()
            micHold.cancel()
            notice = getString(R.string.status_mic_hold_hint)
            render()
            return
        }

        // The recorder is stopped only if still recording. forget makes it drop the file
        // reference, so from here on sendDictation owns the file.
        if (dictation.state is RecordingState.Recording) dictation.stop()
        val recording = dictation.recordedFile()
        dictation.forget()

        if (recording == null) {
            micHold.cancel()
            notice = getString(R.string.status_mic_too_short)
            render()
            return
        }
        sendDictation(recording, sending)
    }

    private fun sendDictation(
        recording: File,
        sending: DictationPhase.Sending,
    ) {
        // The ticket comes from the release, so every later step is checked against this capture.
        val ticket = sending.ticket
        worker.submit(
            task = {
                try {
                    // Runs on the worker. The finally block deletes the file even when reading
                    // fails.
                    recording.readBytes()
                } finally {
                    // The recording file is deleted once it is read into memory.
                    recording.delete()
                }
            },
            onError = { finishDictation(ticket, getString(R.string.status_share_failed)) },
            onResult = { audio ->
                if (micHold.isCurrent(ticket)) {
                    // A capture cancelled while the file was being read is dropped here.
                    translateVoice(audio, sending.pair, ticket)
                }
            },
        )
    }

    private fun translateVoice(
        audio: ByteArray,
        requestPair: LanguagePair,
        ticket: Int,
    ) {
        // There is no base address when no server config exists yet or when baseOf yields null.
        // The audio is then kept for a retry, provided this capture is still current.
        val base = serverConfig?.let { VoiceEndpoints.baseOf(it.url) }
        if (base == null) {
            if (micHold.isCurrent(ticket)) {
                retryable = PendingVoice(audio, requestPair)
            }
            finishDictation(ticket, getString(R.string.status_unreachable_voice))
            return
        }

        // serverConfig is non-null here because base was derived from it.
        val config = serverConfig!!
        val client = VoiceCloneClient(
            baseUrl = base,
            clientToken = config.clientToken.takeIf { it.isNotBlank() },
            deviceSecret = prefs.deviceSecret,
        )
        val deviceId = prefs.deviceId(this)
        // The cloned own voice is allowed only when an enrollment exists and the target language
        // is listed in cloneLanguages.
        val voice = VoiceChoice.resolveFor(
            stored = prefs.voiceChoice,
            hasOwnVoice = prefs.enrolledSeconds != null,
            cloneEnabled = prefs.cloneLanguages.contains(requestPair.target),
        )
        // The plan depends on the focused app's package and the video preference, and decides the
        // audio format and whether video is wanted.
        val plan = OutputPlan.choose(
            hostPackage = currentInputEditorInfo?.packageName,
            videoForMessengers = prefs.videoForMessengers,
        )

        // Redraws before the request so the status shows that a voice translation is in progress.
        render()

        worker.submit(
            task = {
                if (requestPair.isSameLanguage) {
                    // Same language: the recording is sent without translation.
                    client.original(audio, deviceId, plan.wantsVideo)
                } else {
                    client.translate(
                        audio = audio,
                        deviceId = deviceId,
                        pair = requestPair,
                        voice = voice,
                        audioFormat = plan.audioFormat,
                        wantsVideo = plan.wantsVideo,
                    )
                }
            },
            onError = {
                if (micHold.isCurrent(ticket)) {
                    // Any thrown error is reported as unreachable, and the audio is kept for a
                    // retry.
                    retryable = PendingVoice(audio, requestPair)
                }
                finishDictation(ticket, voiceFailureMessage(VoiceFailure.UNREACHABLE))
            },
            onResult = { outcome ->
                if (!micHold.isCurrent(ticket)) return@submit
                val next = if (requestPair.isSameLanguage) {
                    VoiceDictation.afterOriginal(outcome)
                } else {
                    VoiceDictation.afterVoice(outcome)
                }
                when (next) {
                    is DictationStep.Deliver -> {
                        // A successful result clears the retry before delivering in the target
                        // language.
                        retryable = null
                        deliverVoice(next, requestPair.target, ticket)
                    }
                    is DictationStep.Report -> {
                        // Only reasons marked retryable keep the audio for the retry button.
                        retryable = if (next.reason.isRetryable) PendingVoice(audio, requestPair) else null
                        finishDictation(ticket, voiceFailureMessage(next.reason))
                    }
                }
            },
        )
    }

    private fun deliverVoice(
        step: DictationStep.Deliver,
        language: Language,
        ticket: Int,
    ) {
        // A video is written when the result carries one, audio otherwise. If the file cannot be
        // written, nothing is delivered and the quota is not counted.
        val file = try {
            step.video?.let { outbox.writeVideo(it, language) }
                ?: outbox.write(step.audio, language)
        } catch (_: IOException) {
            finishDictation(ticket, getString(R.string.status_share_failed))
            return
        }
        var inserted = false
        try {
            val uri = VoiceFileProvider.uriFor(this, file)

            // The MIME type comes from the written file's name, falling back to the delivery
            // default, and is matched against what the field accepts.
            val accepted = acceptedMimeTypes(currentInputEditorInfo)
            trace("vocal: types=[${accepted?.joinToString(",") ?: "aucun"}] app=${currentInputEditorInfo?.packageName}")
            val mime = SharedVoiceFiles.mimeTypeOf(file.name) ?: VoiceDelivery.MIME_TYPE
            // Inserted into the field when it accepts the file, shared otherwise.
            val delivery = VoiceDelivery.choose(accepted, mime)
            val wantsInsert = delivery == Delivery.INSERT
            // commitAudio runs only when insertion was chosen. A refused or impossible insert
            // falls back to sharing.
            inserted = wantsInsert && commitAudio(uri, mime)
            trace("vocal: insert=$wantsInsert commit=$inserted")
            if (!inserted) {
                shareAudio(file, SharedVoiceKind.TRANSLATION, R.string.voice_share_title)
            }
        } catch (_: RuntimeException) {
            finishDictation(ticket, getString(R.string.status_share_failed))
            return
        }
        // The quota is counted only after an insert or a share was started without an exception.
        prefs.voiceQuota = DailyQuota.record(prefs.voiceQuota, LocalDate.now())
        val kind = getString(
            if (step.voice == VoiceKind.CLONE) R.string.voice_kind_clone else R.string.voice_kind_default,
        )
        finishDictation(
            ticket,
            getString(
                if (inserted) R.string.status_voice_inserted else R.string.status_voice_ready,
                kind,
            ),
        )
    }

    /** The MIME types the focused field accepts as inserted content, if any. */
    private fun acceptedMimeTypes(info: EditorInfo?): Array<String>? {
        // The platform list is used when present. Otherwise the list comes from the extras key
        // that androidx EditorInfoCompat uses on older platforms.
        info?.contentMimeTypes?.let { return it }
        return info?.extras?.getStringArray("androidx.core.view.inputmethod.EditorInfoCompat.CONTENT_MIME_TYPES")
    }

    private fun commitAudio(uri: Uri, mimeType: String): Boolean {
        // Returns false without an input connection, so deliverVoice shares the file instead.
        val ic = currentInputConnection ?: return false
        val description = ClipDescription(getString(R.string.app_name), arrayOf(mimeType))
        // The flag asks the system to grant the receiving editor read access to the content URI.
        return ic.commitContent(
            InputContentInfo(uri, description),
            InputConnection.INPUT_CONTENT_GRANT_READ_URI_PERMISSION,
            null,
        )
    }

    private fun onRetryVoice() {
        val pending = retryable ?: return
        // Nothing happens without pending audio, or when micHold hands out no new sending phase.
        // The new ticket makes any older callbacks stale.
        val sending = micHold.resend(pending.pair) ?: return
        notice = null
        translateVoice(pending.audio, pending.pair, sending.ticket)
    }

    /** A stale callback must not touch the state of a new capture. */
    private fun finishDictation(
        ticket: Int,
        message: String?,
    ) {
        // After finishing, notice takes the message even when it is null, which clears any earlier
        // message.
        if (!micHold.isCurrent(ticket)) return
        micHold.finish(ticket)
        notice = message
        render()
    }

    private fun voiceFailureMessage(reason: VoiceFailure): String =
        getString(
            when (reason) {
                VoiceFailure.NO_SAMPLE -> R.string.voice_error_no_sample
                VoiceFailure.NO_SPEECH -> R.string.voice_error_no_speech
                VoiceFailure.TOO_LARGE -> R.string.voice_error_too_large
                VoiceFailure.RATE_LIMITED -> R.string.voice_error_rate_limited
                VoiceFailure.UNREACHABLE -> R.string.voice_error_unreachable
                VoiceFailure.SECRET_REJECTED -> R.string.voice_error_secret_rejected
                VoiceFailure.UNAUTHORIZED -> R.string.error_token_invalid
                // These four reasons all share the generic server message.
                VoiceFailure.DISABLED,
                VoiceFailure.SERVER_ERROR,
                VoiceFailure.INVALID_RESPONSE,
                VoiceFailure.INVALID_REQUEST,
                -> R.string.voice_error_server
            },
        )

    /**
     * One line: what the keyboard waits on, what it confirms, what it reports.
     * Null when there is nothing to say.
     */
    private fun statusMessage(): String? {
        // Checks run in priority order and the first match wins. For example, with a notice set
        // while isCommitting is true, the notice is shown.
        if (fieldKind == InputFieldKind.PASSWORD) return getString(R.string.status_password)
        if (fieldKind.isDirect) return getString(R.string.status_direct)
        if (micHold.isHolding) {
            return getString(R.string.status_dictating, dictation.progressLabel())
        }
        if (micHold.isSending) return getString(R.string.status_voice_translating)
        notice?.let { return it }
        if (isCommitting) return getString(R.string.status_committing)
        if (enginesFailed) return getString(R.string.status_dictionaries_failed)
        if (engines.isEmpty()) return getString(R.string.status_loading_dictionaries)
        // Once engines are loaded and nothing else applies, only a failed translation produces a
        // message; other states show nothing.
        return when (val state = session?.state) {
            is TranslationState.Failed ->
                getString(
                    when (state.reason) {
                        FailureReason.UNREACHABLE -> R.string.status_unreachable
                        FailureReason.SERVER_ERROR -> R.string.status_server_error
                        FailureReason.INVALID_RESPONSE -> R.string.status_invalid_response
                        FailureReason.UNAUTHORIZED -> R.string.error_token_invalid
                    },
                )
            else -> null
        }
    }

    private fun showStatus(
        ui: Views,
        message: String?,
    ) {
        // A null message hides the status line entirely rather than showing it empty.
        ui.status.text = message ?: ""
        ui.status.visibility = if (message == null) View.GONE else View.VISIBLE
    }

    private companion object {
        const val DICTATION_FOLDER = "dictation"
        /**
         * The time within which a second shift tap locks capitals.
         */
        const val DOUBLE_TAP_MS = 400L
    }
}
