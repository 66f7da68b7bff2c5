package com.callalor.tv.erictvinstaller.iptv.db

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase
import com.callalor.tv.erictvinstaller.iptv.DeviceProfile
import com.callalor.tv.erictvinstaller.iptv.MEDIA_MAX_RELEASE_YEAR

@Database(
    entities = [CategoryEntity::class, StreamEntity::class, FavoriteEntity::class, PlaybackEntity::class, PlatformAnalysisEntity::class, AgeRatingEntity::class],
    version = 15, exportSchema = false
)
/**
 * Room generates the implementation of this class and of iptvDao; instances come only from get,
 * which keeps at most one per file name.
 */
abstract class AppDatabase : RoomDatabase() {
    abstract fun iptvDao(): IptvDao

    companion object {
        /**
         * Copy-on-write cache keyed by file name. Writers build a new map under synchronized(this)
         * and assign it. Because the field is volatile, a lock-free reader in get sees either the
         * old or the new complete map, never one being edited.
         */
        @Volatile private var INSTANCES: Map<String, AppDatabase> = emptyMap()

        /**
         * Each migration advances exactly one version, and Room chains them, so a version 1 file
         * goes through all fourteen steps in order up to 15.
         */
        private val MIGRATION_1_2 = object : androidx.room.migration.Migration(1, 2) {
            override fun migrate(database: SupportSQLiteDatabase) {
                database.execSQL("ALTER TABLE streams ADD COLUMN year TEXT")
                database.execSQL("ALTER TABLE streams ADD COLUMN plot TEXT")
                database.execSQL("ALTER TABLE streams ADD COLUMN rating TEXT")
                database.execSQL("ALTER TABLE streams ADD COLUMN genre TEXT")
                // Both tables are created with IF NOT EXISTS, so this step does not fail on a file
                // that already has them.
                database.execSQL("CREATE TABLE IF NOT EXISTS favorites (contentKey TEXT NOT NULL, contentType TEXT NOT NULL, contentId INTEGER NOT NULL, title TEXT NOT NULL, posterUrl TEXT, year TEXT, updatedAtMs INTEGER NOT NULL, PRIMARY KEY(contentKey))")
                database.execSQL("CREATE TABLE IF NOT EXISTS playback (contentKey TEXT NOT NULL, contentType TEXT NOT NULL, contentId INTEGER NOT NULL, seriesId INTEGER, season INTEGER, episode INTEGER, title TEXT, posterUrl TEXT, positionMs INTEGER NOT NULL, durationMs INTEGER NOT NULL, updatedAtMs INTEGER NOT NULL, PRIMARY KEY(contentKey))")
            }
        }

        private val MIGRATION_2_3 = object : androidx.room.migration.Migration(2, 3) {
            override fun migrate(database: SupportSQLiteDatabase) {
                // SQLite only accepts an added NOT NULL column when it has a non-null default, so
                // existing rows receive 0 here.
                database.execSQL("ALTER TABLE categories ADD COLUMN position INTEGER NOT NULL DEFAULT 0")
                database.execSQL("ALTER TABLE streams ADD COLUMN sortOrder INTEGER NOT NULL DEFAULT 0")
            }
        }

        private val MIGRATION_3_4 = object : androidx.room.migration.Migration(3, 4) {
            override fun migrate(database: SupportSQLiteDatabase) {
                database.execSQL("ALTER TABLE streams ADD COLUMN streamType TEXT")
            }
        }

        private val MIGRATION_4_5 = object : androidx.room.migration.Migration(4, 5) {
            override fun migrate(database: SupportSQLiteDatabase) {
                // has_catchup needs a default to be added as NOT NULL, so existing streams start
                // at 0, while catchup_days stays NULL.
                database.execSQL("ALTER TABLE streams ADD COLUMN has_catchup INTEGER NOT NULL DEFAULT 0")
                database.execSQL("ALTER TABLE streams ADD COLUMN catchup_days INTEGER")
            }
        }

        private val MIGRATION_5_6 = object : androidx.room.migration.Migration(5, 6) {
            override fun migrate(database: SupportSQLiteDatabase) {
                database.execSQL("ALTER TABLE streams ADD COLUMN cast_text TEXT")
                database.execSQL("ALTER TABLE streams ADD COLUMN director TEXT")
            }
        }

        private val MIGRATION_6_7 = object : androidx.room.migration.Migration(6, 7) {
            override fun migrate(database: SupportSQLiteDatabase) {
                // The composite primary key on type and stream_id lets the same stream_id exist
                // under different types. The two indexes cover lookups by type with platform_key
                // and by type with last_analyzed_at.
                database.execSQL("CREATE TABLE IF NOT EXISTS `i_streams` (`type` TEXT NOT NULL, `stream_id` INTEGER NOT NULL, `categoryId` INTEGER, `tmdb_id` INTEGER, `matchedTitle` TEXT, `platform_key` TEXT, `platformLabel` TEXT, `last_analyzed_at` INTEGER NOT NULL, `sourceUpdatedAtMs` INTEGER NOT NULL, `provider_tmdb_id` INTEGER, `penciled` INTEGER, `age_rating` TEXT, `analysis_schema_version` INTEGER, PRIMARY KEY(`type`, `stream_id`))")
                database.execSQL("CREATE INDEX IF NOT EXISTS `index_PlatformAnalysisEntity_contentType_platformKey` ON `i_streams` (`type`, `platform_key`)")
                database.execSQL("CREATE INDEX IF NOT EXISTS `index_PlatformAnalysisEntity_contentType_analyzedAtMs` ON `i_streams` (`type`, `last_analyzed_at`)")
            }
        }

        private val MIGRATION_7_8 = object : androidx.room.migration.Migration(7, 8) {
            override fun migrate(database: SupportSQLiteDatabase) {
                database.execSQL("ALTER TABLE streams ADD COLUMN added_at INTEGER")
            }
        }

        private val MIGRATION_8_9 = object : androidx.room.migration.Migration(8, 9) {
            override fun migrate(database: SupportSQLiteDatabase) {
                database.execSQL("CREATE INDEX IF NOT EXISTS `index_StreamEntity_type_isActive_categoryId_sortOrder` ON `streams` (`type`, `is_active`, `category_id`, `sortOrder`)")
                database.execSQL("CREATE INDEX IF NOT EXISTS `index_StreamEntity_type_isActive_id` ON `streams` (`type`, `is_active`, `id`)")
            }
        }

        private val MIGRATION_9_10 = object : androidx.room.migration.Migration(9, 10) {
            override fun migrate(database: SupportSQLiteDatabase) {
                database.execSQL("CREATE INDEX IF NOT EXISTS `index_PlaybackEntity_contentType_updatedAtMs` ON `playback` (`contentType`, `updatedAtMs` DESC)")
                database.execSQL("CREATE INDEX IF NOT EXISTS `index_FavoriteEntity_contentType_updatedAtMs` ON `favorites` (`contentType`, `updatedAtMs` DESC)")
                database.execSQL("CREATE INDEX IF NOT EXISTS `index_PlaybackEntity_seriesId` ON `playback` (`seriesId`)")
            }
        }

        private val MIGRATION_10_11 = object : androidx.room.migration.Migration(10, 11) {
            override fun migrate(database: SupportSQLiteDatabase) {
                database.execSQL("ALTER TABLE streams ADD COLUMN modified_at INTEGER")
                database.execSQL("CREATE INDEX IF NOT EXISTS `index_StreamEntity_type_isActive_serverModifiedAtMs` ON `streams` (`type`, `is_active`, `modified_at` DESC)")
            }
        }

        private val MIGRATION_11_12 = object : androidx.room.migration.Migration(11, 12) {
            override fun migrate(database: SupportSQLiteDatabase) {
                // Existing rows get an empty sort_title_key. The trailing id column in both new
                // indexes orders rows that share a key by id within the index.
                database.execSQL("ALTER TABLE streams ADD COLUMN sort_title_key TEXT NOT NULL DEFAULT ''")
                database.execSQL("CREATE INDEX IF NOT EXISTS `index_StreamEntity_type_isActive_sortTitleKey_id` ON `streams` (`type`, `is_active`, `sort_title_key`, `id`)")
                database.execSQL("CREATE INDEX IF NOT EXISTS `index_StreamEntity_type_isActive_categoryId_sortTitleKey_id` ON `streams` (`type`, `is_active`, `category_id`, `sort_title_key`, `id`)")
            }
        }

        private val MIGRATION_12_13 = object : androidx.room.migration.Migration(12, 13) {
            override fun migrate(database: SupportSQLiteDatabase) {
                // Creates the same columns, key and index name that AgeRatingEntity declares,
                // because Room checks the migrated schema against the entity definitions when it
                // opens the file.
                database.execSQL("CREATE TABLE IF NOT EXISTS `age_rating` (`type` TEXT NOT NULL, `stream_id` INTEGER NOT NULL, `tmdbId` INTEGER, `certification` TEXT NOT NULL, `analyzedAtMs` INTEGER NOT NULL, PRIMARY KEY(`type`, `stream_id`))")
                database.execSQL("CREATE INDEX IF NOT EXISTS `index_age_rating_type_analyzedAtMs` ON `age_rating` (`type`, `analyzedAtMs`)")
            }
        }

        private val MIGRATION_13_14 = object : androidx.room.migration.Migration(13, 14) {
            override fun migrate(database: SupportSQLiteDatabase) {
                database.execSQL("ALTER TABLE `i_streams` ADD COLUMN `releaseDate` TEXT")
            }
        }

        // v15 — colonne tmdbId sur StreamEntity, avec un index composé (type, tmdbId).
        internal val MIGRATION_14_15: Migration = object : androidx.room.migration.Migration(14, 15) {
            override fun migrate(database: SupportSQLiteDatabase) {
                // The new column is nullable, so no default is needed and existing rows hold NULL
                // until written.
                database.execSQL("ALTER TABLE `streams` ADD COLUMN `provider_tmdb_id` INTEGER")
                database.execSQL("CREATE INDEX IF NOT EXISTS `index_StreamEntity_type_tmdbId` ON `streams` (`type`, `provider_tmdb_id`)")
            }
        }

        private fun buildDatabase(context: Context, dbName: String): AppDatabase =
            Room.databaseBuilder(context.applicationContext, AppDatabase::class.java, dbName)
                .addCallback(object : RoomDatabase.Callback() {
                    override fun onCreate(db: SupportSQLiteDatabase) {
                        ensureOptionalStreamSearchFts(db)
                        applyPerformancePragmas(db)
                    }

                    override fun onOpen(db: SupportSQLiteDatabase) {
                        ensureOptionalStreamSearchFts(db)
                        applyPerformancePragmas(db)
                        // Any failure in these two cleanup updates is swallowed, so the open still
                        // succeeds. SUBSTR returns text and the bound value is a string, so the
                        // comparison is textual. With a bound of 2030, a year of ' 2099-05' trims
                        // to '2099', sorts after '2030' and becomes NULL, while '2025' stays.
                        // releaseDate is blanked to an empty string rather than NULL, and its
                        // first four characters are compared without trimming.
                        runCatching {
                            db.execSQL(
                                "UPDATE streams SET year = NULL WHERE type IN ('VOD','SERIES') AND year IS NOT NULL AND SUBSTR(TRIM(year), 1, 4) > ?",
                                arrayOf(MEDIA_MAX_RELEASE_YEAR.toString())
                            )
                            db.execSQL(
                                "UPDATE i_streams SET releaseDate = '' WHERE releaseDate IS NOT NULL AND releaseDate <> '' AND SUBSTR(releaseDate, 1, 4) > ?",
                                arrayOf(MEDIA_MAX_RELEASE_YEAR.toString())
                            )
                        }
                    }
                })
                .addMigrations(
                    MIGRATION_1_2, MIGRATION_2_3, MIGRATION_3_4,
                    MIGRATION_4_5, MIGRATION_5_6, MIGRATION_6_7,
                    MIGRATION_7_8, MIGRATION_8_9, MIGRATION_9_10,
                    MIGRATION_10_11, MIGRATION_11_12, MIGRATION_12_13,
                    MIGRATION_13_14, MIGRATION_14_15
                ).build()

        /**
         * WAL / réglages SQLite à chaque création et ouverture.
         * `mmap_size` plafonné selon [DeviceProfile.cachedMemoryClassForDb] (16 Mio sur petite classe mémoire, sinon 64 Mio).
         */
        private fun applyPerformancePragmas(db: SupportSQLiteDatabase) {
            try {
                // journal_mode and mmap_size report a result row, so they are issued through
                // query, and the cursor is stepped and closed by use.
                val j = db.query("PRAGMA journal_mode=WAL")
                j.use { if (it.moveToFirst()) Unit }
                db.execSQL("PRAGMA synchronous=NORMAL")
                // SQLite reads a negative cache_size as kibibytes, so this asks for about 8 MiB of
                // page cache per connection.
                db.execSQL("PRAGMA cache_size=-8192")
                val mc = DeviceProfile.cachedMemoryClassForDb()
                // A memory class of 128 lies in 1..192, so the map is 16 * 1024 * 1024 = 16777216
                // bytes. A value of 0, below 1 or above 192 gives 67108864 bytes.
                val mmap = if (mc in 1..192) 16L * 1024L * 1024L else 64L * 1024L * 1024L
                db.query("PRAGMA mmap_size=$mmap").use { it.moveToFirst() }
                db.execSQL("PRAGMA temp_store=MEMORY")
            } catch (_: Throwable) {
            }
        }

        /**
         * Builds the database and, except on low-RAM Fire TV devices, forces it open. Migrations
         * and callbacks then run here, and any failure surfaces inside this call; on the low-RAM
         * path that work happens at the first query instead.
         */
        private fun createAndOpen(context: Context, dbName: String): AppDatabase {
            var db: AppDatabase? = null
            try {
                db = buildDatabase(context, dbName)
                // Sur Fire TV à faible RAM : pas d'ouverture immédiate, Room ouvrira à la première requête.
                if (DeviceProfile.isLowRamFireTv()) {
                    return db
                }
                db.openHelper.writableDatabase
                return db
            } catch (t: Throwable) {
                // Closes a partly built instance before rethrowing, so the caller can delete the
                // file without a connection still attached.
                runCatching { db?.close() }
                throw t
            }
        }

        /**
         * A first failure deletes this profile's file, losing its data, and retries once from an
         * empty database. If the retry also throws, the error reaches get and nothing is cached.
         */
        private fun openOrRebuildDatabase(context: Context, dbName: String): AppDatabase {
            return try {
                createAndOpen(context, dbName)
            } catch (t: Throwable) {
                // Reset only the target database.
                context.deleteDatabase(dbName)
                createAndOpen(context, dbName)
            }
        }

        /**
         * Une base Room par profil.
         * [profileId] null ou vide = fichier `iptv_room.db`.
         */
        fun get(context: Context, profileId: String? = null): AppDatabase {
            // Null, empty or blank ids map to iptv_room.db. Otherwise every character of the
            // trimmed id outside letters, digits and underscore is replaced, so ' Kids-2 ' becomes
            // iptv_room_Kids_2.db. Ids such as a-b and a.b therefore resolve to the same file.
            val safe = profileId?.trim()?.takeIf { it.isNotBlank() }?.let {
                it.replace(Regex("[^a-zA-Z0-9_]"), "_")
            }
            val dbName = if (safe == null) {
                "iptv_room.db"
            } else {
                "iptv_room_$safe.db"
            }
            // Fast path without locking. The second lookup inside the lock stops two callers that
            // both missed from opening the same file twice.
            INSTANCES[dbName]?.let { return it }
            return synchronized(this) {
                INSTANCES[dbName]?.let { return@synchronized it }
                // Passes the application context, so the cached instance keeps no activity or
                // service context.
                val created = openOrRebuildDatabase(context.applicationContext, dbName)
                INSTANCES = INSTANCES.toMutableMap().apply { put(dbName, created) }
                created
            }
        }

        /** Supprime complètement les données IPTV d'un profil. */
        fun purgeProfileDatabase(context: Context, profileId: String?) {
            // Name derivation must stay identical to get so the purge targets the same file get
            // would open.
            val safe = profileId?.trim()?.takeIf { it.isNotBlank() }?.let {
                it.replace(Regex("[^a-zA-Z0-9_]"), "_")
            }
            val dbName = if (safe == null) {
                "iptv_room.db"
            } else {
                "iptv_room_$safe.db"
            }
            // The instance is closed and removed before the file is deleted, so a later get opens
            // a fresh file instead of returning the closed instance; a close failure is ignored.
            synchronized(this) {
                INSTANCES[dbName]?.let { runCatching { it.close() } }
                INSTANCES = INSTANCES.toMutableMap().apply { remove(dbName) }
            }
            // Runs even when no instance was cached, so the file of a profile never opened in this
            // process is still removed.
            context.applicationContext.deleteDatabase(dbName)
        }

        /**
         * Ferme et oublie toutes les bases ouvertes autres que celle du profil courant.
         */
        fun closeInactiveDatabases(currentProfileId: String?) {
            // When the current profile is null or blank, iptv_room.db is the one kept.
            val keepSafe = currentProfileId?.trim()?.takeIf { it.isNotBlank() }?.let {
                it.replace(Regex("[^a-zA-Z0-9_]"), "_")
            }
            val keepDbName = if (keepSafe == null) {
                "iptv_room.db"
            } else {
                "iptv_room_$keepSafe.db"
            }
            synchronized(this) {
                // Edits a copy and publishes it at the end, so lock-free readers of INSTANCES
                // never see the map mid-removal. Each other instance is closed, ignoring errors,
                // and dropped. If the kept name is not cached, every instance is closed.
                val next = INSTANCES.toMutableMap()
                val it = next.entries.iterator()
                while (it.hasNext()) {
                    val e = it.next()
                    if (e.key == keepDbName) continue
                    runCatching { e.value.close() }
                    it.remove()
                }
                INSTANCES = next
            }
        }
    }
}
