/*
 * Profile-id cleanup, plus a deterministic icon choice for favorite groups.
 */
package com.callalor.tv.erictvinstaller.iptv

import java.util.Locale
import kotlin.math.abs

/** Identifiant de profil nettoyé ; `default` si absent ou vide. */
internal fun String?.safeProfileIdHome(): String =
    this?.trim().orEmpty().ifBlank { "default" }

internal fun automaticFavoriteGroupIcon(name: String): String {
    val icons = listOf("diamond", "circle", "triangle", "square", "heart", "club", "spade", "sun", "moon", "spark", "hex", "shield")
    val key = name.trim().lowercase(Locale.ROOT)
    // abs(Int.MIN_VALUE) stays negative, so it maps to 0; the index then always falls in 0..11.
    // Trimming and lowercasing make "Kids " and "kids" pick the same icon.
    val hash = key.hashCode().let { if (it == Int.MIN_VALUE) 0 else abs(it) }
    return icons[hash % icons.size]
}
