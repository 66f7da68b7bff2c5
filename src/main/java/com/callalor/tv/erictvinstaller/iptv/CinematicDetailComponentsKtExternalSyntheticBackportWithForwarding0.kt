/*
 * Declares an empty public class with no fields, methods or behavior.
 */
package com.callalor.tv.erictvinstaller.iptv

public /* synthetic */ class CinematicDetailComponentsKtExternalSyntheticBackportWithForwarding0 {
}
