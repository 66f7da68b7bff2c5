package com.callalor.tv.erictvinstaller

/**
 * Three tones only.
 */
internal enum class StatusTone { OK, ALERT, NEUTRAL }
