/*
 * Holds one immutable snapshot of everything the screens draw: preferences, wording lexicon,
 * quests, the decision plan, chaos reading, hero and profession levels, realms, sync and cache
 * status, deadlines, codes and games. Every field has a default, so UiState() yields a valid empty
 * screen before any data loads.
 */
package pl.weltetec.companion.ui

import pl.weltetec.companion.data.DecisionEntity
import pl.weltetec.companion.data.Prefs
import pl.weltetec.companion.data.UsageEntity
import pl.weltetec.companion.domain.Chaos
import pl.weltetec.companion.domain.Deadlines
import pl.weltetec.companion.domain.DecisionEngine
import pl.weltetec.companion.domain.Games
import pl.weltetec.companion.domain.Lexicon
import pl.weltetec.companion.domain.Lexicons
import pl.weltetec.companion.domain.Profession
import pl.weltetec.companion.domain.Progression
import pl.weltetec.companion.domain.Quest
import pl.weltetec.companion.domain.Questions
import pl.weltetec.companion.work.CodesCache
import pl.weltetec.companion.work.PlanCache
import pl.weltetec.companion.work.SyncEngine

/**
 * The default for now is read once at construction, and copy() reuses the old value unless now is
 * passed, so a state built at 1000 still reports 1000 after copy(outboxCount = 3). Defaults use
 * empty collections, zero counts, level 0 and a null server, never missing data.
 */
data class UiState(
    val now: Long = System.currentTimeMillis(),
    val prefs: Prefs = Prefs(),
    val lex: Lexicon = Lexicons.fantasy,
    val quests: List<Quest> = emptyList(),
    val plan: DecisionEngine.Plan = DecisionEngine.Plan(emptyList(), emptyList(), emptyList(), emptyList(), null, emptyList()),
    val chaos: Chaos.Reading = Chaos.Reading(0, emptyList()),
    val hero: Progression.Level = Progression.level(0),
    val professions: Map<Profession, Progression.Level> = emptyMap(),
    val realms: List<RealmState> = emptyList(),
    val decisions: List<DecisionEntity> = emptyList(),
    val questions: List<Questions.Question> = emptyList(),
    val usage: List<UsageEntity> = emptyList(),
    val outboxCount: Int = 0,
    val sync: Map<String, SyncEngine.Status> = emptyMap(),
    val server: ServerView? = null,
    val planCache: PlanCache.State = PlanCache.State(null, 0, false, null),
    val deadlines: Deadlines.View = Deadlines.View(emptyMap(), emptyList(), 0),
    val allQuests: List<Quest> = emptyList(),
    val codes: List<CodesCache.Code> = emptyList(),
    val games: List<Games.Group> = emptyList(),
)
