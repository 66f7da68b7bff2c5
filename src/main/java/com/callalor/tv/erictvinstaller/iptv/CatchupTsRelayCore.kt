/*
 * Downloads a provider catch-up stream into a temporary .ts file on one daemon thread and serves
 * that file over a loopback HTTP socket on another, so the player can read bytes as soon as they
 * land. The two threads meet through fetchedBytes, servedBytes, closed and fetchDone: the server
 * never reads past fetchedBytes, and it stops once fetchDone is set and it has caught up. start is
 * called once after construction. close, also reached through fail, stops both loops and deletes
 * the file. onFailed runs only when a failure comes before any byte was served.
 */
package com.callalor.tv.erictvinstaller.iptv

import android.util.Log
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.RandomAccessFile
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.util.concurrent.atomic.AtomicLong
import java.util.concurrent.atomic.AtomicReference
import kotlin.concurrent.thread

/**
 * Relais local d'un catch-up pour VLC : le flux du fournisseur ([sourceUrl]) est téléchargé dans un
 * fichier qui grandit, et servi à VLC à [localUrl] au fur et à mesure. Un programme encore en cours
 * ([growing]) est redemandé à la fin du fichier pour sa suite ([TimeshiftGrowthPolicy]). Un relais qui
 * n'a rien pu servir (refus du fournisseur après les relances, flux vide ou coupé, VLC qui ne se
 * connecte pas) se ferme et le dit à [onFailed] : la lecture passe alors à l'adresse directe.
 */
internal class CatchupTsRelayCore(
    val sourceUrl: String,
    contentType: String,
    headers: Map<String, String>,
    private val growing: Boolean,
    private val timings: CatchupRelayTimings = CatchupRelayTimings(),
    private val onFailed: (String) -> Unit,
) : CatchupParkedRelay {
    /**
     * Bytes written to the player across all connections; fail checks it against zero to decide
     * whether onFailed runs.
     */
    val servedBytes = AtomicLong()
    /**
     * Length of the temp file so far: it is the resume offset of each request, the limit the
     * server reads up to, and the test for parkable.
     */
    private val fetchedBytes = AtomicLong()
    private val budget = TimeshiftRequestBudget()
    private val growthFetcher = TimeshiftGrowthSegmentFetcher(headers, timings)
    private val fetcher: CatchupSegmentFetcher = CountingSegmentFetcher(growthFetcher, budget)
    /**
     * Compares fetched and served byte counts; serve samples it while it waits for more data.
     */
    private val meter = TimeshiftRelayAheadMeter({ fetchedBytes.get() }, { servedBytes.get() }, CatchupTsRelayCoreTimeSource)
    private val growth = TimeshiftGrowthState(
        CatchupTsRelayGrowthListener(AtomicReference(growthFetcher), meter, AtomicReference(this), contentType)
    )
    /**
     * Created when the relay is built; close deletes it.
     */
    private val file: File = File.createTempFile("catchup", ".ts")
    /**
     * Port 0 lets the system pick a free port, the backlog is 2, and binding to loopback keeps
     * connections on this device; localUrl is built from the chosen port.
     */
    private val server = ServerSocket(0, 2, InetAddress.getLoopbackAddress())
    /** L'adresse que VLC lit. */
    val localUrl: String = "http://127.0.0.1:${server.localPort}/catchup.ts"
    @Volatile private var closed = false
    /**
     * Set in fetchLoop's finally however it ends; serve finishes once it has sent every fetched
     * byte and this is true.
     */
    @Volatile private var fetchDone = false
    /** La dernière copie s'est arrêtée sur une coupure du fournisseur. */
    private var copyCut = false
    /** Gardé pour une reprise ([CatchupRelayRegistry]) : VLC a plus longtemps pour revenir. */
    @Volatile var parked = false

    override val isClosed: Boolean get() = closed
    /**
     * Only a relay that is still open and already holds downloaded bytes is worth keeping for the
     * next session.
     */
    override val parkable: Boolean get() = !closed && fetchedBytes.get() > 0L

    /**
     * Call once: every call starts another pair of threads on the same file and socket.
     */
    fun start() {
        thread(name = "catchup-relay-fetch", isDaemon = true) { fetchLoop() }
        thread(name = "catchup-relay-serve", isDaemon = true) { serveLoop() }
    }

    /**
     * Each pass opens the source at the current file length and appends what comes back. Refusals
     * of the first request are retried, then the relay fails. Refusals of a continuation end
     * growth instead, because bytes may already be playing.
     */
    private fun fetchLoop() {
        var retries = 0
        var attempts = 0
        try {
            FileOutputStream(file, true).use { out ->
                while (!closed) {
                    val from = fetchedBytes.get()
                    // A network error opening the request is handled exactly like a refusal.
                    val response = try { fetcher.open(sourceUrl, from) } catch (e: IOException) { null }
                    val code = response?.code ?: -1
                    // 416 on a continuation: nothing past the file's end yet.
                    val nothingYet = from > 0L && code == TimeshiftGrowthPolicy.RANGE_NOT_SATISFIABLE
                    if (response == null || (code !in 200..299 && !nothingYet)) {
                        response?.close()
                        // Once bytes exist, a refusal stops growth and keeps the file for the
                        // player rather than failing the relay.
                        if (from > 0L) {
                            growth.noteGaveUp(TimeshiftGrowthPolicy.GiveUp.REFUSED, "code=$code", from)
                            return
                        }
                        // Each refusal of the first request waits the next delay in the list; with
                        // three delays, the fourth refusal finds no entry and fails the relay.
                        val wait = timings.retryDelaysMs.getOrNull(retries++) ?: return fail("refus code=$code")
                        Thread.sleep(wait)
                        continue
                    }
                    // A 416 continuation copies nothing, so it counts as an empty reopen.
                    val added = response.use { if (nothingYet) 0L else copy(it, out) }
                    if (from == 0L) {
                        // An empty first answer leaves nothing to serve, so the relay fails.
                        if (added == 0L) return fail("vide")
                    } else if (added > 0L) {
                        growth.noteGrown(added, fetchedBytes.get(), attempts + 1)
                        attempts = 0
                    } else if (++attempts >= TimeshiftGrowthPolicy.REOPEN_ATTEMPTS) {
                        val reason = if (growth.continuations == 0) TimeshiftGrowthPolicy.GiveUp.NEVER_GROWS else TimeshiftGrowthPolicy.GiveUp.STOPPED
                        growth.noteGaveUp(reason, null, fetchedBytes.get())
                        return
                    }
                    // A programme that is not growing returns after one pass, unless that pass was
                    // cut after adding bytes; then it reopens from the new end to fetch the rest.
                    if (!growing && !(added > 0L && copyCut)) return
                    Thread.sleep(TimeshiftGrowthPolicy.REOPEN_DELAY_MS)
                }
            }
        } catch (e: Exception) {
            // An exception after some bytes were fetched ends fetching quietly, and the server
            // still sends what is on disk.
            if (fetchedBytes.get() == 0L) fail("erreur ${e.javaClass.simpleName}")
        } finally {
            fetchDone = true
        }
    }

    /** Octets ajoutés au fichier (ceux déjà là, [CatchupSegmentResponse.skipBytes], passés). */
    private fun copy(response: CatchupSegmentResponse, out: FileOutputStream): Long {
        val body = response.body ?: return 0L
        var skip = response.skipBytes
        var added = 0L
        // Reset for each response, so fetchLoop sees only the outcome of this copy.
        copyCut = false
        val buffer = ByteArray(64 * 1024)
        try {
            while (!closed) {
                val n = body.read(buffer)
                if (n < 0) break
                // skipBytes are dropped from the start of the body across reads: with skip 100 and
                // two reads of 64, the first keeps 0 and the second keeps its last 28 bytes.
                val keep = (n - skip).coerceAtLeast(0L).toInt()
                skip = (skip - n).coerceAtLeast(0L)
                if (keep == 0) continue
                out.write(buffer, n - keep, keep)
                // fetchedBytes is raised only after the flush, so the server never seeks past data
                // that is actually in the file.
                out.flush()
                added += keep
                fetchedBytes.addAndGet(keep.toLong())
            }
        } catch (e: IOException) {
            // A read error counts as a provider cut, not a failure: kept bytes stay, and fetchLoop
            // decides whether to reopen.
            copyCut = true
            Log.i(TAG, "CATCHUP_RELAY_CUT recus=${fetchedBytes.get()} (${e.javaClass.simpleName})")
        }
        return added
    }

    /**
     * Accepts one player connection at a time. The first wait is acceptFirstMs, later waits
     * reconnectMs, and parkAcceptMs while parked; a timeout on an open relay goes through fail.
     */
    private fun serveLoop() {
        var waitMs = timings.acceptFirstMs
        while (!closed) {
            val socket = try {
                server.soTimeout = if (parked) timings.parkAcceptMs else waitMs
                server.accept()
            } catch (e: IOException) {
                if (!closed) fail("attente_lecteur")
                return
            }
            waitMs = timings.reconnectMs
            // Errors from one connection are ignored so the next accept follows, for example when
            // the player seeks and reconnects.
            runCatching { socket.use { serve(it) } }
        }
    }

    /** Une connexion de VLC : depuis l'octet qu'il demande, tant que le fichier grandit. */
    private fun serve(socket: Socket) {
        // Bounds how long the request head may take to arrive.
        socket.soTimeout = timings.requestHeadMs
        val head = readHead(socket.getInputStream())
        // Only the start offset of the Range header is used: "bytes=1000-2000" resumes at 1000 and
        // sends through to the end; no Range means offset 0.
        var position = RANGE.find(head)?.groupValues?.get(1)?.toLongOrNull() ?: 0L
        val out = socket.getOutputStream()
        // The total length is unknown while the file grows, hence "*" in Content-Range and no
        // Content-Length; closing the connection marks the end of the body.
        val status = if (position > 0L) "HTTP/1.1 206 Partial Content\r\nContent-Range: bytes $position-*/*\r\n" else "HTTP/1.1 200 OK\r\n"
        out.write("${status}Content-Type: video/mp2t\r\nConnection: close\r\n\r\n".toByteArray())
        RandomAccessFile(file, "r").use { raf ->
            val buffer = ByteArray(64 * 1024)
            while (!closed) {
                val available = fetchedBytes.get() - position
                // Caught up with the download, or asked for an offset past it: wait 50 ms for more
                // unless fetching has finished.
                if (available <= 0L) {
                    if (fetchDone) break
                    meter.sample()
                    Thread.sleep(50)
                    continue
                }
                raf.seek(position)
                // Reads no more than what fetchedBytes says is already on disk.
                val n = raf.read(buffer, 0, minOf(buffer.size.toLong(), available).toInt())
                if (n <= 0) break
                out.write(buffer, 0, n)
                position += n
                servedBytes.addAndGet(n.toLong())
            }
            out.flush()
        }
    }

    /**
     * Reads byte by byte up to the blank line that ends the HTTP head, stopping at 16384 chars or
     * end of stream; each byte becomes one char, which is enough for the Range match.
     */
    private fun readHead(input: InputStream): String {
        val head = StringBuilder()
        while (!head.endsWith("\r\n\r\n") && head.length < 16_384) {
            val c = input.read()
            if (c < 0) break
            head.append(c.toChar())
        }
        return head.toString()
    }

    /** Rien n'a été servi : le relais se ferme et la lecture passe à l'adresse directe. */
    private fun fail(reason: String) {
        // Only the first failure acts; later ones, from either thread, return here.
        if (closed) return
        Log.w(TAG, "CATCHUP_RELAY_FAIL raison=$reason demandes=${budget.requests.get()} refus_debit=${budget.refusals.get()}")
        val nothingServed = servedBytes.get() == 0L
        close(reason)
        if (nothingServed) onFailed(reason)
    }

    /**
     * The closed flag makes repeat calls do nothing. Closing the server socket wakes a pending
     * accept and closing the fetcher cuts an open download, after which both loops see closed;
     * runCatching lets each step run even if the one before throws.
     */
    override fun close(reason: String) {
        if (closed) return
        closed = true
        Log.i(TAG, "CATCHUP_RELAY_CLOSE raison=$reason recus=${fetchedBytes.get()} servis=${servedBytes.get()}")
        runCatching { server.close() }
        runCatching { fetcher.closeAll() }
        file.delete()
    }

    private companion object {
        const val TAG = "EricTV.Vlc"
        /**
         * Case-insensitive; it captures only the first byte offset of "Range: bytes=N-".
         */
        val RANGE = Regex("(?i)range:\\s*bytes=(\\d+)-")
    }
}
