package com.callalor.tv.erictvinstaller.iptv

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * Ne laisse passer que les index de scroll positifs ou nuls.
 */
internal class PositiveIndexFlow(
    private val source: Flow<Int>
) : Flow<Int> {
    override suspend fun collect(collector: FlowCollector<Int>)
    {
        // Zero passes; negative values are dropped without ending collection.
        source.collect { index ->
            if (index >= 0) collector.emit(index)
        }
    }
}
