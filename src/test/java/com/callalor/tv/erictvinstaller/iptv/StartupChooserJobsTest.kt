/*
 * Exercises the startup profile chooser opened by IptvMainActivity. It covers PIN locking and
 * reset, paging between subscriptions with D-pad keys, deleting and renaming profiles, typing a
 * subscription by hand, switching a profile's subscription, account backup and login, travel mode,
 * start pages and TMDB previews. Most tests seed profiles and playlists into the iptv_prefs
 * preferences before launch, then check the outcome on screen and in the stored data read back
 * through UserProfiles and XtreamPlaylists. Tests that need a catalogue first close inactive Room
 * databases and start the Xtream portal stub. Account tests start account server or proxy stubs
 * and assert on what those stubs recorded.
 */
package com.callalor.tv.erictvinstaller.iptv

import android.app.Application
import android.content.Context
import android.os.SystemClock
import android.view.KeyEvent
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.test.hasAnyDescendant
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isFocused
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performKeyInput
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.pressKey
import androidx.compose.ui.text.TextLayoutResult
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.platform.app.InstrumentationRegistry
import com.callalor.tv.erictvinstaller.iptv.remote.ProfileDataSyncManager
import com.callalor.tv.stubs.AccountProxyStub
import com.callalor.tv.stubs.AccountServerStub
import com.callalor.tv.erictvinstaller.iptv.db.AppDatabase
import com.callalor.tv.stubs.TmdbStub
import com.callalor.tv.stubs.XtreamPortalStub
import java.io.File
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The startup chooser's jobs as AppRoot joins them, from IptvMainActivity. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h540dp-land-television-xhdpi")
class StartupChooserJobsTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val app: Application get() = ApplicationProvider.getApplicationContext()
    /**
     * Fetched again on each access, from the same file the app reads.
     */
    private val prefs get() = app.getSharedPreferences("iptv_prefs", Context.MODE_PRIVATE)

    /**
     * The first profile becomes the active one, so profiles must hold at least one entry or
     * getJSONObject(0) throws; playlists default to none.
     */
    private fun seed(profiles: JSONArray, playlists: JSONArray = JSONArray()) {
        prefs.edit().putString("user_profiles_json", profiles.toString()).putString("xtream_profiles_json", playlists.toString())
            .putString("active_user_profile_id", profiles.getJSONObject(0).getString("id")).commit()
    }

    /**
     * Every playlist points at the same portal address with the demo credentials; only id and name
     * differ.
     */
    private fun playlist(id: String, name: String) = JSONObject().put("id", id).put("name", name)
        .put("server", "https://portal.xtream.example").put("username", "demo").put("password", "demo-pass")

    /**
     * Clicks once per digit on the node with that text, e.g. "1234" clicks 1, 2, 3 then 4. Each
     * digit must match exactly one node on screen, or onNodeWithText fails.
     */
    private fun typePin(pin: String) = pin.forEach { compose.onNodeWithText("$it").performClick() }

    /** The field showing [typed] draws it white, readable on the dark dialog. */
    private fun assertTypedTextIsWhite(typed: String) {
        // The action's function fills this list; single() then requires exactly one layout from
        // the one field matched.
        val layouts = mutableListOf<TextLayoutResult>()
        compose.onNode(hasSetTextAction() and hasText(typed)).performSemanticsAction(SemanticsActions.GetTextLayoutResult) { it(layouts) }
        // The colour is read from the text style used at layout, not from the field's parameters.
        assertEquals(Color.White, layouts.single().layoutInput.style.color)
    }

    // A text field inside a Dialog never idles with w/h qualifiers (robolectric#8460): the credentials dialog follows the PIN.
    @Config(qualifiers = "television")
    @Test fun aNewProfileIsLockedWithAPinAndOpensOnlyWithTheRightOne() {
        // Nothing is seeded: the chooser starts from the profiles the app creates on its own.
        ActivityScenario.launch(IptvMainActivity::class.java).use {
            compose.waitForText("Ajouter un profil").performClick()
            // A long click opens the tile's manage menu.
            compose.waitForText("Profil 2").performTouchInput { longClick() }
            compose.waitForText("Code PIN").performClick()
            compose.waitForText("Définir un code PIN").performClick()
            compose.waitForText("Nouveau code PIN")
            // The same digits are typed twice: once as the new PIN and once as the confirmation.
            typePin("1234")
            compose.waitForText("Confirmez le code PIN")
            typePin("1234")
            // Waits up to 5 s for the stored hash, so the menu is closed only after the PIN is
            // saved.
            compose.waitUntil(5_000) { UserProfiles.load(prefs).first { it.name == "Profil 2" }.pinHash == pinHashOf("1234") }
            // performScrollTo brings the button into view before the click.
            compose.onNodeWithText("Fermer").performScrollTo().performClick()

            compose.waitForText("Profil 2").performClick()
            compose.waitForText("Code PIN du profil")
            // A wrong PIN first.
            typePin("0000")
            compose.waitForText("Code PIN incorrect.")
            // After the wrong PIN, no credentials dialog is composed.
            assertTrue(compose.onAllNodesWithText("Identifiants de l'abonnement").fetchSemanticsNodes().isEmpty())
            typePin("1234")
            // The profile has no subscription yet: opening it asks for one.
            compose.waitForText("Identifiants de l'abonnement")
        }
    }

    @OptIn(ExperimentalTestApi::class)
    @Test fun rightPastTheLastTileOfASubscriptionPagesToTheNextSubscriptionsProfiles() {
        // Out of touch mode, focus follows the D-pad keys sent below.
        InstrumentationRegistry.getInstrumentation().setInTouchMode(false)
        seed(
            JSONArray().put(JSONObject().put("id", "p1").put("name", "Léa").put("subscriptionId", "s1"))
                .put(JSONObject().put("id", "p2").put("name", "Zoé").put("subscriptionId", "s2")),
            JSONArray().put(playlist("s1", "Maison")).put(playlist("s2", "Chalet"))
        )
        ActivityScenario.launch(IptvMainActivity::class.java).use {
            // Matches the focusable tile holding the name rather than the text node inside it.
            fun tile(name: String) = hasAnyDescendant(hasText(name)) and SemanticsMatcher.keyIsDefined(SemanticsActions.RequestFocus)
            val lea = tile("Léa")
            compose.waitForText("Léa")
            // Zoé belongs to the second subscription, so her tile is not composed while Léa's page
            // shows.
            assertTrue(compose.onAllNodesWithText("Zoé").fetchSemanticsNodes().isEmpty())
            // Focus is placed on Léa before any key is sent.
            compose.onNode(lea).performSemanticsAction(SemanticsActions.RequestFocus)
            // Right from the page's last profile reaches the add tile, Right again the next subscription's page.
            compose.onNode(lea).performKeyInput { pressKey(Key.DirectionRight) }
            compose.onNode(hasText("Ajouter un profil") and isFocused()).performKeyInput { pressKey(Key.DirectionRight) }
            // Waits up to 5 s for Zoé's tile to hold focus after the second Right.
            compose.waitUntil(5_000) { compose.onAllNodes(tile("Zoé") and isFocused()).fetchSemanticsNodes().isNotEmpty() }
            assertTrue(compose.onAllNodesWithText("Léa").fetchSemanticsNodes().isEmpty())
            // The page reached is stored under its subscription id.
            assertEquals("s2", prefs.getString("box_startup_last_page_v1", null))
        }
    }

    @OptIn(ExperimentalTestApi::class)
    @Test fun aProfileAddedOnTheSecondPageIsReachedFromTheAddTile() {
        InstrumentationRegistry.getInstrumentation().setInTouchMode(false)
        seed(JSONArray().put(JSONObject().put("id", "p1").put("name", "Léa").put("subscriptionId", "s1")), JSONArray().put(playlist("s1", "Maison")))
        ActivityScenario.launch(IptvMainActivity::class.java).use {
            fun tile(name: String) = hasAnyDescendant(hasText(name)) and SemanticsMatcher.keyIsDefined(SemanticsActions.RequestFocus)
            // Sends each key to the first focused node and waits for idle after each one, so the
            // next key goes wherever the last one moved the focus. Indexing [0] fails when nothing
            // holds focus.
            fun press(keys: List<Key>) = keys.forEach { key -> compose.onAllNodes(isFocused())[0].performKeyInput { pressKey(key) }; compose.waitForIdle() }
            compose.waitForText("Léa")
            compose.onNode(tile("Léa")).performSemanticsAction(SemanticsActions.RequestFocus)
            // A profile added from Léa's page has no subscription: it opens a second page, « Sans abonnement ».
            press(listOf(Key.DirectionRight, Key.DirectionCenter, Key.DirectionRight))
            compose.waitUntil(5_000) { compose.onAllNodes(tile("Profil 2") and isFocused()).fetchSemanticsNodes().isNotEmpty() }
            // Another one added there: Left from the add tile (which keeps the focus) reaches it.
            press(listOf(Key.DirectionRight, Key.DirectionCenter))
            compose.waitForText("Profil 3")
            // Focus stayed on the add tile, so one Left reaches the new profile.
            press(listOf(Key.DirectionLeft))
            compose.waitUntil(5_000) { compose.onAllNodes(tile("Profil 3") and isFocused()).fetchSemanticsNodes().isNotEmpty() }
        }
    }

    @Test fun aProfileIsDeletedFromItsManageMenu() {
        // seed makes p1 active, and Tom (p2) is the profile deleted.
        seed(JSONArray().put(JSONObject().put("id", "p1").put("name", "Léa")).put(JSONObject().put("id", "p2").put("name", "Tom")))
        ActivityScenario.launch(IptvMainActivity::class.java).use {
            compose.waitForText("Tom").performTouchInput { longClick() }
            compose.waitForText("Supprimer le profil").performClick()
            // The menu entry leads to a confirmation, where "Supprimer" confirms.
            compose.waitForText("Supprimer").performClick()
            compose.waitUntil(5_000) { compose.onAllNodesWithText("Tom").fetchSemanticsNodes().isEmpty() }
            assertEquals(listOf("Léa"), UserProfiles.load(prefs).map { it.name })
            // Deleting the inactive profile leaves the active id on p1.
            assertEquals("p1", prefs.getString("active_user_profile_id", null))
        }
    }

    // Text field inside the editor Dialog: see above.
    @Config(qualifiers = "television")
    @Test fun aProfileIsRenamedInItsEditor() {
        seed(JSONArray().put(JSONObject().put("id", "p1").put("name", "Léa")))
        ActivityScenario.launch(IptvMainActivity::class.java).use {
            compose.waitForText("Léa").performTouchInput { longClick() }
            compose.waitForText("Renommer").performClick()
            compose.waitForText("Nom du profil")
            // Replacement clears "Léa", so the field holds only the new name.
            compose.onNode(hasSetTextAction()).performTextReplacement("Léonie")
            assertTypedTextIsWhite("Léonie")
            compose.onNodeWithText("Valider").performClick()
            // Waits up to 5 s for the rename to reach the stored profiles.
            compose.waitUntil(5_000) { UserProfiles.load(prefs).single().name == "Léonie" }
        }
    }

    /** No subscription yet: OK on the profile asks for one; typed and saved by « Enregistrer et entrer », it is synced and entered. */
    // Text fields inside the credentials Dialog: see above; the height shows the home's menu.
    @Config(qualifiers = "h720dp-television")
    @Test fun aSubscriptionTypedByHandIsSavedSyncedAndEntered() {
        AppDatabase.closeInactiveDatabases(null) // Room instances outlive a test in this JVM, its files don't
        XtreamPortalStub(JSONObject(File("stubs/data/xtream/catalogue.json").readText())).start()
        // Out of touch mode, the D-pad presses below move focus between the dialog's fields and
        // buttons.
        InstrumentationRegistry.getInstrumentation().setInTouchMode(false)
        ActivityScenario.launch(IptvMainActivity::class.java).use { scenario ->
            fun type(text: String) = compose.onNode(hasSetTextAction() and isFocused()).performTextInput(text)
            // The chooser opens with the focus on the active profile (here the test window's first focus goes to « Retour »).
            compose.waitForText("Profil 1")
            // The focus is requested explicitly because the window's first focus is elsewhere.
            compose.onNode(hasAnyDescendant(hasText("Profil 1")) and SemanticsMatcher.keyIsDefined(SemanticsActions.RequestFocus))
                .performSemanticsAction(SemanticsActions.RequestFocus)
            // Center on the focused profile opens the credentials dialog, as the profile has no
            // subscription.
            compose.press(scenario, KeyEvent.KEYCODE_DPAD_CENTER)
            compose.waitForText("Identifiants de l'abonnement")
            compose.waitFor("the server field never takes the focus") { compose.onAllNodes(hasSetTextAction() and isFocused()).fetchSemanticsNodes().isNotEmpty() }
            // Server, username and password are each typed into the focused field, with Down
            // moving to the next one.
            type("https://portal.xtream.example")
            compose.press(scenario, KeyEvent.KEYCODE_DPAD_DOWN)
            type("demo")
            compose.press(scenario, KeyEvent.KEYCODE_DPAD_DOWN)
            type("demo-pass")
            // Down past the user agent to the buttons' row, on this narrow screen its last button, then Left.
            compose.press(scenario, KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_DPAD_DOWN)
            // The last button of the row is reached first, and Left then moves to the save button.
            compose.waitForFocusOn("Aide")
            compose.press(scenario, KeyEvent.KEYCODE_DPAD_LEFT)
            compose.waitForFocusOn("Enregistrer et entrer")
            // Read just before confirming, on the same uptime clock as the check below.
            val pressedAt = SystemClock.uptimeMillis()
            compose.press(scenario, KeyEvent.KEYCODE_DPAD_CENTER)
            // Waits up to 60 s for the home screen's live TV entry.
            compose.waitForText("TV en direct", 60_000)
            // Entered once synced, not after the home preparation's three-minute timeout (on the looper's clock).
            assertTrue(SystemClock.uptimeMillis() - pressedAt < 60_000)
            // Exactly one playlist is stored, holding the typed server.
            assertEquals(listOf("https://portal.xtream.example"), XtreamPlaylists.load(prefs).map { it.server })
        }
    }

    @Test fun aProfileSubscriptionSwitchLoadsTheOtherSubscriptionsCatalogue() {
        AppDatabase.closeInactiveDatabases(null) // Room instances outlive a test in this JVM, its files don't
        XtreamPortalStub(JSONObject(File("stubs/data/xtream/catalogue.json").readText())).start()
        seed(
            JSONArray().put(JSONObject().put("id", "p1").put("name", "Léa").put("subscriptionId", "pl1")),
            JSONArray().put(playlist("pl1", "Une")).put(playlist("pl2", "Deux"))
        )
        ActivityScenario.launch(IptvMainActivity::class.java).use {
            // The long click opens Léa's menu, where the subscription entry lists both playlists.
            compose.waitForText("Léa").performTouchInput { longClick() }
            compose.waitForText("Abonnement du profil").performClick()
            compose.waitForText("Deux").performClick()
            // pl2's startup sync time is stored once its catalogue sync has run.
            compose.waitFor("condition never met") { prefs.getLong("startup_sync_last_ms_pl2", 0L) > 0L }
            // The switch keeps its progress shown 2.2 s on the composition's clock before it answers.
            compose.waitFor("condition never met") {
                // Each check moves the composition clock 500 ms, so the 2.2 s of progress need at
                // least five turns before "Application…" disappears.
                compose.mainClock.advanceTimeBy(500)
                compose.onAllNodesWithText("Application…").fetchSemanticsNodes().isEmpty()
            }
            // The profile, the active playlist and the cached startup catalogue all point at pl2
            // afterwards.
            assertEquals("pl2", UserProfiles.load(prefs).single().subscriptionId)
            assertEquals("pl2", prefs.getString("xtream_active_profile_id", null))
            assertTrue(appRootHasCachedStartupCatalogBlocking("pl2"))
        }
    }

    @Test fun profileDataIsBackedUpToTheAccountAndRestoredFromIt() {
        // The stub accepts token tok-1 for client-1 and keeps each backup by client id.
        val server = AccountServerStub(mapOf("tok-1" to "client-1")).start()
        seed(JSONArray().put(JSONObject().put("id", "p1").put("name", "Léa")))
        // Marks the app remote-managed with the client id and token the stub knows.
        prefs.edit().putBoolean("iptv_remote_managed", true).putString("iptv_remote_client_id", "client-1")
            .putString("account_token", "tok-1").commit()
        ActivityScenario.launch(IptvMainActivity::class.java).use {
            compose.waitForText("Léa").performTouchInput { longClick() }
            compose.waitForText("Données du profil").performClick()
            compose.waitForText("Sauvegarder").performClick()
            compose.waitFor("condition never met") { server.backups.containsKey("client-1") }
            // The stored package, as a string, must contain the profile's name.
            val saved = server.backups.getValue("client-1").pkg.toString()
            assertTrue(saved, saved.contains("Léa"))

            // Another install's backup (two profiles) now stands on the account: restoring it brings Tom.
            val other = JSONArray().put(JSONObject().put("id", "p1").put("name", "Léa")).put(JSONObject().put("id", "p2").put("name", "Tom"))
            // The order matters. Léa and Tom are written first, buildLocalPackage turns these
            // preferences into the account's backup (version "v9"), and Léa alone is then put
            // back, so Tom can return only through the restore.
            prefs.edit().putString("user_profiles_json", other.toString()).commit()
            server.backups["client-1"] = AccountServerStub.Backup(ProfileDataSyncManager.buildLocalPackage(app, "client-1"), System.currentTimeMillis(), "v9")
            prefs.edit().putString("user_profiles_json", JSONArray().put(JSONObject().put("id", "p1").put("name", "Léa")).toString()).commit()
            // The menu is still open, so the data entry is clicked again to offer the restore.
            compose.onNodeWithText("Données du profil").performClick()
            compose.waitForText("Restaurer").performClick()
            compose.waitForText("Tom")
        }
    }

    // Text fields inside the login Dialog: see above.
    @Config(qualifiers = "television")
    @Test fun accountLoginThroughTheProxyKeepsTheTokenAndOffersTheAccountsSubscriptions() {
        // One account on the proxy stub, with client id, token, first name and a single
        // subscription acc1.
        val account = JSONObject().put("email", "lea@example.org").put("password", "secret").put("clientId", "client-7")
            .put("token", "tok-7").put("firstName", "Léa").put("subscriptions", JSONArray().put(playlist("acc1", "Abonnement du compte")))
        val proxy = AccountProxyStub(listOf(account)).start()
        // The account server stub accepts tok-7 for client-7.
        AccountServerStub(mapOf("tok-7" to "client-7")).start()
        ActivityScenario.launch(IptvMainActivity::class.java).use {
            compose.waitForText("Connexion compte").performClick()
            compose.onNodeWithText("E-mail").performTextInput("lea@example.org")
            assertTypedTextIsWhite("lea@example.org")
            compose.onNodeWithText("Mot de passe").performTextInput("secret")
            compose.onNodeWithText("Se connecter").performClick()
            // No backup on the account: the subscriptions dialog opens with the account's subscription.
            compose.waitForText("Abonnement du compte")
            // The login keeps the token and client id the proxy returned, and the account's
            // subscription becomes the only playlist.
            assertEquals("tok-7", prefs.getString("account_token", null))
            assertEquals("client-7", prefs.getString("iptv_remote_client_id", null))
            assertEquals(listOf("acc1"), XtreamPlaylists.load(prefs).map { it.id })
            // The proxy records devices per e-mail; exactly one device, the id the app stored, is
            // registered.
            assertEquals(setOf(prefs.getString("iptv_remote_device_id", null)), proxy.devices.getValue("lea@example.org"))
        }
    }

    // Text fields inside the reset Dialog: see above.
    @Config(qualifiers = "television")
    @Test fun aForgottenPinIsReplacedAfterTheAccountPasswordIsChecked() {
        // The proxy knows only this e-mail, password and token, the pair typed below.
        AccountProxyStub(listOf(JSONObject().put("email", "lea@example.org").put("password", "secret").put("token", "tok-7"))).start()
        // Léa starts locked with PIN 1111.
        seed(JSONArray().put(JSONObject().put("id", "p1").put("name", "Léa").put("pinHash", pinHashOf("1111"))))
        ActivityScenario.launch(IptvMainActivity::class.java).use {
            compose.waitForText("Léa").performTouchInput { longClick() }
            compose.waitForText("Code PIN").performClick()
            compose.waitForText("Code PIN oublié").performClick()
            compose.onNodeWithText("E-mail du compte").performTextInput("lea@example.org")
            assertTypedTextIsWhite("lea@example.org")
            compose.onNodeWithText("Mot de passe du compte").performTextInput("secret")
            // The account password is checked before a new PIN is asked.
            compose.onNodeWithText("Valider").performClick()
            compose.waitForText("Nouveau code PIN")
            typePin("2222")
            compose.waitForText("Confirmez le code PIN")
            typePin("2222")
            // Waits up to 5 s for the new PIN's hash to replace the old one.
            compose.waitUntil(5_000) { UserProfiles.load(prefs).single().pinHash == pinHashOf("2222") }
        }
    }

    @Test fun thePinIsRemovedOnlyWithTheCurrentPin() {
        seed(JSONArray().put(JSONObject().put("id", "p1").put("name", "Léa").put("pinHash", pinHashOf("1111"))))
        ActivityScenario.launch(IptvMainActivity::class.java).use {
            compose.waitForText("Léa").performTouchInput { longClick() }
            compose.waitForText("Code PIN").performClick()
            compose.waitForText("Retirer le code PIN").performClick()
            // A wrong current PIN first.
            typePin("0000")
            compose.waitForText("Code PIN incorrect.")
            // The wrong PIN leaves the stored hash unchanged.
            assertEquals(pinHashOf("1111"), UserProfiles.load(prefs).single().pinHash)
            typePin("1111")
            // The right PIN clears the hash to null or blank.
            compose.waitUntil(5_000) { UserProfiles.load(prefs).single().pinHash.isNullOrBlank() }
        }
    }

    /**
     * Two launches share the same preferences: the first saves the start page and the second
     * checks it on entry.
     */
    @Test fun theStartPageSavedIsTheSectionEnteredNextTime() {
        AppDatabase.closeInactiveDatabases(null) // Room instances outlive a test in this JVM, its files don't
        XtreamPortalStub(JSONObject(File("stubs/data/xtream/catalogue.json").readText())).start()
        seed(JSONArray().put(JSONObject().put("id", "p1").put("name", "Léa").put("subscriptionId", "pl1")), JSONArray().put(playlist("pl1", "Une")))
        prefs.edit().putString("xtream_active_profile_id", "pl1").commit()
        ActivityScenario.launch(IptvMainActivity::class.java).use {
            compose.waitForText("Léa").performTouchInput { longClick() }
            compose.waitForText("Page de démarrage").performClick()
            compose.waitForText("Films").performClick()
            // The tick marks the chosen page before it is saved.
            compose.waitForText("✓ Films")
            compose.onNodeWithText("Enregistrer").performClick()
            compose.waitForText("Page de démarrage enregistrée.")
        }
        ActivityScenario.launch(IptvMainActivity::class.java).use {
            // The first click, then the wait for pl1's sync time, then a second click that enters
            // the profile.
            compose.waitForText("Léa").performClick()
            compose.waitFor("condition never met") { prefs.getLong("startup_sync_last_ms_pl1", 0L) > 0L }
            compose.waitForText("Léa").performClick()
            // Entering opens the films section, its first category shown, without going through the menu.
            compose.waitForText("Films | Action", 60_000)
        }
    }

    @Test fun aDirectStartPagePlaysItsChannelOnEntry() {
        AppDatabase.closeInactiveDatabases(null) // Room instances outlive a test in this JVM, its files don't
        XtreamPortalStub(JSONObject(File("stubs/data/xtream/catalogue.json").readText())).start()
        seed(JSONArray().put(JSONObject().put("id", "p1").put("name", "Léa").put("subscriptionId", "pl1")), JSONArray().put(playlist("pl1", "Une")))
        prefs.edit().putString("xtream_active_profile_id", "pl1").commit()
        // Saved before launch in the data scope of p1 on its current subscription: direct mode on
        // channel 102.
        TvUserPreferencesStore.saveStartPage(prefs, UserDataScope.forCurrentSubscription(prefs, "p1"), TvStartPageState(mode = "direct", channelId = "102"))
        ActivityScenario.launch(IptvMainActivity::class.java).use {
            compose.waitForText("Léa").performClick()
            compose.waitFor("condition never met") { prefs.getLong("startup_sync_last_ms_pl1", 0L) > 0L }
            compose.waitForText("Léa").performClick()
            // Entering opens TV on the saved channel, playing on the shared live session, without a pick in the list.
            compose.waitFor("the saved channel never plays", 60_000) {
                // Each check advances the composition clock 250 ms, for up to 60 s.
                compose.mainClock.advanceTimeBy(250)
                // The session list is copied under its lock, and the check runs on that copy. A
                // session matches when it is playing and its media URI contains "/102."; each
                // media read is released once its URI is taken. A player without media gives an
                // empty string, which never matches.
                synchronized(liveVlcSessions) { liveVlcSessions.toList() }.any { session ->
                    session.peekIsPlaying() && session.mediaPlayer?.media?.let { media -> media.uri.toString().also { media.release() } }.orEmpty().contains("/102.")
                }
            }
        }
    }

    @Test fun aTravelModeToggleIsSentToTheAccountAndItsAnswerApplied() {
        val server = AccountServerStub(mapOf("tok-1" to "client-1")).start()
        seed(JSONArray().put(JSONObject().put("id", "p1").put("name", "Léa")), JSONArray().put(playlist("pl1", "Une")))
        // The client id and session token the stub accepts, so the toggle can reach the account.
        prefs.edit().putString("iptv_remote_client_id", "client-1").putString("iptv_remote_session_token", "tok-1").commit()
        ActivityScenario.launch(IptvMainActivity::class.java).use {
            compose.waitForText("Abonnements").performClick()
            compose.waitForText("Mode voyage : non").performClick()
            // Turning it on asks first.
            compose.waitForText("Activer").performClick()
            compose.waitForText("Mode voyage : oui")
            // The stub keeps each toggle under "client/playlist", here client-1/pl1.
            assertEquals(true, server.travel.getValue("client-1/pl1").getBoolean("travelMode"))
            // The answer is applied to the stored playlist as well as to the label.
            assertEquals(true, XtreamPlaylists.load(prefs).single().travelMode)
            compose.waitForText("Mode voyage activé.")
        }
    }

    @Test fun theChooserShowsTmdbsPopularFilmsFetchedForItsSubscription() {
        AppDatabase.closeInactiveDatabases(null) // Room instances outlive a test in this JVM, its files don't
        XtreamPortalStub(JSONObject(File("stubs/data/xtream/catalogue.json").readText())).start()
        // The TMDB stub serves its data file; the titles waited on below come from it.
        TmdbStub(File("stubs/data/tmdb/tmdb.json")).start()
        seed(JSONArray().put(JSONObject().put("id", "p1").put("name", "Léa").put("subscriptionId", "pl1")), JSONArray().put(playlist("pl1", "Une")))
        prefs.edit().putString("xtream_active_profile_id", "pl1").commit()
        ActivityScenario.launch(IptvMainActivity::class.java).use {
            compose.waitForText("Léa")
            // The popular films of the TMDB stub, none of them cached before the chooser opened.
            compose.waitForText("Demain")
            compose.waitForText("Le Grand Voyage")
        }
    }

    @Test fun withoutACompleteSubscriptionTheChooserAsksForTheAccountLoginInsteadOfTmdbPreviews() {
        // Léa has no subscription and no playlist is stored, so no subscription is complete.
        seed(JSONArray().put(JSONObject().put("id", "p1").put("name", "Léa")))
        ActivityScenario.launch(IptvMainActivity::class.java).use {
            compose.waitForText("Léa")
            compose.waitForText("Première connexion : appuyez sur « Connexion compte » et saisissez votre e-mail et votre mot de passe.")
        }
    }

    /**
     * appRootHasCachedStartupCatalog suspends, and runBlocking waits for it on the test thread.
     */
    private fun appRootHasCachedStartupCatalogBlocking(id: String) =
        kotlinx.coroutines.runBlocking { appRootHasCachedStartupCatalog(app, prefs, id) }

    // Work on the main looper's clock (delays on Dispatchers.Main) needs it advanced while waiting.
}
