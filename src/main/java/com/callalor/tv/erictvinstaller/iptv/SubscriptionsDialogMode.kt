/*
 * The two modes of the subscriptions dialog: managing entries, or assigning one to a profile.
 */
package com.callalor.tv.erictvinstaller.iptv

enum class SubscriptionsDialogMode {
    MANAGE,

    ASSIGN_TO_PROFILE,
}
