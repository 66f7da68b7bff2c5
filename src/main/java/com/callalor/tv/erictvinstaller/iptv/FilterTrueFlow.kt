package com.callalor.tv.erictvinstaller.iptv

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.filter

/**
 * Petit helper pour ne laisser passer que les valeurs `true`.
 */
private fun Flow<Boolean>.filterTrue(): Flow<Boolean> = this.filter { it }
