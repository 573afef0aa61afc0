package pl.weltetec.companion.domain

import java.time.LocalDateTime

/** Epoch ms of a local time in [Time.zone], e.g. at("2025-03-12T10:00"). */
fun at(local: String): Long = LocalDateTime.parse(local).atZone(Time.zone).toInstant().toEpochMilli()

/** Wednesday 12 March 2025, 10:00 local: the clock of every domain test. */
val NOW = at("2025-03-12T10:00")

fun quest(uid: String, type: QuestType = QuestType.FLEXIBLE, dueAt: Long? = null, estimateMin: Int? = null,
          state: QuestState = QuestState.OPEN, createdAt: Long = NOW) =
    Quest(uid = uid, title = uid, type = type, state = state, dueAt = dueAt, estimateMin = estimateMin, createdAt = createdAt)
