/*
 * Enumerates four device kinds, one constant each, in declaration order.
 */
package com.callalor.tv.erictvinstaller

enum class DeviceType {
    ANDROID_BOX,
    ANDROID_TV,
    FIRE_TV,
    FORMULER_Z
}
