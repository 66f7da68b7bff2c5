package com.callalor.tv.erictvinstaller.iptv

import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import java.net.URI
import java.net.URLDecoder
import java.text.SimpleDateFormat
import java.util.Date
import java.util.GregorianCalendar
import java.util.Locale
import java.util.SimpleTimeZone
import java.util.TimeZone
import java.util.concurrent.ConcurrentHashMap

/**
 * Horloge du serveur Xtream : fuseau annonce par le portail et decalage
 * mesure entre heures brutes (prises comme UTC) et instants UTC reels,
 * memorises et persistes par hote.
 */
object XtreamServerClock {
    private const val TAG = "EricTV.Fuseau"
    private const val PREFS = "xtream_server_clock"
    /** Mesures persistees : "offset2_<hote>" = minutes|moment de la mesure|instant mesure. */
    private const val OFFSET_KEY_PREFIX = "offset2_"
    /** Anciennes cles "offset_<hote>", purgees a l'install. */
    private const val LEGACY_OFFSET_KEY_PREFIX = "offset_"
    /**
     * 14 hours is the widest civil UTC offset; anything beyond is rejected as a bad measure.
     */
    private const val MAX_OFFSET_MIN = 14 * 60
    private const val OFFSET_VALIDITY_MS = 36L * 60 * 60 * 1000L
    private const val OFFSET_WRITE_INTERVAL_MS = 60L * 60 * 1000L

    @Volatile private var prefs: SharedPreferences? = null
    private val zoneIds = ConcurrentHashMap<String, String>()
    private val offsets = ConcurrentHashMap<String, Measure>()
    private val offsetWrittenAt = ConcurrentHashMap<String, Long>()
    private val utcZone: TimeZone = TimeZone.getTimeZone("UTC")

    private class Measure(
        /** Heures brutes XMLTV - epoch UTC, arrondi au quart d'heure. */
        val minutes: Int,
        /** Moment de la mesure (sert a l'expiration). */
        val measuredAtMs: Long,
        /** Debut UTC du programme mesure. */
        val instantMs: Long,
    )

    fun install(context: Context) {
        if (prefs != null) return
        val p = context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        prefs = p
        // Any read or parse failure is swallowed; prefs stays set, so install is not retried.
        runCatching {
            val legacy = ArrayList<String>()
            // Branch order matters: "offset2_" keys also start with "offset_", so testing the
            // legacy prefix first would purge current measures.
            for ((k, v) in p.all) {
                when {
                    k.startsWith("zone_") && v is String ->
                        zoneIds[k.removePrefix("zone_")] = v
                    k.startsWith(OFFSET_KEY_PREFIX) && v is String -> {
                        val parts = v.split('|')
                        val minutes = parts.getOrNull(0)?.toIntOrNull() ?: continue
                        val measuredAt = parts.getOrNull(1)?.toLongOrNull() ?: continue
                        val instant = parts.getOrNull(2)?.toLongOrNull() ?: continue
                        if (minutes !in -MAX_OFFSET_MIN..MAX_OFFSET_MIN) continue
                        val host = k.removePrefix(OFFSET_KEY_PREFIX)
                        // putIfAbsent keeps any measure learned before install instead of
                        // overwriting it with the persisted one.
                        offsets.putIfAbsent(host, Measure(minutes, measuredAt, instant))
                        offsetWrittenAt.putIfAbsent(host, measuredAt)
                    }
                    k.startsWith(LEGACY_OFFSET_KEY_PREFIX) -> legacy += k
                }
            }
            if (legacy.isNotEmpty()) {
                p.edit().apply { legacy.forEach { remove(it) } }.apply()
                Log.i(TAG, "FUSEAU anciennes mesures purgees : ${legacy.size}")
            }
        }
    }

    private fun hostKey(base: String): String {
        val host = runCatching { URI(base.trim()).host }.getOrNull()
        // Without a parsable host (no scheme, for example), the whole trimmed, lowercased base is
        // the key.
        return host?.lowercase()?.takeIf { it.isNotBlank() } ?: base.trim().lowercase()
    }

    /**
     * Fuseau ANNONCE par le portail pour cet hote. Zone valide uniquement
     * (une ID inconnue de ce systeme est ignoree).
     */
    fun rememberZone(base: String, zoneId: String?) {
        val id = zoneId?.trim().orEmpty()
        // Checked against the system list because getTimeZone falls back to GMT for an unknown ID.
        if (id.isEmpty() || id !in TimeZone.getAvailableIDs()) return
        val host = hostKey(base)
        // put returns the previous ID; the same ID means nothing to persist or log.
        if (zoneIds.put(host, id) == id) return
        prefs?.edit()?.putString("zone_" + host, id)?.apply()
        Log.i(TAG, "FUSEAU portail annonce $id")
    }

    /**
     * Apprend le fuseau du serveur depuis un decalage mesure : [wallAsUtcMs] =
     * heures brutes du programme prises comme UTC ; [instantMs] = debut UTC
     * du programme. N'ecrit que si la mesure est PLAUSIBLE (|decalage| borne)
     * et seulement si l'offset change, ou si la valeur persistee a plus d'une
     * heure : pas d'ecriture en rafale.
     */
    fun learnOffset(base: String, wallAsUtcMs: Long, instantMs: Long) {
        val now = System.currentTimeMillis()
        // Arrondi au quart d'heure.
        val minutes = Math.round((wallAsUtcMs - instantMs) / 60_000.0 / 15.0).toInt() * 15
        if (minutes !in -MAX_OFFSET_MIN..MAX_OFFSET_MIN) return
        // Seuls les programmes passes servent de mesure : un instant futur est ignore.
        if (instantMs > now) return
        val host = hostKey(base)
        val currentMeasure = offsets[host]
        val currentFresh = currentMeasure != null &&
            now - currentMeasure.measuredAtMs in 0..OFFSET_VALIDITY_MS
        // Une mesure FRAICHE d'un programme PLUS RECENT prime ; une mesure
        // expiree peut etre remplacee meme par un programme plus ancien.
        if (currentMeasure != null && currentFresh && instantMs < currentMeasure.instantMs) return
        val current = currentMeasure
        offsets[host] = Measure(minutes, now, instantMs)
        // True when this host was never written, was written over an hour ago, or the clock went
        // backwards.
        val staleOffset = offsetWrittenAt[host]?.let { now - it !in 0..OFFSET_WRITE_INTERVAL_MS }
            ?: true
        // Memory always takes the new measure; the store is written only on a changed offset or a
        // stale write.
        if (current != null && current.minutes == minutes && !staleOffset) return
        prefs?.edit()?.putString(
            OFFSET_KEY_PREFIX + host,
            "$minutes|$now|$instantMs",
        )?.apply()
        offsetWrittenAt[host] = now
        // Periodic rewrites of the same offset are not logged.
        if (current == null || current.minutes != minutes) {
            Log.i(TAG, "FUSEAU portail mesure : ${offsetLabel(minutes)} " +
                "sur le programme du ${utcLabel(instantMs)}")
        }
    }

    /**
     * Fuseau a appliquer aux donnees de CET hote : une mesure FRAICHE decide ;
     * sinon la zone annoncee ; sinon une mesure expiree ; sinon le fuseau du
     * systeme.
     */
    fun zoneFor(base: String): TimeZone {
        val host = hostKey(base)
        val now = System.currentTimeMillis()
        val announced = zoneIds[host]?.let(TimeZone::getTimeZone)
        val measure = offsets[host]
        // Fresh means measured within 36 hours; a negative age, from the clock going back, counts
        // as expired.
        val offset = measure?.takeIf { now - it.measuredAtMs in 0..OFFSET_VALIDITY_MS }
        // La zone annoncee n'est gardee que si elle donne le meme decalage
        // que la mesure a l'instant mesure.
        if (offset != null) return zoneMatching(offset, announced)
        if (announced == null) {
            if (measure != null) return zoneMatching(measure, null)
            return TimeZone.getDefault()
        }
        return announced
    }

    /** Nom capable d'afficher l'heure du programme mesure : annonce d'abord, puis systeme, puis n'importe quel nom de portail a cet offset. */
    private fun zoneMatching(measure: Measure, announced: TimeZone?): TimeZone {
        val needed = measure.minutes * 60_000
        // getOffset includes daylight saving at the measured instant, so a zone matches only if it
        // gave that offset then.
        if (announced != null && announced.getOffset(measure.instantMs) == needed) return announced
        val default = TimeZone.getDefault()
        if (default.getOffset(measure.instantMs) == needed) return default
        // Sorted so the pick among several zones with the same offset does not depend on map
        // order.
        for (id in zoneIds.values.toSortedSet()) {
            val zone = TimeZone.getTimeZone(id)
            if (zone.getOffset(measure.instantMs) == needed) return zone
        }
        // Fixed offset with no daylight saving rules.
        return SimpleTimeZone(needed, "portail")
    }

    private val wallRawPattern = Regex("""(\d{4})-(\d{2})-(\d{2})[ T](\d{2}):(\d{2})(?::(\d{2}))?""")
    /** Forme des heures brutes dans une URL : "yyyy-MM-dd:HH-mm". */
    private val wallRawUrlPattern = Regex("""(\d{4})-(\d{2})-(\d{2}):(\d{2})-(\d{2})""")

    /**
     * Heures brutes Xtream ("yyyy-MM-dd HH:mm[:ss]", parfois sous forme
     * d'URL) -> instant interprete comme UTC.
     * Null si [raw] n'est pas de cette forme : on ne devine rien.
     */
    fun wallAsUtcOrNull(raw: String?): Long? {
        val text = raw?.trim().orEmpty().ifEmpty { return null }
        // If decoding fails, the raw text is matched as is.
        val decoded = runCatching { URLDecoder.decode(text, "UTF-8") }.getOrDefault(text).trim()
        val match = wallRawPattern.matchEntire(decoded) ?: wallRawUrlPattern.matchEntire(decoded) ?: return null
        val (y, mo, d, h, mi) = match.destructured
        // The URL form has no seconds group and a missing optional group is empty; both give 0.
        val s = match.groupValues.getOrNull(6).orEmpty().takeIf { it.isNotEmpty() }?.toIntOrNull() ?: 0
        return runCatching {
            val cal = GregorianCalendar(utcZone).apply {
                // Non-lenient: a field out of range, such as month 13, throws on timeInMillis and
                // yields null.
                isLenient = false
                clear()
                set(y.toInt(), mo.toInt() - 1, d.toInt(), h.toInt(), mi.toInt(), s)
            }
            cal.timeInMillis
        }.getOrNull()
    }

    /**
     * Decale une heure brute de [deltaMs] et la renvoie au format
     * "yyyy-MM-dd HH:mm:ss" (sans zone, lue comme UTC), ou null si l'heure
     * brute n'est pas lisible ou si son ecart avec [startMs] sort des
     * fuseaux possibles. Si [serverZone] donne cet ecart a [startMs], le
     * changement d'heure de la zone entre les deux instants est compense.
     */
    fun shiftWallRaw(
        startRaw: String?,
        startMs: Long,
        deltaMs: Long,
        serverZone: TimeZone? = null,
    ): String? {
        val rawUtcMs = wallAsUtcOrNull(startRaw) ?: return null
        val rawMinutes = Math.round((rawUtcMs - startMs) / 60_000.0 / 15.0).toInt()
        val rawOffsetMin = rawMinutes * 15
        // Ecart hors des fuseaux possibles : heure brute non fiable.
        if (rawOffsetMin !in -MAX_OFFSET_MIN..MAX_OFFSET_MIN) {
            return null
        }
        // Only when the zone agrees with the raw offset at startMs. Example: if it gains an hour
        // by startMs + deltaMs, 3 600 000 ms is added.
        val driftMs = if (serverZone != null &&
            serverZone.getOffset(startMs) == rawOffsetMin * 60_000
        ) {
            (serverZone.getOffset(startMs + deltaMs) - serverZone.getOffset(startMs)).toLong()
        } else {
            0L
        }
        return SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).apply {
            timeZone = utcZone
        }.format(Date(rawUtcMs + deltaMs + driftMs))
    }

    /** Decalage mesure (diagnostic). */
    fun measureLabel(base: String): String {
        val offset = offsets[hostKey(base)] ?: return "aucune"
        val fresh = System.currentTimeMillis() - offset.measuredAtMs in 0..OFFSET_VALIDITY_MS
        return "${offsetLabel(offset.minutes)}@${utcLabel(offset.instantMs)}${if (fresh) "" else "(expiree)"}"
    }

    /**
     * Example: 330 gives "UTC+5.5", -120 gives "UTC-2.0".
     */
    private fun offsetLabel(minutes: Int): String = "UTC" + (if (minutes >= 0) "+" else "") + (minutes / 60.0)

    private fun utcLabel(ms: Long): String =
        SimpleDateFormat("yyyy-MM-dd HH:mm'Z'", Locale.US).apply { timeZone = utcZone }.format(Date(ms))
}
