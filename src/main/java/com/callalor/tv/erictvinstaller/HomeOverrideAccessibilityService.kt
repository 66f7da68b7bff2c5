package com.callalor.tv.erictvinstaller

import android.accessibilityservice.AccessibilityService
import android.content.Intent
import android.content.pm.ResolveInfo
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.view.accessibility.AccessibilityEvent

/**
 * Ramène l'écran d'accueil TOYBOX si l'utilisateur tombe sur l'écran d'accueil par défaut.
 *
 * Important:
 * - Ce service ne s'active que si l'utilisateur l'a autorisé dans Paramètres > Accessibilité.
 * - Aucune action de masquage du launcher n'est réalisée.
 */
class HomeOverrideAccessibilityService : AccessibilityService() {

    private val handler = Handler(Looper.getMainLooper())
    private var lastLaunchMs: Long = 0

    // Certains launchers (ou la transition de boot) ne déclenchent pas toujours
    // un TYPE_WINDOW_* au bon moment. On fait donc une petite boucle de "rattrapage"
    // au démarrage du service (dans le créneau autorisé HomeOverride).
    private var bootKickEndUptimeMs: Long = 0
    /**
     * Reposts itself every 700 ms until bootKickEndUptimeMs. Starting after 500 ms, that gives
     * about 28 runs in 20 s.
     */
    private val bootKickRunnable = object : Runnable {
        override fun run() {
            // Outside the override window this returns without reposting, so the loop ends for
            // good until the service reconnects.
            if (!HomeOverrideConfig.shouldOverrideNow(this@HomeOverrideAccessibilityService)) return
            refreshHomePackages(force = false)
            maybeBringOurLauncherToFront(null)
            val now = SystemClock.elapsedRealtime()
            if (now < bootKickEndUptimeMs) {
                handler.postDelayed(this, 700L)
            }
        }
    }

    private var cachedHomePackages: Set<String> = emptySet()
    private var lastHomePackagesRefreshMs: Long = 0

    // Liste de fallback (si PackageManager ne remonte rien pour une raison quelconque)
    private val fallbackKnownHomePackages = setOf(
        // Android TV / Google TV
        "com.google.android.apps.tv.launcherx",
        "com.google.android.tvlauncher",
        "com.google.android.apps.tv.launcher",
        // AOSP / Leanback
        "com.android.tv.launcher",
        "com.google.android.leanbacklauncher",
        // Launchers "alternatifs" fréquents sur certains boîtiers
        "com.android.launcher3"
    )

    override fun onServiceConnected() {
        super.onServiceConnected()

        refreshHomePackages(force = true)

        // Petite boucle de rattrapage pendant 20 s après le démarrage du service.
        handler.removeCallbacks(bootKickRunnable)
        // Clearing pending callbacks first means a reconnect restarts one 20 s loop instead of
        // running two at once.
        bootKickEndUptimeMs = SystemClock.elapsedRealtime() + 20_000L
        handler.postDelayed(bootKickRunnable, 500)
    }

    override fun onAccessibilityEvent(event: AccessibilityEvent?) {
        event ?: return

        // Ne rien faire hors créneau HomeOverride
        if (!HomeOverrideConfig.shouldOverrideNow(this)) return

        // On couvre aussi les changements de fenêtres via TYPE_WINDOWS_CHANGED
        when (event.eventType) {
            AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED,
            AccessibilityEvent.TYPE_WINDOWS_CHANGED -> Unit
            else -> return
        }

        // Mise à jour périodique de la liste de "home packages"
        refreshHomePackages(force = false)

        maybeBringOurLauncherToFront(event)
    }

    override fun onInterrupt() {
    }

    private fun maybeBringOurLauncherToFront(event: AccessibilityEvent?) {
        val foregroundPkg = resolveForegroundPackage(event) ?: return

        // Si on est déjà dans TOYBOX, rien à faire
        if (foregroundPkg == packageName) return

        // Si l'utilisateur est sur l'écran d'accueil (par défaut, ou un autre home connu)
        if (!isHomeLikePackage(foregroundPkg)) return

        val now = SystemClock.elapsedRealtime()
        // Window events arrive in bursts and the boot loop also fires every 700 ms. This 900 ms
        // gap keeps one home transition from starting the activity several times.
        if (now - lastLaunchMs < 900) return
        lastLaunchMs = now

        val i = Intent(this, LauncherActivity::class.java)
        // A service context needs NEW_TASK to start an activity. CLEAR_TOP brings an existing
        // LauncherActivity forward instead of stacking another one.
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
        // A failed start is ignored. lastLaunchMs is already set, so the next attempt waits at
        // least 900 ms.
        runCatching { startActivity(i) }
    }

    /**
     * Tente de résoudre l'app au premier plan.
     * On ne se fie pas uniquement à event.packageName: on essaie d'abord la fenêtre active,
     * puis la liste des fenêtres.
     */
    private fun resolveForegroundPackage(event: AccessibilityEvent?): String? {
        // 1) Selon le type d'event, on peut avoir un packageName plus fiable.
        try {
            // A null event maps to type 0, which matches no case, so this step is skipped.
            when (event?.eventType ?: 0) {
                AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED,
                AccessibilityEvent.TYPE_WINDOWS_CHANGED -> {
                    event?.packageName?.toString()?.takeIf { it.isNotBlank() }?.let { return it }
                }
            }
        } catch (_: Throwable) {
            // no-op
        }

        // 2) Root node de la fenêtre active (souvent le package du launcher)
        try {
            val p = rootInActiveWindow?.packageName?.toString()
            if (!p.isNullOrBlank()) return p
        } catch (_: Throwable) {
            // no-op
        }

        // 3) API "windows": fenêtre active, sinon focalisée, sinon la première.
        try {
            // Prefers the active window, then the focused one, then the first listed.
            val win = windows?.firstOrNull { it.isActive }
                ?: windows?.firstOrNull { it.isFocused }
                ?: windows?.firstOrNull()

            val p = win?.root?.packageName?.toString()
            if (!p.isNullOrBlank()) return p
        } catch (_: Throwable) {
            // no-op
        }

        // 4) Fallback: event.packageName
        return event?.packageName?.toString()?.takeIf { it.isNotBlank() }
    }

    private fun isHomeLikePackage(pkg: String): Boolean {
        // "android" is never treated as a home screen. The own package is excluded so the service
        // never relaunches itself.
        if (pkg == "android") return false
        if (pkg == packageName) return false

        // Le plus fiable: la liste des packages qui déclarent un intent HOME.
        if (cachedHomePackages.contains(pkg)) return true

        // Le launcher par défaut sur un device donné.
        val resolved = resolveDefaultHomePackage()
        if (!resolved.isNullOrBlank() && pkg == resolved && resolved != packageName) return true

        // Fallback
        return fallbackKnownHomePackages.contains(pkg)
    }

    private fun resolveDefaultHomePackage(): String? {
        return try {
            val intent = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME)
            val ri = packageManager.resolveActivity(intent, 0)
            val p = ri?.activityInfo?.packageName
            // When no default home is chosen, the resolver chooser answers from package "android".
            // That case yields null here.
            if (p.isNullOrBlank() || p == "android") null else p
        } catch (_: Throwable) {
            null
        }
    }

    private fun refreshHomePackages(force: Boolean) {
        val now = SystemClock.elapsedRealtime()
        // On refresh au plus toutes les 30 minutes, sauf si forcé
        if (!force && now - lastHomePackagesRefreshMs < 30 * 60 * 1000L) return
        lastHomePackagesRefreshMs = now

        // If the query fails the cache is empty, so isHomeLikePackage falls back to default-home
        // resolution and the fixed list.
        cachedHomePackages = runCatching { queryHomePackages() }.getOrElse { emptySet() }
    }

    private fun queryHomePackages(): Set<String> {
        val intent = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME)
        val pm = packageManager
        val resolved: List<ResolveInfo> = try {
            pm.queryIntentActivities(intent, 0)
        } catch (_: Throwable) {
            emptyList()
        }
        return resolved
            .mapNotNull { it.activityInfo?.packageName }
            .filter { it.isNotBlank() && it != packageName && it != "android" }
            .toSet()
    }
}
