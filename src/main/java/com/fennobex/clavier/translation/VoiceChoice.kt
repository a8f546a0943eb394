package com.fennobex.clavier.translation

/**
 * Which voice speaks the translation. [OWN] is the user's enrolled voice; [AUTO] lets the
 * provider choose.
 *
 * The wire string is what crosses the network.
 */
enum class VoiceChoice(val wire: String, val gender: VoiceGender?) {
    /**
     * Wire strings must stay distinct, since fromWire returns the first entry that matches.
     */
    OWN("clone", null),
    FEMALE_1("f1", VoiceGender.FEMALE),
    FEMALE_2("f2", VoiceGender.FEMALE),
    FEMALE_3("f3", VoiceGender.FEMALE),
    MALE_1("m1", VoiceGender.MALE),
    MALE_2("m2", VoiceGender.MALE),
    MALE_3("m3", VoiceGender.MALE),
    AUTO("auto", null),
    ;

    companion object {
        /**
         * A null or unknown string gives null rather than throwing.
         */
        fun fromWire(value: String?): VoiceChoice? = entries.firstOrNull { it.wire == value }

        /**
         * Resolves a stored preference into a usable choice. [OWN] needs an enrolled sample, so
         * without one it falls back to [FEMALE_1]. An unknown or missing preference becomes [OWN]
         * once a sample exists, [FEMALE_1] otherwise.
         */
        fun resolve(stored: String?, hasOwnVoice: Boolean): VoiceChoice {
            val picked = fromWire(stored)
            return when {
                // Checked before the null case so a stored OWN without a sample still lands on
                // FEMALE_1.
                picked == OWN && !hasOwnVoice -> FEMALE_1
                picked == null -> if (hasOwnVoice) OWN else FEMALE_1
                else -> picked
            }
        }

        /**
         * Resolves the voice for one message. Only an explicit pick other than [OWN] or [AUTO]
         * is kept as is; otherwise the voice is [FEMALE_1] without an enrolled sample, [OWN] when
         * cloning is enabled, and [AUTO] otherwise.
         */
        fun resolveFor(stored: String?, hasOwnVoice: Boolean, cloneEnabled: Boolean): VoiceChoice {
            // A stored OWN or AUTO counts as no pick, so ("clone", true, false) gives AUTO.
            val picked = fromWire(stored)?.takeIf { it != OWN && it != AUTO }
            return picked
                ?: when {
                    !hasOwnVoice -> FEMALE_1
                    cloneEnabled -> OWN
                    else -> AUTO
                }
        }
    }
}
