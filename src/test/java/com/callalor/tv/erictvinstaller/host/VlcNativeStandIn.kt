// Stand-in for LibVLC's native player (libvlcjni and libvlc can't load on the JVM; LibVLC's
// loader would call System.exit). Registered for every Robolectric run in robolectric.properties,
// with org.videolan.libvlc instrumented: the Java side of LibVLC, Media and MediaPlayer runs as
// shipped, and only their native calls land here. The player "plays" by sending the events the
// native player sends (Opening, Playing, Vout; Stopped on stop) and counting time from play (or a seek).
package com.callalor.tv.erictvinstaller.host

import android.os.SystemClock
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter.from
import org.videolan.libvlc.LibVLC
import org.videolan.libvlc.MediaPlayer

@Implements(value = LibVLC::class, isInAndroidSdk = false)
class ShadowLibVLC {
    @Implementation
    protected fun nativeNew(options: Array<String>?, homePath: String?) {
        // libvlc_new refuses to start: the native side throws this.
        if (failNextStart) {
            failNextStart = false
            throw IllegalStateException("can't create LibVLC instance")
        }
    }

    companion object {
        /** Set by a test: the next LibVLC instance fails to start, as on a box where VLC can't run. */
        @JvmStatic var failNextStart = false

        @JvmStatic @Implementation
        fun loadLibraries() = Unit
    }
}

@Implements(value = MediaPlayer::class, isInAndroidSdk = false)
class ShadowVlcMediaPlayer {
    @RealObject private lateinit var real: MediaPlayer
    private var playing = false
    private var startedAtMs = 0L

    @Implementation
    protected fun nativePlay() {
        real.media?.let { media -> playedUris += media.uri.toString(); media.release() }
        playing = true
        startedAtMs = SystemClock.uptimeMillis()
        event(MediaPlayer.Event.Opening)
        event(MediaPlayer.Event.Playing)
        event(MediaPlayer.Event.Vout, 1)
    }

    @Implementation
    protected fun nativeStop() {
        if (!playing) return
        playing = false
        event(MediaPlayer.Event.Stopped)
    }

    @Implementation
    fun pause() {
        playing = false
        event(MediaPlayer.Event.Paused)
    }

    @Implementation
    fun isPlaying(): Boolean = playing

    @Implementation
    fun getTime(): Long = if (playing) SystemClock.uptimeMillis() - startedAtMs else 0L

    @Implementation
    fun getLength(): Long = -1L

    /** A seek: the time counts on from there. */
    @Implementation
    fun nativeSetTime(time: Long, fast: Boolean): Long {
        startedAtMs = SystemClock.uptimeMillis() - time
        return time
    }

    @Implementation
    protected fun nativeGetSpuTrack(): Int = -1

    @Implementation
    protected fun nativeSetAudioOutput(aout: String?): Boolean = true

    @Implementation
    protected fun nativeSetAudioOutputDevice(id: String?): Boolean = true

    companion object {
        /** The addresses of the media played, in order. */
        @JvmStatic val playedUris = java.util.concurrent.CopyOnWriteArrayList<String>()
    }

    /** What libvlcjni does for each native event: hand it to the Java object. */
    private fun event(type: Int, arg1: Long = 0L) {
        ReflectionHelpers.callInstanceMethod<Any>(
            real, "dispatchEventFromNative",
            from(Int::class.javaPrimitiveType, type), from(Long::class.javaPrimitiveType, arg1),
            from(Long::class.javaPrimitiveType, 0L), from(Float::class.javaPrimitiveType, 0f), from(String::class.java, null),
        )
    }
}
