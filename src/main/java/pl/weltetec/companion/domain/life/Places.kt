package pl.weltetec.companion.domain.life

import kotlin.math.asin
import kotlin.math.cos
import kotlin.math.pow
import kotlin.math.sin
import kotlin.math.sqrt
import pl.weltetec.companion.domain.Rules

/**
 * Silnik obecności. Dysponuje wyłącznie próbkami (czas, lat, lon, dokładność)
 * i listą znanych miejsc; z nich składa wizyty.
 */
object Places {

    /** Próbka położenia: czas, współrzędne i dokładność w metrach. */
    data class Sample(val at: Long, val lat: Double, val lon: Double, val accuracyM: Float)

    /** Znane miejsce: środek i promień [radiusM] w metrach. */
    data class Place(val id: Long, val name: String, val lat: Double, val lon: Double,
                     val radiusM: Int)

    /** Pobyt w jednym miejscu od [start] do [end]. */
    data class Visit(val placeId: Long?, val name: String,
                     val start: Long, val end: Long,
                     val lat: Double, val lon: Double) {
        /**
         * Integer division truncates: 119 999 ms gives 1 minute.
         */
        val minutes: Int get() = ((end - start) / Rules.MIN).toInt()
    }

    const val MIN_UNKNOWN_STAY_MIN = 40  // minimalny czas nierozpoznanego pobytu (min)

    // Próbki o gorszej dokładności niż 250 m są odrzucane.
    const val MAX_ACCURACY_M = 250f
    const val CLUSTER_M = 150.0  // promień grupowania poza znanymi miejscami (m)

    /** Odległość po kuli ziemskiej w metrach: haversine. */
    fun distanceM(aLat: Double, aLon: Double, bLat: Double, bLon: Double): Double {
        val r = 6_371_000.0
        val dLat = Math.toRadians(bLat - aLat)
        val dLon = Math.toRadians(bLon - aLon)
        val h = sin(dLat / 2).pow(2) +
            cos(Math.toRadians(aLat)) * cos(Math.toRadians(bLat)) * sin(dLon / 2).pow(2)
        // One degree of latitude gives about 111 195 m.
        return 2 * r * asin(sqrt(h))
    }

    /** Najbliższe miejsce, którego promień obejmuje punkt; brak → null. */
    fun placeOf(s: Sample, places: List<Place>): Place? =
        places.filter { distanceM(s.lat, s.lon, it.lat, it.lon) <= it.radiusM }
            .minByOrNull { distanceM(s.lat, s.lon, it.lat, it.lon) }

    /** Dzieli próbki na wizyty. Kolejne próbki należą do jednej wizyty,
     *  gdy przerwa między nimi ≤ gapMaxMin minut i wskazują to samo miejsce
     *  (poza znanymi miejscami: ≤ CLUSTER_M od średniej bieżącej wizyty).
     *  Nierozpoznane pobyty krótsze niż MIN_UNKNOWN_STAY_MIN są pomijane. */
    fun visits(samples: List<Sample>, places: List<Place>,
               gapMaxMin: Int = 50): List<Visit> {
        val good = samples.filter { it.accuracyM <= MAX_ACCURACY_M }.sortedBy { it.at }
        val out = mutableListOf<Visit>()
        var cur = mutableListOf<Sample>()
        var curPlace: Place? = null

        fun flush() {
            if (cur.isEmpty()) return
            val (s, e) = cur.first().at to cur.last().at
            val (lat, lon) = cur.map { it.lat }.average() to cur.map { it.lon }.average()
            when {
                // A visit to a known place is kept at any length and reports the place centre, not
                // the sample average.
                curPlace != null -> out.add(Visit(curPlace!!.id, curPlace!!.name,
                                                  s, e, curPlace!!.lat, curPlace!!.lon))
                // The limit is inclusive: exactly 40 minutes (2 400 000 ms) is kept.
                e - s >= MIN_UNKNOWN_STAY_MIN * Rules.MIN -> out.add(
                    Visit(null, "nienazwane miejsce", s, e, lat, lon))
                // inaczej: krótki nierozpoznany pobyt — pomijany
            }
            cur = mutableListOf()
        }

        for (s in good) {
            val p = placeOf(s, places)
            // The gap is measured from the last sample of the current visit, not from its start.
            val gap = cur.isNotEmpty() && s.at - cur.last().at > gapMaxMin * Rules.MIN
            // Poza znanymi miejscami grupujemy po odległości od średniej
            // bieżącego pobytu.
            val both = p == null && curPlace == null
            val sameSpot = if (both)
                // When the current visit is empty, the average is NaN and the comparison is false,
                // so a first unknown sample always starts a new visit.
                distanceM(s.lat, s.lon, cur.map { it.lat }.average(),
                          cur.map { it.lon }.average()) <= CLUSTER_M
            else p?.id == curPlace?.id
            // The sample that breaks the visit starts the next one, which takes its place (or
            // none).
            if (gap || !sameSpot) { flush(); curPlace = p }
            cur.add(s)
        }
        flush()
        return out
    }

    /** Minuty poza domem; null, gdy wśród wizyt nie ma domu. */
    fun awayFromHomeMin(visits: List<Visit>): Int? {
        if (visits.none { it.name.equals("dom", ignoreCase = true) }) return null
        // Only visit lengths are summed; time between visits is not counted. With only "dom"
        // visits this returns 0.
        return visits.filter { !it.name.equals("dom", ignoreCase = true) }.sumOf { it.minutes }
    }
}
