/*
 * Scores each stream's name with TitleNormalizer to compare two streams.
 */
package com.callalor.tv.erictvinstaller.iptv

import com.callalor.tv.erictvinstaller.iptv.db.StreamEntity

// Highest quality score first.
private class StreamQualityComparator : Comparator<StreamEntity> {
    /**
     * Swapped operands give the descending order; equal scores return zero.
     */
    override fun compare(o1: StreamEntity, o2: StreamEntity): Int =
        TitleNormalizer.qualityScore(o2.name).compareTo(TitleNormalizer.qualityScore(o1.name))
}
