/*
 * Checks the AI mode of the search section on a TV-sized screen. It seeds a demo subscription from
 * the stub catalogue and starts an AI search stub holding one token. That same token is saved as
 * the remote account token before IptvMainActivity launches. The Compose UI is then driven by its
 * visible texts. An empty question must show "Recherche vide." with the stub's request counter
 * still at zero. A typed question must show the proposal and clear that message.
 */
package com.callalor.tv.erictvinstaller.iptv

import android.app.Application
import android.content.Context
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.callalor.tv.erictvinstaller.iptv.remote.RemoteConfigPrefs
import com.callalor.tv.stubs.AiSearchStub
import java.io.File
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** AI mode of the search section: an empty question is refused before any request, a question gets the proxy's proposal. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h540dp-land-television-xhdpi")
class AiSearchTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val app: Application get() = ApplicationProvider.getApplicationContext()

    @Test fun anEmptyQuestionIsRefusedAndAQuestionReturnsAProposal() {
        val catalogue = JSONObject(File("stubs/data/xtream/catalogue.json").readText())
        seedDemoSubscription(app, catalogue)
        // The stub's token set is {"tok-ai"}, the value written as the remote account token next,
        // so the app's requests carry a token the stub holds.
        val ai = AiSearchStub(setOf("tok-ai"), catalogue).start()
        app.getSharedPreferences("iptv_prefs", Context.MODE_PRIVATE).edit()
            .putString(RemoteConfigPrefs.KEY_REMOTE_ACCOUNT_TOKEN, "tok-ai").commit()
        ActivityScenario.launch(IptvMainActivity::class.java).use {
            compose.enterApp(app)
            compose.waitForText("Recherche").performClick()
            // The toggle is clicked while its label reads "désactivé", so asking happens with AI
            // mode switched on.
            compose.waitForText("Mode IA : désactivé").performClick()

            compose.waitForText("Demander à l'IA").performClick()
            compose.waitForText("Recherche vide.")
            // A zero count shows the empty question was refused in the app, before any request
            // reached the stub.
            assertEquals(0, ai.requests.get())

            compose.onNode(hasSetTextAction()).performTextInput("le film")
            compose.onNodeWithTextExact("Demander à l'IA").performClick()
            compose.waitForText("Voici 1 proposition pour « le film ».")
            compose.waitForText("• Le Film (2020) — Correspond à « film »")
            assertTrue(compose.onAllNodesWithText("Recherche vide.").fetchSemanticsNodes().isEmpty())
            assertEquals(2, ai.requests.get())
        }
    }

    /**
     * hasText with its defaults matches the node's full text, case-sensitive, not a substring.
     */
    private fun androidx.compose.ui.test.junit4.ComposeTestRule.onNodeWithTextExact(text: String) =
        onNode(androidx.compose.ui.test.hasText(text))
}
