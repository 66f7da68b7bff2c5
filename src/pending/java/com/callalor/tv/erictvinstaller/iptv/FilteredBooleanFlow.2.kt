/*
 * Wraps a Boolean flow so each collector receives only its true values, filtered through
 * FilteredBooleanCollector.
 */
package com.callalor.tv.erictvinstaller.iptv

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class FilteredBooleanFlow(private val upstream: Flow<Boolean>) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        upstream.collect(FilteredBooleanCollector(collector))
    }
}
