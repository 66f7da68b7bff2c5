package com.callalor.tv.erictvinstaller.iptv

import java.io.IOException

/** The server answered a growth reopen with an error status. */
class TimeshiftGrowthRefusedException(val responseCode: Int, cause: Throwable) :
    IOException("reprise refusee (HTTP $responseCode)", cause)
