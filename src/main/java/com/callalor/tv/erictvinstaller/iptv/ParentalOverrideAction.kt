/*
 * A callback that records a per-stream parental override. It swaps the state's map for a new map
 * in which the stream's id points to the given flag, so the state sees a new value.
 */
package com.callalor.tv.erictvinstaller.iptv

import androidx.compose.runtime.MutableState

private class ParentalOverrideAction(
    private val item: XtreamStream,
    private val parentalOverridesState: MutableState<Map<Int, Boolean>>
) : (Boolean) -> Unit {
    override fun invoke(enabled: Boolean) {
        // If the id is already present, the new flag replaces the old one.
        parentalOverridesState.value = parentalOverridesState.value + (item.id to enabled)
    }
}
