package pl.weltetec.companion.ui

import pl.weltetec.companion.work.NowWidget

/** Runs [block], refreshes the widget, then shows the returned error (or [ok]) and refreshes the swaps. */
internal suspend fun MainViewModel.act(block: suspend () -> String?, ok: String? = null) {
    val err = block()
    runCatching { NowWidget.refresh(app) }
    // With neither an error nor ok, returns without emitting or refreshing swaps.
    val msg = err ?: ok ?: return
    _messages.emit(msg)
    refreshSwaps()
}
