/*
 * Turns subscription entries into what the UI shows: expiry dates and deadlines, availability
 * checks, status text and colours, display labels, an icon and gradient per entry, and the display
 * order. Expiry is judged against the end of the expiry day, and every expired or available check
 * builds on that deadline. A label is first built for each entry from its own name and provider
 * name. The list function then appends ordinals to labels that collide, and callers look labels up
 * by playlist id, falling back to an unnumbered label when an id is missing.
 */
package com.callalor.tv.erictvinstaller.iptv

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.ChildCare
import androidx.compose.material.icons.rounded.FamilyRestroom
import androidx.compose.material.icons.rounded.LiveTv
import androidx.compose.material.icons.rounded.LocalMovies
import androidx.compose.material.icons.rounded.SportsSoccer
import androidx.compose.material.icons.rounded.Subscriptions
import androidx.compose.ui.graphics.Color

import java.net.URLEncoder
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

const val DEFAULT_RENEWAL_QR_TARGET = "https://play.google.com/store/apps/details?id=com.example.app&hl=fr"

const val RENEWAL_APP_LABEL = "Demo Academy"

/**
 * URL de l'image QR generee depuis [targetUrl] (lien Play Store par defaut).
 * Resolution 320 px, marge nulle.
 */
fun renewalQrImageUrl(targetUrl: String = DEFAULT_RENEWAL_QR_TARGET): String =
    "https://api.qrserver.com/v1/create-qr-code/?size=320x320&margin=0&data=" +
        runCatching { URLEncoder.encode(targetUrl, Charsets.UTF_8.name()) }.getOrDefault(targetUrl)

/**
 * Null or non-positive times show "Non renseignée"; a formatting failure shows "-". The pattern is
 * fixed day/month/year, formatted in the device's default locale and time zone.
 */
fun formatSubscriptionDate(ms: Long?): String {
    if (ms == null || ms <= 0) return "Non renseignée"
    return runCatching {
        SimpleDateFormat("dd/MM/yyyy", Locale.getDefault()).format(Date(ms))
    }.getOrDefault("-")
}

/**
 * Moves the time to the last millisecond of its calendar day in the default time zone, so a
 * subscription stays valid through its whole expiry day. For example, 10:00 on a given day becomes
 * 23:59:59.999 that same day. Null or non-positive input gives null, and a Calendar failure
 * returns the input unchanged.
 */
fun subscriptionExpiryDeadlineMs(expiresAtMs: Long?): Long? {
    if (expiresAtMs == null || expiresAtMs <= 0) return null
    return runCatching {
        Calendar.getInstance().apply {
            timeInMillis = expiresAtMs
            set(Calendar.HOUR_OF_DAY, 23)
            set(Calendar.MINUTE, 59)
            set(Calendar.SECOND, 59)
            set(Calendar.MILLISECOND, 999)
        }.timeInMillis
    }.getOrDefault(expiresAtMs)
}

fun isSubscriptionExpired(expiresAtMs: Long?): Boolean {
    // A missing expiry means never expired.
    val deadline = subscriptionExpiryDeadlineMs(expiresAtMs) ?: return false
    return deadline < System.currentTimeMillis()
}

fun isSubscriptionConfigured(pl: XtreamPlaylist): Boolean {
    return pl.server.isNotBlank() && pl.username.isNotBlank() && pl.password.isNotBlank()
}

fun isSubscriptionUnavailable(pl: XtreamPlaylist): Boolean {
    return !pl.active || isSubscriptionExpired(pl.expiresAtMs)
}

/**
 * Requires all three credentials non-blank, the active flag set and the end-of-day deadline not
 * yet passed.
 */
fun isSubscriptionAvailable(pl: XtreamPlaylist): Boolean {
    return isSubscriptionConfigured(pl) && !isSubscriptionUnavailable(pl)
}

/**
 * Branch order sets priority: inactive beats in-use, and in-use beats expired, so the current
 * device's expired subscription still reads as in use. The two colour functions below follow the
 * same order so text and badge agree.
 */
fun subscriptionStatusLabel(isCurrent: Boolean, expiresAtMs: Long?, active: Boolean = true): String =
    when {
        !active -> "INACTIF"
        isCurrent -> "UTILIS\u00c9 SUR CET APPAREIL"
        isSubscriptionExpired(expiresAtMs) -> "EXPIR\u00c9"
        else -> "ACTIF"
    }

fun subscriptionStatusColor(isCurrent: Boolean, expiresAtMs: Long?, active: Boolean = true): Color =
    when {
        !active -> Color(0xFFFF8A8A)
        isCurrent -> PosterFocusStyle.current.badge
        isSubscriptionExpired(expiresAtMs) -> Color(0xFFFF8A8A)
        else -> Color(0xFF8DF0C6)
    }

fun subscriptionStatusBackground(isCurrent: Boolean, expiresAtMs: Long?, active: Boolean = true): Color =
    when {
        !active -> Color(0xFFFF8A8A).copy(alpha = 0.16f)
        isCurrent -> PosterFocusStyle.current.badge.copy(alpha = 0.16f)
        isSubscriptionExpired(expiresAtMs) -> Color(0xFFFF8A8A).copy(alpha = 0.16f)
        else -> Color(0xFF8DF0C6).copy(alpha = 0.14f)
    }

/**
 * Longest "provider : name" string kept as one principal line.
 */
private const val SUBSCRIPTION_LABEL_ONE_LINE_MAX = 38

/**
 * Matched against lowercased, space-collapsed names, so "N/A" or "Sans  Nom" count as generic.
 */
private val SUBSCRIPTION_GENERIC_NAMES = listOf(
    "iplay tv", "iplaytv", "null", "-", "--", "abonnement", "sans nom", "n/a",
)

private val SUBSCRIPTION_SPACES = Regex("\\s+")

/**
 * If the name contains any of these substrings, the combined label stays on one line even past the
 * length limit.
 */
private val SUBSCRIPTION_ICON_KEYWORDS = listOf(
    "cine", "film", "movie", "cinema",
    "sport", "foot", "match", "bein", "liga",
    "kids", "enfant", "junior", "dessin",
    "famille", "family", "serie", "show",
)

fun subscriptionDisplayLabel(
    name: String?,
    rawName: String?,
    position: Int = -1,
): SubscriptionDisplayLabel {
    val baseRaw = name.orEmpty().trim()
    val providerRaw = rawName.orEmpty().trim()
    val base = baseRaw.lowercase().replace(SUBSCRIPTION_SPACES, " ")
    val provider = providerRaw.lowercase().replace(SUBSCRIPTION_SPACES, " ")
    val baseIsGeneric = base.isBlank() || base in SUBSCRIPTION_GENERIC_NAMES
    val providerIsGeneric = provider in SUBSCRIPTION_GENERIC_NAMES
    // Compared after lowercasing and collapsing whitespace, so differences in case or spacing
    // still count as the same name.
    val redundant = base.isNotBlank() && base == provider
    if (providerRaw.isNotBlank() && !providerIsGeneric) {
        // Nom generique ou identique au fournisseur : seul le fournisseur est affiche
        if (baseIsGeneric || redundant) {
            return SubscriptionDisplayLabel(providerRaw, null)
        }
        val combined = "$providerRaw : $baseRaw"
        // Example: provider "ABC" with name "Sport HD" gives "ABC : Sport HD" (14 chars), one
        // line. A 45-char combination without a keyword splits into principal "ABC" and secondaire
        // set to the name.
        return if (combined.length <= SUBSCRIPTION_LABEL_ONE_LINE_MAX ||
            SUBSCRIPTION_ICON_KEYWORDS.any { keyword -> keyword in base }
        ) {
            SubscriptionDisplayLabel(combined, null)
        } else {
            SubscriptionDisplayLabel(providerRaw, baseRaw)
        }
    }
    val display = if (baseIsGeneric) {
        // Without a position, a non-blank generic name such as "N/A" is shown as typed; only a
        // blank one becomes "Abonnement".
        if (position >= 0) "Abonnement ${position + 1}" else baseRaw.ifBlank { "Abonnement" }
    } else {
        baseRaw
    }
    return SubscriptionDisplayLabel(display, null)
}

/**
 * Two passes: count how often each label key occurs, then append "(n)" only to keys seen more than
 * once, numbered from 1 in list order. Example: two entries with provider "ABC" and generic names
 * become "ABC (1)" and "ABC (2)". Entries sharing an id overwrite the earlier map entry.
 */
fun subscriptionDisplayLabels(
    items: List<XtreamPlaylist>,
): Map<String, SubscriptionDisplayLabel> {
    if (items.isEmpty()) return emptyMap()
    val baseLabels = items.mapIndexed { index, pl ->
        subscriptionDisplayLabel(pl.name, pl.rawName, index)
    }
    val keyCounts = HashMap<String, Int>()
    baseLabels.forEach { label ->
        val key = subscriptionLabelKey(label)
        keyCounts[key] = (keyCounts[key] ?: 0) + 1
    }
    val seen = HashMap<String, Int>()
    val result = LinkedHashMap<String, SubscriptionDisplayLabel>()
    items.forEachIndexed { index, pl ->
        val label = baseLabels[index]
        val key = subscriptionLabelKey(label)
        val finalLabel = if ((keyCounts[key] ?: 0) > 1) {
            val ordinal = (seen[key] ?: 0) + 1
            seen[key] = ordinal
            label.copy(principal = "${label.principal} ($ordinal)")
        } else {
            label
        }
        result[pl.id] = finalLabel
    }
    return result
}

/**
 * Both parts are joined, so labels that differ only in secondaire are not treated as duplicates.
 */
private fun subscriptionLabelKey(label: SubscriptionDisplayLabel): String =
    "${label.principal} \u2016 ${label.secondaire.orEmpty()}"

fun Map<String, SubscriptionDisplayLabel>.subscriptionLabelFor(pl: XtreamPlaylist): SubscriptionDisplayLabel =
    get(pl.id) ?: subscriptionDisplayLabel(pl.name, pl.rawName)

fun subscriptionVisualSpec(name: String): SubscriptionVisualSpec {
    val normalized = name.trim().lowercase()
    // Groups are tested in order by substring and the first hit wins, so a name containing both
    // "film" and "sport" gets the movie icon. The last two branches share colours and differ only
    // in icon.
    return when {
        listOf("cine", "cine", "film", "movie", "cinema").any { it in normalized } ->
            SubscriptionVisualSpec(
                icon = Icons.Rounded.LocalMovies,
                colors = listOf(Color(0xFFFF8A65), Color(0xFFFF4D8D)),
            )
        listOf("sport", "foot", "match", "bein", "liga").any { it in normalized } ->
            SubscriptionVisualSpec(
                icon = Icons.Rounded.SportsSoccer,
                colors = listOf(Color(0xFF54E6B7), Color(0xFF2BB3C0)),
            )
        listOf("kids", "enfant", "junior", "dessin").any { it in normalized } ->
            SubscriptionVisualSpec(
                icon = Icons.Rounded.ChildCare,
                colors = listOf(Color(0xFFB388FF), Color(0xFFFF80AB)),
            )
        listOf("famille", "family").any { it in normalized } ->
            SubscriptionVisualSpec(
                icon = Icons.Rounded.FamilyRestroom,
                colors = listOf(Color(0xFF9FA8DA), Color(0xFF80DEEA)),
            )
        listOf("serie", "serie", "show").any { it in normalized } ->
            SubscriptionVisualSpec(
                icon = Icons.Rounded.LiveTv,
                colors = listOf(PosterFocusStyle.themed(Color(0xFF7DA0FF)), PosterFocusStyle.themed(Color(0xFF72E3FF))),
            )
        else ->
            SubscriptionVisualSpec(
                icon = Icons.Rounded.Subscriptions,
                colors = listOf(PosterFocusStyle.themed(Color(0xFF7DA0FF)), PosterFocusStyle.themed(Color(0xFF72E3FF))),
            )
    }
}

fun sortedSubscriptionsForDisplay(items: List<XtreamPlaylist>, currentId: String): List<XtreamPlaylist> {
    // Sort keys: current entry first, unexpired before expired, earliest expiry next (missing
    // expiry last via Long.MAX_VALUE), then name ignoring case.
    return items.sortedWith(
        compareByDescending<XtreamPlaylist> { it.id == currentId }
            .thenBy { isSubscriptionExpired(it.expiresAtMs) }
            .thenBy { it.expiresAtMs ?: Long.MAX_VALUE }
            .thenBy { it.name.lowercase() },
    )
}
