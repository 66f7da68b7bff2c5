/*
 * Classifies a program search result as REPLAY, NOW or FUTURE.
 */
package com.callalor.tv.erictvinstaller.iptv

enum class SearchProgramBucket { REPLAY, NOW, FUTURE }
