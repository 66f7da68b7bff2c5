/*
 * Closed set of outcomes: SkipEnd, Cut and Release carry data, while Pass, Hold, SkipStart and
 * Drop are singletons.
 */
package com.callalor.tv.erictvinstaller.iptv

sealed class TsVerdict {
    object Pass : TsVerdict()
    object Hold : TsVerdict()
    object SkipStart : TsVerdict()
    class SkipEnd(val info: SkipInfo) : TsVerdict()
    internal class Cut(val info: CutInfo) : TsVerdict()
    object Drop : TsVerdict()
    class Release(val reason: String) : TsVerdict()
}
