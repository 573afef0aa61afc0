/*
 * Packs usage rows, swap count, sync status and app usage minutes into the view model's extras
 * state.
 */
package pl.weltetec.companion.ui

import pl.weltetec.companion.data.UsageEntity
import pl.weltetec.companion.work.SyncEngine

/**
 * Installed package names become a set, dropping duplicates.
 */
internal fun buildExtras(
    usage: List<UsageEntity>,
    swapCount: Int,
    syncHealth: Map<String, SyncEngine.Status>,
    installedPackages: List<String>,
    appUsageMin: Map<String, Int>
) = MainViewModel.Extras(
    usage = usage,
    swapCount = swapCount,
    syncHealth = syncHealth,
    installedPackages = installedPackages.toSet(),
    appUsageMin = appUsageMin
)
