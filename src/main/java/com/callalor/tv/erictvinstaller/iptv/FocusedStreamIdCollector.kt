package com.callalor.tv.erictvinstaller.iptv

import androidx.compose.runtime.State
import kotlinx.coroutines.flow.FlowCollector

/**
 * Transmet l'identifiant de la chaine a l'index emis, ou null si l'index est hors de la liste.
 */
internal class FocusedStreamIdCollector(
    private val streams: List<XtreamStream>,
    private val latestOnFocusedStreamIdChange: State<(Int?) -> Unit>
) : FlowCollector<Int> {
    override suspend fun emit(value: Int) {
        // Reads the State on every emission, so the latest callback is called rather than one
        // captured earlier.
        latestOnFocusedStreamIdChange.value
            .invoke(streams.getOrNull(value)?.id)
    }
}
