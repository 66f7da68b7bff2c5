/*
 * Adds a "FRANCE FHD" category with five channels to the demo catalogue and checks how its
 * channels are sorted into FHD groups. The test focuses that category's row in the TV sidebar and
 * holds OK on it to open the manage dialog. It then picks "TNT FHD" and "beIN FHD" and confirms.
 * It checks that the sidebar shows the groups under "Groupes FHD" and that the favourites store
 * holds the right channel ids for each group, for the profile found in the preferences' keys.
 */
package com.callalor.tv.erictvinstaller.iptv

import android.app.Application
import android.content.Context
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.SemanticsMatcher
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
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/**
 * The provider's "FRANCE FHD" category offers its channels as FHD groups (its manage
 * dialog, long OK in the TV sidebar); the groups picked show under "Groupes FHD" in the sidebar.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h540dp-land-television-xhdpi")
class FranceFhdGroupsTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val app: Application get() = ApplicationProvider.getApplicationContext()

    /**
     * Category "3" gets channels 501 to 505, numbered 10 to 14. TF1 and France 2 should fall in
     * TNT FHD and both beIN channels in beIN FHD. Paris Première falls in neither of the two
     * groups picked.
     */
    private fun catalogueWithFranceFhd(): JSONObject {
        val catalogue = JSONObject(File("stubs/data/xtream/catalogue.json").readText())
        catalogue.getJSONArray("live_categories").put(JSONObject().put("category_id", "3").put("category_name", "FRANCE FHD"))
        listOf(501 to "FR: TF1 FHD", 502 to "FR: beIN SPORTS 1 FHD", 503 to "FR: France 2 FHD", 504 to "FR: beIN SPORTS 2 FHD", 505 to "FR: Paris Première FHD")
            .forEachIndexed { i, (id, name) ->
                catalogue.getJSONArray("live_streams").put(
                    JSONObject().put("num", 10 + i).put("name", name).put("stream_type", "live").put("stream_id", id)
                        .put("stream_icon", "").put("added", "1700000000").put("category_id", "3")
                )
            }
        return catalogue
    }

    /**
     * A substring match inside a dialog, so that the same label in the sidebar behind the dialog
     * is not matched.
     */
    private fun inDialog(text: String): SemanticsMatcher = hasText(text, substring = true) and hasAnyAncestor(isDialog())

    private fun clickInDialog(text: String) {
        compose.waitFor("« $text » never shown in a dialog") { compose.onAllNodes(inDialog(text)).fetchSemanticsNodes().isNotEmpty() }
        compose.onAllNodes(inDialog(text)).onFirst().performClick()
    }

    @OptIn(ExperimentalTestApi::class)
    @Test fun pickedFranceFhdGroupsJoinTheSidebar() {
        // Non-touch mode lets the sidebar row take the focus and receive the held key.
        InstrumentationRegistry.getInstrumentation().setInTouchMode(false)
        seedDemoSubscription(app, catalogueWithFranceFhd())
        ActivityScenario.launch(IptvMainActivity::class.java).use {
            compose.enterApp(app)
            compose.onAllNodesWithText("TV en direct").onFirst().performClick()
            val row = hasText("FRANCE FHD") and hasClickAction()
            compose.waitFor("the France FHD category is not in the sidebar") { compose.onAllNodes(row).fetchSemanticsNodes().isNotEmpty() }
            // The channel list takes the focus once its channels are there: the sidebar row takes it after that.
            compose.waitForText("Chaîne Une")
            // The focus request is repeated on each poll, because the channel list can take the
            // focus back after the row got it.
            compose.waitFor("the category row never takes the focus") {
                compose.onAllNodes(row).onFirst().performSemanticsAction(SemanticsActions.RequestFocus)
                compose.onAllNodes(row and isFocused()).fetchSemanticsNodes().isNotEmpty()
            }
            // Key down only, with no key up, so the key stays held while the clock advances below.
            compose.onAllNodes(row).onFirst().performKeyInput { keyDown(Key.DirectionCenter) }
            // The sidebar's long OK fires after 450 ms held (CategoryKeyHandler), on the composition's clock.
            compose.mainClock.advanceTimeBy(600)
            clickInDialog("Choisir les groupes FHD")
            clickInDialog("TNT FHD")
            clickInDialog("beIN FHD")
            clickInDialog("Valider")
            compose.waitFor("the FHD groups never show in the sidebar") {
                compose.onAllNodes(hasText("beIN FHD") and hasClickAction()).fetchSemanticsNodes().isNotEmpty()
            }
            compose.onNode(hasText("Groupes FHD") and hasClickAction()).assertExists()
            val prefs = app.getSharedPreferences("iptv_prefs", Context.MODE_PRIVATE)
            // The profile id is the suffix of the first "fav_live_groups_" key; first throws if
            // the picks wrote no such key.
            val profileId = prefs.all.keys.first { it.startsWith("fav_live_groups_") }.removePrefix("fav_live_groups_")
            assertEquals(listOf("TNT FHD", "beIN FHD"), TvFavoriteGroupsStore.getGroupNames(prefs, profileId))
            // 501 and 503 (TF1 and France 2) form TNT FHD; 505, Paris Première, is in neither
            // group.
            assertEquals(listOf(501, 503), TvFavoriteGroupsStore.getIdsForGroup(prefs, profileId, "TNT FHD"))
            assertEquals(listOf(502, 504), TvFavoriteGroupsStore.getIdsForGroup(prefs, profileId, "beIN FHD"))
        }
    }
}
