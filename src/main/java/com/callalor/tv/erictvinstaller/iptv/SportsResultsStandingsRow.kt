/*
 * One row of a league table: rank, team, points, match results and goal tallies.
 */
package com.callalor.tv.erictvinstaller.iptv

data class SportsResultsStandingsRow(
    val rank: Int,
    val team: String,
    val points: Int,
    val played: Int,
    val wins: Int,
    val draws: Int,
    val losses: Int,
    val goalsFor: Int,
    val goalsAgainst: Int,
)
