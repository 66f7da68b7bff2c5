package com.callalor.tv.erictvinstaller.iptv.db

import java.lang.ref.WeakReference
import java.util.WeakHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.shareIn

/**
 * `Flow`s des données utilisateur partagés entre tous les consommateurs d'un même [UserDao].
 *
 * Partagés sur un scope propre à l'instance ; le `SupervisorJob` n'est jamais annulé.
 */
class UserDataSharedFlows private constructor(dao: UserDao) {

    /**
     * Never cancelled, so the shared flows last as long as this instance.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    // `distinctUntilChanged` : ignore les ré-émissions de Room dont les données n'ont pas changé.
    val favorites: Flow<List<FavoriteEntity>> = dao.observeFavorites()
        .distinctUntilChanged()
        .shareIn(scope, SharingStarted.WhileSubscribed(STOP_TIMEOUT_MS, 0L), replay = 1)

    /**
     * WhileSubscribed stops the Room query 5 s after the last collector leaves. A replay
     * expiration of 0 then drops the cached list, so the next collector waits for a fresh query.
     */
    val playbacks: Flow<List<PlaybackEntity>> = dao.observePlaybacks()
        .distinctUntilChanged()
        .shareIn(scope, SharingStarted.WhileSubscribed(STOP_TIMEOUT_MS, 0L), replay = 1)

    companion object {
        /** Une instance par DAO ; clés faibles pour ne pas retenir le DAO. */
        private val registry = WeakHashMap<UserDao, WeakReference<UserDataSharedFlows>>()

        private const val STOP_TIMEOUT_MS = 5_000L

        // WeakHashMap is not thread-safe, hence the lock. The same DAO yields the same instance
        // while both stay reachable.
        fun of(dao: UserDao): UserDataSharedFlows = synchronized(registry) {
            registry[dao]?.get() ?: UserDataSharedFlows(dao).also { registry[dao] = WeakReference(it) }
        }
    }
}
