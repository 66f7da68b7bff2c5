/*
 * Checks the parental lock on an adult live category through the TV sidebar, and the content
 * filter behind it. catalogueWithAdultCategory adds category "3" with one stream, 900, to the stub
 * catalogue. The first two tests seed that catalogue as the subscription, enter the app and click
 * through live TV. The third calls ParentalControlManager and ParentalContentFilter directly on
 * iptv_prefs. The PIN hash is stored only after enterApp, since that is when the active profile id
 * can be read.
 */
package com.callalor.tv.erictvinstaller.iptv

import android.app.Application
import android.content.Context
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import java.io.File
import org.json.JSONArray
import org.json.JSONObject

/** A catalogue with an adult live category, as the parental tests give it to the portal stub. */
internal fun catalogueWithAdultCategory(): JSONObject {
    // The path is relative, so it resolves against the test's working directory, where the stub
    // data must be found.
    val catalogue = JSONObject(File("stubs/data/xtream/catalogue.json").readText())
    catalogue.getJSONArray("live_categories").put(JSONObject().put("category_id", "3").put("category_name", "Adultes XXX"))
    val first = catalogue.getJSONArray("live_streams").getJSONObject(0)
    // The copy is built from the first stream's JSON text, so that stream stays unchanged. Its
    // stream_id, num, name and category_id are then overwritten, giving stream 900 in category
    // "3".
    catalogue.getJSONArray("live_streams").put(JSONObject(first.toString()).put("stream_id", 900).put("num", 900)
        .put("name", "Chaîne Nuit").put("category_id", "3"))
    return catalogue
}

/** The parental lock of the TV sidebar, from IptvMainActivity: adult categories are locked by default. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h540dp-land-television-xhdpi")
class ParentalPinTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val app: Application get() = ApplicationProvider.getApplicationContext()

    // The keypad's digits (a channel row shows its number too).
    private fun typePin(pin: String) = pin.forEach { compose.onNode(hasText("$it") and hasAnyAncestor(isDialog())).performClick() }

    @Test fun anAdultCategoryOpensOnlyWithTheParentalPin() {
        seedDemoSubscription(app, catalogueWithAdultCategory())
        ActivityScenario.launch(IptvMainActivity::class.java).use {
            compose.enterApp(app)
            // The id is read after enterApp, and the !! fails the test at once if no profile is
            // active by then.
            val profileId = app.getSharedPreferences("iptv_prefs", Context.MODE_PRIVATE).getString("active_user_profile_id", null)!!
            // Only pinHash changes: copy keeps the profile's other stored parental settings.
            TvParentalStore.save(app, profileId, TvParentalStore.load(app, profileId).copy(pinHash = pinHashOf("1234")))
            compose.onNodeWithText("TV en direct").performClick()
            compose.waitForText("Adultes XXX").performClick()
            compose.waitForText("Code PIN parental")
            compose.onNodeWithText("Chaîne Nuit").assertDoesNotExist()
            // A wrong PIN shows the error and keeps the channel hidden; only 1234, whose hash was
            // saved above, opens the category.
            typePin("0000")
            compose.waitForText("Code PIN incorrect.")
            compose.onNodeWithText("Chaîne Nuit").assertDoesNotExist()
            typePin("1234")
            compose.waitForText("Chaîne Nuit")
        }
    }

    @Test fun anAdultFirstCategoryIsNotOpenedWhenTheSectionOpens() {
        val catalogue = catalogueWithAdultCategory()
        val categories = catalogue.getJSONArray("live_categories")
        // Moves the last category, the adult one appended by catalogueWithAdultCategory, to the
        // front and keeps the others in order, e.g. ids [a, b, 3] become [3, a, b].
        catalogue.put("live_categories", JSONArray().put(categories.get(categories.length() - 1)).apply {
            for (i in 0 until categories.length() - 1) put(categories.get(i))
        })
        seedDemoSubscription(app, catalogue)
        ActivityScenario.launch(IptvMainActivity::class.java).use {
            compose.enterApp(app)
            compose.onNodeWithText("TV en direct").performClick()
            compose.waitForText("Adultes XXX")
            compose.waitForText("Chaîne Une")
            compose.onNodeWithText("Chaîne Nuit").assertDoesNotExist()
        }
    }

    @Test fun theContentFilterFollowsTheProfilesProtectedGroups() {
        val prefs = app.getSharedPreferences("iptv_prefs", Context.MODE_PRIVATE)
        ParentalControlManager.applyProtection(prefs, "p1", ParentalTarget(ParentalDomain.TV_GROUP, "3", "Adultes XXX"), true, true)
        assertTrue(ParentalContentFilter.isTvStreamProtected(prefs, "p1", 900, 3))
        assertFalse(ParentalContentFilter.isTvStreamProtected(prefs, "p1", 1, 1))
        // Protection is per profile: stream 900 under p2, which applyProtection never touched, is
        // not protected, and neither is stream 1 in category 1 for p1.
        assertFalse(ParentalContentFilter.isTvStreamProtected(prefs, "p2", 900, 3))
    }
}
