/*
 * Opens a film's detail against a TMDB stub and follows its extras with the D-pad focus model. The
 * first test goes from the film to an actor's cast card, then to the person sheet in a dialog,
 * then from one of the sheet's credits to a catalogue search for that title. The second test adds
 * a second film, with its TMDB work 551, to both the catalogue and the stub data. It then checks
 * that the "Titres similaires" row of one film opens the other film's detail. Both tests rely on
 * catalogue() renaming the demo film so that its TMDB work is kept.
 */
package com.callalor.tv.erictvinstaller.iptv

import android.app.Application
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasAnyDescendant
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.isFocusable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performKeyInput
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.pressKey
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.platform.app.InstrumentationRegistry
import com.callalor.tv.stubs.TmdbStub
import java.io.File
import org.json.JSONObject
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** A film's detail with its TMDB extras (TMDB stub): the cast and the person sheet, the similar films of the catalogue. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h540dp-land-television-xhdpi")
class DetailExtrasTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val app: Application get() = ApplicationProvider.getApplicationContext()

    @OptIn(ExperimentalTestApi::class)
    @Test fun anActorOfAFilmsCastOpensTheirSheetWithTheirCredits() {
        // Leaves touch mode, as a remote does, so that focus requests and key presses on focusable
        // nodes behave as on a TV.
        InstrumentationRegistry.getInstrumentation().setInTouchMode(false)
        seedDemoSubscription(app, catalogue())
        TmdbStub(File("stubs/data/tmdb/tmdb.json")).start()
        ActivityScenario.launch(IptvMainActivity::class.java).use {
            compose.enterApp(app)
            compose.onNodeWithText("Films").performClick()
            // The 60 s timeout leaves the film list time to load from the seeded catalogue.
            compose.waitForText("Le Grand Voyage (2020)", 60_000).performClick()
            // OK on the actor's card (the compact left menu lies over the detail's lower-left part).
            compose.waitFor("no cast card") { compose.onAllNodes(hasText("Paul Durand") and hasClickAction()).fetchSemanticsNodes().isNotEmpty() }
            // A semantics click instead of performClick: an injected touch at the card's centre
            // could land on the left menu that covers that area.
            compose.onNode(hasText("Paul Durand") and hasClickAction()).performSemanticsAction(SemanticsActions.OnClick)
            // His sheet: English biography (no French one), both films he plays in.
            compose.waitForText("French actor.")
            compose.waitFor("no credits") { compose.onAllNodes(hasText("Le Grand Voyage") and hasAnyAncestor(isDialog())).fetchSemanticsNodes().isNotEmpty() }
            // OK on a credit searches its title in the catalogue.
            val credit = compose.onNode(isFocusable() and hasAnyDescendant(hasText("Nuit Interdite")))
            // Focus first, so the DirectionCenter key below goes to the credit the way a remote's
            // OK would.
            credit.performSemanticsAction(SemanticsActions.RequestFocus)
            credit.performKeyInput { pressKey(Key.DirectionCenter) }
            // The search is shown as a text field (a node with a set-text action) that holds the
            // credit's title.
            compose.waitFor("no search for the credit") { compose.onAllNodes(hasSetTextAction() and hasText("Nuit Interdite")).fetchSemanticsNodes().isNotEmpty() }
        }
    }

    /** The demo catalogue, its film under the title of TMDB's work 550 (the detail keeps a TMDB work only under a matching title). */
    private fun catalogue() = JSONObject(File("stubs/data/xtream/catalogue.json").readText()).also {
        // Renames the first VOD stream; the "301" entry below is its vod_info, and both names must
        // match TMDB's title.
        it.getJSONArray("vod_streams").getJSONObject(0).put("name", "Le Grand Voyage (2020)")
        it.getJSONObject("vod_info").getJSONObject("301").getJSONObject("info").put("name", "Le Grand Voyage")
    }

    @Test fun aRelatedFilmOpensItsDetail() {
        // A second film of the catalogue (TMDB recommends the other works with each film).
        val catalogue = catalogue()
        // The round trip through toString makes a deep copy of the first stream. Its id, number,
        // name and TMDB id are then replaced, so the catalogue lists two separate films.
        catalogue.getJSONArray("vod_streams").put(JSONObject(catalogue.getJSONArray("vod_streams").getJSONObject(0).toString())
            .put("num", 2).put("name", "Le Retour (2021)").put("stream_id", 302).put("tmdb", "551"))
        // Without this vod_info entry under "302", the second film's detail would have no info or
        // movie_data to show.
        catalogue.getJSONObject("vod_info").put("302", JSONObject().put("info", JSONObject().put("name", "Le Retour").put("tmdb_id", "551")
            .put("releasedate", "2021-05-05").put("plot", "Un autre film.")).put("movie_data", JSONObject().put("stream_id", 302).put("name", "Le Retour (2021)")))
        val tmdb = JSONObject(File("stubs/data/tmdb/tmdb.json").readText())
        // Adds work 551 to the TMDB data so that the second film has a TMDB match, with a title
        // matching its catalogue name.
        tmdb.getJSONArray("movies").put(JSONObject().put("id", 551).put("title", "Le Retour").put("release_date", "2021-05-05")
            .put("overview", "Un autre film.").put("vote_average", 6.5).put("vote_count", 300).put("genres", listOf("Drame")))
        seedDemoSubscription(app, catalogue)
        // The stub is started with the edited JSON rather than the file, so it serves the added
        // work.
        TmdbStub(tmdb).start()
        ActivityScenario.launch(IptvMainActivity::class.java).use {
            compose.enterApp(app)
            compose.onNodeWithText("Films").performClick()
            compose.waitForText("Le Retour (2021)", 60_000).performClick()
            compose.waitForText("Titres similaires")
            // A semantics click on the similar film's card, which opens its detail.
            compose.onNode(hasText("Le Grand Voyage (2020)") and hasClickAction()).performSemanticsAction(SemanticsActions.OnClick)
            // This plot is not set in this test, so it comes from the stub data and marks the
            // first film's detail.
            compose.waitForText("Un film.")
        }
    }
}
