/*
 * Supplies a fixed passage for the user to read aloud in each language, and counts its words.
 * `passageFor` is a `when` expression over `Language` with no `else` branch, so a new language
 * value will not compile until it has a passage here. `wordCount` splits that same passage, so
 * editing a passage changes its count with no other edit.
 */
package com.fennobex.clavier

import com.fennobex.clavier.translation.Language

/**
 * The passage the user reads aloud to record their voice.
 */
object VoiceReadingText {

    /**
     * The text to read in [language], written in that language.
     */
    fun passageFor(language: Language): String = when (language) {
        // French puts a space before the question mark, so `wordCount` counts the lone "?" as a
        // word of its own.
        Language.FRENCH -> "Bonjour, je suis allé ce matin au marché acheter du pain, des pommes et un peu " +
            "de fromage. Il faisait beau, alors j’ai pris le temps de marcher le long de la rivière. " +
            "Est-ce que tu veux venir avec moi demain ? Nous pourrions déjeuner ensemble vers midi, " +
            "puis aller voir la vieille église."
        // Punctuation attached to a word, as in "morning." or "tomorrow?", stays part of that
        // token and adds no extra count.
        Language.ENGLISH -> "Good morning. This morning I walked to the market to buy bread, apples and a " +
            "little cheese. The weather was beautiful, so I decided to follow the river for a while. Would " +
            "you like to come with me tomorrow? We could have lunch together around noon, then visit the old church."
        Language.SPANISH -> "Buenos días. Esta mañana fui al mercado a comprar pan, manzanas y un poco de queso. " +
            "Hacía un día precioso, así que decidí caminar a lo largo del río. ¿Quieres venir conmigo mañana? " +
            "Podríamos almorzar juntos hacia el mediodía y después visitar la iglesia antigua."
        // This passage and the Romanian one have extra sentences that the others lack, so word
        // counts differ between languages.
        Language.PORTUGUESE -> "Bom dia! Esta manhã fui ao mercado comprar pão, maçãs e um pouco de queijo. " +
            "Comprei também um bolo de canela para a sobremesa, e falei com o senhor da banca sobre o tempo " +
            "que vai fazer no fim de semana. Estava um dia lindo, por isso decidi caminhar ao longo do rio. " +
            "Queres vir comigo amanhã? Podíamos almoçar juntos ao meio-dia e depois visitar a igreja antiga."
        // The compiler resolves these escapes, so this string is split and counted as if its
        // letters were typed directly.
        Language.ROMANIAN -> "Bun\u0103 ziua! Diminea\u021b\u0103 am mers la pia\u021b\u0103 s\u0103 cump\u0103r p\u00e2ine, mere \u0219i pu\u021bin br\u00e2nz\u0103. " +
            "Am luat \u0219i o pr\u0103jitur\u0103 cu nuci pentru desert, iar v\u00e2nz\u0103torul mi-a spus cum va fi vremea la " +
            "sf\u00e2r\u0219itul s\u0103pt\u0103m\u00e2nii. Era o zi frumoas\u0103, a\u0219a c\u0103 am hot\u0103r\u00e2t s\u0103 merg pe malul r\u00e2ului. Vrei s\u0103 " +
            "vii cu mine m\u00e2ine? Am putea m\u00e2nca \u00eempreun\u0103 la amiaz\u0103, apoi s\u0103 vizit\u0103m biserica veche."
        // The curly apostrophe in "po’" is not whitespace, so "po’" counts as one word.
        Language.ITALIAN -> "Buongiorno! Stamattina sono andato al mercato a comprare del pane, delle mele " +
            "e un po’ di formaggio. Faceva bel tempo, così ho preso il tempo di camminare lungo il fiume. " +
            "Vuoi venire con me domani? Potremmo pranzare insieme verso mezzogiorno, poi andare a visitare " +
            "la vecchia chiesa."
        Language.GERMAN -> "Guten Morgen! Heute Morgen bin ich auf den Markt gegangen, um Brot, Äpfel und " +
            "ein bisschen Käse zu kaufen. Das Wetter war schön, deshalb habe ich mir Zeit genommen, am Fluss " +
            "entlang zu spazieren. Möchtest du morgen mit mir kommen? Wir könnten gegen Mittag zusammen essen " +
            "und danach die alte Kirche besichtigen."
    }

    /** The number of words in the passage for [language]. */
    fun wordCount(language: Language): Int = passageFor(language).split(Regex("""\s+""")).count { it.isNotBlank() }
}
