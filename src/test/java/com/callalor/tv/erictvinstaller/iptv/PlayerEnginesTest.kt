/*
 * Drives VlcPlaybackSession directly against the Xtream portal stub and the DNS stub. It checks
 * which engine, VLC or the Android one, takes a VOD or live start, and how a failed VLC start
 * falls back. Sessions are made through session(), which records them so @After can release them
 * and close the DNS stub. play() starts a session on an IO coroutine and runs the Robolectric main
 * looper until that coroutine completes, because the engines report on the main thread. started()
 * then reads its result or rethrows its failure.
 */
package com.callalor.tv.erictvinstaller.iptv

import android.content.Context
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.callalor.tv.erictvinstaller.host.ShadowLibVLC
import com.callalor.tv.erictvinstaller.iptv.db.AppDatabase
import com.callalor.tv.stubs.XtreamPortalStub
import com.callalor.tv.stubs.DnsResponderStub
import java.io.File
import java.net.InetAddress
import java.time.Duration
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.async
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBuild
import org.videolan.libvlc.MediaPlayer

/** The two engines of a playback session, on the streams the Xtream portal stub serves. */
@RunWith(RobolectricTestRunner::class)
class PlayerEnginesTest {
    private val context: Context get() = ApplicationProvider.getApplicationContext()
    private val api = XtreamApi("https://portal.xtream.example", "demo", "demo-pass", "EricMax")
    private val headers = mapOf("User-Agent" to "EricMax")
    private val sessions = ArrayList<VlcPlaybackSession>()
    private lateinit var dns: DnsResponderStub

    @Before
    fun startPortal() {
        AppDatabase.closeInactiveDatabases(null) // Room instances outlive a test in this JVM, its files don't
        XtreamPortalStub(File("stubs/data/xtream/catalogue.json")).start()
        // The override is static and set by the fallback test, so it is cleared before each test.
        LiveEngineOverride.androidForNextLiveSession = false
        // The streams' host is resolved by the in-app resolver: its nodes are the DNS stub here (ericmax.nodes).
        dns = DnsResponderStub(mapOf("portal.xtream.example" to InetAddress.getAllByName("portal.xtream.example").toList())).start()
    }

    @After
    fun releaseSessions() {
        sessions.forEach { it.release() }
        dns.close()
    }

    private fun session(type: String) = VlcPlaybackSession(context, type).also { sessions += it }

    /** Runs the main looper (where both engines report) until [value] gives an answer. */
    private fun <T : Any> awaitOnMain(what: String, value: () -> T?): T {
        // This is a wall-clock deadline of 20 s; the looper's own clock is advanced separately
        // below.
        val end = System.currentTimeMillis() + 20_000
        while (System.currentTimeMillis() < end) {
            // The engines time their work on the SystemClock, which moves only as the looper is run.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            value()?.let { return it }
            // The short real sleep lets the IO and stub threads progress between looper runs.
            Thread.sleep(20)
        }
        fail("timeout: $what")
        // fail() always throws; this line only gives the function the return type the compiler
        // needs.
        throw AssertionError()
    }

    @OptIn(ExperimentalCoroutinesApi::class)
    private fun play(session: VlcPlaybackSession, url: String): Deferred<Boolean> =
        CoroutineScope(Dispatchers.IO).async { session.play(url, headers, true) }
            .also { d -> awaitOnMain<Boolean>("play") { d.isCompleted.takeIf { done -> done } } }

    @OptIn(ExperimentalCoroutinesApi::class)
    private fun Deferred<Boolean>.started() = getCompleted()

    @Test
    fun media3PlaysTheFilmFromThePortal() {
        VodPlayerEnginePreference.setEnabled(context, true)
        val session = session("VOD")
        assertTrue(play(session, api.buildVodUrl(301, "mkv")).started())
        val engine = assertNotNullAnd(session.androidLiveEngine)
        assertEquals(ExoEngineMode.VOD, engine.mode)
        awaitOnMain("position") { engine.currentPositionMs().takeIf { it > 300 } }
        // The duration is rounded down to whole 100 ms, so e.g. 2_049 ms reads as 2_000.
        assertEquals(2_000L, engine.durationMsOrUnknown() / 100 * 100)
        assertNull(engine.lastErrorLabel)
        // A stop followed at once by a new start, as a channel change does, leaves the new start playing.
        engine.stop()
        engine.play(api.buildVodUrl(301, "mkv"), headers)
        awaitOnMain("playing again") { engine.isPlayingLikeVlc.takeIf { it } }
    }

    @Test
    fun liveChannelStartsOnTheEngineItsPreferencePicks() {
        val session = session("LIVE")
        val events = ArrayList<Int>()
        session.setEventListener(MediaPlayer.EventListener { events += it.type })
        val url = api.buildLiveUrl(101, "ts")
        assertTrue(play(session, url).started())
        // With no live preference set, the live start goes to VLC and no Android engine is made.
        assertNull(session.androidLiveEngine)
        assertNotNull(session.mediaPlayer)
        awaitOnMain("VLC playing") { events.contains(MediaPlayer.Event.Playing).takeIf { it } }
        assertTrue(session.peekIsPlaying())

        LivePlayerEnginePreference.setEnabled(context, true)
        // Replaying on the same session after the preference is enabled moves it to the Android
        // engine in LIVE mode and leaves the VLC player stopped.
        assertTrue(play(session, url).started())
        assertEquals(ExoEngineMode.LIVE, session.androidLiveEngine?.mode)
        assertTrue(session.mediaPlayer?.isPlaying == false)
    }

    @Test
    fun failingVlcStartFallsBackToTheAndroidEngine() {
        val session = session("LIVE")
        val url = api.buildLiveUrl(101, "ts")
        ShadowLibVLC.failNextStart = true
        assertTrue(play(session, url).started())
        val engine = assertNotNullAnd(session.androidLiveEngine)
        assertEquals(ExoEngineMode.LIVE, engine.mode)
        awaitOnMain("Android engine playing") { engine.isPlayingLikeVlc.takeIf { it } }
        // The next live channels go to the Android engine without trying VLC again.
        assertTrue(LiveEngineOverride.androidForNextLiveSession)
        assertEquals(ExoEngineMode.LIVE, PlayerEnginePreferences.androidModeFor("LIVE", context, url))
    }

    @Test
    fun failingVlcStartStaysAFailureWhereTheAndroidDecoderIsUnsuitable() {
        // With this device model set, the failed VLC start is not handed to the Android engine.
        // started() rethrows the IllegalStateException and the override stays off.
        ShadowBuild.setModel("AFTR")
        val session = session("LIVE")
        ShadowLibVLC.failNextStart = true
        val result = runCatching { play(session, api.buildLiveUrl(101, "ts")).started() }
        assertTrue(result.exceptionOrNull() is IllegalStateException)
        assertNull(session.androidLiveEngine)
        assertTrue(!LiveEngineOverride.androidForNextLiveSession)
    }

    /**
     * Returns the value as non-null, so the test can keep using it after the assertion.
     */
    private fun <T : Any> assertNotNullAnd(value: T?): T {
        assertNotNull(value)
        return value!!
    }
}
