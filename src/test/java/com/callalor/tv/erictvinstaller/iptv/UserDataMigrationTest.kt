/*
 * Checks that launching the main activity moves a favourite from a subscription's catalogue
 * database into the user database of the profile linked to that subscription. The test rewrites
 * the seeded preferences so that the first subscription points at profile "u1" and a single "u1"
 * profile exists. It then stores the favourite through the catalogue DAO, launches the activity
 * and polls the profile's database until the favourite's key appears.
 */
package com.callalor.tv.erictvinstaller.iptv

import android.app.Application
import android.content.Context
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.callalor.tv.erictvinstaller.iptv.db.AppDatabase
import com.callalor.tv.erictvinstaller.iptv.db.FavoriteEntity
import com.callalor.tv.erictvinstaller.iptv.db.UserDatabase
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** An older install kept its favourites in the subscription's catalogue database: the player moves them to the profile's. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h540dp-land-television-xhdpi")
class UserDataMigrationTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val app: Application get() = ApplicationProvider.getApplicationContext()

    @Test fun aFavouriteOfTheSubscriptionsDatabaseMovesToItsProfile() {
        seedDemoSubscription(app)
        val prefs = app.getSharedPreferences("iptv_prefs", Context.MODE_PRIVATE)
        val playlists = JSONArray(prefs.getString("xtream_profiles_json", null))
        // Only the first seeded subscription is kept, with a profileId added. commit writes
        // synchronously, so the activity launched next reads the link.
        prefs.edit().putString("xtream_profiles_json", JSONArray().put(playlists.getJSONObject(0).put("profileId", "u1")).toString())
            .putString("user_profiles_json", JSONArray().put(JSONObject().put("id", "u1").put("name", "Profil 1")).toString()).commit()
        runBlocking { AppDatabase.get(app, "pl1").iptvDao().upsertFavorite(FavoriteEntity("vod:7", "vod", 7, "Le Film", null, "2020", 1_000L)) }
        ActivityScenario.launch(IptvMainActivity::class.java).use {
            compose.waitFor("the favourite never reaches the profile's database") {
                // Each poll runs a blocking Room read. It passes once any favourite carries the
                // key "vod:7", whatever its other fields.
                runBlocking { UserDatabase.get(app, "u1").userDao().getFavorites() }.any { it.contentKey == "vod:7" }
            }
        }
    }
}
