package com.callalor.tv.erictvinstaller.iptv

// ARM → afficher l'indice ; LEAVE → masquer + sortir ; IGNORE → ni l'un ni l'autre (doublon).
enum class PlayTvExitConfirmResult { ARM, LEAVE, IGNORE }
