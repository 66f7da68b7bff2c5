package com.callalor.tv.erictvinstaller.iptv

import android.app.Application
import android.content.Context
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The player's « Historique » lists the channel watched before (the profile's last channels) and plays it. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h540dp-land-television-xhdpi")
class PlayerHistoryTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val app: Application get() = ApplicationProvider.getApplicationContext()

    @Test fun theHistoryMenuListsTheChannelPlayedBefore() {
        seedDemoSubscription(app)
        ActivityScenario.launch(IptvMainActivity::class.java).use {
            compose.enterApp(app)
            // « Chaîne Deux » was watched before, long enough to count.
            val prefs = app.getSharedPreferences("iptv_prefs", Context.MODE_PRIVATE)
            RecentlyPlayedStore.push(prefs, prefs.getString("active_user_profile_id", null), ContentType.LIVE, 102, "pl1")
            compose.onNodeWithText("TV en direct").performClick()
            compose.waitForText("Chaîne Une").performClick()
            compose.waitForText("Historique").performClick()
            // The row: when it was played, then the channel (the list behind the player says « Chaîne Deux » alone).
            compose.waitFor("the history never lists Chaîne Deux") {
                compose.onAllNodesWithText("  Chaîne Deux", substring = true).fetchSemanticsNodes().isNotEmpty()
            }
            compose.onAllNodesWithText("  Chaîne Deux", substring = true)[0].performClick()
            compose.waitFor("Chaîne Deux never played") {
                compose.onAllNodesWithText("Chaîne Deux").fetchSemanticsNodes().size >= 2 &&
                    compose.onAllNodesWithText("  Chaîne Deux", substring = true).fetchSemanticsNodes().isEmpty()
            }
        }
    }
}
