/*
 * Passes only true values on to the wrapped collector and discards false ones, the same way
 * FirstHomePanelFilterCollector does.
 */
package com.callalor.tv.erictvinstaller.iptv

import kotlinx.coroutines.flow.FlowCollector

private class SecondHomePanelFilterCollector<T>(private val collector: FlowCollector<Boolean>) : FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) {
        if (value) collector.emit(value)
    }
}
