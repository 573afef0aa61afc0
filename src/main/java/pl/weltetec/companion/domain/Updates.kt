package pl.weltetec.companion.domain

import java.net.URI
import kotlin.math.max
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import pl.weltetec.companion.integrations.bool
import pl.weltetec.companion.integrations.get
import pl.weltetec.companion.integrations.str

/**
 * Aktualizacje z wydań repozytorium (API `/api/v1/repos/…/releases/latest`):
 * adres API, parsowanie odpowiedzi i porównanie wersji.
 */
object Updates {

    /** Opublikowane wydanie (releases/latest). */
    data class Release(
        val tag: String,          // tag_name
        val version: String,      // wersja wyprowadzona z tagu
        val notes: String,
        val apkName: String,      // nazwa assetu .apk
        val apkUrl: String,       // browser_download_url assetu .apk
        val size: Long,
    )

    /** URL API najnowszego wydania dla adresu repo
     *  `https://host/właściciel/repo`. Pilnuje protokołu i formatu. */
    fun latestUrl(repoUrl: String): String {
        val u = URI(repoUrl.trim().trimEnd('/'))
        val path = u.path.trim('/').removeSuffix(".git")
        val parts = path.split('/')
        require(u.scheme != null && u.host != null && parts.size == 2) {
            "Adres repo: https://host/właściciel/repo"
        }
        val port = if (u.port > 0) ":${u.port}" else ""
        return "${u.scheme}://${u.host}$port/api/v1/repos/$path/releases/latest"
    }

    /** Parsuje odpowiedź API (releases/latest). Null dla szkicu, prerelease
     *  albo gdy brak wydania z .apk. */
    fun parse(json: JsonElement): Release? {
        if (get(json, "draft").bool() == true || get(json, "prerelease").bool() == true) return null
        val tag = get(json, "tag_name").str() ?: return null
        val assets = get(json, "assets") as? JsonArray ?: return null
        // Spośród assetów .apk wybierany jest ten o najkrótszej nazwie
        val apk = assets
            .filter { get(it, "name").str()?.endsWith(".apk", ignoreCase = true) == true }
            .minByOrNull { get(it, "name").str()!!.length } ?: return null
        return Release(
            tag = tag,
            version = tag.removePrefix("v").removePrefix("V"),
            notes = get(json, "body").str()?.trim().orEmpty(),
            apkName = get(apk, "name").str()!!,
            apkUrl = get(apk, "browser_download_url").str() ?: return null,
            size = get(apk, "size").str()?.toLongOrNull() ?: 0L,
        )
    }

    // --- Porównanie wersji ---

    private fun compareSplit(v: String): Pair<List<Int>, String> {
        val core = v.trim().removePrefix("v").substringBefore('-')
        val nums = core.split('.').map { it.toIntOrNull() ?: 0 }
        val pre = if ('-' in v) v.substringAfter('-') else ""
        return nums to pre
    }

    /** Porównanie SemVer: >0 gdy a>b. Pre-release < wydanie tej samej. */
    fun compare(a: String, b: String): Int {
        val (na, sa) = compareSplit(a)
        val (nb, sb) = compareSplit(b)
        for (i in 0 until max(na.size, nb.size)) {
            val c = na.getOrElse(i) { 0 }.compareTo(nb.getOrElse(i) { 0 })
            if (c != 0) return c
        }
        if (sa == sb) return 0
        if (sa.isEmpty()) return 1
        if (sb.isEmpty()) return -1
        return sa.compareTo(sb)
    }

    /** Czy [release] jest nowszy od [installed]. */
    fun isNewer(release: Release, installed: String): Boolean =
        compare(release.version, installed) > 0

    /** Czy oba adresy mają ten sam host (bez rozróżniania wielkości liter); false przy błędzie. */
    fun sameHost(a: String, b: String): Boolean = try {
        URI(a).host.equals(URI(b).host, ignoreCase = true)
    } catch (_: Throwable) { false }
}
