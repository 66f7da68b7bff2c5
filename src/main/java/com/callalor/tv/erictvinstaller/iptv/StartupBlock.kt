/*
 * Wraps a no-argument suspend block so it runs as a function of a CoroutineScope, ignoring that
 * scope.
 */
package com.callalor.tv.erictvinstaller.iptv

import kotlinx.coroutines.CoroutineScope

internal class StartupBlock(
    private val block: suspend () -> Unit,
) : suspend (CoroutineScope) -> Unit { override suspend operator fun invoke(scope: CoroutineScope) { block() } }
