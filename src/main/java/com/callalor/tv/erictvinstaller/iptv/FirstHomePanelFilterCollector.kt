/*
 * Passes only true values on to the wrapped collector and discards false ones; BooleanFilterFlow
 * collects through it.
 */
package com.callalor.tv.erictvinstaller.iptv

import kotlinx.coroutines.flow.FlowCollector

internal class FirstHomePanelFilterCollector<T>(private val collector: FlowCollector<Boolean>) : FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) {
        if (value) collector.emit(value)
    }
}
