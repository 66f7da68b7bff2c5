package com.callalor.tv.erictvinstaller.iptv.remote

/**
 * État durable de la convergence : la série en cours, s'il y en a une,
 * et la dernière consigne vue.
 */
internal data class ConvergenceState(
    val series: ConvergenceSeries? = null,
    val lastToken: String = "",
)
