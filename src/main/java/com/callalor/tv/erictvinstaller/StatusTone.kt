package com.callalor.tv.erictvinstaller

/**
 * Three tones only; file-private, so other files cannot use it.
 */
private enum class StatusTone { OK, ALERT, NEUTRAL }
