/*
 * Groups decision entities by their quest uid for Kotlin grouping operations such as eachCount.
 */
package pl.weltetec.companion.data

import kotlin.collections.Grouping

class SwapsTodayGrouping(private val source: Iterable<DecisionEntity>) : Grouping<DecisionEntity, String> {
    /**
     * Throws when a decision has no quest uid.
     */
    override fun keyOf(element: DecisionEntity): String = element.questUid!!
    override fun sourceIterator(): Iterator<DecisionEntity> = source.iterator()
}
