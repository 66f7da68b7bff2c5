/*
 * Runs a VPN that captures the DNS traffic of a fixed list of apps, sends each UDP query to an
 * upstream server over a protected socket, and writes the rebuilt reply back into the tunnel.
 * onStartCommand chooses to start or stop from the intent action and the stored enable flag.
 * startVpn builds a tunnel that routes only the DNS server addresses, then starts runIoLoop on its
 * own thread. That loop reads raw IP packets and hands each to a two-thread pool, whose workers
 * parse the IPv4 or IPv6 UDP headers, forward the query with fallback, and write a reply packet
 * with fresh checksums under writeLock. Every start or stop is mirrored into both preference
 * stores and announced by a broadcast.
 */
package com.callalor.tv.erictvinstaller

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.net.ConnectivityManager
import android.net.VpnService
import android.os.Build
import android.os.ParcelFileDescriptor
import android.util.Log
import androidx.core.app.NotificationCompat
import java.io.FileInputStream
import java.io.FileOutputStream
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.Inet6Address
import java.net.InetAddress
import java.util.HashSet
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.RejectedExecutionException
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean

/**
 * A session exists while vpnInterface is non-null; ioThread and the executor belong to that
 * session and are torn down together in stopVpn.
 */
class DnsVpnService : VpnService() {

    companion object {
        const val ACTION_START = "com.callalor.tv.erictvinstaller.action.DNS_START"
        const val ACTION_STOP = "com.callalor.tv.erictvinstaller.action.DNS_STOP"
        const val EXTRA_PROVIDER_ID = "provider_id"

        /**
         * Sent on every start and stop, carrying EXTRA_ACTIVE and, only on a successful start,
         * EXTRA_PROVIDER_ID.
         */
        const val ACTION_STATUS_CHANGED = "com.callalor.tv.erictvinstaller.ACTION_DNS_STATUS_CHANGED"
        const val EXTRA_ACTIVE = "active"

        private const val PREFS_INSTALLER = "erictv_installer"
        /**
         * KEY_DNS_ENABLED holds the user's wish and is only ever set to false here, by an explicit
         * stop; KEY_DNS_RUNNING holds whether a tunnel is actually up.
         */
        private const val KEY_DNS_ENABLED = "dns_enabled"
        private const val KEY_DNS_PROVIDER = "dns_provider"
        /**
         * KEY_DNS_RUNNING is rewritten on every start, failed start and stop, in both stores.
         */
        private const val KEY_DNS_RUNNING = "dns_running"

        private const val TAG = "DnsVpnService"
        private const val NOTIF_CH = "dns_vpn"
        private const val NOTIF_ID = 22001
    }

    /**
     * Read by the I/O thread on every loop pass; it is set true only after establish() succeeds,
     * and false first thing in stopVpn.
     */
    private val running = AtomicBoolean(false)
    /**
     * Non-null means a tunnel is up, which startVpn uses to decide between keeping, replacing or
     * creating a session.
     */
    private var vpnInterface: ParcelFileDescriptor? = null
    private var ioThread: Thread? = null
    /**
     * Compared case-insensitively with the requested provider id, so "ericmax" and "ERICMAX" count
     * as the same session.
     */
    private var currentProviderId: String? = null

    // DNS actifs (utilisés pour le fallback)
    private var activeDnsV4: List<String> = emptyList()
    /**
     * Both lists are reset to empty on stop; the v6 list stays empty whenever IPv6 was not enabled
     * for the session.
     */
    private var activeDnsV6: List<String> = emptyList()

    // Pool de threads pour gérer les requêtes DNS en parallèle
    private var executor: ExecutorService = Executors.newFixedThreadPool(2)

    // Protège l'écriture partagée sur l'interface VPN
    private val writeLock = Any()

    /**
     * Any action other than the two handled here falls through and returns START_STICKY without
     * starting or stopping anything.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val act = intent?.action
        when (act) {
            ACTION_STOP -> {
                // arrêt explicite => on désactive le flag utilisateur ET le flag running, puis stopSelf()
                disableUserEnabledPref()
                stopVpn()
                stopSelf()
                return START_NOT_STICKY
            }
            // A null action also covers the null intent the system passes when it restarts a
            // START_STICKY service, so a restart re-runs the same enable check.
            ACTION_START, null -> {
                // respecter le flag utilisateur (DE + CE)
                val prefsCe = getSharedPreferences(PREFS_INSTALLER, Context.MODE_PRIVATE)
                // Device-protected storage exists from API 24 and can be read before the user
                // unlocks the device; on older versions both names point to the same store.
                val dpPrefs: SharedPreferences = if (android.os.Build.VERSION.SDK_INT >= 24) {
                    createDeviceProtectedStorageContext().getSharedPreferences(PREFS_INSTALLER, Context.MODE_PRIVATE)
                } else {
                    prefsCe
                }

                // The device-protected store wins only if it holds the key at all, so a missing
                // key there falls back to the credential store, and a key missing from both reads
                // as disabled.
                val userEnabled: Boolean =
                    if (dpPrefs.contains(KEY_DNS_ENABLED)) dpPrefs.getBoolean(KEY_DNS_ENABLED, false)
                    else prefsCe.getBoolean(KEY_DNS_ENABLED, false)

                // Only the running flag is cleared here; the enable flag is left as it is.
                if (!userEnabled) {
                    writeDnsPrefs(false)
                    stopSelf()
                    return START_NOT_STICKY
                }

                // provider : extra, sinon DE s'il contient la clé, sinon CE
                val fromExtra = intent?.getStringExtra(EXTRA_PROVIDER_ID)
                val stored =
                    if (dpPrefs.contains(KEY_DNS_PROVIDER)) dpPrefs.getString(KEY_DNS_PROVIDER, null)
                    else prefsCe.getString(KEY_DNS_PROVIDER, null)
                // An explicit extra overrides the stored provider; both may be null, in which case
                // DnsProvider.fromId gets null.
                val effective = (fromExtra ?: stored)

                // Fournisseur inconnu => ERICMAX (DnsProvider.fromId)
                val provider = DnsProvider.fromId(effective)

                // START_STICKY asks the system to recreate the service after it is killed, and
                // that restart passes through the null-action branch above.
                startVpn(provider)
                return START_STICKY
            }
        }
        // Reached only for an unrecognised action.
        return START_STICKY
    }

    override fun onDestroy() {
        stopVpn()
        super.onDestroy()
    }

    /**
     * The order matters: the service goes to the foreground before establish(), and running is set
     * only after the interface exists, because runIoLoop exits at once when either is missing.
     */
    private fun startVpn(provider: DnsProvider) {
        // A repeat start with the same provider keeps the live tunnel; a different provider tears
        // it down and builds a fresh one.
        if (vpnInterface != null) {
            if (currentProviderId?.equals(provider.id, ignoreCase = true) == true) {
                return
            } else {
                stopVpn()
            }
        }

        val (v4, v6) = dnsServersFor(provider)

        val notif = buildNotification(provider)
        // Called before any failure path, so the failure branch below has to undo it with
        // stopForeground.
        startForeground(NOTIF_ID, notif)

        // IPv6: on l'active seulement s'il y a une v6 par défaut fonctionnelle, et pas sur Chromecast-like.
        val enableIpv6 = hasIpv6Connectivity() && !isChromecastLike()

        val dns4 = v4
        // With IPv6 disabled, the v6 servers get neither a route nor a DNS entry, and they also
        // drop out of the fallback list.
        val dns6 = if (enableIpv6) v6 else emptyList()

        // On enregistre les DNS actifs
        activeDnsV4 = dns4
        activeDnsV6 = dns6

        val builder = Builder()
            .setSession("Nova DNS (${provider.displayName})")

        // The tunnel's own address; it becomes the source of the captured queries and therefore
        // the destination of the rebuilt replies.
        builder.addAddress("10.55.0.2", 32)
        if (enableIpv6) {
            builder.addAddress("fd00:55:0:2::2", 128)
        }

        // Liste blanche : seules ces applis passent par le VPN
        val bypassPkgs = listOf(
            "ar.tvplayer.tv",
            packageName,

            // Téléchargements (DownloadManager)
            "com.android.providers.downloads",
            "com.android.providers.downloads.ui",
            "com.android.downloadsui",
            "com.google.android.providers.downloads",

            // Installers (PackageInstaller)
            "com.android.packageinstaller",
            "com.google.android.packageinstaller"
        )

        // addAllowedApplication throws for a package that is not installed, so each package is
        // tried on its own and the missing ones are skipped.
        for (pkg in bypassPkgs) {
            try {
                builder.addAllowedApplication(pkg)
            } catch (_: Throwable) {
                // paquet absent => ignore
            }
        }

        // Seules les IP des serveurs DNS sont routées dans le tunnel
        for (dns in dns4) {
            // A /32 route per server (or /128 below for IPv6) means only packets addressed to
            // these servers enter the tunnel; all other traffic of the allowed apps goes out
            // normally.
            builder.addDnsServer(dns)
            builder.addRoute(dns, 32)
        }
        for (dns6 in dns6) {
            builder.addDnsServer(dns6)
            builder.addRoute(dns6, 128)
        }

        try {
            // establish() returns null when the app has not been granted VPN permission, and can
            // throw on a bad configuration; both cases end in the branch below.
            vpnInterface = builder.establish()
        } catch (t: Throwable) {
            vpnInterface = null
        }

        val pfd = vpnInterface
        // On failure the running flag, the broadcast, the foreground state and the service itself
        // are all unwound, and the enable flag is kept.
        if (pfd == null) {
            DnsDiagnostics.recordError(this, "establish() sans interface")
            writeDnsPrefs(false)
            broadcastStatus(false)
            @Suppress("DEPRECATION")
            stopForeground(true)
            stopSelf()
            return
        }

        DnsDiagnostics.recordEstablished(this)
        writeDnsPrefs(true, provider.id)
        broadcastStatus(true, provider.id)

        // Stored only on success, so a failed start leaves no provider to match against on the
        // next call.
        currentProviderId = provider.id
        running.set(true)

        // Démarrage thread I/O
        val t = Thread(Runnable { runIoLoop(dns4, dns6) })
        // The thread is named so it can be recognised in thread dumps; it reads vpnInterface
        // itself, which is why the field is set before start().
        t.name = "DnsVpnIo"
        t.start()
        ioThread = t
    }

    /**
     * Also called from onDestroy and before a provider switch, so it must work when no session is
     * active: every step tolerates null fields.
     */
    private fun stopVpn() {
        running.set(false)

        // Interrupting does not unblock a read on the tunnel; closing the descriptor on the next
        // step is what makes input.read throw and the loop break.
        try {
            ioThread?.interrupt()
        } catch (_: Exception) {
        }
        try {
            vpnInterface?.close()
        } catch (_: Exception) {
        }

        vpnInterface = null
        currentProviderId = null
        activeDnsV4 = emptyList()
        activeDnsV6 = emptyList()

        // Only the running flag is cleared, so a stop made through this path alone keeps the
        // user's enable flag.
        writeDnsPrefs(false)
        broadcastStatus(false)

        // Recrée un ExecutorService propre pour la prochaine session (évite "rejected execution" au prochain toggle)
        try {
            // shutdownNow interrupts queued and in-flight forwards; the wait is capped at 250 ms
            // so stopping never blocks long on a query that is still waiting on its socket.
            executor.shutdownNow()
            executor.awaitTermination(250L, TimeUnit.MILLISECONDS)
        } catch (_: Exception) {
        } finally {
            // Runs even if shutdown throws, so the next session always finds a pool that accepts
            // tasks.
            executor = Executors.newFixedThreadPool(2)
        }

        // true also removes the ongoing notification.
        @Suppress("DEPRECATION")
        stopForeground(true)
    }

    /**
     * Writes are asynchronous through apply(), and any exception is dropped, so a failure in one
     * store does not stop the write to the other.
     */
    private fun writeDnsPrefsTo(enabled: Boolean, providerId: String?, ctx: Context) {
        try {
            val prefs = ctx.getSharedPreferences(PREFS_INSTALLER, Context.MODE_PRIVATE)
            val ed = prefs.edit().putBoolean(KEY_DNS_RUNNING, enabled)
            // A null provider leaves the stored provider untouched, so stops keep the last choice
            // for the next start.
            providerId?.let { ed.putString(KEY_DNS_PROVIDER, it) }
            ed.apply()
        } catch (_: Exception) {
        }
    }

    /**
     * Writes the credential store first and then the device-protected one, so readers of either
     * store see the same running flag. DnsAutostartScheduler.apply runs after both writes; since
     * apply() updates the in-memory prefs at once, any read it makes of these prefs in this
     * process already sees the new values.
     */
    private fun writeDnsPrefs(enabled: Boolean, providerId: String? = null) {
        // Écrit CE puis DE (device-protected) si dispo
        writeDnsPrefsTo(enabled, providerId, this)
        if (android.os.Build.VERSION.SDK_INT >= 24) {
            val dpCtx = createDeviceProtectedStorageContext()
            writeDnsPrefsTo(enabled, providerId, dpCtx)
        }

        // Réapplique la planification de l'autostart
        try { DnsAutostartScheduler.apply(this) } catch (_: Throwable) {}
    }

    /**
     * Clears the enable flag and the running flag in a single edit, so the two never disagree in
     * this store.
     */
    private fun writeDisabledPrefsTo(ctx: Context) {
        try {
            ctx.getSharedPreferences(PREFS_INSTALLER, Context.MODE_PRIVATE)
                .edit()
                .putBoolean(KEY_DNS_ENABLED, false)
                .putBoolean(KEY_DNS_RUNNING, false)
                .apply()
        } catch (_: Throwable) {
        }
    }

    // Appelé quand l'utilisateur arrête explicitement le VPN (bouton désactiver)
    private fun disableUserEnabledPref() {
        // CE + best effort DE
        writeDisabledPrefsTo(this)
        // On API 24 and above the device-protected copy is cleared as well; otherwise
        // onStartCommand, which prefers that store, would still read the old enabled value.
        if (android.os.Build.VERSION.SDK_INT >= 24) {
            val de = createDeviceProtectedStorageContext()
            writeDisabledPrefsTo(de)
        }

        // Réapplique la planification de l'autostart
        try { DnsAutostartScheduler.apply(this) } catch (_: Throwable) {}
    }

    /**
     * Failures while sending are swallowed, so a status change never aborts a start or a stop.
     */
    private fun broadcastStatus(active: Boolean, providerId: String? = null) {
        try {
            val i = Intent(ACTION_STATUS_CHANGED)
            i.putExtra(EXTRA_ACTIVE, active)
            providerId?.let { i.putExtra(EXTRA_PROVIDER_ID, it) }
            sendBroadcast(i)
        } catch (_: Exception) {
        }
    }

    // IMPORTANT: on n'active IPv6 que s'il y a une v6 globale + route par défaut v6 active
    private fun hasIpv6Connectivity(): Boolean {
        // Any exception, such as a missing network-state permission, counts as no IPv6.
        try {
            val cmLocal = getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            val net = cmLocal.activeNetwork ?: return false
            val lp = cmLocal.getLinkProperties(net) ?: return false

            // An address qualifies only if it is IPv6 and is not link-local, wildcard or loopback;
            // for example, fe80::1 alone is not enough.
            val hasGlobalV6 = lp.linkAddresses.any { 
                val addr = it.address
                addr is Inet6Address && !addr.isLinkLocalAddress && !addr.isAnyLocalAddress && !addr.isLoopbackAddress
            }
            if (!hasGlobalV6) return false

            // Also requires an IPv6 default route, since a global address without a route cannot
            // reach the IPv6 servers.
            val hasDefaultV6 = lp.routes.any { r ->
                val dst = r.destination
                val a = dst?.address
                (a is Inet6Address) && r.isDefaultRoute
            }
            return hasDefaultV6
        } catch (_: Throwable) {
            return false
        }
    }

    // Chromecast-like => pas d'IPv6
    private fun isChromecastLike(): Boolean {
        // Match tests are case-insensitive; the "sabrina" match counts only when the manufacturer
        // string contains "google", and a missing build field is read as empty.
        return try {
            val model = (Build.MODEL ?: "").lowercase()
            val device = (Build.DEVICE ?: "").lowercase()
            val product = (Build.PRODUCT ?: "").lowercase()
            val manu = (Build.MANUFACTURER ?: "").lowercase()
            model.contains("chromecast") || device.contains("chromecast") || product.contains("chromecast") ||
            (manu.contains("google") && (device.contains("sabrina") || product.contains("sabrina")))
        } catch (_: Throwable) {
            false
        }
    }

    /**
     * Each read on the tunnel descriptor returns one whole IP packet; the loop exits when running
     * turns false or when the read throws after the descriptor is closed.
     */
    private fun runIoLoop(dnsV4: List<String>, dnsV6: List<String>) {
        val pfd = vpnInterface ?: return
        val input = FileInputStream(pfd.fileDescriptor)
        val output = FileOutputStream(pfd.fileDescriptor)

        // The buffer holds any packet up to 32767 bytes, and a single buffer is reused across
        // every read.
        val pkt = ByteArray(32767)

        while (running.get()) {
            val len = try {
                input.read(pkt)
            } catch (_: Exception) {
                break
            }
            // An empty read is skipped instead of ending the loop.
            if (len <= 0) continue

            // copie (le buffer est réutilisé)
            val copy = pkt.copyOf(len)

            try {
                // Forwarding can block for seconds, so it runs on the pool to keep the reader
                // draining the tunnel; with two workers, at most two queries are in flight and the
                // rest wait in the queue.
                executor.execute {
                    try {
                        val resp = processDnsPacket(copy, dnsV4, dnsV6)
                        if (resp != null) {
                            // Each write must put one complete packet on the tunnel, so the two
                            // workers are serialised here to keep their replies from interleaving.
                            synchronized(writeLock) {
                                output.write(resp)
                            }
                            DnsDiagnostics.recordReady(this)
                        }
                    } catch (t: Exception) {
                        Log.w(TAG, "DNS packet error", t)
                    }
                }
            } catch (_: RejectedExecutionException) {
                // pool arrêté ou en cours de remplacement : paquet ignoré
            }
        }

        try {
            input.close()
        } catch (_: Exception) {
        }
        try {
            output.close()
        } catch (_: Exception) {
        }
    }

    // Capture udp/53 uniquement. Les autres paquets sont ignorés.
    private fun processDnsPacket(packet: ByteArray, dnsV4: List<String>, dnsV6: List<String>): ByteArray? {
        // Packets other than UDP to port 53 return null, and nothing is written back for them.
        if (packet.isEmpty()) return null
        // The high nibble of the first byte is the IP version; for example, 0x45 gives 4 and 0x60
        // gives 6.
        val v = (packet[0].toInt() shr 4) and 0xF
        return when (v) {
            4 -> handleIpv4Udp(packet)
            6 -> handleIpv6Udp(packet)
            else -> null
        }
    }

    /**
     * Needs at least 28 bytes, a minimal 20-byte IPv4 header plus the 8-byte UDP header.
     */
    private fun handleIpv4Udp(packet: ByteArray): ByteArray? {
        if (packet.size < 28) return null
        // IHL counts 32-bit words, so 0x45 gives 20 bytes and 0x46 gives 24; any IPv4 options are
        // skipped by starting UDP at this offset.
        val ihl = (packet[0].toInt() and 0x0F) * 4
        if (ihl < 20 || packet.size < ihl + 8) return null
        val proto = packet[9].toInt() and 0xFF
        if (proto != 17) return null

        // The addresses are kept as raw bytes because the reply reuses them with source and
        // destination swapped.
        val srcIp = packet.copyOfRange(12, 16)
        val dstIp = packet.copyOfRange(16, 20)

        val udpOff = ihl
        val srcPort = readU16(packet, udpOff)
        val dstPort = readU16(packet, udpOff + 2)
        if (dstPort != 53) return null

        val udpLen = readU16(packet, udpOff + 4)
        val payOff = udpOff + 8
        // The UDP length field includes its own 8-byte header; for a length of 40, the payload is
        // 32 bytes and has to fit inside the captured packet.
        val payLen = udpLen - 8
        if (payLen <= 0 || payOff + payLen > packet.size) return null

        val dnsPayload = packet.copyOfRange(payOff, payOff + payLen)

        // Le serveur visé par le paquet est interrogé en premier
        val dnsServerAddr = InetAddress.getByAddress(dstIp)

        val respPayload = forwardDnsUdpWithFallback(dnsServerAddr, dnsPayload) ?: return null
        return buildUdpIpv4Packet(dstIp, srcIp, 53, srcPort, respPayload)
    }

    /**
     * Handles only a fixed 40-byte header with UDP as the next header; a packet with extension
     * headers fails the check below and is dropped.
     */
    private fun handleIpv6Udp(packet: ByteArray): ByteArray? {
        // 48 bytes is the 40-byte IPv6 header plus the 8-byte UDP header.
        if (packet.size < 48) return null
        val nextHeader = packet[6].toInt() and 0xFF
        if (nextHeader != 17) return null

        val srcIp = packet.copyOfRange(8, 24)
        val dstIp = packet.copyOfRange(24, 40)

        val udpOff = 40
        val srcPort = readU16(packet, udpOff)
        val dstPort = readU16(packet, udpOff + 2)
        if (dstPort != 53) return null

        val udpLen = readU16(packet, udpOff + 4)
        val payOff = udpOff + 8
        val payLen = udpLen - 8
        if (payLen <= 0 || payOff + payLen > packet.size) return null

        val dnsPayload = packet.copyOfRange(payOff, payOff + payLen)
        val dnsServerAddr = InetAddress.getByAddress(dstIp)

        val respPayload = forwardDnsUdpWithFallback(dnsServerAddr, dnsPayload) ?: return null
        return buildUdpIpv6Packet(dstIp, srcIp, 53, srcPort, respPayload)
    }

    /**
     * Returns the raw reply payload, or null on any send, receive or timeout error; the caller
     * then tries the fallback servers.
     */
    private fun forwardDnsUdp(server: InetAddress, payload: ByteArray): ByteArray? {
        // Created outside the try, so a failure to open the socket propagates to the worker, which
        // logs it.
        val sock = DatagramSocket()
        return try {
            // le socket sortant doit contourner le VPN, sinon il revient dans la tun
            protect(sock)
            // Bounds each attempt at 2.5 seconds of waiting for the reply.
            sock.soTimeout = 2500
            // Only the queried server's replies are taken.
            sock.connect(server, 53)

            val out = DatagramPacket(payload, payload.size, server, 53)
            sock.send(out)

            val buf = ByteArray(4096)
            val inp = DatagramPacket(buf, buf.size)
            sock.receive(inp)
            // Only the received bytes are copied out, not the whole 4096-byte buffer.
            inp.data.copyOfRange(0, inp.length)
        } catch (_: Exception) {
            null
        } finally {
            try {
                sock.close()
            } catch (_: Exception) {
            }
        }
    }

    // Fallback: si le DNS visé par le paquet ne répond pas, on tente les DNS configurés.
    private fun forwardDnsUdpWithFallback(server: InetAddress, payload: ByteArray): ByteArray? {
        // 1) tentative sur le DNS détecté dans le paquet
        val primary = forwardDnsUdp(server, payload)
        // The primary is the server the app actually addressed, which is one of the routed
        // servers.
        if (primary != null) return primary

        // 2) fallback sur les DNS configurés
        val serverAddr = server.hostAddress
        val all = arrayListOf<String>()
        all.addAll(activeDnsV4)
        all.addAll(activeDnsV6)

        // Skips duplicate entries across the v4 and v6 lists; each remaining server costs up to
        // another 2.5 s timeout, so a failing primary plus three distinct fallbacks can take about
        // 10 s.
        val seen = HashSet<String>()
        for (ip in all) {
            if (!seen.add(ip)) continue
            try {
                val addr = InetAddress.getByName(ip)
                // The primary is skipped because it was just tried; comparing hostAddress forms
                // makes equal addresses match even when their text differs.
                if (addr.hostAddress == serverAddr) continue
                val resp = forwardDnsUdp(addr, payload)
                if (resp != null) return resp
            } catch (_: Throwable) {
            }
        }
        return null
    }

    /**
     * Builds a 20-byte header with no options, ID 0, no fragmentation and TTL 64; for a 100-byte
     * payload, udpLen is 108 and totalLen is 128.
     */
    private fun buildUdpIpv4Packet(
        srcIp: ByteArray,
        dstIp: ByteArray,
        srcPort: Int,
        dstPort: Int,
        payload: ByteArray
    ): ByteArray {
        // Fixed at 20 bytes, matching the 0x45 first byte written below.
        val ipHeaderLen = 20
        val udpLen = 8 + payload.size
        val totalLen = ipHeaderLen + udpLen
        val pkt = ByteArray(totalLen)

        // IPv4 header
        pkt[0] = 0x45.toByte() // version=4, ihl=5
        pkt[1] = 0
        writeU16(pkt, 2, totalLen)
        writeU16(pkt, 4, 0) // id
        writeU16(pkt, 6, 0) // flags/frag
        pkt[8] = 64 // ttl
        pkt[9] = 17 // udp
        writeU16(pkt, 10, 0) // checksum placeholder
        System.arraycopy(srcIp, 0, pkt, 12, 4)
        System.arraycopy(dstIp, 0, pkt, 16, 4)

        // Computed over the finished header; the checksum function skips the field at offset 10,
        // so the placeholder value does not matter.
        val ipCk = ipv4HeaderChecksum(pkt, 0, ipHeaderLen)
        writeU16(pkt, 10, ipCk)

        // UDP header
        val uOff = ipHeaderLen
        writeU16(pkt, uOff, srcPort)
        writeU16(pkt, uOff + 2, dstPort)
        writeU16(pkt, uOff + 4, udpLen)
        writeU16(pkt, uOff + 6, 0) // checksum placeholder (optionnel IPv4)
        System.arraycopy(payload, 0, pkt, uOff + 8, payload.size)

        // checksum UDP IPv4 (avec pseudo-header)
        val udpCk = udpChecksumIpv4(srcIp, dstIp, pkt, uOff, udpLen)
        writeU16(pkt, uOff + 6, udpCk)

        return pkt
    }

    /**
     * Builds a 40-byte header with traffic class and flow label set to zero and hop limit 64,
     * followed by UDP.
     */
    private fun buildUdpIpv6Packet(
        srcIp: ByteArray,
        dstIp: ByteArray,
        srcPort: Int,
        dstPort: Int,
        payload: ByteArray
    ): ByteArray {
        val v6HeaderLen = 40
        val udpLen = 8 + payload.size
        val totalLen = v6HeaderLen + udpLen
        val pkt = ByteArray(totalLen)

        // IPv6 header
        pkt[0] = 0x60.toByte()
        pkt[1] = 0
        pkt[2] = 0
        pkt[3] = 0
        // The IPv6 payload length counts only what follows the 40-byte header, which here is the
        // UDP header plus the DNS data.
        writeU16(pkt, 4, udpLen) // payload length
        pkt[6] = 17 // next header udp
        pkt[7] = 64 // hop limit
        System.arraycopy(srcIp, 0, pkt, 8, 16)
        System.arraycopy(dstIp, 0, pkt, 24, 16)

        // UDP header
        val uOff = v6HeaderLen
        writeU16(pkt, uOff, srcPort)
        writeU16(pkt, uOff + 2, dstPort)
        writeU16(pkt, uOff + 4, udpLen)
        writeU16(pkt, uOff + 6, 0) // checksum placeholder
        System.arraycopy(payload, 0, pkt, uOff + 8, payload.size)

        // IPv6 makes the UDP checksum mandatory, so it is always computed here.
        val udpCk = udpChecksumIpv6(srcIp, dstIp, pkt, uOff, udpLen)
        writeU16(pkt, uOff + 6, udpCk)

        return pkt
    }

    /**
     * Reads big-endian: the bytes 0x00 0x35 give 53.
     */
    private fun readU16(b: ByteArray, off: Int): Int {
        return ((b[off].toInt() and 0xFF) shl 8) or (b[off + 1].toInt() and 0xFF)
    }

    private fun writeU16(b: ByteArray, off: Int, v: Int) {
        b[off] = ((v ushr 8) and 0xFF).toByte()
        b[off + 1] = (v and 0xFF).toByte()
    }

    /**
     * Sums the header as 16-bit words and skips the checksum word at off+10; len must be even,
     * which holds for the 20-byte header passed here.
     */
    private fun ipv4HeaderChecksum(b: ByteArray, off: Int, len: Int): Int {
        var sum = 0L
        var i = off
        while (i < off + len) {
            // Skipping this word gives the same result as summing it with a zero in place.
            if (i == off + 10) {
                i += 2
                continue
            }
            val word = ((b[i].toInt() and 0xFF) shl 8) or (b[i + 1].toInt() and 0xFF)
            sum += word
            i += 2
        }
        return finalizeChecksum(sum)
    }

    /**
     * The pseudo-header here is source address, destination address, protocol 17 and UDP length,
     * each added as 16-bit words before the UDP header and data.
     */
    private fun udpChecksumIpv4(srcIp: ByteArray, dstIp: ByteArray, udpPacket: ByteArray, udpOffset: Int, udpLength: Int): Int {
        var sum = 0L

        // Pseudo-header
        sum += (((srcIp[0].toInt() and 0xFF) shl 8) or (srcIp[1].toInt() and 0xFF)).toLong()
        sum += (((srcIp[2].toInt() and 0xFF) shl 8) or (srcIp[3].toInt() and 0xFF)).toLong()
        sum += (((dstIp[0].toInt() and 0xFF) shl 8) or (dstIp[1].toInt() and 0xFF)).toLong()
        sum += (((dstIp[2].toInt() and 0xFF) shl 8) or (dstIp[3].toInt() and 0xFF)).toLong()
        sum += 17L
        // The UDP length appears twice in the checksum: once here in the pseudo-header and once
        // inside the UDP header summed below.
        sum += udpLength.toLong()

        // UDP header+data (avec checksum=0)
        sum += onesComplementSum(udpPacket, udpOffset, udpLength, skipChecksumField = true)

        val ck = finalizeUdpChecksum(sum)
        return ck
    }

    /**
     * The IPv6 pseudo-header covers both 16-byte addresses, the UDP length as a 32-bit value and
     * next header 17.
     */
    private fun udpChecksumIpv6(srcIp: ByteArray, dstIp: ByteArray, udpPacket: ByteArray, udpOffset: Int, udpLength: Int): Int {
        var sum = 0L

        // Pseudo-header IPv6 (simplifié)
        sum += onesComplementSum(srcIp, 0, 16, false)
        sum += onesComplementSum(dstIp, 0, 16, false)
        // The 32-bit length is added as two 16-bit halves; for DNS-sized packets, the upper half
        // is 0.
        sum += ((udpLength ushr 16) and 0xFFFF)
        sum += (udpLength and 0xFFFF)
        sum += 17L

        // UDP header+data (avec checksum=0)
        sum += onesComplementSum(udpPacket, udpOffset, udpLength, skipChecksumField = true)

        val ck = finalizeUdpChecksum(sum)
        return ck
    }

    /**
     * Returns the raw sum without folding the carries, since callers add several parts together
     * before finalizeChecksum folds them all at once.
     */
    private fun onesComplementSum(b: ByteArray, off: Int, len: Int, skipChecksumField: Boolean): Long {
        var sum = 0L
        var i = off

        while (i < off + len) {
            if (skipChecksumField && i == off + 6) {
                i += 2
                continue
            }

            val hi = b[i].toInt() and 0xFF
            // For an odd length, the last byte is padded with a zero low byte; for example, a
            // trailing 0xAB adds 0xAB00.
            val lo = if (i + 1 < off + len) (b[i + 1].toInt() and 0xFF) else 0
            sum += (hi shl 8) or lo
            i += 2
        }
        return sum
    }

    /**
     * Folds the carries back into 16 bits and then complements; for example, 0x12345 folds to
     * 0x2346, and its complement is 0xDCB9.
     */
    private fun finalizeChecksum(sumIn: Long): Int {
        var sum = sumIn
        // A single fold can produce a new carry, so folding repeats until the upper bits are zero.
        while ((sum ushr 16) != 0L) {
            sum = (sum and 0xFFFF) + (sum ushr 16)
        }
        return (sum.inv() and 0xFFFF).toInt()
    }

    /**
     * Wraps finalizeChecksum so the UDP builders never emit a zero checksum.
     */
    private fun finalizeUdpChecksum(sumIn: Long): Int {
        // UDP: si checksum == 0, il faut le remplacer par 0xFFFF
        val cs = finalizeChecksum(sumIn)
        // In ones' complement, 0x0000 and 0xFFFF have the same value, but a zero in the UDP
        // checksum field means "no checksum", so 0xFFFF is sent instead.
        return if (cs == 0) 0xFFFF else cs
    }

    /**
     * Creates the channel and returns a low-importance, ongoing notification whose tap opens
     * LauncherActivity and whose action button stops the VPN.
     */
    private fun buildNotification(provider: DnsProvider): android.app.Notification {
        val nm = getSystemService(NOTIFICATION_SERVICE) as NotificationManager

        // Channels exist only from API 26, and the builder below needs NOTIF_CH to exist on those
        // versions.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            val ch = NotificationChannel(NOTIF_CH, "DNS automatique", NotificationManager.IMPORTANCE_LOW)
            nm.createNotificationChannel(ch)
        }

        val open = Intent(this, LauncherActivity::class.java)
        val pi = android.app.PendingIntent.getActivity(
            this,
            0,
            open,
            android.app.PendingIntent.FLAG_IMMUTABLE
        )

        val stopIntent = Intent(this, DnsVpnService::class.java).apply { action = ACTION_STOP }
        // The distinct request code 1 keeps this PendingIntent separate from the activity one; it
        // delivers ACTION_STOP to onStartCommand, which clears the enable flag.
        val stopPi = android.app.PendingIntent.getService(
            this,
            1,
            stopIntent,
            android.app.PendingIntent.FLAG_IMMUTABLE
        )

        return NotificationCompat.Builder(this, NOTIF_CH)
            .setSmallIcon(android.R.drawable.stat_sys_download_done)
            .setContentTitle("DNS actif")
            .setContentText(provider.displayName)
            .setOngoing(true)
            .setContentIntent(pi)
            .addAction(android.R.drawable.ic_menu_close_clear_cancel, "D\u00e9sactiver", stopPi)
            .build()
    }

    /**
     * Because this when has no else branch, it compiles only while ERICMAX is the only DnsProvider
     * value; adding a provider requires adding a branch here.
     */
    private fun dnsServersFor(provider: DnsProvider): Pair<List<String>, List<String>> {
        return when (provider) {
            DnsProvider.ERICMAX -> DnsServerLists.forProvider(provider)
        }
    }
}
