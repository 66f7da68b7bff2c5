/*
 * Starts IptvMainActivity under Robolectric against AccountServerStub and checks the start-up work
 * of an account-managed profile: bootstrap, device reset, playback sync and TV preferences. Each
 * test first seeds the "iptv_prefs" SharedPreferences through connectedProfile, because the
 * activity reads them when it launches. It then polls through startPlayerUntil until the effect
 * shows in the prefs, the profile's Room database or the stub's maps, and only then asserts. The
 * stub's maps serve both as the server's data the app pulls and as the record of what the app
 * pushed.
 */
package com.callalor.tv.erictvinstaller.iptv.remote

import android.app.Application
import android.content.Context
import android.os.Looper
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.callalor.tv.erictvinstaller.iptv.IptvMainActivity
import com.callalor.tv.erictvinstaller.iptv.TvUserPreferencesStore
import com.callalor.tv.erictvinstaller.iptv.UserDataScope
import com.callalor.tv.erictvinstaller.iptv.UserDataTombstones
import com.callalor.tv.erictvinstaller.iptv.WatchedStore
import com.callalor.tv.erictvinstaller.iptv.WatchedSyncState
import com.callalor.tv.erictvinstaller.iptv.db.PlaybackEntity
import com.callalor.tv.erictvinstaller.iptv.db.UserDatabase
import com.callalor.tv.erictvinstaller.iptv.waitFor
import com.callalor.tv.erictvinstaller.iptv.waitForText
import com.callalor.tv.stubs.AccountServerStub
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** What the player's start does with a connected account: bootstrap, reset from the server, playback round. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h540dp-land-television-xhdpi")
class RemoteStartSyncTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val app: Application get() = ApplicationProvider.getApplicationContext()
    private val prefs get() = app.getSharedPreferences("iptv_prefs", Context.MODE_PRIVATE)
    /**
     * The stub accepts only "tok-1" and maps it to "client-1", the same pair connectedProfile
     * writes, so the app's requests pass both the 401 token check and the 403 client check.
     */
    private val stub = AccountServerStub(mapOf("tok-1" to "client-1")).start()

    /**
     * Uses commit() rather than apply(), so the values are written before the activity is
     * launched. The returned scope is the key the tests use in stub.playback and
     * TvUserPreferencesStore.
     */
    private fun connectedProfile(): String {
        prefs.edit().putBoolean("iptv_remote_managed", true).putString("iptv_remote_client_id", "client-1")
            .putString("iptv_remote_session_token", "tok-1").putString("iptv_remote_device_id", "dev-1")
            .putString("user_profiles_json", """[{"id":"p1","name":"Léa","subscriptionId":"sub-1"}]""")
            .putString("active_user_profile_id", "p1").commit()
        return UserDataScope.forCurrentSubscription(prefs, "p1")
    }

    /**
     * Polls for up to 30 s of wall time. idleFor runs what is posted on the main looper within 250
     * ms of virtual time, and the sleep gives background threads real time to reach the stub. A
     * condition that never holds throws IllegalStateException "never reached". The activity is
     * closed once the loop ends.
     */
    private fun startPlayerUntil(done: () -> Boolean) {
        ActivityScenario.launch(IptvMainActivity::class.java).use {
            val end = System.currentTimeMillis() + 30_000
            while (!done()) {
                check(System.currentTimeMillis() < end) { "never reached" }
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250))
                Thread.sleep(50)
            }
        }
    }

    @Test fun theBootstrapAppliesTheServersAccountStateAndPreferences() {
        val scope = connectedProfile()
        stub.accounts["client-1"] = JSONObject().put("status", "active").put("message", "Bienvenue Léa")
            .put("trailerProxy", JSONObject().put("url", " https://trailers.example/ ").put("token", "tk"))
        // bootstrap.php looks this up as "clientId/profileId" and sends back only the inner
        // "preferences" object.
        stub.tvPreferences["client-1/p1"] = JSONObject().put("preferences", JSONObject().put("updatedAtMs", 5_000L)
            .put("appearance", JSONObject().put("posterBorderColor", "#FF8800").put("posterBorderWidth", 3)))

        // The bootstrap stamps its time before it writes the preferences: wait for both.
        startPlayerUntil {
            prefs.getLong(RemoteConfigPrefs.KEY_REMOTE_LAST_BOOTSTRAP_AT_MS, 0L) > 0L && TvUserPreferencesStore.load(prefs).profiles.containsKey(scope)
        }
        assertEquals("Bienvenue Léa", prefs.getString(RemoteConfigPrefs.KEY_REMOTE_MESSAGE, null))
        // The server sends the URL with surrounding spaces and a trailing slash; the stored value
        // is expected trimmed and without the slash.
        assertEquals("https://trailers.example", prefs.getString("trailer_proxy_url", null))
        val appearance = TvUserPreferencesStore.load(prefs).profiles.getValue(scope).appearance
        assertEquals("#FF8800", appearance.posterBorderColor)
        assertEquals(3, appearance.posterBorderWidth)
    }

    @Test fun aResetOfAllDevicesOnTheServerWipesTheLocalData() {
        connectedProfile()
        prefs.edit().putStringSet("fav_live_p1", setOf("11")).putString("home_sections_v3_p1", "cache").commit()
        WatchedStore.markWatched(WatchedStore.prefsFor(app), "p1", "vod:7")
        // Version 2 is reported to the app in bootstrap's deviceReset.version. The wait below ends
        // once the app records that version as applied.
        stub.resetVersions["client-1"] = 2L

        startPlayerUntil { prefs.getLong(RemoteConfigPrefs.KEY_REMOTE_DEVICE_RESET_APPLIED_VERSION, 0L) == 2L }
        assertNull(prefs.getStringSet("fav_live_p1", null))
        assertNull(prefs.getString("home_sections_v3_p1", null))
        WatchedStore.clearLegacyKeysCache()
        assertTrue(WatchedStore.loadAll(WatchedStore.prefsFor(app), "p1").isEmpty())
    }

    @Test fun aPlaybackRoundPushesLocalProgressAndPullsTheServers() {
        val scope = connectedProfile()
        val dao = UserDatabase.get(app, "p1").userDao()
        runBlocking {
            dao.upsertPlayback(PlaybackEntity("vod:7", "VOD", 7, title = "Film", posterUrl = null, positionMs = 90_000L, durationMs = 5_400_000L, updatedAtMs = 2_000L))
        }
        WatchedStore.markWatched(WatchedStore.prefsFor(app), "p1", "ep:3")
        // Another install of the account left its progress of another film on the server.
        RemotePlaybackSyncManager.postPlaybackPayload(
            prefs, "client-1", scope,
            listOf(PlaybackEntity("vod:9", "VOD", 9, title = "Autre", posterUrl = null, positionMs = 60_000L, durationMs = 3_600_000L, updatedAtMs = 3_000L)),
            UserDataTombstones(), WatchedSyncState(), emptySet(), false, PlaybackMutationHint(),
        )!!

        // The post above already created this entry, so the !! cannot fail on the first poll.
        val onServer = { stub.playback["client-1/$scope"]!!.getJSONArray("items").toString() }
        // Waits for all three directions of the round: the local vod:7 pushed, the remote vod:9
        // pulled into Room and the local ep:3 pushed as watched.
        startPlayerUntil {
            "\"vod:7\"" in onServer() && runBlocking { dao.getPlayback("vod:9") } != null &&
                stub.playback["client-1/$scope"]!!.getJSONObject("watched").getJSONObject("watchedKeys").has("ep:3")
        }
        // The pulled row keeps the server's position, 60 000 ms.
        assertEquals(60_000L, runBlocking { dao.getPlayback("vod:9") }!!.positionMs)
        UserDatabase.purgeProfileDatabase(app, "p1")
    }

    @Test fun preferencesPushedFromOneInstallArePulledOnAnother() {
        connectedProfile()
        ActivityScenario.launch(IptvMainActivity::class.java).use {
            // A long press on the profile name "Léa" opens its settings, where the start page is
            // chosen.
            compose.waitForText("Léa").performTouchInput { longClick() }
            compose.waitForText("Page de démarrage").performClick()
            compose.waitForText("Séries").performClick()
            // Waiting for the checked label makes sure the choice was applied before saving.
            compose.waitForText("✓ Séries")
            compose.onNodeWithText("Enregistrer").performClick()
            compose.waitFor("never pushed") { stub.tvPreferences["client-1/p1"] != null }
        }
        assertEquals("series", stub.tvPreferences.getValue("client-1/p1").getJSONObject("preferences").getJSONObject("startPage").getString("mode"))

        // Another install of the same account: nothing local, its own device id.
        prefs.edit().clear().commit()
        val scope = connectedProfile()
        prefs.edit().putString("iptv_remote_device_id", "dev-2").commit()
        // Only the server can supply "series" here, through bootstrap's preferences for
        // client-1/p1, since the local preferences were cleared.
        startPlayerUntil { TvUserPreferencesStore.load(prefs).profiles[scope]?.startPage?.mode == "series" }
    }
}
