/*
 * Calls the account-server clients and sync managers against AccountServerStub, which accepts
 * token "tok-1" for client "client-1" and exposes what it stores (travel requests, backups) as
 * maps the tests read and write directly. connect() writes the remote connection preferences that
 * each call reads. The tests cover the travel mode toggle and its refusal, and a backup package
 * built and then restored after the preferences are wiped. They also cover the launcher restoring
 * a backup on start, playback progress pushed and pulled back, and the conditional summary fetch
 * with its etag followed by a remote delete.
 */
package com.callalor.tv.erictvinstaller.iptv.remote

import android.app.Application
import android.content.Context
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.callalor.tv.erictvinstaller.LauncherActivity
import com.callalor.tv.erictvinstaller.iptv.UserDataTombstones
import com.callalor.tv.erictvinstaller.iptv.WatchedSyncState
import com.callalor.tv.erictvinstaller.iptv.db.PlaybackEntity
import com.callalor.tv.erictvinstaller.iptv.db.UserDatabase
import com.callalor.tv.stubs.AccountServerStub
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import android.os.Looper

/** The account-server calls that are in the build, against the account server stub. */
@RunWith(RobolectricTestRunner::class)
class AccountServerSyncTest {
    private val app: Application get() = ApplicationProvider.getApplicationContext()
    private val prefs get() = app.getSharedPreferences("iptv_prefs", Context.MODE_PRIVATE)
    /**
     * JUnit creates a new instance for each test, so each test starts its own stub.
     */
    private val stub = AccountServerStub(mapOf("tok-1" to "client-1")).start()

    /**
     * The token defaults to the one the stub accepts, and any other makes the server refuse.
     * commit writes the values before the following call reads them.
     */
    private fun connect(token: String = "tok-1") {
        prefs.edit().putBoolean("iptv_remote_managed", true).putString("iptv_remote_client_id", "client-1")
            .putString("iptv_remote_session_token", token).putString("iptv_remote_device_id", "dev-1").commit()
    }

    @Test fun travelModeToggleIsSentAndTheServersStateComesBack() {
        connect()
        val on = SubscriptionTravelModeClient.send(app, "client-1", "sub-1", "alice", true)
        assertTrue(on.message, on.ok)
        assertEquals(true, on.travelMode)
        assertNotNull(on.travelModeAtMs)
        // The stub stores a request under "client/subscription". The device id sent is "dev-1"
        // from the connection preferences, not an argument of send.
        val sent = stub.travel.getValue("client-1/sub-1")
        assertEquals("alice", sent.getString("username"))
        assertEquals("dev-1", sent.getString("deviceId"))

        val off = SubscriptionTravelModeClient.send(app, "client-1", "sub-1", "alice", false)
        assertEquals(false, off.travelMode)
        // Switching off returns no timestamp, and the stored request is kept with travelMode false
        // rather than removed.
        assertNull(off.travelModeAtMs)
        assertFalse(stub.travel.getValue("client-1/sub-1").getBoolean("travelMode"))
    }

    @Test fun refusedTravelRequestShowsTheServersMessage() {
        connect(token = "stale")
        val outcome = SubscriptionTravelModeClient.send(app, "client-1", "sub-2", "alice", true)
        assertFalse(outcome.ok)
        // "stale" is not in the stub's token map, so the server answers 401 and its message comes
        // back unchanged. Nothing is recorded for sub-2.
        assertEquals(401, outcome.httpCode)
        assertEquals("Jeton invalide.", outcome.message)
        assertFalse(stub.travel.containsKey("client-1/sub-2"))
    }

    @Test fun backupOfOneInstallRestoresOnAFreshOne() {
        connect()
        val profiles = """[{"id":"p1","name":"Léa"},{"id":"p2","name":"Tom"}]"""
        prefs.edit().putString("user_profiles_json", profiles).putStringSet("fav_live_p1", setOf("11", "12"))
            .putString("home_sections_v3_p1", "cache").commit()
        val watched = app.getSharedPreferences("watched_content", Context.MODE_PRIVATE)
        watched.edit().putLong("series_update_ack_v1:p1__sub__s1:42", 7_000L).commit()
        // What this install backs up is on the server under its client, as its push leaves it.
        stub.backups["client-1"] = AccountServerStub.Backup(ProfileDataSyncManager.buildLocalPackage(app, "client-1"), 5_000L, "v3")

        // Wiping both preference files and reconnecting leaves only the connection, so everything
        // else must come from the package on the server.
        prefs.edit().clear().commit()
        watched.edit().clear().commit()
        connect()
        val result = runBlocking { ProfileDataSyncManager.restoreRemotePackage(app) }!!
        assertTrue(result.restored)
        assertEquals(2, result.profileCount)
        // The only favourites written were the two live ids of p1, and the count comes back as 2.
        assertEquals(2, result.favoriteCount)
        assertEquals(profiles, prefs.getString("user_profiles_json", null))
        assertEquals(setOf("11", "12"), prefs.getStringSet("fav_live_p1", null))
        // This cached home sections value was set before the backup, yet it does not come back
        // with the restore.
        assertNull(prefs.getString("home_sections_v3_p1", null))
        // The series acknowledgement stored in the separate watched_content file is restored from
        // the same package.
        assertEquals(7_000L, watched.getLong("series_update_ack_v1:p1__sub__s1:42", 0L))
        // The backup's etag "v3" and its server time of 5_000 are stored after the restore.
        assertEquals("v3", prefs.getString("iptv_remote_profile_data_get_etag", null))
        assertEquals(5_000L, prefs.getLong("iptv_remote_profile_auto_sync_last_remote_updated_ms", 0L))
    }

    @Config(qualifiers = "w960dp-h540dp-land-television-xhdpi")
    @Test fun launcherStartWithAConnectedAccountRestoresTheServersBackup() {
        val subscription = """[{"id":"sub-1","server":"http://iptv.example","username":"u","password":"p"}]"""
        val profiles = """[{"id":"p1","name":"Léa"}]"""
        connect()
        prefs.edit().putString("xtream_profiles_json", subscription).putString("xtream_active_profile_id", "sub-1")
            .putString("user_profiles_json", profiles).commit()
        // The package is built while the profiles are set. The wipe then leaves only the
        // connection and the subscription list, without the active subscription id or the
        // profiles.
        stub.backups["client-1"] = AccountServerStub.Backup(ProfileDataSyncManager.buildLocalPackage(app, "client-1"), 5_000L, "v3")
        prefs.edit().clear().commit()
        connect()
        prefs.edit().putString("xtream_profiles_json", subscription).commit()

        ActivityScenario.launch(LauncherActivity::class.java).use {
            // The launcher restores asynchronously, so the loop turns the main looper and polls
            // until the remote time is stored or 10 seconds pass. The assertions after it report a
            // timeout as a mismatch.
            val end = System.currentTimeMillis() + 10_000L
            while (prefs.getLong("iptv_remote_profile_auto_sync_last_remote_updated_ms", 0L) == 0L && System.currentTimeMillis() < end) {
                shadowOf(Looper.getMainLooper()).idle()
                Thread.sleep(20)
            }
        }
        assertEquals(5_000L, prefs.getLong("iptv_remote_profile_auto_sync_last_remote_updated_ms", 0L))
        assertEquals(profiles, prefs.getString("user_profiles_json", null))
        // After a restore on start, backups are not left suspended.
        assertFalse(ProfileDataSyncManager.isBackupSuspended(app))
    }

    @Test fun playbackProgressPushedIsPulledBackOnAFreshDatabase() = runBlocking {
        connect()
        // The same scope string names the user database and the sync scope sent to the server.
        val scope = "p1__sub__s1"
        val dao = UserDatabase.get(app, scope).userDao()
        dao.upsertPlayback(PlaybackEntity("vod:7", "VOD", 7, title = "Film", posterUrl = null, positionMs = 90_000L, durationMs = 5_400_000L, updatedAtMs = 2_000L))
        // The push sends the local rows, a tombstone for "vod:8" at 3_000 and a watched mark for
        // "ep:9" at 4_000. The returned ack's payload lists only "vod:7".
        val ack = RemotePlaybackSyncManager.postPlaybackPayload(
            prefs, "client-1", scope, dao.getAllPlaybacks(), UserDataTombstones(playbackKeys = mapOf("vod:8" to 3_000L)),
            WatchedSyncState(watchedKeys = mapOf("ep:9" to 4_000L)), setOf("ep:9"), true, PlaybackMutationHint.forContentKey("vod:7"),
        )!!
        assertEquals(listOf("vod:7"), ack.payload.items.map { it.contentKey })

        UserDatabase.purgeProfileDatabase(app, scope)
        val fresh = UserDatabase.get(app, scope).userDao()
        // This local "vod:8" row is dated 1_000, before the pushed tombstone's 3_000, and the
        // merge below removes it.
        fresh.upsertPlayback(PlaybackEntity("vod:8", "VOD", 8, title = null, posterUrl = null, positionMs = 1L, durationMs = 2L, updatedAtMs = 1_000L))
        val pulled = RemotePlaybackSyncManager.fetchPlaybackPayload(prefs, "client-1", scope)!!
        // After the purge, only this merge can bring back vod:7's 90_000 ms position.
        RemotePlaybackSyncManager.mergeRemoteIntoLocal(fresh, pulled.items, scope, pulled.deleted)
        assertEquals(90_000L, fresh.getPlayback("vod:7")!!.positionMs)
        assertNull(fresh.getPlayback("vod:8"))
        assertEquals(4_000L, pulled.watched!!.watchedKeys["ep:9"])
        UserDatabase.purgeProfileDatabase(app, scope)
    }

    @Test fun backupSummaryIsReadOnceThenUnchangedAndDeleteIsRemembered() {
        connect()
        // Only the summary counts and the active subscription id are needed for the summary read.
        // The package does not have to be a full backup.
        val pkg = JSONObject().put("summary", JSONObject().put("profileCount", 2).put("favoriteCount", 5).put("playbackCount", 1))
            .put("appPrefs", JSONObject().put("xtream_active_profile_id", "sub-1"))
        stub.backups["client-1"] = AccountServerStub.Backup(pkg, 1_000L, "v7")

        val first = ProfileDataSyncManager.fetchRemoteSummaryConditional(app) as ProfileDataRemoteFetch.Available
        assertEquals("v7", first.etag)
        assertEquals(5, first.summary.favoriteCount)
        assertEquals("sub-1", first.summary.resolvedPlaylistId)
        ProfileDataSyncManager.persistConditionalEtag(app, first.etag)
        // With the etag "v7" persisted, the repeated request is answered NotModified because the
        // server's copy has not changed.
        assertEquals(ProfileDataRemoteFetch.NotModified, ProfileDataSyncManager.fetchRemoteSummaryConditional(app))

        // deleteRemotePackageLocked suspends, hence runBlocking. The deletion is then remembered
        // locally, and the server reports no package.
        assertTrue(runBlocking { deleteRemotePackageLocked(app) })
        assertTrue(ProfileDataSyncManager.wasRemotePackageDeleted(app))
        assertFalse(ProfileDataSyncManager.fetchRemoteSummary(app)!!.exists)
    }
}
