/*
 * Builds a catalogue file by hand with the version-1 schema, one category and one film, and marks
 * it as version 1. It then opens the file through AppDatabase.get for "old" so that Room runs its
 * migrations. The assertions show the rows survived, and the profile database is purged at the
 * end.
 */
package com.callalor.tv.erictvinstaller.iptv.db

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** A version-1 catalogue file opens through the migrations 1→15 with its rows kept (not rebuilt empty). */
@RunWith(RobolectricTestRunner::class)
class CatalogMigrationTest {
    @Test fun versionOneCatalogueMigratesKeepingItsRows() = runBlocking {
        val ctx: Context = ApplicationProvider.getApplicationContext()
        // The file must sit at the path AppDatabase.get uses for the id "old". Otherwise Room
        // would open a new empty database and the reads below would fail.
        val file = ctx.getDatabasePath("iptv_room_old.db").apply { parentFile?.mkdirs() }
        SQLiteDatabase.openOrCreateDatabase(file, null).use { db ->
            // The version-1 tables: the entities' columns less those the migrations add.
            db.execSQL("CREATE TABLE categories (type TEXT NOT NULL, category_id INTEGER NOT NULL, name TEXT NOT NULL, updatedAtMs INTEGER NOT NULL, PRIMARY KEY(type, category_id))")
            db.execSQL(
                "CREATE TABLE streams (type TEXT NOT NULL, stream_id INTEGER NOT NULL, category_id INTEGER, name TEXT NOT NULL, " +
                    "stream_icon TEXT, epg_channel_id TEXT, containerExtension TEXT, is_active INTEGER NOT NULL, updated_at INTEGER NOT NULL, " +
                    "id INTEGER NOT NULL, cover TEXT, duration_secs INTEGER, release_date TEXT, rating_5based REAL, overview TEXT, " +
                    "last_seen INTEGER, category_name TEXT, platform_key TEXT, PRIMARY KEY(type, stream_id))"
            )
            db.execSQL("INSERT INTO categories VALUES ('VOD', 3, 'Films', 500)")
            // Only the NOT NULL columns and category_id get values. Every other column stays null,
            // which the migrations must accept.
            db.execSQL("INSERT INTO streams (type, stream_id, category_id, name, is_active, updated_at, id) VALUES ('VOD', 7, 3, 'Ancien film', 1, 500, 7)")
            // Setting user_version to 1 makes Room run the migrations from version 1. The use
            // block closes the file before Room opens it.
            db.version = 1
        }
        val dao = AppDatabase.get(ctx, "old").iptvDao()
        assertEquals(listOf("Films"), dao.getCategories("VOD").map { it.name })
        val film = dao.getStreamById("VOD", 7)
        assertEquals("Ancien film", film?.name)
        // sortOrder has no column in the version-1 table, so 0 is the value the migrations give
        // the added column.
        assertEquals(0, film?.sortOrder)
        AppDatabase.purgeProfileDatabase(ctx, "old")
    }
}
