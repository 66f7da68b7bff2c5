package com.callalor.tv.erictvinstaller

/**
 * The installer screens: device-type picker, step list, self-update.
 */
internal enum class Screen { PICKER, BLOCKS, INSTALLER_UPDATE }
