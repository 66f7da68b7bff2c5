package com.callalor.tv.erictvinstaller.iptv

import kotlinx.coroutines.flow.FlowCollector

/**
 * Transmet chaque index de scroll emis au rappel onScrollIndexChange.
 */
internal class ScrollIndexCollector(
    private val onScrollIndexChange: (Int) -> Unit
) : FlowCollector<Int> {
    override suspend fun emit(value: Int) {
        // Every emitted index is forwarded, repeats included.
        onScrollIndexChange(value)
    }
}
