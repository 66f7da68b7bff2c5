package com.callalor.tv.erictvinstaller.iptv.remote

/**
 * Périmètre d'une mutation de lecture : clés de contenu et identifiants de
 * série concernés. Les clés vides et les identifiants non positifs sont ignorés.
 */
data class PlaybackMutationHint(
    val contentKeys: Set<String> = emptySet(),
    val seriesIds: Set<Int> = emptySet(),
) {
    /**
     * Also checks the contents, because the primary constructor does not filter: a set holding
     * only blank keys or non-positive ids still counts as empty.
     */
    val isEmpty: Boolean get() = contentKeys.all(String::isBlank) && seriesIds.all { it <= 0 }

    companion object {
        fun forContentKey(contentKey: String?): PlaybackMutationHint {
            return PlaybackMutationHint(
                contentKeys = setOfNotNull(contentKey?.trim()?.takeIf(String::isNotBlank)),
                seriesIds = emptySet(),
            )
        }

        /**
         * A seriesId of zero or less gives empty seriesIds. Keys are trimmed and blank ones are
         * dropped.
         */
        fun forSeries(seriesId: Int, contentKeys: Set<String> = emptySet()): PlaybackMutationHint {
            return PlaybackMutationHint(
                contentKeys = contentKeys.mapNotNull { key -> key.trim().takeIf(String::isNotBlank) }.toSet(),
                seriesIds = setOf(seriesId).filter { it > 0 }.toSet(),
            )
        }
    }
}
