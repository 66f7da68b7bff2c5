/*
 * Launches the activity on the demo subscription, enters the app and types into the search field,
 * found as the node with a set-text semantics action. Each query waits for a counted result
 * heading and for a focusable row holding the expected title. The first test reuses the field for
 * two queries, clearing it between them, and checks that the film heading is gone once the channel
 * query replaces it. The second starts a TMDB stub, so an actor's name, which no catalogue title
 * contains, still yields the film through its credits.
 */
package com.callalor.tv.erictvinstaller.iptv

import android.app.Application
import androidx.compose.ui.test.hasAnyDescendant
import androidx.compose.ui.test.isFocusable
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.callalor.tv.stubs.TmdbStub
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The search section as the menu opens it: a typed title finds the film, an unaccented one the channel, an actor's name his films (TMDB stub). */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h540dp-land-television-xhdpi")
class SearchSectionTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val app: Application get() = ApplicationProvider.getApplicationContext()

    @Test fun aTypedTitleFindsTheFilmAndTheChannel() {
        seedDemoSubscription(app)
        ActivityScenario.launch(IptvMainActivity::class.java).use {
            compose.enterApp(app)
            compose.waitForText("Recherche").performClick()
            // The search field is the only node with a set-text action; this waits until it has
            // been composed.
            compose.waitFor("no search field") { compose.onAllNodes(hasSetTextAction()).fetchSemanticsNodes().isNotEmpty() }

            compose.onNode(hasSetTextAction()).performTextInput("film")
            // The heading carries the result count, so "Films (1)" also proves there is exactly
            // one film.
            compose.waitForText("Films (1)")
            // Requiring a focusable node whose descendant shows the title matches the row a remote
            // can land on, not just any text.
            compose.waitFor("no film row") { compose.onAllNodes(isFocusable() and hasAnyDescendant(hasText("Le Film (2020)"))).fetchSemanticsNodes().isNotEmpty() }

            // Clearing first keeps the second query from being appended to "film".
            compose.onNode(hasSetTextAction()).performTextClearance()
            // Typed without accents, it still has to match « Chaîne Une ».
            compose.onNode(hasSetTextAction()).performTextInput("chaine une")
            compose.waitForText("Chaînes (1)")
            compose.waitFor("no channel row") { compose.onAllNodes(isFocusable() and hasAnyDescendant(hasText("Chaîne Une"))).fetchSemanticsNodes().isNotEmpty() }
            // No films heading remains, so the results reflect only the new query.
            assertEquals(0, compose.onAllNodesWithText("Films (1)").fetchSemanticsNodes().size)
        }
    }

    @Test fun searchingAnActorsNameListsTheCatalogueFilmsOfTheirTmdbCredits() {
        seedDemoSubscription(app)
        // Serves the TMDB responses from the JSON file, so the person lookup needs no network.
        TmdbStub(File("stubs/data/tmdb/tmdb.json")).start()
        ActivityScenario.launch(IptvMainActivity::class.java).use {
            compose.enterApp(app)
            compose.waitForText("Recherche").performClick()
            compose.waitFor("no search field") { compose.onAllNodes(hasSetTextAction()).fetchSemanticsNodes().isNotEmpty() }
            // Paul Durand plays in TMDB 550, the provider TMDB id of "Le Film (2020)"; his name is in no catalogue title.
            compose.onNode(hasSetTextAction()).performTextInput("Paul Durand")
            // A film heading appears even though the typed words occur in no title.
            compose.waitForText("Films (1)")
            compose.waitFor("no film row") { compose.onAllNodes(isFocusable() and hasAnyDescendant(hasText("Le Film (2020)"))).fetchSemanticsNodes().isNotEmpty() }
        }
    }
}
