/*
 * Three data-free view choices: GRID, EVENTS and DIRECT.
 */
package com.callalor.tv.erictvinstaller.iptv

internal enum class ProgramGuideSportView { GRID, EVENTS, DIRECT }
