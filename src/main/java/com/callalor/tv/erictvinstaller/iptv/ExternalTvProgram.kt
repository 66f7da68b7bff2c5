package com.callalor.tv.erictvinstaller.iptv

/**
 * Guide entry. Only the channel name, the title, the start time and the flags
 * are always present; every other field may be missing.
 */
data class ExternalTvProgram(
    val channelName: String,
    val title: String,
    val startMs: Long,
    val imageUrl: String?,
    val detailUrl: String?,
    val genre: String?,
    val ageRating: String?,
    val flags: List<String>,
    val description: String? = null
) {
    /**
     * Computed once per instance from the constructor values; as body properties they are left out
     * of equals, hashCode and toString.
     */
    val channelKey = normalizeGuideKey(channelName)
    val titleKey = normalizeGuideKey(title)
}
