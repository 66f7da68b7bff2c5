/*
 * Lists the three scopes a profile data deletion can target.
 */
package com.callalor.tv.erictvinstaller.iptv

enum class ProfileDataDeleteMode {
    RemoteBackupAndLocal,
    LocalDevice,
    AllDevices
}
