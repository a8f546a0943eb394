/*
 * Shows the selectable voices as radio buttons and saves a picked voice to KeyboardPrefs as its
 * wire value. The constructor finds the group and fills it straight away. refresh can be called
 * again to rebuild every button from the current prefs.
 */
package com.fennobex.clavier

import android.app.Activity
import android.view.View
import android.widget.RadioButton
import android.widget.RadioGroup
import com.fennobex.clavier.translation.VoiceChoice

/**
 * A radio group listing the voices that can be picked.
 */
class VoiceChoicePicker(private val activity: Activity, private val prefs: KeyboardPrefs) {

    /**
     * The activity's content view must already hold voice_choice_group, or construction fails
     * here.
     */
    private val group: RadioGroup = activity.findViewById(R.id.voice_choice_group)

    init {
        refresh()
    }

    /** Rebuilds the buttons; the own voice only shows once enrolled. */
    fun refresh() {
        val hasOwn = prefs.enrolledSeconds != null
        val current = VoiceChoice.resolve(prefs.voiceChoice, hasOwn)

        // The old listener comes off first, so clearing and rebuilding the buttons writes nothing
        // to prefs.
        group.setOnCheckedChangeListener(null)
        group.removeAllViews()
        // AUTO never gets a button, and OWN gets one only when enrolledSeconds is not null.
        VoiceChoice.entries
            .filter { it != VoiceChoice.AUTO && (it != VoiceChoice.OWN || hasOwn) }
            .forEach { choice ->
                val button = RadioButton(activity).apply {
                    // The group reports checks by view id, so each button needs a unique one.
                    id = View.generateViewId()
                    // The tag maps the checked id back to its choice; a view without a VoiceChoice
                    // tag is ignored.
                    tag = choice
                    setText(label(choice))
                    isChecked = choice == current
                }
                group.addView(button)
            }
        // Listener last, so checking the current button writes nothing.
        group.setOnCheckedChangeListener { radio, checkedId ->
            val picked = radio.findViewById<RadioButton>(checkedId)?.tag as? VoiceChoice
                ?: return@setOnCheckedChangeListener
            prefs.voiceChoice = picked.wire
        }
    }

    companion object {
        /**
         * The when must cover every VoiceChoice, so a new entry does not compile until it has a
         * label here.
         */
        fun label(choice: VoiceChoice): Int = when (choice) {
            VoiceChoice.AUTO -> R.string.voice_choice_auto
            VoiceChoice.OWN -> R.string.voice_choice_clone
            VoiceChoice.FEMALE_1 -> R.string.voice_choice_f1
            VoiceChoice.FEMALE_2 -> R.string.voice_choice_f2
            VoiceChoice.FEMALE_3 -> R.string.voice_choice_f3
            VoiceChoice.MALE_1 -> R.string.voice_choice_m1
            VoiceChoice.MALE_2 -> R.string.voice_choice_m2
            VoiceChoice.MALE_3 -> R.string.voice_choice_m3
        }
    }
}
