/*
 * Renders a soft keyboard as a vertical stack of horizontal rows of TextView keys and turns
 * touches on them into Listener callbacks. show rebuilds the whole tree only when the rows or
 * labels differ from the previous call, and first cancels pending handler work and any open
 * alternates popup. Each key gets a touch handler by kind: backspace deletes once and then repeats
 * while held, character keys open a variants popup after a hold and let a drag pick one, and other
 * keys buzz on touch-down and dispatch on click. One main-looper handler and the single
 * activePopup field are shared by all keys, so stopRepeat and dismissPopup clear state whichever
 * key set it. Haptics use the system vibrator when the device has one, and otherwise the view's
 * own haptic feedback.
 */
package com.fennobex.clavier

import android.content.Context
import android.media.AudioAttributes
import android.os.Handler
import android.os.Looper
import android.os.VibrationEffect
import android.os.Vibrator
import android.util.AttributeSet
import android.view.Gravity
import android.view.HapticFeedbackConstants
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.PopupWindow
import android.widget.TextView

/**
 * Builds the key rows as a programmatic view tree.
 */
class KeyboardView(
    context: Context,
    attrs: AttributeSet?,
) : LinearLayout(context, attrs) {

    /**
     * Each callback runs on the main thread, from a touch event or from repeatHandler, which is
     * bound to the main looper.
     */
    interface Listener {
        fun onCharacter(c: Char)
        fun onShift()
        fun onBackspace()
        fun onSpace()
        fun onEnter()
        fun onTogglePage()
        fun onSwitchLanguage()
        fun onNextTargetLanguage()
    }

    /**
     * show compares Labels by data-class equality, so changing any field, such as shift leaving
     * OFF, forces a rebuild that re-cases every character label.
     */
    data class Labels(
        val shift: ShiftState,
        val togglePage: String,
        val switchLanguage: String,
        val space: String,
        val enter: String,
    )

    /**
     * Read at every event rather than captured when keys are built, so it can be replaced at any
     * time; while it is null, keys still buzz but type nothing.
     */
    var listener: Listener? = null

    /** Whether key presses vibrate; on by default. */
    var vibratesOnKeys: Boolean = true

    /** Variants offered after a character key is long-pressed. */
    var alternatesFor: (Char) -> List<Char> = { emptyList() }

    /**
     * May be null, in which case buzz falls back to view haptics.
     */
    private val vibrator = context.getSystemService(Vibrator::class.java)

    /**
     * keyHeight also sets the width and height of each square option in the alternates popup.
     */
    private val keyHeight = resources.getDimensionPixelSize(R.dimen.key_height)
    private val keyGap = resources.getDimensionPixelSize(R.dimen.key_gap)

    /**
     * Holds both the backspace repeat and the long-press popup timer; stopRepeat removes every
     * callback on it, so it cancels both.
     */
    private val repeatHandler = Handler(Looper.getMainLooper())
    private var activePopup: PopupWindow? = null
    /**
     * Compared with ==, so a new list with equal contents still skips the rebuild.
     */
    private var shownRows: List<List<Key>>? = null
    private var shownLabels: Labels? = null

    init {
        orientation = VERTICAL
    }

    fun show(rows: List<List<Key>>, labels: Labels) {
        // Skip the rebuild when nothing changed.
        if (rows == shownRows && labels == shownLabels) return
        shownRows = rows
        shownLabels = labels
        // Drop pending repeats and close any open alternates popup *before* the tree is torn down.
        stopRepeat()
        dismissPopup()
        removeAllViews()
        rows.forEach { rowKeys ->
            val row = LinearLayout(context).apply { orientation = HORIZONTAL }
            rowKeys.forEach { key -> row.addView(keyView(key, labels)) }
            addView(row, LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        }
    }

    /**
     * Stops any pending backspace repeat or long-press popup and closes an open popup when the
     * view leaves the window.
     */
    override fun onDetachedFromWindow() {
        stopRepeat()
        dismissPopup()
        super.onDetachedFromWindow()
    }

    private fun keyView(key: Key, labels: Labels): TextView = TextView(context).apply {
        // Width 0 with a weight shares the row by weight: weights 1, 1 and 2 give the last key
        // half the row, less margins. With keyGap on every side, neighbouring keys sit 2 × keyGap
        // apart.
        layoutParams = LayoutParams(0, keyHeight, key.weight).apply {
            setMargins(keyGap, keyGap, keyGap, keyGap)
        }
        gravity = Gravity.CENTER
        setTextColor(context.getColor(R.color.kb_text))
        text = label(key, labels)
        maxLines = 1
        includeFontPadding = false
        // Character keys use 24sp; any other label longer than one char, such as a multi-letter
        // space label, uses 14sp; a single glyph like ⌫ uses 18sp.
        textSize = when {
            key is Key.Character -> 24f
            text.length > 1 -> 14f
            else -> 18f
        }
        setBackgroundResource(
            when {
                key is Key.Character || key is Key.Space -> R.drawable.key_background
                key is Key.Enter || key is Key.SwitchLanguage -> R.drawable.key_action_background
                else -> R.drawable.key_special_background
            },
        )

        // Turns off the framework click sound that would otherwise play when the click listener
        // fires.
        isSoundEffectsEnabled = false

        // The repeating listener consumes every event, so backspace gets no click listener; the
        // click path would never run.
        if (key is Key.Backspace) {
            setOnTouchListener(RepeatingTouch())
        } else {
            // Long-press on the language key cycles the target language.
            if (key is Key.SwitchLanguage) {
                // Returning true marks the long click handled, so the framework skips the click
                // and onSwitchLanguage does not also run on release.
                setOnLongClickListener {
                    buzz(it, HapticFeedbackConstants.LONG_PRESS)
                    listener?.onNextTargetLanguage()
                    true
                }
            }
            if (key is Key.Character) {
                setOnTouchListener(AlternatesTouch(key, labels))
            } else {
                setOnTouchListener { touched, event ->
                    if (event.actionMasked == MotionEvent.ACTION_DOWN) {
                        buzz(touched, HapticFeedbackConstants.KEYBOARD_TAP)
                    }
                    false // let the click listener still fire
                }
            }
            // Uses the labels captured at build time, so a typed character has the same case as
            // its shown label.
            setOnClickListener { dispatch(key, labels) }
        }
    }

    private fun label(key: Key, labels: Labels): String = when (key) {
        is Key.Character -> displayed(key.char, labels).toString()
        is Key.Shift -> if (labels.shift == ShiftState.LOCKED) "⇪" else "⇧"
        is Key.Backspace -> "⌫"
        is Key.Space -> labels.space
        is Key.Enter -> labels.enter
        is Key.TogglePage -> labels.togglePage
        is Key.SwitchLanguage -> labels.switchLanguage
    }

    /**
     * Any shift state other than OFF, LOCKED included, uppercases: 'a' shows and types as 'A'.
     */
    private fun displayed(c: Char, labels: Labels): Char =
        if (labels.shift == ShiftState.OFF) c else c.uppercaseChar()

    private fun dispatch(key: Key, labels: Labels) {
        val listener = listener ?: return
        when (key) {
            is Key.Character -> listener.onCharacter(displayed(key.char, labels))
            is Key.Shift -> listener.onShift()
            is Key.Backspace -> listener.onBackspace()
            is Key.Space -> listener.onSpace()
            is Key.Enter -> listener.onEnter()
            is Key.TogglePage -> listener.onTogglePage()
            is Key.SwitchLanguage -> listener.onSwitchLanguage()
        }
    }

    private fun buzz(view: View, hapticConstant: Int) {
        // When off, neither the motor nor view haptics fire.
        if (!vibratesOnKeys) return

        // Fire the motor directly when there is one; otherwise fall back to the view's haptics.
        val motor = vibrator
        if (motor == null || !motor.hasVibrator()) {
            view.performHapticFeedback(hapticConstant, HapticFeedbackConstants.FLAG_IGNORE_GLOBAL_SETTING)
            return
        }

        // LONG_PRESS gets a 45 ms pulse; every other constant gets 25 ms.
        val millis = if (hapticConstant == HapticFeedbackConstants.LONG_PRESS) LONG_BUZZ_MS else TAP_BUZZ_MS
        // 255 is the top of the amplitude range createOneShot accepts.
        val amplitude = if (motor.hasAmplitudeControl()) MAX_AMPLITUDE else VibrationEffect.DEFAULT_AMPLITUDE
        motor.vibrate(VibrationEffect.createOneShot(millis, amplitude), BUZZ_ATTRIBUTES)
    }

    private fun stopRepeat() = repeatHandler.removeCallbacksAndMessages(null)

    private fun dismissPopup() {
        activePopup?.dismiss()
        activePopup = null
    }

    /**
     * Deletes once on touch-down, again after 400 ms, then every 50 ms until lift. A 590 ms hold
     * deletes at 0, 400, 450, 500 and 550 ms, five times in all.
     */
    private inner class RepeatingTouch : OnTouchListener {

        private val repeat = object : Runnable {
            override fun run() {
                // The next turn is posted before the delete, so stopRepeat ends the loop, whether the
                // lift calls it or a rebuild of the keys during the delete does.
                repeatHandler.postDelayed(this, REPEAT_INTERVAL_MS)
                listener?.onBackspace()
            }
        }

        override fun onTouch(view: View, event: MotionEvent): Boolean {
            when (event.actionMasked) {
                MotionEvent.ACTION_DOWN -> {
                    // Pressed state is set by hand because consuming the events keeps the view's
                    // default touch handling, which would set it, from running.
                    view.isPressed = true
                    buzz(view, HapticFeedbackConstants.KEYBOARD_TAP)
                    listener?.onBackspace()
                    repeatHandler.postDelayed(repeat, REPEAT_START_MS)
                }
                MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                    view.isPressed = false
                    stopRepeat()
                }
            }
            return true // consume: UP/CANCEL must reach us so the repeat never outlives the touch
        }
    }

    /**
     * Plain tap types the key; long-press opens variants; dragging while the popup is open
     * selects one.
     */
    private inner class AlternatesTouch(
        private val key: Key.Character,
        private val labels: Labels,
    ) : OnTouchListener {

        /**
         * Stored on touch-down so the delayed showOptions runnable knows which key to place the
         * popup over.
         */
        private var anchor: View? = null
        private var options: List<TextView> = emptyList()
        /**
         * After the popup opens, null means the finger left every option, so release types
         * nothing.
         */
        private var selected: TextView? = null

        /**
         * Runs only if still pending after LONG_PRESS_MS; UP, CANCEL or stopRepeat remove it
         * first.
         */
        private val showOptions = Runnable { anchor?.let(::showOptionsAbove) }

        override fun onTouch(view: View, event: MotionEvent): Boolean {
            when (event.actionMasked) {
                MotionEvent.ACTION_DOWN -> {
                    anchor = view
                    selected = null
                    buzz(view, HapticFeedbackConstants.KEYBOARD_TAP)
                    // A release within 350 ms removes this runnable, finds no popup, and lets the
                    // click listener type the base key.
                    repeatHandler.postDelayed(showOptions, LONG_PRESS_MS)
                    return false // the click listener still types the base key on a plain tap
                }
                MotionEvent.ACTION_MOVE -> {
                    // Moves are consumed only while a popup is open; otherwise the view handles
                    // them as usual.
                    if (activePopup != null) selectUnder(event.rawX)
                    return activePopup != null
                }
                MotionEvent.ACTION_UP -> {
                    repeatHandler.removeCallbacks(showOptions)
                    // Without a popup, for example when a character has no variants, the click
                    // listener types the base key as on a plain tap.
                    if (activePopup == null) return false
                    view.isPressed = false
                    // Option text is already shift-cased by displayed, so its first char is what
                    // gets typed.
                    selected?.let { listener?.onCharacter(it.text[0]) }
                    dismissPopup()
                    return true // consumed, so the click listener does not type the base key
                }
                MotionEvent.ACTION_CANCEL -> {
                    repeatHandler.removeCallbacks(showOptions)
                    view.isPressed = false
                    dismissPopup()
                    return false
                }
                else -> return false
            }
        }

        private fun showOptionsAbove(anchor: View) {
            val variants = alternatesFor(key.char)
            // No variants means no popup: activePopup stays null and the release falls through to
            // a plain click.
            if (variants.isEmpty()) return

            val bubble = LinearLayout(context).apply {
                orientation = HORIZONTAL
                setBackgroundResource(R.drawable.key_special_background)
            }
            // The key itself leads the row of options.
            val row = listOf(key.char) + variants
            options = row.map { char ->
                TextView(context).apply {
                    text = displayed(char, labels).toString()
                    textSize = 22f
                    gravity = Gravity.CENTER
                    setTextColor(context.getColor(R.color.kb_text))
                    layoutParams = LinearLayout.LayoutParams(keyHeight, keyHeight)
                    bubble.addView(this)
                }
            }
            // Until a drag selects another option, the key itself is selected, so a plain release
            // types it.
            selected = options.first().apply { setBackgroundColor(context.getColor(R.color.kb_accent)) }

            val popup = PopupWindow(bubble, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, false)
            // Measured before showing so the bubble's size is known for the centring and offset
            // below.
            bubble.measure(MeasureSpec.UNSPECIFIED, MeasureSpec.UNSPECIFIED)
            activePopup = popup
            buzz(anchor, HapticFeedbackConstants.LONG_PRESS)

            val location = IntArray(2).also(anchor::getLocationOnScreen)
            val screenWidth = resources.displayMetrics.widthPixels
            // Centre the bubble on the key but never let it leave the screen.
            val centred = (location[0] + anchor.width / 2 - bubble.measuredWidth / 2)
                .coerceIn(0, screenWidth - bubble.measuredWidth)
            // showAsDropDown places the bubble under the key's bottom edge; shifting up by key
            // height plus bubble height puts the bubble's bottom at the key's top.
            popup.showAsDropDown(anchor, centred - location[0], -(anchor.height + bubble.measuredHeight))
        }

        /**
         * Compares the raw screen x with each option's on-screen span, left edge inclusive and
         * right edge exclusive, picks the first match, and highlights only that one.
         */
        private fun selectUnder(rawX: Float) {
            val location = IntArray(2)
            selected = options.firstOrNull { option ->
                option.getLocationOnScreen(location)
                rawX >= location[0] && rawX < location[0] + option.width
            }
            options.forEach { option ->
                option.setBackgroundColor(
                    if (option === selected) context.getColor(R.color.kb_accent) else android.graphics.Color.TRANSPARENT,
                )
            }
        }
    }

    /**
     * All times are in milliseconds; the long-press and repeat-start delays are counted from
     * touch-down.
     */
    private companion object {
        const val LONG_PRESS_MS = 350L
        const val REPEAT_START_MS = 400L
        const val REPEAT_INTERVAL_MS = 50L
        const val TAP_BUZZ_MS = 25L
        const val LONG_BUZZ_MS = 45L
        const val MAX_AMPLITUDE = 255

        const val ACCENT_POPUPS_ENABLED = true

        val BUZZ_ATTRIBUTES = AudioAttributes.Builder()
            .setUsage(AudioAttributes.USAGE_ALARM)
            .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
            .build()
    }
}
