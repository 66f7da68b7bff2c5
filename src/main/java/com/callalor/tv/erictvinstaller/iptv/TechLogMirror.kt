package com.callalor.tv.erictvinstaller.iptv

import android.content.ContentResolver
import android.content.ContentUris
import android.content.ContentValues
import android.content.Context
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import android.provider.Settings
import android.util.Log

import com.callalor.tv.erictvinstaller.StartupStoragePolicy
import com.callalor.tv.erictvinstaller.iptv.remote.ResilientSyncScope

import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream

import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/*
 * MIROIR DU JOURNAL TECHNIQUE SUR LE STOCKAGE PARTAGE.
 *
 * Recopie en continu les lignes récentes du logcat de l'app dans
 *   Téléchargements/EricMax/journal-technique.txt
 * .. toutes les 15 s, ce qui rend ces lignes lisibles via n'importe quel
 * explorateur de fichiers. Par défaut le miroir est DÉSACTIVÉ.
 *
 * Activation : pref « tech_log_file_enabled » ou la clé globale
 * ericmax_tech_log=1, relue régulièrement (pas de redémarrage).
 *
 * Robustesse :
 *  - source = logcat -d -t 1500 : instantané borné ;
 *  - curseur = dernière ligne déjà écrite : seules les lignes suivantes
 *    sont ajoutées ;
 *  - plafond 6 Mo : au-delà le fichier est supprimé et repart à neuf.
 *
 * Quand le miroir n'est PAS demandé, un gardien re-teste la demande toutes
 * les minutes et démarre le miroir dès qu'elle apparaît.
 */
object TechLogMirror {

    /** Tag des messages du miroir. */
    private const val TAG = "EricTV.Journal"

    /** Dossier et fichier du journal dans Téléchargements. */
    private const val DIR_NAME = "EricMax"
    private const val FILE_NAME = "journal-technique.txt"

    /** Plafond : au-delà, le fichier est supprimé et recréé. */
    private const val MAX_BYTES = 6L * 1024 * 1024

    /** Cycle d'écriture. */
    private const val CYCLE_MS = 15_000L

    /** Vérification de la demande quand le miroir n'est pas demandé. */
    private const val WATCH_MS = 60_000L

    /** Clé globale de pilotage (settings get/put global …). */
    const val GLOBAL_SETTING = "ericmax_tech_log"

    /** Clé SharedPreferences ("iptv_prefs") du réglage. */
    const val PREF_KEY = "tech_log_file_enabled"

    private val scope = ResilientSyncScope("journal")
    private val fileLock = Any()
    @Volatile private var job: Job? = null
    /**
     * This is held in memory only. A fresh process starts at null and appends the whole current
     * snapshot.
     */
    @Volatile private var lastLineWritten: String? = null

    /** URI de l'entrée MediaStore (API 29+), mémorisée après création. */
    @Volatile private var mediaUri: Uri? = null

    /** Évite de répéter le même diagnostic de stockage non prêt. */
    @Volatile private var storageNotReadyLogged = false

    /** True si le réglage « Journal technique dans un fichier » est activé. */
    fun isEnabledByPref(context: Context): Boolean = runCatching {
        context.getSharedPreferences("iptv_prefs", Context.MODE_PRIVATE)
            .getBoolean(PREF_KEY, false)
    }.getOrDefault(false)

    /** Active/désactive le miroir. */
    fun setEnabledByPref(context: Context, enabled: Boolean) {
        context.getSharedPreferences("iptv_prefs", Context.MODE_PRIVATE)
            .edit().putBoolean(PREF_KEY, enabled).apply()
        // Turning the pref off stops the mirror only if the global key does not still ask for it.
        if (enabled) start(context) else if (!wantedByGlobalSetting(context)) stop(context)
    }

    private fun wantedByGlobalSetting(context: Context): Boolean =
        runCatching {
            Settings.Global.getString(context.contentResolver, GLOBAL_SETTING)
        }.getOrNull()?.trim() == "1"

    /** True si le miroir doit tourner maintenant (pref ou clé globale). */
    private fun wanted(context: Context): Boolean =
        isEnabledByPref(context) || wantedByGlobalSetting(context)

    /** Démarre si demandé ; sinon lance le gardien qui l'activera plus tard. */
    fun startIfWanted(context: Context) {
        // The coroutines outlive the caller, so only the application context is kept.
        val app = context.applicationContext
        if (wanted(app)) start(app) else scheduleWatch(app)
    }

    /** Gardien : tant que le miroir n'est pas demandé, re-teste toutes les
     * WATCH_MS et démarre le cycle dès que la pref ou la clé globale
     * bascule. */
    private fun scheduleWatch(app: Context) {
        // One job slot serves both the mirror and the watcher, so a watcher is never started while
        // either is running.
        if (job != null) return
        job = scope.get().launch {
            while (isActive) {
                delay(WATCH_MS)
                // If the check throws, it counts as not wanted and the watcher keeps polling.
                if (runCatching { wanted(app) }.getOrDefault(false)) {
                    // The slot is cleared first so that start() does not cancel this watcher's own
                    // handle. The watcher returns right after.
                    job = null
                    start(app)
                    return@launch
                }
            }
        }
    }

    /**
     * start() calls are serialized on the object's monitor.
     */
    @Synchronized
    fun start(context: Context) {
        val app = context.applicationContext
        job?.cancel()
        job = scope.get().launch {
            Log.i(TAG, "miroir du journal ACTIF -> Download/$DIR_NAME/$FILE_NAME")
            while (true) {
                // Stops before a new cycle once the job has been cancelled.
                if (!isActive) return@launch
                runCatching { cycle(app) }.onFailure {
                    Log.w(TAG, "miroir : cycle en echec (${it.javaClass.simpleName} ${it.message})")
                }
                delay(CYCLE_MS)
                // Si le miroir n'est plus demandé après la pause, on s'arrête
                // et on rebascule en gardien.
                if (!runCatching { wanted(app) }.getOrDefault(true)) break
            }
            Log.i(TAG, "miroir du journal arrete (plus demande)")
            // This must be null before scheduleWatch, which returns early while job is set.
            job = null
            scheduleWatch(app)
        }
    }

    private fun stop(context: Context) {
        job?.cancel()
        // Cleared for the same reason, so the watcher below can take the slot.
        job = null
        scheduleWatch(context.applicationContext) // réarme le gardien
    }

    /** Un cycle : relit les lignes récentes du logcat et n'ajoute que celles
     *  qui suivent le curseur. */
    @Throws(IOException::class)
    private fun cycle(app: Context) {
        val storageState = runCatching { Environment.getExternalStorageState() }.getOrNull()
        if (!StartupStoragePolicy.externalStorageWritable(storageState)) {
            // Logs once per outage. The flag is reset below on success, so a later outage logs
            // again.
            if (!storageNotReadyLogged) {
                storageNotReadyLogged = true
                Log.w(TAG, StartupStoragePolicy.storageNotReadyMessage(storageState))
            }
            return
        }
        storageNotReadyLogged = false
        val lines = readOwnLogcat()
        if (lines.isEmpty()) return
        val cursor = lastLineWritten
        val start = if (cursor == null) 0 else {
            // reprend juste après la dernière ligne déjà écrite ; si elle
            // n'est plus dans le tampon, tout est réécrit
            val idx = lines.lastIndexOf(cursor)
            // lastIndexOf picks the last copy of a repeated line, so no older copy is appended
            // again. Example: 1500 lines with the cursor at index 1200 appends indices 1201 to
            // 1499, which is 299 lines.
            if (idx < 0) 0 else (idx + 1)
        }
        // start equals lines.size when the cursor is the newest line, so there is nothing new to
        // append.
        if (start >= lines.size) return
        synchronized(fileLock) {
            val out = openAppend(app) ?: return
            out.use {
                val writer = it.bufferedWriter(Charsets.UTF_8)
                for (i in start until lines.size) {
                    writer.write(lines[i]); writer.write("\n")
                }
                writer.flush()
            }
            // The cursor moves only after a successful write. If openAppend returns null, the
            // return above leaves it unchanged and the same lines are tried again next cycle.
            lastLineWritten = lines.last()
        }
    }

    /**
     * Réduit le journal à sa fin si la politique de ménage le demande.
     * Renvoie le nombre d'octets libérés (0 si rien n'a été fait).
     */
    @Throws(IOException::class)
    fun truncateIfOversized(
        context: Context,
        maxBytes: Long,
        keepBytes: Long,
    ): Long {
        val app = context.applicationContext
        val storageState = runCatching { Environment.getExternalStorageState() }.getOrNull()
        if (!StartupStoragePolicy.externalStorageWritable(storageState)) return 0L
        // This uses the same lock as cycle(), so truncation and appending never overlap.
        return synchronized(fileLock) {
            if (Build.VERSION.SDK_INT >= 29) truncateMediaStoreEntry(app, maxBytes, keepBytes)
            else {
                val f = File(
                    File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), DIR_NAME),
                    FILE_NAME
                )
                if (!f.isFile) return@synchronized 0L
                val size = f.length()
                val target = UpdateHousekeepingPolicy.journalBytesToKeep(size, maxBytes, keepBytes)
                    ?: return@synchronized 0L
                val tail = readTail(f.inputStream(), size, target)
                // The file is reopened without append, so it is replaced by the kept tail.
                FileOutputStream(f, false).use { it.write(tail) }
                Log.i(TAG, "miroir : journal réduit de ${size / 1024} Ko à ${tail.size / 1024} Ko (fin conservée)")
                size - tail.size
            }
        }
    }

    @Throws(IOException::class)
    private fun truncateMediaStoreEntry(
        app: Context,
        maxBytes: Long,
        keepBytes: Long,
    ): Long {
        val resolver = app.contentResolver
        // Uses the remembered URI, otherwise looks it up. If there is no entry, nothing is freed.
        val target = mediaUri ?: findMediaEntry(resolver) ?: return 0L
        val size = runCatching {
            resolver.openFileDescriptor(target, "r")?.use { it.statSize }
        }.getOrNull() ?: return 0L
        val keep = UpdateHousekeepingPolicy.journalBytesToKeep(size, maxBytes, keepBytes)
            ?: return 0L
        val tail = resolver.openInputStream(target)?.let { readTail(it, size, keep) } ?: return 0L
        // Tries "wt" (write and truncate) first, then "w" if opening with "wt" fails.
        val output = runCatching { resolver.openOutputStream(target, "wt") }.getOrNull()
            ?: runCatching { resolver.openOutputStream(target, "w") }.getOrNull()
            ?: return 0L
        output.use { it.write(tail) }
        Log.i(TAG, "miroir : journal réduit de ${size / 1024} Ko à ${tail.size / 1024} Ko (fin conservée)")
        // Freed bytes are the old size minus the tail. Example: 8,388,608 bytes with a
        // 2,097,152-byte tail frees 6,291,456.
        return size - tail.size
    }

    private fun findMediaEntry(resolver: ContentResolver): Uri? {
        val collection = MediaStore.Downloads.EXTERNAL_CONTENT_URI
        return resolver.query(
            collection,
            arrayOf(MediaStore.MediaColumns._ID),
            "${MediaStore.MediaColumns.DISPLAY_NAME} = ? AND " +
                "${MediaStore.Downloads.RELATIVE_PATH} = ?",
            arrayOf(FILE_NAME, REL_DIR), null
        )?.use { cursor ->
            if (cursor.moveToFirst()) {
                // Only the first matching row is used.
                ContentUris.withAppendedId(collection, cursor.getLong(0))
            } else null
        }
    }

    @Throws(IOException::class)
    private fun readTail(input: InputStream, size: Long, keep: Long): ByteArray = input.use {
        // skip() may skip fewer bytes than asked, hence the loop. A zero result stops early and
        // leaves the extra bytes in the tail. If keep is at least size, nothing is skipped.
        var remaining = (size - keep).coerceAtLeast(0L)
        while (remaining > 0) {
            val skipped = it.skip(remaining)
            if (skipped <= 0L) break
            remaining -= skipped
        }
        UpdateHousekeepingPolicy.alignToLineStart(it.readBytes())
    }

    /**
     * The query compares this exact string, and the insert stores the same value, trailing slash
     * included.
     */
    private val REL_DIR: String
        get() = "${Environment.DIRECTORY_DOWNLOADS}/$DIR_NAME/"

    /** OutputStream en MODE AJOUT. API 29+ : entrée MediaStore retrouvée ou
     *  créée par l'app. Plafond 6 Mo : à l'atteinte, suppression de l'entrée
     *  (recréée neuve). Avant API 29 : fichier direct dans le dossier public
     *  Téléchargements. */
    private fun openAppend(app: Context): OutputStream? {
        if (Build.VERSION.SDK_INT >= 29) {
            val resolver = app.contentResolver
            val collection = MediaStore.Downloads.EXTERNAL_CONTENT_URI
            var uri = mediaUri?.let { u ->
                // A remembered entry is also checked against the size cap.
                val current = runCatching {
                    resolver.openFileDescriptor(u, "r")?.use { it.statSize }
                }.getOrNull()
                if (current != null && current > MAX_BYTES) {
                    runCatching { resolver.delete(u, null, null) }; null
                } else u
            }
            if (uri == null) {
                // Premier passage (processus frais) : récupère l'entrée
                // existante, sinon elle est créée plus bas.
                uri = resolver.query(
                    collection,
                    arrayOf(MediaStore.MediaColumns._ID, MediaStore.MediaColumns.SIZE),
                    "${MediaStore.MediaColumns.DISPLAY_NAME} = ? AND " +
                        "${MediaStore.Downloads.RELATIVE_PATH} = ?",
                    arrayOf(FILE_NAME, REL_DIR), null
                )?.use { c ->
                    if (c.moveToFirst()) {
                        val id = c.getLong(0)
                        val size = c.getLong(1)
                        val u = ContentUris.withAppendedId(collection, id)
                        // Size is checked here when the URI is looked up: the first write in
                        // a process, or after an entry was dropped. A remembered URI is checked
                        // above.
                        if (size > MAX_BYTES) {
                            // Journal trop lourd : supprimé, une nouvelle
                            // entrée est créée à la place.
                            resolver.delete(u, null, null); null
                        } else u
                    } else null
                }
            }
            if (uri == null) {
                val values = ContentValues().apply {
                    put(MediaStore.MediaColumns.DISPLAY_NAME, FILE_NAME)
                    put(MediaStore.MediaColumns.MIME_TYPE, "text/plain")
                    put(MediaStore.Downloads.RELATIVE_PATH, REL_DIR)
                }
                uri = resolver.insert(collection, values) ?: return null
                Log.i(TAG, "miroir : fichier cree $uri")
            }
            mediaUri = uri
            // "wa" opens in append mode, so earlier content is kept.
            return runCatching { resolver.openOutputStream(uri, "wa") }
                .getOrNull()
                ?: run {
                    // Entrée inutilisable : on l'efface pour la recréer au
                    // cycle suivant.
                    runCatching { resolver.delete(uri, null, null) }
                    // Clearing this forces a fresh lookup or creation next cycle.
                    mediaUri = null; null
                }
        }
        // Avant API 29 : accès direct au dossier public, en ajout.
        val dir = File(
            Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS),
            DIR_NAME
        )
        if (!dir.exists() && !dir.mkdirs()) return null
        val file = File(dir, FILE_NAME)
        // Checked on every open. Past 6,291,456 bytes the file is deleted, so the append below
        // starts an empty file.
        if (file.exists() && file.length() > MAX_BYTES) file.delete()
        return runCatching { FileOutputStream(file, true) }.getOrNull()
    }

    /**
     * Lignes récentes du logcat : -d (instantané, jamais de lecture
     * bloquante) + -t 1500 (borne le volume), sans lignes vides ni
     * séparateurs « --------- beginning ».
     */
    @Throws(IOException::class)
    private fun readOwnLogcat(): List<String> {
        // -t 1500 keeps only the last 1500 lines. redirectErrorStream makes logcat's own error
        // text arrive as ordinary lines.
        val process = ProcessBuilder("logcat", "-d", "-v", "time", "-t", "1500")
            .redirectErrorStream(true).start()
        return try {
            process.inputStream.bufferedReader(Charsets.UTF_8).useLines { seq ->
                seq.filter {
                    it.isNotBlank() && !it.startsWith("--------- beginning")
                }.toList()
            }
        } finally {
            // Runs even if reading throws, so the child process is always released.
            runCatching { process.destroy() }
        }
    }
}
