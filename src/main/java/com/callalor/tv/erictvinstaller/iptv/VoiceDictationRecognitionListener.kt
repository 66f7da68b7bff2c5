/*
 * Turns Android speech recognizer callbacks into Compose state updates. The ready, speech-start
 * and end-of-speech callbacks update the status text, and partial hypotheses fill the partial
 * text. A final result either passes its trimmed first hypothesis to onResult or turns retry back
 * on. The shared one-element terminal array latches once a result is delivered or a hard error
 * starts the keyboard fallback. After that, the partial, result and error callbacks return early,
 * so neither outgoing callback can fire twice.
 */
package com.callalor.tv.erictvinstaller.iptv

import android.os.Bundle
import android.speech.RecognitionListener
import android.speech.SpeechRecognizer
import androidx.compose.runtime.MutableState

/**
 * Callbacks Android SpeechRecognizer — états Compose uniquement.
 */
private class VoiceDictationRecognitionListener(
    private val listeningState: MutableState<Boolean>,
    private val canRetryState: MutableState<Boolean>,
    private val statusState: MutableState<String>,
    private val partialTextState: MutableState<String>,
    private val terminal: BooleanArray,
    private val onKeyboardFallback: () -> Unit,
    private val onResult: (String) -> Unit,
) : RecognitionListener {

    override fun onReadyForSpeech(params: Bundle?) {
        listeningState.value = true
        canRetryState.value = false
        statusState.value = "Parle maintenant\u2026"
    }

    override fun onBeginningOfSpeech() {
        statusState.value = "J'\u00e9coute\u2026"
    }

    override fun onRmsChanged(rmsdB: Float) = Unit

    override fun onBufferReceived(buffer: ByteArray?) = Unit

    override fun onEndOfSpeech() {
        statusState.value = "Un instant\u2026"
    }

    override fun onPartialResults(partialResults: Bundle?) {
        // Ignore late partial hypotheses once the session has ended, so the shown text stays as it
        // was.
        if (terminal[0]) return
        val partial = partialResults
            ?.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION)
            ?.firstOrNull()
            ?.takeIf { it.isNotBlank() }
            ?: return
        partialTextState.value = partial
    }

    override fun onResults(results: Bundle?) {
        if (terminal[0]) return
        val text = results
            ?.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION)
            ?.firstOrNull()
            ?.trim()
            .orEmpty()
        // Only a non-blank first hypothesis counts; for example "  " trims to empty and leaves the
        // session open for a retry.
        if (text.isNotBlank()) {
            terminal[0] = true
            onResult(text)
            return
        }
        listeningState.value = false
        canRetryState.value = true
        statusState.value = "Je n'ai rien entendu."
    }

    override fun onError(error: Int) {
        if (terminal[0]) return
        // No match and speech timeout can be retried. Every other error code ends the session for
        // good and switches to keyboard input.
        when (error) {
            SpeechRecognizer.ERROR_NO_MATCH,
            SpeechRecognizer.ERROR_SPEECH_TIMEOUT,
            -> {
                listeningState.value = false
                canRetryState.value = true
                statusState.value = "Je n'ai rien entendu."
            }
            // Client, réseau, permission, serveur indisponible, etc.
            else -> {
                terminal[0] = true
                onKeyboardFallback()
            }
        }
    }

    override fun onEvent(eventType: Int, params: Bundle?) = Unit
}
