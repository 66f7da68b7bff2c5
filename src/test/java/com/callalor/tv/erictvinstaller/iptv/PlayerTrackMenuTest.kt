package com.callalor.tv.erictvinstaller.iptv

import android.app.Application
import android.media.MediaFormat
import android.view.KeyEvent
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.platform.app.InstrumentationRegistry
import com.callalor.tv.stubs.DnsResponderStub
import java.io.File
import org.json.JSONObject
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.MediaCodecInfoBuilder
import org.robolectric.shadows.ShadowMediaCodec
import org.robolectric.shadows.ShadowMediaCodecList

/** The player's track menu, on the channel stream the portal stub serves. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h540dp-land-television-xhdpi")
class PlayerTrackMenuTest {
    @get:Rule val compose = createEmptyComposeRule()
    private lateinit var dns: DnsResponderStub

    @Before
    fun startPortal() {
        dns = startPlayerPortal(JSONObject(File("stubs/data/xtream/catalogue.json").readText())).second
        // The channel's MPEG-TS carries one MPEG-1 layer II audio track: a decoder for it is declared to
        // Robolectric's codec list, as the device would have one.
        val name = "test.mp2.decoder"
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName(name).setIsEncoder(false)
            .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
                .setMediaFormat(MediaFormat().apply { setString(MediaFormat.KEY_MIME, "audio/mpeg-L2") }).build()).build())
        ShadowMediaCodec.addDecoder(name, ShadowMediaCodec.CodecConfig(4096, 4096) { input, output -> output.put(input) })
    }

    @After
    fun stopDns() = dns.close()

    @Test fun theTrackMenuListsTheStreamsTracksAndTakesTheKeys() {
        val app = ApplicationProvider.getApplicationContext<Application>()
        LivePlayerEnginePreference.setEnabled(app, true)
        InstrumentationRegistry.getInstrumentation().setInTouchMode(false)
        ActivityScenario.launch(IptvMainActivity::class.java).use { scenario ->
            compose.openLiveChannel("Chaîne Une")
            // OK on « Audio » opens the menu with its first row focused: the one track, named from its format.
            compose.waitForFocusOn("Audio")
            compose.press(scenario, KeyEvent.KEYCODE_DPAD_CENTER)
            compose.waitForFocusOn("mpeg-L2")
            // The menu's section counts the tracks (the channel rows behind the player show their numbers too).
            compose.onNode(hasText("1") and !hasText("Chaîne", substring = true)).assertExists()
            // Down, OK: the audio sync moves 50 ms back and the menu stays; Back closes it.
            compose.press(scenario, KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_DPAD_CENTER)
            compose.waitFor("OK never applies the audio sync") { AudioSyncPreference.delayMs(app) == -50L }
            compose.press(scenario, KeyEvent.KEYCODE_BACK)
            compose.waitFor("Back never closes the menu") { compose.onAllNodesWithText("mpeg-L2").fetchSemanticsNodes().isEmpty() }
            compose.waitForFocusOn("Audio")
        }
    }
}
