package com.callalor.tv.erictvinstaller

import java.util.Comparator
import java.util.Locale

import kotlin.comparisons.compareValues

/**
 * Orders running apps by their lower-cased label (default locale), ascending.
 */
class SafeGetOtherRunningUserAppsSortBy1<T> : Comparator<Any?> {
    /**
     * Lower-casing makes case differences tie at zero; non-RunningApp arguments throw
     * ClassCastException.
     */
    public override fun compare(a: Any?, b: Any?): Int = compareValues((a as InternalSpeedTestActivity.RunningApp).label.lowercase(Locale.getDefault()), (b as InternalSpeedTestActivity.RunningApp).label.lowercase(Locale.getDefault()))

}
