/*
 * Keeps a stored update-badge count in step with the notifications that Formuler packages or the
 * "android" package are currently showing. Each callback rescans the whole active notification
 * list rather than only the changed notification. Each notification is sorted by package name and
 * by keywords in its text into two flags: firmware update and app update. The flags are saved in
 * the "launcher_prefs" SharedPreferences and broadcast with ACTION, but only when a stored value
 * changes. extractBlob supplies the text for all three classifiers.
 */
package com.callalor.tv.erictvinstaller

import android.app.Notification
import android.content.Intent
import android.content.SharedPreferences
import android.service.notification.NotificationListenerService
import android.service.notification.StatusBarNotification

// Notification Listener pour détecter la pastille (badge) des notifications Formuler.
class FormulerUpdateNotificationListener : NotificationListenerService() {

    /**
     * These names link this class to the badge's readers: ACTION is the broadcast name, and the
     * two keys name the integers written to launcher_prefs.
     */
    companion object {
        const val ACTION = "com.callalor.tv.erictvinstaller.ACTION_FORMULER_UPDATE_BADGE_CHANGED"
        const val PREF_KEY = "pref_formuler_update_badge_count"
        const val PREF_KEY_MYTVONLINE = "pref_formuler_mytvonline_update_badge_count"
    }

    /**
     * Lazy, so getSharedPreferences runs only on the first recount, once the service has a
     * Context.
     */
    private val prefs: SharedPreferences by lazy {
        getSharedPreferences("launcher_prefs", android.content.Context.MODE_PRIVATE)
    }

    override fun onListenerConnected() {
        super.onListenerConnected()
        // Notifications already visible when the listener binds are counted at once, which
        // corrects any stale stored count.
        recomputeBadge(activeNotifications)
    }

    override fun onNotificationPosted(sbn: StatusBarNotification?) {
        super.onNotificationPosted(sbn)
        // The posted sbn itself is not examined; recounting the whole active set gives the same
        // result if one notification is reposted several times.
        recomputeBadge(activeNotifications)
    }

    override fun onNotificationRemoved(sbn: StatusBarNotification?) {
        super.onNotificationRemoved(sbn)
        // After a removal the recount can drop a flag back to 0, which lowers or clears the badge.
        recomputeBadge(activeNotifications)
    }

    private fun recomputeBadge(list: Array<StatusBarNotification>?) {
        // A null list is treated as no notifications, which yields count 0.
        val arr = list ?: emptyArray()
        // Notifications posted by this app are left out, so its own output never counts.
        val notifs = arr.filter { it.packageName != packageName }

        // On ne considère que les sources Formuler / système, chaque notif comptant
        // soit comme firmware, soit comme mise à jour d'apps.
        var hasFirmwareUpdate = false
        var hasAppsUpdate = false
        for (sbn in notifs) {
            if (!isPotentialFormulerUpdateSource(sbn)) continue
            // Firmware is tested first and takes precedence, so a notification matching both
            // firmware and app keywords counts only as firmware.
            if (isFirmwareUpdateNotification(sbn)) {
                hasFirmwareUpdate = true
                continue
            }
            if (isMyTVOnlineUpdateNotification(sbn)) {
                hasAppsUpdate = true
                continue
            }
            if (isGenericAppsUpdateNotification(sbn)) {
                hasAppsUpdate = true
            }
        }

        // Each category counts at most once however many notifications match, so count is 0, 1 or
        // 2. Example: one firmware notice plus two app notices gives 1 + 1 = 2, with
        // mytvonlineCount 1.
        val count = (if (hasFirmwareUpdate) 1 else 0) + (if (hasAppsUpdate) 1 else 0)
        val mytvonlineCount = if (hasAppsUpdate) 1 else 0

        val prevCount = prefs.getInt(PREF_KEY, 0)
        val prevMyTVOnlineCount = prefs.getInt(PREF_KEY_MYTVONLINE, 0)

        // Writing and broadcasting only on change means unrelated notification posts send nothing.
        if (prevCount != count || prevMyTVOnlineCount != mytvonlineCount) {
            prefs.edit()
                .putInt(PREF_KEY, count)
                .putInt(PREF_KEY_MYTVONLINE, mytvonlineCount)
                .apply()

            // The extras carry the values just stored, so receivers need not read the preferences.
            sendBroadcast(Intent(ACTION).apply {
                putExtra("count", count)
                putExtra("mytvonline_count", mytvonlineCount)
            })
        }
    }

    private fun isPotentialFormulerUpdateSource(sbn: StatusBarNotification): Boolean {
        // A notification with no package cannot be matched to a source and is rejected.
        val pkg = sbn.packageName ?: return false
        // On autorise le package "android" pour couvrir les notifs firmware.
        return pkg == "android" || pkg.startsWith("tv.formuler.")
    }

    private fun isGenericAppsUpdateNotification(sbn: StatusBarNotification): Boolean {
        val pkg = sbn.packageName ?: return false
        if (pkg != "android" && !pkg.startsWith("tv.formuler.")) return false
        // The firmware test is repeated so this check returns false for firmware text even when it
        // is called on its own.
        if (isFirmwareUpdateNotification(sbn)) return false

        // Packages connus (mis à part MyTVOnline déjà géré à part)
        // puis fallback texte.
        if (pkg == "tv.formuler.real.upgrade" || pkg == "tv.formuler.service.real") return true

        val blob = extractBlob(sbn)
        if (blob.isBlank()) return false

        val keywords = listOf(
            "software update",
            "mise à jour",
            "mise a jour",
            "mise à jour logiciel",
            "mise a jour logiciel",
            "application",
            "applications",
            "appli",
            "apps",
            "update",
            "upgrade",
            "new version",
            "nouvelle version",
            "available",
            "disponible"
        )
        // Plain substring matching on the lowercased blob, so one generic word such as "available"
        // is enough to match.
        return keywords.any { blob.contains(it) }
    }

    private fun isFirmwareUpdateNotification(sbn: StatusBarNotification): Boolean {
        // Détection sur le texte de la notif (package "android" ou tv.formuler.*).
        // On ne met PAS en dur un package formuler firmware.
        val pkg = sbn.packageName ?: ""
        // Same source rule as isPotentialFormulerUpdateSource; a null package becomes "" and is
        // rejected.
        if (pkg != "android" && !pkg.startsWith("tv.formuler.")) return false

        val blob = extractBlob(sbn)
        if (blob.isBlank()) return false

        val fwKeywords = listOf(
            // EN
            "update firmware",
            "firmware",
            "system update",
            // FR (avec / sans accents)
            "mise à jour du système",
            "mise a jour du systeme",
            "mise à jour système",
            "mise a jour systeme"
        )

        // Example: a title "System Update" becomes "system update" in the blob and matches.
        return fwKeywords.any { blob.contains(it) }
    }

    private fun isMyTVOnlineUpdateNotification(sbn: StatusBarNotification): Boolean {
        // Apps (MyTVOnline + MOL3).
        val pkg = sbn.packageName ?: ""

        // Packages connus
        when (pkg) {
            "tv.formuler.mytvonline.real",
            "com.formuler.mytvonline2",
            "com.formuler.mytvonline3",
            "com.formuler.mytvonline",
            "tv.formuler.mol3.real" -> return true
        }

        // Fallback texte (si la notif arrive avec un autre package).
        // Un texte générique de mise à jour n'est accepté que s'il ne s'agit pas d'une notif firmware;
        // sinon il faut un nom MyTVOnline explicite.
        val blob = extractBlob(sbn)

        val updateWords = listOf(
            "mise à jour",
            "mise a jour",
            "update",
            "upgrade",
            "mise à jour logiciel",
            "mise a jour logiciel",
            "application",
            "applications",
            "appli",
            "apps",
            "nouvelle version",
            "new version",
            "disponible",
            "available"
        )

        val appToken = "mytvonline"
        val alt1 = "my tv online"
        val alt2 = "mytv"
        val alt3 = "mol2"
        val alt4 = "mol3"
        val alt5 = "mto2"
        val alt6 = "mto3"

        val hasUpdateWord = updateWords.any { blob.contains(it) }
        val firmware = isFirmwareUpdateNotification(sbn)
        // A generic update word from a Formuler or "android" package counts unless the text is
        // firmware. Example: "New version available" from tv.formuler.x returns true here.
        if (!firmware && hasUpdateWord && (pkg == "android" || pkg.startsWith("tv.formuler."))) {
            return true
        }

        // Otherwise only an app name written in the text qualifies, whatever the package.
        return blob.contains(appToken) || blob.contains(alt1) || blob.contains(alt2) || blob.contains(alt3) || blob.contains(alt4) || blob.contains(alt5) || blob.contains(alt6)
    }

    /**
     * Joins every text extra of the notification into one lowercase string. Returns an empty
     * string when the notification or its extras are missing, which every caller treats as no
     * match.
     */
    private fun extractBlob(sbn: StatusBarNotification): String {
        val n = sbn.notification ?: return ""
        val extras = n.extras ?: return ""

        val parts = ArrayList<String>(16)

        // Recursive helper: it keeps non-blank text, walks arrays and lists element by element,
        // and ignores every other value type.
        fun addAny(v: Any?) {
            when (v) {
                null -> Unit
                is CharSequence -> if (v.isNotBlank()) parts.add(v.toString())
                is String -> if (v.isNotBlank()) parts.add(v)
                is Array<*> -> v.forEach { addAny(it) }
                is List<*> -> v.forEach { addAny(it) }
                else -> Unit
            }
        }

        addAny(extras.getCharSequence(Notification.EXTRA_TITLE))
        addAny(extras.getCharSequence(Notification.EXTRA_TEXT))
        addAny(extras.getCharSequence(Notification.EXTRA_BIG_TEXT))
        addAny(extras.getCharSequence(Notification.EXTRA_SUB_TEXT))
        addAny(extras.getCharSequence(Notification.EXTRA_INFO_TEXT))
        addAny(extras.getCharSequence(Notification.EXTRA_SUMMARY_TEXT))
        // EXTRA_TEXT_LINES is an array, so addAny flattens it into separate parts.
        addAny(extras.getCharSequenceArray(Notification.EXTRA_TEXT_LINES))

        // Certains champs Formuler peuvent ne pas être mappés sur EXTRA_*
        for (k in extras.keySet()) {
            // Each extra is added again by key, so the standard fields above appear twice.
            // Repeated text does not change any contains() result.
            addAny(extras.get(k))
        }

        // Joining with spaces keeps words from neighbouring fields apart. Kotlin's lowercase()
        // uses the root locale, so keyword matching ignores case.
        return parts.joinToString(" ").lowercase()
    }
}
