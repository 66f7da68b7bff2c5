package com.callalor.tv.erictvinstaller

/**
 * File-private, so only this file can name these screens.
 */
private enum class Screen { PICKER, BLOCKS, INSTALLER_UPDATE }
