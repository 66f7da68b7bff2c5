package com.callalor.tv.erictvinstaller

import android.app.Application
import android.app.job.JobScheduler
import android.content.Context
import android.content.Intent
import android.net.VpnService
import android.os.ParcelFileDescriptor
import androidx.test.core.app.ApplicationProvider
import com.callalor.tv.stubs.DnsResponderStub
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowService
import java.io.File
import java.net.DatagramSocket
import java.net.InetAddress

/**
 * Stand-in for the tun device: establish() hands the service a file holding the packets the test
 * gives it; the addresses and routes (parsed by an Android-only InetAddress method) are recorded.
 */
@Implements(VpnService.Builder::class)
class TunStandIn {
    companion object { var tun: File? = null; val routes = mutableListOf<String>() }
    @RealObject lateinit var builder: VpnService.Builder
    @Implementation fun addAddress(address: String, prefix: Int): VpnService.Builder = builder
    @Implementation fun addRoute(address: String, prefix: Int): VpnService.Builder = builder.also { routes += "$address/$prefix" }
    @Implementation fun addDnsServer(address: String): VpnService.Builder = builder
    @Implementation fun establish(): ParcelFileDescriptor? =
        tun?.let { ParcelFileDescriptor.open(it, ParcelFileDescriptor.MODE_READ_WRITE) }
}

/** protect() has no socket to mark on the JVM; the VPN consent is given. */
@Implements(VpnService::class)
class ProtectStandIn : ShadowService() {
    @Implementation fun protect(socket: DatagramSocket): Boolean = true
    companion object { @JvmStatic @Implementation fun prepare(context: Context): Intent? = null }
}

/** The DNS part: VPN service, autostart. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [TunStandIn::class, ProtectStandIn::class])
class DnsTest {
    private val app: Application get() = ApplicationProvider.getApplicationContext()
    private val prefs get() = app.getSharedPreferences("erictv_installer", Context.MODE_PRIVATE)
    private val stub = DnsResponderStub(mapOf("live.tv.example" to listOf(InetAddress.getByName("192.0.2.44")))).start()

    @After fun close() { stub.close(); TunStandIn.tun = null; TunStandIn.routes.clear() }

    @Test fun vpnServiceForwardsAQueryPacketAndWritesTheAnswerBack() {
        prefs.edit().putBoolean("dns_enabled", true).commit()
        val query = EricMaxDnsWire.buildQuery(0x1234, "live.tv.example", EricMaxDnsWire.TYPE_A)!!
        val client = byteArrayOf(10, 55, 0, 2)
        val packet = ipv4Udp(client, stub.address.address, 40000, 53, query)
        TunStandIn.tun = File.createTempFile("tun", ".bin").apply { writeBytes(packet); deleteOnExit() }

        val controller = Robolectric.buildService(DnsVpnService::class.java,
            Intent(DnsVpnService.ACTION_START)).create().startCommand(0, 1)
        val deadline = System.currentTimeMillis() + 10_000
        while (TunStandIn.tun!!.length() <= packet.size && System.currentTimeMillis() < deadline) Thread.sleep(20)
        val reply = TunStandIn.tun!!.readBytes().copyOfRange(packet.size, TunStandIn.tun!!.length().toInt())

        // The answer comes back from the queried server's port 53 to the client's port.
        assertArrayEquals(stub.address.address, reply.copyOfRange(12, 16))
        assertArrayEquals(client, reply.copyOfRange(16, 20))
        assertEquals(40000, ((reply[22].toInt() and 0xFF) shl 8) or (reply[23].toInt() and 0xFF))
        val payload = reply.copyOfRange(28, reply.size)
        val parsed = EricMaxDnsWire.parseResponse(payload, payload.size, 0x1234, EricMaxDnsWire.TYPE_A, 0)!!
        assertArrayEquals(InetAddress.getByName("192.0.2.44").address, parsed.records.single())

        // Only the ERICMAX nodes are routed into the tunnel.
        assertEquals(listOf("203.0.113.10/32", "203.0.113.11/32", "203.0.113.12/32"), TunStandIn.routes)
        assertTrue(prefs.getBoolean("dns_running", false))
        assertEquals("ericmax", prefs.getString("dns_provider", null))
        val status = shadowOf(app).broadcastIntents.last { it.action == DnsVpnService.ACTION_STATUS_CHANGED }
        assertTrue(status.getBooleanExtra(DnsVpnService.EXTRA_ACTIVE, false))
        assertEquals("DNS actif", Shadow.extract<ShadowService>(controller.get()).lastForegroundNotification
            .extras.getString("android.title"))

        // The session's established and ready times are recorded for DnsConnectionDetector.
        while (prefs.getLong("dns_last_ready_wall", 0L) == 0L && System.currentTimeMillis() < deadline) Thread.sleep(20)
        assertTrue(prefs.getLong("dns_last_ready_wall", 0L) >= prefs.getLong("dns_last_established_at", Long.MAX_VALUE))
        // The boot's first DNS success is kept in both stores, the device-protected one included.
        val dp = app.createDeviceProtectedStorageContext().getSharedPreferences("erictv_installer", Context.MODE_PRIVATE)
        assertEquals(prefs.getLong("boot_dns_success_at", 0L), dp.getLong("boot_dns_success_at", -1L))

        // "Désactiver" clears both flags.
        controller.withIntent(Intent(DnsVpnService.ACTION_STOP)).startCommand(0, 2).destroy()
        assertFalse(prefs.getBoolean("dns_enabled", true))
        assertFalse(prefs.getBoolean("dns_running", true))
    }

    @Test fun bootStartsTheVpnAndTheKickJobSchedulesTheHealthJob() {
        app.createDeviceProtectedStorageContext().getSharedPreferences("erictv_installer", Context.MODE_PRIVATE)
            .edit().putBoolean("dns_enabled", true).putString("dns_provider", "ericmax").commit()
        boot()
        val started = shadowOf(app).nextStartedService
        assertEquals(DnsVpnService::class.java.name, started.component!!.className)
        assertEquals("ericmax", started.getStringExtra(DnsVpnService.EXTRA_PROVIDER_ID))

        val js = app.getSystemService(JobScheduler::class.java)!!
        Robolectric.setupService(DnsAutostartJobService::class.java).onStartJob(null)
        assertEquals(setOf(22001, 22002), js.allPendingJobs.map { it.id }.toSet())
        assertEquals(DnsVpnService::class.java.name, shadowOf(app).nextStartedService.component!!.className)

        // A Formuler Z gets no DNS VPN: the jobs are cancelled and nothing starts.
        prefs.edit().putString("device_type", "FORMULER_Z").commit()
        boot()
        assertTrue(js.allPendingJobs.isEmpty())
        assertEquals(null, shadowOf(app).nextStartedService)
    }

    @Test fun appStartMigratesToTheIntegratedResolverAndCancelsLegacyJobs() {
        // EricTvInstallerApp ran the migration once: integrated mode and the marker in both stores.
        val dp = app.createDeviceProtectedStorageContext().getSharedPreferences("erictv_installer", Context.MODE_PRIVATE)
        assertTrue(DnsResolverMode.isIntegrated(app))
        assertEquals("integre", dp.getString("dns_resolver_mode", null))
        assertTrue(prefs.getBoolean("migration_unifiee_v1", false) && dp.getBoolean("migration_unifiee_v1", false))

        // Without the marker, a legacy job still scheduled is cancelled on the next run.
        prefs.edit().remove("migration_unifiee_v1").commit(); dp.edit().remove("migration_unifiee_v1").commit()
        val js = app.getSystemService(JobScheduler::class.java)!!
        js.schedule(android.app.job.JobInfo.Builder(24001,
            android.content.ComponentName(app, DnsAutostartJobService::class.java)).setMinimumLatency(60_000).build())
        LegacyInstallMigration.runOnce(app)
        assertEquals(null, js.getPendingJob(24001))
        assertTrue(prefs.getBoolean("migration_unifiee_v1", false))
    }

    @Test fun resolverAnswersThroughTheWireCodecAndKeepsTheKnownAnswer() {
        // The pom's ericmax.nodes setting points the resolver at the stub instead of the fixed node IPs.
        run {
            val dns = EricMaxDnsLookup()
            assertEquals(listOf(InetAddress.getByName("192.0.2.44")), dns.lookup("Live.TV.example."))
            assertEquals(1, stub.queries.get())
            assertTrue(EricMaxResolver.lastSuccessAgeMs() < 60_000)
            // Cached for its TTL: no second query; the known answer is kept for when no node answers.
            dns.lookup("live.tv.example")
            assertEquals(1, stub.queries.get())
            assertTrue(app.getSharedPreferences("ericmax_known_answers", Context.MODE_PRIVATE)
                .getString("live.tv.example", null)!!.endsWith("|192.0.2.44"))
            // NXDOMAIN from a node is final.
            assertThrows(java.net.UnknownHostException::class.java) { dns.lookup("nowhere.tv.example") }
        }
    }

    /** BOOT_COMPLETED to the receiver the manifest registers for it. */
    private fun boot() {
        val boot = Intent(Intent.ACTION_BOOT_COMPLETED)
        val receivers = app.packageManager.queryBroadcastReceivers(Intent(boot).setPackage(app.packageName), 0)
        assertEquals(listOf(DnsBootReceiver::class.java.name), receivers.map { it.activityInfo.name })
        DnsBootReceiver().onReceive(app, boot)
    }

    private fun ipv4Udp(src: ByteArray, dst: ByteArray, sport: Int, dport: Int, payload: ByteArray): ByteArray {
        val p = ByteArray(28 + payload.size)
        p[0] = 0x45; p[9] = 17
        p[2] = (p.size ushr 8).toByte(); p[3] = p.size.toByte()
        System.arraycopy(src, 0, p, 12, 4); System.arraycopy(dst, 0, p, 16, 4)
        p[20] = (sport ushr 8).toByte(); p[21] = sport.toByte()
        p[22] = (dport ushr 8).toByte(); p[23] = dport.toByte()
        val udpLen = 8 + payload.size
        p[24] = (udpLen ushr 8).toByte(); p[25] = udpLen.toByte()
        System.arraycopy(payload, 0, p, 28, payload.size)
        return p
    }
}
