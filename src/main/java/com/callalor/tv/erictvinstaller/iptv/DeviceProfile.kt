package com.callalor.tv.erictvinstaller.iptv

import android.os.Build

/** Device traits the database, player and user-agent code tune themselves by. */
object DeviceProfile {
    @Volatile private var memoryClassMb = 0

    /** Heap limit of this process in MiB (the app's memory class), read once. */
    fun cachedMemoryClassForDb(): Int {
        if (memoryClassMb == 0) memoryClassMb = (Runtime.getRuntime().maxMemory() / (1024L * 1024L)).toInt()
        return memoryClassMb
    }

    /** Amazon Fire TV / Fire Stick: Amazon build or an "AFT" model. */
    fun isAmazonFireTv(): Boolean =
        Build.MANUFACTURER.orEmpty().contains("amazon", true) || Build.BRAND.orEmpty().contains("amazon", true) ||
            Build.MODEL.orEmpty().startsWith("AFT", true)

    /** Fire TV with a small memory class (the database's 16 MiB mmap bound). */
    fun isLowRamFireTv(): Boolean = isAmazonFireTv() && cachedMemoryClassForDb() in 1..192

    /** Other box with the same small memory class (buffers sized down like a low-RAM Fire TV). */
    fun isLowHeapBox(): Boolean = !isAmazonFireTv() && cachedMemoryClassForDb() in 1..192

    /** Google TV Streamer (device "kirkwood"). */
    fun isGoogleTvStreamerKirkwood(): Boolean =
        Build.DEVICE.orEmpty().equals("kirkwood", true) || Build.MODEL.orEmpty().equals("Google TV Streamer", true)

    /** Small-memory box (low-RAM Fire TV or other low-heap box): the startup chooser keeps its catalogues minimal. */
    fun isLowPowerStartupBox(): Boolean = isLowRamFireTv() || isLowHeapBox()
}
