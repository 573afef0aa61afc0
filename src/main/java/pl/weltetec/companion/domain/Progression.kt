package pl.weltetec.companion.domain

import kotlin.math.max
import kotlin.math.pow
import kotlin.math.roundToInt

/**
 * Progresja RPG — czysty silnik nagród (brak zależności od UI).
 * XP nagradza wykonanie zadania, nigdy jego treść.
 */
object Progression {

    private const val LEVEL_BASE = 2.7
    private const val LEVEL_EXPONENT = 1.8
    const val MAX_LEVEL = 99
    const val DROP_XP = 15
    // Dzienny limit porzuceń nagradzanych XP.
    const val DROP_XP_DAILY_CAP = 3

    // Kumulatywny próg: cumulative[L] = XP całkowite potrzebne do osiągnięcia poziomu L.
    val cumulative = IntArray(MAX_LEVEL + 1).also { t ->
        for (l in 1..MAX_LEVEL) {
            // Level L costs round(L^1.8 × 2.7) XP, at least 1, so the table strictly rises. For
            // example, level 1 costs 3 and level 2 costs 9, giving cumulative[2] = 12.
            t[l] = t[l - 1] + max(1, (l.toDouble().pow(LEVEL_EXPONENT) * LEVEL_BASE).roundToInt())
        }
    }

    data class Level(val level: Int, val into: Int, val forNext: Int) {
        /**
         * Integer division rounds down. A capped level has forNext 0 and shows 100.
         */
        val percent: Int get() = if (forNext == 0) 100 else (into * 100) / forNext
    }

    fun level(totalXp: Int): Level {
        var l = 0
        // The loop never reads past cumulative[MAX_LEVEL]. A negative total stays at level 0 with
        // a negative into.
        while (l < MAX_LEVEL && totalXp >= cumulative[l + 1]) l++
        if (l >= MAX_LEVEL) return Level(l, totalXp - cumulative[MAX_LEVEL], 0)
        return Level(l, totalXp - cumulative[l], cumulative[l + 1] - cumulative[l])
    }

    /** Rodzina i Zdrowie nie są przypisane do żadnej profesji. */
    fun professionOf(realm: Realm): Profession? = when (realm) {
        Realm.WORK, Realm.WEB -> Profession.TECH
        Realm.TRADE -> Profession.TRADE
        Realm.HOME -> Profession.BUILDER
        Realm.GAMING -> Profession.RANGER
        Realm.PERSONAL -> Profession.CLARITY
        Realm.FAMILY, Realm.HEALTH -> null
    }

    data class Award(val profession: Profession, val xp: Int, val reason: String)

    /** XP za wykonanie; premia za zadanie z terminem ukończone przed terminem. */
    fun forDone(q: Quest, now: Long): Award? {
        /**
         * FAMILY and HEALTH quests give no XP at all.
         */
        val prof = professionOf(q.realm) ?: return null
        /**
         * A missing estimate counts as 10 minutes: 10/5 + 5 = 7 XP. Integer division gives 4 min →
         * 5 XP and 60 min → 17 XP. Base XP stops at 30 from 125 minutes on.
         */
        val base = ((q.estimateMin ?: 10) / 5).coerceAtMost(25) + 5
        var total = base
        var reason = "ukończono „${q.title}”"
        /**
         * Finishing exactly at dueAt still earns the +5.
         */
        if (q.type == QuestType.DEADLINE && q.dueAt != null && now <= q.dueAt) {
            total += 5
            reason += " przed terminem"
        }
        return Award(prof, total, reason)
    }

    /** XP za świadome porzucenie, z dziennym limitem. */
    fun forDrop(q: Quest, dropsToday: Int): Award? {
        // dropsToday excludes this drop, so only the first three drops of a day earn XP. Every
        // drop goes to CLARITY, whatever its realm.
        if (dropsToday >= DROP_XP_DAILY_CAP) return null
        return Award(Profession.CLARITY, DROP_XP, "świadomie porzucono „${q.title}”")
    }
}
