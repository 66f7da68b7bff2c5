/*
 * The two PIN setup modes, ENABLE and CHANGE.
 */
package com.callalor.tv.erictvinstaller.iptv

enum class PinSetupMode { ENABLE, CHANGE }
