/*
 * Ranks answer items by whether their stream key family equals the anchor type, with matching
 * items first and all others tied.
 */
package com.callalor.tv.erictvinstaller.iptv

import kotlin.comparisons.compareValues

// Items whose stream key type matches the anchor type come first.
private class FamilyAnchorComparator(private val familyAnchorType: String) : Comparator<AppRootAiSearchAnswerItem> {
    /**
     * A key of " movie :42" yields "MOVIE", and a key with no colon uses the whole key. The anchor
     * is not uppercased here.
     */
    override fun compare(a: AppRootAiSearchAnswerItem, b: AppRootAiSearchAnswerItem): Int =
        compareValues(
            a.streamKey.substringBefore(':').trim().uppercase()
                .let { if (it == familyAnchorType) 0 else 1 },
            b.streamKey.substringBefore(':').trim().uppercase()
                .let { if (it == familyAnchorType) 0 else 1 },
        )
}
