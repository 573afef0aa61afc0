package pl.weltetec.companion.ui

import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.FlowCollector
import pl.weltetec.companion.domain.Rules

/** Emituje bieżący czas co minutę. */
internal suspend fun FlowCollector<Long>.ticker() { while (true) { emit(System.currentTimeMillis()); delay(Rules.MIN) } }
