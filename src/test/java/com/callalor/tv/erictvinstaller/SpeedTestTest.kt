/*
 * Runs InternalSpeedTestActivity, a view-based screen, against SpeedTestStub, which plays both the
 * test servers and the ISP lookup. The test finds views by tag and reads the screen as the text of
 * every shown TextView, joined by newlines. A run is driven like this: pick an access type, wait
 * for the summary, then optionally share. Sharing needs consent before anything is sent. The tests
 * then check the QR code, which holds a link whose tail is URL-safe base64 of raw-deflated JSON.
 * Back navigation and backgrounding are also driven through the activity's dispatcher and
 * lifecycle.
 */
package com.callalor.tv.erictvinstaller

import android.app.ActivityManager
import android.content.Context
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.graphics.drawable.BitmapDrawable
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.lifecycle.Lifecycle
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.callalor.tv.stubs.SpeedTestStub
import com.google.zxing.BinaryBitmap
import com.google.zxing.DecodeHintType
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeReader
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.io.ByteArrayOutputStream
import java.time.Duration
import java.util.Base64
import java.util.zip.Inflater

/** The speed test as InternalSpeedTestActivity joins it, against the stub test servers and ISP lookup. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h540dp-land-television-xhdpi")
class SpeedTestTest {
    private val ctx: Context get() = ApplicationProvider.getApplicationContext()
    /**
     * The test expects this entry's provider name and AS number to appear beside the public IP
     * 127.0.0.1.
     */
    private val isp = SpeedTestStub.Isp("127.", "FAI Test", "AS64500", "Réseau Test")

    private fun launch(latencyMs: Long = 0): ActivityScenario<InternalSpeedTestActivity> {
        // latencyMs slows the stub's answers, so a test can catch a run still in progress.
        SpeedTestStub(listOf(isp), latencyMs).start()
        return ActivityScenario.launch(InternalSpeedTestActivity::class.java)
    }

    private fun waitFor(cond: () -> Boolean) {
        val end = System.currentTimeMillis() + 30_000
        while (!cond()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            // Advances the main looper clock by 100 ms each round so delayed posts run, then waits
            // briefly for work on other threads.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            Thread.sleep(20)
        }
    }

    private fun ActivityScenario<InternalSpeedTestActivity>.view(tag: String): View {
        var v: View? = null
        onActivity { v = it.window.decorView.findViewWithTag(tag) }
        // The lookup runs on the activity's thread, and v is read afterwards. If no view has the
        // tag, the call fails on the !! here.
        return v!!
    }

    private fun ActivityScenario<InternalSpeedTestActivity>.click(tag: String) {
        onActivity { it.window.decorView.findViewWithTag<View>(tag).performClick() }
    }

    private fun ActivityScenario<InternalSpeedTestActivity>.back() {
        onActivity { it.onBackPressedDispatcher.onBackPressed() }
    }

    /** The texts on screen (views shown), one string. */
    private fun ActivityScenario<InternalSpeedTestActivity>.screen(): String {
        val out = StringBuilder()
        fun walk(v: View) {
            // Hidden views and everything under them are skipped, so the text reflects only what
            // is visible.
            if (!v.isShown) return
            if (v is TextView) out.append(v.text).append('\n')
            if (v is ViewGroup) for (i in 0 until v.childCount) walk(v.getChildAt(i))
        }
        onActivity { walk(it.window.decorView) }
        return out.toString()
    }

    private fun ActivityScenario<InternalSpeedTestActivity>.runTest() {
        // access_0 is the first access-type choice, reported later as "Fibre". The run is complete
        // once the summary heading appears.
        click("access_0")
        waitFor { screen().contains("Interprétation de votre connexion (résumé)") }
    }

    /**
     * Installs a package whose label is fixed through nonLocalizedLabel, so the running-apps line
     * can show a readable name.
     */
    private fun runningApp(pkg: String, label: String) {
        shadowOf(ctx.packageManager).installPackage(PackageInfo().apply {
            packageName = pkg
            applicationInfo = ApplicationInfo().apply { packageName = pkg; nonLocalizedLabel = label }
        })
    }

    @Test fun aRunMeasuresTheThreeServersAndShowsTheResults() {
        runningApp("com.zeta.player", "zeta Player")
        runningApp("com.alpha.tv", "Alpha TV")
        val am = ctx.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        // Marks both packages as running processes, which lets the report list them.
        shadowOf(am).setProcesses(listOf("com.zeta.player", "com.alpha.tv").map {
            ActivityManager.RunningAppProcessInfo(it, 1, arrayOf(it))
        })
        val s = launch()
        assertTrue(s.screen().contains("Quel est votre type d'accès à Internet ?"))
        s.runTest()
        val text = s.screen()
        // Each of the three servers must show its latency, then download and upload speeds in
        // Mb/s, where a comma is allowed as the decimal mark.
        for (n in 1..3) assertTrue(text, Regex("Serveur $n\nLatence \\d+ ms.*\nDescendant [\\d,]+ Mb/s\nMontant [\\d,]+ Mb/s").containsMatchIn(text))
        assertTrue(text, text.contains("Type d'accès : Fibre"))
        assertTrue(text, text.contains("Fournisseur d'accès : FAI Test — AS64500"))
        assertTrue(text, text.contains("IP publique : 127.0.0.1"))
        // Running apps by label, case aside; the advice that names them follows the ranking.
        assertTrue(text, text.contains("Applications ouvertes : Alpha TV, zeta Player"))
        assertTrue(text, text.contains("Classement par latence :\n1. Serveur"))
        assertTrue(text, text.contains("Contrôle strict : débit minimal"))
        assertTrue(text, text.contains(SpeedTestPlayStorePolicy.SHARE_BUTTON_LABEL))
    }

    @Test fun shareAsksConsentThenShowsTheReportLinkAsQr() {
        val s = launch()
        s.runTest()
        assertTrue(s.screen().contains("Lien de partage (non créé)"))
        s.click("share")
        assertTrue(s.screen().contains("Pour créer ce lien, l'application envoie le résultat de ce test"))
        s.click("consent_accept")
        waitFor { s.screen().contains("Lien de partage (prêt)") }
        // Once the link is ready, the share button label is gone.
        assertFalse(s.screen().contains(SpeedTestPlayStorePolicy.SHARE_BUTTON_LABEL))

        val bmp = ((s.view("qr") as ImageView).drawable as BitmapDrawable).bitmap
        val px = IntArray(bmp.width * bmp.height).also { bmp.getPixels(it, 0, bmp.width, 0, 0, bmp.width, bmp.height) }
        // PURE_BARCODE fits because the bitmap contains the code and nothing else.
        val link = QRCodeReader().decode(BinaryBitmap(HybridBinarizer(RGBLuminanceSource(bmp.width, bmp.height, px))), mapOf(DecodeHintType.PURE_BARCODE to true)).text
        val base = ctx.getString(R.string.qr_public_report_base_url)
        assertTrue(link, link.startsWith(base))
        // The link's tail after the base URL is URL-safe base64 of raw-deflated UTF-8 JSON. This
        // line reverses both steps.
        val payload = JSONObject(inflateRaw(Base64.getUrlDecoder().decode(link.removePrefix(base))).toString(Charsets.UTF_8))
        val a = payload.getJSONObject("A")
        assertEquals("Fibre", a.getString("type_connexion"))
        assertEquals("FAI Test", a.getString("fai"))
        assertEquals("AS64500", a.getString("asn"))
        assertEquals("127.0.0.1", a.getString("ipv4"))
        // The shared payload must carry no client identifier.
        assertFalse(a.has("identifiant_client"))
        // Blocks D, E and F each carry a download speed. Block C is expected to be empty.
        for (block in listOf("D", "E", "F")) assertTrue(payload.getJSONObject(block).has("download_mbps"))
        assertTrue(payload.getJSONObject("B").getString("controle_debit_strict").startsWith("Contrôle strict"))
        assertEquals(0, payload.getJSONObject("C").length())
        assertEquals(BuildConfig.VERSION_NAME, payload.getJSONObject("meta").getString("app_version"))
    }

    @Test fun backClosesConsentThenResultsThenAccessType() {
        val s = launch()
        s.back() // closes the access-type chooser; the screen stays
        assertFalse(s.screen().contains("Quel est votre type d'accès"))
        s.onActivity { assertFalse(it.isFinishing) }
        // "start" reopens the access-type chooser after Back closed it.
        s.click("start")
        assertTrue(s.screen().contains("Quel est votre type d'accès"))
        s.runTest()
        s.click("share")
        // Back first closes the consent prompt and returns to the results without sending
        // anything.
        s.back()
        val afterConsent = s.screen()
        assertFalse(afterConsent.contains(SpeedTestPlayStorePolicy.SHARE_CONSENT_FOOTER))
        assertTrue(afterConsent.contains("Interprétation de votre connexion (résumé)"))
        assertTrue(afterConsent.contains("Lien de partage (non créé)")) // nothing was sent
        // The second Back leaves the results, and the activity still stays open.
        s.back()
        assertFalse(s.screen().contains("Interprétation de votre connexion"))
        s.onActivity { assertFalse(it.isFinishing) }
        s.back()
        // The last Back, with nothing left open, finishes the activity.
        s.onActivity { assertTrue(it.isFinishing) }
    }

    @Test fun goingToTheBackgroundDuringATestStopsItAndClosesTheScreen() {
        val s = launch(latencyMs = 200)
        s.click("access_0")
        // The 200 ms stub latency keeps the run waiting or in progress at this point.
        assertTrue(s.screen().contains("En attente") || s.screen().contains("Test en cours"))
        // CREATED means stopped, as when the app goes to the background. A run interrupted this
        // way finishes the activity.
        s.moveToState(Lifecycle.State.CREATED)
        s.onActivity { assertTrue(it.isFinishing) }
    }

    private fun inflateRaw(bytes: ByteArray): ByteArray {
        // true selects nowrap mode, raw deflate without a zlib header or trailer, to match how the
        // link payload is encoded.
        val inf = Inflater(true).apply { setInput(bytes) }
        val out = ByteArrayOutputStream()
        val buf = ByteArray(8192)
        // Inflates in 8 KB chunks until the stream reports it is finished.
        while (!inf.finished()) out.write(buf, 0, inf.inflate(buf))
        return out.toByteArray()
    }
}
