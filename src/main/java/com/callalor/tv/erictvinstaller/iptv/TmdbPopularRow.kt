/*
 * Names the two popular rows; refreshTmdbPopularRows reports each failed row through onFailure.
 */
package com.callalor.tv.erictvinstaller.iptv

enum class TmdbPopularRow { MOVIES, SERIES }
