/*
 * Checks that hiding a live category removes it from the TV sidebar and that the settings bring it
 * back. The test adds a category "FR | Info" with one channel to the demo catalogue and seeds it
 * as the subscription before launch. It then walks the screens in order: the live section, focus
 * on the category row, a long OK, the manage dialog's hide action, then the settings' unhide
 * action and back to the live section. Each step waits on the previous one's result through
 * waitFor, so a missing node fails with that step's message.
 */
package com.callalor.tv.erictvinstaller.iptv

import android.app.Application
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.isFocused
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performKeyInput
import androidx.compose.ui.test.performSemanticsAction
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

/** A category hidden from its manage dialog (long OK in the TV sidebar) leaves the sidebar until the settings show it again. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h540dp-land-television-xhdpi")
class HiddenCategoryTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val app: Application get() = ApplicationProvider.getApplicationContext()

    @OptIn(ExperimentalTestApi::class)
    @Test fun aHiddenCategoryLeavesTheSidebar() {
        InstrumentationRegistry.getInstrumentation().setInTouchMode(false)
        // Category 3 gets one live stream (501) pointing to it, so the new category has a channel
        // and can appear in the sidebar next to the demo's "FR | Généralistes".
        val catalogue = JSONObject(File("stubs/data/xtream/catalogue.json").readText())
        catalogue.getJSONArray("live_categories").put(JSONObject().put("category_id", "3").put("category_name", "FR | Info"))
        catalogue.getJSONArray("live_streams").put(JSONObject().put("num", 10).put("name", "Info Continu").put("stream_type", "live")
            .put("stream_id", 501).put("stream_icon", "").put("added", "1700000000").put("category_id", "3"))
        seedDemoSubscription(app, catalogue)
        ActivityScenario.launch(IptvMainActivity::class.java).use {
            compose.enterApp(app)
            compose.onAllNodesWithText("TV en direct").onFirst().performClick()
            // The matcher requires a click action, which keeps only the clickable sidebar row and
            // not any other text showing the category name.
            val row = hasText("FR | Info") and hasClickAction()
            compose.waitFor("the category is not in the sidebar") { compose.onAllNodes(row).fetchSemanticsNodes().isNotEmpty() }
            // Waiting for a demo channel makes sure the list has loaded before the test moves the
            // focus.
            compose.waitForText("Chaîne Une")
            // RequestFocus is retried inside the wait until the row reports focus, because the row
            // can exist before it is able to take focus.
            compose.waitFor("the category row never takes the focus") {
                compose.onAllNodes(row).onFirst().performSemanticsAction(SemanticsActions.RequestFocus)
                compose.onAllNodes(row and isFocused()).fetchSemanticsNodes().isNotEmpty()
            }
            // Only a key down is sent, with no key up. Advancing the composition clock 600 ms
            // keeps OK held, so the press counts as the long OK that opens the manage dialog.
            compose.onAllNodes(row).onFirst().performKeyInput { keyDown(Key.DirectionCenter) }
            compose.mainClock.advanceTimeBy(600)
            // Only the "Masquer la catégorie" node inside a dialog matches, so the click lands on
            // the dialog's action.
            val hide = hasText("Masquer la catégorie") and hasAnyAncestor(isDialog())
            compose.waitFor("the manage dialog never opens") { compose.onAllNodes(hide).fetchSemanticsNodes().isNotEmpty() }
            compose.onAllNodes(hide).onFirst().performClick()
            // The hidden row must leave the sidebar.
            compose.waitFor("the hidden category is still in the sidebar") { compose.onAllNodes(row).fetchSemanticsNodes().isEmpty() }
            // The demo category must stay, so only the hidden category was removed.
            compose.onNode(hasText("FR | Généralistes") and hasClickAction()).assertExists()
            // The settings show it again.
            compose.onAllNodesWithText("Paramètres").onFirst().performClick()
            // After the unhide action, the live section is opened again to see the sidebar
            // rebuilt.
            compose.waitForText("Réafficher les catégories masquées").performClick()
            compose.onAllNodesWithText("TV en direct").onFirst().performClick()
            compose.waitFor("the category never comes back") { compose.onAllNodes(row).fetchSemanticsNodes().isNotEmpty() }
        }
    }
}
