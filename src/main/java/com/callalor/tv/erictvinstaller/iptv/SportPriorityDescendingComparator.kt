package com.callalor.tv.erictvinstaller.iptv

/**
 * En tête de groupe : bonus pour les chaînes **En direct**, puis priorité sport (ordre décroissant).
 */
internal class SportPriorityDescendingComparator : Comparator<Pair<*, List<TonightProgramUi>>> {
    /**
     * Arguments are swapped to sort in descending order. A live program adds 100000, so a group
     * with a live program ranks first as long as sport priorities stay below that.
     */
    override fun compare(a: Pair<*, List<TonightProgramUi>>, b: Pair<*, List<TonightProgramUi>>): Int =
        compareValues(b.second.maxNowHubSportOrder(), a.second.maxNowHubSportOrder())
}

// Lève NoSuchElementException sur une liste vide.
private fun List<TonightProgramUi>.maxNowHubSportOrder(): Int =
    maxOf { if (it.sportStatus == "direct") 100000 + it.sportPriority else it.sportPriority }
