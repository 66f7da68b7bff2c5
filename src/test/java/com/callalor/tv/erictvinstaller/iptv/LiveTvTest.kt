package com.callalor.tv.erictvinstaller.iptv

import android.app.Application
import android.content.Context
import android.view.KeyEvent
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performKeyInput
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.pressKey
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.platform.app.InstrumentationRegistry
import com.callalor.tv.stubs.SportsFeedStub
import com.callalor.tv.stubs.TvProgrammeStub
import com.callalor.tv.erictvinstaller.iptv.db.AppDatabase
import com.callalor.tv.erictvinstaller.iptv.sync.XtreamRepository
import com.callalor.tv.stubs.XtreamPortalStub
import java.io.File
import java.time.LocalDate
import java.time.LocalTime
import java.time.OffsetDateTime
import java.time.ZoneId
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.util.TimeZone
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/**
 * Live TV and the programme guide from IptvMainActivity, on the portal and tv-programme.com stubs.
 * One journey per class: a second entry into the app in the same JVM finds the first one's sync.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h540dp-land-television-xhdpi")
abstract class LiveTvJourney {
    @get:Rule val compose = createEmptyComposeRule()
    protected val app: Application get() = ApplicationProvider.getApplicationContext()
    protected val prefs get() = app.getSharedPreferences("iptv_prefs", Context.MODE_PRIVATE)

    @Before
    fun startStubs() {
        // A TV has no touch screen: out of touch mode the rows and buttons take the focus the keys need.
        InstrumentationRegistry.getInstrumentation().setInTouchMode(false)
        AppDatabase.closeInactiveDatabases(null) // Room instances outlive a test in this JVM, its files don't
        XtreamPortalStub(File("stubs/data/xtream/catalogue.json")).start()
        TvProgrammeStub(JSONObject(File("stubs/data/tvprogramme/guide.json").readText())).start()
        val playlist = JSONObject().put("id", "pl1").put("name", "Démo").put("server", "https://portal.xtream.example")
            .put("username", "demo").put("password", "demo-pass")
        prefs.edit().putString("xtream_profiles_json", JSONArray().put(playlist).toString())
            .putString("xtream_active_profile_id", "pl1").commit()
    }

    /** Chooser (sync on the first click, entry on the next), then the section of the left menu. */
    protected fun openSection(menuLabel: String) {
        compose.waitForText("Profil 1").performClick()
        compose.waitFor("home never entered") {
            compose.onAllNodesWithText(menuLabel).fetchSemanticsNodes().isNotEmpty().also { entered ->
                if (!entered && compose.onAllNodesWithText("Profil 1").fetchSemanticsNodes().isNotEmpty()) compose.onNodeWithText("Profil 1").performClick()
            }
        }
        compose.onAllNodesWithText(menuLabel).onFirst().performClick()
    }

}

class LiveTvCategoryTest : LiveTvJourney() {
    @Test fun aCategoryListsItsChannelsAndLeftGoesBackToTheSidebar() {
        ActivityScenario.launch(IptvMainActivity::class.java).use { scenario ->
            openSection("TV en direct")
            compose.waitForText("FR | Généralistes")
            compose.waitForText("Chaîne Une")
            // The list takes the focus on its first row; Left goes back to the sidebar, on the category shown.
            compose.waitForFocusOn("Chaîne Deux")
            compose.press(scenario, KeyEvent.KEYCODE_DPAD_LEFT)
            compose.waitForFocusOn("FR | Généralistes")
        }
    }
}

class LiveTvGuideRowsTest : LiveTvJourney() {
    @Test fun theVisibleChannelsShowTheirProgrammeFromTheXmltvGuide() {
        val now = System.currentTimeMillis() / 1000
        val catalogue = JSONObject(File("stubs/data/xtream/catalogue.json").readText())
        catalogue.getJSONObject("epg").put("102", JSONArray()
            .put(JSONObject().put("title", "Le magazine de la mer").put("start_timestamp", now - 600).put("stop_timestamp", now + 3600)))
        XtreamPortalStub(catalogue, File("stubs/data/xtream/media")).start()
        // The guide is on disk from an earlier sync; entering the TV section loads it.
        runBlocking { assertNull(XmlTvEpgStore(app).syncFromPortal(XtreamRepository(app, "pl1").buildApiFromPrefs()!!, "pl1")) }
        ActivityScenario.launch(IptvMainActivity::class.java).use {
            openSection("TV en direct")
            compose.waitForText("Chaîne Deux")
            // The focused row is Chaîne Une: Chaîne Deux's programme can only come from the visible
            // rows' refresh, due every 5 s.
            compose.mainClock.advanceTimeBy(5_000)
            compose.waitForText("Le magazine de la mer")
        }
    }
}

class ProgramGuideTonightTest : LiveTvJourney() {
    @Test fun tonightListsTheEveningProgrammes() {
        ActivityScenario.launch(IptvMainActivity::class.java).use {
            openSection("Programmes TV")
            compose.waitForText("Le film du soir") // listed twice by the page (guide.json): one card
            compose.onAllNodesWithText("La série du mardi").onFirst().assertExists() // also shown as the one on now at its time
            compose.onAllNodesWithText("Le journal de 20 heures").onFirst().assertExists()
            // Tomorrow's evening stays out (today's other programmes can show elsewhere as the one on now).
            assertTrue(compose.onAllNodesWithText("Le grand match").fetchSemanticsNodes().isEmpty())
        }
    }
}

class ProgramGuideReminderTest : LiveTvJourney() {
    /** Set and cancelled on tomorrow's programme; set on one starting in 4 minutes, it is due at once: "Regarder" plays its channel. */
    @OptIn(ExperimentalTestApi::class)
    @Test fun aReminderIsStoredAndCancelledAndADueOnePlaysItsChannel() {
        // The JVM's zone makes this hour 21:xx, so the programme starting in 4 minutes is in « Ce soir ».
        val zone = TimeZone.getDefault()
        TimeZone.setDefault(TimeZone.getTimeZone(ZoneOffset.ofHours((21 - OffsetDateTime.now(ZoneOffset.UTC).hour + 36) % 24 - 12)))
        try {
            val guide = JSONObject(File("stubs/data/tvprogramme/guide.json").readText())
            guide.getJSONArray("channels").getJSONObject(0).getJSONArray("programmes").put(JSONObject()
                .put("start", LocalTime.now().plusMinutes(4).format(DateTimeFormatter.ofPattern("HH:mm"))).put("title", "Le rendez-vous"))
            TvProgrammeStub(guide).start()
            ActivityScenario.launch(IptvMainActivity::class.java).use {
                openSection("Programmes TV")
                compose.waitForText("Demain").performSemanticsAction(SemanticsActions.OnClick)
                compose.waitForText("Le grand match").performClick()
                compose.waitForText("Rappel programmé")
                assertEquals(listOf("Le grand match"), ProgramGuideReminderStore.load(prefs).map { it.programTitle })
                compose.onNodeWithText("Le grand match").performClick()
                compose.waitFor("the reminder is still shown") { compose.onAllNodesWithText("Rappel programmé").fetchSemanticsNodes().isEmpty() }
                assertTrue(ProgramGuideReminderStore.load(prefs).isEmpty())

                compose.waitForText("Ce soir").performSemanticsAction(SemanticsActions.OnClick)
                compose.waitForText("Le rendez-vous").performClick()
                compose.waitForText("Rappel programmé")
                compose.mainClock.advanceTimeBy(30_000) // the reminders are looked at every 30 s
                // The dialog puts the focus on "Regarder": OK opens Chaîne Une (101).
                compose.waitForText("Regarder").performKeyInput { pressKey(Key.DirectionCenter) }
                compose.waitForText("Infos")
                val profileId = prefs.getString("active_user_profile_id", null).orEmpty()
                compose.waitFor("the reminder's channel never opened") { TvLastStateStore.load(app, profileId).streamId == "101" }
                assertTrue(ProgramGuideReminderStore.load(prefs).isEmpty())
            }
        } finally {
            TimeZone.setDefault(zone)
        }
    }
}

class ProgramGuideSportsOfTheDayTest : LiveTvJourney() {
    @Test fun todaysMatchesShowInTheSportsRowAndOkOpensTheChannel() {
        val paris = ZoneId.of("Europe/Paris")
        val match = JSONObject().put("title", "Lyon - Monaco").put("channel", "Chaîne Deux HD").put("sport", "Football")
            .put("start", LocalDate.now(paris).atTime(23, 30).atZone(paris).toOffsetDateTime().toString())
        SportsFeedStub(JSONArray().put(match).put(match)).start() // the feed repeating a broadcast shows it once
        ActivityScenario.launch(IptvMainActivity::class.java).use {
            openSection("Programmes TV")
            compose.waitForText("Aujourd'hui")
            compose.waitForText("Lyon - Monaco").performClick()
            compose.waitForText("Infos")
            val profileId = prefs.getString("active_user_profile_id", null).orEmpty()
            compose.waitFor("the match's channel never opened") { TvLastStateStore.load(app, profileId).streamId == "102" }
        }
    }
}
