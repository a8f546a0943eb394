package com.fennobex.clavier

import com.fennobex.clavier.DictationStep.Deliver
import com.fennobex.clavier.DictationStep.Report
import com.fennobex.clavier.translation.SpeechAudio
import com.fennobex.clavier.translation.SpeechVideo
import com.fennobex.clavier.translation.VoiceFailure
import com.fennobex.clavier.translation.VoiceKind
import com.fennobex.clavier.translation.VoiceOutcome
import com.fennobex.clavier.translation.VoiceTranslation
import org.junit.Assert.assertEquals
import org.junit.Test

class VoiceDictationTest {
    private val audio = SpeechAudio(byteArrayOf(1))
    private val video = SpeechVideo(byteArrayOf(2))

    private fun ok(text: String, translation: String, audio: SpeechAudio?) =
        VoiceOutcome.Success(VoiceTranslation(text, translation, audio, VoiceKind.DEFAULT, video))

    @Test
    fun `a translation needs a transcript, a translation and audio`() {
        val failed = VoiceOutcome.Failure(VoiceFailure.TOO_LARGE)
        assertEquals(Report(VoiceFailure.TOO_LARGE), VoiceDictation.afterVoice(failed))
        assertEquals(Report(VoiceFailure.NO_SPEECH), VoiceDictation.afterVoice(ok(" ", "Olá", audio)))
        assertEquals(Report(VoiceFailure.NO_SPEECH), VoiceDictation.afterVoice(ok("Salut", "", null)))
        assertEquals(Report(VoiceFailure.INVALID_RESPONSE), VoiceDictation.afterVoice(ok("Salut", "Olá", null)))
        assertEquals(Deliver("Olá", audio, VoiceKind.DEFAULT, video), VoiceDictation.afterVoice(ok("Salut", " Olá\n", audio)))
    }

    @Test
    fun `the original needs only audio and is always in the cloned voice`() {
        val failed = VoiceOutcome.Failure(VoiceFailure.NO_SAMPLE)
        assertEquals(Report(VoiceFailure.NO_SAMPLE), VoiceDictation.afterOriginal(failed))
        assertEquals(Report(VoiceFailure.INVALID_RESPONSE), VoiceDictation.afterOriginal(ok("Salut", "Salut", null)))
        assertEquals(Deliver("", audio, VoiceKind.CLONE, video), VoiceDictation.afterOriginal(ok("", "", audio)))
    }
}
