package com.callalor.tv.erictvinstaller.host

import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.KeyEvent
import android.view.WindowManagerGlobal
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.platform.app.InstrumentationRegistry
import com.callalor.tv.stubs.GuidesServerStub
import com.callalor.tv.stubs.TmdbStub
import com.callalor.tv.stubs.TvProgrammeStub
import com.callalor.tv.stubs.XtreamPortalStub
import com.callalor.tv.stubs.SpeedTestStub
import com.callalor.tv.stubs.UpdatesServerStub
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File
import java.time.Duration

/**
 * The start command's host (README): runs an activity of the app under Robolectric on a 1080p TV
 * screen, feeds it the given keys and writes a PNG of the screen after each step. Not part of the
 * test suite; Maven runs it only when named (-Dtest=AppHost).
 *
 *  -Dhost.activity=MainActivity    activity to start (default: the entry activity)
 *  -Dhost.keys=DPAD_DOWN,DPAD_CENTER,BACK   key presses, by KeyEvent name without KEYCODE_
 *  -Dhost.updates=DIR              files served by the updates-server stub
 *  -Dhost.guides=DIR               guide images served by the guides-hosts stub
 *  -Dhost.isp=FILE                 address table of the speed test's ISP lookup stub
 *  -Dhost.xtream=FILE              catalogue of the Xtream portal stub (media/ beside it)
 *  -Dhost.tmdb=FILE                data set of the TMDB stub (images/ beside it)
 *  -Dhost.tvprogramme=FILE         channels and programmes of the tv-programme.com stub
 *  -Dhost.trailers=FILE            key -> file table of the trailer proxy stub
 *  -Dhost.subscription=S,U,P       a saved player subscription (server, user, password); empty for none
 *  -Dhost.installed=pkg:code:name  apps installed on the device, comma-separated
 *  -Dhost.unknownSources=false     the device does not yet allow installs from this app
 *  -Dhost.out=DIR                  where the PNGs go (default target/host)
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w960dp-h540dp-land-television-xhdpi")
class AppHost {
    private val out = File(System.getProperty("host.out", "target/host"))

    @Test fun run() {
        val ctx = ApplicationProvider.getApplicationContext<Context>()
        System.getProperty("host.updates")?.let { UpdatesServerStub(File(it)).start() }
        System.getProperty("host.guides")?.let { GuidesServerStub(File(it)).start() }
        System.getProperty("host.isp")?.let { SpeedTestStub.fromFile(File(it)).start() }
        System.getProperty("host.xtream")?.let { XtreamPortalStub(File(it)).start() }
        System.getProperty("host.tmdb")?.let { TmdbStub(File(it)).start() }
        System.getProperty("host.tvprogramme")?.let { TvProgrammeStub(org.json.JSONObject(File(it).readText())).start() }
        System.getProperty("host.trailers")?.let { com.callalor.tv.stubs.TrailerProxyStub(File(it)).start() }
        System.getProperty("host.sports")?.let { file ->
            // Each entry's "day" (0 today, -1 yesterday) and Paris "time" give it its start.
            val feed = org.json.JSONObject(File(file).readText())
            val paris = java.time.ZoneId.of("Europe/Paris")
            fun dated(entries: org.json.JSONArray) = entries.apply {
                for (i in 0 until length()) getJSONObject(i).let { it.put("start", java.time.LocalDate.now(paris).plusDays(it.optLong("day"))
                    .atTime(java.time.LocalTime.parse(it.getString("time"))).atZone(paris).toOffsetDateTime().toString()) }
            }
            com.callalor.tv.stubs.SportsFeedStub(dated(feed.getJSONArray("broadcasts")), results = dated(feed.getJSONArray("results")),
                standings = feed.getJSONObject("standings")).start()
        }
        // A subscription saved as the chooser's credentials dialog saves it: "server,user,password".
        System.getProperty("host.subscription")?.takeIf { it.isNotBlank() }?.split(',')?.let { (server, user, password) ->
            val playlist = org.json.JSONObject().put("id", "pl1").put("name", "Démo").put("server", server)
                .put("username", user).put("password", password)
            ctx.getSharedPreferences("iptv_prefs", Context.MODE_PRIVATE).edit()
                .putString("xtream_profiles_json", org.json.JSONArray().put(playlist).toString())
                .putString("xtream_active_profile_id", "pl1").commit()
        }
        shadowOf(ctx.packageManager).setCanRequestPackageInstalls(System.getProperty("host.unknownSources", "true").toBoolean())
        System.getProperty("host.installed").orEmpty().split(',').filter { it.isNotBlank() }.forEach { spec ->
            val (pkg, code, name) = (spec.split(':') + listOf("1", "1.0")).take(3)
            shadowOf(ctx.packageManager).installPackage(PackageInfo().apply {
                packageName = pkg
                longVersionCode = code.toLong()
                versionName = name
                applicationInfo = ApplicationInfo().apply { packageName = pkg }
            })
        }
        val name = System.getProperty("host.activity")?.takeIf { it.isNotBlank() } ?: entryActivity(ctx)
        val cls = Class.forName(if (name.contains('.')) name else "com.callalor.tv.erictvinstaller.$name")
        out.mkdirs()
        // A TV has no touch screen: the remote's D-pad moves the focus.
        InstrumentationRegistry.getInstrumentation().setInTouchMode(false)
        val started = mutableListOf<ActivityScenario<Activity>>()
        ActivityScenario.launch<Activity>(Intent(ctx, cls)).use {
            // Start-up (first fetches, initial focus) gets longer before the first key.
            repeat(2) { settle() }
            shot("00-start")
            System.getProperty("host.keys").orEmpty().split(',').map { it.trim() }.filter { it.isNotEmpty() }
                .forEachIndexed { i, key ->
                    val code = KeyEvent.keyCodeFromString("KEYCODE_$key")
                    require(code != KeyEvent.KEYCODE_UNKNOWN) { "unknown key $key" }
                    val target = topWindow()
                    target.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, code))
                    target.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, code))
                    settle()
                    // An activity of the app that the step started comes up, as the system would do.
                    shadowOf(ctx as Application).nextStartedActivity
                        ?.takeIf { it.component?.packageName == ctx.packageName }
                        ?.let { started += ActivityScenario.launch<Activity>(it); repeat(2) { settle() } }
                    shot("%02d-%s".format(i + 1, key))
                }
            started.forEach { s -> s.close() }
        }
    }

    private fun entryActivity(ctx: Context): String =
        ctx.packageManager.getLaunchIntentForPackage(ctx.packageName)!!.component!!.className

    private fun roots() = WindowManagerGlobal.getInstance().let { g -> g.viewRootNames.mapNotNull { g.getRootView(it) } }

    private fun topWindow() = roots().last()

    /** Runs the main looper while background work (network, disk) lands, for about two seconds. */
    private fun settle() {
        repeat(20) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            Thread.sleep(50)
        }
    }

    /** Draws every window (activity, then dialogs above it) at its place on the screen. */
    private fun shot(step: String) {
        val views = roots()
        val base = views.first()
        val bmp = Bitmap.createBitmap(base.width, base.height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bmp)
        for (v in views) {
            val at = IntArray(2).also { v.getLocationOnScreen(it) }
            canvas.save()
            canvas.translate(at[0].toFloat(), at[1].toFloat())
            v.draw(canvas)
            canvas.restore()
        }
        val file = File(out, "$step.png")
        file.outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("HOST screen $file")
    }
}
