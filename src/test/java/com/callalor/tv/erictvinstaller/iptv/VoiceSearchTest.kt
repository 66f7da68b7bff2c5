/*
 * Tests that a voice result fills the search field and runs the search. With the microphone
 * permission granted, the test opens Recherche and taps the voice button. It waits until a
 * recognizer has been created, feeds it one result, then waits for the text field to hold that
 * text and for the film result count to show.
 */
package com.callalor.tv.erictvinstaller.iptv

import android.Manifest
import android.app.Application
import android.os.Bundle
import android.speech.SpeechRecognizer
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowSpeechRecognizer

/** Voice search: Android's recognizer (Robolectric's stand-in) hears a title, which becomes the query and is searched. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h540dp-land-television-xhdpi")
class VoiceSearchTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val app: Application get() = ApplicationProvider.getApplicationContext()

    @Test fun aVoiceResultFillsTheQuery() {
        seedDemoSubscription(app)
        // Granted before launch, so the permission is already held when the voice button is
        // pressed.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        ActivityScenario.launch(IptvMainActivity::class.java).use {
            compose.enterApp(app)
            compose.waitForText("Recherche").performClick()
            compose.waitForText("Recherche vocale").performClick()
            // triggerOnResults needs a recognizer instance, so the test waits for one instead of
            // reading it right after the click.
            compose.waitFor("the recognizer never listens") { ShadowSpeechRecognizer.getLatestSpeechRecognizer() != null }
            val heard = Bundle().apply { putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, arrayListOf("le film")) }
            shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).triggerOnResults(heard)
            // The node must both accept text input and hold "le film", so a label with the same
            // text elsewhere does not satisfy the wait.
            compose.waitFor("the query is not the heard text") { compose.onAllNodes(hasSetTextAction() and hasText("le film")).fetchSemanticsNodes().isNotEmpty() }
            // "Films (1)" shows that the heard query was searched and matched one film of the
            // seeded catalogue.
            compose.waitForText("Films (1)")
        }
    }
}
