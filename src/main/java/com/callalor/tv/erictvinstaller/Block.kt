/*
 * Immutable data record tying an id and display text to one BlockAction.
 */
package com.callalor.tv.erictvinstaller

data class Block(
    val id: Int,
    val title: String,
    val subtitle: String,
    val action: BlockAction,
    val topTag: String? = null,
    val isOptional: Boolean = false,
)
