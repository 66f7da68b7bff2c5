package com.callalor.tv.erictvinstaller.iptv

import android.content.SharedPreferences
import androidx.compose.runtime.State
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

// Filet de sécurité : vérifie périodiquement le timestamp d'intervention poussé par le bouton
// Admin (push-stamp JSON propre au client et commun à tous) et force une resynchro dès qu'un
// nouveau est détecté. Intervalle ~25-35s après une première attente de 30s.
// Court-circuité pendant une remise à zéro en cours, tant que la synchro de fond est différée,
// ou si l'identifiant client ou la base des push-stamps manque. Relit les prefs à chaque tick.
internal suspend fun pushStampResetLoop(
    prefs: android.content.SharedPreferences,
    lastTriggeredStamp: Ref.ObjectRef<String?>,
    triggerAttempts: Ref.IntRef,
    lastTriggerAtMs: Ref.LongRef,
    guardResetBusy: State<Boolean>,
    clientLastModified: Ref.LongRef,
    allLastModified: Ref.LongRef,
    clientStampCache: Ref.ObjectRef<String>,
    allStampCache: Ref.ObjectRef<String>,
    guardForceCheck: State<() -> Job?>
) {
    // The first check runs 30 s after start, and every later tick waits between 25 and 35 s.
    delay(30_000)
    while (true) {
        val clientId = prefs.getString("iptv_remote_client_id", null)?.trim()?.takeIf { it.isNotEmpty() }
        // The mirror base replaces the configured base when it resolves, and a null base skips the
        // tick.
        val resolvedBase = pushStampBaseUrl(prefs).let { EricMaxPublicMirror.pushStampBase(it) ?: it }
        if (clientId != null && resolvedBase != null &&
            !guardResetBusy.value && !PostLoginPickGate.deferBackgroundSync
        ) {
            val newest = withContext(Dispatchers.IO) {
                val normalizedClientId = pushStampNormalizeClientId(clientId)
                if (normalizedClientId.isNotEmpty()) {
                    fetchPushStamp(
                        "$resolvedBase/${pushStampSha1(normalizedClientId)}.json",
                        clientLastModified.element
                    )?.let { (stamp, lastMod) ->
                        clientStampCache.element = stamp
                        // The Last-Modified value is stored with the stamp and sent back on the
                        // next fetch of the same file.
                        clientLastModified.element = lastMod
                    }
                }
                fetchPushStamp("$resolvedBase/all.json", allLastModified.element)?.let { (stamp, lastMod) ->
                    allStampCache.element = stamp
                    allLastModified.element = lastMod
                }
                // A null fetch leaves the cached stamp from an earlier tick in place, and the
                // stamps compare as strings, so the later timestamp wins.
                maxOf(clientStampCache.element, allStampCache.element)
            }
            val appliedAt = prefs.getString("iptv_remote_subs_force_applied_at", "").orEmpty()

            val nowMs = System.currentTimeMillis()
            // Seuls les stamps de moins de 48 h sont pris en compte.
            val freshThresholdUtc = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US).apply {
                // Formatting in UTC lets the threshold be compared as text with the stamps.
                timeZone = TimeZone.getTimeZone("UTC")
            }.format(Date(nowMs - 48L * 60L * 60L * 1000L))
            // Un stamp différent du dernier déclenché réinitialise le compteur de tentatives.
            if (newest != lastTriggeredStamp.element) triggerAttempts.element = 0
            // Relance après 2 min si le stamp n'a toujours pas été appliqué ; au-delà de
            // 3 tentatives, plus de relance pour ce stamp.
            val shouldTrigger = newest.isNotEmpty() &&
                newest != appliedAt &&
                newest > freshThresholdUtc &&
                triggerAttempts.element < 3 &&
                (newest != lastTriggeredStamp.element || (nowMs - lastTriggerAtMs.element) >= 120_000L)
            if (shouldTrigger) {
                val job = guardForceCheck.value()
                // The counters advance only when a job started, so a null job retries on the next
                // tick without using an attempt.
                if (job != null) {
                    lastTriggeredStamp.element = newest
                    lastTriggerAtMs.element = nowMs
                    triggerAttempts.element += 1
                }
            }
        }
        // Attente aléatoire de 25 à 35 s.
        delay(25_000L + (0L..10_000L).random())
    }
}
