/*
 * Sorts items by the rank of their canonical type. Items with no type, or a type equal to
 * firstType, rank zero and come first.
 */
package com.callalor.tv.erictvinstaller.iptv

class AiSearchDisplayOrderComparator<T>(
    private val typeOf: (T) -> String?,
    private val firstType: String?,
) : Comparator<T> {
    override fun compare(left: T, right: T): Int {
        val leftType = typeOf(left)?.let { AiSearchDisplayOrder.canonicalType(it) }
        // Other types get typeRank plus one, so they never tie with the rank-zero group. firstType
        // matches only when it is already in canonical form.
        val leftRank = if (leftType != null && leftType != firstType) AiSearchDisplayOrder.typeRank(leftType) + 1 else 0
        val rightType = typeOf(right)?.let { AiSearchDisplayOrder.canonicalType(it) }
        val rightRank = if (rightType != null && rightType != firstType) AiSearchDisplayOrder.typeRank(rightType) + 1 else 0
        return compareValues(leftRank, rightRank)
    }
}
