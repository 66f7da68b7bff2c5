/*
 * Holds whether a category check succeeded, plus an optional error message.
 */
package com.callalor.tv.erictvinstaller.iptv

data class AppRootLoadCategoriesCheckResult(
    val ok: Boolean,
    val error: String? = null
)
