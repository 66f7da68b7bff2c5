package com.callalor.tv.erictvinstaller.iptv

/** Ordre Tonight : numéro TNT croissant, les chaînes sans numéro en dernier. */
internal class TntNumberComparator : Comparator<Pair<ProgramGuideRowUi, *>> {
    /**
     * Channels without a TNT number map to Int.MAX_VALUE, so they sort after every numbered
     * channel.
     */
    override fun compare(a: Pair<ProgramGuideRowUi, *>, b: Pair<ProgramGuideRowUi, *>): Int =
        compareValues(
            tonightTntNumber(a.first.channel.name) ?: Int.MAX_VALUE,
            tonightTntNumber(b.first.channel.name) ?: Int.MAX_VALUE,
        )
}
