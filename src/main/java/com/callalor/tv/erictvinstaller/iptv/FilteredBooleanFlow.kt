/*
 * Wraps a Boolean flow so that each collection passes the source's values through a
 * FilteredBooleanCollector wrapped around the downstream collector.
 */
package com.callalor.tv.erictvinstaller.iptv

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class FilteredBooleanFlow(
    private val source: Flow<Boolean>
) : Flow<Boolean> {

    override suspend fun collect(collector: FlowCollector<Boolean>) {
        source.collect(FilteredBooleanCollector(collector))
    }
}
