/*
 * Tests profile sync v2 against AccountServerStub, which keeps one sync unit per "client/unit"
 * with values, updatedAtMs and rev. freshInstall wipes both preference files and writes only the
 * connection and profile p1. until polls while advancing the main looper, and cycle runs one
 * forced cycle directly. The tests cover favourites pushed by the activity's own cycle and pulled
 * by a second install, a push after a change notice, a conflict settled by time, and a favourite
 * merge that keeps a local removal.
 */
package com.callalor.tv.erictvinstaller.iptv.remote

import android.app.Application
import android.content.Context
import android.os.Looper
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.callalor.tv.erictvinstaller.iptv.ContentType
import com.callalor.tv.erictvinstaller.iptv.IptvMainActivity
import com.callalor.tv.erictvinstaller.iptv.TvRadioFavoritesStore
import com.callalor.tv.stubs.AccountServerStub
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** Profile sync v2 against the account server stub: the foreground cycle, the mutation push, the merges. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h540dp-land-television-xhdpi")
class ProfileSyncV2Test {
    private val app: Application get() = ApplicationProvider.getApplicationContext()
    private val prefs get() = app.getSharedPreferences("iptv_prefs", Context.MODE_PRIVATE)
    private val stub = AccountServerStub(mapOf("tok-1" to "client-1")).start()

    /** A fresh install of the account: nothing local but the connection and the profile. */
    private fun freshInstall(device: String) {
        prefs.edit().clear().commit()
        // Clearing the v2 preferences as well drops the earlier install's sync state, so the next
        // launch behaves as a new device.
        ProfileSyncV2Manager.v2Prefs(app).edit().clear().commit()
        prefs.edit().putBoolean("iptv_remote_managed", true).putString("iptv_remote_client_id", "client-1")
            .putString("iptv_remote_session_token", "tok-1").putString("iptv_remote_device_id", device)
            .putString("user_profiles_json", """[{"id":"p1","name":"Léa","subscriptionId":"sub-1"}]""")
            .putString("active_user_profile_id", "p1").commit()
    }

    /**
     * Polls for up to 30 seconds, advancing the main looper by 250 ms of clock time per turn so
     * that delayed posts run. check throws "never reached" on timeout.
     */
    private fun until(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 30_000
        while (!done()) {
            check(System.currentTimeMillis() < end) { "never reached" }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250))
            Thread.sleep(50)
        }
    }

    /**
     * Gives a key's stored value within a unit, or null when the unit or the key is absent.
     */
    private fun onServer(unit: String, key: String): String? =
        stub.syncUnits["client-1/$unit"]?.values?.optJSONObject(key)?.optString("value")

    private fun cycle() = runBlocking { ProfileSyncV2Families.runCycle(app, forcePull = true) }

    @Test fun aFavouritePushedByTheForegroundCycleIsPulledByAFreshInstall() {
        freshInstall("dev-1")
        TvRadioFavoritesStore.saveIds(prefs, "p1", ContentType.LIVE, listOf(11, 12))
        ActivityScenario.launch(IptvMainActivity::class.java).use {
            // The first install counts as pushed only once both the favourites and the profile
            // list are on the server.
            until { onServer("tv_favorites", "fav_live_p1") == "[11,12]" && onServer("profiles", "user_profiles_json") != null }
        }

        // The second install has another device id and none of the first install's local data, so
        // the ids can only come from the server.
        freshInstall("dev-2")
        ActivityScenario.launch(IptvMainActivity::class.java).use {
            until { TvRadioFavoritesStore.getIds(prefs, "p1", ContentType.LIVE) == listOf(11, 12) }
        }
    }

    @Test fun aChangeNoticeIsPushedAfterTheDebounce() {
        freshInstall("dev-1")
        cycle()
        prefs.edit().putString("fav_radio_p1", "[5]").commit()
        // No cycle is run here, so the push must come from the change notice. The clock time that
        // until advances lets any delay before that push pass.
        ProfileDataSyncManager.markDirty(app)
        until { onServer("radio_favorites", "fav_radio_p1") == "[5]" }
    }

    @Test fun aConflictKeepsTheNewerOfTheTwoPayloads() {
        freshInstall("dev-1")
        prefs.edit().putString("recent_live_p1", "[1,2]").commit()
        cycle()
        val state = stub.syncUnits.getValue("client-1/recents")
        // Replaces the unit's values, dates them and bumps rev under the state's lock, as a push
        // from another device would.
        fun otherInstall(value: String, atMs: Long) = synchronized(state) {
            state.values = JSONObject().put("recent_live_p1", JSONObject().put("type", "string").put("value", value))
            state.updatedAtMs = atMs
            state.rev++
        }

        // Another install pushed an older list while this one changed its own: this one's stays, and is pushed.
        otherInstall("[9]", 1_000L)
        prefs.edit().putString("recent_live_p1", "[3]").commit()
        cycle()
        // The other push is dated 1_000, before the local change, so "[3]" stays and is pushed.
        assertEquals("[3]", prefs.getString("recent_live_p1", null))
        assertEquals("[3]", onServer("recents", "recent_live_p1"))

        // A newer one from the other install wins over an older local change.
        prefs.edit().putString("recent_live_p1", "[4]").commit()
        cycle()
        // Dated a minute ahead, this push is newer than the local "[5]" written just after, so
        // "[7]" replaces it.
        otherInstall("[7]", System.currentTimeMillis() + 60_000L)
        prefs.edit().putString("recent_live_p1", "[5]").commit()
        cycle()
        assertEquals("[7]", prefs.getString("recent_live_p1", null))
    }

    @Test fun aFavouriteRemovedHereStaysRemovedWhenMergedWithAnotherInstallsAdditions() {
        freshInstall("dev-1")
        TvRadioFavoritesStore.saveIds(prefs, "p1", ContentType.LIVE, listOf(11, 12))
        cycle()
        val state = stub.syncUnits.getValue("client-1/tv_favorites")
        synchronized(state) {
            // Only the value and rev change here. updatedAtMs keeps the time of this install's
            // last push.
            state.values.put("fav_live_p1", JSONObject().put("type", "string").put("value", "[11,12,13]"))
            state.rev++
        }
        TvRadioFavoritesStore.saveIds(prefs, "p1", ContentType.LIVE, listOf(11))
        cycle()
        // The merge keeps the server's addition of 13 and the local removal of 12, and the result
        // is pushed back as "[11,13]".
        assertEquals(listOf(11, 13), TvRadioFavoritesStore.getIds(prefs, "p1", ContentType.LIVE))
        assertEquals("[11,13]", onServer("tv_favorites", "fav_live_p1"))
    }
}
