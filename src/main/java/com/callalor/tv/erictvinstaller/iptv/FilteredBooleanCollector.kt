package com.callalor.tv.erictvinstaller.iptv

import kotlinx.coroutines.flow.FlowCollector

/** Forwards only `true` values to the downstream collector. */
class FilteredBooleanCollector<T>(private val collector: FlowCollector<T>) : FlowCollector<T> {
        override suspend fun emit(value: T) {
            // Every value is cast to Boolean, so a non-Boolean T throws ClassCastException.
            @Suppress("UNCHECKED_CAST")
            if (value as Boolean) collector.emit(value as T)
        }
    }
