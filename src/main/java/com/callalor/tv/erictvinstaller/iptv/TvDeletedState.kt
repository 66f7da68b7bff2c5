/*
 * Holds, as one immutable value, a set of maps from String keys to Long values, grouped by content
 * kind (live, radio, movie, series, plus one replay map), together with a single updatedAtMs
 * number. Every property has a default, so an instance can be built with no arguments and then
 * filled in field by field.
 */
package com.callalor.tv.erictvinstaller.iptv

/**
 * As a data class, equality compares every map by content, and copy is how a changed state is
 * derived, since each property is a read-only val.
 */
data class TvDeletedState(
    val liveFavoriteIds: Map<String, Long> = emptyMap(),
    val radioFavoriteIds: Map<String, Long> = emptyMap(),
    val liveFavoriteClears: Map<String, Long> = emptyMap(),
    val radioFavoriteClears: Map<String, Long> = emptyMap(),
    val liveGroupIds: Map<String, Long> = emptyMap(),
    val liveMembershipKeys: Map<String, Long> = emptyMap(),
    val liveMembershipClears: Map<String, Long> = emptyMap(),
    val liveHiddenIds: Map<String, Long> = emptyMap(),
    val liveOrderIds: Map<String, Long> = emptyMap(),
    val radioFavoriteLibraryIds: Map<String, Long> = emptyMap(),
    val radioCategoryIds: Map<String, Long> = emptyMap(),
    val radioMembershipKeys: Map<String, Long> = emptyMap(),
    val radioMembershipClears: Map<String, Long> = emptyMap(),
    val radioHiddenIds: Map<String, Long> = emptyMap(),
    val radioOrderIds: Map<String, Long> = emptyMap(),
    val movieFavoriteIds: Map<String, Long> = emptyMap(),
    val movieCategoryIds: Map<String, Long> = emptyMap(),
    val movieMembershipKeys: Map<String, Long> = emptyMap(),
    val movieMembershipClears: Map<String, Long> = emptyMap(),
    val movieHiddenIds: Map<String, Long> = emptyMap(),
    val movieOrderIds: Map<String, Long> = emptyMap(),
    val seriesFavoriteIds: Map<String, Long> = emptyMap(),
    val seriesCategoryIds: Map<String, Long> = emptyMap(),
    val seriesMembershipKeys: Map<String, Long> = emptyMap(),
    val seriesMembershipClears: Map<String, Long> = emptyMap(),
    val seriesHiddenIds: Map<String, Long> = emptyMap(),
    val seriesOrderIds: Map<String, Long> = emptyMap(),
    val replayFavoriteKeys: Map<String, Long> = emptyMap(),
    val updatedAtMs: Long = 0L
)
