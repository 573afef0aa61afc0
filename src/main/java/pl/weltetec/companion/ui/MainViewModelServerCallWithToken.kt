package pl.weltetec.companion.ui

import pl.weltetec.companion.integrations.ServerApi

/** Wywołanie ServerApi z aktualnym URL i podanym tokenem. */
internal fun <T> MainViewModel.serverCall(block: (ServerApi) -> T, token: String): Result<T> =
    runCatching { block(ServerApi(app.settings.prefs.value.weltetecUrl, token)) }
