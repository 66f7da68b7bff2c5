/*
 * Enumerates the two startup modes, CHOOSE and MANAGE.
 */
package com.callalor.tv.erictvinstaller.iptv

enum class StartupMode { CHOOSE, MANAGE }
