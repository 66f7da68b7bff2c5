package com.callalor.tv.erictvinstaller.iptv

/**
 * Référence de fonction vers [sidebarDisplayGroupStableKey] pour [AppRootVodSectionHost].
 */
internal object SidebarDisplayGroupKeyFunction : (SidebarDisplayGroup) -> String {

    /**
     * As a singleton, this gives one shared function instance.
     */
    override operator fun invoke(p1: SidebarDisplayGroup): String =
        sidebarDisplayGroupStableKey(p1)
}
