/*
 * Pairs the parsed maps with an abort flag; being private, it is visible only inside this file.
 */
package com.callalor.tv.erictvinstaller.iptv

private data class ParseResult(
    val parsed: ParsedAll,
    val aborted: Boolean
)
