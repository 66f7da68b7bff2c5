/*
 * Enumerates three constants, NOT_PRESENT, SERVER and EXTERNAL, in that order.
 */
package com.callalor.tv.erictvinstaller

enum class LocalFileState {
    NOT_PRESENT,
    SERVER,
    EXTERNAL
}
