/*
 * Outcome of classifying a startup candidate, from stale or different to visible.
 */
package com.callalor.tv.erictvinstaller.iptv

internal enum class StartupCandidateDisposition { STALE_OR_DIFFERENT, HIDDEN, VISIBLE }
