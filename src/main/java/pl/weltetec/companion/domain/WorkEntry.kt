package pl.weltetec.companion.domain

import java.time.LocalDate

/** Wpis pracy. */
data class WorkEntry(
    val id: Long?,
    val clientId: String,
    val workplaceId: String,
    val date: LocalDate,
    val minutes: Int?,
    val km: Double?,
    val note: String?,
    val pending: Boolean = false,
)
