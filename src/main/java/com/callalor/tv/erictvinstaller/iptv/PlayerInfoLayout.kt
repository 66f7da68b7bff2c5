package com.callalor.tv.erictvinstaller.iptv

/** Panneau Netflix : hauteur max ~96%. */
const val NETFLIX_DIALOG_FILL_HEIGHT_FRACTION_MAX = 0.96f
/** Panneau Plus d’infos compact : même hauteur max que le mode Netflix. */
const val PLAYER_INFO_COMPACT_FILL_HEIGHT_FRACTION = 0.96f
/** Espacement vertical entre valeurs et lignes technique (dp). */
const val PLAYER_INFO_COMPACT_ROW_SPACING_DP = 2
/** Marge verticale par ligne label/valeur en mode compact (dp). */
const val PLAYER_INFO_COMPACT_ROW_VERTICAL_PADDING_DP = 3
/** Hauteur d’une case assistant signalement en mode compact (dp). */
const val PLAYER_INFO_REPORT_QUESTION_CHOICE_HEIGHT_DP = 24
/** Interligne minimal d’une case signalement (sp). */
const val PLAYER_INFO_REPORT_QUESTION_CHOICE_LINE_HEIGHT_SP = 13
/** Espace sous le titre de la question de signalement (dp). */
const val PLAYER_INFO_REPORT_QUESTION_BOTTOM_SPACING_DP = 2
/** Marge au-dessus de la question de signalement (dp). */
const val PLAYER_INFO_REPORT_QUESTION_TOP_PADDING_DP = 2
/** Espacement inférieur du bouton de signalement (dp). */
const val PLAYER_INFO_REPORT_BUTTON_BOTTOM_SPACING_DP = 6
