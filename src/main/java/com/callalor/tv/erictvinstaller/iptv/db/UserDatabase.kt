package com.callalor.tv.erictvinstaller.iptv.db

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import com.callalor.tv.erictvinstaller.iptv.DeviceProfile

/**
 * BD des données PERSONNELLES de l'utilisateur (favoris + progression de lecture), un fichier
 * par profil.
 */
@Database(
    entities = [FavoriteEntity::class, PlaybackEntity::class],
    version = 3,
    exportSchema = true,
)
abstract class UserDatabase : RoomDatabase() {
    abstract fun userDao(): UserDao

    companion object {
        // Une instance ouverte par fichier de BD.
        @Volatile
        private var INSTANCES: Map<String, Holder> = emptyMap()

        /**
         * Nom du fichier Room propre au profil. `null` ou vide → `user_room.db`. L'id est
         * filtré pour rester un nom de fichier sûr.
         */
        private fun dbNameFor(userProfileId: String?): String {
            // Blank ids use the default file. Any character outside [a-zA-Z0-9_] becomes "_", e.g.
            // "ab-1.x" gives user_room_ab_1_x.db, so "a-b" and "a.b" share one file.
            val safe = userProfileId?.trim()?.takeIf { it.isNotBlank() }
                ?.replace(Regex("[^a-zA-Z0-9_]"), "_")
            return if (safe == null) "user_room.db" else "user_room_$safe.db"
        }

        private fun buildDatabase(context: Context, dbName: String): UserDatabase =
            Room.databaseBuilder(
                context.applicationContext,
                UserDatabase::class.java,
                dbName,
            ).build()

        /**
         * Ouvre le fichier Room. En cas d'erreur, efface le fichier et recrée la BD.
         *
         * Sur Fire TV à faible RAM : **ne pas** appeler `writableDatabase` ici — l'ouverture de
         * SQLite est repoussée au premier accès.
         */
        private fun openOrRebuildDatabase(context: Context, dbName: String): UserDatabase {
            fun createAndOpen(context: Context, d: String): UserDatabase {
                var db: UserDatabase? = null
                try {
                    db = buildDatabase(context, d)
                    // Opening is deferred, so an open error surfaces on first access, outside the
                    // rebuild below.
                    if (DeviceProfile.isLowRamFireTv()) {
                        return db
                    }
                    // Forces SQLite to open now, so an unreadable file fails inside the try and
                    // triggers delete-and-retry.
                    db.openHelper.writableDatabase
                    return db
                } catch (e: Throwable) {
                    // Closes the half-built instance before rethrowing, so it does not hold the
                    // file when it is deleted.
                    db?.let { try { it.close() } catch (_: Throwable) {} }
                    throw e
                }
            }
            return try {
                createAndOpen(context, dbName)
            } catch (_: Throwable) {
                // This wipes the profile's favorites and progress. A second failure propagates to
                // the caller.
                context.deleteDatabase(dbName)
                createAndOpen(context, dbName)
            }
        }

        // Instance ouverte et son compteur de références.
        private class Holder(val db: UserDatabase) {
            var borrowers: Int = 0 // via acquire / release

            /** Passe à vrai via [get] : ne plus jamais fermer cette BD via du refcount. */
            @Volatile
            var pinned: Boolean = false
        }

        /** Instance unique PAR fichier/profil pour toute la vie de l'app ; le Contexte peut être n'importe lequel. */
        fun get(context: Context, userProfileId: String? = null): UserDatabase {
            val dbName = dbNameFor(userProfileId)
            // Lock-free read: INSTANCES is volatile and only ever replaced, never mutated in
            // place.
            INSTANCES[dbName]?.takeIf { it.pinned }?.let { return it.db }

            return synchronized(this) {
                INSTANCES[dbName]?.let {
                    // An entry first created by acquire becomes pinned here, and release will no
                    // longer close it.
                    it.pinned = true
                    return@synchronized it.db
                }
                val holder = Holder(openOrRebuildDatabase(context.applicationContext, dbName))
                holder.pinned = true
                INSTANCES = INSTANCES + (dbName to holder)
                holder.db
            }
        }

        /**
         * Emprunte l'instance du profil en incrémentant son compteur de références ; à rendre via
         * [release].
         */
        fun acquire(context: Context, userProfileId: String?): UserDatabase {
            val dbName = dbNameFor(userProfileId)
            return synchronized(this) {
                val h = INSTANCES[dbName]
                if (h != null) {
                    h.borrowers += 1
                    return@synchronized h.db
                }
                val created = Holder(openOrRebuildDatabase(context.applicationContext, dbName))
                created.borrowers = 1
                INSTANCES = INSTANCES + (dbName to created)
                created.db
            }
        }

        /** Rend une [acquire]. Sans effet si la BD n'est plus enregistrée. */
        fun release(db: UserDatabase) {
            val toClose = synchronized(this) {
                val fileName = INSTANCES.entries.firstOrNull { it.value.db === db }?.key ?: return
                val h = INSTANCES[fileName] ?: return
                // Keeps extra release calls, such as on a pinned instance never acquired, from
                // pushing the count below 0.
                if (h.borrowers > 0) {
                    h.borrowers -= 1
                }
                if (h.borrowers > 0 || h.pinned) {
                    return
                }
                INSTANCES = INSTANCES - fileName
                h.db
            }
            // Closed outside the lock, so concurrent get and acquire calls are not blocked.
            try {
                toClose.close()
            } catch (_: Throwable) { /* erreurs de fermeture ignorées */ }
        }

        /** Supprime le fichier d'un profil — le prochain `get(id)` le recrée vierge. */
        fun purgeProfileDatabase(context: Context, userProfileId: String?) {
            val dbName = dbNameFor(userProfileId)
            synchronized(this) {
                // Closes whatever the borrower count or pinned flag.
                INSTANCES[dbName]?.let { try { it.db.close() } catch (_: Throwable) {} }
                INSTANCES = INSTANCES - dbName
            }
            // Deleted after close, so no open instance still holds the file.
            context.applicationContext.deleteDatabase(dbName)
        }
    }
}
