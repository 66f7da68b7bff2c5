/*
 * Runs MainActivity through the Compose test rule against UpdatesServerStub, which serves files
 * from a temporary folder. Each test seeds the device type, the unknown-sources permission,
 * installed packages and server files before launch() starts the stub and the activity. Every
 * scenario opened is kept so @After can close it. Assertions combine on-screen texts, installer
 * SharedPreferences, the Robolectric shadows of the package manager and application, and files the
 * installer writes. Most flows first dismiss the first-run help dialog with closeFirstRunHelp,
 * because other popups wait behind it.
 */
package com.callalor.tv.erictvinstaller

import android.content.Context
import android.content.pm.ApplicationInfo
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.PackageInstaller
import android.graphics.Bitmap
import android.os.Environment
import android.os.Handler
import android.os.Looper
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performKeyInput
import androidx.compose.ui.test.pressKey
import com.callalor.tv.erictvinstaller.install.InstallResultReceiver
import com.callalor.tv.stubs.GuidesServerStub
import org.robolectric.shadows.ShadowToast
import android.provider.Settings
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.core.app.ActivityScenario
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import com.callalor.tv.stubs.UpdatesServerStub
import org.junit.Assert.assertEquals
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.io.File

/** The installer as MainActivity joins it: picker, step list, updates from the server, dialogs. */
@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h540dp-land-television-xhdpi")
class InstallerTest {
    /**
     * Backs the stub server: files written here are what the installer downloads.
     */
    @get:Rule val serverDir = TemporaryFolder()
    /**
     * Empty rule: the activity comes from ActivityScenario rather than from the rule, and the rule
     * only finds and drives its Compose nodes.
     */
    @get:Rule val compose = createEmptyComposeRule()
    private val ctx: Context get() = ApplicationProvider.getApplicationContext()
    private val prefs get() = ctx.getSharedPreferences("erictv_installer", Context.MODE_PRIVATE)

    /** Starts the installer as the launcher would, with the stub updates server serving [serverDir]. */
    private fun launch(deviceType: String?, unknownSourcesAllowed: Boolean = true): ActivityScenario<MainActivity> {
        // A null device type removes the key, which is how launch(null) reaches the system picker.
        prefs.edit().putString("device_type", deviceType).commit()
        // Controls whether the permission setup flow opens the unknown-sources settings screen.
        shadowOf(ctx.packageManager).setCanRequestPackageInstalls(unknownSourcesAllowed)
        UpdatesServerStub(serverDir.root).start()
        // Recorded so that closeActivities can close it after the test.
        return ActivityScenario.launch(MainActivity::class.java).also { scenarios += it }
    }

    // An activity left open keeps Compose work pending and stalls the next test's Compose idling.
    private val scenarios = mutableListOf<ActivityScenario<MainActivity>>()
    @After fun closeActivities() = scenarios.forEach { it.close() }

    /**
     * Writes a file of exactly the given byte count, with filler content. It also writes an
     * optional "<name>.json" sidecar that holds the file's metadata for the server manifest.
     */
    private fun serverFile(name: String, bytes: Int, meta: String? = null) {
        File(serverDir.root, name).writeBytes(ByteArray(bytes) { it.toByte() })
        if (meta != null) File(serverDir.root, "$name.json").writeText(meta)
    }

    /**
     * Registers a package with the shadow package manager, so the installer sees it as installed
     * with this version.
     */
    private fun installPackage(pkg: String, versionCode: Long, versionName: String) {
        shadowOf(ctx.packageManager).installPackage(PackageInfo().apply {
            packageName = pkg
            this.versionName = versionName
            longVersionCode = versionCode
            applicationInfo = ApplicationInfo().apply { packageName = pkg }
        })
    }

    /**
     * Waits up to 30 s for any node whose text contains the given string. Background downloads and
     * popups appear after launch, so a plain assertion could run too early.
     */
    private fun waitForText(text: String) =
        compose.waitUntil(30_000) { compose.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty() }

    @Test fun pickerLeadsToTheStepsOfTheChosenSystem() {
        launch(null)
        compose.onNodeWithTag("picker").assertIsDisplayed()
        compose.onNodeWithText("Formuler Z").performClick()
        compose.onNodeWithText("Continuer").performClick()
        // The steps screen for the chosen system replaces the picker. The choice is persisted
        // under its id.
        waitForText("Mettre à jour MyTVOnline 3")
        assertEquals("FORMULER_Z", prefs.getString("device_type", null))
    }

    @Test fun serverManifestMarksAnUpdateAndQueuesThePopup() {
        // Installed code 100 against the server's 200 is what marks TiviMate.apk as an update.
        installPackage("ar.tvplayer.tv", 100, "4.7")
        serverFile("TiviMate.apk", 2048, """{"packageName":"ar.tvplayer.tv","versionName":"5.0","versionCode":200}""")
        launch("ANDROID_BOX")
        waitForText("Installé : v4.7")
        waitForText("Mise à jour disponible : v5.0")
        // The first-run help goes first; the update popup waits until it is closed.
        waitForText("Étape suivante : Restaurer la configuration TiviMate")
        compose.onNodeWithText("OK").performClick()
        waitForText("Des fichiers ont changé sur le serveur.")
        compose.onNodeWithText("• Installer TiviMate").assertIsDisplayed()
        compose.onNodeWithText("OK").performClick()
        // Closing the popup records the manifest version last seen, so the same changes are not
        // announced again.
        assertTrue(prefs.getLong("last_seen_manifest_version", 0L) > 0L)
    }

    @Test fun changingTheSystemAsksForConfirmation() {
        launch("FIRE_TV")
        waitForText("Système : Fire TV")
        // The chip opens the system chooser. Picking a different system requires the confirmation
        // dialog before the change is saved.
        compose.onNodeWithTag("system_chip").performClick()
        compose.onNodeWithText("TV Android").performClick()
        compose.onNodeWithText("Continuer").performClick()
        compose.onNodeWithText("Passer de \"Fire TV\" à \"TV Android\" ?").assertIsDisplayed()
        compose.onNodeWithText("OUI").performClick()
        waitForText("Système : TV Android")
        // The stored value is the system's id, not its label.
        assertEquals("ANDROID_TV", prefs.getString("device_type", null))
    }

    // No screen size here: a text field in a dialog never idles with w/h qualifiers (robolectric#8460).
    @Config(qualifiers = "television")
    @Test fun tivimateIdDialogRefusesAnEmptyId() {
        launch("ANDROID_TV")
        waitForText("Étape suivante")
        compose.onNodeWithText("OK").performClick()
        compose.onNodeWithText("Restaurer la configuration TiviMate").performClick()
        compose.onNodeWithTag("id_dialog").assertIsDisplayed()
        // With the field still empty, "Valider" keeps the dialog open and shows the error.
        compose.onNodeWithText("Valider").performClick()
        compose.onNodeWithTag("id_error").assertIsDisplayed()
        compose.onNode(hasSetTextAction()).performTextReplacement("Rj26KrbyAB")
        // The id is saved as it is typed, before validation.
        assertEquals("Rj26KrbyAB", prefs.getString("tivi_last_id", null))
        compose.onNodeWithText("Valider").performClick()
        // With a nonempty id, validation closes the dialog.
        compose.onNodeWithTag("id_dialog").assertDoesNotExist()
    }

    @Test fun permissionSetupOpensUnknownSourcesSettingsOnce() {
        val scenario = launch("ANDROID_BOX", unknownSourcesAllowed = false)
        // Waits until an activity start is recorded. peek leaves the intent queued for the next
        // line to take.
        compose.waitUntil(10_000) { shadowOf(ctx as android.app.Application).peekNextStartedActivity() != null }
        val intent = shadowOf(ctx as android.app.Application).nextStartedActivity
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, intent.action)
        // The flag stays false while permission is still missing.
        assertEquals(false, prefs.getBoolean("perm_setup_done", false))
        // Allowed on return: the next resume marks the setup done.
        shadowOf(ctx.packageManager).setCanRequestPackageInstalls(true)
        // Moving to STARTED and then RESUMED replays a return from the settings screen, which runs
        // the resume check that sets perm_setup_done.
        scenario.moveToState(androidx.lifecycle.Lifecycle.State.STARTED)
        scenario.moveToState(androidx.lifecycle.Lifecycle.State.RESUMED)
        compose.waitUntil(10_000) { prefs.getBoolean("perm_setup_done", false) }
    }

    private fun closeFirstRunHelp() {
        waitForText("Étape suivante")
        compose.onNodeWithText("OK").performClick()
    }

    @Test fun apkStepDownloadsFromTheServerAndOpensAnInstallSession() {
        serverFile("TiviMate.apk", 4096, """{"packageName":"ar.tvplayer.tv","versionName":"5.0","versionCode":200}""")
        val scenario = launch("ANDROID_BOX")
        // Collects the ids of install sessions created while the test runs. The callback is
        // delivered on the main looper.
        val created = mutableListOf<Int>()
        scenario.onActivity {
            it.packageManager.packageInstaller.registerSessionCallback(object : PackageInstaller.SessionCallback() {
                override fun onCreated(sessionId: Int) { created += sessionId }
                override fun onBadgingChanged(sessionId: Int) {}
                override fun onActiveChanged(sessionId: Int, active: Boolean) {}
                override fun onProgressChanged(sessionId: Int, progress: Float) {}
                override fun onFinished(sessionId: Int, success: Boolean) {}
            }, Handler(Looper.getMainLooper()))
        }
        closeFirstRunHelp()
        compose.onNodeWithText("Installer TiviMate").performClick()
        waitForText("Installation de TiviMate.apk")
        // A created session shows that the download finished and that the installer handed the
        // file to PackageInstaller.
        compose.waitUntil(30_000) { created.isNotEmpty() }
        // The whole served file, 4096 bytes, must land in filesDir/apk under its server name.
        assertEquals(4096L, File(ctx.filesDir, "apk/TiviMate.apk").length())
    }

    @Test fun backupStepLandsInDownloads() {
        File(serverDir.root, "backups").mkdirs()
        // A file placed under backups/ on the server becomes the backup step that copies into the
        // public Downloads folder.
        serverFile("backups/mytvonlineplus_backup.json", 300)
        launch("ANDROID_BOX")
        closeFirstRunHelp()
        compose.onNodeWithText("Sauvegarde MyTVOnline+").performClick()
        waitForText("Copié dans Downloads : mytvonlineplus_backup.json")
        val copy = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "mytvonlineplus_backup.json")
        // The copy must match the 300 bytes served.
        assertEquals(300L, copy.length())
    }

    @Test fun guidePagesWithTheDpadAndBackClosesIt() {
        val pages = File(serverDir.root, "guides/tivimate/images").apply { mkdirs() }
        // Fifteen small PNG pages named 01.png to 15.png, so the guide opens on "1/15".
        for (i in 1..15) File(pages, "%02d.png".format(i)).outputStream().use {
            Bitmap.createBitmap(16, 9, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it)
        }
        GuidesServerStub(File(serverDir.root, "guides")).start()
        launch("ANDROID_BOX")
        closeFirstRunHelp()
        // More than one node carries this label, and the first one is used.
        compose.onAllNodesWithText("? Aide")[0].performClick()
        waitForText("1/15")
        // D-pad right advances one page, and Back closes the guide entirely.
        compose.onNodeWithTag("guide").performKeyInput { pressKey(Key.DirectionRight) }
        waitForText("2/15")
        compose.onNodeWithTag("guide").performKeyInput { pressKey(Key.Back) }
        compose.onNodeWithTag("guide").assertDoesNotExist()
    }

    @Test fun selfUpdateRefusesAFileWhoseSha256Differs() {
        // The manifest declares a sha256 for the installer's own APK. The test expects it to be
        // reported as different from the downloaded bytes.
        serverFile("EricTVInstaller.apk", 1024, """{"packageName":"com.callalor.tv.erictvinstaller","versionCode":3495,"sha256":"${"0".repeat(64)}"}""")
        launch("ANDROID_BOX")
        closeFirstRunHelp()
        // The update popup lists the installer itself. OK starts the self-update.
        waitForText("• L'installateur (nouvelle version)")
        compose.onNodeWithText("OK").performClick()
        waitForText("SHA-256 différent")
        // A file that fails the digest check is not kept in apk/.
        assertTrue(!File(ctx.filesDir, "apk/EricTVInstaller.apk").exists())
    }

    @Test fun installResultReceiverAnswersTheSession() {
        val receiver = InstallResultReceiver()
        // The receiver is called directly with each status it handles. Success shows a toast.
        receiver.onReceive(ctx, Intent().putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_SUCCESS))
        assertEquals("Installation terminée", ShadowToast.getTextOfLatestToast())
        // For pending user action, the intent nested under EXTRA_INTENT is the one started, so the
        // system confirmation screen opens.
        val confirm = Intent("android.content.pm.action.CONFIRM_INSTALL")
        receiver.onReceive(ctx, Intent().putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_PENDING_USER_ACTION)
            .putExtra(Intent.EXTRA_INTENT, confirm))
        assertEquals(confirm.action, shadowOf(ctx as android.app.Application).nextStartedActivity.action)
        receiver.onReceive(ctx, Intent().putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE)
            .putExtra(PackageInstaller.EXTRA_STATUS_MESSAGE, "signature"))
        // The number in parentheses is the status code: PackageInstaller.STATUS_FAILURE is 1. It
        // is followed by the status message.
        assertEquals("Installation impossible (1) : signature", ShadowToast.getTextOfLatestToast())
    }
}
