package com.callalor.tv.erictvinstaller.host

import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.graphics.Bitmap
import android.graphics.Canvas
import android.hardware.input.InputManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import android.os.SystemClock
import android.view.InputDevice
import android.view.KeyEvent
import android.view.ViewConfiguration
import android.view.WindowManagerGlobal
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.platform.app.InstrumentationRegistry
import com.callalor.tv.erictvinstaller.iptv.sync.XtreamRepository
import com.callalor.tv.stubs.AccountProxyStub
import com.callalor.tv.stubs.AccountServerStub
import com.callalor.tv.stubs.AiSearchStub
import com.callalor.tv.stubs.DnsAdminStub
import com.callalor.tv.stubs.DnsResponderStub
import com.callalor.tv.stubs.DnsStatusStub
import com.callalor.tv.stubs.GuidesServerStub
import com.callalor.tv.stubs.RecommendationsServerStub
import com.callalor.tv.stubs.TmdbStub
import com.callalor.tv.stubs.TvProgrammeStub
import com.callalor.tv.stubs.XtreamPortalStub
import com.callalor.tv.stubs.SpeedTestStub
import com.callalor.tv.stubs.UpdatesServerStub
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.json.JSONArray
import org.json.JSONObject
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.InputDeviceBuilder
import org.robolectric.shadows.ShadowNetworkCapabilities
import java.io.File
import java.time.Duration

/**
 * The start command's host (README): runs an activity of the app under Robolectric on a 1080p TV
 * screen, feeds it the given keys and writes a PNG of the screen after each step. Not part of the
 * test suite; Maven runs it only when named (-Dtest=AppHost).
 *
 *  -Dhost.activity=MainActivity    activity to start (default: the entry activity)
 *  -Dhost.keys=DPAD_DOWN,DPAD_CENTER,BACK   steps: a key pressed (KeyEvent name without KEYCODE_), LONG_<key> held
 *                                  about 1 s, SHIFT+<key>, WAIT (2 s) or WAIT_<seconds>; from the remote, as Android sends them
 *  -Dhost.updates=DIR              files served by the updates-server stub
 *  -Dhost.guides=DIR               guide images served by the guides-hosts stub
 *  -Dhost.isp=FILE                 address table of the speed test's ISP lookup stub
 *  -Dhost.xtream=FILE              catalogue of the Xtream portal stub (media/ beside it)
 *  -Dhost.tmdb=FILE                data set of the TMDB stub (images/ beside it)
 *  -Dhost.tvprogramme=FILE         channels and programmes of the tv-programme.com stub
 *  -Dhost.trailers=FILE            key -> file table of the trailer proxy stub
 *  -Dhost.accounts=FILE            accounts of the sign-in proxy, account server and AI search stubs
 *  -Dhost.dnsCommands=FILE         DNS admin stub's command per subscription id: {id: {version, target}}
 *  -Dhost.dnsStatus=FILE           DNS status hosts that answer as up
 *  -Dhost.dnsRecords=FILE          hosts-file lines the DNS responder stub answers (the ERICMAX nodes' answers)
 *  -Dhost.recommendations=FILE     the "Nos recommandations" list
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
        System.getProperty("host.xtream")?.let { file ->
            // "epg_from_now": programmes that start "from" minutes from now and last "minutes", for a guide with one on now.
            val catalogue = JSONObject(File(file).readText())
            val now = System.currentTimeMillis() / 1000
            catalogue.optJSONObject("epg_from_now")?.let { timed -> timed.keys().forEach { id ->
                val list = catalogue.getJSONObject("epg").optJSONArray(id) ?: JSONArray().also { catalogue.getJSONObject("epg").put(id, it) }
                for (i in 0 until timed.getJSONArray(id).length()) timed.getJSONArray(id).getJSONObject(i).let { p ->
                    val start = now + p.getLong("from") * 60
                    list.put(JSONObject(p.toString()).put("start_timestamp", start).put("stop_timestamp", start + p.getLong("minutes") * 60))
                }
            } }
            XtreamPortalStub(catalogue, File(file).absoluteFile.parentFile.resolve("media")).start()
        }
        System.getProperty("host.tmdb")?.let { TmdbStub(File(it)).start() }
        System.getProperty("host.tvprogramme")?.let { TvProgrammeStub(org.json.JSONObject(File(it).readText())).start() }
        System.getProperty("host.trailers")?.let { com.callalor.tv.stubs.TrailerProxyStub(File(it)).start() }
        System.getProperty("host.accounts")?.let { file ->
            val accounts = JSONArray(File(file).readText()).let { a -> (0 until a.length()).map(a::getJSONObject) }
            AccountProxyStub(accounts).start()
            // The AI search shares the account server's host; its other paths go to the account server.
            val server = AccountServerStub(accounts.associate { it.getString("token") to it.getString("clientId") })
            val catalogue = System.getProperty("host.xtream")?.let { JSONObject(File(it).readText()) } ?: JSONObject()
            AiSearchStub(accounts.map { it.getString("token") }.toSet(), catalogue, server::handle).start()
        }
        System.getProperty("host.dnsCommands")?.let { file ->
            val table = JSONObject(File(file).readText())
            DnsAdminStub(table.keys().asSequence().associateWith { table.getJSONObject(it).let { c -> c.getInt("version") to c.getString("target") } }).start()
        }
        System.getProperty("host.dnsStatus")?.let { file ->
            DnsStatusStub(JSONArray(File(file).readText()).let { a -> (0 until a.length()).map(a::getString).toSet() }).start()
        }
        System.getProperty("host.dnsRecords")?.let { file ->
            val records = File(file).readLines().map { it.substringBefore('#').trim().split(Regex("\\s+")) }.filter { it.size > 1 }
                .flatMap { line -> line.drop(1).map { it to java.net.InetAddress.getByName(line[0]) } }
                .groupBy({ it.first }, { it.second })
            DnsResponderStub(records).start()
        }
        System.getProperty("host.recommendations")?.let { RecommendationsServerStub(JSONArray(File(it).readText())).start() }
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
            // Saved before this start, its background work is in WorkManager, as the app's start enqueues it.
            XtreamRepository.rescheduleBackgroundSync(ctx)
            XtreamRepository(ctx, "pl1").schedulePeriodicXmltvRefresh()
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
        online(ctx)
        shadowOf(ctx.getSystemService(InputManager::class.java)).addInputDevice(InputDeviceBuilder.newBuilder().setId(REMOTE)
            .setName("Télécommande").setSources(SOURCE).setKeyboardType(InputDevice.KEYBOARD_TYPE_ALPHABETIC).build())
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
                    step(key)
                    // An activity of the app that the step started comes up, as the system would do.
                    shadowOf(ctx as Application).nextStartedActivity
                        ?.takeIf { it.component?.packageName == ctx.packageName }
                        ?.let { started += ActivityScenario.launch<Activity>(it); repeat(2) { settle() } }
                    shot("%02d-%s".format(i + 1, key))
                }
            started.forEach { s -> s.close() }
        }
    }

    /** One step: a key pressed, LONG_<key> held (repeats as Android sends them), SHIFT+<key>, WAIT or WAIT_<seconds>. */
    private fun step(step: String) {
        if (step.startsWith("WAIT")) return repeat(maxOf(1, step.substringAfter("WAIT_", "2").toInt() / 2)) { settle() }
        val held = step.startsWith("LONG_")
        val name = step.removePrefix("LONG_").removePrefix("SHIFT+")
        val code = KeyEvent.keyCodeFromString("KEYCODE_$name")
        require(code != KeyEvent.KEYCODE_UNKNOWN) { "unknown key $step" }
        val meta = if (step.startsWith("SHIFT+")) KeyEvent.META_SHIFT_ON or KeyEvent.META_SHIFT_LEFT_ON else 0
        // The top window has the input focus, as the window manager gives it (an unfocused window drops keys).
        roots().let { views -> views.forEach { v -> if (v.hasWindowFocus() != (v === views.last())) org.robolectric.shadow.api.Shadow.extract<org.robolectric.shadows.ShadowViewRootImpl>(v.viewRootImpl).callWindowFocusChanged(v === views.last()) } }
        val down = SystemClock.uptimeMillis()
        // Through the window's input stages, as the system delivers them: focus restore and D-pad navigation included.
        fun send(action: Int, repeat: Int = 0, flags: Int = 0) = topWindow().viewRootImpl.dispatchInputEvent(
            KeyEvent(down, SystemClock.uptimeMillis(), action, code, repeat, meta, REMOTE, 0, flags or KeyEvent.FLAG_FROM_SYSTEM, SOURCE)
                .also { shadowOf(it).setDevice(InputDevice.getDevice(REMOTE)) })
        send(KeyEvent.ACTION_DOWN)
        if (held) {
            // The first repeat comes at the long-press timeout, flagged long press, then one every 50 ms. The hold
            // also lasts in real time: Compose's long click waits on the wall clock here.
            idle(ViewConfiguration.getLongPressTimeout().toLong())
            var n = 1
            while (SystemClock.uptimeMillis() - down < 1000) {
                send(KeyEvent.ACTION_DOWN, n, if (n == 1) KeyEvent.FLAG_LONG_PRESS else 0)
                n++
                Thread.sleep(50)
                idle(50)
            }
        } else idle(80)
        send(KeyEvent.ACTION_UP)
        settle()
    }

    /** Online as a TV box on Ethernet: an active network with validated Internet, its callbacks told. */
    private fun online(ctx: Context) {
        val cm = ctx.getSystemService(ConnectivityManager::class.java)
        val caps = ShadowNetworkCapabilities.newInstance()
        shadowOf(caps).addTransportType(NetworkCapabilities.TRANSPORT_ETHERNET)
        listOf(NetworkCapabilities.NET_CAPABILITY_INTERNET, NetworkCapabilities.NET_CAPABILITY_VALIDATED, NetworkCapabilities.NET_CAPABILITY_NOT_METERED,
            NetworkCapabilities.NET_CAPABILITY_NOT_RESTRICTED, NetworkCapabilities.NET_CAPABILITY_NOT_VPN).forEach { shadowOf(caps).addCapability(it) }
        shadowOf(cm!!).setNetworkCapabilities(cm.activeNetwork, caps)
        connectivity = cm
    }

    private var connectivity: ConnectivityManager? = null
    private val told = mutableSetOf<ConnectivityManager.NetworkCallback>()

    /** Each new network callback hears of the active network, as the system tells it at registration. */
    private fun tellNetworkCallbacks() {
        val cm = connectivity ?: return
        val net = cm.activeNetwork ?: return
        shadowOf(cm).networkCallbacks.filter { told.add(it) }.forEach {
            it.onAvailable(net)
            it.onCapabilitiesChanged(net, cm.getNetworkCapabilities(net)!!)
        }
    }

    private fun idle(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    private fun entryActivity(ctx: Context): String =
        ctx.packageManager.getLaunchIntentForPackage(ctx.packageName)!!.component!!.className

    private fun roots() = WindowManagerGlobal.getInstance().let { g -> g.viewRootNames.mapNotNull { g.getRootView(it) } }

    private fun topWindow() = roots().last()

    /** Runs the main looper while background work (network, disk) lands, for about two seconds. */
    private fun settle() {
        repeat(20) {
            tellNetworkCallbacks()
            idle(100)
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

    private companion object {
        /** The remote's input device: not virtual, a D-pad and keys. */
        const val REMOTE = 1
        const val SOURCE = InputDevice.SOURCE_DPAD or InputDevice.SOURCE_KEYBOARD
    }
}
