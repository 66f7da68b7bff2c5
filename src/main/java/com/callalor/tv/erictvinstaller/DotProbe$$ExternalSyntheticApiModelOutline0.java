/*
 * Wraps the NotificationChannel constructor in a static method, and declares a second overload
 * with an empty body.
 */
package com.callalor.tv.erictvinstaller;

import android.app.NotificationChannel;

public final class DotProbe$$ExternalSyntheticApiModelOutline0 {
    public static NotificationChannel m(String str, CharSequence charSequence, int i) {
        return new NotificationChannel(str, charSequence, i);
    }

    public static void m() {
    }
}
