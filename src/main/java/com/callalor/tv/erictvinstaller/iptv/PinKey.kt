/*
 * Keys of the PIN keypad: a digit carrying its text, delete, and clear.
 */
package com.callalor.tv.erictvinstaller.iptv

internal sealed interface PinKey {
    data class Digit(val value: String) : PinKey
    data object Delete : PinKey
    data object Clear : PinKey
}
