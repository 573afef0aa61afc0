package pl.weltetec.companion.work

import pl.weltetec.companion.CompanionApp
import pl.weltetec.companion.data.UsageEntity
import pl.weltetec.companion.domain.Time
import pl.weltetec.companion.integrations.UsageSource

internal suspend fun usageTick(src: UsageSource, now: Long, a: CompanionApp): String {
    // The day key is now's day in Time.zone, the day whose usage is read below.
    val day = LifeEngine.day(now)
    val buckets = src.today(Time.startOfDay(now), now)
    a.repo.saveUsage(buckets.map {
        // Top apps are flattened into one string, so ["A", "B"] becomes "A, B".
        UsageEntity(day, it.category, it.minutes, it.topApps.joinToString(", "))
    })
    return "${buckets.sumOf { it.minutes }} min dziś"
}
