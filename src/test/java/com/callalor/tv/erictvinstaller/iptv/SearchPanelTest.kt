package com.callalor.tv.erictvinstaller.iptv

import android.app.Application
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasAnyDescendant
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isFocusable
import androidx.compose.ui.test.isFocused
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performKeyInput
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.pressKey
import androidx.compose.ui.input.key.Key
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.platform.app.InstrumentationRegistry
import java.io.File
import org.json.JSONObject
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/**
 * The search panel's result rows (AppRootSearchPanelItemsIndexed3): OK on a found channel's tile starts that channel;
 * OK on a found film's poster opens its detail in the films section.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h540dp-land-television-xhdpi")
class SearchPanelTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val app: Application get() = ApplicationProvider.getApplicationContext()

    @Test fun okOnAFoundChannelStartsIt() = okOnTheFoundResult("chaine une", "Chaîne Une", shows = "Infos")

    @Test fun okOnAFoundFilmOpensItsDetail() = okOnTheFoundResult("film", "Le Film (2020)", shows = "Lecture")

    /** Types [query] in the search field, focuses the result titled [title], presses OK and waits for [shows]. */
    @OptIn(ExperimentalTestApi::class)
    private fun okOnTheFoundResult(query: String, title: String, shows: String) {
        InstrumentationRegistry.getInstrumentation().setInTouchMode(false)
        startPlayerPortal(JSONObject(File("stubs/data/xtream/catalogue.json").readText()))
        ActivityScenario.launch(IptvMainActivity::class.java).use {
            compose.enterApp(app)
            compose.waitForText("Recherche").performClick()
            compose.waitFor("no search field") { compose.onAllNodes(hasSetTextAction()).fetchSemanticsNodes().isNotEmpty() }
            compose.onNode(hasSetTextAction()).performTextInput(query)
            val result = isFocusable() and hasAnyDescendant(hasText(title))
            compose.waitFor("« $title » never takes the focus") {
                runCatching { compose.onNode(result).performSemanticsAction(SemanticsActions.RequestFocus) }
                compose.onAllNodes(result and isFocused()).fetchSemanticsNodes().isNotEmpty()
            }
            compose.onNode(result).performKeyInput { pressKey(Key.DirectionCenter) }
            compose.waitForText(shows, 60_000)
        }
    }
}
