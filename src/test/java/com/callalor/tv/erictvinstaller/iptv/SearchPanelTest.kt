package com.callalor.tv.erictvinstaller.iptv

import android.app.Application
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasAnyDescendant
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isFocusable
import androidx.compose.ui.test.isFocused
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performKeyInput
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.pressKey
import androidx.compose.ui.input.key.Key
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.platform.app.InstrumentationRegistry
import java.io.File
import com.callalor.tv.erictvinstaller.iptv.sync.XtreamRepository
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/**
 * The search panel's result rows (AppRootSearchPanelItemsIndexed3): OK on a found channel's tile starts that channel;
 * OK on a found film's poster opens its detail in the films section; OK on a found guide programme (SearchProgramResultItem)
 * starts its channel; an ended one is listed under « Replay » and plays as a replay.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h540dp-land-television-xhdpi")
class SearchPanelTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val app: Application get() = ApplicationProvider.getApplicationContext()

    @Test fun okOnAFoundChannelStartsIt() = okOnTheFoundResult("chaine une", "Chaîne Une", shows = "Infos")

    @Test fun okOnAFoundFilmOpensItsDetail() = okOnTheFoundResult("film", "Le Film (2020)", shows = "Lecture")

    /** A programme of the XMLTV guide on air now: its title lists it in « En ce moment » on its channel's tile, OK starts the channel. */
    @Test fun okOnAFoundProgrammeStartsItsChannel() {
        val now = System.currentTimeMillis() / 1000
        val catalogue = JSONObject(File("stubs/data/xtream/catalogue.json").readText())
        catalogue.getJSONObject("epg").put("101", JSONArray()
            .put(JSONObject().put("title", "Le magazine Télé du soir").put("start_timestamp", now - 600).put("stop_timestamp", now + 3000)))
        // Typed without its accent.
        okOnTheFoundResult("magazine tele", "Le magazine Télé du soir", shows = "Infos", catalogue = catalogue, rowLabel = "En ce moment (1)") {
            runBlocking { assertNull(XmlTvEpgStore(app).syncFromPortal(XtreamRepository(app, "pl1").buildApiFromPrefs()!!, "pl1")) }
        }
    }

    /** A programme of the guide that has ended, on a channel with catch-up: « Replay » lists it, OK plays it as a replay. */
    @Test fun okOnAnEndedProgrammePlaysItsReplay() {
        val now = System.currentTimeMillis() / 1000
        val catalogue = JSONObject(File("stubs/data/xtream/catalogue.json").readText())
        catalogue.getJSONObject("epg").put("101", JSONArray().put(JSONObject().put("title", "Le documentaire d'hier")
            .put("start_timestamp", now - 90_000).put("stop_timestamp", now - 86_400).put("has_archive", 1)))
        okOnTheFoundResult("documentaire", "Le documentaire d'hier", shows = "Retour au direct", catalogue = catalogue, rowLabel = "Replay (1)") {
            runBlocking { assertNull(XmlTvEpgStore(app).syncFromPortal(XtreamRepository(app, "pl1").buildApiFromPrefs()!!, "pl1")) }
        }
    }

    /**
     * Types [query] in the search field (after [beforeSearch]), waits for [rowLabel] when given, presses Down to the
     * result showing [title] (the first of the first row), presses OK and waits for [shows].
     */
    @OptIn(ExperimentalTestApi::class)
    private fun okOnTheFoundResult(
        query: String, title: String, shows: String,
        catalogue: JSONObject = JSONObject(File("stubs/data/xtream/catalogue.json").readText()),
        rowLabel: String? = null, beforeSearch: () -> Unit = {},
    ) {
        InstrumentationRegistry.getInstrumentation().setInTouchMode(false)
        startPlayerPortal(catalogue)
        ActivityScenario.launch(IptvMainActivity::class.java).use {
            compose.enterApp(app)
            beforeSearch()
            compose.waitForText("Recherche").performClick()
            compose.waitFor("no search field") { compose.onAllNodes(hasSetTextAction()).fetchSemanticsNodes().isNotEmpty() }
            compose.onNode(hasSetTextAction()).performTextInput(query)
            rowLabel?.let { compose.waitForText(it) }
            val result = isFocusable() and hasAnyDescendant(hasText(title, substring = true))
            // Down from the field goes to the first result row (SearchFieldKeyHandler).
            compose.waitFor("« $title » not found") { compose.onAllNodes(result).fetchSemanticsNodes().isNotEmpty() }
            compose.onNode(hasSetTextAction()).performKeyInput { pressKey(Key.DirectionDown) }
            // The row takes the focus 40 ms later (FocusResultRow), on the Compose test clock.
            compose.mainClock.advanceTimeBy(100)
            compose.waitFor("Down from the field missed « $title »") { compose.onAllNodes(result and isFocused()).fetchSemanticsNodes().isNotEmpty() }
            compose.onNode(result).performKeyInput { pressKey(Key.DirectionCenter) }
            compose.waitForText(shows, 60_000)
        }
    }
}
