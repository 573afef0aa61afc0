/*
 * Builds the view model's base state from stored rows, preferences and a tick.
 */
package pl.weltetec.companion.ui

import pl.weltetec.companion.data.DecisionEntity
import pl.weltetec.companion.data.Prefs
import pl.weltetec.companion.data.QuestEntity
import pl.weltetec.companion.data.XpEntity

/**
 * XP rows are grouped and summed per profession, so rows of 10 and 5 give 15; decisions pass
 * through unchanged.
 */
internal fun buildBase(
    q: List<QuestEntity>,
    d: List<DecisionEntity>,
    x: List<XpEntity>,
    p: Prefs,
    tick: Long
) = MainViewModel.Base(
    quests = q.map { it.toDomain() },
    decisions = d,
    xpByProf = x.groupBy { it.profession }.mapValues { (_, l) -> l.sumOf { it.xp } },
    prefs = p,
    tick = tick
)
