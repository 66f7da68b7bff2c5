/*
 * Wraps a Boolean flow so that its collectors receive only true values; false values are dropped
 * by FirstHomePanelFilterCollector.
 */
package com.callalor.tv.erictvinstaller.iptv

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

private class BooleanFilterFlow(private val upstream: Flow<Boolean>) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        upstream.collect(FirstHomePanelFilterCollector<Boolean>(collector))
    }
}
