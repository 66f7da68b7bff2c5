package com.callalor.tv.erictvinstaller.iptv

/** True when one of the catalogue titles names the TMDB work (same normalised key, year aside). */
internal fun tmdbWorkTitlesMatch(titles: List<String>, displayTitle: String?): Boolean {
    val work = displayTitle?.let { TitleNormalizer.normalize(it).key }?.takeIf { it.isNotBlank() } ?: return false
    return TitleNormalizer.expandTitleCandidates(titles).any { TitleNormalizer.normalize(it).key == work }
}
