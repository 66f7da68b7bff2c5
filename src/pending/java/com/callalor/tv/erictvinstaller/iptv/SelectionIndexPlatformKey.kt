/*
 * Holds a reference to platformKeyFromSelectionIndex, so the function can be passed as a value.
 */
package com.callalor.tv.erictvinstaller.iptv

private val selectionIndexPlatformKeyRef = ::platformKeyFromSelectionIndex
