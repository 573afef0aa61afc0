package pl.weltetec.companion.ui

import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.FlowCollector

/** Emituje bieżący czas co minutę. */
internal suspend fun FlowCollector<Long>.ticker() { while (true) { emit(System.currentTimeMillis()); delay(60_000) } }
