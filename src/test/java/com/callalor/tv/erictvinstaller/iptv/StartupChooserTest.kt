package com.callalor.tv.erictvinstaller.iptv

import android.content.ComponentName
import android.content.Context
import androidx.activity.ComponentActivity
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import org.json.JSONArray
import org.json.JSONObject
import com.callalor.tv.erictvinstaller.iptv.db.AppDatabase
import com.callalor.tv.erictvinstaller.iptv.sync.XtreamRepository
import com.callalor.tv.stubs.DnsStatusStub
import com.callalor.tv.stubs.XtreamPortalStub
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The startup chooser composed from the saved profiles and subscriptions in iptv_prefs. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h540dp-land-television-xhdpi")
class StartupChooserTest {
    // createComposeRule hosts the screen in a bare ComponentActivity, which the app's manifest does not declare.
    @get:Rule(order = 0) val hostActivity = object : ExternalResource() {
        override fun before() {
            val context: Context = ApplicationProvider.getApplicationContext()
            shadowOf(context.packageManager).addActivityIfNotPresent(ComponentName(context, ComponentActivity::class.java))
        }
    }
    @get:Rule(order = 1) val compose = createComposeRule()

    private val entered = mutableListOf<String>()
    private val backups = mutableListOf<Boolean>()
    private val accountState = AppRootAccountState("", emptyList(), "")
    private val uiState = AppRootUiState(StartupMode.CHOOSE)

    @Test fun chooserShowsTheProfileRowAndEntersWithTheClickedProfile() {
        setChooser()
        compose.onNodeWithText("Qui regarde ?").assertIsDisplayed()
        compose.onNodeWithText("Ajouter un profil").assertIsDisplayed()
        compose.onNodeWithText("Léa").assertIsDisplayed().performClick()
        compose.waitForIdle()
        assertEquals(listOf("p2"), entered)
    }

    @Test fun aPinLockedProfileIsNotEnteredOnClick() {
        setChooser()
        compose.onNodeWithText("Marc").performClick()
        compose.waitForIdle()
        assertTrue(entered.isEmpty())
    }

    @Test fun dnsBadgeCountsTheStatusHostsThatAnswer() {
        DnsStatusStub(setOf("status-io.example", "status-eu.example")).start()
        setChooser()
        compose.waitUntil(15_000) { compose.onAllNodesWithText("DNS partiel").fetchSemanticsNodes().isNotEmpty() }
    }

    // A text field inside a Dialog never idles with w/h qualifiers (robolectric#8460).
    @Config(qualifiers = "television")
    @Test fun accountLoginRefusesAnEmptyFieldThenAsksForASubscriptionWithoutBackup() {
        accountState.email = "lea@example.org"
        accountState.showLoginDialog = true
        setChooser()
        compose.onNodeWithText("Se connecter").performClick()
        compose.onNodeWithText("Saisissez votre e-mail et votre mot de passe.").assertExists()
        assertTrue(backups.isEmpty())

        accountState.password = "secret"
        compose.onNodeWithText("Se connecter").performClick()
        compose.waitUntil(10_000) { uiState.pendingPostLoginSubscriptionPick }
        compose.waitUntil(5_000) { compose.onAllNodesWithText("Abonnements").fetchSemanticsNodes().size > 1 }
        assertEquals(listOf(true), backups)
        assertFalse(accountState.showLoginDialog)
    }

    @Test fun aTmdbPosterWhoseWorkIsInTheCatalogueIsShownAvailableAndTheVerdictIsKeptForTheNextStart() {
        // Two films whose list names no TMDB work: the portal's detail names it (550 is the poster's, 999 another).
        val catalogue = JSONObject(File("stubs/data/xtream/catalogue.json").readText())
        catalogue.getJSONArray("accounts").put(JSONObject().put("username", "u").put("password", "p").put("status", "Active").put("exp_date", "1924988400"))
        fun vod(id: Int, name: String) = JSONObject().put("stream_id", id).put("name", name).put("stream_type", "movie").put("category_id", "10").put("container_extension", "mkv")
        fun info(tmdb: String, date: String) = JSONObject().put("info", JSONObject().put("tmdb_id", tmdb).put("releasedate", date))
        catalogue.put("vod_streams", JSONArray().put(vod(311, "Le Grand Voyage (2021)")).put(vod(312, "Nuit Interdite (2019)")))
        catalogue.put("vod_info", JSONObject().put("311", info("550", "2020-03-04")).put("312", info("999", "2019-01-01")))
        AppDatabase.closeInactiveDatabases(null)
        XtreamPortalStub(catalogue).start()
        val movies = listOf(
            TmdbClient.TmdbMovie(550, "Le Grand Voyage", "The Long Journey", null, null, null, "2020-03-04", 5.5, 10),
            TmdbClient.TmdbMovie(666, "Nuit Interdite", "Forbidden Night", null, null, null, "2018-10-31", 6.0, 10),
        )
        val shown = mutableStateOf(true)
        setChooser("https://portal.xtream.example", AppRootTmdbState(movies, emptyList(), emptyList()), shown) {
            val api = XtreamApi("https://portal.xtream.example", "u", "p", "")
            runBlocking { AppRootXtreamStartupSync(mutableStateOf(null)).runFullLoginAndSyncSafely(api, XtreamRepository(it, "s1"), "s1", "test") }
        }
        val available = hasText("Le Grand Voyage") and hasText("Disponible")
        val unavailable = hasText("Nuit Interdite") and hasText("Indisponible")
        compose.waitUntil(30_000) { compose.onAllNodes(available).fetchSemanticsNodes().isNotEmpty() }
        compose.waitUntil(30_000) { compose.onAllNodes(unavailable).fetchSemanticsNodes().isNotEmpty() }

        // Next start: the portal no longer names either work; the verdicts come from the saved cache.
        catalogue.put("vod_info", JSONObject())
        shown.value = false
        compose.waitForIdle()
        shown.value = true
        compose.waitForIdle()
        compose.onNode(available).assertExists()
        compose.onNode(unavailable).assertExists()
    }

    private fun setChooser(
        server: String = "http://portal.xtream.example",
        tmdbState: AppRootTmdbState = AppRootTmdbState(emptyList(), emptyList(), emptyList()),
        shown: State<Boolean> = mutableStateOf(true),
        beforeContent: (Context) -> Unit = {},
    ) {
        val context: Context = ApplicationProvider.getApplicationContext()
        val prefs = context.getSharedPreferences("iptv_prefs", Context.MODE_PRIVATE)
        val profiles = JSONArray()
            .put(JSONObject().put("id", "p1").put("name", "Marc").put("subscriptionId", "s1").put("pinHash", "abc"))
            .put(JSONObject().put("id", "p2").put("name", "Léa").put("subscriptionId", "s1").put("avatarKey", "avatar_02"))
        val playlists = JSONArray().put(
            JSONObject().put("id", "s1").put("name", "Abonnement").put("server", server)
                .put("username", "u").put("password", "p")
        )
        prefs.edit().putString("user_profiles_json", profiles.toString()).putString("xtream_profiles_json", playlists.toString()).commit()
        beforeContent(context)

        val userProfiles = mutableStateOf(UserProfiles.load(prefs))
        val activeProfileId = mutableStateOf("p1")
        val playlistsState = mutableStateOf(XtreamPlaylists.load(prefs))
        compose.setContent {
            if (shown.value) StartupChooserScreen(
                uiState = uiState,
                prefs = prefs,
                accountState = accountState,
                serverState = AppRootServerState(false, "", "Abonnement", server, "u", "p", "", "", "", false, PlayerVideoCompatMode.AUTO),
                tmdbState = tmdbState,
                profileData = ProfileDataUiState(),
                userProfilesState = userProfiles,
                activeUserProfileIdState = activeProfileId,
                playlistsState = playlistsState,
                activePlaylistIdState = mutableStateOf("s1"),
                startupError = "",
                epgSyncActive = false,
                directLaunchEnabled = false,
                onDirectLaunchToggle = {},
                onEnter = { entered += it.id },
                onApplyAccountLogin = { _, _ -> null },
                onScheduleProfileDataBackup = { backups += it },
                onReturnToLauncher = {},
                onOpenDnsSettings = {},
                onSelectProfile = { activeProfileId.value = it },
                onSelectPlaylist = { _, _ -> },
                onAddProfile = { NewUserProfileStart(UserProfile("p3", "Profil 3", "s1"), false) },
                onCommitNewProfile = { _, _ -> true },
                onUpdateProfileName = {},
                onUpdateProfileAvatar = {},
                onUpdateProfilePinHash = {},
                onDeleteProfile = {},
                onRetryStartup = {},
                onRetryStartupAndEnter = {},
                onSavePrefs = {},
                onSaveAndEnter = {},
                onCreateManualPlaylist = { "" },
                onRefreshSubscriptions = { "" },
                onApplyProfileSubscriptionChange = { "" },
                onSyncEpg = {},
                onClearVodSeriesCache = {},
                onOpenProfileDataBackup = {},
                onOpenProfileDataRestore = {},
                onOpenProfileDataDeleteLocal = {},
                onOpenProfileDataDeleteAllDevices = {},
                loadTvParentalState = { TvParentalState() },
                saveTvParentalState = {},
            )
        }
    }
}
