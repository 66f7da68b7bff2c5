/*
 * Names the account dialog's three buttons; the arrival focus policy returns one.
 */
package com.callalor.tv.erictvinstaller.iptv

internal enum class AccountDialogButton {
    REINITIALISER_CODE_PARENTAL,
    FERMER,
    DECONNEXION,
}
