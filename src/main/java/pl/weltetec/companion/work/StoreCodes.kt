package pl.weltetec.companion.work

import android.content.Context

import pl.weltetec.companion.data.Prefs
import pl.weltetec.companion.integrations.WeltetecClient

/** Kody do wpisania: pobiera je z każdej gry i zapisuje w CodesCache. */
internal fun storeCodes(prefs: Prefs, token: String, games: List<String>, ctx: Context): String {
    val client = WeltetecClient(prefs.weltetecUrl, token)
    // Codes from all games are stored in one call. The count covers only codes not redeemedByMe.
    val codes = games.flatMap { client.codes(it) }
    CodesCache.store(ctx, codes)
    return "${codes.count { !it.redeemedByMe }} do wpisania"
}
