package com.callalor.tv.erictvinstaller.iptv

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

/** Entrée de la grille d'affiches (la barre latérale en garde l'aperçu). */
internal typealias PosterGridEntry = PosterEntry

/** Faux quand l'appareil coupe les animations (défilement du libellé au focus). */
internal val LocalUiAnimationsEnabled = staticCompositionLocalOf { true }

/** Drapeau en tête du libellé d'une catégorie (paire d'indicateurs régionaux), ou 🔞 pour une catégorie adulte. */
internal fun detectCategoryFlag(label: String): String? {
    val trimmed = label.trim()
    if (trimmed.length >= 4 && trimmed.codePointAt(0) in 0x1F1E6..0x1F1FF && trimmed.codePointAt(2) in 0x1F1E6..0x1F1FF) {
        return trimmed.substring(0, 4)
    }
    return if (ParentalContentFilter.isAdultLabel(trimmed)) "\uD83D\uDD1E" else null
}

/** Libellé sans le drapeau de tête ni les séparateurs qui le suivent. */
internal fun cleanPosterSidebarLabel(label: String): String {
    val flag = detectCategoryFlag(label)
    val trimmed = label.trim()
    val rest = if (flag != null && trimmed.startsWith(flag)) trimmed.removePrefix(flag) else trimmed
    return rest.trimStart(' ', '|', '-', ':').trim().ifBlank { trimmed }
}

/** Emoji placé en tête du libellé d'un groupe spécial, s'il en a un. */
internal fun detectSpecialGroupEmoji(label: String): String? {
    val trimmed = label.trim()
    if (trimmed.isEmpty()) return null
    val cp = trimmed.codePointAt(0)
    return if (Character.getType(cp) == Character.OTHER_SYMBOL.toInt() || cp >= 0x1F000) String(Character.toChars(cp)) else null
}

/** Première lettre ou chiffre du libellé, en majuscule. */
internal fun firstLetterBadge(label: String): String? =
    label.firstOrNull { it.isLetterOrDigit() }?.uppercaseChar()?.toString()

/**
 * Pastille de plateforme d'un groupe : la barre latérale ne liste que les catégories du compte
 * (aucun groupe de plateforme n'y est joint), donc aucune.
 */
internal fun sidebarPlatformBadgeSpec(label: String): ProviderBadgeSpec? = null

/** Trait entre le bloc des favoris et les autres groupes. */
@Composable
internal fun FavoriteBlockSeparator() {
    Box(
        modifier = Modifier
            .padding(horizontal = 8.dp, vertical = 4.dp)
            .fillMaxWidth()
            .height(1.dp)
            .background(PosterFocusStyle.themedSeparator(Color.White.copy(alpha = 0.12f)))
    )
}

/** Clé stable d'une affiche (type et id, sinon titre et adresse). */
internal fun posterEntryStableKey(entry: PosterEntry): String =
    "${entry.contentType?.name.orEmpty()}:${entry.id ?: (entry.title + "|" + entry.url)}"
