package com.callalor.tv.erictvinstaller.iptv

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

// Lazy list item content showing the section title with the number of primary proposals.
internal fun aiSearchSectionTitleItem(
    requestedType: String,
    primaryProposals: ArrayList<AiSearchDisplayProposal>
): @Composable LazyItemScope.() -> Unit = {
    AiSearchSectionTitle(
        aiSearchSectionLabel(requestedType),
        primaryProposals.size
    )
}
