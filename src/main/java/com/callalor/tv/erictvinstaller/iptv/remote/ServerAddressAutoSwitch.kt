package com.callalor.tv.erictvinstaller.iptv.remote

import android.content.SharedPreferences

/**
 * Efface l'état persisté d'évaluation de l'auto-bascule d'adresse serveur,
 * y compris la dernière valeur journalisée.
 */
fun SharedPreferences.Editor.clearServerAddressEvaluationState(): SharedPreferences.Editor =
    this.remove("server_addr_auto_switch_last_address_evaluation")
        .remove("server_addr_auto_switch_last_scope")
        .remove("server_addr_auto_switch_last_line_consigne")
        .remove("server_addr_auto_switch_last_travel_active")
        .remove(ServerAddressChangeJournal.KEY_LAST_JOURNALED)
