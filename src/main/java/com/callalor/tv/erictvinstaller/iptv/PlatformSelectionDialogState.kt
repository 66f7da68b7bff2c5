/*
 * Marks the platform selection dialog as open for one content type.
 */
package com.callalor.tv.erictvinstaller.iptv

data class PlatformSelectionDialogState(
    val type: ContentType,
)
