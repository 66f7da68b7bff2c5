package com.callalor.tv.erictvinstaller.iptv

import android.app.Application
import android.content.Context
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performTouchInput

/** A category hidden from the TV sidebar, then shown again from the settings. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h540dp-land-television-xhdpi")
class HiddenCategoryTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val app: Application get() = ApplicationProvider.getApplicationContext()

    @Test fun aHiddenCategoryLeavesTheSidebarAndComesBackFromTheSettings() {
        seedDemoSubscription(app, catalogueWithAdultCategory())
        ActivityScenario.launch(IptvMainActivity::class.java).use {
            compose.enterApp(app)
            compose.onNodeWithText("TV en direct").performClick()
            compose.waitForText("FR | Généralistes").performTouchInput { longClick() }
            compose.waitForText("Masquer la catégorie").performClick()
            compose.waitFor("the hidden category stays in the sidebar") {
                compose.onAllNodesWithText("FR | Généralistes").fetchSemanticsNodes().isEmpty()
            }
            compose.onNodeWithText("Adultes XXX").assertExists()
            compose.onNodeWithText("Paramètres").performClick()
            compose.waitForText("Réafficher les catégories masquées").performClick()
            compose.onNodeWithText("TV en direct").performClick()
            compose.waitForText("FR | Généralistes")
        }
    }
}
