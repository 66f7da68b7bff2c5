package com.callalor.tv.erictvinstaller.iptv

import android.app.Application
import android.media.MediaFormat
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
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

    @Test fun theTrackMenuListsTheStreamsTracks() {
        LivePlayerEnginePreference.setEnabled(ApplicationProvider.getApplicationContext<Application>(), true)
        ActivityScenario.launch(IptvMainActivity::class.java).use {
            compose.openLiveChannel("Chaîne Une")
            compose.waitForText("Audio").performClick()
            // The menu's section counts the tracks, each row named from its format.
            compose.waitForText("mpeg-L2")
            // (the channel rows behind the player show their numbers too)
            compose.onNode(hasText("1") and !hasText("Chaîne", substring = true)).assertExists()
        }
    }
}
