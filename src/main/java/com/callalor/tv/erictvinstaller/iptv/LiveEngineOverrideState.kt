package com.callalor.tv.erictvinstaller.iptv

/**
 * Marques « décodeur Android » par chaîne : identifiant -> (raison, posée à ms), au plus
 * [maxIds] marques, chacune valable [ttlMs]. Stockées sous la forme `id,ms,raison;…`.
 */
internal class LiveEngineOverrideState(private val maxIds: Int, private val ttlMs: Long) {
    private val entries = LinkedHashMap<Int, Pair<String, Long>>()

    /** Replaces the marks with the stored ones; returns the ids dropped because they expired. */
    fun load(raw: String, nowMs: Long): List<Int> {
        entries.clear()
        val expired = ArrayList<Int>()
        for ((id, mark) in parse(raw)) {
            if (isFresh(mark.second, nowMs)) entries[id] = mark else expired += id
        }
        // The oldest marks go first when more than maxIds were stored.
        while (entries.size > maxIds) entries.remove(entries.entries.minByOrNull { it.value.second }!!.key)
        return expired
    }

    fun serialize(): String = serialize(entries.entries.sortedWith(LiveEngineOverrideStateEntriesComparator()).map { it.key to it.value })

    /** A mark is fresh from the moment it was set until ttlMs later. */
    fun isFresh(flaggedAtMs: Long, nowMs: Long): Boolean = nowMs - flaggedAtMs in 0 until ttlMs

    fun unflag(id: Int): Boolean = entries.remove(id) != null

    fun clearAll(): Int = entries.size.also { entries.clear() }

    fun flaggedAtMs(id: Int): Long? = entries[id]?.second

    fun describe(nowMs: Long): String =
        if (entries.isEmpty()) "aucune"
        else entries.entries.sortedWith(LiveEngineOverrideStateEntriesComparator()).joinToString(", ") { (id, mark) ->
            "$id (${mark.first}, ${derogationLabel(mark.second, nowMs)})"
        }

    companion object {
        /** "Décodeur Android depuis 2 h 05" for a mark set 125 minutes ago. */
        fun derogationLabel(flaggedAtMs: Long, nowMs: Long): String {
            val minutes = ((nowMs - flaggedAtMs).coerceAtLeast(0L) / 60_000L)
            return if (minutes < 60) "Décodeur Android depuis $minutes min"
            else "Décodeur Android depuis ${minutes / 60} h ${"%02d".format(minutes % 60)}"
        }

        /** Malformed items are skipped. */
        fun parse(raw: String): List<Pair<Int, Pair<String, Long>>> =
            raw.split(';').mapNotNull { item ->
                val parts = item.split(',', limit = 3)
                val id = parts.getOrNull(0)?.trim()?.toIntOrNull() ?: return@mapNotNull null
                val at = parts.getOrNull(1)?.trim()?.toLongOrNull() ?: return@mapNotNull null
                id to (parts.getOrNull(2).orEmpty() to at)
            }

        fun serialize(entries: List<Pair<Int, Pair<String, Long>>>): String =
            entries.joinToString(";") { (id, mark) -> "$id,${mark.second},${mark.first.replace(';', ' ')}" }
    }
}
