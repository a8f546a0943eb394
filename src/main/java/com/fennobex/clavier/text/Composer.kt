package com.fennobex.clavier.text

/**
 * Tampon de composition : mot en cours, position du curseur, corrections
 * en attente d'annulation, mais aucune connaissance d'Android. Tout
 * type/insère/remplace passe par ici — ne jamais écrire directement dans
 * le StringBuilder — sinon le curseur se désynchronise silencieusement.
 *
 * Accepte un [AutoCorrector] nullable (jamais de correction s'il manque).
 */
class Composer(private var corrector: AutoCorrector?) {

    private val buffer = StringBuilder()
    var cursor: Int = 0
        private set

    /** Correction juste appliquée, qui peut être annulée une fois. */
    private data class Correction(
        val original: String,
        val corrected: String,
        val separator: Char
    )

    private var lastCorrection: Correction? = null

    private var isCorrectionSuppressed = false

    val text: String get() = buffer.toString()

    fun setCorrector(corrector: AutoCorrector?) {
        this.corrector = corrector
    }

    /** Déplace le curseur sans toucher au texte. Cesse de proposer la dernière correction si la position change. */
    fun moveTo(position: Int) {
        // Out-of-range positions are clamped to the buffer bounds.
        var target = position.coerceIn(0, buffer.length)
        // Si l'on atterrit entre les deux moitiés d'une paire de substitution,
        // on recule d'un cran sur la paire entière.
        if (target in 1 until buffer.length &&
            buffer[target].isLowSurrogate() && buffer[target - 1].isHighSurrogate()
        ) {
            target--
        }
        // The undo is only offered while the cursor stays exactly behind the correction.
        if (target != cursor) {
            lastCorrection = null
            // An undone word is spared only until the cursor leaves it.
            isCorrectionSuppressed = false
        }
        cursor = target
    }

    /** Tape un caractère : peut corriger le mot précédent si ce caractère en est le séparateur. */
    fun type(ch: Char) {
        if (TextNormalizer.isWordChar(ch)) {
            put(ch.toString())
            // Typing a letter after a correction ends the chance to undo it.
            lastCorrection = null
            return
        }

        val word = currentWord()
        // After an undo, the next separator leaves the restored word alone once.
        val correction = if (isCorrectionSuppressed || word.isEmpty()) null else corrector?.correct(word)
        if (correction != null) {
            // The replacement comes before put(), so the separator lands after the corrected word.
            // Example: "bonjor" (6) becomes "bonjour" (7), and the cursor moves +1.
            buffer.replace(cursor - word.length, cursor, correction)
            cursor += correction.length - word.length
            lastCorrection = Correction(word, correction, ch)
        } else {
            lastCorrection = null
        }
        isCorrectionSuppressed = false
        put(ch.toString())
    }

    /** Insère un texte brut au curseur. */
    fun insert(text: String) {
        put(text)
        lastCorrection = null
    }

    /** Efface un caractère, ou annule la dernière correction si elle est encore devant le curseur. */
    fun backspace() {
        val correction = lastCorrection
        // Cleared first, so an undo is attempted only once, whatever the outcome.
        lastCorrection = null
        val before = buffer.substring(0, cursor)
        // The undo applies only if the corrected word and its own separator sit right before the
        // cursor.
        if (correction != null && before.endsWith(correction.corrected + correction.separator)) {
            // The +1 removes the separator too. Undoing "ça " back to "ca" moves the cursor by 2 -
            // 3 = -1.
            val length = correction.corrected.length + 1
            buffer.replace(cursor - length, cursor, correction.original)
            cursor += correction.original.length - length
            // Without this flag, the next separator would correct the restored word again.
            isCorrectionSuppressed = true
        } else if (cursor > 0) {
            // Si le code d'avant est dans une paire de substitution, on supprime
            // les deux moitiés d'un coup.
            val removeCount = if (cursor >= 2 &&
                buffer[cursor - 1].isLowSurrogate() && buffer[cursor - 2].isHighSurrogate()
            ) 2 else 1
            buffer.delete(cursor - removeCount, cursor)
            cursor -= removeCount
        }
    }

    /** Mot actuellement composé, avant le curseur. */
    fun currentWord(): String {
        val before = buffer.substring(0, cursor)
        // This is empty right after a separator or at the start of the buffer.
        return before.takeLastWhile { TextNormalizer.isWordChar(it) }
    }

    /** Remplace le mot en cours par [word] suivi d'une espace. */
    fun applySuggestion(word: String) {
        val typed = currentWord()
        // Only the typed prefix is replaced. "bon" becomes "bonjour ", and the cursor moves +5.
        buffer.replace(cursor - typed.length, cursor, "$word ")
        cursor += word.length + 1 - typed.length
        lastCorrection = null
        isCorrectionSuppressed = false
    }

    /**
     * Vrai si le premier caractère tapé prendrait une majuscule : rien
     * d'autre que des blancs avant le curseur, ou juste après une fin de
     * phrase suivie d'au moins un blanc.
     */
    fun isAtSentenceStart(): Boolean {
        val before = buffer.substring(0, cursor)
        val trimmed = before.trimEnd()
        if (trimmed.isEmpty()) return true
        // Whitespace must follow the punctuation: "Fin." gives false, "Fin. " gives true.
        return trimmed.last() in SENTENCE_ENDINGS && trimmed.length < before.length
    }

    fun clear() {
        buffer.setLength(0)
        cursor = 0
        lastCorrection = null
        isCorrectionSuppressed = false
    }

    private fun put(text: String) {
        buffer.insert(cursor, text)
        cursor += text.length
    }

    private companion object {
        const val SENTENCE_ENDINGS = ".!?…"
    }
}
