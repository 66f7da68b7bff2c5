/*
 * Drives the favourites panel's group rows ("pills") for a live channel and for a radio station.
 * Each test creates a group in the preferences after entering the app, opens the item's panel and
 * clicks "Ajouter", then "Retirer". It checks the group's members through the store objects after
 * each click. The channel test reaches its panel with a held OK in non-touch mode and first makes
 * the channel a favourite. The station test opens its panel with a long-click semantics action and
 * checks that the group itself survives being emptied.
 */
package com.callalor.tv.erictvinstaller.iptv

import android.app.Application
import android.content.Context
import android.view.KeyEvent
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.platform.app.InstrumentationRegistry
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The group rows of a channel's (a station's) favourites panel put it in a group and take it out. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h540dp-land-television-xhdpi")
class FavoriteGroupEditorTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val app: Application get() = ApplicationProvider.getApplicationContext()
    /**
     * Getters read the preferences again on each use. profile throws if no profile is active, so
     * it is only read after enterApp.
     */
    private val prefs get() = app.getSharedPreferences("iptv_prefs", Context.MODE_PRIVATE)
    private val profile get() = prefs.getString("active_user_profile_id", null)!!

    /**
     * Only clickable nodes count, so plain labels with the same text are not matched as pills.
     */
    private fun pill(text: String) = compose.onAllNodes(hasText(text) and hasClickAction())
    private fun clickPill(text: String) {
        // Waits before clicking because the pill's text changes between "Ajouter" and "Retirer"
        // only after the stores are written.
        compose.waitFor("no « $text » pill") { pill(text).fetchSemanticsNodes().isNotEmpty() }
        pill(text).onFirst().performClick()
    }

    @Test fun aChannelJoinsAGroupAndLeavesIt() {
        // Non-touch mode is needed for the channel list to hold focus and for the OK key to reach
        // the focused channel.
        InstrumentationRegistry.getInstrumentation().setInTouchMode(false)
        seedDemoSubscription(app)
        ActivityScenario.launch(IptvMainActivity::class.java).use { scenario ->
            compose.enterApp(app)
            // The group is created after enterApp, because the active profile id is only set from
            // that point.
            TvFavoriteGroupsStore.createGroup(prefs, profile, "Sport")
            compose.onAllNodesWithText("TV en direct").onFirst().performClick()
            // OK held on the focused channel opens its panel, which takes the focus: the next OK makes it a favourite.
            compose.waitForFocusOn("Chaîne Deux")
            // Key down, then 600 ms on the composition clock, then key up: a press held that long
            // counts as a long OK.
            scenario.onActivity { it.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_CENTER)) }
            compose.mainClock.advanceTimeBy(600)
            scenario.onActivity { it.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_CENTER)) }
            compose.waitForFocusOn("Ajouter aux favoris")
            // Sent through the top window, which is the panel when it shows as a dialog.
            compose.press(scenario, KeyEvent.KEYCODE_DPAD_CENTER)
            // 102 is expected to be the focused channel's id in the seeded catalogue.
            compose.waitFor("OK never makes the channel a favourite") { TvRadioFavoritesStore.getIds(prefs, profile, ContentType.LIVE) == listOf(102) }

            clickPill("Ajouter")
            compose.waitFor("the channel never joins the group") { TvFavoriteGroupsStore.getIdsForGroup(prefs, profile, "Sport") == listOf(102) }
            clickPill("Retirer")
            compose.waitFor("the channel never leaves the group") { TvFavoriteGroupsStore.getIdsForGroup(prefs, profile, "Sport").isEmpty() }
            // Once the channel is out of the group, the same pill must offer "Ajouter" again.
            compose.waitFor("the pill does not offer « Ajouter » again") { pill("Ajouter").fetchSemanticsNodes().isNotEmpty() }
        }
    }

    @Test fun aStationJoinsAGroupAndLeavesIt() {
        seedDemoSubscription(app)
        ActivityScenario.launch(IptvMainActivity::class.java).use {
            compose.enterApp(app)
            RadioUiStore.createGroup(prefs, profile, "Jazz")
            compose.onAllNodesWithText("Radio").onFirst().performClick()
            val station = hasText("Radio Une") and hasClickAction()
            compose.waitFor("the station is never listed") { compose.onAllNodes(station).fetchSemanticsNodes().isNotEmpty() }
            // A long-click semantics action stands in for a long press on the station, which opens
            // its panel.
            compose.onAllNodes(station).onFirst().performSemanticsAction(SemanticsActions.OnLongClick)

            clickPill("Ajouter")
            compose.waitFor("the station never joins the group") { RadioUiStore.getIdsForGroup(prefs, profile, "Jazz") == listOf(201) }
            clickPill("Retirer")
            compose.waitFor("the station never leaves the group") { RadioUiStore.getIdsForGroup(prefs, profile, "Jazz").isEmpty() }
            // Emptying the group leaves the group "Jazz" itself in the list.
            assertEquals(listOf("Jazz"), RadioUiStore.getGroupNames(prefs, profile))
        }
    }
}
