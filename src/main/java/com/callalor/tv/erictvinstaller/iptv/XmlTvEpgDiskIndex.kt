/*
 * Builds, checks and compares on-disk SQLite EPG indexes. writeIndexFromXmltv streams an XMLTV
 * file into a fresh version-2 database inside one transaction, writes the epg_meta keys last, and
 * then adds indexes. inspectIndexFile and inspectOpenIndex accept a database only if its meta
 * version is 1 or 2, version 2 is marked committed, and the expected tables exist. readIndexCounts
 * and readLegacyBinaryCounts measure a SQLite index or an older binary file. The wouldReplace
 * checks use those counts to flag a candidate that is unreadable or far smaller than the guide it
 * would replace.
 */
package com.callalor.tv.erictvinstaller.iptv

import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteStatement
import java.io.File

/**
 * Returns the number of distinct channel ids and the total number of programme rows. It returns
 * null when the file is missing, empty or cannot be opened, or when the query fails, and it closes
 * the database once the query has run.
 */
internal fun readIndexCounts(file: File): EpgIndexCounts? {
    if (!file.exists() || file.length() <= 0L) return null
    val db = runCatching { SQLiteDatabase.openDatabase(file.absolutePath, null, SQLiteDatabase.OPEN_READONLY) }.getOrNull() ?: return null
    return runCatching {
        // COUNT(DISTINCT channel_id) counts channels that have at least one programme, not the
        // rows of epg_channel.
        db.rawQuery(
            "SELECT COUNT(DISTINCT channel_id), COUNT(*) FROM epg_program",
            emptyArray()
        ).use { c ->
            if (!c.moveToFirst()) null else EpgIndexCounts(c.getLong(0), c.getLong(1))
        }
    }.getOrNull().also { runCatching { db.close() } }
}

/**
 * The meta version of the older SQLite layout, which inspectOpenIndex accepts without a committed
 * flag.
 */
private const val EPG_INDEX_LEGACY_VERSION = 1

/**
 * Skips a string stored as an int byte length followed by that many bytes; a length outside
 * 0..5,000,000 is rejected as corrupt.
 */
private fun java.io.DataInputStream.skipLegacyString() {
    val length = readInt()
    if (length < 0 || length > 5_000_000) throw java.io.IOException("Invalid legacy EPG string")
    var remaining = length
    while (remaining > 0) {
        // skipBytes may skip fewer bytes than asked, or none. When it makes no progress, reading a
        // single byte tells a real end of file apart from a stall.
        val skipped = skipBytes(remaining)
        if (skipped <= 0) {
            if (read() < 0) throw java.io.EOFException("Truncated legacy EPG")
            remaining--
        } else {
            remaining -= skipped
        }
    }
}

/**
 * Walks the legacy binary file only to count it. The header holds a magic int, version 4, a
 * skipped long and the channel count. Each channel then holds a string, a programme count, and two
 * longs and two strings per programme, followed by the alias pairs. Any bound breach, truncation
 * or IO error yields null.
 */
internal fun readLegacyBinaryCounts(file: File): EpgIndexCounts? {
    // 20 bytes is the size of the header alone: three ints plus one long.
    if (!file.exists() || file.length() < 20L) return null
    return runCatching {
        java.io.DataInputStream(java.io.BufferedInputStream(java.io.FileInputStream(file))).use { input ->
            val magic = input.readInt()
            val version = input.readInt()
            input.readLong()
            val channelCount = input.readInt()
            // The bounds cap channels at 50,000, so a corrupt count cannot drive a huge loop.
            if (magic != 0x45464731 || version != 4 || channelCount < 0 || channelCount >= 50_001) {
                throw java.io.IOException("Invalid legacy EPG header")
            }
            var programCount = 0L
            repeat(channelCount) {
                input.skipLegacyString()
                val count = input.readInt()
                if (count < 0 || count >= 5_001) throw java.io.IOException("Invalid legacy EPG programmes")
                programCount += count.toLong()
                repeat(count) {
                    input.readLong()
                    input.readLong()
                    input.skipLegacyString()
                    input.skipLegacyString()
                }
            }
            // Aliases are read and bounds-checked although they are not counted, so a file cut
            // short in its alias section still yields null.
            val aliasCount = input.readInt()
            if (aliasCount < 0 || aliasCount >= 50_001) throw java.io.IOException("Invalid legacy EPG aliases")
            repeat(aliasCount) {
                input.skipLegacyString()
                input.skipLegacyString()
            }
            EpgIndexCounts(channels = channelCount.toLong(), programs = programCount)
        }
    }.getOrNull()
}

/**
 * Returns true when a legacy guide can be read and the candidate SQLite index cannot. It also
 * returns true when the candidate has under a quarter of the legacy channels (checked only from
 * 100 channels) or programmes (checked only from 1,000). Example: 401 legacy channels gives 401/4
 * = 100 in integer division, so a candidate with 99 channels returns true. An unreadable legacy
 * file returns false.
 */
internal fun wouldReplaceLegacyGuide(legacyFile: File, candidateFile: File): Boolean {
    val legacy = readLegacyBinaryCounts(legacyFile) ?: return false
    val candidate = readIndexCounts(candidateFile) ?: return true
    val candidateChannelsLooTooSmall = legacy.channels >= 100L && candidate.channels < legacy.channels / 4L
    val candidateProgramsLooTooSmall = legacy.programs >= 1_000L && candidate.programs < legacy.programs / 4L
    return candidateChannelsLooTooSmall || candidateProgramsLooTooSmall
}

/**
 * Applies the same quarter-size rule, with the current SQLite index as the reference. An
 * unreadable current index gives false, and an unreadable candidate gives true.
 */
internal fun wouldReplaceWithTruncatedGuide(currentFile: File, candidateFile: File): Boolean {
    val current = readIndexCounts(currentFile) ?: return false
    val candidate = readIndexCounts(candidateFile) ?: return true
    val candidateChannelsLooTooSmall = current.channels >= 100L && candidate.channels < current.channels / 4L
    val candidateProgramsLooTooSmall = current.programs >= 1_000L && candidate.programs < current.programs / 4L
    return candidateChannelsLooTooSmall || candidateProgramsLooTooSmall
}

/**
 * Blank strings, not only null, are bound as SQL NULL, so whitespace-only titles or names are
 * never stored as text.
 */
internal fun bindNullableString(statement: SQLiteStatement, index: Int, value: String?) {
    if (value.isNullOrBlank()) statement.bindNull(index) else statement.bindString(index, value)
}

/**
 * Both layouts get the time and channel/time indexes on epg_program. Version 2 also indexes the
 * normalized name on epg_channel and the alias table, while any other version indexes a
 * channel_name_norm column on epg_program itself.
 */
internal fun createEpgProgramIndexes(db: SQLiteDatabase, version: Int) {
    db.execSQL("CREATE INDEX IF NOT EXISTS idx_epg_program_time ON epg_program(end_ms, start_ms)")
    db.execSQL("CREATE INDEX IF NOT EXISTS idx_epg_program_channel_time ON epg_program(channel_id, start_ms)")
    if (version == EPG_INDEX_VERSION) {
        db.execSQL("CREATE INDEX IF NOT EXISTS idx_epg_channel_name ON epg_channel(channel_name_norm)")
        db.execSQL("CREATE INDEX IF NOT EXISTS idx_epg_channel_alias ON epg_channel_alias(alias_norm, channel_id)")
    } else {
        db.execSQL("CREATE INDEX IF NOT EXISTS idx_epg_program_channel_name_time ON epg_program(channel_name_norm, start_ms)")
    }
}

internal fun readIndexVersion(db: SQLiteDatabase): Int? =
    readMetaValue(db, "version")?.toIntOrNull()

/**
 * Any query failure, such as a missing epg_meta table, yields null instead of an exception.
 */
private fun readMetaValue(db: SQLiteDatabase, key: String): String? =
    runCatching {
        db.rawQuery("SELECT value FROM epg_meta WHERE key = ? LIMIT 1", arrayOf(key)).use { c ->
            if (c.moveToFirst()) c.getString(0) else null
        }
    }.getOrNull()

/**
 * Looks the table up in sqlite_master; a query error counts as the table being absent.
 */
private fun hasTable(db: SQLiteDatabase, tableName: String): Boolean =
    runCatching {
        db.rawQuery(
            "SELECT 1 FROM sqlite_master WHERE type='table' AND name=? LIMIT 1",
            arrayOf(tableName)
        ).use { it.moveToFirst() }
    }.getOrDefault(false)

/**
 * All four tables that writeIndexFromXmltv creates must exist for a version-2 index to be
 * accepted.
 */
internal fun hasV2Schema(db: SQLiteDatabase): Boolean {
    return hasTable(db, "epg_meta") &&
        hasTable(db, "epg_channel") &&
        hasTable(db, "epg_channel_alias") &&
        hasTable(db, "epg_program")
}

/**
 * Accepts an open database only if its version is 1 or 2. Version 2 also needs committed = 1 and
 * all four tables, while version 1 needs only epg_program. created_at_ms falls back to the file's
 * modification time when it is missing, unparseable or not positive.
 */
internal fun inspectOpenIndex(db: SQLiteDatabase, file: File): EpgIndexFileInfo? {
    val version = readIndexVersion(db) ?: return null
    if (version != EPG_INDEX_VERSION && version != EPG_INDEX_LEGACY_VERSION) return null
    // Version 1 has no committed flag and is treated as committed.
    val committed = if (version == EPG_INDEX_VERSION) readMetaValue(db, "committed") == "1" else true
    if (!committed) return null
    if (version == EPG_INDEX_VERSION && !hasV2Schema(db)) return null
    if (version == EPG_INDEX_LEGACY_VERSION && !hasTable(db, "epg_program")) return null
    val createdAt = readMetaValue(db, "created_at_ms")?.toLongOrNull()?.takeIf { it > 0L }
        ?: file.lastModified()
    return EpgIndexFileInfo(version = version, createdAtMs = createdAt, committed = committed)
}

internal fun inspectIndexFile(file: File, deepCheck: Boolean = false): EpgIndexFileInfo? {
    if (!file.exists() || file.length() <= 0L) return null
    val db = runCatching { SQLiteDatabase.openDatabase(file.absolutePath, null, SQLiteDatabase.OPEN_READONLY) }.getOrNull() ?: return null
    return runCatching {
        // return@runCatching leaves only the lambda, so the close in also() still runs on every
        // rejection.
        val info = inspectOpenIndex(db, file) ?: return@runCatching null
        if (!deepCheck) return@runCatching info
        val quickOk = runCatching {
            db.rawQuery("PRAGMA quick_check(1)", emptyArray()).use { cursor ->
                cursor.moveToFirst() && cursor.getString(0).equals("ok", ignoreCase = true)
            }
        }.getOrDefault(false)
        info.takeIf { quickOk }
    }.getOrNull().also {
        runCatching { db.close() }
    }
}

internal fun isValidIndexFile(file: File, deepCheck: Boolean = false): Boolean =
    inspectIndexFile(file, deepCheck) != null

/**
 * Removes the database together with its -journal, -wal and -shm sidecars, ignoring failures, so a
 * database later created at the same path does not meet stale journal files.
 */
internal fun deleteWithSidecars(file: File) {
    runCatching { file.delete() }
    runCatching { File(file.absolutePath + "-journal").delete() }
    runCatching { File(file.absolutePath + "-wal").delete() }
    runCatching { File(file.absolutePath + "-shm").delete() }
}

private const val EPG_INDEX_VERSION = 2
/**
 * Programmes ending more than 8 days before now, or starting more than 3 days after, are dropped
 * while writing.
 */
private const val EPG_INDEX_PAST_MS = 8L * 24L * 60L * 60L * 1000L
private const val EPG_INDEX_FUTURE_MS = 3L * 24L * 60L * 60L * 1000L

/** Channel names are matched on lower-case letters and digits only ("TF1 HD" = "tf1hd"). */
internal fun normalizeEpgName(name: String): String = name.lowercase().filter { it.isLetterOrDigit() }

/**
 * Reads XMLTV times as yyyyMMddHHmmss, optionally followed by a space and a numeric zone offset;
 * without an offset the time is taken as UTC. Text shorter than 14 characters, or text that fails
 * to parse, yields null.
 */
private fun parseXmltvTime(raw: String?): Long? {
    val text = raw?.trim()?.takeIf { it.length >= 14 } ?: return null
    val zoned = text.length > 14
    return runCatching {
        java.text.SimpleDateFormat(if (zoned) "yyyyMMddHHmmss Z" else "yyyyMMddHHmmss", java.util.Locale.ROOT)
            .apply { if (!zoned) timeZone = java.util.TimeZone.getTimeZone("UTC") }
            .parse(text)?.time
    }.getOrNull()
}

/**
 * Parses the XMLTV file [xmltv] into a new version-2 index at [target]: each channel with its
 * display names (the first is its name, all are aliases) and the programmes from 8 days back to
 * 3 days ahead. The file is marked committed only once everything is written.
 */
internal fun writeIndexFromXmltv(xmltv: File, target: File, nowMs: Long = System.currentTimeMillis()) {
    // The old file and its sidecars are removed first, because the CREATE TABLE statements below
    // have no IF NOT EXISTS and would throw on leftover tables.
    deleteWithSidecars(target)
    val db = SQLiteDatabase.openOrCreateDatabase(target, null)
    try {
        // The tables are created outside the transaction; only the rows and meta keys below belong
        // to it.
        db.execSQL("CREATE TABLE epg_meta (key TEXT PRIMARY KEY, value TEXT)")
        db.execSQL("CREATE TABLE epg_channel (channel_id TEXT PRIMARY KEY, channel_name TEXT, channel_name_norm TEXT)")
        db.execSQL("CREATE TABLE epg_channel_alias (alias_norm TEXT NOT NULL, channel_id TEXT NOT NULL)")
        db.execSQL("CREATE TABLE epg_program (channel_id TEXT NOT NULL, start_ms INTEGER NOT NULL, end_ms INTEGER NOT NULL, title TEXT, description TEXT)")
        // If parsing throws, endTransaction runs without setTransactionSuccessful and rolls back
        // every row and meta key. With no version key left, inspection rejects the file.
        db.beginTransaction()
        try {
            // INSERT OR REPLACE keeps the last definition of a repeated channel id, while every
            // occurrence still adds its alias rows.
            val channel = db.compileStatement("INSERT OR REPLACE INTO epg_channel VALUES (?, ?, ?)")
            val alias = db.compileStatement("INSERT INTO epg_channel_alias VALUES (?, ?)")
            val program = db.compileStatement("INSERT INTO epg_program VALUES (?, ?, ?, ?, ?)")
            xmltv.inputStream().buffered().use { input ->
                val parser = android.util.Xml.newPullParser()
                parser.setInput(input, null)
                // channelId and names track the open channel element, and the remaining variables
                // track the open programme; title and desc are only taken while a programme is
                // open.
                var channelId: String? = null
                val names = ArrayList<String>()
                var programChannel: String? = null
                var start: Long? = null
                var stop: Long? = null
                var title: String? = null
                var desc: String? = null
                var event = parser.eventType
                while (event != org.xmlpull.v1.XmlPullParser.END_DOCUMENT) {
                    if (event == org.xmlpull.v1.XmlPullParser.START_TAG) when (parser.name) {
                        "channel" -> { channelId = parser.getAttributeValue(null, "id"); names.clear() }
                        "display-name" -> if (channelId != null) names += parser.nextText().trim()
                        "programme" -> {
                            // A missing or unparseable start or stop becomes null, and the
                            // programme is then skipped at its end tag.
                            programChannel = parser.getAttributeValue(null, "channel")
                            start = parseXmltvTime(parser.getAttributeValue(null, "start"))
                            stop = parseXmltvTime(parser.getAttributeValue(null, "stop"))
                            // These are reset so that a programme without title or desc does not
                            // inherit the previous programme's values.
                            title = null; desc = null
                        }
                        "title" -> if (programChannel != null) title = parser.nextText().trim()
                        "desc" -> if (programChannel != null) desc = parser.nextText().trim()
                    } else if (event == org.xmlpull.v1.XmlPullParser.END_TAG && parser.name == "channel") {
                        val id = channelId
                        if (!id.isNullOrBlank()) {
                            // The first non-empty display name becomes channel_name. Every
                            // distinct non-empty normalized name, including that first one, is
                            // stored as an alias, so "TF1 HD" and "TF1-HD" yield a single tf1hd
                            // alias row.
                            val name = names.firstOrNull { it.isNotEmpty() }
                            channel.bindString(1, id); bindNullableString(channel, 2, name)
                            bindNullableString(channel, 3, name?.let(::normalizeEpgName)); channel.executeInsert()
                            names.map(::normalizeEpgName).filter { it.isNotEmpty() }.distinct().forEach {
                                alias.bindString(1, it); alias.bindString(2, id); alias.executeInsert()
                            }
                        }
                        // Cleared so that display-name tags outside a channel are ignored.
                        channelId = null
                    } else if (event == org.xmlpull.v1.XmlPullParser.END_TAG && parser.name == "programme") {
                        val s = start; val e = stop; val c = programChannel
                        // A programme is kept only with a channel, a start, and a stop after that
                        // start, and only when it overlaps the window. It must end no earlier than
                        // 8 days ago and start no later than 3 days ahead. One that ended 9 days
                        // ago is dropped, while one that started 9 days ago and ended 7 days ago
                        // is kept.
                        if (c != null && s != null && e != null && e > s && e >= nowMs - EPG_INDEX_PAST_MS && s <= nowMs + EPG_INDEX_FUTURE_MS) {
                            program.bindString(1, c); program.bindLong(2, s); program.bindLong(3, e)
                            bindNullableString(program, 4, title); bindNullableString(program, 5, desc); program.executeInsert()
                        }
                        // Cleared so that title and desc tags outside a programme are ignored.
                        programChannel = null
                    }
                    event = parser.next()
                }
            }
            // The meta keys are written last inside the transaction, so committed = 1 becomes
            // visible only together with all the rows.
            for ((key, value) in listOf("version" to "$EPG_INDEX_VERSION", "created_at_ms" to "$nowMs", "committed" to "1")) {
                db.execSQL("INSERT OR REPLACE INTO epg_meta VALUES (?, ?)", arrayOf(key, value))
            }
            db.setTransactionSuccessful()
        } finally {
            db.endTransaction()
        }
        // The secondary indexes are built once on the filled tables after the commit, not
        // maintained row by row during the inserts.
        createEpgProgramIndexes(db, EPG_INDEX_VERSION)
    } finally {
        db.close()
    }
}
