/*
 * Holds one inventory snapshot of items, per-key counts and events, and derives a display grouping
 * that is recomputed on every read of byKind, ordering kinds by KIND_ORDER and items by lowercase
 * name.
 */
package pl.weltetec.companion.domain

data class InfraItem(
    val id: String,
    val kind: String,          // lxc, vm, container, host, router, service, addon, device, pc
    val name: String,
    val os: String?,
    val version: String?,
    val latestVersion: String?,
    val pendingUpdates: Int?,
    /** Sygnał stanu serwera (np. ok | update | attention | critical | stale). */
    val status: String?,
    /** Serwerowa ludzka przyczyna stanu. */
    val reason: String?,
    val lastSeen: String?,
)

data class InfraInventory(
    val generatedAt: String?,
    val counts: Map<String, Int>,
    val items: List<InfraItem>,
    /** Wydarzenia potrzebujące uwagi (events[]). */
    val events: List<InfraEvent>,
) {
    /** Grupuje [items] po typie (lxc/vm/pc/...) wg KIND_ORDER, a w grupie po nazwie. */
    val byKind: List<Pair<String, List<InfraItem>>>
        get() = items.groupBy { it.kind }
            .toList()
            .sortedWith(compareBy({ val i = KIND_ORDER.indexOf(it.first); if (i < 0) 99 else i }, { it.first }))
            .map { (kind, rows) -> kind to rows.sortedBy { it.name.lowercase() } }

    companion object {
        /**
         * A kind's index here sets its group position, and kinds not listed rank as 99, so kinds
         * pc, nas and host come out as host, pc, nas, with unlisted kinds sorted alphabetically
         * after listed ones.
         */
        val KIND_ORDER = listOf("host", "router", "lxc", "vm", "container", "service", "addon", "pc", "device")
    }
}
