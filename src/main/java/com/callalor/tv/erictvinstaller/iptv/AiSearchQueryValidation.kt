/*
 * Holds the cleaned query, or an empty query with the error to show.
 */
package com.callalor.tv.erictvinstaller.iptv

internal data class AiSearchQueryValidation(
    val query: String,
    val errorMessage: String? = null
)
