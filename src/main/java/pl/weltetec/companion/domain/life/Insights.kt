/*
 * Turns a list of daily records into Polish summary sentences. lines gives no conclusions under
 * MIN_DAYS days, then adds a sleep average, compares task counts or mood between short-sleep or
 * above-median-screen days and the rest, and reports mean steps. The local compare helper does
 * every group comparison, and Quad carries its two means and group sizes.
 */
package pl.weltetec.companion.domain.life

import java.util.Locale
import kotlin.math.roundToInt

/**
 * Insights — zestawienie prostych statystyk i porównań między wybranymi
 * ścieżkami życia, na podstawie wspólnych dni. Czysta funkcja:
 * testowalna bez Androida.
 */
object Insights {

    const val MIN_DAYS = 7
    const val MIN_GROUP = 3

    /** Jeden dzień z oznaczonymi ścieżkami (null = brak danych z tej ścieżki). */
    data class Day(
        val day: String,
        val sleepMin: Int?,
        val doneCount: Int,
        val screenMin: Int?,
        val mood: Double?,
        val steps: Int?,
        val awayMin: Int?,
    )

    fun lines(days: List<Day>): List<String> {
        val sleep = days.filter { it.sleepMin != null }
        if (days.size < MIN_DAYS) {
            // The count check uses all days, not only days with data, so seven records full of
            // nulls still pass it.
            return listOf("Za mało danych: ${days.size}/$MIN_DAYS dni. Wnioski pojawią się same.")
        }
        val out = mutableListOf<String>()

        // --- FAKTY ---
        if (sleep.isNotEmpty()) {
            val avgSleep = sleep.map { it.sleepMin!! }.average()
            // 360 minutes is the six-hour threshold, reused by both sleep comparisons below.
            val short = sleep.count { it.sleepMin!! < 360 }
            out += "😴 Średnio ${fmtH(avgSleep)} snu (n=${sleep.size}); krótszych niż 6 h: $short."
        }

        // --- SOLIDNE WNIOSKI (co najmniej $MIN_GROUP dni w każdej grupie) ---
        fun compare(inA: (Day) -> Boolean?, metric: (Day) -> Double?): Quad? {
            // A day joins neither group when the predicate or metric returns null; each group
            // needs MIN_GROUP values or null is returned.
            val a = mutableListOf<Double>()
            val b = mutableListOf<Double>()
            days.forEach { d ->
                val g = inA(d) ?: return@forEach
                val v = metric(d) ?: return@forEach
                (if (g) a else b) += v
            }
            if (a.size < MIN_GROUP || b.size < MIN_GROUP) return null
            return Quad(a.average(), b.average(), a.size, b.size)
        }

        compare({ it.sleepMin?.let { s -> s < 360 } }, { it.doneCount.toDouble() })?.let {
            out += "✓ Po nocy < 6 h zamykasz średnio ${fmt(it.a)} zadań, po dłuższej ${fmt(it.b)} (dni: ${it.na} vs ${it.nb})."
        }

        compare({ it.sleepMin?.let { s -> s < 360 } }, { it.mood })?.let {
            out += "🙂 Nastrój po krótkiej nocy ${fmt(it.a)}/5, po dłuższej ${fmt(it.b)}/5 (dni: ${it.na} vs ${it.nb})."
        }

        run {
            val durations = days.mapNotNull { d -> d.screenMin }
            if (durations.size >= MIN_DAYS) {
                // For an even count this takes the upper middle value, e.g. 8 durations give index
                // 4; days equal to the median land in the second group.
                val median = durations.sorted()[durations.size / 2]
                compare({ d -> d.screenMin?.let { s -> s > median } }, { it.mood })?.let {
                    out += "📱 W dni z ekranem > ${median / 60} h ${median % 60} min nastrój ${fmt(it.a)}/5, w pozostałe ${fmt(it.b)}/5 (dni: ${it.na} vs ${it.nb})."
                }
            }
        }

        val steps = days.mapNotNull { it.steps }
        if (steps.size >= MIN_DAYS) {
            out += "🚶 Średnio ${steps.average().roundToInt()} kroków dziennie (n=${steps.size})."
        }

        /**
         * Reached only with no sleep data, no qualifying comparison and fewer than MIN_DAYS step
         * values.
         */
        if (out.isEmpty()) out += "Dane są, ale żadna grupa dni nie ma jeszcze ≥ $MIN_GROUP dni do porównania."
        return out
    }

    private data class Quad(val a: Double, val b: Double, val na: Int, val nb: Int)

    /**
     * The Polish locale gives a decimal comma, so 3.46 becomes "3,5".
     */
    private fun fmt(v: Double) = String.format(Locale.forLanguageTag("pl"), "%.1f", v)

    private fun fmtH(min: Double): String {
        /**
         * Rounds before splitting, so 425.6 minutes gives "7 h 6 min".
         */
        val m = min.roundToInt(); return "${m / 60} h ${m % 60} min"
    }
}
