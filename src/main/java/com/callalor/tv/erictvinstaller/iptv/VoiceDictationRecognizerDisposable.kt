/*
 * Effect disposal result that cancels, then destroys, the given speech recognizer, so any
 * listening stops before the recognizer is released.
 */
package com.callalor.tv.erictvinstaller.iptv

import android.speech.SpeechRecognizer
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope

private class VoiceDictationRecognizerDisposable(
    private val scope: DisposableEffectScope,
    private val recognizer: SpeechRecognizer,
) : DisposableEffectResult {
    override fun dispose() {
        // Les deux appels sont tentés indépendamment ; les échecs sont ignorés.
        runCatching { recognizer.cancel() }
        runCatching { recognizer.destroy() }
    }
}
