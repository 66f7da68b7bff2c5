/*
 * Builds a click handler that makes the given index the selected one.
 */
package com.callalor.tv.erictvinstaller.iptv

import androidx.compose.runtime.MutableState

internal fun categorySelectAction(
    index: Int,
    selectedIndex: MutableState<Int>,
): () -> Unit = { selectedIndex.value = index }
