/*
 * Checks that the player's update prompt is forced when the updates server offers a version whose
 * minVersionCode is above the installed one. The stub serves a package and its JSON descriptor
 * from a temporary directory, and the demo subscription is seeded before the main activity starts.
 * The test then enters the app, waits for the mandatory title, and checks that only the update
 * button is offered. Last, it checks through the preferences that a prompt marked mandatory stays
 * unsnoozed after a snooze call.
 */
package com.callalor.tv.erictvinstaller.iptv

import android.app.Application
import android.content.Context
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import com.callalor.tv.stubs.UpdatesServerStub
import java.io.File
import java.nio.file.Files
import org.json.JSONObject
import org.junit.Assert.assertFalse

/** The player's update prompt from the updates server: forced below the minimum version. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h540dp-land-television-xhdpi")
class AppUpdatePromptTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val app: Application get() = ApplicationProvider.getApplicationContext()

    @Test fun anUpdateBelowTheMinimumVersionIsForced() {
        val dir = Files.createTempDirectory("updates").toFile()
        // The bytes 0 to 63 only give the stub a package file to serve next to its descriptor.
        File(dir, "EricMax.apk").writeBytes(ByteArray(64) { it.toByte() })
        // The descriptor names this app's own package, so the prompt applies to it. minVersionCode
        // 3500 is what makes the offer forced rather than optional.
        File(dir, "EricMax.apk.json").writeText(
            JSONObject().put("packageName", app.packageName).put("versionName", "35.10").put("versionCode", 3510)
                .put("minVersionCode", 3500).toString()
        )
        UpdatesServerStub(dir).start()
        seedDemoSubscription(app)
        ActivityScenario.launch(IptvMainActivity::class.java).use {
            compose.enterApp(app)
            compose.waitForText("Mise à jour obligatoire")
            compose.onNodeWithText("Mettre à jour").assertExists()
            compose.onNodeWithText("Plus tard").assertDoesNotExist()
            // A mandatory prompt can't be snoozed.
            val prefs = app.getSharedPreferences("iptv_prefs", Context.MODE_PRIVATE)
            // Built by hand rather than read from the screen, so that the snooze rule is checked
            // on a prompt whose mandatory flag is known.
            val prompt = AppUpdatePrompt("35.10", "34.94", "", 0L, mandatory = true)
            prefs.snoozeEricEvasionUpdatePrompt(prompt)
            assertFalse(prefs.isEricEvasionUpdatePromptSnoozed(prompt))
        }
    }
}
