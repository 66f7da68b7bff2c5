/*
 * Holds one shared template index; being volatile makes writes from other threads visible.
 */
package com.callalor.tv.erictvinstaller

object MyTVOnlinePlusAndroidUrlResolver {
    @Volatile var preferredTemplateIndex: Int = 0
}
