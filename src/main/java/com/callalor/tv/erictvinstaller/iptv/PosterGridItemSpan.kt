package com.callalor.tv.erictvinstaller.iptv

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope

/**
 * Computes a grid item's span by passing its index and entry to span.
 */
internal class PosterGridItemSpan(
    private val span: LazyGridItemSpanScope.(Int, PosterEntry) -> GridItemSpan,
    private val items: List<PosterEntry>,
) : (LazyGridItemSpanScope, Int) -> GridItemSpan {
    /**
     * span runs with the grid's span scope as its receiver.
     */
    override fun invoke(scope: LazyGridItemSpanScope, index: Int): GridItemSpan =
        scope.span(index, items[index])
}
