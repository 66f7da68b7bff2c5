/*
 * Runs an app update check one at a time and keeps its resulting prompt and snooze state in
 * SharedPreferences. runEricEvasionUpdateCheckSingleFlight first reuses a stored pending prompt if
 * the package's lastUpdateTime still matches the one saved with it. Otherwise it calls the
 * supplied fetch function, drops the result if its signature is snoozed, and then stores or clears
 * the pending prompt. Snoozing writes a signature and an expiry six hours ahead and clears any
 * pending prompt, so the next check fetches again. Each fetch records its time under the shared
 * last-check key.
 */
package com.callalor.tv.erictvinstaller.iptv

import android.content.Context
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.os.Build
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

/**
 * Six hours (21,600,000 ms); a snooze set at nowMs = 1,000 lasts until 21,601,000.
 */
const val ERIC_EVASION_UPDATE_SNOOZE_MS = 21600000L
const val ERIC_EVASION_UPDATE_UI_PREFS = "iptv_prefs"
private const val PENDING_UPDATE_DETAIL_KEY = "eric_evasion_update_pending_detail"
private const val PENDING_UPDATE_INSTALLED_LABEL_KEY = "eric_evasion_update_pending_installed_label"
private const val PENDING_UPDATE_MANDATORY_KEY = "eric_evasion_update_pending_mandatory"
private const val PENDING_UPDATE_PACKAGE_TIME_KEY = "eric_evasion_update_pending_package_time"
private const val PENDING_UPDATE_SIGNATURE_KEY = "eric_evasion_update_pending_signature"
private const val PENDING_UPDATE_VERSION_LABEL_KEY = "eric_evasion_update_pending_version_label"
private const val SNOOZED_UPDATE_SIGNATURE_KEY = "eric_evasion_update_snoozed_signature"
private const val SNOOZED_UPDATE_UNTIL_KEY = "eric_evasion_update_snoozed_until"

/**
 * Returns the package's lastUpdateTime, or 0 when the lookup throws; callers treat 0 as unknown
 * and drop pending prompts. API 33 and above use the PackageInfoFlags overload, and older releases
 * use the int-flag one.
 */
private fun installedPackageUpdateTimeMs(context: Context): Long =
    runCatching {
        val packageInfo = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            context.packageManager.getPackageInfo(
                context.packageName,
                PackageManager.PackageInfoFlags.of(0L)
            )
        } else {
            @Suppress("DEPRECATION")
            context.packageManager.getPackageInfo(context.packageName, 0)
        }
        packageInfo.lastUpdateTime
    }.getOrDefault(0L)

// Ensures only one update check runs at a time.
private val ericEvasionUpdateCheckMutex = Mutex()

/**
 * Removes all six pending-prompt keys in one edit but leaves the snooze keys, so a snooze outlives
 * the prompt it hid.
 */
fun SharedPreferences.clearEricEvasionPendingUpdatePrompt() {
    edit()
        .remove(PENDING_UPDATE_SIGNATURE_KEY)
        .remove(PENDING_UPDATE_VERSION_LABEL_KEY)
        .remove(PENDING_UPDATE_INSTALLED_LABEL_KEY)
        .remove(PENDING_UPDATE_DETAIL_KEY)
        .remove(PENDING_UPDATE_PACKAGE_TIME_KEY)
        .remove(PENDING_UPDATE_MANDATORY_KEY)
        .apply()
}

/**
 * Stores the signature with an expiry of nowMs plus the snooze length, then clears the pending
 * prompt, because the cached path in runEricEvasionUpdateCheckSingleFlight returns a stored prompt
 * without checking snoozes.
 */
fun SharedPreferences.snoozeEricEvasionUpdatePrompt(
    prompt: AppUpdatePrompt,
    nowMs: Long = System.currentTimeMillis()
) {
    edit()
        .putLong(SNOOZED_UPDATE_SIGNATURE_KEY, prompt.signature)
        .putLong(
            SNOOZED_UPDATE_UNTIL_KEY,
            nowMs + ERIC_EVASION_UPDATE_SNOOZE_MS
        )
        .apply()
    clearEricEvasionPendingUpdatePrompt()
}

fun SharedPreferences.isEricEvasionUpdatePromptSnoozed(
    prompt: AppUpdatePrompt,
    nowMs: Long = System.currentTimeMillis()
): Boolean {
    // Mandatory prompts never count as snoozed, and neither does a non-positive clock. With
    // nothing stored, the Long.MIN_VALUE default is compared instead. The end is exclusive: until
    // 21,601,000 gives true at 21,600,999 and false at 21,601,000.
    if (prompt.mandatory || getLong(SNOOZED_UPDATE_SIGNATURE_KEY, Long.MIN_VALUE) != prompt.signature || nowMs <= 0L) return false
    return nowMs < getLong(SNOOZED_UPDATE_UNTIL_KEY, 0L)
}

/**
 * Same writes as snoozeEricEvasionUpdatePrompt, keyed by a bare signature.
 */
fun SharedPreferences.snoozeEricEvasionUpdateSignature(
    signature: Long,
    nowMs: Long = System.currentTimeMillis()
) {
    edit()
        .putLong(SNOOZED_UPDATE_SIGNATURE_KEY, signature)
        .putLong(
            SNOOZED_UPDATE_UNTIL_KEY,
            nowMs + ERIC_EVASION_UPDATE_SNOOZE_MS
        )
        .apply()
    clearEricEvasionPendingUpdatePrompt()
}

fun SharedPreferences.isEricEvasionUpdateSignatureSnoozed(
    signature: Long,
    nowMs: Long = System.currentTimeMillis()
): Boolean {
    // No mandatory flag is available here, so any matching signature inside the window counts as
    // snoozed.
    if (getLong(SNOOZED_UPDATE_SIGNATURE_KEY, Long.MIN_VALUE) != signature || nowMs <= 0L) return false
    return nowMs < getLong(SNOOZED_UPDATE_UNTIL_KEY, 0L)
}

private fun persistEricEvasionPendingUpdatePrompt(
    context: Context,
    prefs: SharedPreferences,
    prompt: AppUpdatePrompt
) {
    val installedTimeMs = installedPackageUpdateTimeMs(context)
    // Without a package time the prompt could never be validated on load, so any old prompt is
    // cleared and nothing is stored.
    if (installedTimeMs <= 0L) {
        prefs.clearEricEvasionPendingUpdatePrompt()
        return
    }
    prefs.edit()
        .putLong(PENDING_UPDATE_SIGNATURE_KEY, prompt.signature)
        .putString(PENDING_UPDATE_VERSION_LABEL_KEY, prompt.versionLabel)
        .putString(PENDING_UPDATE_INSTALLED_LABEL_KEY, prompt.installedLabel)
        .putString(PENDING_UPDATE_DETAIL_KEY, prompt.detail)
        .putLong(PENDING_UPDATE_PACKAGE_TIME_KEY, installedTimeMs)
        .putBoolean(PENDING_UPDATE_MANDATORY_KEY, prompt.mandatory)
        .apply()
}

// A stored prompt is only valid while the installed package has not been updated since it was saved.
private fun loadEricEvasionPendingUpdatePrompt(
    context: Context,
    prefs: SharedPreferences
): AppUpdatePrompt? {
    if (!prefs.contains(PENDING_UPDATE_SIGNATURE_KEY)) return null
    val storedPackageTime = prefs.getLong(PENDING_UPDATE_PACKAGE_TIME_KEY, 0L)
    val actualPackageTime = installedPackageUpdateTimeMs(context)
    // A missing, unknown or different package time is treated as the app having changed since
    // saving, so the prompt is discarded.
    if (storedPackageTime <= 0L || actualPackageTime <= 0L || storedPackageTime != actualPackageTime) {
        prefs.clearEricEvasionPendingUpdatePrompt()
        return null
    }
    val versionLabel = prefs.getString(PENDING_UPDATE_VERSION_LABEL_KEY, null).orEmpty()
    val installedLabel = prefs.getString(PENDING_UPDATE_INSTALLED_LABEL_KEY, null).orEmpty()
    val detail = prefs.getString(PENDING_UPDATE_DETAIL_KEY, null).orEmpty()
    // A stored prompt with any blank text field is cleared rather than shown.
    if (versionLabel.isBlank() || installedLabel.isBlank() || detail.isBlank()) {
        prefs.clearEricEvasionPendingUpdatePrompt()
        return null
    }
    return AppUpdatePrompt(
        versionLabel,
        installedLabel,
        detail,
        prefs.getLong(PENDING_UPDATE_SIGNATURE_KEY, 0L),
        prefs.getBoolean(PENDING_UPDATE_MANDATORY_KEY, false)
    )
}

/**
 * Returns a valid cached prompt with the stored last-check time and skips fetchPrompt. Otherwise
 * it fetches. Callers queue on the mutex, so a later caller gets a prompt an earlier one persisted
 * instead of fetching again.
 */
suspend fun runEricEvasionUpdateCheckSingleFlight(
    context: Context,
    prefs: SharedPreferences,
    fetchPrompt: suspend (Context) -> AppUpdatePrompt?
): EricEvasionUpdateCheckResult {
    return ericEvasionUpdateCheckMutex.withLock {
        val appContext = context.applicationContext
        loadEricEvasionPendingUpdatePrompt(appContext, prefs)?.let { existingPrompt ->
            EricEvasionUpdateCheckResult(
                existingPrompt,
                prefs.getLong(
                    ERIC_EVASION_UPDATE_LAST_CHECK_PREF_KEY,
                    0L
                )
            )
        } ?: withContext(NonCancellable + Dispatchers.IO) {
            // NonCancellable lets the fetch and the preference writes finish even if the caller is
            // cancelled, which keeps the pending prompt and check time consistent; IO keeps the
            // package lookup off the caller's thread.
            val prompt = fetchPrompt(appContext)
            val nowMs = System.currentTimeMillis()
            // A snoozed prompt is reported as null and clears the cache, the same as finding no
            // update.
            val activePrompt = prompt?.takeIf { !prefs.isEricEvasionUpdatePromptSnoozed(it, nowMs) }
            if (activePrompt == null) {
                prefs.clearEricEvasionPendingUpdatePrompt()
            } else {
                persistEricEvasionPendingUpdatePrompt(appContext, prefs, activePrompt)
            }
            // Recorded even when nothing was found, so readers of this key can space out checks.
            prefs.edit()
                .putLong(ERIC_EVASION_UPDATE_LAST_CHECK_PREF_KEY, nowMs)
                .apply()
            EricEvasionUpdateCheckResult(activePrompt, nowMs)
        }
    }
}
