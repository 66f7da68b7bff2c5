/*
 * Exercises the episode chooser of « La Série » three ways: from the player of episode 1, from the
 * series detail with a digit key, and with Left from the jump button once episode 1 is watched.
 * Focus is read from the Focused semantics property after advancing the Compose test clock,
 * because the chooser moves focus from delayed effects. The playing episode is read from the media
 * URIs of the live VLC sessions and matched on episode ids 5001 and 5002. Keys are pressed on the
 * root node, so they reach whichever node holds focus.
 */
package com.callalor.tv.erictvinstaller.iptv

import android.app.Application
import android.content.Context
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performKeyInput
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.pressKey
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.platform.app.InstrumentationRegistry
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The series' episode chooser, opened from an episode's player and from the series detail (« Épisodes »). */
@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h540dp-land-television-xhdpi")
class SeriesEpisodeChooserTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val app: Application get() = ApplicationProvider.getApplicationContext()

    @Test fun thePlayerOfAnEpisodePlaysAnotherEpisodeChosenInTheSeason() {
        seedDemoSubscription(app)
        ActivityScenario.launch(IptvMainActivity::class.java).use {
            compose.enterApp(app)
            openSeries()
            // Fires the OnClick semantics action, as a remote's OK does, rather than a touch
            // click.
            compose.waitForText("Lecture S1E1").performSemanticsAction(SemanticsActions.OnClick)
            // The URI fragment "/5001." matches episode id 5001 followed by its file extension.
            compose.waitFor("episode 1 never plays") { playingUrls().any { it.contains("/5001.") } }
            // The player's « Épisodes » (the detail's own button stays behind it): the season's episodes, on the one playing.
            compose.waitFor("no episodes entry in the player") { clickable("Épisodes").size > 1 }
            // The wait above required two matches, so index 1 exists here.
            compose.onAllNodes(hasText("Épisodes") and hasClickAction())[1].performSemanticsAction(SemanticsActions.OnClick)
            // The chooser opens with focus on the episode that is playing.
            compose.waitFor("the chooser never focused episode 1") { focusedCard("E1 · Épisode 1") }
            assertShown("E2 · Épisode 2")
            // Down then OK, as the remote does: episode 2 replaces episode 1.
            compose.onRoot().performKeyInput { pressKey(Key.DirectionDown) }
            compose.waitFor("episode 2 never focused") { focusedCard("E2 · Épisode 2") }
            compose.onRoot().performKeyInput { pressKey(Key.DirectionCenter) }
            // Each poll advances the test clock by 100 ms, so the delayed player switch can run;
            // up to 60 s in all.
            compose.waitFor("episode 2 never plays", 60_000) { compose.mainClock.advanceTimeBy(100); playingUrls().any { it.contains("/5002.") } }
            // The player header names the episode now playing.
            compose.waitForText("La Série · S1E2")
        }
    }

    @Test fun theJumpPadsDigitsFocusThatEpisode() {
        seedDemoSubscription(app)
        ActivityScenario.launch(IptvMainActivity::class.java).use {
            compose.enterApp(app)
            openSeries()
            // From the detail there is a single « Épisodes » node, so onNodeWithText finds it
            // without ambiguity.
            compose.onNodeWithText("Épisodes").performSemanticsAction(SemanticsActions.OnClick)
            compose.waitFor("the chooser never focused episode 1") { focusedCard("E1 · Épisode 1") }
            // A digit opens the pad with it; OK there focuses episode 2.
            compose.onRoot().performKeyInput { pressKey(Key.Two) }
            // The pad shows the digit it was opened with.
            compose.waitForText("Épisode n° 2")
            compose.onRoot().performKeyInput { pressKey(Key.DirectionCenter) }
            compose.waitFor("episode 2 never focused") { focusedCard("E2 · Épisode 2") }
            // No « Épisode n° » text remains, proving OK both moved the focus and closed the pad.
            check(compose.onAllNodes(hasText("Épisode n°", substring = true)).fetchSemanticsNodes().isEmpty()) { "the pad stayed open" }
        }
    }

    /** With « Continuer » in the header (episode 1 watched), left from « Aller à l'épisode » goes to it, not to the seasons. */
    @Test fun leftFromTheJumpButtonGoesToContinue() {
        // Leaves touch mode so focus behaves as under D-pad navigation, which Left needs.
        InstrumentationRegistry.getInstrumentation().setInTouchMode(false)
        seedDemoSubscription(app)
        ActivityScenario.launch(IptvMainActivity::class.java).use {
            compose.enterApp(app)
            // The profile id is read after enterApp has chosen a profile; it becomes empty if none
            // is stored.
            val profileId = app.getSharedPreferences("iptv_prefs", Context.MODE_PRIVATE).getString("active_user_profile_id", null).orEmpty()
            // Episode 1 is marked watched before the series opens, so the header shows « Continuer
            // S1E2 ».
            WatchedStore.markWatched(WatchedStore.prefsFor(app), profileId, SeriesProgressStore.episodeContentKey(5001))
            openSeries()
            compose.onNodeWithText("Épisodes").performSemanticsAction(SemanticsActions.OnClick)
            compose.waitFor("« Aller à l'épisode » never focused") {
                // RequestFocus may throw while the button is not yet composed, so it is retried on
                // each poll.
                runCatching { compose.onNode(hasText("Aller à l'épisode") and hasClickAction()).performSemanticsAction(SemanticsActions.RequestFocus) }
                focusedCard("Aller à l'épisode")
            }
            compose.onRoot().performKeyInput { pressKey(Key.DirectionLeft) }
            compose.waitFor("« Continuer S1E2 » never focused") { focusedCard("Continuer S1E2") }
        }
    }

    private fun openSeries() {
        compose.onNodeWithText("Séries").performClick()
        compose.waitForText("La Série", 60_000).performClick()
        compose.waitForText("Saison 1", 60_000)
    }

    private fun clickable(text: String) = compose.onAllNodes(hasText(text) and hasClickAction()).fetchSemanticsNodes()

    /** The chooser's focus moves come from effects with short delays, which run as the Compose test clock advances. */
    private fun focusedCard(text: String): Boolean {
        // Every call advances the clock by 100 ms, so a polling wait moves time forward step by
        // step.
        compose.mainClock.advanceTimeBy(100)
        return compose.onAllNodes(hasText(text, substring = true) and hasClickAction() and SemanticsMatcher.expectValue(SemanticsProperties.Focused, true))
            .fetchSemanticsNodes().isNotEmpty()
    }

    private fun assertShown(text: String) = check(compose.onAllNodes(hasText(text, substring = true) and hasClickAction()).fetchSemanticsNodes().isNotEmpty()) { "« $text » not shown" }

    /**
     * The session list is copied under its own lock before being read. Sessions without a player
     * or media are dropped, and each media object is released once its URI has been read.
     */
    private fun playingUrls(): List<String> = synchronized(liveVlcSessions) { liveVlcSessions.toList() }.mapNotNull { session ->
        session.mediaPlayer?.media?.let { media -> media.uri.toString().also { media.release() } }
    }
}
