/*
 * Orders person search candidates by workVotes, highest first, because right is compared before
 * left.
 */
package com.callalor.tv.erictvinstaller.iptv

import kotlin.comparisons.compareValues

class PersonSearchVotesComparator : Comparator<PersonSearchCandidate> {
    override fun compare(left: PersonSearchCandidate, right: PersonSearchCandidate): Int =
        compareValues(PersonSearchPolicy.workVotes(right), PersonSearchPolicy.workVotes(left))
}
