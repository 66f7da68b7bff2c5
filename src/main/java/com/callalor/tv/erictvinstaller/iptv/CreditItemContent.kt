/*
 * Renders one credit of a person's filmography as a poster card in a lazy row. The credit becomes
 * a PosterEntry. The card's focus requesters, bring-into-view link and edge-overflow handlers
 * depend on its index and on whether its focus key matches focusCreditKeyOnOpen. A click passes
 * the title and that key to onSearchCreditTitle.
 */
package com.callalor.tv.erictvinstaller.iptv

import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.relocation.BringIntoViewRequester
import androidx.compose.foundation.relocation.bringIntoViewRequester
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.unit.dp

internal class CreditItemContent(
    private val items: List<com.callalor.tv.erictvinstaller.iptv.TmdbClient.TmdbPersonCredit>,
    private val focusCreditKeyOnOpen: String?,
    private val restoredCreditBring: BringIntoViewRequester,
    private val restoredCreditFocus: FocusRequester,
    private val filmographyFocus: FocusRequester,
    private val credits: List<com.callalor.tv.erictvinstaller.iptv.TmdbClient.TmdbPersonCredit>,
    private val biographyFocus: FocusRequester,
    private val closeBottomFocus: FocusRequester,
    private val onSearchCreditTitle: (String, String) -> Unit
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(
        scope: LazyItemScope,
        idx: Int
    ) {
        val credit = items[idx]
        val creditKey = creditFocusKey(credit)
        // Only the matching card gets the bring-into-view requester and restoredCreditFocus.
        val selectedCreditIsRestored = creditKey == focusCreditKeyOnOpen
        // A mediaType of "movie", in any letter case, maps to VOD, and every other value maps to
        // SERIES; url is left empty.
        com.callalor.tv.erictvinstaller.iptv.PosterCard(
            entry = com.callalor.tv.erictvinstaller.iptv.PosterEntry(
                id = credit.id,
                title = credit.title,
                url = "",
                contentType = if (credit.mediaType.equals(
                        "movie",
                        ignoreCase = true
                    )
                ) com.callalor.tv.erictvinstaller.iptv.ContentType.VOD else com.callalor.tv.erictvinstaller.iptv.ContentType.SERIES,
                posterUrl = credit.posterUrl,
                // "year - role", skipping blank parts; null when both are blank
                subtitle = buildString {
                    credit.year?.takeIf { it.isNotBlank() }?.let { append(it) }
                    credit.role?.takeIf { it.isNotBlank() }?.let {
                        // The separator is added only when a year was appended, so year "2010" and
                        // role "Host" give "2010 - Host", while a blank year gives just "Host".
                        if (isNotBlank()) append(" - ")
                        append(it)
                    }
                }.takeIf { it.isNotBlank() },
                year = credit.year,
                rating = credit.rating
            ),
            modifier = Modifier
                .width(116.dp)
                .then(
                    if (selectedCreditIsRestored) Modifier.bringIntoViewRequester(restoredCreditBring)
                    else Modifier
                ),
            width = 104.dp,
            height = 156.dp,
            focusRequester = when {
                // The restored card takes precedence, so if it sits at index 0 the
                // filmographyFocus requester is attached to no card.
                selectedCreditIsRestored -> restoredCreditFocus
                idx == 0 -> filmographyFocus
                else -> null
            },
            upFocusRequester = biographyFocus,
            downFocusRequester = closeBottomFocus,
            onFocused = { _ -> },
            onMoveLeftOverflow = if (idx == 0) {
                { true }
            } else {
                // Only the first card returns true on a left move past the row start, which
                // consumes it; the other cards pass no handler.
                null
            },
            onMoveRightOverflow = if (idx == credits.lastIndex) {
                { true }
            } else {
                // The last card is judged by credits.lastIndex, not by items.
                null
            },
            onClick = { _ ->
                onSearchCreditTitle(credit.title, creditKey)
            }
        )
    }
}
